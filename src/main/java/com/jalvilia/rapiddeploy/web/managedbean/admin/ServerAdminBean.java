/*
 * Backs the server administration screens: the server detail form, the create wizard, and their
 * Transport, Cloud Provider, environment property, hostname, project and job plan tabs. The Server
 * being edited is the hub of all shared state. The bean keeps the chosen plugin names and editable
 * PluginData per plugin type, and the plugin handlers themselves are stored on the Server and
 * fetched back through the handler factories. Value change listeners swap the plugin or resource
 * behind each tab. Before any save, connection test, binary deployment or export, the
 * update*PluginDataXml methods write the edited plugin data back into the Server. Cloud actions
 * pass the selected plugin's data values as a key/value map to the cloud provider handler and
 * report the outcome as faces messages.
 */
package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.domain.xml.resource.ServerResourceScope;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.provide.CloudProviderHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.EnvironmentPropertyLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.ServerLazyDataModel;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;
import jakarta.faces.validator.ValidatorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.IPAddress;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FlowEvent;
import org.primefaces.model.LazyDataModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bean held in the custom "view" scope behind a class-based proxy, so a single
 * instance keeps its caches and selections across the ajax requests of one page view.
 */
@Component("serverAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS )
public class ServerAdminBean extends AbstractCrudBackingBean<Server, Server> {

	private static final long									serialVersionUID					= -6402604369818407102L;
	public static final String									SERVER_DETAIL_FORWARD				= "/secured/administration/server/serverDetail";
	public static final String									SERVER_LIST_FORWARD					= "/secured/administration/infrastructure/infrastructureList";
	private final static String									SUCCESS_ACTION_FORWARD				= "/secured/administration/infrastructure/infrastructureList";
	/**
	 * Read once from PropertyCache when the class is loaded, so a property change after startup is
	 * not seen by this constant.
	 */
	public final static String									REMOTING_FILES_DIR					= PropertyCache.getProperty("remoting.files.directory");
	public final static String									MAIN_CLASS							= PropertyCache.getProperty("deployment.class");
	private static final Log									log									= LogFactory.getLog(ServerAdminBean.class);
	public List<UserDetail>										allUsers						= null;
	private LazyDataModel<EnvironmentProperty>					lazyEnvVariableModel;
	private LazyDataModel<Project>								lazyServerProjectsModel;
	private EnvironmentProperty									selectedEnvironmentProperty;
	private EnvironmentProperty[]								selectedEnvironmentProperties;
	private EnvironmentProperty									originalEnvironmentProperty;
	private String												newPropKey;
	private String												newPropValue;
	private String												selectedCloudProviderPluginName;
	private PluginData											selectedCloudProviderPluginData;
	/**
	 * Edited cloud provider plugin data keyed by plugin name, so switching to another plugin and
	 * back returns the values already typed for the first one instead of reloading defaults.
	 */
	private final Map<String, PluginData>						cloudProviderPluginDataMap		= new HashMap<String, PluginData>();
	/**
	 * Last instance data fetched from the cloud provider, shown by the instance and volume
	 * dialogs; failed cloud actions set it back to null so a dialog never shows a previous result
	 * as current.
	 */
	private Map<String, String>									cloudProviderPluginQueriedDataKeyValues;
	private Map<String, List<String>>							cloudProviderPluginSecurityGroupRules;
	private Map<String, List<String>>							cloudProviderPluginImages;
	private String												cloudImageName;
	private String												cloudImageDescription;
	/**
	 * True while a real cloud provider plugin is chosen; it gates updateCloudServerHostname and
	 * the cloud notice shown by init.
	 */
	private boolean												deployToCloudServer						= false;
	private String												selectedAssociatedInstance;
	private List<String>										runningCloudInstances;
	private List<String>										singleIdInstances;
	private List<String>										cloudAddresses;
	private Integer												ebsVolumeSize							= null;
	private String												selectedTransportPluginName;
	private PluginData											selectedTransportPluginData;
	/**
	 * Edited transport plugin data keyed by plugin name, filled by plugin switches, resource
	 * selection and server loading, so earlier edits survive a plugin switch.
	 */
	private final Map<String, PluginData>						transportPluginDataMap			= new HashMap<String, PluginData>();
	/**
	 * Display name of a server whose transport handler could not be built; a non-blank value makes
	 * upgradeButtonActionListener migrate only that server rather than all servers.
	 */
	private String												upgradeId								= null;
	/**
	 * Whether the upgrade should discard the stored plugin data; passed straight to the migration
	 * service and cleared by resetUpgradeId.
	 */
	private boolean												purgePluginData							= false;
	/**
	 * Text of the hostname input; addHostName moves it into the list and removeHostName puts a
	 * removed entry back here for editing.
	 */
	private String												selectedServerHostName					= "";
	/**
	 * Editable hostname list for the form; it is copied onto the Server only at create, update and
	 * before remote actions, so edits stay local until then.
	 */
	private List<String>										selectedServerHostNames					= new ArrayList<String>();
	/**
	 * Resource catalogue cached for the view; setting it to null makes the next getResourceList
	 * call load it again.
	 */
	private ResourceList										resourceList;
	private List<Resource>										allTransportResources;
	private String												selectedTransportResourceName;
	private List<Resource>										allCloudProviderResources;
	private String												selectedCloudProviderResourceName;
	private String												newResourceName;
	private ResourceFormat										newResourceFormat;
	/**
	 * Job plans using the selected server, built lazily; setAdditionalObjectParams nulls it so the
	 * next read loads the plans for the newly selected server.
	 */
	private LazyDataModel<JobPlan>								selectedServerJobPlans		= null;

	/**
	 * Both table models are created once per bean; the environment property model gets this bean
	 * so it can read the selected server's properties.
	 */
	public ServerAdminBean() {
		super();
		this.setLazyPropertyModel(new ServerLazyDataModel("server-admin-servers"));
		this.setLazyEnvVariableModel(new EnvironmentPropertyLazyDataModel("server-admin-environment-properties", this));
	}

	@Override
	protected void restorePageMode() {
		super.restorePageMode();
	
		if (isViewMode() && getSecurityService().isCurrentUserAuthorized(Permissions.RESOURCES_SVR_EDIT)) {
			toMode(MODE.EDIT, FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
		}
	}

	@Override
	protected void init() {
		this.reset();

		// The session entry wins over the id parameter: a value under "currentRequest" means a
		// redirect carried the edited objects over, and they must not be replaced by a fresh load.
		if (this.selectedPropertyId != null && this.getSessionMap().get("currentRequest") == null) {
			try {
				// Get the selected server.
				this.setSelectedServer(new Server(this.selectedPropertyId));
			} catch (Exception e) {
				ServerAdminBean.log.error(e.getMessage(), e);
				this.reset();
				this.setPageMode(MODE.VIEW);
				return;
			}
		} else if (this.getSessionMap().get("currentRequest") != null) {
			this.getRequiredObjectsFromSessionAndClear();
		}

		this.setDeployToCloudServer(StringUtils.isNotBlank(this.selectedCloudProviderPluginName) && !Strings.CS.equals(this.selectedCloudProviderPluginName, "none"));
		if (this.isDeployToCloudServer()) {
			this.addInfoMessage("Cloud server selected", "You are using " + this.selectedCloudProviderPluginName
					+ " in this server. Note that the cloud servers hostname and status might not be up to date.");
		}
	}

	/**
	 * Typed alias for the generic selected property of the CRUD base class; both names refer to
	 * the same Server.
	 */
	public Server getSelectedServer() {
		return getSelectedProperty();
	}

	public void setSelectedServer(Server server) {
		this.setSelectedProperty(server);
	}

	@Override
	public void reset() {
		this.setSelectedProperty(new Server());
		this.setTransportHandler(null);
		this.setCloudProviderHandler(null);
		this.setLazyServerProjectsModel(null);
		this.setResourceList(null);
		this.setAllTransportResources(null);
		this.setAllCloudProviderResources(null);

		this.setSelectedEnvironmentProperty(null);
		this.setSelectedEnvironmentProperties(null);
	}

	/**
	 * Writes both tabs into the Server, cloud provider first. Only the transport step's result is
	 * returned, so a missing cloud provider plugin adds an error message but does not by itself
	 * stop the caller.
	 */
	private boolean updatePluginDataXml() {
		// ---- Cloud Provider Tab ----
		this.updateCloudProviderPluginDataXml();

		// ---- Transport Tab ----
		return this.updateTransportPluginDataXml();
	}

	/**
	 * Moves the cloud provider tab into the Server. It records or clears the chosen resource name.
	 * With a plugin name and data, it loads the plugin, gives it the data with password fields
	 * encrypted, lets the Server rebuild its plugin XML from it, and stores the plugin as the
	 * handler. With no plugin, every cloud provider plugin on the Server is disabled. Returns
	 * false only when the named plugin cannot be loaded, and true when there is no server at all.
	 */
	private boolean updateCloudProviderPluginDataXml() {

		// ---- Cloud Provider Tab ----
		if (this.getSelectedServer() != null) {
			if (this.isSelectedCloudProviderResource()) {
				this.getSelectedServer().setSelectedCloudProviderResourceName(this.getSelectedCloudProviderResourceName());
			} else {
				this.getSelectedServer().setSelectedCloudProviderResourceName(null);
			}

			String cloudProviderPluginName = this.getSelectedCloudProviderPluginName();
			PluginData cloudProviderPluginData = this.getSelectedCloudProviderPluginData();
			if (StringUtils.isNotBlank(cloudProviderPluginName) && cloudProviderPluginData != null) {
				// A fresh plugin instance is loaded on each save, so the handler stored on the
				// Server afterwards carries exactly the data just written.
				IPluginCloudProvider cloudProviderPlugin = (IPluginCloudProvider) this.loadPlugin(cloudProviderPluginName, PluginType.cloudProvider, null);
				if (cloudProviderPlugin == null) {
					this.addErrorMessage("Provider Selection", "Error, Cloud Provider tool not found.");
					return false;
				}
				// Encrypt the password fields before storing the plugin data.
				cloudProviderPlugin.setPluginData(PluginServiceHelper.encryptPasswordFields(cloudProviderPluginData));
				this.getSelectedServer().updateXmlfromPlugin(cloudProviderPlugin);
				this.getSelectedServer().setSelectedCloudProviderPluginName(cloudProviderPluginName);
				this.setCloudProviderHandler(cloudProviderPlugin);
			} else {
				// Disable all cloud provider plugins
				this.getSelectedServer().disableAllPlugins(PluginType.cloudProvider);
			}
		}
		return true;
	}

	/**
	 * Moves the transport tab into the Server the same way as the cloud provider tab, with one
	 * addition: the plugin's own validate() messages decide the result, and the handler is stored
	 * only when validation passes. A transport is mandatory, so a missing name, data or plugin
	 * adds an error and returns false, and so does a null Server.
	 */
	private boolean updateTransportPluginDataXml() {
		// ---- Transport Tab ----
		if (this.getSelectedServer() != null) {
			if (this.isSelectedTransportResource()) {
				this.getSelectedServer().setSelectedTransportResourceName(this.getSelectedTransportResourceName());
			} else {
				this.getSelectedServer().setSelectedTransportResourceName(null);
			}

			String transportPluginName = this.getSelectedTransportPluginName();
			PluginData transportPluginData = this.getSelectedTransportPluginData();

			if (StringUtils.isNotBlank(transportPluginName) && transportPluginData != null) {
				IPluginTransport transportPlugin = (IPluginTransport) this.loadPlugin(transportPluginName, PluginType.transport, null);
				if (transportPlugin != null) {
					transportPlugin.setPluginData(PluginServiceHelper.encryptPasswordFields(transportPluginData));
					this.getSelectedServer().updateXmlfromPlugin(transportPlugin);

					boolean returnVal = this.convertMessagesAndReturn(transportPlugin.validate());

					if (returnVal) {
						this.setTransportHandler(transportPlugin);
					}

					return returnVal;
				} else {
					this.addErrorMessage("Transport Selection", "Error, Transport Mechanism not found.");
				}
			} else {
				this.addErrorMessage("Transport Selection",
						"Transport type is not selected.  Please select a transport option and populate it's mandatory data fields.");
			}
		}

		return false;
	}

	@Override
	public boolean create() {
		if (log.isDebugEnabled()) {
			log.debug("SelectedProperty: " + this.getSelectedProperty().toString());
		}

		if (this.updatePluginDataXml()) {
			// Reset the existing object id if there is one.
			if (this.getSelectedProperty().getPluginDataSet() != null) {
				// The create path clears any id the plugin data set already holds, so the new
				// server does not carry over the id of existing data, for example data loaded from
				// a resource or a copied server.
				this.getSelectedProperty().getPluginDataSet().setId(null);
			}

			if (log.isDebugEnabled()) {
				log.debug("Saving: Server: "
						+ ToStringBuilder.reflectionToString(this.getSelectedProperty().getPluginDataSet(), ToStringStyle.MULTI_LINE_STYLE));
			}

			if (CollectionUtils.isEmpty(this.getSelectedServerHostNames())) {
				this.addErrorMessage("Create Server", "ERROR: At least one hostname is required!");
				return false;
			}

			this.getSelectedProperty().setHostnames(this.getSelectedServerHostNames());

			return this.convertMessagesAndReturn(this.getServerService().createServer(this.getSelectedProperty()));
		} else {
			this.addErrorMessage("Could not create server.", this.getSelectedProperty().getDisplayname());

			this.addErrorMessage("Cause: ", "Transport tab must be completed.");

			return false;
		}
	}

	@Override
	public boolean update() {
		if (log.isDebugEnabled()) {
			log.debug("SelectedProperty: " + this.getSelectedProperty().toString());
		}

		try {
			if (this.updatePluginDataXml()) {
				this.updateCloudServerHostname();

				Server server = this.getSelectedProperty();

				if (log.isDebugEnabled()) {
					log.debug("Saving: Server: " + ToStringBuilder.reflectionToString(server.getPluginDataSet(), ToStringStyle.MULTI_LINE_STYLE));
				}

				if (CollectionUtils.isEmpty(this.getSelectedServerHostNames())) {
					this.addErrorMessage("Save Server", "ERROR: At least one hostname is required!");
					return false;
				}

				this.getSelectedProperty().setHostnames(this.getSelectedServerHostNames());

				return this.convertMessagesAndReturn(this.getServerService().updateServer(server));
			} else {
				this.addErrorMessage("Could not update server.", this.getSelectedProperty().getDisplayname());
				this.addErrorMessage("Cause: ", "Transport tab must be completed.");

				return false;
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Could not update server.", ExceptionUtils.getMessage(e));

			if (e.getCause() != null) {
				this.addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
			}

			if (e instanceof ObjectOptimisticLockingFailureException) {
				this.addErrorMessage("Record locking exception",
						"There was an error saving this record, it has been updated by another user.  Please reload this record and try again.");
			}

			return false;
		}
	}

	@Override
	public void deletePropertyActionListener(ActionEvent event) {
		if (this.isEditMode()) {
			if (log.isDebugEnabled()) {
				log.debug("in deletePropertyActionListener");
			}

			try {
				if (this.delete()) {
					this.doActionForward(ServerAdminBean.SUCCESS_ACTION_FORWARD);
				}
			} catch (Exception e) {
				ServerAdminBean.log.error(e.getMessage(), e);
				this.addErrorMessage("Failed", e.getMessage());
			}
		} else {
			super.deletePropertyActionListener(event);
		}
	}

	@Override
	public boolean delete() {
		if (log.isDebugEnabled()) {
			log.debug("SelectedProperty: " + this.getSelectedProperty().toString());
		}

		List<Message> msgs = this.getServerService().deleteServer(this.getSelectedProperty().getDisplayname());
		return this.convertMessagesAndReturn(msgs);
	}

	/**
	 * For cloud servers, copies the instance's "Public DNS: " value from the provider's instance
	 * data onto the Server hostname. A missing instance, a missing value or a
	 * CloudProviderException only adds a warning, so a save that calls this still goes ahead with
	 * the hostname unchanged.
	 */
	private void updateCloudServerHostname() {
		if (this.isDeployToCloudServer() && this.getCloudProviderHandler() != null) {

			try {
				Map<String, String> cloudData = this.refreshCloudInstance();
				if (MapUtils.isNotEmpty(cloudData)) {
					String cloudServerHost = cloudData.get("Public DNS: ");
					if (StringUtils.isNotBlank(cloudServerHost)) {
						this.getSelectedServer().setHostname(cloudServerHost);
					} else {
						this.addWarningMessage("Cloud server selected",
								"WARN: Cloud server instance is not running or doesn't exist. Check the instance details on Cloud tab!");
					}
				} else {
					this.addWarningMessage("Cloud Data Retrieve",
							"WARN: Instance data could not be retrieved, please synchronize, select the instance and try again.");
				}
			} catch (CloudProviderException e) {
				ServerAdminBean.log.warn(e.getMessage(), e);
				this.addWarningMessage("Cloud server selected",
						"WARN: Cloud server instance is not running or doesn't exist. Check the instance details on Cloud tab!");
			}
		}
	}

	/**
	 * Reacts to the cloud provider drop-down. A null value only turns off cloud mode and the
	 * handler, keeping the entered data. "none" also drops the data and the name. Any other value
	 * switches plugins, passing the old name along so the previous values can be translated. In
	 * edit mode a warning notes the type change, and a failure becomes an error message.
	 */
	public void cloudProviderPluginValueChangeListener(ValueChangeEvent event) {

		if (event.getNewValue() == null) {
			this.setDeployToCloudServer(false);
			this.setCloudProviderHandler(null);
			return;
		}
		if (event.getNewValue().equals("none")) {
			this.setSelectedCloudProviderPluginData(null);
			this.setDeployToCloudServer(false);
			this.setCloudProviderHandler(null);
			this.setSelectedCloudProviderPluginName(null);
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("cloudProviderPluginValueChangeListener");
		}

		String oldName = (String) event.getOldValue();
		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected Cloud Provider Plugin: " + name);
		}

		try {
			this.changeCloudProviderPlugin(oldName, name);
			if (!this.isCreateMode()) {
				this.addWarningMessage("Plugin change warning", "The Cloud Provider plugin type has been changed.");
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
		}
	}

	/**
	 * Finds plugin data for the new plugin in three steps: the per-view cache, then the Server's
	 * stored XML for that plugin name, and only if both are empty a freshly loaded plugin. For a
	 * fresh plugin, the default data is merged with the previously selected plugin's data through
	 * translatePluginData, filled with dynamic values, cached, and made the handler. Whatever the
	 * path, the resulting data (possibly null) becomes the form's data and cloud mode is turned
	 * on.
	 */
	private void changeCloudProviderPlugin(String oldName, String name) {
		PluginData pluginData = this.getCloudProviderPluginDataMap().get(name);
		if (pluginData == null) {
			pluginData = this.getSelectedServer().getPluginDataFromXml(name, PluginType.cloudProvider, null, false);
		}

		if (pluginData == null) {
			IPluginCloudProvider cloudProviderHandler = (IPluginCloudProvider) this.loadPlugin(name, PluginType.cloudProvider, null);

			if (cloudProviderHandler != null) {
				pluginData = cloudProviderHandler.getPluginData();

				// Get the previous selected plugin

				PluginData oldPluginData = this.getSelectedServer().getPluginDataFromXml(null, PluginType.cloudProvider, null, true);

				pluginData = PluginServiceHelper.translatePluginData(oldName, oldPluginData, name, pluginData);
				if (pluginData != null) {
					this.loadPluginDynamicData(cloudProviderHandler, pluginData);

					this.getCloudProviderPluginDataMap().put(name, pluginData);

					this.setSelectedCloudProviderPluginName(name);
					this.setCloudProviderHandler(cloudProviderHandler);
				}
			}
		} else {
			this.getSelectedServer().setSelectedCloudProviderPluginName(name);
		}

		this.setSelectedCloudProviderPluginData(pluginData);
		this.setDeployToCloudServer(true);
	}

	/**
	 * Transport counterpart of the cloud provider listener: a null value clears the handler and
	 * name but keeps the data, "none" also clears the data, and any other value switches plugins
	 * via changeTransportPlugin.
	 */
	public void transportPluginValueChangeListener(ValueChangeEvent event) {

		if (event.getNewValue() == null) {
			this.setTransportHandler(null);
			this.setSelectedTransportPluginName(null);
			return;
		}
		if (event.getNewValue().equals("none")) {
			this.setSelectedTransportPluginData(null);
			this.setTransportHandler(null);
			this.setSelectedTransportPluginName(null);
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("transportPluginValueChangeListener");
		}

		String oldName = (String) event.getOldValue();
		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected Transport Plugin: " + name);
		}

		try {
			this.changeTransportPlugin(oldName, name);
			if (!this.isCreateMode()) {
				this.addWarningMessage("Plugin change warning", "The Transport plugin type has been changed.");
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
		}
	}

	/**
	 * Same three-step lookup as changeCloudProviderPlugin, cache then stored XML then a fresh
	 * plugin translated from the current one. It differs in that no dynamic data is loaded and
	 * there is no cloud flag to set.
	 */
	private void changeTransportPlugin(String oldName, String name) {
		PluginData pluginData = this.getTransportPluginDataMap().get(name);
		if (pluginData == null) {
			pluginData = this.getSelectedServer().getPluginDataFromXml(name, PluginType.transport, null, false);
		}

		if (pluginData == null) {
			IPluginTransport transportHandler = (IPluginTransport) this.loadPlugin(name, PluginType.transport, null);

			if (transportHandler != null) {
				pluginData = transportHandler.getPluginData();
				
				// Get the previous selected plugin

				PluginData oldPluginData = this.getSelectedServer().getPluginDataFromXml(null, PluginType.transport, null, true);

				pluginData = PluginServiceHelper.translatePluginData(oldName, oldPluginData, name, pluginData);
				if (pluginData != null) {
					this.getTransportPluginDataMap().put(name, pluginData);

					this.setSelectedTransportPluginName(name);
					this.setTransportHandler(transportHandler);
				}
			}
		} else {
			this.getSelectedServer().setSelectedTransportPluginName(name);
		}

		this.setSelectedTransportPluginData(pluginData);
	}

	/**
	 * Fetches a plugin from the plugin service and binds it to the selected Server through init
	 * before returning it; a null result is passed back unchanged for the caller to report. A null
	 * version is passed by every caller here.
	 */
	private IPluginFunction loadPlugin(String name, PluginType type, String version) {
		IPluginFunction plugin = this.getPluginService().getPluginByNameAndTypeAndVersion(name, type, version);
		if (plugin != null) {
			plugin.init(this.getSelectedServer());
			if (log.isDebugEnabled()) {
				log.debug("Loaded Plugin: " + plugin.getPluginName() + " " + plugin.getPluginType() + " " + plugin.getPluginData().toString());
			}
		}

		return plugin;
	}

	/**
	 * Copies values the plugin exposes as dynamic data into the form fields. For choice-type
	 * fields, a List value becomes the choice list with each item turned into a String. The
	 * plugin's value under the key plus "_selected" becomes the field value; for a field keyed
	 * "zone" that is "zone_selected". Text, textarea and secret fields take the value's string
	 * form. Null values, other field types, and choice fields whose value is not a List are left
	 * as they were.
	 */
	private void loadPluginDynamicData(IPluginFunction plugin, PluginData data) {

		if (plugin.hasDynamicData()) {
			Object dynamicValue = null;
			for (DynamicField aField : data.getFields()) {
				dynamicValue = plugin.getDynamicDataByKey(aField.getFieldKey());

				if (dynamicValue != null) {
					if ((aField.getType() == DynamicField.Type.CHECKONE || aField.getType() == DynamicField.Type.CHECKMANY
							|| aField.getType() == DynamicField.Type.RADIO || aField.getType() == DynamicField.Type.SELECTONE || aField.getType() == DynamicField.Type.SELECTMANY)
							&& dynamicValue instanceof List) {
						List<String> choises = new ArrayList<String>();
						if (dynamicValue instanceof List<?>) {
							for (Object item : (List<?>) dynamicValue) {
								choises.add(String.valueOf(item));
							}

						}

						aField.setChoices(choises);

						// Apply the plugin's selected value, if any.
						Object listSelectedValue = plugin.getDynamicDataByKey(aField.getFieldKey() + "_selected");
						if (listSelectedValue != null) {
							aField.setFieldValue(listSelectedValue.toString());
						}
					} else if (aField.getType() == DynamicField.Type.TEXT || aField.getType() == DynamicField.Type.TEXTAREA
							|| aField.getType() == DynamicField.Type.SECRET) {
						aField.setFieldValue(dynamicValue.toString());
					}
				}
			}
		}
	}

	public String getSelectedCloudProviderPluginName() {
		// Read by the page, but in create mode with no name yet it first applies the service's
		// default cloud provider plugin through changeCloudProviderPlugin, so a new server opens
		// with that plugin preselected; that call also turns on cloud mode.
		if (this.isCreateMode() && StringUtils.isBlank(this.selectedCloudProviderPluginName)) {
			IPluginFunction plugin = this.getPluginService().getDefaultPluginByType(PluginType.cloudProvider);
			if (plugin != null) {
				this.changeCloudProviderPlugin(null, plugin.getPluginName());
			}
		}
		return this.selectedCloudProviderPluginName;
	}

	public void setSelectedCloudProviderPluginName(String selectedCloudProviderPluginName) {
		this.selectedCloudProviderPluginName = selectedCloudProviderPluginName;
	}

	public boolean isSelectedCloudProviderPlugin() {
		// "none" is the drop-down's no-selection value and is matched ignoring case, so "None"
		// also counts as no plugin.
		if (StringUtils.isNotEmpty(this.selectedCloudProviderPluginName) && !Strings.CI.equals(this.selectedCloudProviderPluginName, "none")) {
			return true;
		}
		return false;
	}

	public PluginData getSelectedCloudProviderPluginData() {
		return this.selectedCloudProviderPluginData;
	}

	public void setSelectedCloudProviderPluginData(PluginData selectedCloudProviderPluginData) {
		this.selectedCloudProviderPluginData = selectedCloudProviderPluginData;
	}

	public Map<String, PluginData> getCloudProviderPluginDataMap() {
		return this.cloudProviderPluginDataMap;
	}

	public String getSelectedTransportPluginName() {
		// As for the cloud provider name: in create mode, the first read with a blank name applies
		// the default transport plugin before returning.
		if (this.isCreateMode() && StringUtils.isBlank(this.selectedTransportPluginName)) {
			IPluginFunction plugin = this.getPluginService().getDefaultPluginByType(PluginType.transport);
			if (plugin != null) {
				this.changeTransportPlugin(null, plugin.getPluginName());
			}
		}
		return this.selectedTransportPluginName;
	}

	public void setSelectedTransportPluginName(String selectedTransportPluginName) {
		this.selectedTransportPluginName = selectedTransportPluginName;
	}

	public boolean isSelectedTransportPlugin() {
		if (StringUtils.isNotEmpty(this.selectedTransportPluginName) && !Strings.CI.equals(this.selectedTransportPluginName, "none")) {
			return true;
		}
		return false;
	}

	public PluginData getSelectedTransportPluginData() {
		return this.selectedTransportPluginData;
	}

	public void setSelectedTransportPluginData(PluginData selectedTransportPluginData) {
		this.selectedTransportPluginData = selectedTransportPluginData;
	}

	public Map<String, PluginData> getTransportPluginDataMap() {
		if (log.isDebugEnabled()) {
			log.debug("getTransportPluginDataMap");
		}

		return this.transportPluginDataMap;
	}

	/**
	 * Lists installed cloud provider plugins for the drop-down; a service failure is only logged
	 * and yields null rather than an empty list.
	 */
	public List<IPluginFunction> getAllCloudProviderPlugins() {
		if (log.isDebugEnabled()) {
			log.debug("getAllCloudProviderPlugins");
			log.debug("\tClassloader: " + this.getClass().getClassLoader());
		}

		try {
			return this.getPluginService().getPluginsByType(PluginType.cloudProvider);
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Lists installed transport plugins for the drop-down; a failure is logged and null is
	 * returned.
	 */
	public List<IPluginFunction> getAllTransportPlugins() {
		if (log.isDebugEnabled()) {
			log.debug("getAllTransportPlugins");
			log.debug("\tClassloader: " + this.getClass().getClassLoader());
		}

		try {
			return this.getPluginService().getPluginsByType(PluginType.transport);
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Asks the server service to discover details of the remote server and, only when its messages
	 * report success, reloads the Server by display name so the form shows what was found.
	 */
	public void discover() {
		if (log.isDebugEnabled()) {
			log.debug("discover");
		}

		if (this.convertMessagesAndReturn(this.getServerService().discoverServer(this.getSelectedServer()))) {
			this.setSelectedServer(this.getServerService().loadServerByDisplayname(this.getSelectedServer().getDisplayname(), true, false));
		}
	}

	/**
	 * Tests the transport connection to each hostname. In edit and create mode the current form is
	 * first written into the Server, transport then cloud provider, along with the hostname list,
	 * so the test uses unsaved edits; either write failing stops the test. A RapidDeployException
	 * for one host is reported and the loop goes on to the next host. The capability check runs on
	 * the handler that existed before the form was written.
	 */
	public void testRemoteConnection() {
		if (log.isDebugEnabled()) {
			log.debug("Testing Connection");
		}
		try {
			if (this.getSelectedProperty() != null && this.canTestConnection()) {
				if (this.isEditMode() || this.isCreateMode()) {
					// Save the transport xml
					if (!this.updateTransportPluginDataXml()) {
						return;
					}

					// Save the cloud provider xml
					if (!this.updateCloudProviderPluginDataXml()) {
						return;
					}
					this.getSelectedServer().setHostnames(this.getSelectedServerHostNames());
				}

				if (this.getTransportHandler() != null) {
					// The true flag is passed to ServerHostnameHelper for every remote action in
					// this bean, so the test, deploy and start actions all iterate the same host
					// list.
					for (String hostname : ServerHostnameHelper.getHostnames(this.getSelectedServer(), true)) {
						try {
							this.convertMessages(this.getTransportHandler().testConnection(hostname));
						} catch (RapidDeployException e) {
							this.addErrorMessage("Test Connection", "ERROR: " + e.getMessage());
						}
					}
				} else {
					this.addWarningMessage("Test Connection", "WARN: Transport Plugin is not selected.");
				}
			} else {
				this.addWarningMessage("Test Connection", "WARN: The server must exist and all parameters must be set.");
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Test Connection", "ERROR: " + e.getMessage());
		}
		if (log.isDebugEnabled()) {
			log.debug("Connection Tested");
		}
	}

	/**
	 * Copies the Java runtime to each hostname through the transport handler. Unlike the
	 * connection test, the form is written into the Server first only in edit mode. The handler
	 * must report a remote Java path, and a failure on one host does not stop the others.
	 */
	public void deployJava() {
		if (log.isDebugEnabled()) {
			log.debug("Starting java copy");
		}
		try {
			if (this.getSelectedProperty() != null && this.canDeployBinaries()) {
				if (this.isEditMode()) {
					if (!this.updateTransportPluginDataXml()) {
						return;
					}

					// Save the cloud provider xml
					if (!this.updateCloudProviderPluginDataXml()) {
						return;
					}
					this.getSelectedServer().setHostnames(this.getSelectedServerHostNames());
				}

				if (this.getTransportHandler() != null) {
					if (StringUtils.isNotBlank(this.getTransportHandler().getRemoteJavaPath())) {
						for (String hostname : ServerHostnameHelper.getHostnames(this.getSelectedServer(), true)) {
							try {
								this.convertMessages(this.getTransportHandler().deployJava(hostname));
							} catch (RapidDeployException e) {
								this.addErrorMessage("Deploy Java", "ERROR: " + e.getMessage());
							} 
						}
					} else {
						this.addWarningMessage("Deploy Java", "WARN: Remote Java path must be set.");
					}
				} else {
					this.addWarningMessage("Deploy Java", "WARN: Transport Plugin is not selected.");
				}

			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Deploy Java", "ERROR: " + e.getMessage());
		}
		if (log.isDebugEnabled()) {
			log.debug("Finished java copy");
		}
	}

	/**
	 * Copies the agent to each hostname, with the same edit-mode write of the form and the same
	 * per-host error handling as deployJava, but without the Java path check.
	 */
	public void deployAgent() {
		if (log.isDebugEnabled()) {
			log.debug("Starting agent copy");
		}
		try {
			if (this.getSelectedProperty() != null && this.canDeployBinaries()) {
				if (this.isEditMode()) {
					if (!this.updateTransportPluginDataXml()) {
						return;
					}

					// Save the cloud provider xml
					if (!this.updateCloudProviderPluginDataXml()) {
						return;
					}
					this.getSelectedServer().setHostnames(this.getSelectedServerHostNames());
				}

				if (this.getTransportHandler() != null) {
					for (String hostname : ServerHostnameHelper.getHostnames(this.getSelectedServer(), true)) {
						try {
							this.convertMessages(this.getTransportHandler().deployAgent(hostname));
						} catch (RapidDeployException e) {
							this.addErrorMessage("Deploy Agent", "ERROR: " + e.getMessage());
						} 
					}
				} else {
					this.addWarningMessage("Deploy Agent", "WARN: Transport Plugin is not selected.");
				}
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Deploy Agent", "ERROR: " + e.getMessage());
		}
		if (log.isDebugEnabled()) {
			log.debug("Finished agent copy");
		}
	}

	/**
	 * Starts the agent on each hostname through the transport handler, after the same edit-mode
	 * write of the form; one host failing is reported and the rest are still tried.
	 */
	public void startAgent() {
		if (log.isDebugEnabled()) {
			log.debug("Starting agent");
		}
		try {
			if (this.getSelectedProperty() != null && this.canStartAgent()) {
				if (this.isEditMode()) {
					if (!this.updateTransportPluginDataXml()) {
						return;
					}

					// Save the cloud provider xml
					if (!this.updateCloudProviderPluginDataXml()) {
						return;
					}
					this.getSelectedServer().setHostnames(this.getSelectedServerHostNames());
				}

				if (this.getTransportHandler() != null) {
					for (String hostname : ServerHostnameHelper.getHostnames(this.getSelectedServer(), true)) {
						try {
							this.convertMessages(this.getTransportHandler().startAgent(hostname));
						} catch (RapidDeployException e) {
							this.addErrorMessage("Agent Start", "ERROR: " + e.getMessage());
						}
					}
				} else {
					this.addWarningMessage("Agent Start", "WARN: Transport Plugin is not selected.");
				}

			}
		} catch (Exception e) {
			ServerAdminBean.log.error("Agent start failed: " + e.getMessage(), e);
			this.addErrorMessage("Agent Start", "ERROR: " + e.getMessage());
		}
		if (log.isDebugEnabled()) {
			log.debug("Finished agent start");
		}
	}

	/**
	 * Supplies the OS type choices for the form.
	 */
	public List<OsType> getAllOsTypes() {
		if (log.isDebugEnabled()) {
			log.debug("getAllOsTypes");
		}

		return OsType.getAll();
	}

	/**
	 * Requests a new cloud instance from the form's current cloud provider values. Afterwards it
	 * reloads the plugin's dynamic data into the fields, so values the plugin now reports appear
	 * in the form. This runs only when the handler allows instance creation.
	 */
	public void createCloudInstance() {
		if (log.isDebugEnabled()) {
			log.debug("Creating instance");
		}

		try {
			if (this.canCreateInstance()) {
				if (this.getCloudProviderHandler() != null) {
					Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
					this.getCloudProviderHandler().createInstance(cloudProviderPluginEditedDataKeyValues);

					// Load the dynamic data into the plugin fields.
					this.loadPluginDynamicData(this.getCloudProviderHandler(), this.getSelectedCloudProviderPluginData());
					this.addInfoMessage("Create instance", "Cloud instance creation is requested!");
				} else {
					this.addWarningMessage("Cloud Instance Creation", "WARN: Cloud Provider plugin is not selected.");
				}
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Adds the image name and description typed in the dialog under the keys "imageName" and
	 * "imageDescription" to the plugin values, then asks the provider to create an image.
	 */
	public void createCloudImage() {
		if (log.isDebugEnabled()) {
			log.debug("Creating image");
		}
		try {
			if (this.canCreateImage()) {
				if (this.getCloudProviderHandler() != null) {
					Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
					cloudProviderPluginEditedDataKeyValues.put("imageName", this.cloudImageName);
					cloudProviderPluginEditedDataKeyValues.put("imageDescription", this.cloudImageDescription);

					this.getCloudProviderHandler().createImage(cloudProviderPluginEditedDataKeyValues);
					this.addInfoMessage("Create image", "Cloud image creation is requested!");
				} else {
					this.addWarningMessage("Cloud Image Creation", "WARN: Cloud Provider plugin is not selected.");
				}
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Opens the volume size dialog only after fresh instance data shows that every selected
	 * instance is stopped. The dialog form is re-rendered before the client-side widget is shown,
	 * so it displays the data just fetched. Every failure path clears the fetched data.
	 */
	public void showSwitchEbsDialog() {
		ServerAdminBean.log.debug("Show switch EBS volume dialog");
		try {
			if (this.getCloudProviderHandler() != null) {
				this.cloudProviderPluginQueriedDataKeyValues = this.refreshCloudInstance();
				if (MapUtils.isNotEmpty(this.cloudProviderPluginQueriedDataKeyValues)) {
					if (this.areAllInstancesStopped()) {
						PrimeFaces.current().ajax().update(new String[] {"switchInstanceEbsDlgIdForm"});
						PrimeFaces.current().executeScript("PF('switchInstanceEbsDlg_widget').show()");
					} else {
						this.addErrorMessage("Cloud Provider", "All selected instances must be stopped to switch the volume size!");

						this.cloudProviderPluginQueriedDataKeyValues = null;
					}
				} else {
					this.addWarningMessage("Cloud Data Retrieve",
							"Instance data could not be retrieved, please synchronize, select the instance and try again.");

					this.cloudProviderPluginQueriedDataKeyValues = null;
				}
			} else {
				this.addWarningMessage("Cloud Data Retrieve", "Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Checks if status of all selected instances is stopped
	 * 
	 * @return true if every status is "stopped"
	 */
	private boolean areAllInstancesStopped() {
		// The status entry holds one status per selected instance joined by ";"; for
		// "stopped;running" the second entry fails the exact, case-sensitive match and the result
		// is false.
		String statuses = this.cloudProviderPluginQueriedDataKeyValues.get("Status: ");
		for (String status : statuses.split(";")) {
			if (!"stopped".equals(status)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends the size entered in the dialog under "volumeSize" with the plugin values. With no
	 * handler it adds a warning and throws on purpose, so the shared catch also adds an error
	 * message and logs.
	 */
	public void switchInstanceEbs() {
		ServerAdminBean.log.debug("Switching EBS volume size");
		try {
			if (this.canSwitchEbs()) {
				if (this.getCloudProviderHandler() == null) {
					this.addWarningMessage("Cloud Provider", "Cloud Provider plugin is not selected.");
					throw new CloudProviderException();
				}
				Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				cloudProviderPluginEditedDataKeyValues.put("volumeSize", this.getEbsVolumeSize().toString());

				this.getCloudProviderHandler().switchVolume(cloudProviderPluginEditedDataKeyValues);
				this.addInfoMessage("Instance Volume", "Volume switch requested!");
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Allocates a new cloud address, then refreshes the address and instance lists. A missing
	 * handler is turned into a thrown exception so it ends in the same catch as a provider
	 * failure.
	 */
	public void allocateCloudAddress() {
		if (log.isDebugEnabled()) {
			log.debug("Allocating new cloud address");
		}
		try {
			if (this.canManageCloudAddresses()) {
				if (this.getCloudProviderHandler() == null) {
					this.addWarningMessage("Allocating new cloud address", "WARN: Cloud Provider plugin is not selected.");
					throw new CloudProviderException();
				}

				Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				this.getCloudProviderHandler().allocateAddress(cloudProviderPluginEditedDataKeyValues);
				this.listCloudAddress();
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Releases the given address and refreshes the lists; the same missing-handler rule applies as
	 * for allocation.
	 */
	public void releaseCloudAddress(String address) {
		if (log.isDebugEnabled()) {
			log.debug("Releasing new cloud address");
		}
		try {
			if (this.canManageCloudAddresses()) {
				if (this.getCloudProviderHandler() == null) {
					this.addWarningMessage("Releasing new cloud address", "WARN: Cloud Provider plugin is not selected.");
					throw new CloudProviderException();
				}

				Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				cloudProviderPluginEditedDataKeyValues.put("publicIp", address.split("\\-")[0].trim());

				this.getCloudProviderHandler().releaseAddress(cloudProviderPluginEditedDataKeyValues);
				this.listCloudAddress();
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Links the address to the instance chosen in the dialog, sent as "instanceId", then refreshes
	 * the lists. Unlike the other address actions, a failure here is reported to the user without
	 * being logged.
	 */
	public void associateCloudAddress(String address) {
		if (log.isDebugEnabled()) {
			log.debug("Associating cloud instance");
		}
		try {
			if (this.canManageCloudAddresses()) {
				if (this.getCloudProviderHandler() == null) {
					this.addWarningMessage("Associating cloud instance", "WARN: Cloud Provider plugin is not selected.");
					throw new CloudProviderException();
				}

				Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				cloudProviderPluginEditedDataKeyValues.put("publicIp", address.split("\\-")[0].trim());
				cloudProviderPluginEditedDataKeyValues.put("instanceId", this.getSelectedAssociatedInstance());

				this.getCloudProviderHandler().associateAddress(cloudProviderPluginEditedDataKeyValues);
				this.listCloudAddress();
			}
		} catch (Exception e) {
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Detaches the address from its instance, using the same parsing of the display text, then
	 * refreshes the lists.
	 */
	public void disassociateCloudAddress(String address) {
		if (log.isDebugEnabled()) {
			log.debug("Disassociate cloud address");
		}
		try {
			if (this.canManageCloudAddresses()) {
				if (this.getCloudProviderHandler() == null) {
					this.addWarningMessage("Disassociate cloud address", "WARN: Cloud Provider plugin is not selected.");
					throw new CloudProviderException();
				}

				Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				cloudProviderPluginEditedDataKeyValues.put("publicIp", address.split("\\-")[0].trim());

				this.getCloudProviderHandler().disassociateAddress(cloudProviderPluginEditedDataKeyValues);
				this.listCloudAddress();
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Reloads the address list, then runs a second synchronize call with "singleIdInstancesFilter"
	 * set to "true" and reads the filtered instance list from the handler's "singleIdInstances"
	 * dynamic data for the association dialog. The second step depends on the first call's key map
	 * gaining the filter key, so the order of the two handler calls matters.
	 */
	public void listCloudAddress() {
		ServerAdminBean.log.debug("Listing cloud addresses");

		try {
			if (this.canManageCloudAddresses()) {
				if (this.getCloudProviderHandler() == null) {
					this.addWarningMessage("List Cloud Addresses", "WARN: Cloud Provider plugin is not selected.");
					throw new CloudProviderException();
				}

				Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				this.setCloudAddresses(this.getCloudProviderHandler().listAddresses(cloudProviderPluginEditedDataKeyValues));

				// Synchronize the data filtered to single id instances
				cloudProviderPluginEditedDataKeyValues.put("singleIdInstancesFilter", "true");
				this.getCloudProviderHandler().synchronizeData(cloudProviderPluginEditedDataKeyValues);

				// Unchecked cast: the plugin is relied on to publish a List of strings under this
				// key; null leaves the instance list empty.
				this.setSingleIdInstances((List<String>) this.getCloudProviderHandler().getDynamicDataByKey("singleIdInstances"));
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Asks the provider to terminate the instance described by the form values, only when the
	 * handler allows termination; a provider error clears the fetched instance data.
	 */
	public void terminateCloudInstance() {
		if (log.isDebugEnabled()) {
			log.debug("Terminating instance");
		}
		try {
			if (this.canTerminateInstance()) {
				if (this.getCloudProviderHandler() != null) {
					Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
					this.getCloudProviderHandler().terminateInstance(cloudProviderPluginEditedDataKeyValues);
					this.addInfoMessage("Terminate instance", "Cloud instance termination is requested!");
				} else {
					this.addWarningMessage("Cloud Instance Terminate", "WARN: Cloud Provider plugin is not selected.");
				}
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Asks the provider to start the instance; it is guarded by the handler's capability, and a
	 * failure clears the fetched instance data.
	 */
	public void startCloudInstance() {
		if (log.isDebugEnabled()) {
			log.debug("Starting instance");
		}

		try {
			if (this.canStartInstance()) {
				if (this.getCloudProviderHandler() != null) {
					Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
					this.getCloudProviderHandler().startInstance(cloudProviderPluginEditedDataKeyValues);
					this.addInfoMessage("Start instance", "Starting cloud instance!");
				} else {
					this.addWarningMessage("Cloud Instance Start", "WARN: Cloud Provider plugin is not selected.");
				}
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Asks the provider to restart the instance, with the same guard and failure handling as
	 * start.
	 */
	public void restartCloudInstance() {
		if (log.isDebugEnabled()) {
			log.debug("Restarting instance");
		}

		try {
			if (this.canRestartInstance()) {
				if (this.getCloudProviderHandler() != null) {
					Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
					this.getCloudProviderHandler().restartInstance(cloudProviderPluginEditedDataKeyValues);
					this.addInfoMessage("Restart instance", "Restarting cloud instance!");
				} else {
					this.addWarningMessage("Cloud Instance Restart", "WARN: Cloud Provider plugin is not selected.");
				}
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Asks the provider to stop the instance. Here the capability check sits outside the try, and
	 * a provider error is reported without being logged.
	 */
	public void stopCloudInstance() {
		if (log.isDebugEnabled()) {
			log.debug("Stopping instance");
		}

		if (this.canStopInstance()) {
			try {
				if (this.getCloudProviderHandler() != null) {
					Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
					this.getCloudProviderHandler().stopInstance(cloudProviderPluginEditedDataKeyValues);
					this.addInfoMessage("Stop instance", "Stopping cloud instance!");
				} else {
					this.addWarningMessage("Cloud Instance Stop", "WARN: Cloud Provider plugin is not selected.");
				}
			} catch (CloudProviderException e) {
				this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

				this.cloudProviderPluginQueriedDataKeyValues = null;
			}
		}
	}

	/**
	 * Pulls fresh data from the provider and reloads it into the dynamic fields. Only after that
	 * does it update the Server hostname, so the hostname comes from the freshly synchronized
	 * instance.
	 */
	public void synchronizeCloudData() {
		if (log.isDebugEnabled()) {
			log.debug("Synchronize cloud data");
		}

		try {
			if (this.getCloudProviderHandler() != null) {
				Map<String, String> cloudProviderPluginEditedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				this.getCloudProviderHandler().synchronizeData(cloudProviderPluginEditedDataKeyValues);

				// Load the dynamic data into the plugin fields.
				this.loadPluginDynamicData(this.getCloudProviderHandler(), this.getSelectedCloudProviderPluginData());

				this.addInfoMessage("Synchronise instance", "Synchronising cloud instance!");
				this.updateCloudServerHostname();
			} else {
				this.addWarningMessage("Cloud Data Synchronise", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Fetches the current instance data into the field the instance dialog reads and opens that
	 * dialog only when the data is not empty.
	 */
	public void retrieveCloudData() {
		if (log.isDebugEnabled()) {
			log.debug("Retrieve cloud data");
		}

		try {
			if (this.getCloudProviderHandler() != null) {
				this.cloudProviderPluginQueriedDataKeyValues = this.refreshCloudInstance();
				if (MapUtils.isNotEmpty(this.cloudProviderPluginQueriedDataKeyValues)) {
					PrimeFaces.current().executeScript("PF('viewInstanceDialog_widget').show()");
				} else {
					this.addWarningMessage("Cloud Data Retrieve",
							"WARN: Instance data could not be retrieved, please synchronize, select the instance and try again.");
				}
			} else {
				this.addWarningMessage("Cloud Data Retrieve", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());

			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Fetches the security group rules, keyed by group with a list of rule lines each, for
	 * display; a failure is reported and the instance data field is cleared.
	 */
	public void retrieveSecurityRules() {
		ServerAdminBean.log.debug("Retrieve cloud security groups");

		try {
			if (this.getCloudProviderHandler() != null) {
				this.cloudProviderPluginSecurityGroupRules = this.getCloudProviderHandler().viewSecurityRules(
						this.getSelectedCloudProviderPluginData().getPluginDataValues());
				ServerAdminBean.log.debug("Security Groups retrieved: " +this.cloudProviderPluginSecurityGroupRules);
			} else {
				this.addWarningMessage("Cloud Data Retrieve", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud request failed", e.getMessage());
			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Stores the current plugin values as the queried data, then fetches the image listing and
	 * opens the images dialog.
	 */
	public void retrieveImages() {
		if (log.isDebugEnabled()) {
			log.debug("Retrieve cloud images");
		}

		try {
			if (this.getCloudProviderHandler() != null) {
				this.cloudProviderPluginQueriedDataKeyValues = this.getSelectedCloudProviderPluginData().getPluginDataValues();
				
				this.cloudProviderPluginImages = this.getCloudProviderHandler().listImages(this.getSelectedCloudProviderPluginData().getPluginDataValues());
				PrimeFaces.current().executeScript("PF('viewCloudImagesDlg_widget').show()");
			} else {
				this.addWarningMessage("Cloud Data Retrieve", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			this.addErrorMessage("Cloud request failed", e.getMessage());
			this.cloudProviderPluginQueriedDataKeyValues = null;
		}
	}

	/**
	 * Asks the provider for the instance described by the form values. Returns null when no plugin
	 * data or no handler is present; callers test the result with MapUtils.isNotEmpty, which
	 * treats null and empty alike.
	 */
	public Map<String, String> refreshCloudInstance() throws CloudProviderException {
		if (this.getSelectedCloudProviderPluginData() != null && this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().retrieveInstanceData(this.getSelectedCloudProviderPluginData().getPluginDataValues());
		}
		return null;
	}

	@Override
	public String redirectToDetailForm() {
		this.addRequiredObjectsToSession();
		
		if (!this.isCreateMode() || StringUtils.isNotBlank(this.getSelectedServer().getDisplayname())) {
			try {
				TransportHandlerFactory.getTransportImpl(this.getSelectedServer());
			} catch (RapidDeployException e) {
				ServerAdminBean.log.error(e.getMessage(), e);
				this.addErrorMessage("Error loading project", e);

				this.setUpgradeId(this.getSelectedServer().getDisplayname());
				PrimeFaces.current().ajax().update(new String[] { "confirmUpgradeDialogId" });
				return null;
			}
		}

		if (this.getSelectedServer().getDisplayname() == null) {
			return new String(SERVER_DETAIL_FORWARD + "?faces-redirect=true&pageMode=" + this.pageMode);
		}

		return new String(SERVER_DETAIL_FORWARD + "?faces-redirect=true&id=" + this.getSelectedServer().getDisplayname() + "&pageMode=" + this.pageMode);
	}

	/**
	 * Builds the redirect to a project's detail page from its name and the requested page mode.
	 */
	public String redirectToProjectDetailForm(String projectName, String pageMode) {
		return "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectName + "&pageMode=" + pageMode;
	}

	/**
	 * Stores the edit state in the session, as the detail redirect does, before redirecting to the
	 * creation wizard in the current page mode.
	 */
	public String redirectToWizardForm() {
		this.addRequiredObjectsToSession();
		
		return "/secured/administration/server/serverWizardDetail?faces-redirect=true&pageMode=" + this.pageMode;
	}

	@Override
	public void setTitle() {

	}

	@Override
	public String getTitle() {
		return "Add Server";
	}

	/**
	 * Only warns when the OS type changes on an existing server; the new value itself arrives
	 * through normal binding.
	 */
	public void amendSoftwareTypeValueChangeListener(ValueChangeEvent event) {
		if (!this.isCreateMode()) {
			this.addWarningMessage("OS type change alert", "Changing the OS type will cause this server to change behaviour. It should not normally be changed.");
		}
	}

	@Override
	public Server setAdditionalObjectParams(Server selectedProperty, boolean restoredFromSession) {
		Server selectedServer = selectedProperty;
	
		// Dropped first so the job plan table is rebuilt lazily for whichever server this call
		// selects.
		this.setSelectedServerJobPlans(null);

		if (selectedProperty != null) {
			if (selectedProperty.getDisplayname() != null && !selectedProperty.getDisplayname().trim().isEmpty()) {
				if (!restoredFromSession) {
					// Get the server.
					selectedServer = this.getServerService().loadServerByDisplayname(selectedProperty.getDisplayname(), true, true);

				}
				// Takes the Server's hostname list as the editable list, so the form starts from
				// the stored hostnames.
				this.setSelectedServerHostNames(selectedServer.getHostnames()); //Forces reinitialised list

				// Determine the plugin name and data
				try {

					this.setSelectedCloudProviderPluginName(selectedServer.getSelectedCloudProviderPluginName());
					this.setSelectedCloudProviderPluginData(selectedServer.getPluginDataFromXml(null, PluginType.cloudProvider, null, true));

					// Loaded data is cached under its plugin name, so switching plugins in the
					// form and back returns to the stored values.
					if (this.getSelectedCloudProviderPluginName() != null && this.getSelectedCloudProviderPluginData() != null) {
						this.getCloudProviderPluginDataMap().put(this.getSelectedCloudProviderPluginName(), this.getSelectedCloudProviderPluginData());
					}

					this.setSelectedTransportPluginName(selectedServer.getSelectedTransportPluginName());
					this.setSelectedTransportPluginData(selectedServer.getPluginDataFromXml(null, PluginType.transport, null, true));
					if (this.getSelectedTransportPluginName() != null && this.getSelectedTransportPluginData() != null) {
						this.getTransportPluginDataMap().put(this.getSelectedTransportPluginName(), this.getSelectedTransportPluginData());
					}
					
					// Finds resources scoped to this server by display name; if several share a
					// format, the last one iterated becomes the selected resource name.
					ServerResourceScope serverResourceScope = new ServerResourceScope(selectedServer.getDisplayname());
					Collection<Resource> resources = this.getResourceList().getResourcesBy(serverResourceScope);
					if (CollectionUtils.isNotEmpty(resources)) {
						for (Resource resource : resources) {
							if (resource.getResourceFormat().equals(ResourceFormat.Transport)) {
								this.setSelectedTransportResourceName(resource.getName());
							}
							if (resource.getResourceFormat().equals(ResourceFormat.CloudProvider)) {
								this.setSelectedCloudProviderResourceName(resource.getName());
							}
						}
					}
				} catch (Exception e) {
					ServerAdminBean.log.error(e.getMessage(), e);
				}
			}

			// -------Defaults----------
			if (StringUtils.isEmpty(selectedServer.getProduct())) {
				// The OS default comes from OsUtils, checked from the specific systems down to the
				// generic isUnix and finally OTHER, so the order of these tests decides which type
				// wins when more than one matches.
				if (OsUtils.isWindows()) {
					selectedServer.setProduct(OsType.WINDOWS.toString());
				} else if (OsUtils.isMac()) {
					selectedServer.setProduct(OsType.MAC.toString());
				} else if (OsUtils.isLinux()) {
					selectedServer.setProduct(OsType.LINUX.toString());
				} else if (OsUtils.isAix()) {
					selectedServer.setProduct(OsType.AIX.toString());
				} else if (OsUtils.isSolaris()) {
					selectedServer.setProduct(OsType.SOLARIS.toString());
				} else if (OsUtils.isHP()) {
					selectedServer.setProduct(OsType.HPUX.toString());
				} else if (OsUtils.isUnix()) {
					selectedServer.setProduct(OsType.UNIX.toString());
				} else {
					selectedServer.setProduct(OsType.OTHER.toString());
				}
			}

			if (StringUtils.isBlank(selectedServer.getBuildStore())) {
				selectedServer.setBuildStore(this.getGlobalConfig().getBuildStoreDirectory());
			}
		}
		return selectedServer;
	}

    @Override
	public String onFlowProcess(FlowEvent event) {

		if (event.getOldStep().equals("wizardGeneralTab")) {
			if (this.getServerService().validatebyName(this.getSelectedProperty().getDisplayname(), false)) {
				FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId() + ":displayname", "The display name already exists.");
				return event.getOldStep();
			}

			if (CollectionUtils.isEmpty(this.getSelectedServerHostNames())) {
				FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId() + ":hostnameToAdd", "At least one hostname is required! Use + button to add your hostname");
				return event.getOldStep();
			}
		}

		return super.onFlowProcess(event);
	}

	@Override
	protected String getEditActionForward() {
		return SUCCESS_ACTION_FORWARD;
	}

	@Override
	protected String getAddActionForward() {
		return SUCCESS_ACTION_FORWARD;
	}

	/**
	 * Built on first read from the projects the service links to this server's display name; with
	 * no named server an empty model is used. Setting it to null forces a reload.
	 */
	public LazyDataModel<Project> getLazyServerProjectsModel() {
		if (this.lazyServerProjectsModel == null) {
			if (this.getSelectedProperty() != null && StringUtils.isNotBlank(this.getSelectedProperty().getDisplayname())) {
				this.setLazyServerProjectsModel(new ArrayListLazyDataModel<Project>("server-admin-projects", this
						.getServerService().getProjects(this.getSelectedProperty().getDisplayname())));
			} else {
				this.setLazyServerProjectsModel(new ArrayListLazyDataModel<Project>("server-admin-projects"));
			}
		}
		return this.lazyServerProjectsModel;
	}

	public void setLazyServerProjectsModel(LazyDataModel<Project> lazyServerProjectsModel) {
		this.lazyServerProjectsModel = lazyServerProjectsModel;
	}

	@Override
	public String getSelectedPropertyType() {
		return Server.class.getSimpleName();
	}

	@Override
	public String getSelectedPropertyKey() {
		if (this.getSelectedProperty() != null) {
			return String.valueOf(this.getSelectedProperty().getDisplayname());
		}

		return null;
	}

	public LazyDataModel<EnvironmentProperty> getLazyEnvVariableModel() {
		return this.lazyEnvVariableModel;
	}

	public void setLazyEnvVariableModel(LazyDataModel<EnvironmentProperty> lazyEnvVariableModel) {
		this.lazyEnvVariableModel = lazyEnvVariableModel;
	}

	/**
	 * Clears the inputs of the add-property form before it is shown.
	 */
	public void resetNewPropertyActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in resetNewPropertyActionListener");
		}
		this.setNewPropKey("");
		this.setNewPropValue("");
	}

	/**
	 * Remembers the row the user clicked. In edit mode it also remembers it as the original, which
	 * editEnvironmentPropertyActionListener deletes before inserting the edited value.
	 */
	public void propertyAction(EnvironmentProperty selectedProperty, String mode) {
		this.setSelectedEnvironmentProperty(selectedProperty);
		if (this.isEditMode()) {
			this.setOriginalEnvironmentProperty(selectedProperty);
		}
	}

	public EnvironmentProperty getSelectedEnvironmentProperty() {
		return this.selectedEnvironmentProperty;
	}

	public void setSelectedEnvironmentProperty(EnvironmentProperty selectedEnvironmentProperty) {
		this.selectedEnvironmentProperty = selectedEnvironmentProperty;
	}

	public EnvironmentProperty[] getSelectedEnvironmentProperties() {
		return this.selectedEnvironmentProperties;
	}

	public void setSelectedEnvironmentProperties(EnvironmentProperty[] selectedEnvironmentProperties) {
		this.selectedEnvironmentProperties = selectedEnvironmentProperties;
	}

	public EnvironmentProperty getOriginalEnvironmentProperty() {
		return this.originalEnvironmentProperty;
	}

	public void setOriginalEnvironmentProperty(EnvironmentProperty originalEnvironmentProperty) {
		this.originalEnvironmentProperty = originalEnvironmentProperty;
	}

	/**
	 * Adds a plain-text environment property when both key and value are non-blank. It is stored
	 * through the service and also appended to the Server's in-memory list, so the table shows it
	 * without reloading the server. A blank key is reported before a blank value.
	 */
	public void addEnvironmentPropertyActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in addPropertyActionListener");
		}

		String key = this.getNewPropKey();
		String value = this.getNewPropValue();
		if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
			EnvironmentProperty newProp = new EnvironmentProperty(key, value, EnvironmentProperty.ValueFormat.PLAIN_TEXT);
			newProp.setServer(this.getSelectedServer());
			this.getEnvironmentPropertyService().insertProperty(newProp);

			this.getSelectedServer().getEnvironmentProperties().add(newProp);

			this.setNewPropKey("");
			this.setNewPropValue("");
			this.addInfoMessage("Property Addition", "The property [" + newProp.getKey() + "] was added successfuly.");
		} else if (StringUtils.isBlank(key)) {
			this.addWarningMessage("Invalid property key", "Invalid property key. This key is empty");
		} else {
			this.addWarningMessage("Invalid property value", "Invalid property value. This value is empty");
		}
	}

	/**
	 * Deletes the selected property through the service, removes it from the Server's list by id,
	 * and clears both selection fields.
	 */
	public void deleteEnvironmentPropertyActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in deleteEnvironmentPropertyActionListener");
		}

		EnvironmentProperty deletedProperty = this.getSelectedEnvironmentProperty();
		this.getEnvironmentPropertyService().deleteProperty(deletedProperty);
		this.removePropertyFromSelectedServer(deletedProperty.getId());
		this.setSelectedEnvironmentProperty(null);
		this.setOriginalEnvironmentProperty(null);
		this.addInfoMessage("Property Deletion", "The property [" + deletedProperty.getKey() + "] was deleted successfuly.");
	}

	/**
	 * Deletes each checked property by making it the single selection and reusing the
	 * single-delete listener, which clears the selection after each pass; the checked array is
	 * cleared at the end.
	 */
	public void deleteEnvironmentPropertiesActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in deleteEnvironmentPropertiesActionListener");
		}

		if (ArrayUtils.isEmpty(this.getSelectedEnvironmentProperties())) {
			return;
		}

		for (EnvironmentProperty selectedProperty : this.getSelectedEnvironmentProperties()) {
			this.setSelectedEnvironmentProperty(selectedProperty);
			this.deleteEnvironmentPropertyActionListener(event);
		}

		this.setSelectedEnvironmentProperties(null);
	}

	/**
	 * The match is found first and removed after the loop, because removing from the list while a
	 * for-each walks it would end in a ConcurrentModificationException.
	 */
	private void removePropertyFromSelectedServer(Integer propertyId) {
		EnvironmentProperty serverProp = null;
		for (EnvironmentProperty prop : this.getSelectedServer().getEnvironmentProperties()) {
			if (prop.getId().equals(propertyId)) {
				serverProp = prop;
				break;
			}
		}

		if (serverProp != null) {
			this.getSelectedServer().getEnvironmentProperties().remove(serverProp);
		}
	}

	/**
	 * An edit is a delete of the original record followed by an insert of a new one with the
	 * original key and the edited value. The key therefore cannot change this way, and the stored
	 * property ends up as a new record. Both the service and the Server's in-memory list are
	 * updated.
	 */
	public void editEnvironmentPropertyActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in editEnvironmentPropertyActionListener");
		}

		EnvironmentProperty selectedProperty = this.getSelectedEnvironmentProperty();
		// Delete the existing key before saving the new one.
		EnvironmentProperty orginalProperty = this.getOriginalEnvironmentProperty();

		this.getEnvironmentPropertyService().deleteProperty(orginalProperty);
		this.removePropertyFromSelectedServer(orginalProperty.getId());

		EnvironmentProperty editProp = new EnvironmentProperty(orginalProperty.getKey(), selectedProperty.getValue(), EnvironmentProperty.ValueFormat.PLAIN_TEXT);
		editProp.setServer(this.getSelectedServer());

		this.getEnvironmentPropertyService().insertProperty(editProp);

		this.getSelectedServer().getEnvironmentProperties().add(editProp);

		this.setSelectedEnvironmentProperty(null);
		this.setOriginalEnvironmentProperty(null);

		this.addInfoMessage("Edit Property", "The property [" + editProp.getKey() + "] was edited successfuly.");
	}

	public String getNewPropKey() {
		return this.newPropKey;
	}

	public void setNewPropKey(String newPropKey) {
		this.newPropKey = newPropKey;
	}

	public String getNewPropValue() {
		return this.newPropValue;
	}

	public void setNewPropValue(String newPropValue) {
		this.newPropValue = newPropValue;
	}

	/**
	 * Faces validator that rejects a new key matching any existing property key of this server
	 * regardless of case, so "Path" is refused when "PATH" exists. Before throwing, it clears the
	 * "newKey" flash entry.
	 */
	public void validateKey(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		if (log.isDebugEnabled()) {
			log.debug("validateKey");
		}
		String key = (String) value;

		for (EnvironmentProperty prop : this.getSelectedServer().getEnvironmentProperties()) {
			if (prop.getKey().equalsIgnoreCase(key)) {
				FacesContext.getCurrentInstance().getExternalContext().getFlash().put("newKey", "");
				throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
						"Invalid property key. Invalid property key. This key already exists, please delete the exising property or rename this key.",
						"This key already exists, please delete the exising property or rename this key."));
			}
		}
	}

	public Map<String, String> getCloudProviderPluginQueriedDataKeyValues() {
		return this.cloudProviderPluginQueriedDataKeyValues;
	}

	/**
	 * Copies the key set into a list so the page can iterate the fetched instance data in order;
	 * returns null when nothing has been fetched.
	 */
	public List<String> getCloudProviderPluginQueriedDataKeys() {
		List<String> keys = null;
		if (this.getCloudProviderPluginQueriedDataKeyValues() != null && this.getCloudProviderPluginQueriedDataKeyValues().keySet() != null) {
			keys = new ArrayList<String>(this.getCloudProviderPluginQueriedDataKeyValues().keySet());
		}
		return keys;
	}

	public boolean isDeployToCloudServer() {
		return this.deployToCloudServer;
	}

	public void setDeployToCloudServer(boolean deployToCloudServer) {
		this.deployToCloudServer = deployToCloudServer;
	}

	/**
	 * The can* checks feed the page's enable and render conditions. Each asks the current handler
	 * for the capability and answers false when no plugin is selected, so missing plugins simply
	 * hide or disable actions.
	 */
	public boolean canRetrieveInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canRetrieveInstance");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canRetrieveInstance();
		} else {
			return false;
		}
	}

	public boolean canSynchronizeInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canSynchronizeInstance");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canSynchronizeData();
		} else {
			return false;
		}
	}

	public boolean canCreateInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canCreateInstance");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canCreateInstance();
		} else {
			return false;
		}
	}

	public boolean canTerminateInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canTerminateInstance");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canTerminateInstance();
		} else {
			return false;
		}
	}

	public boolean canStartInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canStartInstance");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canStartInstance();
		} else {
			return false;
		}
	}

	public boolean canRestartInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canRestartInstance");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canRestartInstance();
		} else {
			return false;
		}
	}

	public boolean canStopInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canStopInstance");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canStopInstance();
		} else {
			return false;
		}
	}

	/**
	 * Enables the security rules action only when the cloud provider plugin supports it.
	 */
	public boolean canViewSecurityRules() {
		if (log.isDebugEnabled()) {
			log.debug("canViewSecurityRules");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canViewSecurityRules();
		} else {
			return false;
		}
	}

	public boolean canListImages() {
		if (log.isDebugEnabled()) {
			log.debug("canListImages");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canListImages();
		} else {
			return false;
		}
	}

	public boolean canCreateImage() {
		if (log.isDebugEnabled()) {
			log.debug("canCreateImage");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canCreateImage();
		} else {
			return false;
		}
	}

	/**
	 * The volume switch is allowed when the handler reports canSwitchVolume.
	 */
	public boolean canSwitchEbs() {
		if (log.isDebugEnabled()) {
			log.debug("canSwitchEbs");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canSwitchVolume();
		} else {
			return false;
		}
	}

	public boolean canManageCloudAddresses() {
		if (log.isDebugEnabled()) {
			log.debug("canManageCloudAddresses");
		}
		if (this.getCloudProviderHandler() != null) {
			return this.getCloudProviderHandler().canManageAddresses();
		} else {
			return false;
		}
	}

	/**
	 * Transport-side capability checks follow the same pattern against the transport handler: no
	 * transport plugin means false.
	 */
	public boolean canDeployBinaries() {
		if (log.isDebugEnabled()) {
			log.debug("canDeployBinaries");
		}
		if (this.getTransportHandler() != null) {
			return this.getTransportHandler().canDeployBinaries();
		} else {
			return false;
		}
	}

	public boolean canStartAgent() {
		if (log.isDebugEnabled()) {
			log.debug("canStartAgent");
		}
		if (this.getTransportHandler() != null) {
			return this.getTransportHandler().canStartAgent();
		} else {
			return false;
		}
	}

	public boolean canTestConnection() {
		if (log.isDebugEnabled()) {
			log.debug("canTestConnection");
		}
		if (this.getTransportHandler() != null) {
			return this.getTransportHandler().canTestConnection();
		} else {
			return false;
		}
	}

	public boolean canSetEnvironmentVariables() {
		if (log.isDebugEnabled()) {
			log.debug("canSetEnvironmentVariables");
		}
		if (this.getTransportHandler() != null) {
			return this.getTransportHandler().canSetEnvironmentVariables();
		} else {
			return false;
		}
	}

	/**
	 * Not a cached field: every call asks TransportHandlerFactory to build the handler from the
	 * selected Server, and any failure is logged as a warning and turned into null. Callers must
	 * therefore treat null as "no transport".
	 */
	public IPluginTransport getTransportHandler() {
		IPluginTransport returnVal = null;
		try {
			returnVal = TransportHandlerFactory.getTransportImpl(this.getSelectedServer());
		} catch (Exception e) {
			log.warn(e.getMessage());
		}

		return returnVal;
	}

	/**
	 * The handler lives on the Server, and its plugin name is kept in step with it: setting a
	 * handler records its name, and clearing it clears the name.
	 */
	public void setTransportHandler(IPluginTransport transportHandler) {
		if (this.getSelectedServer() != null) {
			this.getSelectedServer().setTransportHandler(transportHandler);
			if (transportHandler != null) {
				this.getSelectedServer().setSelectedTransportPluginName(transportHandler.getPluginName());
			} else {
				this.getSelectedServer().setSelectedTransportPluginName(null);
			}
		}
	}

	/**
	 * Rebuilt from the selected Server through CloudProviderHandlerFactory on each call; any
	 * failure gives null after a warning.
	 */
	public IPluginCloudProvider getCloudProviderHandler() {
		try {
			return CloudProviderHandlerFactory.getCloudProviderImpl(this.getSelectedServer());
		} catch (Exception e) {
			log.warn(e.getMessage());
		}

		return null;
	}

	/**
	 * Stores the cloud provider handler on the Server and keeps the Server's selected cloud
	 * provider plugin name in step with it.
	 */
	public void setCloudProviderHandler(IPluginCloudProvider cloudProviderHandler) {
		if (this.getSelectedServer() != null) {
			this.getSelectedServer().setCloudProviderHandler(cloudProviderHandler);
			if (cloudProviderHandler != null) {
				this.getSelectedServer().setSelectedCloudProviderPluginName(cloudProviderHandler.getPluginName());
			} else {
				this.getSelectedServer().setSelectedCloudProviderPluginName(null);
			}
		}
	}

	public void setCloudImageName(String cloudImageName) {
		this.cloudImageName = cloudImageName;
	}

	public String getCloudImageName() {
		return this.cloudImageName;
	}

	public String getCloudImageDescription() {
		return this.cloudImageDescription;
	}

	public void setCloudImageDescription(String cloudImageDescription) {
		this.cloudImageDescription = cloudImageDescription;
	}

	public String getSelectedAssociatedInstance() {
		return this.selectedAssociatedInstance;
	}

	public void setSelectedAssociatedInstance(String selectedAssociatedInstance) {
		this.selectedAssociatedInstance = selectedAssociatedInstance;
	}

	public List<String> getRunningCloudInstances() {
		return this.runningCloudInstances;
	}

	public void setRunningCloudInstances(List<String> runningCloudInstances) {
		this.runningCloudInstances = runningCloudInstances;
	}

	public List<String> getSingleIdInstances() {
		return this.singleIdInstances;
	}

	public void setSingleIdInstances(List<String> singleIdInstances) {
		this.singleIdInstances = singleIdInstances;
	}

	public List<String> getCloudAddresses() {
		return this.cloudAddresses;
	}

	public void setCloudAddresses(List<String> cloudAddresses) {
		this.cloudAddresses = cloudAddresses;
	}

	public Integer getEbsVolumeSize() {
		return this.ebsVolumeSize;
	}

	public void setEbsVolumeSize(Integer ebsVolumeSize) {
		this.ebsVolumeSize = ebsVolumeSize;
	}

	/**
	 * Cancels the upgrade prompt by clearing the target server and the purge flag, then re-renders
	 * the dialog so it reflects the cleared state.
	 */
	public void resetUpgradeId() {
		this.setUpgradeId(null);
		this.setPurgePluginData(false);

		PrimeFaces.current().ajax().update(new String[] { "confirmUpgradeDialogId" });
	}

	public String getUpgradeId() {
		return this.upgradeId;
	}

	public void setUpgradeId(String upgradeId) {
		this.upgradeId = upgradeId;
	}

	public boolean isPurgePluginData() {
		return this.purgePluginData;
	}

	public void setPurgePluginData(boolean purgePluginData) {
		this.purgePluginData = purgePluginData;
	}

	/**
	 * Runs the plugin data migration. With a server named in upgradeId it migrates only that
	 * server and returns to its detail page, syncing the bean's plugin names from the migrated
	 * Server. Without one, it upgrades the plugins of all servers and returns to the list.
	 * Messages are saved so they survive the redirect.
	 */
	public void upgradeButtonActionListener(ActionEvent event) {
		if (StringUtils.isNotBlank(this.getUpgradeId())) {
			this.convertMessages(this.getMigrationService().updateServer(this.getSelectedServer(), this.isPurgePluginData()));

			FacesUtils.saveFacesMessages();

			String forwardPage = SERVER_LIST_FORWARD;
			// Retrieve the plugin names from the selected server
			if (this.getSelectedServer() != null && StringUtils.isNotBlank(this.getSelectedServer().getDisplayname())) {
				forwardPage = SERVER_DETAIL_FORWARD + "?id=" + this.getSelectedServer().getDisplayname() + "&pageMode=" + this.pageMode;

				this.setSelectedTransportPluginName(this.getSelectedServer().getSelectedTransportPluginName());

				this.setSelectedCloudProviderPluginName(this.getSelectedServer().getSelectedCloudProviderPluginName());
			}

			// Removing the session entry makes init on the target page load the server by id,
			// rather than restore the pre-migration objects.
			this.getSessionMap().remove("currentRequest");
			this.forward(null, forwardPage, true);

		} else {
			this.convertMessages(this.getMigrationService().upgradeServerPlugins(this.isPurgePluginData()));
			FacesUtils.saveFacesMessages();
			this.forward(null, SERVER_LIST_FORWARD, true);
		}
	}

	public Map<String, List<String>> getCloudProviderPluginSecurityGroupRules() {
		return this.cloudProviderPluginSecurityGroupRules;
	}

	public void setCloudProviderPluginSecurityGroupRules(Map<String, List<String>> cloudProviderPluginSecurityGroupRules) {
		this.cloudProviderPluginSecurityGroupRules = cloudProviderPluginSecurityGroupRules;
	}

	public Map<String, List<String>> getCloudProviderPluginImages() {
		return this.cloudProviderPluginImages;
	}

	public void setCloudProviderPluginImages(Map<String, List<String>> cloudProviderPluginImages) {
		this.cloudProviderPluginImages = cloudProviderPluginImages;
	}

	public void setSelectedServerHostName(String selectedServerHostName) {
		this.selectedServerHostName = selectedServerHostName;
	}

	public String getSelectedServerHostName() {
		return this.selectedServerHostName;
	}

	public void setSelectedServerHostNames(List<String> selectedServerHostNames) {
		this.selectedServerHostNames = selectedServerHostNames;
	}

	public List<String> getSelectedServerHostNames() {
		return this.selectedServerHostNames;
	}

	/**
	 * Adds the typed hostname after three checks in order: not blank, valid format, not already
	 * present with an exact, case-sensitive comparison. It then clears the input for the next
	 * entry. Nothing happens when the list itself is null.
	 */
	public void addHostName(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("addHostName");
		}

		if (this.getSelectedServerHostNames() != null) {

			if (StringUtils.isBlank(this.getSelectedServerHostName())) {
				FacesUtils.addMessage(event.getComponent().getParent().getClientId(), FacesMessage.SEVERITY_ERROR, "Add Host Name", "Hostname cannot be empty!");
				return;
			}

			// Check the format of the input hostname name
			Pattern pattern = Pattern
					.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");

			// The pattern accepts dot-separated labels of letters and digits with hyphens allowed
			// inside a label but not at its ends: "web-01.lan" passes, "web-.lan" fails.
			// IPAddress.isValid also lets through literal addresses the pattern rejects, such as
			// IPv6 forms containing colons.
			Matcher matcher = pattern.matcher(this.getSelectedServerHostName());
			if (!matcher.matches() && !IPAddress.isValid(this.getSelectedServerHostName())) {
				FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId(), "Hostname format is invalid!");
				return;
			}

			if (CollectionUtils.isNotEmpty(this.getSelectedServerHostNames())) {
				for (String hostname : this.getSelectedServerHostNames()) {
					if (hostname.equals(this.getSelectedServerHostName())) {
						FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId(), "Hostname already exist!");
						return;
					}
				}
			}

			this.getSelectedServerHostNames().add(this.getSelectedServerHostName());
			this.setSelectedServerHostName("");
		}
	}

	/**
	 * Removes the row whose index the button carries as a component attribute, and puts the
	 * removed hostname back in the input so it can be corrected and added again.
	 */
	public void removeHostName(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("removeHostName");
		}

		try {
			Integer index = (Integer) event.getComponent().getAttributes().get("index");
			if (this.getSelectedServerHostNames() != null && index != null) {
				// intValue() is needed so List.remove(int) is called and the removed element
				// returned; passing the Integer would select remove(Object) and look for an
				// Integer in a list of strings.
				this.setSelectedServerHostName(this.getSelectedServerHostNames().remove(index.intValue()));
			}
		} catch (Exception e) {
			ServerAdminBean.log.error(e.getMessage(), e);
			FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId(), e.getMessage());
		}
	}

	/**
	 * Blocks creation without hostnames by adding an error to the hostname component, when found,
	 * and marking the faces context as failed validation.
	 */
	public void onCreateButton(ActionEvent event) {

		if (CollectionUtils.isEmpty(this.getSelectedServerHostNames())) {
			UIComponent component = FacesUtils.findComponent("hostname");
			FacesUtils.addErrorMessage(component != null ? component.getClientId() : null, "At least one hostname is required!");
			FacesContext.getCurrentInstance().validationFailed();
		}
	}

	/**
	 * Loaded from the resource service on first use and kept for the view; setting it to null
	 * makes the next call fetch it again.
	 */
	public ResourceList getResourceList() {
		if (this.resourceList == null) {
			this.resourceList = this.getResourceService().getResourceList();
		}

		return this.resourceList;
	}

	public void setResourceList(ResourceList resourceList) {
		this.resourceList = resourceList;
	}

	/**
	 * Transport resources from the cached catalogue, copied into a list on first read; setting it
	 * to null forces a rebuild.
	 */
	public List<Resource> getAllTransportResources() {
		if (this.allTransportResources == null) {
			this.allTransportResources = new ArrayList<Resource>(this.getResourceList().getResourcesBy(ResourceFormat.Transport));
		}

		return this.allTransportResources;
	}

	public void setAllTransportResources(List<Resource> allTransportResources) {
		this.allTransportResources = allTransportResources;
	}

	/**
	 * Selecting a transport resource loads that resource's plugin and data and makes them the
	 * current transport selection, cached under the plugin name. Choosing null or "none" returns
	 * early and keeps the current plugin. Outside create mode, moving from no resource to one
	 * warns that later edits here apply only to this server. A resource without plugin data clears
	 * the transport selection.
	 */
	public void transportResourceValueChangeListener(ValueChangeEvent event) {

		if(event.getNewValue() == null || event.getNewValue().equals("none")){
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("transportResourceValueChangeListener");
		}

		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected Transport Resource: " + name);
		}

		if (StringUtils.isNotBlank(name)) {
			ProjectPlugin projectPlugin = this.getResourceService().loadPluginData(name, PluginType.transport);
			if (projectPlugin != null) {
				this.getTransportPluginDataMap().put(projectPlugin.getPluginName(), projectPlugin.getData());

				this.setSelectedTransportPluginName(projectPlugin.getPluginName());
				this.setSelectedTransportPluginData(projectPlugin.getData());
				this.setTransportHandler((IPluginTransport) this.loadPlugin(projectPlugin.getPluginName(), PluginType.transport, null));

				if (!this.isCreateMode() && (event.getOldValue() == null || event.getOldValue().equals("none"))) {
					this.addWarningMessage("Transport Resource Change",
							"WARN: You have selected a Transport resource. Once selected, if you edit this resource on this panel, the changes will take effect for this server only.");
					this.addWarningMessage("Transport Resource Change",
							"WARN: If you want to make a change that will propagate to all servers using this resource, please make the change on the resources panel.");
				}
			} else {
				this.addErrorMessage("Transport Resource Change", "ERROR: Resource [" + name + "] plugin data not found.");
				this.setSelectedTransportPluginData(null);
				this.setTransportHandler(null);
				this.setSelectedTransportPluginName(null);
			}
		}
	}

	public String getSelectedTransportResourceName() {
		return this.selectedTransportResourceName;
	}

	public void setSelectedTransportResourceName(String selectedTransportResourceName) {
		this.selectedTransportResourceName = selectedTransportResourceName;
	}

	/**
	 * True when a resource other than "none", compared ignoring case, is chosen; only then is the
	 * resource name written into the Server on save.
	 */
	public boolean isSelectedTransportResource() {
		if (StringUtils.isNotEmpty(this.selectedTransportResourceName) && !Strings.CI.equals(this.selectedTransportResourceName, "none")) {
			return true;
		}
		return false;
	}

	public String getNewResourceName() {
		return this.newResourceName;
	}

	public void setNewResourceName(String newResourceName) {
		this.newResourceName = newResourceName;
	}

	public ResourceFormat getNewResourceFormat() {
		return this.newResourceFormat;
	}

	public void setNewResourceFormat(ResourceFormat newResourceFormat) {
		this.newResourceFormat = newResourceFormat;
	}

	/**
	 * Cloud provider resources from the cached catalogue, built on first read.
	 */
	public List<Resource> getAllCloudProviderResources() {
		if (this.allCloudProviderResources == null) {
			this.allCloudProviderResources = new ArrayList<Resource>(this.getResourceList().getResourcesBy(ResourceFormat.CloudProvider));
		}

		return this.allCloudProviderResources;
	}

	public void setAllCloudProviderResources(List<Resource> allCloudProviderResources) {
		this.allCloudProviderResources = allCloudProviderResources;
	}

	public String getSelectedCloudProviderResourceName() {
		return this.selectedCloudProviderResourceName;
	}

	public void setSelectedCloudProviderResourceName(String selectedCloudProviderResourceName) {
		this.selectedCloudProviderResourceName = selectedCloudProviderResourceName;
	}

	/**
	 * Same rule as for transport resources: empty or "none" in any case means no resource is
	 * linked.
	 */
	public boolean isSelectedCloudProviderResource() {
		if (StringUtils.isNotEmpty(this.selectedCloudProviderResourceName) && !Strings.CI.equals(this.selectedCloudProviderResourceName, "none")) {
			return true;
		}
		return false;
	}

	/**
	 * Cloud provider counterpart of the transport resource listener; it also turns cloud mode on
	 * when the resource loads and off when its data is missing.
	 */
	public void cloudProviderResourceValueChangeListener(ValueChangeEvent event) {

		if (log.isDebugEnabled()) {
			log.debug("cloudProviderResourceValueChangeListener");
		}

		if(event.getNewValue() == null || event.getNewValue().equals("none")){
			return;
		}

		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected Cloud Provider Resource: " + name);
		}

		if (StringUtils.isNotBlank(name)) {
			ProjectPlugin projectPlugin = this.getResourceService().loadPluginData(name, PluginType.cloudProvider);
			if (projectPlugin != null) {
				this.getCloudProviderPluginDataMap().put(projectPlugin.getPluginName(), projectPlugin.getData());

				this.setSelectedCloudProviderPluginName(projectPlugin.getPluginName());
				this.setSelectedCloudProviderPluginData(projectPlugin.getData());
				this.setCloudProviderHandler((IPluginCloudProvider) this.loadPlugin(projectPlugin.getPluginName(), PluginType.cloudProvider, null));
				this.setDeployToCloudServer(true);

				if (!this.isCreateMode() && (event.getOldValue() == null || event.getOldValue().equals("none"))) {
					this.addWarningMessage("Cloud Provider Resource Change",
							"WARN: You have selected a Cloud Provider resource. Once selected, if you edit this resource on this panel, the changes will take effect for this server only.");
					this.addWarningMessage("Cloud Provider Resource Change",
							"WARN: If you want to make a change that will propagate to all servers using this resource, please make the change on the resources panel.");
				}
			} else {
				this.addErrorMessage("Cloud Provider Resource Change", "ERROR: Resource [" + name + "] plugin data not found.");
				this.setSelectedCloudProviderPluginData(null);
				this.setDeployToCloudServer(false);
				this.setCloudProviderHandler(null);
				this.setSelectedCloudProviderPluginName(null);
			}
		}
	}

	/**
	 * Opens the chosen resource in the resource editor on tab index 2. The type is matched
	 * ignoring case against "transport" or "cloudprovider". The editor opens in edit mode only for
	 * users allowed to edit the resource library. With no resource name, nothing happens.
	 */
	public void viewResource(String type) {
		String resourceName = null;
		if (Strings.CI.equals(type, "transport") && StringUtils.isNotBlank(this.getSelectedTransportResourceName())) {
			resourceName = this.getSelectedTransportResourceName();
		}
		if (Strings.CI.equals(type, "cloudprovider") && StringUtils.isNotBlank(this.getSelectedCloudProviderResourceName())) {
			resourceName = this.getSelectedCloudProviderResourceName();
		}
		if (StringUtils.isNotBlank(resourceName)) {
			AbstractBackingBean.MODE mode = this.getSecurityService().isCurrentUserAuthorized(Permissions.RESOURCES_LIB_EDIT) ? MODE.EDIT : MODE.VIEW;
		
			this.forward(null, "/secured/administration/resource/editor", true, String.format( "id=%s&pageMode=%s&tabIndex=2", resourceName, mode));
		}
	}

	/**
	 * Prepares the export dialog: the default name joins display name and format, so server "web1"
	 * with "Transport" gives "web1_Transport". The format string must match a ResourceFormat
	 * constant exactly, or Enum.valueOf throws IllegalArgumentException.
	 */
	public void onShowExportPluginDataDialog(String resourceFormatString) {
		this.setNewResourceName(this.getSelectedServer().getDisplayname() + "_" + resourceFormatString);
		this.setNewResourceFormat(ResourceFormat.valueOf(resourceFormatString));
	}

	/**
	 * Exports the current transport or cloud provider settings as a new resource. The matching tab
	 * is written into the Server first so the handler carries the edited data. Afterwards the
	 * resource caches are dropped so the new resource appears in the lists. No handler, including
	 * a failed write, gives an error.
	 */
	public void onExportPluginData(ActionEvent event) {
		if (this.getNewResourceFormat() != null) {
			IPluginFunction plugin = null;
			if (this.getNewResourceFormat().equals(ResourceFormat.Transport)) {
				if (this.updateTransportPluginDataXml()) {
					plugin = this.getTransportHandler();
				}
			} else if (this.getNewResourceFormat().equals(ResourceFormat.CloudProvider)) {
				if (this.updateCloudProviderPluginDataXml()) {
					plugin = this.getCloudProviderHandler();
				}
			}

			if (plugin != null) {
				this.convertMessages(this.getResourceService().exportToResource(this.getNewResourceName(), this.getNewResourceFormat(), plugin));
				this.setResourceList(null);
				this.setAllTransportResources(null);
				this.setAllCloudProviderResources(null);
			} else {
				this.addErrorMessage("Promote Plugin Data", "ERROR: Plugin is not seleted.");
			}
		}
	}

	/*
	 * Begin Job Plans section
	 */

    /**
     * @return the selectedServerJobPlans
     */
    public LazyDataModel<JobPlan> getSelectedServerJobPlans() {
        // Built on first read from the job plans the service finds for this server's display name;
        // with no named server an empty model is used.
        if (selectedServerJobPlans == null) {
            if (this.getSelectedServer() != null && StringUtils.isNotBlank(this.getSelectedServer().getDisplayname())) {
                this.selectedServerJobPlans = new ArrayListLazyDataModel<JobPlan>("server-admin-job-plans",
                                this.getJobPlanService().findMyPlansByServer(this.getSelectedServer().getDisplayname()));
            } else {
                this.selectedServerJobPlans = new ArrayListLazyDataModel<JobPlan>("server-admin-job-plans");
            }
        }
        return selectedServerJobPlans;
    }

    /**
     * @param selectedServerJobPlans the selectedServerJobPlans to set
     */
    public void setSelectedServerJobPlans(LazyDataModel<JobPlan> selectedServerJobPlans) {
        this.selectedServerJobPlans = selectedServerJobPlans;
    }

	/**
	 * A plan without an id sends the user to the job plan list instead of a detail page.
	 */
	public String redirectToJobPlanDetailForm(JobPlan jobPlan) {
		if(jobPlan==null || jobPlan.getId()==null) {
			return "/secured/user/jobPlanList?faces-redirect=true";
		}

		return "/secured/job/job-plan-details?id=" + jobPlan.getId() + "&pageMode=" + pageMode + "&faces-redirect=true";
	}


}
