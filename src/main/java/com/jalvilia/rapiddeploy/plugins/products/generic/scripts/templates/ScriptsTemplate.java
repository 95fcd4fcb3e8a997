/*
 * Builds the orchestration document for the scripts plugin from the plugin's section data and
 * returns it as configuration. getConfigurationFiles first walks every enabled section
 * recursively: Detail sections with a copy suffix append a copy fragment stamped with two task
 * numbers and that suffix, Variable fields become line-per-variable environment data, other fields
 * go to the dictionary, and an orchestration section set to Copy and Run swaps in a base template.
 * A finalisation fragment is then appended. The fields orchestrationData, taskNumber,
 * needsOrchestration, currentComponent and sectionList carry state across these calls;
 * getOrchestrationStream uses the built buffer only when Copy and Run was chosen, otherwise the
 * project's orchestration file.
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

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the scripts plugin template.
 */
@XmlRootElement
public class ScriptsTemplate extends AbstractTemplateHandler<String> implements IPluginTemplate {

	private static final long serialVersionUID = 7289841272078203307L;
	private static final Log log = LogFactory.getLog(ScriptsTemplate.class);

	/**
	 * Accumulates orchestration XML during the walk; Copy and Run replaces it with a new buffer,
	 * and getOrchestrationStream may overwrite it with the project's file.
	 */
	private StringBuffer orchestrationData = new StringBuffer();
	/**
	 * Component of the last copied section; a copy of a different component starts a new
	 * sectionList.
	 */
	private ScriptsComponent currentComponent = null;
	/**
	 * Set true only by an orchestration section choosing Copy and Run, and back to false by
	 * Already Created.
	 */
	private boolean needsOrchestration = false;
	private String sectionList = null;
	/**
	 * Next number for a taskNumber placeholder, starting at 2; each Detail fragment takes two,
	 * e.g. 2 and 3 then 4 and 5, and finalisation then takes 6 without advancing it.
	 */
	private Integer taskNumber = 2;


	public String getPluginName() {
		return "Scripts Template";
	}

	public PluginType getPluginType() {
		return PluginType.template;
	}

	public String getPluginVersion() {
		return "5.2.0";
	}

	@Override
	public void init() {
		log.debug("init no project");
		super.init();
	}

	/**
	 * pluginDataTranslation runs first because it fills the shared buffer and flags before the
	 * orchestration configuration is attached.
	 */
	public Map<File, InputStream> getConfigurationFiles() throws IOException {

		Map<File, InputStream> configuration = new HashMap<File, InputStream>();

		pluginDataTranslation();

		// Provide orchestration file
		attachOrchestrationConfig(configuration);

		return configuration;

	}

	protected InputStream getOrchestrationStream() throws IOException {

		if (log.isDebugEnabled()) {
			log.debug("needsOrchestration: " + needsOrchestration + " Project: " + getProject().getName());
		}

		File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());

		if (log.isDebugEnabled()) {
			log.debug("Adding orchestration file to project.");
		}

		if (!needsOrchestration) {
			// The built buffer, appended fragments included, is emptied and replaced by the
			// project's orchestration file, read in the platform default charset.
			orchestrationData.setLength(0);
			orchestrationData.append(FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset()));
		}

		// populate any task specific variables in orchestration file
		populateTaskVariables(orchestrationData);

		return FileServices.stringToStream(orchestrationData.toString());
	}

	/**
	 * Run through and translate plugin data into uploadable data
	 */
	private void pluginDataTranslation() {

		PluginData pluginData = super.getPluginData();

		if (log.isDebugEnabled()) {
			if (pluginData.getFields() != null) {
				for (DynamicField field : pluginData.getFields()) {
					log.debug(field.getFieldKey());
					log.debug(field.getFieldValue());
				}
			}
		}

		if (pluginData.getSections() == null) {
			// No sections
		} else {
			for (PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {
				handleSection(pluginTemplateSection, null, null);
			}
		}
		populateOrchestrationFinalisationProvider(getOrchestrationFinalisationTemplateFile());
	}

	/**
	 * Both string parameters are null for top-level sections; a suffix resolved here is passed to
	 * all subsections, and the sectionList parameter, which hides the field, is only passed on.
	 */
	private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator, String sectionList) {

		log.debug("=========================================================");
		log.debug("Section:        " + pluginTemplateSection.getSectionKey());
		log.debug("Section Header: " + pluginTemplateSection.getHeader());
		log.debug("Section Parent: " + pluginTemplateSection.getParentSectionKey());
		log.debug("Section       : " + pluginTemplateSection.isEnabled());

		// A disabled section is skipped together with all of its subsections.
		if (!pluginTemplateSection.isEnabled())
			return;

		// The suffix is resolved first because getSectionList and getComponent both put it into
		// the text they build.
		fieldConcatenator = getFieldConcatenator(pluginTemplateSection, fieldConcatenator);
		getSectionList(pluginTemplateSection, fieldConcatenator);
		getComponent(pluginTemplateSection, fieldConcatenator);

		if (pluginTemplateSection.getFields() != null) {
			for (DynamicField field : pluginTemplateSection.getFields()) {
				log.debug("   Field Key:     >" + field.getFieldKey() + "<");
				log.debug("   Field Concat:  >" + fieldConcatenator + "<");
				log.debug("   Field Value:   >" + field.getFieldValue() + "<");

				// Case-sensitive substring test on the constant name, so a key such as
				// scriptVariables_2 matches.
				if (field.getFieldKey().contains(ScriptsComponent.Variable.toString())) {
					log.debug("   Component:   >" + ScriptsComponent.Variable.toString() + "<");
					// Populate environment variables.
					populateEnvironmentData(parseEnvironmentVariables(field.getFieldValue()), fieldConcatenator);
				} else {
					populateDictionaryData(field.getFieldKey(), field.getFieldValue(), fieldConcatenator);
				}
			}
		}

		// Iterate through the nested sections of the plugin data
		if (pluginTemplateSection.getSections() != null) {
			for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection.getSections()) {
				handleSection(pluginTemplateSubSection, fieldConcatenator, sectionList);
			}
		}
		fieldConcatenator = null;

	}

	/**
	 * Parses the comma-separated variables data into one variable per line.
	 *
	 * @param data the comma-separated variables
	 */
	private String parseEnvironmentVariables(String data) {
		if (log.isDebugEnabled()) {
			log.debug("populateEnvironmentData for: " + data);
		}
		StringBuffer variablesData = new StringBuffer();

		// Example: " a, b ,c" gives a, b and c, each followed by the OS line separator; "a,,b"
		// keeps an empty line, and blank input gives an empty string.
		if (StringUtils.isNotBlank(data)) {
			String[] variables = data.split(",");
			if (variables != null) {
				for (String variable : variables) {
					variablesData.append(variable.trim()).append(OsUtils.getLineSep());
				}
			}
		}
		return variablesData.toString();
	}

	private String getFieldConcatenator(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		// An inherited suffix is kept. Otherwise a key ending in an underscore and number has that
		// part taken and passed through incrementLastNumeric, a copy without one gets _1, and
		// anything else stays null.
		if (fieldConcatenator == null) {
			if (com.jalvilia.rapiddeploy.utilities.lang.StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
				fieldConcatenator = com.jalvilia.rapiddeploy.utilities.lang.StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
				fieldConcatenator = com.jalvilia.rapiddeploy.utilities.lang.StringUtils.incrementLastNumeric(fieldConcatenator);
			} else if (pluginTemplateSection.isCopy())
				fieldConcatenator = "_1";
		}
		return fieldConcatenator;
	}

	private void getSectionList(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		// Called with a null suffix so getComponent only classifies the section and does not
		// append a Detail fragment twice.
		ScriptsComponent scriptsComponent = getComponent(pluginTemplateSection, null);
		if (pluginTemplateSection.isCopy() == false)
			return;
		if (currentComponent == null) {
			currentComponent = scriptsComponent;
			// Example: Detail copies with suffixes _1 and _2 give newline + "scriptDetails =
			// [Detail_1,Detail_2,"; a following Variable copy restarts the list.
			sectionList = newline + scriptsComponent.getValue() + " = [" + scriptsComponent + fieldConcatenator + ",";
			return;
		}
		if (scriptsComponent.toString().equals(currentComponent.toString()))
			sectionList = sectionList + scriptsComponent + fieldConcatenator + ",";
		else {
			log.debug("Section List: " + sectionList);
			if (sectionList != null) {
			}
			currentComponent = scriptsComponent;
			sectionList = newline + scriptsComponent.getValue() + " = [" + scriptsComponent + fieldConcatenator + ",";
		}
	}

	private void populatePartOrchestrationFileProvider(String fieldConcatenator, InputStream stream) {

		if (fieldConcatenator == null)
			return;
		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			// The first two taskNumber placeholders get consecutive numbers, then every _1 becomes
			// the suffix, e.g. with _3 the name step_1 turns into step_3.
			sectionData = sectionData.replaceFirst("taskNumber", taskNumber.toString());
			taskNumber++;
			sectionData = sectionData.replaceFirst("taskNumber", taskNumber.toString());
			taskNumber++;
			sectionData = sectionData.replaceAll("_1", fieldConcatenator);
			orchestrationData.append(sectionData);
		} catch (IOException e) {
			// On a read failure nothing is appended, taskNumber does not advance, and the error is
			// only logged.
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}

	private void populateOrchestrationFinalisationProvider(InputStream stream) {

		String sectionData = null;
		try {
			sectionData = FileServices.streamToString(stream);
			// Only the first placeholder is filled and taskNumber is left unchanged.
			sectionData = sectionData.replaceFirst("taskNumber", taskNumber.toString());
			orchestrationData.append(sectionData);
		} catch (IOException e) {
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}

	private ScriptsComponent getComponent(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
		// Tests run in the order Detail, Variable, orchestration on the key text, so the first
		// name found wins; a key with none of them gives null.
		if (pluginTemplateSection.getSectionKey().contains(ScriptsComponent.Detail.toString())) {
			populatePartOrchestrationFileProvider(fieldConcatenator, getPartOrchestrationTemplateFile());
			return ScriptsComponent.Detail;
		} else if (pluginTemplateSection.getSectionKey().contains(ScriptsComponent.Variable.toString())) {
			return ScriptsComponent.Variable;
		} else if (pluginTemplateSection.getSectionKey().contains(ScriptsComponent.orchestration.toString())) {

			if (pluginTemplateSection.getFields() != null) {
				for (DynamicField field : pluginTemplateSection.getFields()) {
					log.debug("   Field Key:     " + field.getFieldKey());
					log.debug("   Field Value:   " + field.getFieldValue());
					// Only the first createOrchestrationOfType field counts; values other than the
					// two handled leave needsOrchestration unchanged.
					if (field.getFieldKey().equals("createOrchestrationOfType")) {
						if (field.getFieldValue().equals("Already Created")) {
							needsOrchestration = false;
						}
						if (field.getFieldValue().equals("Copy and Run")) {
							// Replacing the buffer drops fragments appended by earlier Detail
							// sections, so section order matters.
							populateOrchestrationFileProvider(getCopyAndRunOrchestrationTemplateFile());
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

	private void populateOrchestrationFileProvider(InputStream stream) {

		if (log.isDebugEnabled()) {
			log.debug("populateOrchestrationFileProvider");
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

	public InputStream getCopyAndRunOrchestrationTemplateFile() {
		return ScriptsTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/generic/scripts/templates/template_orchestration.xmlfrag");
	}

	public InputStream getPartOrchestrationTemplateFile() {
		return ScriptsTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/generic/scripts/templates/template_script_copy.xmlfrag");
	}

	public InputStream getOrchestrationFinalisationTemplateFile() {
		return ScriptsTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/generic/scripts/templates/template_finalisation.xmlfrag");
	}
}
