/*
 * Builds a WebLogic domain script and a task orchestration XML from the tree of plugin template
 * sections. getConfigurationFiles seeds pyFileData with the base domain script, then walks enabled
 * sections depth first: a section with a suffix appends its component's script fragment with "_1"
 * rewritten to that suffix, fields go to the dictionary, and top-level copied sections are
 * gathered into Python list assignments per component. An orchestration section can swap in one of
 * four bundled orchestration templates and flag the Windows node manager service.
 * getOrchestrationStream then embeds pyFileData, as the last pass left it, into the pyArea
 * resource of WebLogicDeploymentTask.
 */
package com.jalvilia.rapiddeploy.plugins.products.oracle.weblogic11.templates.cluster;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;
import com.jalvilia.rapiddeploy.service.plugin.template.TemplateOrchestrationManager;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement
public class WebLogic11ClusterTemplate extends
		AbstractTemplateHandler<String> implements IPluginTemplate {

	private static final Log log = LogFactory.getLog(WebLogic11ClusterTemplate.class);
	private static final long serialVersionUID = 5557957693703081784L;

	/**
	 * Generated script, seeded from template_domain.py in getConfigurationFiles and then extended
	 * with component fragments and list assignments in traversal order; getOrchestrationStream
	 * embeds its whole text.
	 */
	private StringBuffer pyFileData = new StringBuffer();	
	/**
	 * Orchestration XML, empty until an orchestration section loads a template;
	 * populateOrchestrationFileProvider replaces it rather than appending to it.
	 */
	private StringBuffer orchestrationData = new StringBuffer();

	/**
	 * Component of the Python list currently open in sectionList; together with needsExport it
	 * tells whether that list still needs its closing bracket written to pyFileData.
	 */
	private WebLogicDomainComponent currentComponent = null;
	private TemplateOrchestrationManager templateOrchestrationManager = null;

	private boolean needsExport = false;
	/**
	 * Set only by the Windows node manager orchestration choice, and getConfigurationFiles does
	 * not clear it, so once set it stays set on this instance.
	 */
	private boolean isNodeManagerSvc = false;

	/**
	 * Derived from the last wlsHome field visited; see setSvcName.
	 */
	private String nodeManagerSvcName = null;
	private String sectionList = null;
	
	private static final String WEBLOGIC_DEPLOYMENT_TASK_NAME = "WebLogicDeploymentTask";
	private static final String PY_AREA_RESOURCE_NAME = "pyArea";
	
	/**
	 * Values of the createOrchestrationOfType field that pick the orchestration template in
	 * getComponent; any other value leaves orchestrationData as it was.
	 */
	protected static final String DOMAIN_ONLY_FIELD_VALUE = "Domain Only";
	protected static final String DOMAIN_AND_WIN_NODE_FIELD_VALUE = "Domain and Windows Node Manager as a service";
	protected static final String DOMAIN_AND_LIN_NODE_FIELD_VALUE = "Domain and Linux Node Manager";
	protected static final String DELETE_AND_RECREATE_FIELD_VALUE = "Delete and Recreate Domain";

	@Override
	public String getPluginName() {
		return "WebLogic 11 Template";
	}

	/**
	 * Created on first use and kept for the life of this instance.
	 */
	public TemplateOrchestrationManager getTemplateOrchestrationManager() {
		if (templateOrchestrationManager == null) {
			templateOrchestrationManager = new TemplateOrchestrationManager();
		}
		return templateOrchestrationManager;
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.template;
	}

	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}
	
	@Override
	public void init() {
		log.debug("init no project");
		super.init();
	}

	@Override
	public Map<File, InputStream> getConfigurationFiles() throws IOException {
		// Resets the per-pass state so a repeat call rebuilds the script from the base template
		// instead of adding to the previous result.
		pyFileData = new StringBuffer(FileServices.streamToString(getTemplateFile()));
		orchestrationData = new StringBuffer();
		currentComponent = null;
		sectionList = null;
		needsExport = false;
		Map<File, InputStream> configuration = new HashMap<File, InputStream>();

		// Fills pyFileData and may replace orchestrationData and set isNodeManagerSvc, so it has
		// to run before the node manager check below.
		pluginDataTranslation();

		if (isNodeManagerSvc) {
			if (log.isDebugEnabled()) {
				log.debug("Setting dictionary for nodeManagerSvcName: "
						+ nodeManagerSvcName);
			}
			populateDictionaryData("nodeManagerServiceName",
					nodeManagerSvcName, null);
		}

		populateEnvironmentData(getEnvFile());

		attachOrchestrationConfig(configuration);

		return configuration;
	}

	/**
	 * Generates the orchestration File
	 */
	@Override
	protected InputStream getOrchestrationStream() throws IOException {
		
		File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());
				
		if(log.isDebugEnabled())
			log.debug("Adding orchestration file to project.");
				
		// When no orchestration section loaded a template, falls back to the project's existing
		// orchestration file, read with the platform default charset.
		if(orchestrationData== null || orchestrationData.toString().isEmpty()){
			orchestrationData.setLength(0);
			orchestrationData.append(FileUtils.readFileToString(orchestrationFile,Charset.defaultCharset()));
		}

		// Task variables are filled in before the script is inserted, so pyFileData itself is not
		// passed to populateTaskVariables.
		populateTaskVariables(orchestrationData);	
		
		try {			
			// Places the finished script into the pyArea resource of the WebLogicDeploymentTask
			// task.
			orchestrationData = new StringBuffer(getTemplateOrchestrationManager().updateOrchestrationWithNewResourceValue(orchestrationData.toString(), WEBLOGIC_DEPLOYMENT_TASK_NAME, PY_AREA_RESOURCE_NAME, pyFileData.toString()));			
		} catch (XMLToObjectException e) {	
			log.error("PyArea resource value not retrieved correctly");
			log.error(e.getCause());
			log.error(e.getMessage());
			// A failure to update the XML reaches the caller as an IOException whose cause is the
			// original exception.
			throw new IOException("PyArea resource value not retrieved correctly", e);
		}	
		
		return FileServices.stringToStream(orchestrationData.toString());

	}

	/**
	 * Translates plugin data object into something readable by the weblogic
	 * scripting tool
	 */
	private void pluginDataTranslation() {

		PluginData pluginData = super.getPluginData();

		// Top-level fields of the plugin data are only logged here; dictionary entries come from
		// section fields in handleSection.
		if (log.isDebugEnabled() && pluginData.getFields() != null)
			for (DynamicField field : pluginData.getFields()) {
				log.debug(field.getFieldKey());
				log.debug(field.getFieldValue());
			}

		if (pluginData.getSections() != null) {
			for (PluginTemplateSection pluginTemplateSection : pluginData
					.getSections()) {
				// Top-level sections start with no inherited suffix.
				handleSection(pluginTemplateSection, null, null);
			}

			// Closes the last copied-component list, since no later section remained to flush it.
			if (needsExport) {
				log.debug("Section List: " + sectionList);
				if (sectionList != null) {
					pyFileData.append(sectionList + "]" + newline + newline);
					needsExport = false;
				}
			}
		}
	}

	/**
	 * Takes a section and assigns it to the proper component buffer
	 * 
	 * @param pluginTemplateSection
	 * @param fieldConcatenator
	 */
	private void handleSection(PluginTemplateSection pluginTemplateSection,
			String fieldConcatenator, String sectionList) {
		
		log.debug("=========================================================");
		log.debug("Section:        " + pluginTemplateSection.getSectionKey());
		log.debug("Section Header: " + pluginTemplateSection.getHeader());
		log.debug("Section Parent: " + pluginTemplateSection.getParentSectionKey());
		log.debug("Section       : " + pluginTemplateSection.isEnabled());
		
		// A disabled section is skipped together with all its fields and subsections.
		if(!pluginTemplateSection.isEnabled()) {
			return;
		}

		// A suffix inherited from the parent is kept; otherwise one is derived from this section's
		// key.
		fieldConcatenator = getFieldConcatenator(pluginTemplateSection,
				fieldConcatenator);

		// Only sections with no parent key take part in list building, so a section with a parent
		// key never opens or closes a list.
		if (pluginTemplateSection.getParentSectionKey() == null
				|| (pluginTemplateSection.getParentSectionKey() != null && pluginTemplateSection
						.getParentSectionKey().isEmpty())) {

			getSectionList(pluginTemplateSection, fieldConcatenator);
		}

		// Appends this section's script fragment; with a null suffix nothing is appended except
		// for the admin SSL component.
		getComponent(pluginTemplateSection, fieldConcatenator);

		if (pluginTemplateSection.getFields() != null) {
			for (DynamicField field : pluginTemplateSection.getFields()) {				
				log.debug("   Field Key:     " + field.getFieldKey());
				log.debug("   Field Concat:  " + fieldConcatenator);
				log.debug("   Field Value:   " + field.getFieldValue());

				// Runs before the dictionary call for every field, so nodeManagerSvcName reflects
				// the last wlsHome field visited.
				setSvcName(field.getFieldKey(), field.getFieldValue());

				populateDictionaryData(field.getFieldKey(),
						field.getFieldValue(), fieldConcatenator);
			}
		}

		if (pluginTemplateSection.getSections() != null) {

			for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection
					.getSections()) {
				// Subsections reuse this section's suffix, so their fragments and fields carry the
				// parent's number.
				handleSection(pluginTemplateSubSection, fieldConcatenator,
						sectionList);
			}
		}

		fieldConcatenator = null;
	}

	/**
	 * Uses the wls home to set the nodeManagersServicename
	 * 
	 * @param key
	 * @param value
	 */
	private void setSvcName(String key, String value) {

		// Example: "/opt/oracle" becomes "/opt/oracle/bea/wls", then "_opt_oracle_bea_wls", then
		// "C_opt_oracle_bea_wls"; C:\Oracle gives "C:_Oracle_bea_wls" and gets no prefix.
		if (key.equals("wlsHome")) {

			nodeManagerSvcName = (value + "/bea/wls").replace("/", "_")
					.replace("\\", "_");

			if (nodeManagerSvcName.startsWith("_"))
				nodeManagerSvcName = "C" + nodeManagerSvcName;

			if (log.isDebugEnabled()) {
				log.debug("nodeManagerSvcName: " + nodeManagerSvcName);
			}
		}
	}

	/**
	 * Evaluates the current WebLogicDomainComponent and adds the proper field
	 * Concatenator
	 * 
	 * @param pluginTemplateSection
	 * @param fieldConcatenator
	 */
	private String getFieldConcatenator(
			PluginTemplateSection pluginTemplateSection,
			String fieldConcatenator) {

		// A non-null suffix passed in is returned unchanged.
		if (fieldConcatenator == null) {

			// A key carrying an underscore-number suffix gets that suffix run through
			// incrementLastNumeric; a copied section without one gets "_1"; any other section gets
			// null, which suppresses its script fragment.
			if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection
					.getSectionKey())) {

				fieldConcatenator = StringUtils
						.getLastUnderscoreNumeric(pluginTemplateSection
								.getSectionKey());

				fieldConcatenator = StringUtils
						.incrementLastNumeric(fieldConcatenator);

			} else if (pluginTemplateSection.isCopy()) {

				fieldConcatenator = "_1";
			}
		}
		return fieldConcatenator;
	}

	/**
	 * Generates a Section list for each PluginTemplateSection
	 * 
	 * @param pluginTemplateSection
	 * @param fieldConcatenator
	 */
	private void getSectionList(PluginTemplateSection pluginTemplateSection,
			String fieldConcatenator) {

		// A null suffix here makes getComponent add no script, because populatePyFileProvider
		// returns at once on null. It is used only to find the enum constant. Admin SSL is
		// resolved without getComponent, which always adds its script.
		WebLogicDomainComponent webLogicDomainComponent = pluginTemplateSection
				.getSectionKey().contains(WebLogicDomainComponent.adminServiceSsl.toString())
				? WebLogicDomainComponent.adminServiceSsl : getComponent(
				pluginTemplateSection, null);

		// Only copied sections join lists: consecutive copies of one component share a single
		// list, and a copy of a different component first closes the open one.
		if (pluginTemplateSection.isCopy()) {

			if (currentComponent == null) {

				currentComponent = webLogicDomainComponent;
				// Opens, for example, newline + "MachineList = [Machine_1," using the component
				// value as the variable name and the constant name plus suffix as the element.
				sectionList = newline + webLogicDomainComponent.getValue()
						+ " = [" + webLogicDomainComponent + fieldConcatenator
						+ ",";

				needsExport = true;

			} else {
				if (webLogicDomainComponent.toString().equals(
						currentComponent.toString())) {

					// With suffix "_2" the list grows to "MachineList = [Machine_1,Machine_2,";
					// the trailing comma is valid Python once "]" is appended.
					sectionList += webLogicDomainComponent + fieldConcatenator
							+ ",";
					needsExport = true;

				} else {

					log.debug("Section List: " + sectionList);

					if (sectionList != null) {
						pyFileData.append(sectionList + "]" + newline
								+ newline);
						needsExport = false;
					}

					currentComponent = webLogicDomainComponent;
					sectionList = newline + webLogicDomainComponent.getValue()
							+ " = [" + webLogicDomainComponent
							+ fieldConcatenator + ",";

					needsExport = true;
				}
			}

		} else {
			// A non-copied top-level section closes any open list, so the list lands after its
			// members' fragments and before this section's fragment.
			if (sectionList != null && needsExport) {
				pyFileData.append(sectionList + "]" + newline + newline);
				needsExport = false;
			}
		}

	}

	/**
	 * Returns the proper WebLogicDomainComponent for the current
	 * pluginTemplateSection
	 * 
	 * @param pluginTemplateSection
	 * @param fieldConcatenator
	 */
	private WebLogicDomainComponent getComponent(
			PluginTemplateSection pluginTemplateSection,
			String fieldConcatenator) {

		// Checks run in this order with substring matching, so the first component whose value
		// appears anywhere in the key wins; admin SSL always appends its fragment, using an empty
		// suffix that removes every "_1".
		if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.adminServiceSsl.toString())) {

			populatePyFileProvider(new String(),
					getAdminServerSSLTemplateFile());

			return WebLogicDomainComponent.adminServiceSsl;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.Machine.getValue())) {

			populatePyFileProvider(fieldConcatenator, getMachineTemplateFile());

			return WebLogicDomainComponent.Machine;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.Cluster.getValue())) {

			populatePyFileProvider(fieldConcatenator, getClusterTemplateFile());

			return WebLogicDomainComponent.Cluster;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.ManagedServer.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getManagedServerTemplateFile());

			return WebLogicDomainComponent.ManagedServer;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.ManagedServerSSL.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getManagedServerSSLTemplateFile());

			return WebLogicDomainComponent.ManagedServerSSL;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.JDBCSystemResource.getValue())) {

			populatePyFileProvider(fieldConcatenator, getJdbcTemplateFile());

			return WebLogicDomainComponent.JDBCSystemResource;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.JMSSystemResource.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getJmsResourceTemplateFile());

			return WebLogicDomainComponent.JMSSystemResource;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.JMSServer.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getJmsServerTemplateFile());

			return WebLogicDomainComponent.JMSServer;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.FileStore.getValue())) {

			populatePyFileProvider(fieldConcatenator, getFilestoreTemplateFile());

			return WebLogicDomainComponent.FileStore;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.JDBCStore.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getJdbcStoreTemplateFile());

			return WebLogicDomainComponent.JDBCStore;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.SelfTuning.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getSelfTuningTemplateFile());

			return WebLogicDomainComponent.SelfTuning;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.deployableAppList.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getDeployedApplicationListTemplateFile());

			return WebLogicDomainComponent.deployableAppList;

		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.SharedLib.getValue())) {

			populatePyFileProvider(fieldConcatenator,
					getSharedLibraryTemplateFile());				

			return WebLogicDomainComponent.SharedLib;
			
		} else if (pluginTemplateSection.getSectionKey().contains(
				WebLogicDomainComponent.orchestration.getValue())) {		
			
			// This branch ignores the suffix, so it also runs when getSectionList passes null;
			// only the first createOrchestrationOfType field counts, and an unmatched value loads
			// no template.
			if (pluginTemplateSection.getFields() != null) {				
				for (DynamicField field : pluginTemplateSection.getFields()) {
					log.debug("   Field Key:     " + field.getFieldKey());
					log.debug("   Field Value:   " + field.getFieldValue());
					
					if(field.getFieldKey().equals("createOrchestrationOfType")) {
				
						if(field.getFieldValue().equals(DOMAIN_ONLY_FIELD_VALUE))
							populateOrchestrationFileProvider(getDomainOnlyOrchestrationTemplateFile());
						
						if(field.getFieldValue().equals(DOMAIN_AND_WIN_NODE_FIELD_VALUE))
						{
							// Makes getConfigurationFiles add the nodeManagerServiceName
							// dictionary entry.
							isNodeManagerSvc = true;
							populateOrchestrationFileProvider(getDomainWinOrchestrationTemplateFile());
						}
						
						if(field.getFieldValue().equals(DOMAIN_AND_LIN_NODE_FIELD_VALUE))
							populateOrchestrationFileProvider(getDomainLinuxOrchestrationTemplateFile());
											
						if(field.getFieldValue().equals(DELETE_AND_RECREATE_FIELD_VALUE))
							populateOrchestrationFileProvider(getDomainRecreateOrchestrationTemplateFile());
						
						break;
					}						 					
				}				
			}
			
			return WebLogicDomainComponent.orchestration;
		} 
		
		// Keys matching no component yield null and append nothing.
		return null;
	}
	
	/**
	 * Replaces orchestrationData with the stream's text; on a read error it logs, closes the
	 * stream and keeps the previous data.
	 */
	private void populateOrchestrationFileProvider(InputStream stream) {
		
		if(log.isDebugEnabled())
			log.debug("populateOrchestrationFileProvider");
		
		String sectionData = null;
		
		try {			
			sectionData = FileServices.streamToString(stream);
			orchestrationData = new StringBuffer(sectionData);
		}
		catch (IOException e) {
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}	

	/**
	 * Maps the pyFile and adds its data into the pyFileData
	 */
	private void populatePyFileProvider(String fieldConcatenator,
			InputStream stream) {

		// Null means the caller only wants the component lookup, and the stream is then not read.
		if (fieldConcatenator == null)
			return;

		String sectionData = null;
		try {

			sectionData = FileServices.streamToString(stream);
			// replaceAll treats "_1" as a regular expression and rewrites every occurrence,
			// including inside longer tokens: with "_3", "x_10" becomes "x_30".
			sectionData = sectionData.replaceAll("_1", fieldConcatenator);

			pyFileData.append(sectionData);

		} catch (IOException e) {

			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);

		}
	}

	/**
	 * Each getter below opens a bundled resource through the class loader; getResourceAsStream
	 * returns null when the resource is absent.
	 */
	public InputStream getTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_domain.py");
	}

	public InputStream getAdminServerSSLTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_adminserverssl.py");
	}

	public InputStream getEnvFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_nd.env");
	}

	public InputStream getClusterTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_cluster.py");
	}

	public InputStream getManagedServerTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_managedserver.py");
	}

	public InputStream getManagedServerSSLTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_managedserverssl.py");
	}

	public InputStream getMachineTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_machine.py");
	}

	public InputStream getJdbcTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_jdbc.py");
	}

	public InputStream getJmsServerTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_jmsserver.py");
	}

	public InputStream getJmsResourceTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_jmsresource.py");
	}

	public InputStream getFilestoreTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_filestore.py");
	}

	public InputStream getJdbcStoreTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_JDBCStore.py");
	}

	public InputStream getSelfTuningTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_selftuning.py");
	}

	public InputStream getDeployedApplicationListTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_deployedapplicationlist.py");
	}

	public InputStream getSharedLibraryTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_sharedlib.py");
	}
	
// Task Orchestration	

	public InputStream getDomainOnlyOrchestrationTemplateFile() {

		// Orchestration templates chosen by the createOrchestrationOfType field in getComponent.
		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_domainonlyorchestration.xml");
	}
	
	public InputStream getDomainWinOrchestrationTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_domainwinorchestration.xml");
	}
	
	public InputStream getDomainLinuxOrchestrationTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_domainlinuxorchestration.xml");
	}
	
	public InputStream getDomainRecreateOrchestrationTemplateFile() {

		return WebLogic11ClusterTemplate.class.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products"
								+ "/oracle/weblogic11/templates/cluster"
								+ "/template_domainrecreateorchestration.xml");
	}
}
