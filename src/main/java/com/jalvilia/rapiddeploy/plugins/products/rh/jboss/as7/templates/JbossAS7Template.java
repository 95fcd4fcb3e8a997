/*
 * Turns the sections of a JBoss AS 7 plugin template into one block of JBoss CLI commands and
 * injects it into an orchestration document. getConfigurationFiles first walks the plugin data:
 * handleSection recurses through sections and subsections and works out an index suffix for each.
 * populateCliFile then appends that section's classpath CLI template to cliFileData, with its _1
 * markers rewritten to the suffix. getOrchestrationStream later loads the orchestration XML and
 * writes cliFileData into the cliCommands resource of the ExecuteCommandsTask task.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as7.templates;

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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement
public class JbossAS7Template extends AbstractTemplateHandler<String> implements IPluginTemplate {

	private static final long serialVersionUID = -6170678839814625964L;
	private static final Log log = LogFactory.getLog(JbossAS7Template.class);
	/**
	 * Shared between the translation pass and getOrchestrationStream; it holds the CLI text for
	 * all sections in walk order and is only appended to in this class.
	 */
	private final StringBuffer cliFileData = new StringBuffer();
	private TemplateOrchestrationManager templateOrchestrationManager = null;

	/**
	 * Task and resource names looked up in the orchestration XML when the CLI text is inserted.
	 */
	private static final String JBOSS_COMMANDS_EXECUTION_TASK_NAME = "ExecuteCommandsTask";
	private static final String CLI_COMMANDS_RESOURCE_NAME = "cliCommands";

	public String getPluginName() {
		return "JBoss AS 7 Template";
	}

	public String getPluginVersion() {
		return "5.1.0";
	}

	public PluginType getPluginType() {
		return PluginType.template;
	}

	@Override
	public void init() {
		super.init();
	}

	public Map<File, InputStream> getConfigurationFiles() throws IOException {

		Map<File, InputStream> configuration = new HashMap<File, InputStream>();

		// Must run first, as it fills cliFileData for the orchestration.
		pluginDataTranslation();

		attachOrchestrationConfig(configuration);

		return configuration;
	}

	protected InputStream getOrchestrationStream() throws IOException {
		File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());

		if (log.isDebugEnabled()) {
			log.debug("Adding orchestration file to project.");
		}

		// The bundled orchestration template is preferred; only when it reads as empty is the
		// project's orchestration file used, read with the platform default charset.
		StringBuffer orchestrationData = new StringBuffer(FileServices.streamToString(this.getOrchestrationTemplateFile()));

		if (orchestrationData == null || orchestrationData.toString().isEmpty()) {
			orchestrationData.setLength(0);
			orchestrationData.append(FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset()));
		}

		// Runs before the CLI text is inserted, so that text does not pass through it.
		populateTaskVariables(orchestrationData);

		try {
			orchestrationData = new StringBuffer(getTemplateOrchestrationManager().updateOrchestrationWithNewResourceValue(orchestrationData.toString(),
					JBOSS_COMMANDS_EXECUTION_TASK_NAME, CLI_COMMANDS_RESOURCE_NAME, cliFileData.toString()));
		} catch (XMLToObjectException e) {
			// Errors are logged and rethrown, so no orchestration is returned without the CLI commands.
			log.error("cliCommands resource value not retrieved correctly");
			log.error(e.getCause());
			log.error(e.getMessage());
			throw new IOException("cliCommands resource value not retrieved correctly", e);
		}

		return FileServices.stringToStream(orchestrationData.toString());
	}

	public TemplateOrchestrationManager getTemplateOrchestrationManager() {
		// Created on first use and then reused for this instance.
		if (this.templateOrchestrationManager == null) {
			this.templateOrchestrationManager = new TemplateOrchestrationManager();
		}
		return this.templateOrchestrationManager;
	}

	private void pluginDataTranslation() {

		PluginData pluginData = super.getPluginData();

		// First level fields are only logged
		if (log.isDebugEnabled() && pluginData.getFields() != null) {
			// Top-level fields only go to the debug log; they produce no CLI commands or
			// dictionary entries.
			for (DynamicField field : pluginData.getFields()) {
				log.debug("Field Key: " + field.getFieldKey());
				log.debug("Field Value: " + field.getFieldValue());
			}
		}

		// Recursive call to method to process all the sections
		if (pluginData.getSections() != null) {
			for (PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {
				// A null index makes handleSection treat each top-level section as new.
				String fieldConcatenator = null;
				handleSection(pluginTemplateSection, fieldConcatenator);
			}
		}
	}

	private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {

		log.debug("=========================================================");
		log.debug("Section:        " + pluginTemplateSection.getSectionKey());
		log.debug("Section Header: " + pluginTemplateSection.getHeader());

		// New section
		if (fieldConcatenator == null) {
			// A new section whose key has a numeric suffix gets that suffix incremented as its
			// index. A copy without one gets _1, and any other section keeps a null index, which
			// leaves its template's _1 markers unchanged.
			if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
				fieldConcatenator = StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
				fieldConcatenator = StringUtils.incrementLastNumeric(fieldConcatenator);
			} else {
				if (pluginTemplateSection.isCopy()) {
					fieldConcatenator = "_1";
				}
			}
		} else {
			// Subsection
			String sonFieldConcatenator = new String();
			// A subsection appends its own index to the parent's; with no suffix and no copy flag
			// it appends nothing and shares the parent's index. A subsection whose parent had a
			// null index goes through the new-section branch instead.
			if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
				sonFieldConcatenator = StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
				sonFieldConcatenator = StringUtils.incrementLastNumeric(sonFieldConcatenator);
			} else {
				if (pluginTemplateSection.isCopy()) {
					sonFieldConcatenator = "_1";
				}
			}
			// Concatenating parent "index" with subsection "index"
			fieldConcatenator = fieldConcatenator + sonFieldConcatenator;
		}

		// The numeric suffix is dropped so that numbered copies of a section use the same
		// <key>_template.cli file.
		String sectionKey = StringUtils.removeLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());

		// Concatenating CLI commands for this section according to templates
		this.populateCliFile(fieldConcatenator, sectionKey + "_template.cli");

		// Putting to dictionary section's fields
		if (pluginTemplateSection.getFields() != null) {
			for (DynamicField field : pluginTemplateSection.getFields()) {
				log.debug("   Field Key:     " + field.getFieldKey());
				log.debug("   Field Concat:  " + fieldConcatenator);
				log.debug("   Field Value:   " + field.getFieldValue());
				// Any field whose key contains datasource_test_connection and whose value is true,
				// in any case, adds the test-connection template with the same index, after the
				// section's template and before any subsection templates.
				this.populateDictionaryData(field.getFieldKey(), field.getFieldValue(), fieldConcatenator);
				// Populating test connection if correspond
				if (field.getFieldKey().contains("datasource_test_connection") && Boolean.TRUE.toString().equalsIgnoreCase(field.getFieldValue())) {
					// Concatenating CLI commands for this section according to templates
					this.populateCliFile(fieldConcatenator, "datasource_test_connection_template.cli");
				}
			}
		}

		// Processing subsections
		if (pluginTemplateSection.getSections() != null) {
			for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection.getSections()) {
				// Subsection templates follow their parent's in cliFileData, depth first.
				handleSection(pluginTemplateSubSection, fieldConcatenator);
			}
		}

		fieldConcatenator = null;
	}

	private void populateCliFile(String fieldConcatenator, String filename) {
		String cliData = null;
		try {
			// Template text is read from the classpath.
			cliData = FileServices.streamToString(this.getTemplateFile(filename));

			if (fieldConcatenator != null) {
				// replaceAll treats both arguments as regular-expression pattern and replacement,
				// and rewrites every _1 in the template.
				cliData = cliData.replaceAll("_1", fieldConcatenator);
				// In datasource templates, _X is replaced by the index without its last part
				if (filename.contains("datasource_template")) {
					// datasource_test_connection_template.cli does not contain
					// datasource_template, so only its _1 markers are rewritten.
					String fieldConcatenator_X = StringUtils.removeLastUnderscoreNumeric(fieldConcatenator);
					cliData = cliData.replaceAll("_X", fieldConcatenator_X);
				}
			}
			// Each template is followed by newline, so consecutive templates stay on separate
			// lines.
			cliFileData.append(cliData + newline);
		} catch (IOException e) {
			// A template that cannot be read is logged and left out; the walk carries on with the
			// rest.
			log.error(e.getMessage(), e);
		}
	}

	private InputStream getTemplateFile(String filename) {
		// getResourceAsStream returns null when the resource is not on the classpath.
		return JbossAS7Template.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/rh/jboss/as7/templates/" + filename);
	}
	
	public InputStream getOrchestrationTemplateFile() {
		// The bundled orchestration XML that getOrchestrationStream tries first.
		return JbossAS7Template.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/rh/jboss/as7/templates/template_execute_cli_commands.xml");
	}
}
