/*
 * Turns the plugin's section tree into project configuration files, here at most one orchestration
 * file. getConfigurationFiles first walks every top-level section through pluginDataTranslation
 * and handleSection, which recurse into enabled subsections, pass each field to
 * populateDictionaryData with a suffix from getFieldConcatenator, and let getComponent classify
 * the section. Classifying an orchestration section is what sets needsOrchestration and loads the
 * bundled template into orchestrationData, so the walk must finish before the map is built. The
 * fields currentComponent, sectionList and needsOrchestration carry state across sections and are
 * not reset between calls.
 */
package com.jalvilia.rapiddeploy.plugins.products.generic.scripts.templates.helloworld;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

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
public class HelloWorldTemplate extends AbstractTemplateHandler<String> implements
		IPluginTemplate {
	
	private static final long serialVersionUID = 6281558160424899468L;
	private static final Log log = LogFactory.getLog(HelloWorldTemplate.class);
	
	/**
	 * Holds the orchestration file body; starts empty and is replaced wholesale when an
	 * orchestration section asks for Create.
	 */
	private StringBuffer orchestrationData = new StringBuffer();
	
	/**
	 * currentComponent and sectionList track the run of consecutive copy sections of one component
	 * type; the list grows with each copy of the same type and restarts when the type changes.
	 */
	private HelloWorldComponent currentComponent = null;
	/**
	 * Set only from the createOrchestrationOfType field of an orchestration section; gates whether
	 * getConfigurationFiles emits the orchestration file.
	 */
	private boolean needsOrchestration = false;
	private String sectionList = null;
		
	@Override
	public String getPluginName() {
		return "Hello World Template";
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
	
	/**
	 * Returns an empty map unless an orchestration section chose Create, a project is set and its
	 * orchestration path resolves; then the single entry maps that path to a stream of
	 * orchestrationData.
	 */
	public Map<File, InputStream> getConfigurationFiles() throws IOException {
		
		Map<File, InputStream> configuration = new HashMap<File, InputStream>();
		// Must run first, since the walk sets needsOrchestration and fills orchestrationData,
		// which are read below.
		pluginDataTranslation();
		
		String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(getProject());
		if (log.isDebugEnabled()) {
			log.debug("needsOrchstration: " + needsOrchestration + " Project: " + getProject()); 
		}
        if (needsOrchestration && getProject() != null && orchestrationFilePath != null) {
        	if (log.isDebugEnabled()) {log.debug("Adding orchestration file to project.");}
        	configuration.put( 	new File(orchestrationFilePath),
				        		FileServices.stringToStream(orchestrationData.toString()));
        	
        }
        
        return configuration;
	}
	
	private void pluginDataTranslation() {
		PluginData pluginData = super.getPluginData();
		
		if (log.isDebugEnabled() && pluginData.getFields() != null) {
			for (DynamicField field: pluginData.getFields()) {
				log.debug(field.getFieldKey());
				log.debug(field.getFieldValue());
			}
		}
		
		if (pluginData.getSections() != null) {
			// Top-level sections start with no suffix, so each derives its own, while their
			// subsections inherit it.
			for (PluginTemplateSection pluginTemplateSection: pluginData.getSections()) {
				handleSection(pluginTemplateSection, null, null);
			}
		}
		
	}

	/**
	 * The sectionList parameter shadows the field of the same name and is only passed down
	 * unchanged; the field is what getSectionList updates.
	 */
	private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator, String sectionList) {
		log.debug("=========================================================");
		log.debug("Section:        " + pluginTemplateSection.getSectionKey());
		log.debug("Section Header: " + pluginTemplateSection.getHeader());
		log.debug("Section Parent: " + pluginTemplateSection.getParentSectionKey());
		log.debug("Section       : " + pluginTemplateSection.isEnabled());
		
		//Short Circuit
		if (!pluginTemplateSection.isEnabled()) {
			return;
		}
		
		fieldConcatenator = getFieldConcatenator(pluginTemplateSection, fieldConcatenator);
		getSectionList(pluginTemplateSection, fieldConcatenator);
		// Called for its side effects: for an orchestration section it may load the template and
		// set needsOrchestration, and getSectionList has already called it once for the same
		// section.
		getComponent(pluginTemplateSection, fieldConcatenator);
		
		if (pluginTemplateSection.getFields() != null) {
			for (DynamicField field: pluginTemplateSection.getFields()) {
				log.debug("   Field Key:     >" + field.getFieldKey() + "<");
				log.debug("   Field Concat:  >" + fieldConcatenator + "<");
				log.debug("   Field Value:   >" + field.getFieldValue() + "<");
				
				// Each field goes into the inherited dictionary with the section's suffix, which
				// is null when the section has none.
				populateDictionaryData( field.getFieldKey(), field.getFieldValue(), fieldConcatenator );
			}
		}
		
		if (pluginTemplateSection.getSections() != null) {
			for (PluginTemplateSection pluginTemplateSubSection: pluginTemplateSection.getSections()) {
				handleSection(pluginTemplateSubSection, fieldConcatenator, sectionList);
			}
		}
		
		fieldConcatenator = null;
	}

	/**
	 * An inherited suffix always wins. Otherwise a key with an underscore-numeric ending yields
	 * that ending passed through incrementLastNumeric, a copied section without one gets "_1", and
	 * anything else stays null.
	 */
	private String getFieldConcatenator(
			PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		if (fieldConcatenator == null) {
			if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
				fieldConcatenator = StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
			    fieldConcatenator = StringUtils.incrementLastNumeric(fieldConcatenator);
			}
			else if (pluginTemplateSection.isCopy()) {
				fieldConcatenator = "_1";
			}
		}
		return fieldConcatenator;
	}

	/**
	 * Only copy sections extend the list. The first copy, or one whose component differs from
	 * currentComponent, starts a new list: newline, component value, " = [", component, suffix and
	 * a comma; a copy of the same component appends component, suffix and a comma.
	 */
	private void getSectionList(
			PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		HelloWorldComponent helloWorldComponent = getComponent(pluginTemplateSection, null);
		if (!pluginTemplateSection.isCopy()) {
			return;
		}
		
		if (currentComponent == null) {
			currentComponent = helloWorldComponent;
			sectionList = newline + helloWorldComponent.getValue() + " = [" + helloWorldComponent + fieldConcatenator + ",";
		} else {
			// Components are compared by their string form.
			if (helloWorldComponent.toString().equals(currentComponent.toString())) {
				sectionList += helloWorldComponent + fieldConcatenator +  ",";
			} else {
				log.debug("Section List: " + sectionList);
				if (sectionList != null) {
				}
				currentComponent = helloWorldComponent;
				sectionList = newline + helloWorldComponent.getValue() + " = [" + helloWorldComponent + fieldConcatenator +  ",";
			}
		}
	}

	/**
	 * Classifies by substring of the section key, testing Detail, then Variable, then
	 * orchestration, so the first match wins; returns null when none matches. The
	 * fieldConcatenator argument is not read.
	 */
	private HelloWorldComponent getComponent(
			PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		if (pluginTemplateSection.getSectionKey().contains(HelloWorldComponent.Detail.toString())) {
			return HelloWorldComponent.Detail;
		}

		if (pluginTemplateSection.getSectionKey().contains(HelloWorldComponent.Variable.toString())) {
			return HelloWorldComponent.Variable;
		}

		if (pluginTemplateSection.getSectionKey().contains(HelloWorldComponent.orchestration.toString())) {
			if (pluginTemplateSection.getFields() != null) {
				for (DynamicField field: pluginTemplateSection.getFields()) {
					log.debug("   Field Key:     " + field.getFieldKey());
					log.debug("   Field Value:   " + field.getFieldValue());
					
					// Only the first createOrchestrationOfType field counts; values other than the
					// two below leave needsOrchestration as it was.
					if (field.getFieldKey().equals("createOrchestrationOfType")) {
						if (field.getFieldValue().equals("Already Created")) {
							needsOrchestration = false;
						}
						
						if (field.getFieldValue().equals("Create")) {
							populateOrchestrationFileProvider( getCopyAndRunOrchestrationTemplateFile() );
							needsOrchestration = true;
						}
						
						break;
					}
				}
			}
			return HelloWorldComponent.orchestration;
		}
		
		return null;
	}
	
	/**
	 * Replaces orchestrationData with the stream's full text; on an IOException the stream is
	 * closed, the error logged and the previous buffer kept.
	 */
	private void populateOrchestrationFileProvider(InputStream stream) {
		if (log.isDebugEnabled()) {
			log.debug( "populateOrchestrationFileProvider");
		}
		
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			orchestrationData = new StringBuffer(sectionData);	
		} catch (IOException e) {
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Loads the bundled template from the classpath through the class loader, which yields null if
	 * the resource is absent; the caller reads it into orchestrationData.
	 */
	public InputStream getCopyAndRunOrchestrationTemplateFile() {
		return HelloWorldTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/generic/scripts/templates/helloworld/template_orchestration.xml"
				);
	}

}
