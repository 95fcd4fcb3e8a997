/*
 * Backs the resource editor page: it loads a resource by its id, shows and edits the data the
 * resource's plugin manages, and writes it back through the resource service. The resource's
 * manager type picks the data kind. A dictionary manager fills a nested dictionary bean with
 * entries, plus a map from each target name to the projects that use it. A plugin data manager
 * loads the active plugin's stored data, fills in its dynamic choices and keeps unsaved edits per
 * plugin name. Saving writes that data and then updates the projects or servers that refer to the
 * resource, saving the resource again when a reference was dropped. init must run first, because
 * it resets the dictionary bean and builds the plugin list that getResourceTypes reads.
 */
package com.jalvilia.rapiddeploy.web.managedbean.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.PluginDataManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.DictionaryBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.sun.faces.component.visit.FullVisitContext;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.UIInput;
import jakarta.faces.component.visit.VisitCallback;
import jakarta.faces.component.visit.VisitContext;
import jakarta.faces.component.visit.VisitResult;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ComponentSystemEvent;
import jakarta.faces.event.ValueChangeEvent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.LazyDataModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered as "resourceBean" in the "view" scope with a class-based proxy, so one instance holds
 * the editor state for one view.
 */
@Component("resourceBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ResourceBean extends AbstractResourceBean {

	private static final long serialVersionUID = 798240637717361905L;

	/**
	 * Dictionary view of the resource's entries. It is an inner class, so it reads the outer
	 * bean's target map and key delimiters. The selected EntryResource decides which level is
	 * shown or edited: with one selected, values belong to that target id; with none, the entry's
	 * own resource-level value is used.
	 */
	public final class ResourceDictionaryBean extends DictionaryBean {

		private static final long serialVersionUID = 124328514353503750L;

		@Override
		public String getEntryValue(DictionaryEntry entry) {
			// A null entry yields null rather than an exception, so table cells for missing rows
			// render empty.
			if (entry != null) {
				if (getSelectedResource() != null) {
					return entry.getValue(getSelectedResource().getId());
				} else {
					return entry.getValue();
				}
			}
			return null;
		}

		@Override
		public String getMaskedValue(DictionaryEntry entry) {
			// With a target selected this returns the target value through getValue, the same
			// result as getEntryValue; the masked form is used only when no target is selected.
			if (entry != null) {
				if (getSelectedResource() != null) {
					return entry.getValue(getSelectedResource().getId());
				} else {
					return entry.getMaskedValue();
				}
			}
			return null;
		}

		@Override
		public String getScopeValue(DictionaryEntry entry) {
			// Without a target row every entry counts as resource scope, so the single-argument
			// colour below is the matching resource colour.
			return "RESOURCE";
		}

		@Override
		public String getScopeValue(DictionaryEntry entry, EntryResource resource) {
			// Scope of one cell is chosen in this order: a null entry gives EMPTY, a null target
			// gives RESOURCE, and a value stored under the target id gives TARGET. For example, an
			// entry with an override for target T shows TARGET on T's row and RESOURCE on every
			// other row.
			if (entry != null) {
				if (resource == null) {
					return getScopeValue(entry);
				} else {
					// A value stored for the target overrides the resource value.
					String targetScopeValue = entry.getResourceValue(resource.getId());
					if (targetScopeValue != null) {
						return "TARGET";
					} else {
						return "RESOURCE";
					}
				}
			} else {
				return "EMPTY";
			}
		}

		@Override
		public String getScopeColour(DictionaryEntry entry) {
			return "#BAAD28";
		}

		@Override
		public String getScopeColour(DictionaryEntry entry, EntryResource resource) {
			// Mirrors getScopeValue branch for branch, so each scope word always has the same
			// colour: EMPTY red, RESOURCE yellow, TARGET green.
			if (entry != null) {
				if (resource == null) {
					return getScopeColour(entry);
				} else {
					// A value stored for the target overrides the resource value.
					String targetScopeValue = entry.getResourceValue(resource.getId());
					if (targetScopeValue != null) {
						return "#39870A";
					} else {
						return "#BAAD28";
					}
				}
			} else {
				return "#C5191A";
			}
		}

		@Override
		public LazyDataModel<DictionaryResource> getLazyResourceModel(DictionaryEntry entry) {
			if (entry != null) {
				LazyDataModel<DictionaryResource> lazyDataModel = getLazyResourceModelMap().get(entry);
				if (lazyDataModel == null) {
					List<DictionaryResource> dictionaryResources = new ArrayList<>();
					for (String target : ResourceBean.this.getResourceTargets().keySet()) {
						EntryResource resource = entry.getResource(target);
						if (resource != null) {
							dictionaryResources.add(new DictionaryResource(resource));
						} else {
							dictionaryResources
									.add(new DictionaryResource(new EntryResource(target, entry.getValue(), null, false, entry)));
						}
					}
					lazyDataModel = new ArrayListLazyDataModel<>(getResourcesDataModelId(), dictionaryResources);
					getLazyResourceModelMap().put(entry, lazyDataModel);
					return lazyDataModel;
				} else {
					return lazyDataModel;
				}
			} else {
				// A null entry gets a fresh empty model that is not cached.
				return new ArrayListLazyDataModel<>(getResourcesDataModelId());
			}
		}

		@Override
		protected String getEntriesDataModelId() {
			return "resource-dictionary-entries";
		}

		@Override
		protected String getResourcesDataModelId() {
			return "resource-dictionary-parameters";
		}

		@Override
		public String getEditionMode() {
			if (getSelectedResource() != null) {
				return "target";
			} else {
				return "resource";
			}
		}

		@Override
		public boolean canEditResource(DictionaryEntry entry, EntryResource resource) {
			// Any row is editable, placeholder rows included; saving such a row is what creates a
			// target override.
			if (entry != null && resource != null) {
				return true;
			}
			return false;
		}

		@Override
		public boolean canDeleteResource(DictionaryEntry entry, EntryResource resource) {
			if ((entry != null) && (resource != null)) {
				// Only rows backed by a value stored on the entry can be deleted, so the
				// placeholder rows built for targets without an override cannot be.
				if (entry.getResource(resource.getId()) != null) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public boolean canDeleteEntry(DictionaryEntry entry) {
			return true;
		}

		@Override
		public void selectionEntryAction(ActionEvent event) {
			// The clicked row passes its target through the "resource" attribute; a missing
			// attribute clears the selection, so the following save edits the resource-level value
			// instead of a target value.
			EntryResource resource = (EntryResource) event.getComponent().getAttributes().get("resource");
			if (resource != null) {
				setSelectedResource(resource);
			} else {
				setSelectedResource(null);
			}
			super.selectionEntryAction(event);
		}

		@Override
		public void saveEntryActionListener(ActionEvent event) {
			if (ResourceBean.log.isDebugEnabled()) {
				ResourceBean.log.debug("saveEntryActionListener");
			}
			// Create mode appends a new entry and resets the entry model so the table lists it.
			// Edit mode has three cases: a password on a target, a changed plain value on a
			// target, or the resource-level value.
			if (getSelectedEntryMode().equals(AbstractBackingBean.MODE.CREATE)) {
				// create mode
				DictionaryEntry entry = new DictionaryEntry(getSelectedPropKey(), getSelectedPropValue(), getSelectedPropType(),
						isSelectedPropEncrypted(), getSelectedHelpText());
				// Password entries also take the masked value from the separate password field.
				if (entry.isPassword()) {
					entry.setMaskedValue(getSelectedPwdValue());
				}
				if (getSelectedEntryList() != null) {
					getSelectedEntryList().add(entry);
				}
				setLazyEntryModel(null);
			} else {
				// edit mode
				DictionaryEntry entry = getSelectedEntry();
				if (entry != null) {
					EntryResource resource = getSelectedResource();
					// Difference between target and resource value
					if (resource != null) {
						if (entry.isPassword()) {
							entry.setMaskedValue(getSelectedPwdValue(), resource.getId());
						} else if (!Strings.CS.equals(resource.getValue(), getSelectedPropValue())) {
							// Check resource ref value
							if (!Strings.CS.equals(entry.getBaseValue(), getSelectedPropValue())) {
								entry.setValue(getSelectedPropValue(), resource.getId());
							} else {
								// Target value is the same as the resource ref
								// value, deleting the target reference
								entry.removeValue(resource.getId());
							}
						}
					} else {
						// Resource value update.
						entry.update(getSelectedPropKey(), getSelectedPropValue(), null, getSelectedPropType(),
								isSelectedPropEncrypted(), false, getSelectedHelpText());
						// At resource level check if any target value needs to
						// be deleted (value match).
						if (!entry.isPassword()) {
							// After the base value changes, any target override equal to the new
							// base value adds nothing and is removed. For example, when the base
							// changes to "9090", a target holding "9090" loses its override.
							for (String id : entry.getResourceIds()) {
								if (Strings.CS.equals(entry.getValue(id), getSelectedPropValue())) {
									entry.removeValue(id);
								}
							}
						} else {
							entry.setMaskedValue(getSelectedPwdValue());
						}
					}
					// Clearing references target dictionary model
					getLazyResourceModelMap().remove(entry);
				}
			}
			// Both modes end with nothing selected, so the next dialog opens clean.
			setSelectedEntry(null);
			setSelectedResource(null);
		}

		@Override
		public void copyEntryActionListener(ActionEvent event) {
			// Copies the selected entry under a new key made from the text between the configured
			// start and end delimiters plus "_COPY" and the lowest free counter starting at 1. The
			// key must contain both delimiters, the end one after the start one, or substring
			// throws. Only the base value, type and encrypted flag are passed to the new entry;
			// its help text comes from the dialog field, not from the source entry.
			DictionaryEntry selectedEntry = getSelectedEntry();
			if (selectedEntry != null && getSelectedEntryList() != null) {
				String selectedKey = selectedEntry.getKey().substring(
						selectedEntry.getKey().indexOf(ResourceBean.this.startDelimiter) + ResourceBean.this.startDelimiter.length(),
						selectedEntry.getKey().lastIndexOf(ResourceBean.this.endDelimiter));
				String copyKey = selectedKey + "_COPY";
				int counter = 1;
				boolean found;
				// Each time a candidate key is taken the counter rises and the whole list is
				// scanned again. For example, with KEY_COPY1 and KEY_COPY2 already present, the
				// loop settles on KEY_COPY3 whatever order the entries are in.
				do {
					found = false;
					for (DictionaryEntry entry : getSelectedEntryList()) {
						if (entry.getKey().equals(ResourceBean.this.startDelimiter + copyKey + counter + ResourceBean.this.endDelimiter)) {
							found = true;
							counter++;
							break;
						}
					}
				} while (found);

				getSelectedEntryList().add(new DictionaryEntry(ResourceBean.this.startDelimiter + copyKey + counter + ResourceBean.this.endDelimiter,
						selectedEntry.getValue(), selectedEntry.getType(), selectedEntry.isEncrypted(), getSelectedHelpText()));
				setLazyEntryModel(null);
			} else {
				// Without a selected entry or entry list the method leaves the current selection
				// as it is.
				return;
			}
			setSelectedEntry(null);
			setSelectedResource(null);
		}

		@Override
		public void deleteEntryActionListener(ActionEvent event) {
			if (ResourceBean.log.isDebugEnabled()) {
				ResourceBean.log.debug("in deleteEntryActionListener");
			}
			// With a target row the delete removes only that target's override; without one it
			// removes the whole entry from the list.
			EntryResource resource = (EntryResource) event.getComponent().getAttributes().get("resource");
			if (resource != null) {
				setSelectedResource(resource);
			} else {
				setSelectedResource(null);
			}
			DictionaryEntry entry = getSelectedEntry();
			if (entry != null) {
				if (getSelectedResource() != null) {
					entry.removeValue(getSelectedResource().getId());
				} else {
					if (getSelectedEntryList() != null) {
						getSelectedEntryList().remove(entry);
					}
				}
				// clearing references target dictionary model
				getLazyResourceModelMap().remove(entry);
			}
			setSelectedEntry(null);
			setSelectedResource(null);
			setLazyEntryModel(null);
		}
	}

	/**
	 * Immutable row object for the target table that wraps a composed target name. The constructor
	 * never accepts null, so every instance has a target string.
	 */
	public static class ResourceTarget implements Serializable {

		private static final long serialVersionUID = -4493260363727835129L;
		private final String target;

		public ResourceTarget(String serverName, String environmentName, String applicationName) {
			// The three names are joined by ProjectFilesHelper; the getters below parse the parts
			// back out through the domain classes' parsers.
			this(ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName));
		}

		public ResourceTarget(String target) {
			if (target == null) {
				throw new IllegalArgumentException("Target object is NULL.");
			}
			this.target = target;
		}

		public String getTarget() {
			return target;
		}

		public String getServerName() {
			return Server.parseDisplayName(target);
		}

		public String getEnvironmentName() {
			return Environment.parseName(target);
		}

		public String getApplicationName() {
			return DeploymentComponent.parseName(target);
		}
	}

	private static final Log log = LogFactory.getLog(ResourceBean.class);
	/**
	 * Delimiters are read once per bean from the property cache and used by the copy action to
	 * take keys apart and rebuild them.
	 */
	private final String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
	private final String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
	/**
	 * Filled in init with every plugin of type resource that implements IPluginResource;
	 * getResourceTypes filters it by the resource format.
	 */
	private List<IPluginResource> resourcePlugins;
	/**
	 * Set by loadResource, passed to the service on create and save, and cleared after a save or
	 * unload.
	 */
	private boolean loaded = false;
	private boolean createFiles = true;
	private DictionaryBean dictionaryBean;
	/**
	 * Lets the page skip writing the resource data; saveResource checks it before touching the
	 * dictionary or plugin data.
	 */
	private boolean saveResourceData = true;
	/**
	 * Whole plugin-data document read from the resource file; savePluginData updates it in place
	 * and writes it back.
	 */
	private ProjectPlugins projectPlugins = new ProjectPlugins();
	private String selectedPluginName;
	/* Used to store data at view level loaded from the repository */
	private PluginData selectedPluginData;
	/* used for dynamic data at view level */
	private IPluginFunction selectedPlugin;
	/* used to store user changes before saving in repository */
	private final Map<String, PluginData> pluginDataMap = new HashMap<>();
	/**
	 * Results of the cloud provider calls shown in dialogs; each is replaced by an empty map when
	 * its call fails.
	 */
	private Map<String, String> instanceDetails = new HashMap<>();
	private Map<String, List<String>> securityRulesDetails = new HashMap<>();
	private Map<String, List<String>> imagesDetails = new HashMap<>();
	// Target dialog
	private Map<String, Set<Project>> resourceTargets;
	/**
	 * Cached table model, rebuilt on the next get after setResourceTargets or any target add or
	 * delete sets it to null.
	 */
	private LazyDataModel<ResourceTarget> lazyTargetModel;
	/**
	 * The setter also copies the server, environment and application parts into the three name
	 * fields the target dialog binds to.
	 */
	private ResourceTarget selectedTarget = null;
	private String selectedServerName;
	private String selectedEnvironmentName;
	private String selectedApplicationName;
	/**
	 * Server display names, loaded once per view on the first completeServer call.
	 */
	private List<String> serverNames = null;
	/**
	 * Environments of the last chosen server; null means none, and completeEnvironment then offers
	 * nothing.
	 */
	private List<String> environmentNames = null;
	/**
	 * Target names whose rows are expanded; onRowToggle adds or removes them.
	 */
	private final Set<String> expandedTargetRows = new HashSet<>();
	/**
	 * Per-target project table models, keyed by target name; init replaces the map and deleting a
	 * target drops its entry.
	 */
	private Map<String, LazyDataModel<Project>> lazyTargetProjectModelMap = new HashMap<>();
	private String selectedProjectName;

	@Override
	public void init() {
		getDictionaryBean().reset();
		setSelectedTarget(null);
		setLazyTargetProjectModelMap(new HashMap<>());
		resourcePlugins = new ArrayList<>();
		for (IPluginFunction plugin : getPluginService().getPluginsByType(PluginType.resource)) {
			if (plugin instanceof IPluginResource) {
				resourcePlugins.add((IPluginResource) plugin);
				if (plugin.isDefaultSelected()) {
					// The default plugin's name is set on the resource held before any load by id;
					// when an id is given, the lookup below replaces that resource object.
					getResource().setResourceType(plugin.getPluginName());
				}
			}
		}
		if (StringUtils.isNotBlank(getId())) {
			setResource(getResourceList().getResourceByName(getId()));
			if (getResource() == null) {
				addWarningMessage("Unable to load resource", "Resource named [" + getId() + "] cannot be loaded.");
				setId(null);
			} else {
				if (ResourceHandlerFactory.getResourcePluginImpl(getResource()) == null) {
					addWarningMessage("Unable to load resource plugin", "Resource Type  [" + getResource().getResourceType()
							+ "] not found.");
					addWarningMessage("Action Required", "Please back to resource list page and upgrade all resources.");
				}
				loadResource();
			}
		}
		// When the resource's data cannot be edited, a request for tab index 2 is turned into tab
		// index 1.
		if (!canEditResourceData() && getSelectedTabIndex() == 2) {
			setSelectedTabIndex(1);
		}
	}

	public void openDialog(String width, String height, String contentWidth, String contentHeight, boolean modal, boolean draggable,
			String resizable, String path) {
		Map<String, Object> options = new HashMap<>();
		options.put("modal", modal);
		options.put("draggable", draggable);
		options.put("resizable", resizable);
		options.put("height", Integer.parseInt(height));
		options.put("width", Integer.parseInt(width));
		options.put("contentWidth", Integer.parseInt(contentWidth));
		options.put("contentHeight", Integer.parseInt(contentHeight));

		Map<String, List<String>> params = new HashMap<>();
		if (StringUtils.isNotBlank(path)) {
			List<String> paths = new ArrayList<String>();
			paths.add(URLEncoder.encodeQuietly(FilenameUtils.separatorsToUnix(path)));
			params.put("selectedFile", paths);
		}
		List<String> showFiles = new ArrayList<String>();
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		showFiles.add(Boolean.toString(resourcePlugin == null ? true : !resourcePlugin.isDirectoryResource()));
		params.put("listFiles", showFiles);
		PrimeFaces.current().dialog().openDynamic("/resources/rapiddeploy-faces/directoryDialog", options, params);
	}

	public void onDirectoryChosen(SelectEvent<File> event) {
		if (event != null && event.getObject() != null) {
			String path;
			try {
				// The canonical path is preferred; if resolving it throws IOException, the
				// absolute path is used instead. Either way the path is returned with forward
				// slashes as the "path" callback parameter. A null event or file does nothing.
				path = FilenameUtils.separatorsToUnix(event.getObject().getCanonicalPath());
				PrimeFaces.current().ajax().addCallbackParam("path", path);
			} catch (IOException e) {
				path = FilenameUtils.separatorsToUnix(event.getObject().getAbsolutePath());
				PrimeFaces.current().ajax().addCallbackParam("path", path);
			}
		}
	}

	/**
	 * Copies every resource name, then keeps only those starting with the query; an empty or null
	 * query returns them all.
	 */
	public Collection<String> completeResource(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeResource -> query: " + query);
		}
		Collection<String> names = new ArrayList<>();
		if (getResourceList().getResourceNames() != null) {
			names.addAll(getResourceList().getResourceNames());
		}
		if (!StringUtils.isEmpty(query)) {
			CollectionUtils.filter(names, new StartWithPredicate(query));
		}
		return names;
	}

	public void createResource(ActionEvent event) {
		// On success the page forwards to the editor with the new resource's name as id. A
		// ValidationException is attached to the path field's client id, and renderResponse skips
		// the remaining lifecycle phases so the form shows again with the error. Other exceptions
		// are not caught here.
		try {
			List<Message> msgs = getResourceService().createResource(getResourceList(), getResource(), createFiles, isLoaded());
			forwardToPage(msgs, "/secured/administration/resource/editor", "id=" + getResource().getName() + "&pageMode="
					+ getPageMode());
		} catch (ValidationException e) {
			FacesContext fc = FacesContext.getCurrentInstance();
			fc.addMessage("resourceForm:resourceTabView:pathField",
					new FacesMessage(FacesMessage.SEVERITY_ERROR, "Resource path validation error", e.getMessage()));
			fc.renderResponse();
		}
	}

	/**
	 * Saves the resource and, when editable, its data.
	 */
	public void saveResource(ActionEvent event) {
		// The data is saved only when the resource save reported no errors, saving is enabled and
		// the manager allows editing. When the data save updated a project or dropped a project or
		// server reference, the resource is saved a second time so its reference lists are
		// written. Any exception from the data step becomes an error message, and the page still
		// forwards.
		List<Message> msgs = getResourceService().saveResource(getResourceList(), getResource(), isLoaded());
		if (!hasAnyErrorMessage(msgs) && isSaveResourceData() && canEditResourceData()) {
			try {
				IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
				if (resourcePlugin != null) {
					boolean referenceHasChanged = false;
					if (resourcePlugin.getResourceManager() instanceof DataDictionaryManager) {
						referenceHasChanged = saveDataDictionaryData(msgs);
					} else if (resourcePlugin.getResourceManager() instanceof PluginDataManager) {
						referenceHasChanged = savePluginData(msgs);
					}
					if (referenceHasChanged) {
						getResourceService().saveResource(getResourceList(), getResource(), isLoaded());
					}
				}
			} catch (Exception e) {
				msgs.add(new Message(Severity.ERROR, "Save Resource Data", "ERROR: " + e.getMessage()));
			}
		}
		setLoaded(false);
		// The editor reopens in CREATE mode when no id is set and in EDIT mode otherwise, on the
		// same tab index.
		forwardToPage(msgs, "/secured/administration/resource/editor", "id=" + getId() + "&pageMode="
				+ (StringUtils.isBlank(getId()) ? AbstractBackingBean.MODE.CREATE : AbstractBackingBean.MODE.EDIT)
				+ "&tabIndex=" + getSelectedTabIndex());
	}

	/**
	 * The new dictionary is built from the bean's current entries plus every known target name, so
	 * targets with no values are kept. It returns true when any referring project was updated or
	 * removed, which tells saveResource to save the resource again.
	 */
	private boolean saveDataDictionaryData(List<Message> msgs) {
		boolean referenceHasChanged = false;
		if (getResource() != null) {
			DataDictionary newDictionary = new DataDictionary();
			if (CollectionUtils.isNotEmpty(getDictionaryBean().getSelectedEntryList())) {
				newDictionary.getEntries().addAll(getDictionaryBean().getSelectedEntryList());
			}
			// Saving targets
			if (CollectionUtils.isNotEmpty(getResourceTargets().keySet())) {
				getResourceTargets().keySet().forEach(target -> newDictionary.addTarget(target));
			}
			IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
			if (resourcePlugin.getResourceManager() instanceof DataDictionaryManager) {

				DataDictionaryManager dictionaryManager = ((DataDictionaryManager) resourcePlugin.getResourceManager());

				// The old dictionary is read before the save so the comparison below sees the
				// content as it was before this save.
				DataDictionary oldDictionary = dictionaryManager.read();

				// Saving dictionary
				msgs.addAll(dictionaryManager.save(newDictionary));
				// The error check covers every message gathered so far, including the resource
				// save, so any earlier error skips the project updates.
				if (!hasAnyErrorMessage(msgs)) {
					// Updating the referencing projects when the dictionary changed.
					for (String projectName : getResource().getProjectReferencesAsString()) {
						try {
							Project project = getEnvironmentValidationService().validateProject(projectName, false);

							// Projects are updated only when the new dictionary is not similar to
							// the old one; an unchanged dictionary still validates each project. A
							// project that fails validation or update gets an error, loses its
							// scope on the resource, and sets the result to true.
							if (!newDictionary.similar(oldDictionary)) {
								msgs.addAll(getDataDictionaryService().updateProjectEntries(project));
								msgs.add(new Message(Severity.INFO, "Update Project References", "INFO: Project [" + projectName
										+ "] was updated."));
								referenceHasChanged = true;
							}
						} catch (Exception e) {
							msgs.add(new Message(Severity.ERROR, "Update Project References", "ERROR: " + e.getMessage()));
							getResource().removeProjectScope(projectName);
							referenceHasChanged = true;
						}
					}
				}
			}
		}
		return referenceHasChanged;
	}

	public void deleteResource() {
		// Messages from the base delete are shown on the resource library page.
		forwardToPage(deleteResource(getResource()), "/secured/administration/resource/library", null);
	}

	private void forwardToPage(List<Message> msgs, String url, String params) {
		// The messages are converted and saved through FacesUtils before the forward leaves the
		// current view.
		convertMessages(msgs);
		FacesUtils.saveFacesMessages();
		forward(null, url, true, params);
	}

	public void unloadResource() {
		// Clears only the loaded flag and the dictionary state; the resource and the plugin
		// selection stay as they are.
		setLoaded(false);
		getDictionaryBean().reset();
	}

	public void validateResource() {
		// Shows the plugin's own validation messages; without a plugin it reports the resource
		// type and name as an error.
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			convertMessages(resourcePlugin.validate());
		} else {
			convertMessage(new Message(Severity.ERROR, "No Plugin defined on Resource validation.", "Plugin ["
					+ resource.getResourceType() + "] not found in Resource [" + resource.getName() + "]."));
		}
	}

	public void copySection(String parentSectionKey, String sectionKey) {
		// Acts on the data held by the resource plugin's own instance, not on selectedPluginData;
		// without a plugin it does nothing.
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			resourcePlugin.getPluginData().copySection(parentSectionKey, sectionKey);
		}
	}

	public void removeSection(String parentSectionKey, String sectionKey) {
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			resourcePlugin.getPluginData().removeSection(parentSectionKey, sectionKey);
		}
	}

	/**
	 * Change listener that sets the resource type.
	 */
	public void resourcePluginValueChangeListener(ValueChangeEvent event) {
		// A null or blank new value sets the resource type to null.
		getResource().setResourceType(
				event != null && event.getNewValue() != null && !StringUtils.isBlank((String) event.getNewValue()) ? (String) event
						.getNewValue() : null);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isCreateFiles() {
		return createFiles;
	}

	public void setCreateFiles(boolean createFiles) {
		this.createFiles = createFiles;
	}

	public void postValidate(ComponentSystemEvent event) {
		FacesContext fc = FacesContext.getCurrentInstance();
		boolean hasErrors = false;
		Object urlAcceptanceType = findValueByClientId(
				event,
				"resourceForm:resourceTabView:pluginPanelResource:sections:0:section:section:dynamicField:0:selectOneRadio");
		if (urlAcceptanceType != null && StringUtils.isNotBlank(urlAcceptanceType.toString())
				&& urlAcceptanceType.toString().startsWith("Regular")) {
			Object regEx = findValueByClientId(event,
					"resourceForm:resourceTabView:pluginPanelResource:sections:0:section:section:dynamicField:1:inputText");
			if (regEx != null && StringUtils.isNotBlank(regEx.toString())) {
				boolean hasMoreUrls = true;
				int index = 1;
				while (hasMoreUrls) {
					String urlClientId = "resourceForm:resourceTabView:pluginPanelResource:sections:" + Integer.toString(index)
							+ ":section:section:dynamicField:0:inputText";
					Object url = findValueByClientId(event, urlClientId);
					if (url != null) {
						// Blank URLs are skipped, so an empty section raises no error.
						if (StringUtils.isNotBlank(url.toString()) && !url.toString().matches(regEx.toString())) {
							fc.addMessage(urlClientId, new FacesMessage(FacesMessage.SEVERITY_ERROR, "URL validation error",
									"URL [" + url.toString() + "] does not match the regular expression [" + regEx.toString() + "]"));
							hasErrors = true;
						}
					} else {
						hasMoreUrls = false;
					}
					index++;
				}
			}
		}
		// renderResponse skips the remaining phases only when at least one URL failed.
		if (hasErrors) {
			fc.renderResponse();
		}
	}

	/**
	 * Visits the whole tree below the event's component and returns the value of the first
	 * component with that client id. The match is cast to UIInput, so a non-input component there
	 * throws ClassCastException. The one-element array lets the anonymous callback hand back its
	 * result. Null means either no match or a null value, and postValidate treats both as the end
	 * of the sections.
	 */
	private Object findValueByClientId(ComponentSystemEvent event, final String clientId) {
		final Object[] found = new Object[1];

		event.getComponent().visitTree(new FullVisitContext(FacesContext.getCurrentInstance()), new VisitCallback() {
			@Override
			public VisitResult visit(VisitContext context, UIComponent component) {
				if (component.getClientId().equals(clientId)) {
					found[0] = ((UIInput) component).getValue();
					return VisitResult.COMPLETE;
				}
				return VisitResult.ACCEPT;
			}
		});

		return found[0];
	}

	/**
	 * Keeps the file name in the path equal to the resource name plus ".xml". The default
	 * resources path gets the name appended; a path ending in ".xml" keeps its parent and gets a
	 * new file name; any other path is left alone. For example, "/data/res/old.xml" with the name
	 * "web" becomes "/data/res", the system separator, then "web.xml".
	 */
	public void updatePathField() {
		if (resource != null && StringUtils.isNotBlank(resource.getPath()) && StringUtils.isNotBlank(resource.getName())) {
			if (resource.getPath().equals(Resource.DEFAULT_RESOURCES_PATH)) {
				resource.setPath(resource.getPath() + OsUtils.getFileSep() + resource.getName() + ".xml");
			} else if (resource.getPath().endsWith(".xml")) {
				File file = new File(resource.getPath());
				// A bare "old.xml" has no parent and stays unchanged.
				if (file.getParentFile() != null) {
					resource.setPath(file.getParent() + OsUtils.getFileSep() + resource.getName() + ".xml");
				}
			}
		}
	}

	public boolean canCheckResource() {
		// Returns false when there is no plugin or no manager; otherwise the manager decides.
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			ResourceManager<?> resourceManager = resourcePlugin.getResourceManager();
			if (resourceManager != null) {
				return resourceManager.canCheck();
			}
		}

		return false;
	}

	public void checkResource() {
		if (canCheckResource()) {
			IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
			if (resourcePlugin != null) {
				convertMessages(resourcePlugin.getResourceManager().check());
			}
		}
	}

	public List<ResourceFormat> getResourceFormats() {
		// Returns a new mutable list of every format on each call.
		return new ArrayList<>(Arrays.asList(ResourceFormat.values()));
	}

	public List<String> getResourceTypes() {
		// Offers only plugins that support the current format; with no resource or no format
		// chosen the list is empty.
		List<String> resourceTypes = new ArrayList<>();
		for (IPluginResource resourcePlugin : resourcePlugins) {
			if (resourcePlugin != null && resource != null && resource.getResourceFormat() != null) {
				if (resourcePlugin.isSupported(resource.getResourceFormat())) {
					resourceTypes.add(resourcePlugin.getPluginName());
				}
			}
		}
		return resourceTypes;
	}

	public boolean canEditResourceData() {
		// Returns false without a plugin; otherwise the manager's canEdit decides, which also
		// hides the data tab in init.
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			return resourcePlugin.getResourceManager().canEdit();
		}
		return false;
	}

	public DictionaryBean getDictionaryBean() {
		// Created on first use; init and unloadResource reset its state rather than replace it.
		if (dictionaryBean == null) {
			dictionaryBean = new ResourceDictionaryBean();
		}
		return dictionaryBean;
	}

	public boolean isSaveResourceData() {
		return saveResourceData;
	}

	public void setSaveResourceData(boolean saveResourceData) {
		this.saveResourceData = saveResourceData;
	}

	/**
	 * Used to render/hide dictionary tab.
	 *
	 * @return TRUE if the resource format is Dictionary, FALSE otherwise.
	 */
	public boolean isDataDictionaryResource() {
		if (getResource() != null && getResource().getResourceFormat() != null) {
			return getResource().getResourceFormat().equals(ResourceFormat.Dictionary);
		}
		return false;
	}

	/**
	 * Used to render/hide plugin data tab.
	 *
	 * @return TRUE, if resource is transport or cloud otherwise return FALSE.
	 */
	public boolean isPluginDataResource() {
		// Transport and CloudProvider are the formats that use plugin data rather than a
		// dictionary.
		if (getResource() != null && getResource().getResourceFormat() != null) {
			if (getResource().getResourceFormat().equals(ResourceFormat.Transport)
					|| getResource().getResourceFormat().equals(ResourceFormat.CloudProvider)) {
				return true;
			}
		}
		return false;
	}

	private void loadResource() {
		// Marks the bean loaded and clears the targets before anything else, so a failure part way
		// still leaves it marked loaded with an error message.
		try {
			setLoaded(true);
			setResourceTargets(null);
			// The names left after removing those the service returns are reported as invalid
			// project references that were removed; the server references are handled the same way
			// below.
			List<String> projectNames = getResource().getProjectReferencesAsString();
			projectNames.removeAll(getResourceService().validateProjectReferences(getResource(), false));
			if (CollectionUtils.isNotEmpty(projectNames)) {
				addWarningMessage("Load Resource", "WARN: Invalid Project references ["
						+ StringUtils.join(projectNames, ", ") + "] were removed.");
			}
			List<String> serverNames = getResource().getServerReferencesAsString();
			serverNames.removeAll(getResourceService().validateServerReferences(getResource()));
			if (CollectionUtils.isNotEmpty(serverNames)) {
				addWarningMessage("Load Resource", "WARN: Invalid Server references [" + StringUtils.join(serverNames, ", ")
						+ "] were removed.");
			}
			IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
			// The manager type chooses the loader; any other manager loads no data.
			if (resourcePlugin != null) {
				if (resourcePlugin.getResourceManager() instanceof DataDictionaryManager) {
					loadDataDictionaryData();
				} else if (resourcePlugin.getResourceManager() instanceof PluginDataManager) {
					loadPluginData();
				}
			}
		} catch (Exception e) {
			addErrorMessage("Load Resource", "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Loading entry values from data dictionary file into the view.
	 */
	private void loadDataDictionaryData() {
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			File resourceFile = resourcePlugin.getResourceManager().getFile();
			// In create mode an existing file is only warned about; it is still read below.
			if (isCreateMode() && resourceFile != null && resourceFile.exists()) {
				addWarningMessage("Load Resource", "WARN: Data Dictionary file [" + resourceFile.getAbsolutePath()
						+ "] already exist.");
			}
			DataDictionary dictionary = ((DataDictionaryManager) resourcePlugin.getResourceManager()).read();
			if (dictionary != null) {
				SortedSet<DictionaryEntry> entries = dictionary.getEntries();
				// The bean gets the dictionary's own entry set, so the listeners edit these
				// entries directly until they are saved.
				getDictionaryBean().setSelectedEntryList(entries);

				Set<String> targets = dictionary.getTargets();
				Map<String, Project> projectsMap = new HashMap<>();
				// Worked example: declared targets {T1}, an entry with a value for T2, and project
				// P whose targets are {T1, T3} give {T1: [P], T2: [], T3: [P]}. Only T2 can then
				// be deleted.
				Map<String, Set<Project>> resourceTargets = new TreeMap<>();
				for (DictionaryEntry entry : entries) {
					targets.addAll(entry.getResourceIds());
				}
				for (String target : targets) {
					// TreeSet without a comparator, so the Project elements follow their natural
					// ordering.
					resourceTargets.put(target, new TreeSet<Project>());
				}

				List<String> projectNames = getResource().getProjectReferencesAsString();
				if (CollectionUtils.isNotEmpty(projectNames)) {
					for (String projectName : projectNames) {
						if (!projectsMap.containsKey(projectName)) {
							projectsMap.put(projectName,
									getProjectService().loadProjectByName(projectName, false, false, false));
						}
						Collection<String> projectTargets = getDataDictionaryService().retrieveAllTargets(projectName);
						if (CollectionUtils.isNotEmpty(projectTargets)) {
							for (String projectTarget : projectTargets) {
								if (!resourceTargets.containsKey(projectTarget)) {
									resourceTargets.put(projectTarget, new TreeSet<>());
								}
								resourceTargets.get(projectTarget).add(projectsMap.get(projectName));
							}
						}
					}
				}
				setResourceTargets(resourceTargets);
			}
		}
	}

	/**
	 * Reads the plugin-data document; a null result or a failure leaves an empty document, the
	 * failure also with an error message. Each stored plugin of the current type puts its data in
	 * pluginDataMap, active or not. The active one is loaded, given that data and selected along
	 * with its dynamic data. When none is loaded outside view mode, the default plugin is selected
	 * with its own default data and a warning.
	 */
	private void loadPluginData() {
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			try {
				File resourceFile = resourcePlugin.getResourceManager().getFile();
				if (isCreateMode() && resourceFile != null && resourceFile.exists()) {
					addWarningMessage("Resource Plugin Data", "WARN: Plugin Data file [" + resourceFile.getAbsolutePath()
							+ "] already exist.");
				}
				ProjectPlugins projectPlugins = ((PluginDataManager) resourcePlugin.getResourceManager()).read();
				if (projectPlugins != null) {
					setProjectPlugins(projectPlugins);
				} else {
					setProjectPlugins(new ProjectPlugins());
				}
			} catch (Exception e) {
				addErrorMessage("Load Resource", "ERROR: " + e.getMessage());
				setProjectPlugins(new ProjectPlugins());
			}
			boolean pluginLoaded = false;
			if (CollectionUtils.isNotEmpty(getProjectPlugins().getProjectPlugins())) {
				for (ProjectPlugin projectPlugin : getProjectPlugins().getProjectPlugins()) {
					// With several active plugins of the type, the last one in the document ends
					// up selected.
					if (projectPlugin.getPluginType().equals(getPluginType())) {
						if (projectPlugin.isActive()) {
							IPluginFunction plugin = loadPlugin(projectPlugin.getPluginName(), null);
							if (plugin != null) {
								// Update implementation
								plugin.setPluginData(projectPlugin.getData());
								setSelectedPlugin(plugin);
								setSelectedPluginName(projectPlugin.getPluginName());
								// Update Data
								setSelectedPluginData(projectPlugin.getData());
								// Update dynamic data
								loadPluginDynamicData();
								pluginLoaded = true;
							} else {
								addWarningMessage("Resource Plugin Data", "Unable to load resource data plugin ["
										+ projectPlugin.getPluginName() + "] not found.");
								addWarningMessage("Resource Plugin Data",
										"Action Required: Please back to resource list page and upgrade all resources.");
							}
						}
						// Storing data for inactive plugins too lets changePlugin restore their
						// saved values when the user switches to them.
						getPluginDataMap().put(projectPlugin.getPluginName(), projectPlugin.getData());
					}
				}
			}
			if (!pluginLoaded && !isViewMode()) {
				// Loading the default plugin of the plugin type
				String defaultPluginName = getDefaultPluginName();
				if (StringUtils.isNotBlank(defaultPluginName)) {
					setSelectedPluginName(defaultPluginName);
					IPluginFunction plugin = loadPlugin(defaultPluginName, null);
					if (plugin != null) {
						setSelectedPlugin(plugin);
						setSelectedPluginData(plugin.getPluginData());
						loadPluginDynamicData();
						getPluginDataMap().put(plugin.getPluginName(), plugin.getPluginData());
						addWarningMessage("Resource Plugin Data", "Loading Plugin [" + defaultPluginName + "] default data.");
					}
				}
			}
		}
	}

	/**
	 * Uses the service's default for the type, else the first plugin of that type, else null.
	 */
	private String getDefaultPluginName() {
		IPluginFunction plugin = getPluginService().getDefaultPluginByType(getPluginType());
		if (plugin != null) {
			return plugin.getPluginName();
		}
		List<IPluginFunction> plugins = getPluginService().getPluginsByType(getPluginType());
		if (CollectionUtils.isNotEmpty(plugins)) {
			return plugins.get(0).getPluginName();
		}
		return null;
	}

	/**
	 * Needs a selected plugin name and data, otherwise it adds an error and saves nothing. A
	 * freshly loaded plugin gets the data with password fields encrypted and validates it. If no
	 * errors exist so far, the document is updated, the differences from the stored data are
	 * computed, and the document is saved. When the save succeeds and something changed, every
	 * referring server is updated with those changes.
	 */
	private boolean savePluginData(List<Message> msgs) {
		boolean referenceHasChanged = false;
		if (getResource() != null) {
			String selectedPluginName = getSelectedPluginName();
			PluginData selectedPluginData = getSelectedPluginData();
			if (StringUtils.isNotBlank(selectedPluginName) && selectedPluginData != null) {
				IPluginFunction loadedPlugin = loadPlugin(selectedPluginName, null);
				if (loadedPlugin != null) {
					PluginData newData = PluginServiceHelper.encryptPasswordFields(selectedPluginData);
					loadedPlugin.setPluginData(newData);
					msgs.addAll(loadedPlugin.validate());
					if (!hasAnyErrorMessage(msgs)) {
						getResourceService().updatePluginData(getProjectPlugins(), loadedPlugin);
						// comparing resource data
						IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
						// readResourcePluginData reads the stored document, so it must run before
						// the save below to see the values as they were.
						Collection<DynamicField> changes = PluginServiceHelper.compareChanges(
								readResourcePluginData(selectedPluginName, resourcePlugin), newData);
						// Saving resource
						msgs.addAll(((PluginDataManager) resourcePlugin.getResourceManager()).save(getProjectPlugins()));
						if (!hasAnyErrorMessage(msgs) && CollectionUtils.isNotEmpty(changes)) {
							for (String serverName : getResource().getServerReferencesAsString()) {
								try {
									msgs.addAll(getServerService().updateServerPlugin(serverName, getResource().getResourceFormat(),
											changes));
									msgs.add(new Message(Severity.INFO, "Update Server References", "INFO: Server [" + serverName
											+ "] was updated."));
								} catch (Exception e) {
									// A server that fails the update is reported and loses its
									// scope on the resource, which makes saveResource save the
									// resource again.
									msgs.add(new Message(Severity.ERROR, "Update Server References", "ERROR: " + e.getMessage()));
									getResource().removeServerScope(serverName);
									referenceHasChanged = true;
								}
							}
						}
					}
				} else {
					msgs.add(new Message(Severity.ERROR, "Save Resource Data", "ERROR: Plugin not found. Plugin data was not saved."));
				}
			} else {
				msgs.add(new Message(Severity.ERROR, "Save Resource Data", "ERROR: Plugin is not selected. Plugin data was not saved."));
			}
		}
		return referenceHasChanged;
	}

	/**
	 * Returns the stored data of the first plugin whose name matches case-sensitively, or null
	 * when there is none or no plugin.
	 */
	private PluginData readResourcePluginData(String pluginName, IPluginResource resourcePlugin) {
		if (resourcePlugin != null) {
			ProjectPlugins projectPlugins = ((PluginDataManager) resourcePlugin.getResourceManager()).read();
			if (projectPlugins != null && CollectionUtils.isNotEmpty(projectPlugins.getProjectPlugins())) {
				for (ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()) {
					if (Strings.CS.equals(projectPlugin.getPluginName(), pluginName)) {
						return projectPlugin.getData();
					}
				}
			}
		}
		return null;
	}

	public void pluginValueChangeListener(ValueChangeEvent event) {
		// A null new value is ignored, so clearing the selection changes nothing.
		if (event.getNewValue() == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("pluginValueChangeListener");
		}
		String oldName = (String) event.getOldValue();
		String name = (String) event.getNewValue();
		if (log.isDebugEnabled()) {
			log.debug("Selected Plugin: " + name);
		}
		try {
			changePlugin(oldName, name);
			if (!isCreateMode()) {
				addWarningMessage("Plugin Change", "WARN: The plugin has been changed.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Plugin Change", "ERROR: " + e.getMessage());
		}
	}

	private ProjectPlugins getProjectPlugins() {
		return projectPlugins;
	}

	private void setProjectPlugins(ProjectPlugins projectPlugins) {
		this.projectPlugins = projectPlugins;
	}

	private IPluginFunction getSelectedPlugin() {
		return selectedPlugin;
	}

	private void setSelectedPlugin(IPluginFunction selectedPlugin) {
		this.selectedPlugin = selectedPlugin;
	}

	public void setSelectedPluginName(String selectedPluginName) {
		this.selectedPluginName = selectedPluginName;
	}

	public String getSelectedPluginName() {
		return selectedPluginName;
	}

	public PluginData getSelectedPluginData() {
		return selectedPluginData;
	}

	public void setSelectedPluginData(PluginData selectedPluginData) {
		this.selectedPluginData = selectedPluginData;
	}

	public String getSelectedProjectName() {
		return selectedProjectName;
	}

	public void setSelectedProjectName(String selectedProjectName) {
		this.selectedProjectName = selectedProjectName;
	}

	public Map<String, String> getInstanceDetails() {
		return instanceDetails;
	}

	public void setInstanceDetails(Map<String, String> instanceDetails) {
		this.instanceDetails = instanceDetails;
	}

	public Map<String, List<String>> getSecurityRulesDetails() {
		return securityRulesDetails;
	}

	public void setSecurityRulesDetails(Map<String, List<String>> securityRulesDetails) {
		this.securityRulesDetails = securityRulesDetails;
	}

	public Map<String, List<String>> getImagesDetails() {
		return imagesDetails;
	}

	public void setImagesDetails(Map<String, List<String>> imagesDetails) {
		this.imagesDetails = imagesDetails;
	}

	/**
	 * Edits kept per plugin name until the save; the map is final and never replaced, only filled.
	 */
	public Map<String, PluginData> getPluginDataMap() {
		if (log.isDebugEnabled()) {
			log.debug("getPluginDataMap");
		}
		return pluginDataMap;
	}

	public List<IPluginFunction> getAllPlugins() {
		if (log.isDebugEnabled()) {
			log.debug("getAllPlugins");
			log.debug("\tClassloader: " + getClass().getClassLoader());
		}
		try {
			// Returns null instead of an empty list when the service throws.
			return getPluginService().getPluginsByType(getPluginType());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Picks the data for the newly chosen plugin in priority order: edits already in
	 * pluginDataMap, then stored data for a plugin of the current type with that name, then the
	 * new plugin's defaults translated from the old plugin's edits and cached under the new name.
	 * The selected plugin instance is set only in the third case; in the first two it stays null.
	 * For example, switching A to B the first time translates A's edits onto B, and switching back
	 * reuses A's entry in the map.
	 */
	private void changePlugin(String oldName, String name) {
		// Check temporal data
		PluginData pluginData = getPluginDataMap().get(name);
		if (pluginData == null && CollectionUtils.isNotEmpty(getProjectPlugins().getProjectPlugins())) {
			for (ProjectPlugin projectPlugin : getProjectPlugins().getProjectPlugins()) {
				if (projectPlugin.getPluginType().equals(getPluginType()) && projectPlugin.getPluginName().equals(name)) {
					pluginData = projectPlugin.getData();
					break;
				}
			}
		}
		setSelectedPlugin(null);
		if (pluginData == null) {
			IPluginFunction plugin = loadPlugin(name, null);
			if (plugin != null) {
				setSelectedPlugin(plugin);
				pluginData = PluginServiceHelper.translatePluginData(oldName, getPluginDataMap().get(oldName), name,
						plugin.getPluginData());
				if (pluginData != null) {
					getPluginDataMap().put(name, pluginData);
				}
			}
		}
		setSelectedPluginName(name);
		setSelectedPluginData(pluginData);
		loadPluginDynamicData();
	}

	/**
	 * Applies the plugin's dynamic values to the selected data's fields by field key. For choice
	 * types whose value is a List, the items become string choices and the value stored under the
	 * key plus "_selected" becomes the field value. Text, text-area and secret fields take the
	 * value's string form. For example, SELECTONE "region" with [a, b] and "region_selected" = "b"
	 * ends with choices [a, b] and value "b". The selected data must be non-null whenever the
	 * plugin has dynamic data.
	 */
	private void loadPluginDynamicData() {
		// reading from plugin the dynamic data, based on the plugin it could exist data that
		// need to be loaded each time that the plugin is changed or selected.
		IPluginFunction plugin = getSelectedPlugin();
		PluginData data = getSelectedPluginData();
		if (plugin != null && plugin.hasDynamicData()) {
			for (DynamicField aField : data.getFields()) {
				Object dynamicValue = plugin.getDynamicDataByKey(aField.getFieldKey());
				if (dynamicValue != null) {
					if ((aField.getType() == DynamicField.Type.CHECKONE || aField.getType() == DynamicField.Type.CHECKMANY
							|| aField.getType() == DynamicField.Type.RADIO || aField.getType() == DynamicField.Type.SELECTONE || aField
								.getType() == DynamicField.Type.SELECTMANY) && dynamicValue instanceof List<?>) {
						List<String> choises = new ArrayList<>();
						if (dynamicValue instanceof List<?>) {
							List<?> list = (List<?>) dynamicValue;
							for (Object item : list) {
								choises.add(String.valueOf(item));
							}
						}
						aField.setChoices(choises);
						Object listSelectedValue = plugin.getDynamicDataByKey(aField.getFieldKey() + "_selected");
						if (listSelectedValue != null) {
							aField.setFieldValue(listSelectedValue.toString());
						}
					} else if ((aField.getType() == DynamicField.Type.TEXT || aField.getType() == DynamicField.Type.TEXTAREA || aField
							.getType() == DynamicField.Type.SECRET)) {
						aField.setFieldValue(dynamicValue.toString());
					}
				}
			}
		}
	}

	/**
	 * Every caller passes a null version. The plugin is initialised with the current resource when
	 * one is held; if that throws, the error is logged and the plugin is initialised with a null
	 * resource instead.
	 */
	private IPluginFunction loadPlugin(String name, String version) {
		IPluginFunction plugin = getPluginService().getPluginByNameAndTypeAndVersion(name, getPluginType(), version);
		if (plugin != null) {
			if (resource != null) {
				try {
					plugin.init(resource);
				} catch (Exception e) {
					log.error(e.getMessage());
					plugin.init((Resource) null);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Loaded Plugin: " + plugin.getPluginName() + " " + plugin.getPluginType() + " "
						+ plugin.getPluginData().toString());
			}
		}
		return plugin;
	}

	/**
	 * The cloudProvider type is returned only when the resource has a type and a CloudProvider
	 * format; every other case, dictionary resources included, yields transport.
	 */
	private PluginType getPluginType() {
		if (getResource() != null && getResource().getResourceType() != null
				&& getResource().getResourceFormat().equals(ResourceFormat.CloudProvider)) {
			return PluginType.cloudProvider;
		}
		return PluginType.transport;
	}

	public boolean canSynchronizeInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canSynchronizeInstance");
		}
		// This and the following capability checks return false unless the selected plugin is a
		// cloud provider.
		if (getSelectedPlugin() instanceof IPluginCloudProvider) {
			return ((IPluginCloudProvider) getSelectedPlugin()).canSynchronizeData();
		}
		return false;
	}

	public boolean canRetrieveInstance() {
		if (log.isDebugEnabled()) {
			log.debug("canRetrieveInstance");
		}
		if (getSelectedPlugin() instanceof IPluginCloudProvider) {
			return ((IPluginCloudProvider) getSelectedPlugin()).canRetrieveInstance();
		}
		return false;
	}

	public boolean canViewSecurityRules() {
		if (log.isDebugEnabled()) {
			log.debug("canViewSecurityRules");
		}
		if (getSelectedPlugin() instanceof IPluginCloudProvider) {
			return ((IPluginCloudProvider) getSelectedPlugin()).canViewSecurityRules();
		}
		return false;
	}

	public boolean canListImages() {
		if (log.isDebugEnabled()) {
			log.debug("canListImages");
		}
		if (getSelectedPlugin() instanceof IPluginCloudProvider) {
			return ((IPluginCloudProvider) getSelectedPlugin()).canListImages();
		}
		return false;
	}

	public void synchronizeCloudData() {
		if (log.isDebugEnabled()) {
			log.debug("Synchronize cloud data");
		}
		try {
			if (getSelectedPlugin() instanceof IPluginCloudProvider) {
				IPluginCloudProvider handler = (IPluginCloudProvider) getSelectedPlugin();
				// The values passed are the current edited ones, not the saved ones, and dynamic
				// data is reloaded afterwards so new choices appear. Only CloudProviderException
				// is caught here.
				Map<String, String> editedDataKeyValues = getSelectedPluginData().getPluginDataValues();
				handler.synchronizeData(editedDataKeyValues);
				// Reload dynamic data
				loadPluginDynamicData();
				addInfoMessage("Synchronise instance", "Synchronising cloud instance!");
			} else {
				addWarningMessage("Cloud Data Synchronise", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
		}
	}

	public void retrieveCloudData() {
		if (log.isDebugEnabled()) {
			log.debug("Retrieve cloud data");
		}
		try {
			if (getSelectedPlugin() instanceof IPluginCloudProvider) {
				setInstanceDetails(refreshCloudInstance());
				// The instance dialog opens only for a non-empty result; a failed call resets the
				// details to an empty map.
				if (MapUtils.isNotEmpty(getInstanceDetails())) {
					PrimeFaces.current().executeScript("PF('viewInstanceDialog_widget').show()");
				} else {
					addErrorMessage("Cloud Provider", "WARN: Instance data could not be retrieved, please synchronize, select the instance and try again.");
				}
			} else {
				addWarningMessage("Cloud Data Retrieve", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			addErrorMessage("Cloud Provider", "ERROR: " + e.getMessage());
			setInstanceDetails(new HashMap<String, String>());
		}
	}

	public void retrieveSecurityRules() {
		if (log.isDebugEnabled()) {
			log.debug("Retrieve cloud security groups");
		}
		try {
			// Shows the rules dialog for any result, empty or not; a failed call leaves an empty
			// map and an error message.
			if (getSelectedPlugin() instanceof IPluginCloudProvider) {
				setSecurityRulesDetails(((IPluginCloudProvider) getSelectedPlugin()).viewSecurityRules(getSelectedPluginData()
						.getPluginDataValues()));
				PrimeFaces.current().executeScript("PF('viewCloudSecurityDlg_widget').show()");
			} else {
				addWarningMessage("Cloud Data Retrieve", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			addErrorMessage("Cloud request failed", e.getMessage());
			setSecurityRulesDetails(new HashMap<String, List<String>>());
		}
	}

	public void retrieveImages() {
		if (log.isDebugEnabled()) {
			log.debug("Retrieve cloud images");
		}
		try {
			// Like the security rules, the images dialog opens for any result, and failure leaves
			// an empty map.
			if (getSelectedPlugin() instanceof IPluginCloudProvider) {
				setImagesDetails(((IPluginCloudProvider) getSelectedPlugin()).listImages(getSelectedPluginData()
						.getPluginDataValues()));
				PrimeFaces.current().executeScript("PF('viewCloudImagesDlg_widget').show()");
			} else {
				addWarningMessage("Cloud Data Retrieve", "WARN: Cloud Provider plugin is not selected.");
			}
		} catch (CloudProviderException e) {
			addErrorMessage("Cloud request failed", e.getMessage());
			setImagesDetails(new HashMap<String, List<String>>());
		}
	}

	/**
	 * Retrieves the cloud instance data using the selected plugin data.
	 *
	 * @return the instance data, or null if no cloud provider plugin is selected.
	 */
	public Map<String, String> refreshCloudInstance() throws CloudProviderException {
		// Unlike retrieveCloudData it shows no messages and lets CloudProviderException reach the
		// caller.
		if (getSelectedPlugin() instanceof IPluginCloudProvider) {
			return ((IPluginCloudProvider) getSelectedPlugin()).retrieveInstanceData(getSelectedPluginData().getPluginDataValues());
		}
		return null;
	}

	public void setResourceTargets(Map<String, Set<Project>> resourceTargets) {
		// Resetting the table model makes the next getLazyTargetModel call rebuild it from the new
		// map.
		this.resourceTargets = resourceTargets;
		setLazyTargetModel(null);
	}

	public Map<String, Set<Project>> getResourceTargets() {
		if (resourceTargets == null) {
			resourceTargets = new HashMap<>();
		}
		return resourceTargets;
	}

	public void setLazyTargetModel(LazyDataModel<ResourceTarget> lazyTargetModel) {
		this.lazyTargetModel = lazyTargetModel;
	}

	public LazyDataModel<ResourceTarget> getLazyTargetModel() {
		// One ResourceTarget per target key, in the map's key order, cached until the model is set
		// to null again.
		if (lazyTargetModel == null) {
			ArrayList<ResourceTarget> targetResources = new ArrayList<>();
			getResourceTargets().keySet().forEach(target -> targetResources.add(new ResourceTarget(target)));
			lazyTargetModel = new ArrayListLazyDataModel<>("target-dictionary-parameters", targetResources);
		}
		return lazyTargetModel;
	}

	public ResourceTarget getSelectedTarget() {
		return selectedTarget;
	}

	public void setSelectedTarget(ResourceTarget selectedTarget) {
		// Splitting the target into its three names fills the dialog fields for editing; null
		// clears them.
		if (selectedTarget != null) {
			setSelectedServerName(selectedTarget.getServerName());
			setSelectedEnvironmentName(selectedTarget.getEnvironmentName());
			setSelectedApplicationName(selectedTarget.getApplicationName());
		} else {
			setSelectedServerName(null);
			setSelectedEnvironmentName(null);
			setSelectedApplicationName(null);
		}
		this.selectedTarget = selectedTarget;
	}

	public String getSelectedServerName() {
		return selectedServerName;
	}

	public void setSelectedServerName(String selectedServerName) {
		this.selectedServerName = selectedServerName;
	}

	public List<String> completeServer(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeServer -> query: " + query);
		}
		// Server names are fetched once per view and copied before filtering, so the cache is
		// never narrowed. When a non-blank query matches no server, the environment list is
		// cleared, so completeEnvironment offers nothing.
		if (serverNames == null) {
			serverNames = getServerService().findAllServerDisplayNames();
		}
		List<String> result = new ArrayList<>(serverNames);
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(result, new StartWithPredicate(query));
			// Reset environment list
			if (result.isEmpty()) {
				environmentNames = null;
			}
		}
		return result;
	}

	public void onServerSelect(SelectEvent<String> event) {
		if (log.isDebugEnabled()) {
			log.debug("onServerSelect");
		}
		// A blank selection keeps the previous environment list; otherwise the list is rebuilt
		// from the chosen server's environments.
		if (StringUtils.isNotBlank(event.getObject())) {
			// Reset environment list
			environmentNames = new ArrayList<>();
			for (Environment environment : getEnvironmentService().loadEnvironmentsByServerDisplayName(event.getObject())) {
				environmentNames.add(environment.getName());
			}
		}
	}

	public List<String> completeEnvironment(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeEnvironment -> query: " + query);
		}
		List<String> result = new ArrayList<>();
		// Stays empty until a server has been selected.
		if (environmentNames != null) {
			result.addAll(environmentNames);
			if (StringUtils.isNotBlank(query)) {
				CollectionUtils.filter(result, new StartWithPredicate(query));
			}
		}
		return result;
	}

	public String getSelectedEnvironmentName() {
		return selectedEnvironmentName;
	}

	public void setSelectedEnvironmentName(String selectedEnvironmentName) {
		this.selectedEnvironmentName = selectedEnvironmentName;
	}

	public String getSelectedApplicationName() {
		return selectedApplicationName;
	}

	public void setSelectedApplicationName(String selectedApplicationName) {
		this.selectedApplicationName = selectedApplicationName;
	}

	public void selectTargetActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("selectTargetActionListener");
		}
		ResourceTarget target = (ResourceTarget) event.getComponent().getAttributes().get("target");
		// A row without a "target" attribute clears the selection.
		setSelectedTarget(target);
	}

	public void deleteTargetActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("deleteTargetActionListener");
		}
		// The row's target is used when given, otherwise the earlier selection, which then must
		// exist. The target is removed from the map, from every entry's values and from the
		// project-model cache, and the tables are reset.
		ResourceTarget resourceTarget = (ResourceTarget) event.getComponent().getAttributes().get("target");
		if (resourceTarget != null) {
			setSelectedTarget(resourceTarget);
		}
		resourceTarget = getSelectedTarget();
		getResourceTargets().remove(resourceTarget.getTarget());
		for (DictionaryEntry entry : getDictionaryBean().getSelectedEntryList()) {
			entry.removeValue(selectedTarget.getTarget());
		}
		setSelectedTarget(null);
		setLazyTargetModel(null);
		getLazyTargetProjectModelMap().remove(resourceTarget.getTarget());
		getDictionaryBean().setLazyEntryModel(null);
	}

	public void addTargetActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("addTargetActionListener");
		}
		// The three dialog names form the new target; an existing name is rejected with an error
		// and nothing else changes.
		ResourceTarget newTarget = new ResourceTarget(getSelectedServerName(), getSelectedEnvironmentName(),
				getSelectedApplicationName());
		if (getResourceTargets().containsKey(newTarget.getTarget())) {
			FacesUtils.addErrorMessage("Target already exist!");
			FacesUtils.validateFacesMessages();
			return;
		}
		getResourceTargets().put(newTarget.getTarget(), new HashSet<Project>());
		// With a target selected, each entry's value for that target is copied to the new one, and
		// the old target is kept. For example, old T1 with value "x" on an entry gives new T2 the
		// value "x" as well.
		if (getSelectedTarget() != null) {
			ResourceTarget oldTarget = getSelectedTarget();
			for (DictionaryEntry entry : getDictionaryBean().getSelectedEntryList()) {
				if (entry.getResourceIds().contains(oldTarget.getTarget())) {
					String oldResourceValue = entry.getResourceValue(oldTarget.getTarget());
					entry.setValue(oldResourceValue, newTarget.getTarget());
				}
			}
		}
		setSelectedTarget(null);
		setLazyTargetModel(null);
		getDictionaryBean().setLazyEntryModel(null);
	}

	public boolean isRowExpanded(Object obj) {
		// Rows are matched by target name, so a rebuilt row object for the same target keeps its
		// expanded state.
		if ((obj instanceof ResourceTarget) && StringUtils.isNotBlank(((ResourceTarget) obj).getTarget())) {
			return expandedTargetRows.contains(((ResourceTarget) obj).getTarget());
		}
		return false;
	}

	public void onRowToggle(ToggleEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onRowToggle");
		}
		if (event != null && (event.getData() instanceof ResourceTarget)) {
			ResourceTarget target = (ResourceTarget) event.getData();
			// remove returns false when the name was absent, and only then is it added, so each
			// toggle flips the row.
			if (StringUtils.isNotBlank(target.getTarget()) && !expandedTargetRows.remove(target.getTarget())) {
				expandedTargetRows.add(target.getTarget());
			}
		}
	}

	private Map<String, LazyDataModel<Project>> getLazyTargetProjectModelMap() {
		return lazyTargetProjectModelMap;
	}

	private void setLazyTargetProjectModelMap(Map<String, LazyDataModel<Project>> lazyTargetProjectModelMap) {
		this.lazyTargetProjectModelMap = lazyTargetProjectModelMap;
	}

	/**
	 * Cached per target name; a null target returns null. The model wraps the target's project set
	 * from the target map.
	 */
	public LazyDataModel<Project> getLazyTargetProjectModel(ResourceTarget target) {
		LazyDataModel<Project> lazyTargetProjectModel = target != null
				? getLazyTargetProjectModelMap().get(target.getTarget()) : null;
		if (lazyTargetProjectModel == null) {
			if (target != null) {
				Set<Project> targetProjects = getResourceTargets().get(target.getTarget());
				lazyTargetProjectModel = new ArrayListLazyDataModel<>("target-project-dictionary-parameters", targetProjects);
				getLazyTargetProjectModelMap().put(target.getTarget(), lazyTargetProjectModel);
			}
		}
		return lazyTargetProjectModel;
	}

	/**
	 * Returns true only for targets not used by any project.
	 */
	public boolean canDeleteTarget(ResourceTarget target) {
		if (target != null) {
			// A name missing from the map gives a null set, which counts as empty, so such a
			// target can be deleted.
			return CollectionUtils.isEmpty(getResourceTargets().get(target.getTarget()));
		}
		return false;
	}

	public String redirectToDetailForm() {
		if (log.isDebugEnabled()) {
			log.debug("redirectToDetailForm");
		}
		StringBuilder action = new StringBuilder();
		// Builds a redirect outcome carrying the project id and the current page mode; with no
		// project selected it returns an empty string.
		if (getSelectedProjectName() != null) {
			action.append("/secured/administration/project/projectDetail").append("?faces-redirect=true").append("&id=")
					.append(getSelectedProjectName()).append("&pageMode=").append(getPageMode());
		}
		return action.toString();
	}

	public void discoverDictionaryActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("discoverDictionaryActionListener");
		}
		if (getDictionaryBean() != null) {
			// The service receives the bean's own entry list, and the entry model is reset so the
			// table reads it again afterwards.
			convertMessages(getDataDictionaryService().discoverDictionaryEntries(getDictionaryBean().getSelectedEntryList()));
			getDictionaryBean().setLazyEntryModel(null);
		}
	}

	public boolean createDeploymentPackage() {
		try {
			List<Message> msgs = new ArrayList<>();
			// The selected project is cleared after a request, and the result comes from
			// convertMessagesAndReturn. Any exception is logged and shown with its cause, and the
			// method returns false.
			if (StringUtils.isNotBlank(getSelectedProjectName())) {
				msgs.addAll(getDeploymentPackageService().createDeploymentPackage(getSelectedProjectName(), null));
				setSelectedProjectName(null);
			} else {
				msgs.add(new Message(Severity.ERROR, "Package Creation failed", "ERROR: There is no project selected."));
			}
			return convertMessagesAndReturn(msgs);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Package Creation failed", e.getMessage() + " " + e.getCause());
		}
		return false;
	}
}
