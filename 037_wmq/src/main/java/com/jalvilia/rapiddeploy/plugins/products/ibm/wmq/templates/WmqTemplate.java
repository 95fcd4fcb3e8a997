/*
 * Builds the files a WMQ project template adds to a project, using text templates that subclasses
 * supply as streams. getConfigurationFiles first reloads the base template. It then walks the
 * plugin's sections recursively, and the sections set flags and buffers: they append the create or
 * deploy queue manager templates, pick an orchestration template, read the MQSC root folder and
 * its subfolders, and either remove or fill "@@KEY@@" placeholders for each field. Only after that
 * walk does it decide whether to add an orchestration file, and whether to add one "template.mqsc"
 * per subfolder, to the map it returns. All of this state lives in instance fields that the
 * section handling changes.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.templates;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement
public abstract class WmqTemplate extends AbstractTemplateHandler<String> implements IPluginTemplate {

	private static final long serialVersionUID = 298566003136121814L;
	private static final Log log = LogFactory.getLog(WmqTemplate.class);
	
	/**
	 * The working template text. getConfigurationFiles replaces it with the base template, and the
	 * sections then append to it and remove placeholders from it.
	 */
	private StringBuffer wmqFileData = new StringBuffer();
	private StringBuffer orchestrationData  = new StringBuffer();
	/**
	 * Final and only ever appended to, so each "deployQueueManager" section adds the template MQSC
	 * text again, and getConfigurationFiles does not clear it.
	 */
	private final StringBuffer wmqTemplateMQSCFileData  = new StringBuffer();
	

	/**
	 * Both flags start false and only section handling sets them, so they reflect the sections
	 * seen in the walks run so far.
	 */
	private boolean needsOrchestration = false;
	private boolean createSubFolders = false;
        
        private			String			rootFolder;
        private			String[]		subFolders;

	@Override
	public PluginType getPluginType() {
		return PluginType.template;
	}
	
	@Override
	public void init() {
		super.init();
	}
	
		
	/**
	 * Get all of the configuration files.
	 * 
	 * Return these mapped to the filename they should have in the project.
	 * @throws IOException 
	 */
	@Override
	public Map<File,InputStream> getConfigurationFiles() throws IOException{
            
                // get WmqTemplate file
		wmqFileData = new StringBuffer( FileServices.streamToString( getTemplateFile() ) );
		
                Map<File, InputStream> configuration = new HashMap<File, InputStream>();

	        // Must run before the checks below, because it sets needsOrchestration,
	        // createSubFolders, rootFolder, subFolders and the template MQSC text.
	        pluginDataTranslation();

		final String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(this.getProject());
		
		if (log.isDebugEnabled()) log.debug("needsOrchstration: "+this.needsOrchestration+" Project: "+this.getProject());
		
		// An orchestration file is added only if an enabled orchestration section asked for one
		// and the project has an orchestration path.
		if (this.needsOrchestration && this.getProject() != null
			&& orchestrationFilePath != null) {
			if (log.isDebugEnabled()) log.debug("Adding orchestration file to project.");
			configuration.put(new File(orchestrationFilePath), FileServices
					.stringToStream(this.orchestrationData.toString()));
		}

		final String projectRoot = ProjectFilesHelper.getProjectRoot(this.getProject());
		if (log.isDebugEnabled()) log.debug("createSubFolders: "+this.createSubFolders+" Project: "+this.getProject());
		
		
		if (this.createSubFolders && this.getProject() != null
			&& projectRoot != null) {
			if (log.isDebugEnabled()) log.debug("Adding subfolders to the project.");
			for ( final String subfolder : this.subFolders ) {
                // check if base path exists
                final String MqscRootDirectory = projectRoot + File.separatorChar + "wmq" + File.separatorChar + "mqsc" + File.separatorChar + this.rootFolder + File.separatorChar;
                // If the root directory is missing, a placeholder file is mapped into it so the
                // directory is kept in the file map. The key is the same on every pass, so the map
                // holds only one such entry.
                if (!new File(MqscRootDirectory).isDirectory()) {
                   // add dummy file at base location to prevent rapiddeploy from removing it from filemap
                   configuration.put(new File(MqscRootDirectory + ".mvdummyfile"),
                                     FileServices.stringToStream("DummyFileCreatedByJalviLia"));
                }
               
				// Subfolder names are trimmed, so "a, b" gives ".../QM1/a/template.mqsc" and
				// ".../QM1/b/template.mqsc", and both files get the same template MQSC text.
				final String subFolderAndTemplateFilePath = MqscRootDirectory + subfolder.trim() + File.separatorChar + "template.mqsc";
				log.debug("Adding subfolder and template file: " + subFolderAndTemplateFilePath);
				configuration.put(new File(subFolderAndTemplateFilePath), 
						FileServices.stringToStream(this.wmqTemplateMQSCFileData.toString()));
			}
		}
		
		return configuration;
	}
	
	private void pluginDataTranslation(){
		PluginData pluginData =  super.getPluginData();
		if(log.isDebugEnabled() && (pluginData.getFields() != null)){
			for(final DynamicField field: pluginData.getFields() ){
				log.debug(field.getFieldKey());
				log.debug(field.getFieldValue());
			}
		}

		// Top-level sections start with no concatenator. Subsections inherit the value their
		// parent receives.
		if(pluginData.getSections() != null){
			for(final PluginTemplateSection pluginTemplateSection: pluginData.getSections()){
				final String fieldConcatenator= null;
				handleSection(pluginTemplateSection,fieldConcatenator);
			}
		}
	}
	
	private void handleSection(final PluginTemplateSection pluginTemplateSection, String fieldConcatenator){
		log.debug("=========================================================");
		
		log.debug("Section:         " + pluginTemplateSection.getSectionKey());
		log.debug("Section Header:  " + pluginTemplateSection.getHeader());
		log.debug("Section Parent:  " + pluginTemplateSection.getParentSectionKey());
		log.debug("Section Enabled: " + pluginTemplateSection.isEnabled());
		
		// Returning here also skips every subsection of a disabled section.
		if (pluginTemplateSection.isEnabled() == false) return;
			
		// Disable the createOrchestration field it has no value in the deployment
		// The orchestration processing is based upon the checkbox enabling the section for deployment configuration.
        if(pluginTemplateSection.getSectionKey().contains("deployQueueManager")){
        	populateWmqDeployQmgrFileProvider();
            if(pluginTemplateSection.getFields() != null){
            	for(DynamicField field: pluginTemplateSection.getFields() ){
            		log.debug("   Field Key:     " + field.getFieldKey());
            		log.debug("   Field Value:   " + field.getFieldValue());
            		if(field.getFieldKey().equals("ROOT_FOLDER")){
            			this.rootFolder = field.getFieldValue();
            		}
            		if(field.getFieldKey().equals("FOLDERS_TO_INCLUDE")){
            			// Splits on commas only and leaves the whitespace in place; the names are
            			// trimmed later, when the paths are built.
            			this.subFolders = field.getFieldValue().split(",");
            			this.createSubFolders = true;
            		}
            	}
            }
        }
        
        if(pluginTemplateSection.getSectionKey().contains("QMGR_CREATE_FLAG")){
            populateWmqCreateQmgrFileProvider();
        }
        
        if(pluginTemplateSection.getSectionKey().contains("orchestration")){
        	this.needsOrchestration = true;
          	if(pluginTemplateSection.getFields() != null){
        		for(final DynamicField field: pluginTemplateSection.getFields() ){
            		log.debug("   Field Key:     " + field.getFieldKey());
            		log.debug("   Field Value:   " + field.getFieldValue());
            		// Only the first "createOrchestrationOfType" field is used, because of the
            		// break. "Already Created" turns orchestration off for this section, while the
            		// other three values choose which template is loaded into the orchestration
            		// buffer.
            		if(field.getFieldKey().equals("createOrchestrationOfType")){
	            		if(field.getFieldValue().equals("Already Created")){
	            			this.needsOrchestration = false;
	            		}
	            		if(field.getFieldValue().equals("Create Queue Manager Only")){
	            			this.populateOrchestrationFileProvider(this.getCreateQueueManagerOnlyOrchestrationTemplateFile());
	            		}
	            		if(field.getFieldValue().equals("Deploy to Queue Manager Only")){
	            			this.populateOrchestrationFileProvider(this.getDeployQueueManagerOnlyOrchestrationTemplateFile());
	            		}
	            		if(field.getFieldValue().equals("Create and Deploy to Queue Manager")){
	            			this.populateOrchestrationFileProvider(this.getCreateAndDeployOrchestrationTemplateFile());
	            		}
	            		break;
            		}
            	}
            }
        }
        
		if(pluginTemplateSection.getFields() != null){
			for(final DynamicField field: pluginTemplateSection.getFields() ){

            	log.debug("   Field Key:     " + field.getFieldKey());
            	log.debug("   Field Concat:  " + fieldConcatenator);
            	log.debug("   Field Value:   " + field.getFieldValue());
            	
            	// A value of "null" or "none" in any case, or an empty value, counts as no value,
            	// so that field's placeholder is removed from the working template.
            	if(field.getFieldValue().equalsIgnoreCase("null") || field.getFieldValue().equalsIgnoreCase("none") || field.getFieldValue().isEmpty()){
            		removeEntryFromWmqFile(field.getFieldKey());
            	}
				
            	if(!field.getFieldValue().equalsIgnoreCase("null") && !field.getFieldValue().equalsIgnoreCase("none") && !field.getFieldValue().isEmpty()){
            		// The orchestration type field only chooses a template, so it is not passed on
            		// as dictionary data.
            		if(!field.getFieldKey().equalsIgnoreCase("createOrchestrationOfType")){
            			populateDictionaryData(field.getFieldKey(), field.getFieldValue(), fieldConcatenator);
            		}
            	}
			}
		}
		if(pluginTemplateSection.getSections() !=null){
			for(final PluginTemplateSection pluginTemplateSubSection: pluginTemplateSection.getSections()){
				handleSection(pluginTemplateSubSection,fieldConcatenator);
			}
		}
		fieldConcatenator=null;
	}
	
	private void removeEntryFromWmqFile(final String fieldKey){
		log.debug("   Removing DictionaryEntry   :     @@" + fieldKey+"@@" );
		log.debug("   String To Search :     "+wmqFileData.toString() );
		// Removes only the first occurrence. For key "PORT" the text "@@PORT@@" is 8 characters
		// long, so the range removed runs from start to start + 8, which matches the
		// fieldKey.length() + 4 used below.
		final int start = wmqFileData.indexOf("@@"+fieldKey+"@@");
		// nothing to remove when the placeholder is not in the template
		if (start < 0) return;
    	final int end   = start + fieldKey.length() + 4;
    	wmqFileData = wmqFileData.replace(start, end, "");
    	log.debug("   Updated String   :     "+wmqFileData.toString() );
	}
	
	/**
	 * This method populates the wmqFileData string buffer with the contents of
	 * the create queue manager template file.
	 */
	private void populateWmqCreateQmgrFileProvider() {

		String wmqCrtQmgrData = null;
		try {
			// If reading fails, the error is logged and nothing is appended, so the working
			// template keeps its earlier content.
			wmqCrtQmgrData = FileServices.streamToString(getWmqCreateQmgrFile());
	
	        wmqFileData.append(wmqCrtQmgrData);
        } catch (IOException e) {
	       log.error(e.getMessage(),e);
        }
		
	}

	/**
	 * This method populates the wmqFileData string buffer with the contents of
	 * the deploy queue manager template file, and the template MQSC data with
	 * the contents of the template MQSC file.
	 */
	private void populateWmqDeployQmgrFileProvider() {

		String wmqDeployQmgrData = null;
		String wmqTemplateMQSCData = null;
		try {
			// The deploy template is appended before the MQSC template is read. If the second read
			// fails, the deploy text has already been added but no MQSC text is.
			wmqDeployQmgrData = FileServices.streamToString(getWmqDeployQmgrFile());
	
	        wmqFileData.append(wmqDeployQmgrData);
	        
			wmqTemplateMQSCData = FileServices.streamToString(getWmqTemplateMqscFile());
	
			wmqTemplateMQSCFileData.append(wmqTemplateMQSCData);
        } catch (IOException e) {
	       log.error(e.getMessage(),e);
        }
		
	}
	
	/**
	 * This method replaces the orchestrationData string buffer with the contents of the
	 * given orchestration template stream.
	 */
	private void populateOrchestrationFileProvider(final InputStream stream) {
		if (log.isDebugEnabled()) log.debug("populateOrchestrationFileProvider");
		
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			// The buffer is replaced, not appended to, so the last orchestration template chosen
			// is the one used. If the read fails, the earlier content stays in place.
			orchestrationData = new StringBuffer(sectionData);
		} catch (IOException e) {
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Subclasses supply each template as a stream, and the methods here read each one whole with
	 * FileServices.streamToString.
	 */
	protected abstract InputStream getTemplateFile();
	protected abstract InputStream getWmqCreateQmgrFile();
	protected abstract InputStream getWmqDeployQmgrFile();
	protected abstract InputStream getCreateQueueManagerOnlyOrchestrationTemplateFile();
	protected abstract InputStream getDeployQueueManagerOnlyOrchestrationTemplateFile();
	protected abstract InputStream getCreateAndDeployOrchestrationTemplateFile();
	protected abstract InputStream getWmqTemplateMqscFile();
}
