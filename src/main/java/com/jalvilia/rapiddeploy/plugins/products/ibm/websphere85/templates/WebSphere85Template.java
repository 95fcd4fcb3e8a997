/*
 * Builds the orchestration file for a WebSphere 8.5 deployment from the data a user entered in a
 * plugin template. getConfigurationFiles loads a subclass's base script into pyFileData and walks
 * the plugin data sections through handleSection. handleSection appends script fragments for
 * database provider sections and enabled AEM sections, and hands each value to
 * populateDictionaryData. The finished script is then written into a parameter of the shared
 * orchestration template. Subclasses choose the script resources and, through setFlags, which
 * install parameters are switched on.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement
public abstract class WebSphere85Template extends
		AbstractTemplateHandler<String> implements IPluginTemplate {

	private static final long serialVersionUID = -8721766421004532252L;
	private static final Log log = LogFactory.getLog(WebSphere85Template.class);

	/**
	 * Script text being assembled; it is replaced at the start of each getConfigurationFiles call
	 * and afterwards only grows through the two populatePyFile methods.
	 */
	private StringBuffer pyFileData = new StringBuffer();

	/**
	 * The position of the WebSphere deployment task in the orchestration.
	 */
	protected static final int WEBSPHERE_DEPLOYMENT_TASK_POSITION = 1;

	/**
	 * The position of the 'pyArea' parameter within the deployment task.
	 */
	protected static final int PY_AREA_RESOURCE_POSITION = 1;

	public PluginType getPluginType() {
		return PluginType.template;
	}

	@Override
	public void init() {
		super.init();
	}

	public Map<File, InputStream> getConfigurationFiles() throws Exception {

		// The reset must come before pluginDataTranslation, because the section handlers append to
		// this buffer; without it a second call would keep the previous run's fragments.
		pyFileData = new StringBuffer(FileServices.streamToString(getTemplateFile()));

		Map<File, InputStream> configuration = new HashMap<File, InputStream>();
		pluginDataTranslation();

		String orchestrationFilePath = ProjectFilesHelper
				.getOrchestrationFilePath(getProject());

		MvBatchDefinition orchestration = XMLFileToObjectReader
				.xmlToObject(MvBatchDefinition.class, FileServices.streamToString(getOrchestrationTemplateFile()), true);

		// Lists are zero-based, so position 1 picks the second task and then its second parameter;
		// an orchestration template with fewer entries makes get throw.
		MvTask websphereDeploymentTask = orchestration.getMvTasks().getTask()
				.get(WEBSPHERE_DEPLOYMENT_TASK_POSITION);

		MvParam pyAreaTaskParam = websphereDeploymentTask.getParameter().get(
				PY_AREA_RESOURCE_POSITION);
		// The whole assembled script becomes this parameter's value, and the subclass then sets
		// its flags on the same task before it is serialised.
		pyAreaTaskParam.setValue(pyFileData.toString());
		setFlags(websphereDeploymentTask);
		String orchestrationData = ObjectToXMLFileWriter.objectToXml(
				orchestration, true);

		if (log.isDebugEnabled()) {
			log.debug("Adding orchestration file to project.");
		}

		// The returned map always holds this one entry, keyed by the project's orchestration path.
		configuration.put(new File(orchestrationFilePath),
				FileServices.stringToStream(orchestrationData));

		return configuration;
	}

	/**
	 * Prints out the data coming through the UI and hands every top-level
	 * section over to {@link #handleSection}.
	 */
	private void pluginDataTranslation() {
		PluginData pluginData = super.getPluginData();

		if (log.isDebugEnabled() && pluginData.getFields() != null) {
			for (DynamicField df : pluginData.getFields()) {
				log.debug(df.getFieldKey());
				log.debug(df.getFieldValue());
			}
		}

		if (pluginData.getSections() != null) {
			for (PluginTemplateSection pluginTemplateSection : pluginData
					.getSections()) {
				// Top-level sections start with no suffix, and handleSection works one out from
				// the section itself.
				String fieldConcatenator = null;
				handleSection(pluginTemplateSection, fieldConcatenator);
			}
		}
	}

	/**
	 * Stores the data of a section and its fields, and recursively handles
	 * any sub-sections it contains.
	 */
	private void handleSection(PluginTemplateSection pluginTemplateSection,
			String fieldConcatenator) {

		log.debug("=========================================================");
		log.debug("Section:        "
				+ pluginTemplateSection.getSectionKey());
		log.debug("Section Header: " + pluginTemplateSection.getHeader());

		// Store section data if it's NOT mandatory:
		if (!pluginTemplateSection.isMandatory())
			populateDictionaryData(pluginTemplateSection.getSectionKey(),
					Boolean.valueOf(pluginTemplateSection.isEnabled())
							.toString(), fieldConcatenator);

		// The section's own enabled flag above is stored with the suffix inherited from its
		// parent, and only afterwards is a suffix chosen. A suffix is worked out only when none
		// was inherited, so subsections and fields share their ancestor's suffix. If the key has
		// an underscore-number ending, the suffix is taken from the key and passed through
		// incrementLastNumeric; otherwise a copied section gets "_1" and a plain section keeps
		// null.
		if (fieldConcatenator == null) {
			if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection
					.getSectionKey())) {
				fieldConcatenator = StringUtils
						.getLastUnderscoreNumeric(pluginTemplateSection
								.getSectionKey());
				fieldConcatenator = StringUtils.incrementLastNumeric(fieldConcatenator);
			} else if (pluginTemplateSection.isCopy())
				fieldConcatenator = "_1";
		}

		/*
		 *  Used to set the correct incremental database numeric suffixes
		 */
		if (pluginTemplateSection.getSectionKey().contains("databaseProvider")) {
			// The provider fragment is appended once for each matching section, with that
			// section's suffix: for fieldConcatenator "_3", every "_1" in the fragment text
			// becomes "_3".
			populatePyFileProvider(fieldConcatenator);
		}

		/*
		 *  Used to set the correct Application Edition Management Resources if required
		 */
		if (pluginTemplateSection.getSectionKey().contains("applicationEditionManagement")
			&& pluginTemplateSection.isEnabled()) {
			// The AEM fragment is appended unchanged, once for each enabled section whose key
			// contains this text.
			populatePyFileAEM();
		}

		if (pluginTemplateSection.getFields() != null) {
			for (DynamicField df : pluginTemplateSection.getFields()) {
				log.debug("   Field Key:     " + df.getFieldKey());
				log.debug("   Field Concat:  " + fieldConcatenator);
				log.debug("   Field Value:   " + df.getFieldValue());
				// Field values go out with the same suffix that populatePyFileProvider received
				// for this section.
				populateDictionaryData(df.getFieldKey(), df.getFieldValue(),
						fieldConcatenator);
			}
		}

		if (pluginTemplateSection.getSections() != null) {
			for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection
					.getSections()) {

				// The current suffix is passed down, so a nested section computes its own only
				// when this one had none.
				handleSection(pluginTemplateSubSection, fieldConcatenator);
			}
		}
		fieldConcatenator = null;
	}

	private void populatePyFileProvider(String fieldConcatenator) {
		String dataSourceData = null;
		try {
			dataSourceData = FileServices.streamToString(getDsFile());
			dataSourceData = dataSourceData.replaceAll("_1", fieldConcatenator);
			pyFileData.append(dataSourceData);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void populatePyFileAEM() {
		String dataSourceData = null;
		try {
			dataSourceData = FileServices.streamToString(getAEMFile());
			pyFileData.append(dataSourceData);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
	protected abstract InputStream getTemplateFile();
	protected abstract InputStream getDsFile();
	protected abstract InputStream getAEMFile();
	protected abstract void setFlags(MvTask mvTask);

	/**
	 * Every subclass shares this one orchestration template; only the script resources and the
	 * flags differ between them.
	 */
	public InputStream getOrchestrationTemplateFile() {
		return WebSphere85Template.class
				.getClassLoader()
				.getResourceAsStream(
						"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/template_orchestration.xml");
	}
}
