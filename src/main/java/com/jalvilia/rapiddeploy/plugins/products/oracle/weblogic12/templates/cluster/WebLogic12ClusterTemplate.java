/*
 * Generates a domain script and an orchestration document from the plugin's section tree.
 * getConfigurationFiles resets the shared buffers, loads the base script template, then walks
 * every enabled section depth first. Each section's key picks a fragment resource, which is
 * appended to pyFileData with its "_1" markers renamed to the section's suffix, while copied
 * top-level sections of one type are gathered into a pending list assignment in sectionList. An
 * orchestration section swaps in one of four orchestration templates, and getOrchestrationStream
 * later writes the finished script into the pyArea resource of the deployment task.
 */
package com.jalvilia.rapiddeploy.plugins.products.oracle.weblogic12.templates.cluster;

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
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement
public class WebLogic12ClusterTemplate extends AbstractTemplateHandler<String> implements IPluginTemplate{
	
	private static final Log log = LogFactory.getLog(WebLogic12ClusterTemplate.class);
	
	private static final long serialVersionUID = 5557957693703081784L;
	
	/**
	 * Script being built: it starts as the base template and grows by one fragment per suffixed
	 * section plus each flushed list, and it is reset on every getConfigurationFiles call.
	 */
	private StringBuffer pyFileData             = new StringBuffer();
	/**
	 * Orchestration text. It stays empty unless an orchestration section selects a template; when
	 * one is selected, getOrchestrationStream uses it instead of the project's orchestration file.
	 */
	private StringBuffer orchestrationData      = new StringBuffer();
	/**
	 * Component type of the list held in sectionList; a copied section of another type closes that
	 * list and starts a new one.
	 */
	private WebLogicDomainComponent currentComponent = null;
	private TemplateOrchestrationManager templateOrchestrationManager = null;
	/**
	 * True while sectionList holds entries not yet appended to pyFileData.
	 */
	private boolean needsExport     = false;
	/**
	 * Set only when the Windows node manager orchestration is chosen; getConfigurationFiles does
	 * not reset it or nodeManagerSvcName.
	 */
	private boolean isNodeManagerSvc = false;
	private String nodeManagerSvcName = null;
	/**
	 * Pending list text such as "MachineList = [Machine_1,Machine_2," after a newline; the closing
	 * bracket is added only when the list is flushed.
	 */
	private String  sectionList        = null;
	private static final String WEBLOGIC_DEPLOYMENT_TASK_NAME = "WebLogicDeploymentTask";
	private static final String PY_AREA_RESOURCE_NAME = "pyArea";
	
	/**
	 * Matched with exact, case-sensitive equals against the createOrchestrationOfType field value;
	 * any other value selects no orchestration template.
	 */
	protected static final String DOMAIN_ONLY_FIELD_VALUE                = "Domain Only";
	protected static final String DOMAIN_AND_WIN_NODE_FIELD_VALUE        = "Domain and Windows Node Manager as a service";
	protected static final String DOMAIN_AND_LIN_NODE_FIELD_VALUE        = "Domain and Linux Node Manager";
	protected static final String DELETE_AND_RECREATE_FIELD_VALUE        = "Delete and Recreate Domain";
	
	@Override
	public String getPluginName() {
		return "WebLogic 12 Template";
	}
	
	/**
	 * Creates the manager on first use and reuses the same instance afterwards.
	 */
	public TemplateOrchestrationManager getTemplateOrchestrationManager() {
		if(templateOrchestrationManager == null) {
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
		// Clears the per-run state first, so repeated calls rebuild from the base template instead
		// of appending to the previous script.
		pyFileData = new StringBuffer(FileServices.streamToString(getTemplateFile()));
		orchestrationData = new StringBuffer();
		currentComponent = null;
		sectionList = null;
		needsExport = false;
		Map<File, InputStream> configuration = new HashMap<File, InputStream>();
		// Must run before the steps below: it fills pyFileData and orchestrationData and sets
		// nodeManagerSvcName, which the dictionary entry needs.
		pluginDataTranslation();
		
		if(isNodeManagerSvc){
			if(log.isDebugEnabled())
				log.debug("Setting dictionary for nodeManagerSvcName: " + nodeManagerSvcName);
			
			populateDictionaryData("nodeManagerServiceName", nodeManagerSvcName, null);
		}
		populateEnvironmentData(getEnvFile());
		attachOrchestrationConfig(configuration);
		return configuration;
	}
	@Override
	protected InputStream getOrchestrationStream() throws IOException {
		File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());
		if(log.isDebugEnabled())
			log.debug("Adding orchestration file to project.");
		// Empty means no orchestration template was picked during the section walk, so the
		// project's own orchestration file is read with the platform default charset.
		if(orchestrationData == null || orchestrationData.toString().isEmpty()){
			orchestrationData.setLength(0);
			orchestrationData.append(FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset()));
		}
			
		// Task variables are filled into the buffer before the script is injected, so the
		// injection works on the updated text.
		populateTaskVariables(orchestrationData);
			
		try {
			// Replaces the pyArea resource of the deployment task with the whole generated script.
			orchestrationData = new StringBuffer(getTemplateOrchestrationManager().updateOrchestrationWithNewResourceValue(orchestrationData.toString(), WEBLOGIC_DEPLOYMENT_TASK_NAME,PY_AREA_RESOURCE_NAME, pyFileData.toString()));
		} catch (XMLToObjectException e) {
			// A parse failure is logged and rethrown as IOException with the original as cause, so
			// callers see it through the method's declared exception.
			log.error("PyArea resource value not retrieved correctly");
			log.error(e.getCause());
			log.error(e.getMessage());
			throw new IOException("PyArea resource value not retrieved correctly", e);
		}
		return FileServices.stringToStream(orchestrationData.toString());
	}
	/**
	 * Plugin-level fields are only logged here; only sections drive output. Sections are handled
	 * in list order, which fixes the order of fragments and lists in the script.
	 */
	private void pluginDataTranslation() {
		PluginData pluginData = super.getPluginData();
		if(log.isDebugEnabled() && pluginData.getFields() != null)
			for(DynamicField field: pluginData.getFields()){
				log.debug(field.getFieldKey());
				log.debug(field.getFieldValue());
			}
		
		PluginTemplateSection pluginTemplateSection;
		if(pluginData.getSections() != null) {
			Iterator<PluginTemplateSection> i = pluginData.getSections().iterator();
			
			while (i.hasNext()) {
				pluginTemplateSection = i.next();
				handleSection(pluginTemplateSection,null,null);
			}
			
			// The last copied-type list is never closed by a following section of another type, so
			// it is flushed here; e.g. a pending "ClusterList = [Cluster_1," is appended as
			// "ClusterList = [Cluster_1,]" followed by two newlines.
			if(needsExport) {
				log.debug("Section List: " + sectionList);
				if(sectionList != null) {
					pyFileData.append(sectionList + "]" + newline + newline);
					needsExport = false;
				}
			}
		}
		
	}
	/**
	 * Handles one section and then, recursively, its subsections, depth first. The sectionList
	 * parameter shadows the field of the same name and is only passed down; list building goes
	 * through the field in getSectionList.
	 */
	private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator, String sectionList) {
		log.debug("=========================================================");
		log.debug("Section:        " + pluginTemplateSection.getSectionKey());
		log.debug("Section Header: " + pluginTemplateSection.getHeader());
		log.debug("Section Parent: " + pluginTemplateSection.getParentSectionKey());
		log.debug("Section       : " + pluginTemplateSection.isEnabled());
		// A disabled section is skipped together with all its fields and subsections.
		if(!pluginTemplateSection.isEnabled())
			return;
           
		// Top-level sections get null here and compute their own suffix. Subsections receive the
		// parent's suffix, and a non-null suffix passes through unchanged, so a copy's children
		// use the copy's suffix.
		fieldConcatenator = getFieldConcatenator(pluginTemplateSection, fieldConcatenator);
        
		// Only top-level sections take part in list building.
		if(pluginTemplateSection.getParentSectionKey() == null || pluginTemplateSection.getParentSectionKey().isEmpty())
			getSectionList(pluginTemplateSection, fieldConcatenator);
		
		// Appends this section's fragment using the suffix. With a null suffix nothing is
		// appended, except for admin SSL sections, which always append theirs; for an
		// orchestration section this call also reloads the chosen orchestration template.
		getComponent(pluginTemplateSection, fieldConcatenator);
		
		DynamicField field;
		if(pluginTemplateSection.getFields() != null) {
			Iterator<DynamicField> i = pluginTemplateSection.getFields().iterator();
			
			while (i.hasNext()) {
				field = i.next();
				log.debug("   Field Key:     " + field.getFieldKey());
				log.debug("   Field Concat:  " + fieldConcatenator);
				log.debug("   Field Value:   " + field.getFieldValue());
				// Checked for every field; only the wlsHome key changes state.
				setSvcName(field.getFieldKey(), field.getFieldValue() );
				// Each field goes to the inherited dictionary together with the section suffix,
				// which is null for a plain section.
				populateDictionaryData(field.getFieldKey(), field.getFieldValue(), fieldConcatenator);
			}
		}
		PluginTemplateSection pluginTemplateSubSection;
		if(pluginTemplateSection.getSections() != null) {
			Iterator<PluginTemplateSection> i = pluginTemplateSection.getSections().iterator();
			
			while (i.hasNext()) {
				pluginTemplateSubSection = i.next();
				handleSection(pluginTemplateSubSection, fieldConcatenator, sectionList);
			}
		}
		
		fieldConcatenator = null;
	}
	// Derives the node manager service name from the WebLogic home path
	private void setSvcName(String key, String value) {
		// E.g. /opt/oracle becomes /opt/oracle/wlserver, then _opt_oracle_wlserver, and the
		// leading underscore gets a C prefix: C_opt_oracle_wlserver. C:\Oracle becomes
		// C:_Oracle_wlserver and gets no prefix.
		if(key.equals("wlsHome")){
			nodeManagerSvcName = (value + "/wlserver").replace("/", "_").replace("\\", "_");
			if(nodeManagerSvcName.startsWith("_"))
					nodeManagerSvcName = "C" + nodeManagerSvcName;
			
			if(log.isDebugEnabled())
			log.debug("nodeManagerSvcName: " + nodeManagerSvcName);
		}
	}
	// Suffix for copied sections: the next "_n" after the one in the section key, or "_1" for a first copy
	private String getFieldConcatenator(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		// A non-null inherited suffix is kept as is. Otherwise a key containing an underscore
		// number yields the incremented suffix, a copied section without one yields _1, and any
		// other section yields null, which suppresses its fragment.
		if(fieldConcatenator == null) {
            if(StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
            	fieldConcatenator = StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
    			fieldConcatenator = StringUtils.incrementLastNumeric(fieldConcatenator);
            } else
            if(pluginTemplateSection.isCopy())
            	fieldConcatenator = "_1";
		}
		
		return fieldConcatenator;
	}
	// Builds the python list of copied components of the same type, flushing it when the type changes
	private void getSectionList(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		// A null suffix keeps getComponent from appending a fragment here; only the component type
		// is wanted. Admin SSL is resolved without getComponent, which always writes its fragment.
		WebLogicDomainComponent webLogicDomainComponent = pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.adminServiceSsl.toString()) ? WebLogicDomainComponent.adminServiceSsl : getComponent(pluginTemplateSection, null);
		
		// A non-copy top-level section closes any pending list but leaves currentComponent and
		// sectionList as they are.
		if(!pluginTemplateSection.isCopy()){
			if(sectionList != null && needsExport){
				pyFileData.append(sectionList + "]" + newline + newline);
				needsExport = false;
			}
			return;
		}
		
		// Trace for top-level copies Machine _1, Machine _2 and Cluster _1: the first starts
		// "MachineList = [Machine_1,", the second extends it to "MachineList =
		// [Machine_1,Machine_2,", and the Cluster copy appends the closed Machine list to
		// pyFileData and starts "ClusterList = [Cluster_1,".
		if(currentComponent == null){
			currentComponent = webLogicDomainComponent;
			sectionList = newline + webLogicDomainComponent.getValue() + " = [" + webLogicDomainComponent + fieldConcatenator + ",";
			needsExport = true;
		} else {
			// Types are compared by constant name; the same type as the pending list just adds
			// another element.
			if(webLogicDomainComponent.toString().equals(currentComponent.toString())) {
				sectionList = sectionList + webLogicDomainComponent + fieldConcatenator + ",";
				needsExport = true;
			} else {
				log.debug("Section List: " + sectionList);
				if(sectionList != null){
					pyFileData.append(sectionList + "]" + newline + newline);
					needsExport = false;
				}
				currentComponent = webLogicDomainComponent;
				sectionList = newline + webLogicDomainComponent.getValue() + " = [" + webLogicDomainComponent + fieldConcatenator + ",";
				needsExport = true;
			}
		}
		
		
	}
	/**
	 * Matches the section key by substring against each component value in the order below, so the
	 * first match wins. The matched fragment goes to pyFileData and the component type is
	 * returned, or null when nothing matches.
	 */
	private WebLogicDomainComponent getComponent(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.adminServiceSsl.toString())) {
			// The empty suffix means the admin SSL fragment is always appended, with every "_1" in
			// it removed.
			populatePyFileProvider(new String() , getAdminServerSSLTemplateFile());
			return WebLogicDomainComponent.adminServiceSsl;
			
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.Machine.getValue())) {
			populatePyFileProvider(fieldConcatenator, getMachineTemplateFile());
			return WebLogicDomainComponent.Machine;
		}
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.Cluster.getValue())) {
			populatePyFileProvider(fieldConcatenator, getClusterTemplateFile());
			return WebLogicDomainComponent.Cluster;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.ManagedServer.getValue())) {
			populatePyFileProvider(fieldConcatenator, getManagedServerTemplateFile());
			return WebLogicDomainComponent.ManagedServer;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.ManagedServerSSL.getValue())) {
			populatePyFileProvider(fieldConcatenator, getManagedServerSSLTemplateFile());
			return WebLogicDomainComponent.ManagedServerSSL;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.JDBCSystemResource.getValue())) {
			populatePyFileProvider(fieldConcatenator, getJdbcTemplateFile());
			return WebLogicDomainComponent.JDBCSystemResource;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.JMSSystemResource.getValue())) {
			populatePyFileProvider(fieldConcatenator, getJmsResourceTemplateFile());
			return WebLogicDomainComponent.JMSSystemResource;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.JMSServer.getValue())) {
			populatePyFileProvider(fieldConcatenator, getJmsServerTemplateFile());
			return WebLogicDomainComponent.JMSServer;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.FileStore.getValue())) {
			populatePyFileProvider(fieldConcatenator, getFilestoreTemplateFile());
			return WebLogicDomainComponent.FileStore;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.JDBCStore.getValue())) {
			populatePyFileProvider(fieldConcatenator, getJdbcStoreTemplateFile());
			return WebLogicDomainComponent.JDBCStore;
		} else
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.SelfTuning.getValue())) {
			populatePyFileProvider(fieldConcatenator, getSelfTuningTemplateFile());
			return WebLogicDomainComponent.SelfTuning;
		} else 
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.deployableAppList.getValue())) {
			populatePyFileProvider(fieldConcatenator, getDeployedApplicationListTemplateFile());
			return WebLogicDomainComponent.deployableAppList;
		} else 
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.SharedLib.getValue())) {
			populatePyFileProvider(fieldConcatenator, getSharedLibraryTemplateFile());
			return WebLogicDomainComponent.SharedLib;
		} else 
		if (pluginTemplateSection.getSectionKey().contains(WebLogicDomainComponent.orchestration.getValue())) {
			// Looks for the first createOrchestrationOfType field; its value picks the
			// orchestration template and the break stops at that field. A value matching none of
			// the four leaves orchestrationData unchanged.
			if(pluginTemplateSection.getFields() != null){
				DynamicField field;
				Iterator<DynamicField> i = pluginTemplateSection.getFields().iterator();
				while (i.hasNext()) { 
					field = i.next();
					log.debug("   Field Key:     " + field.getFieldKey());
					log.debug("   Field Value:   " + field.getFieldValue());
					if(field.getFieldKey().equals("createOrchestrationOfType")){
						if(field.getFieldValue().equals(DOMAIN_ONLY_FIELD_VALUE)){
							populateOrchestrationFileProvider(getDomainOnlyOrchestrationTemplateFile());
						}
						if(field.getFieldValue().equals(DOMAIN_AND_WIN_NODE_FIELD_VALUE)){
							// Only this choice sets the flag that later adds
							// nodeManagerServiceName to the dictionary.
							isNodeManagerSvc = true;
							populateOrchestrationFileProvider(getDomainWinOrchestrationTemplateFile());
						}
						if(field.getFieldValue().equals(DOMAIN_AND_LIN_NODE_FIELD_VALUE)){
							populateOrchestrationFileProvider(getDomainLinuxOrchestrationTemplateFile());
						}
						if(field.getFieldValue().equals(DELETE_AND_RECREATE_FIELD_VALUE)){
							populateOrchestrationFileProvider(getDomainRecreateOrchestrationTemplateFile());
						}
						break;
					}
				}
			}
			return WebLogicDomainComponent.orchestration;
		} else
		return null;
	}
	/**
	 * Replaces the whole orchestration text rather than appending to it; on a read failure the
	 * error is logged and the previous text stays.
	 */
	private void populateOrchestrationFileProvider(InputStream stream) {
		if(log.isDebugEnabled())
			log.debug("populateOrchestrationFileProvider");
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			orchestrationData = new StringBuffer(sectionData);
		} catch (IOException e) {
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}
	private void populatePyFileProvider(String fieldConcatenator, InputStream stream) {
		// A null suffix means the section adds no fragment, and the stream is then not read.
		if(fieldConcatenator == null)
			return;
		
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			// replaceAll treats "_1" as a regex and the suffix as a replacement string. Every
			// occurrence is renamed, also inside longer text; e.g. with suffix _3, Server_1
			// becomes Server_3 and Server_10 becomes Server_30.
			sectionData = sectionData.replaceAll("_1", fieldConcatenator);
			pyFileData.append(sectionData);
		} catch (IOException e) {
			// On a read failure the fragment is skipped and the build continues.
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Each getter returns a fresh stream for a classpath resource in this package's directory, or
	 * null if the resource is absent.
	 */
	public InputStream getTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_domain.py");
	}
	public InputStream getAdminServerSSLTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_adminserverssl.py");
	}
	public InputStream getEnvFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_nd.env");
	}
	public InputStream getClusterTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_cluster.py");
	}
	public InputStream getManagedServerTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_managedserver.py");
	}
	public InputStream getManagedServerSSLTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_managedserverssl.py");
	}
	public InputStream getMachineTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_machine.py");
	}
	public InputStream getJdbcTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_jdbc.py");
	}
	public InputStream getJmsServerTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_jmsserver.py");
	}
	public InputStream getJmsResourceTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_jmsresource.py");
	}
	public InputStream getFilestoreTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_filestore.py");
	}
	public InputStream getJdbcStoreTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_JDBCStore.py");
	}
	public InputStream getSelfTuningTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_selftuning.py");
	}
	public InputStream getDeployedApplicationListTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_deployedapplicationlist.py");
	}
	public InputStream getSharedLibraryTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_sharedlib.py");
	}
	public InputStream getDomainOnlyOrchestrationTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_domainonlyorchestration.xml");
	}
	public InputStream getDomainWinOrchestrationTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_domainwinorchestration.xml");
	}
	public InputStream getDomainLinuxOrchestrationTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_domainlinuxorchestration.xml");
	}
	public InputStream getDomainRecreateOrchestrationTemplateFile() {
		return WebLogic12ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/cluster/template_domainrecreateorchestration.xml");
	}
	
	
}
