/*
 * Assembles orchestration XML for the scripts plugin from the plugin data's template sections and
 * bundled classpath fragments. getConfigurationFiles first walks the sections recursively: each
 * Detail section with a field suffix appends a script-copy fragment numbered from taskNumber, an
 * orchestration section choosing Copy and Run replaces the buffer with a full template, field
 * values go to dictionary or environment data, and a finalisation fragment is appended last.
 * getOrchestrationStream then returns that buffer, or the project's own orchestration file when
 * Copy and Run was not chosen, after task variables are filled in. orchestrationData, taskNumber
 * and needsOrchestration are instance state shared across these steps, so translation has to run
 * before the stream is read.
 */
package com.jalvilia.rapiddeploy.plugins.products.generic.scripts.templates;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *****************************************************************************
 * This plugin uses the ProjectFilesHelper to get the orchestration XML
 * config file of the current project and builds the orchestration data from
 * the template sections and fields.
 *****************************************************************************
 */

@XmlRootElement()
public class ScriptsTemplate extends AbstractTemplateHandler<String> implements IPluginTemplate {
	
	private static final long serialVersionUID = 7289841272078203307L;
	private static final Log log = LogFactory.getLog(ScriptsTemplate.class);
	
	/**
	 * Orchestration XML built during translation: Detail copies and the finalisation fragment
	 * append to it, while the copy-and-run template replaces it entirely.
	 */
	private StringBuffer orchestrationData = new StringBuffer();
	private ScriptsComponent currentComponent = null;
	/**
	 * Becomes true only after an orchestration section picks "Copy and Run"; while false,
	 * getOrchestrationStream discards the assembled buffer and uses the project's file instead.
	 */
	private boolean needsOrchestration = false;
	private String sectionList=null;
	/**
	 * Next task number to write into a fragment; it starts at 2 and is never reset, so another
	 * translation on the same instance continues from the last number used.
	 */
	private Integer taskNumber = 2;
	
	
	public ScriptsTemplate() {
		super();
	}

	
	/* ********************************************************************** *
	/**************************************************************************
	 *  get name of the plugin
	 **************************************************************************/	
	@Override
	public String getPluginName() {
		return "Scripts Template";
	}	
	


	/**************************************************************************
	 *  get type of the plugin
	 **************************************************************************/	
	@Override
	public PluginType getPluginType() {
		return PluginType.template;
	}



	/* ********************************************************************** *
	/**************************************************************************
	 *  get plugin version
	 **************************************************************************/	
	public String getPluginVersion() {
		return "5.1.0";
	}

	
	@Override
	public void init(){
		log.debug("init no project");
		super.init();
	}
	

	/**************************************************************************
	 *  Get configuration files
	 * @throws IOException 
	 **************************************************************************/	
	@Override
	public Map<File, InputStream> getConfigurationFiles() throws IOException{
		// Translation runs first so orchestrationData and needsOrchestration are set before
		// attachOrchestrationConfig adds to the map; each call returns a fresh map.
		Map<File, InputStream> configuration = new HashMap<File, InputStream>();
		pluginDataTranslation();
		attachOrchestrationConfig(configuration);
		
		return configuration;
	}
	
	
	/**************************************************************************
	 *  the project's orchestration config file, adding in the customisation
	 **************************************************************************/
	@Override
	protected InputStream getOrchestrationStream() throws IOException{
		
		if(log.isDebugEnabled()){
			log.debug("needsOrchestration: " +needsOrchestration + " Project: " +getProject().getName());			
		}				
		File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());

		if(log.isDebugEnabled()){
			log.debug("Adding orchestration file to project.");			
		}
		
		// Without copy-and-run, the buffer is cleared and reloaded from the project's file in the
		// platform default charset, so fragments appended during translation are dropped.
		if(!needsOrchestration) {
			orchestrationData.setLength(0);  /*reset the orchestrationData*/
			orchestrationData.append(FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset()));
		}

		// Task variables are applied to whichever text ended up in the buffer before it is
		// returned as a stream.
		populateTaskVariables(orchestrationData);
			
		return FileServices.stringToStream(orchestrationData.toString());
	}
	
	
	/* ********************************************************************** *
	/**************************************************************************
	 * Translates the plugin data sections into orchestration data
	 **************************************************************************/
	private void pluginDataTranslation(){
		
		PluginData pluginData = super.getPluginData();
		if(log.isDebugEnabled() && (pluginData.getFields()!=null)) {
			for(DynamicField field : pluginData.getFields()) {
				log.debug(field.getFieldKey());
				log.debug(field.getFieldValue());
			}
		}
				
		InputStream stream = null;
		
		// Top-level sections start with no inherited suffix; the finalisation fragment is appended
		// after all sections, so it takes the taskNumber left by the last Detail copy.
		if(pluginData.getSections() != null) {
			for(PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {				
				handleSection(pluginTemplateSection, null, null);					
			}
		}
		
		stream = getOrchestrationFinalisationTemplateFile();
		populateOrchestrationFinalisationProvider(stream);
	}
	


	/* ********************************************************************** *
	/**************************************************************************
	 * Recursive method to parse the fields, sections and sub sections for 
	 * properties files.
	 **************************************************************************/
	private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator, String sectionList){
		
		log.debug("=========================================================");
		log.debug("Section:        "+ pluginTemplateSection.getSectionKey());
		log.debug("Section Header: "+ pluginTemplateSection.getHeader());
		log.debug("Section Parent: "+ pluginTemplateSection.getParentSectionKey());
		log.debug("Section       : "+ pluginTemplateSection.isEnabled());
		
		// A disabled section skips its fields and every one of its subsections.
		if(!pluginTemplateSection.isEnabled()) {
			return;
		}
		
		// getSectionList evaluates the component with a null suffix, which appends no Detail
		// fragment, so only the getComponent call on the next line adds one, using the suffix
		// resolved here.
		fieldConcatenator = getFieldConcatenator(pluginTemplateSection, fieldConcatenator);
		getSectionList(pluginTemplateSection, fieldConcatenator);
		getComponent(pluginTemplateSection, fieldConcatenator);
		
		if(pluginTemplateSection.getFields() != null) {
			for(DynamicField field : pluginTemplateSection.getFields()) {
				log.debug("   Field Key:     >"+field.getFieldKey() + "<");
				log.debug("   Field Concat:  >"+fieldConcatenator + "<");
				log.debug("   Field Value:   >"+field.getFieldValue() + "<");				
				// Any field whose key contains the Variable component's name is treated as a comma
				// list of environment variables; every other field goes to the dictionary with the
				// section's suffix.
				if(field.getFieldKey().contains(ScriptsComponent.Variable.toString())){
					log.debug("   Component:   >"+ScriptsComponent.Variable.toString() + "<");
					populateEnvironmentData(parseEnvironmentVariables(field.getFieldValue()), fieldConcatenator);
				}
				else{
					populateDictionaryData(field.getFieldKey(),
							field.getFieldValue(), fieldConcatenator);
				}				
			}
		}
		
		if(pluginTemplateSection.getSections() != null) {
			for(PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection.getSections()) {
				// Subsections inherit the parent's suffix, so fields inside a suffixed section
				// reuse it instead of deriving their own.
				handleSection(pluginTemplateSubSection, fieldConcatenator, sectionList);	
			}
		}
		
		fieldConcatenator = null;
	}
	
	
	/* ********************************************************************** *
	/**************************************************************************
	 * Turns a comma separated list of variables into one variable per line
	 **************************************************************************/
	private String parseEnvironmentVariables(String data){
		if(log.isDebugEnabled()){
			log.debug("populateEnvironmentData for: " + data);		
		}
		
		StringBuffer variablesData = new StringBuffer();
		
		if(StringUtils.isNotBlank(data)){
			String[] variables = data.split(",");
			
			if(variables !=null){
				for(String variable:variables){
					variablesData.append(variable.trim()).append(OsUtils.getLineSep());
				}
			}
			
		}
		
		return variablesData.toString();
	}

	

	/* ********************************************************************** *
	/**************************************************************************
	 * Works out the suffix used for the fields of a copied section
	 **************************************************************************/
	private String getFieldConcatenator(PluginTemplateSection pluginTemplateSection, String fieldConcatenator){
		
		// Only a section without an inherited suffix derives one. A key accepted by
		// containsUnderscoreNumeric takes the incremented value from the two helpers; otherwise a
		// copied section gets "_1", and a plain section keeps null, so no Detail fragment is
		// appended for it.
		if(fieldConcatenator == null) {
			
			if(com.jalvilia.rapiddeploy.utilities.lang.StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
				fieldConcatenator = com.jalvilia.rapiddeploy.utilities.lang.StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
				fieldConcatenator = com.jalvilia.rapiddeploy.utilities.lang.StringUtils.incrementLastNumeric(fieldConcatenator);
			} else if(pluginTemplateSection.isCopy()) {
				fieldConcatenator = "_1";
			}		
		}
		
		return fieldConcatenator;
	}

	/**
	 * For copied sections, consecutive copies of the same component are gathered into one list
	 * such as newline + value + " = [" + component + suffix + ","; a change of component only logs
	 * the old list and starts a new one.
	 */
	private void getSectionList(PluginTemplateSection pluginTemplateSection,
			String fieldConcatenator) {

		ScriptsComponent scriptsComponent = getComponent(pluginTemplateSection, null);
		
		if(!pluginTemplateSection.isCopy()){
			return;
		}		
		if(currentComponent == null){					
			currentComponent = scriptsComponent;
			sectionList = newline + scriptsComponent.getValue() + " = [" +  scriptsComponent + fieldConcatenator + ",";
			return;
		}		
		
		if(scriptsComponent.toString().equals(currentComponent.toString())){
			sectionList = sectionList + scriptsComponent + fieldConcatenator + ",";
		} else {			
			log.debug("Section List: " + sectionList);			
			if(sectionList != null){
				
			}
			currentComponent = scriptsComponent;
			sectionList = newline + scriptsComponent.getValue() + " = [" +  scriptsComponent + fieldConcatenator + ",";
		}
	}

	
	/* ********************************************************************** *
	/**************************************************************************
	 * Appends the script task fragment with task numbers and field suffix
	 * filled in
	 **************************************************************************/
	private void populatePartOrchestrationFileProvider(String fieldConcatenator, InputStream stream){
		// A null suffix means the section gets no numbered fragment.
		if(fieldConcatenator == null){
			return;
		}
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			
			// Example: with taskNumber at 2, the first two "taskNumber" tokens become 2 and 3 and
			// the counter moves to 4; then every "_1" becomes the suffix, such as "_2", so the
			// fragment's fields refer to that copy.
			sectionData = sectionData.replaceFirst("taskNumber", taskNumber.toString());
			taskNumber++;
			sectionData = sectionData.replaceFirst("taskNumber", taskNumber.toString());
			taskNumber++;
			sectionData = sectionData.replaceAll("_1", fieldConcatenator);
			orchestrationData.append(sectionData);
			
		} catch (IOException e) {
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}

	
	private void populateOrchestrationFinalisationProvider(InputStream stream){
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			// The finalisation fragment takes the current number without advancing it: after two
			// Detail copies starting at 2 (tasks 2 to 5), it becomes task 6.
			sectionData = sectionData.replaceFirst("taskNumber", taskNumber.toString());			
			orchestrationData.append(sectionData);
			
		} catch (IOException e) {
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}
	

	private ScriptsComponent getComponent(PluginTemplateSection pluginTemplateSection, String fieldConcatenator){
			
		InputStream stream = null;
		// Components are matched by substring of the section key, checked in the order Detail,
		// Variable, orchestration; the first match wins, and an unmatched key returns null.
		if(pluginTemplateSection.getSectionKey().contains(ScriptsComponent.Detail.toString())){
			stream = getPartOrchestrationTemplateFile();
			populatePartOrchestrationFileProvider(fieldConcatenator, stream);
			return ScriptsComponent.Detail;
			
		} else if(pluginTemplateSection.getSectionKey().contains(ScriptsComponent.Variable.toString())){
			return ScriptsComponent.Variable;		
			
		} else if(pluginTemplateSection.getSectionKey().contains(ScriptsComponent.orchestration.toString())){
			
			if(pluginTemplateSection.getFields() != null) {					
				for(DynamicField field : pluginTemplateSection.getFields()) {
					log.debug("   Field Key:     " + field.getFieldKey());
					log.debug("   Field Value:   " + field.getFieldValue());
					
					// Only the first createOrchestrationOfType field counts: "Already Created"
					// clears the flag, "Copy and Run" loads the template and sets it, and any
					// other value leaves both unchanged.
					if(field.getFieldKey().equals("createOrchestrationOfType")) {						
						if(field.getFieldValue().equals("Already Created")) {
							needsOrchestration = false;
						}
						if(field.getFieldValue().equals("Copy and Run")) {							
							stream = getCopyAndRunOrchestrationTemplateFile();
							populateOrchestrationFileProvider(stream);
							needsOrchestration = true;
						}						
						break;
					}
				}	
			}
			
			return ScriptsComponent.orchestration; 
		}
		
		return null;		
	}
	
	
	private void populateOrchestrationFileProvider(InputStream stream){
		if(log.isDebugEnabled()){
			log.debug("populateOrchestrationFileProvider");		
		}
		
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			// The buffer is replaced, not appended to, so fragments added by earlier Detail
			// sections are lost; an orchestration section has to come before them for their tasks
			// to remain.
			orchestrationData = new StringBuffer(sectionData);
		} catch (IOException e) {						
			IOUtils.closeQuietly(stream);						
			log.error(e.getMessage(), e);
		}				
	}

	
	
	/**
	 * Fragments are loaded from the classpath through the class loader, which returns null when a
	 * resource is missing.
	 */
	public InputStream getCopyAndRunOrchestrationTemplateFile() {
		return ScriptsTemplate.class.getClassLoader()
				.getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/generic/scripts/templates/template_orchestration.xmlfrag");
	}

	public InputStream getPartOrchestrationTemplateFile() {		
		return ScriptsTemplate.class.getClassLoader()
				.getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/generic/scripts/templates/template_script_copy.xmlfrag");
	}

	public InputStream getOrchestrationFinalisationTemplateFile() {
		return ScriptsTemplate.class.getClassLoader()
				.getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/generic/scripts/templates/template_finalisation.xmlfrag");
	}

}
