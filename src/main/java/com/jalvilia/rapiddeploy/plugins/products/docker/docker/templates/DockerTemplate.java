/*
 * Builds the Docker orchestration file for a deployment project from the plugin's template data.
 * getConfigurationFiles first walks the section tree through pluginDataTranslation and
 * handleSection. For each enabled section whose key contains the orchestration value, getComponent
 * reads the createOrchestrationOfType field; the value "Deploy Image and Run Container" loads a
 * bundled XML template into orchestrationData and sets needsOrchestration. getConfigurationFiles
 * reads that flag only after the walk, so the walk must come first. The instance fields keep their
 * state between calls and are not reset when a new call starts.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.templates;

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

/**
 * Lets JAXB marshal a DockerTemplate as a root XML element.
 */
@XmlRootElement
public class DockerTemplate extends AbstractTemplateHandler<String> implements IPluginTemplate {

    private static final Log log = LogFactory.getLog(DockerTemplate.class);

    private static final long serialVersionUID = 5557957693703081785L;
    /**
     * Text of the orchestration template, empty until a section requests deployment; each load
     * replaces it with a new buffer.
     */
    private StringBuffer orchestrationData = new StringBuffer();
    /**
     * Component whose copy sections are being gathered; getComponent returns only orchestration or
     * null, so this holds null or orchestration.
     */
    private DockerDomainComponent currentComponent = null;
    /**
     * True while sectionList has entries for the current component; set false again when a later
     * non-copy top-level section or the end of translation finds a list already started.
     */
    private boolean needsExport = false;
    /**
     * Decides whether the file is emitted; it keeps its last value across calls unless a
     * createOrchestrationOfType field sets it again.
     */
    private boolean needsOrchestration = false;
    /**
     * Accumulated text of the form newline + value + " = [" followed by component-plus-suffix
     * entries, each ending in a comma.
     */
    private String sectionList = null;


    public String getPluginName() {
        return "Docker Orchestration Template";
    }

    public PluginType getPluginType() {
        return PluginType.template;
    }

    public String getPluginVersion() {
        return "5.1.0";
    }

    @Override
    public void init() {
        log.debug("init no project");
        super.init();
    }

    /**
     * Returns a map from the orchestration file to its contents, or an empty map when no file is
     * needed.
     */
    public Map<File, InputStream> getConfigurationFiles() throws IOException {
        Map<File, InputStream> configuration = new HashMap<File, InputStream>();

        this.pluginDataTranslation(); // to produce the orchestration data

        String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(this.getProject());

        if (log.isDebugEnabled()) {
            log.debug("needsOrchstration: " + this.needsOrchestration + " Project: " + this.getProject());
        }

        // All three conditions must hold, so a missing project or path yields an empty map rather
        // than null.
        if (this.needsOrchestration && this.getProject() != null && orchestrationFilePath != null) {
            if (log.isDebugEnabled()) {
                log.debug("Adding orchestration file to project.");
            }

            // The key is the project's orchestration path, and the value streams whatever
            // orchestrationData holds after translation.
            configuration.put(new File(orchestrationFilePath),
                              FileServices.stringToStream(this.orchestrationData.toString()));
        }

        return configuration;
    }

    /**
     * Pass through to update the plugin template data before adding to bundles
     * ensures that future changes will not interfere with stored data
     */
    private void pluginDataTranslation() {
        // The fields are only logged; sections drive all state changes.
        PluginData pluginData = super.getPluginData();
        if (log.isDebugEnabled() && pluginData.getFields() != null) {
            for (DynamicField field : pluginData.getFields()) {
                log.debug(field.getFieldKey());
                log.debug(field.getFieldValue());
            }
        }
        if (pluginData.getSections() != null) {
            for (PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {
                // Passing null makes each top-level section derive its own suffix instead of
                // inheriting one.
                this.handleSection(pluginTemplateSection, null, null);
            }
            // A list left open by the last copy section is closed here, just as getSectionList
            // closes it when a new list starts.
            if (this.needsExport) {
                log.debug("Section List: " + this.sectionList);
                if (this.sectionList != null) {
                    this.needsExport = false;
                }
            }
        }
    }

    /**
     * This is a recursive case for sub sections
     * 
     * @param pluginTemplateSection
     * @param fieldConcatenator
     * @param sectionList
     */
    private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator,
                               String sectionList) {
        log.debug("=========================================================");
        log.debug("Section:        " + pluginTemplateSection.getSectionKey());
        log.debug("Section Header: " + pluginTemplateSection.getHeader());
        log.debug("Section Parent: " + pluginTemplateSection.getParentSectionKey());
        log.debug("Section       : " + pluginTemplateSection.isEnabled());


        // Returning before the recursion also skips every subsection of a disabled section.
        if (!pluginTemplateSection.isEnabled()) {
            return;
        }

        // Only top-level sections compute a suffix; a non-null value passed from a parent is
        // returned unchanged, so subsections share it.
        fieldConcatenator = this.getFieldConcatenator(pluginTemplateSection, fieldConcatenator);

        // logic to acquire proper section list
        if (pluginTemplateSection.getParentSectionKey() == null
                            || pluginTemplateSection.getParentSectionKey().isEmpty()) {
            // Only sections with a null or empty parent key take part in section lists.
            this.getSectionList(pluginTemplateSection, fieldConcatenator);
        }

        // call this to handle special fields
        this.getComponent(pluginTemplateSection, fieldConcatenator);

        if (pluginTemplateSection.getFields() != null) {
            for (DynamicField field : pluginTemplateSection.getFields()) {
                log.debug("   Field Key:     " + field.getFieldKey());
                log.debug("   Field Concat:  " + fieldConcatenator);
                log.debug("   Field Value:   " + field.getFieldValue());
            }
        }

        if (pluginTemplateSection.getSections() != null) {
            for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection.getSections()) {
                // The sectionList parameter is handed down as received, which is null from
                // pluginDataTranslation.
                this.handleSection(pluginTemplateSubSection, fieldConcatenator, sectionList);
            }
        }

        fieldConcatenator = null;
    }

    /**
     * Derives the numeric suffix used for copied sections; it stays null for a non-copy key
     * without an underscore number.
     */
    private String getFieldConcatenator(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
        // determines how to handle each section key
        if (fieldConcatenator == null) {
            // A key that already ends in an underscore number gets that number incremented by
            // StringUtils.
            if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
                fieldConcatenator = StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
                fieldConcatenator = StringUtils.incrementLastNumeric(fieldConcatenator);
            } else if (pluginTemplateSection.isCopy()) {
                // A copy section with no number in its key becomes the first copy.
                fieldConcatenator = "_1";
            }
        }
        return fieldConcatenator;
    }

    /**
     * Gather sections and construct section lists
     * 
     * @param pluginTemplateSection
     * @param fieldConcatenator
     */
    private void getSectionList(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
        // For a section key without the orchestration value this is null, and a copy section is
        // then left out of any section list.
        DockerDomainComponent dockerDomainComponent = this.getComponent(pluginTemplateSection, null);

        // A non-copy top-level section closes any started list and adds nothing.
        if (!pluginTemplateSection.isCopy()) {
            if (this.sectionList != null && this.needsExport) {
                this.needsExport = false;
            }
            return;
        }

        // Copy sections whose key lacks the orchestration value are left out of the list.
        if (dockerDomainComponent == null) {
            return;
        }

        // The first matching copy section opens a new list, such as "orchestration-value = ["
        // followed by the component and "_1,".
        if (this.currentComponent == null) {
            this.currentComponent = dockerDomainComponent;
            this.sectionList = newline + dockerDomainComponent.getValue() + " = [" + dockerDomainComponent
                                + fieldConcatenator + ",";
            this.needsExport = true;
            return;
        }

        // A further section of the same component appends its entry, so a "_1" copy and a "_2"
        // copy yield two comma-ended entries.
        if (dockerDomainComponent.toString().equals(this.currentComponent.toString())) {
            this.sectionList = this.sectionList + dockerDomainComponent + fieldConcatenator + ",";
            this.needsExport = true;
        } else {
            log.debug("Section List: " + this.sectionList);
            if (this.sectionList != null) {
                this.needsExport = false;
            }

            // A different component starts a new list and replaces the old one.
            this.currentComponent = dockerDomainComponent;
            this.sectionList = newline + dockerDomainComponent.getValue() + " = [" + dockerDomainComponent
                                + fieldConcatenator + ",";
            this.needsExport = true;
        }
    }

    /**
     * Detects the orchestration component and loads the orchestration template when requested
     * 
     * @param pluginTemplateSection
     * @param fieldConcatenator
     */
    private DockerDomainComponent getComponent(PluginTemplateSection pluginTemplateSection,
                                               String fieldConcatenator) {
        // need to perform special actions on certain data
        if (pluginTemplateSection.getSectionKey().contains(DockerDomainComponent.orchestration.getValue())) {
            // A null field list still returns orchestration, so the section counts as a component
            // even without fields.
            if (pluginTemplateSection.getFields() != null) {
                for (DynamicField field : pluginTemplateSection.getFields()) {
                    log.debug("   Field Key:     " + field.getFieldKey());
                    log.debug("   Field Value:   " + field.getFieldValue());
                    // Other keys are ignored; a section without this key leaves needsOrchestration
                    // as it was.
                    if (field.getFieldKey().equals("createOrchestrationOfType")) {
                        if (field.getFieldValue().equals("Already Created")) {
                            this.needsOrchestration = false;
                        }
                        // Because handleSection reaches here twice for a top-level section, the
                        // template is read once per call and replaces the previous text.
                        if (field.getFieldValue().equals("Deploy Image and Run Container")) {
                            this.populateOrchestrationFileProvider(this.getDockerOrchestrationTemplateFile());
                            this.needsOrchestration = true;
                        }
                    }
                }
            }
            // Any key containing the orchestration value matches, including numbered copies.
            return DockerDomainComponent.orchestration;
        }
        return null;
    }

    /**
     * Take in a processing stream to populate the configuration stream
     * 
     * @param stream
     */
    private void populateOrchestrationFileProvider(InputStream stream) {
        if (log.isDebugEnabled()) {
            log.debug("populateOrchestrationFileProvider");
        }
        String sectionData = null;
        // On success the template text fully replaces any earlier orchestrationData.
        try {
            sectionData = FileServices.streamToString(stream);
            this.orchestrationData = new StringBuffer(sectionData);
        } catch (IOException e) {
            // On a read failure the stream is closed and orchestrationData keeps its previous
            // content.
            IOUtils.closeQuietly(stream);
            log.error(e.getMessage(), e);
        }
    }

    public InputStream getDockerOrchestrationTemplateFile() {
        // Loaded from the classpath next to this class; getResourceAsStream returns null when the
        // resource is absent.
        return DockerTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/docker/docker/templates/template_rundockercontainer.xml");
    }

}
