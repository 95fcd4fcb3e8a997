/*
 * Builds a project's orchestration file from plugin template data. getConfigurationFiles loads a
 * base script into pyFileData. It then walks the plugin sections recursively, appending database
 * provider and edition management snippets and passing field values to populateDictionaryData.
 * Finally it writes the finished script into a fixed parameter of a fixed task in an orchestration
 * XML template. The shared pyFileData buffer is rebuilt on each call, so section handling must run
 * after the reset and before the script is copied into the task. Subclasses supply the script
 * streams and setFlags.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates;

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

@SuppressWarnings({"rawtypes", "unchecked"})
@XmlRootElement
public abstract class WebSphere9Template extends AbstractTemplateHandler<String> implements IPluginTemplate {
    private static final long serialVersionUID = -8721766421004532252L;

    private static final Log log = LogFactory.getLog(WebSphere9Template.class);

    // Holds the generated script text. The populate methods append to it, and
    // getConfigurationFiles replaces it at the start of each call.
    private StringBuffer pyFileData = new StringBuffer();

    // Zero-based index into the template's task list, so the second task receives the script; a
    // shorter list makes get throw IndexOutOfBoundsException.
    protected static final int WEBSPHERE_DEPLOYMENT_TASK_POSITION = 1;

    // Zero-based index of the parameter on that task that receives the script text, which is again
    // the second entry.
    protected static final int PY_AREA_RESOURCE_POSITION = 1;

    @Override
    public PluginType getPluginType() {
        return PluginType.template;
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public Map<File, InputStream> getConfigurationFiles() throws Exception {
        // Resetting here drops text appended by an earlier call, so repeated calls do not
        // duplicate snippets.
        pyFileData = new StringBuffer(FileServices.streamToString(getTemplateFile()));

        Map<File, InputStream> configuration = new HashMap<File, InputStream>();

        // translating all the plugin data
        // into the parameters
        pluginDataTranslation();

        String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(this.getProject());
        MvBatchDefinition orchestration = XMLFileToObjectReader.xmlToObject(MvBatchDefinition.class, FileServices.streamToString(getOrchestrationTemplateFile()), true);
        MvTask websphereDeploymentTask = orchestration.getMvTasks().getTask().get(WEBSPHERE_DEPLOYMENT_TASK_POSITION);

        MvParam pyAreaTaskParam = websphereDeploymentTask.getParameter().get(PY_AREA_RESOURCE_POSITION);
        // This runs before setFlags, so the task handed to it already carries the finished script.
        pyAreaTaskParam.setValue(pyFileData.toString());
        setFlags(websphereDeploymentTask);

        String orchestrationData = ObjectToXMLFileWriter.objectToXml(orchestration, true);

        if (log.isDebugEnabled()) {
            log.debug("Adding orchestration file to project.");
        }
        // The returned map holds a single entry, keyed by the project's orchestration file path.
        configuration.put(new File(orchestrationFilePath), FileServices.stringToStream(orchestrationData));

        return configuration;
    }

    private void pluginDataTranslation() {
        // Need to transfer all the fields in the plugin data to parameters to the jython task
        PluginData pluginData = super.getPluginData();

        // Top-level fields are only logged here; in this class only section fields are passed to
        // populateDictionaryData.
        if (log.isDebugEnabled() && pluginData.getFields() != null) {
            for (DynamicField field : pluginData.getFields()) {
                log.debug(field.getFieldKey());
                log.debug(field.getFieldValue());
            }
        }
        if (pluginData.getSections() != null) {
            for (PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {

                // Each top-level section starts with no concatenator, so handleSection derives one
                // from its key or its copy flag.
                String fieldConcatenator = null;
                handleSection(pluginTemplateSection, fieldConcatenator);
            }
        }
    }

    private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
        log.debug("=========================================================");
        log.debug("Section:        " + pluginTemplateSection.getSectionKey());
        log.debug("Section Header: " + pluginTemplateSection.getHeader());

        // The enabled flag is stored under the section key with the concatenator passed in, before
        // the derivation below, so a top-level section's flag gets a null concatenator.
        if (!pluginTemplateSection.isMandatory()) {
            populateDictionaryData(pluginTemplateSection.getSectionKey(), Boolean.valueOf(pluginTemplateSection.isEnabled()).toString(), fieldConcatenator);
        }

        // Only a section without an inherited concatenator derives one; nested sections reuse
        // their ancestor's, so all their fields share its suffix.
        if (fieldConcatenator == null) {
            if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
                // derive the concatenator from the numeric suffix of the section key
                fieldConcatenator = StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
                fieldConcatenator = StringUtils.incrementLastNumeric(fieldConcatenator);
            } else if (pluginTemplateSection.isCopy()) {
                // A copied section whose key has no numeric suffix gets the concatenator "_1".
                fieldConcatenator = "_1";
            }
        }

        // Any key containing this text matches, and each matching section, nested ones included,
        // appends one provider snippet.
        if (pluginTemplateSection.getSectionKey().contains("databaseProvider")) {
            populatePyFileProvider(fieldConcatenator);
        }

        // A disabled edition management section appends nothing, but its fields are still
        // populated below.
        if (pluginTemplateSection.getSectionKey().contains("applicationEditionManagement") && pluginTemplateSection.isEnabled()) {
            populatePyFileAEM();
        }

        if (pluginTemplateSection.getFields() != null) {
            for (DynamicField field : pluginTemplateSection.getFields()) {
                log.debug("   Field Key:     " + field.getFieldKey());
                log.debug("   Field Concat:  " + fieldConcatenator);
                log.debug("   Field Value:   " + field.getFieldValue());
                populateDictionaryData(field.getFieldKey(), field.getFieldValue(), fieldConcatenator);
            }
        }
        if (pluginTemplateSection.getSections() != null) {
            for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection.getSections()) {
                handleSection(pluginTemplateSubSection, fieldConcatenator);
            }
        }
        fieldConcatenator = null;
    }

    private void populatePyFileProvider(String fieldConcatenator) {
        String dataSourceData = null;
        try {
            dataSourceData = FileServices.streamToString(getDsFile());
            // replaceAll treats "_1" as a pattern matching that literal text, so with concatenator
            // "_2" a name such as "ds_1" becomes "ds_2".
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

    // Called after the script parameter is set, so a subclass can adjust the deployment task
    // before it is serialised.
    protected abstract void setFlags(MvTask websphereDeploymentTask);

    public InputStream getOrchestrationTemplateFile() {
        // getResourceAsStream returns null when the resource is not on the class path.
        return WebSphere9Template.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/template_orchestration.xml");
    }
}
