/*
 * Generates the files for an ACE broker project from plugin data and returns them as a map from
 * target file to content stream. getConfigurationFiles loads the raw ACE file and runs
 * pluginDataTranslation, which builds a broker template from fragments that subclasses supply
 * through the abstract stream getters. handleSection walks the section tree and fills the @@KEY@@
 * placeholders in those fragments, either substituting or removing them. As it goes, it records
 * the broker name, the bar store, the execution-group list and the orchestration choice in
 * instance fields. getConfigurationFiles reads those fields only after translation, so the
 * translation must run before the rest of the file-building logic.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.ace.templates;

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
 * The ACE Template is used to create the appropriate files to create an ACE Broker with the execution Group created.
 * Additionally, optionally the BAR files can be Deployed and the ACE specific properties overriden at deployment time.
 * 
 */
@XmlRootElement
public abstract class ACETemplate extends AbstractTemplateHandler<String> implements IPluginTemplate {
  private static final long serialVersionUID = -1031334801501013704L;
  private static final Log  log              = LogFactory.getLog(ACETemplate.class);

  private StringBuffer aceTemplateFileData  = new StringBuffer();
  /**
   * Raw ACE file read from getTemplateAceFile, with its first TEMPLATE_ENVIRONMENT token replaced
   * by the broker name. It is written as ace/template.ace.
   */
  private StringBuffer aceFileData          = new StringBuffer();
  /**
   * Orchestration content. Each matching orchestration choice replaces it wholesale, so the last
   * matching section processed decides what is written.
   */
  private StringBuffer orchestrationData    = new StringBuffer();
  /**
   * Content of the placeholder bar file. It is cleared and reloaded on each call and then copied
   * into every execution-group subfolder.
   */
  private final StringBuffer aceTemplateBarFileData = new StringBuffer();

  /**
   * Set by the createOrchestrationOfType field. "Already Created" sets it to false, and each of
   * the three creating or deploying choices sets it to true.
   */
  private boolean      needsOrchestration   = false;
  /**
   * Turned on when a bar store or an execution-group name is seen. Nothing in this class turns it
   * back off.
   */
  private boolean      createSubFolders     = false;
  /**
   * Execution-group names split from executionGroups. It stays null until an ExecutionGroup
   * section with fields has been handled.
   */
  private String[]     subFolders;
  /**
   * Folder name used for the bar store unless a BROKER_DEFAULT_BARSTORE field overrides it.
   */
  private String       defaultBarStore      = "ACE_DEFAULT_BAR_STORE";
  private String       brokerName;
  /**
   * Comma-joined execution-group names, for example "EG1,EG2" after two sections. It is passed as
   * EXECUTION_GROUP_LIST_TO_DEPLOY and split into subFolders.
   */
  private String       executionGroups      = "";

  @Override
  public PluginType getPluginType() {
    return PluginType.template;
  }

  @Override
  public void init() {
    super.init();
  }

  @Override
  public Map<File, InputStream> getConfigurationFiles() throws IOException {
    // populate the raw ACE file into the buffer so we can update it.
    this.aceFileData = new StringBuffer(FileServices.streamToString(getTemplateAceFile()));

    Map<File, InputStream> configuration = new HashMap<File, InputStream>();

    // Must run before the environment update and the folder logic below, because it sets
    // brokerName, createSubFolders, subFolders, needsOrchestration and orchestrationData.
    this.pluginDataTranslation();

    // Uses the BROKER_NAME value captured from the MANDATORY_SECTION during translation.
    updateEnvironmentEntryInAceFile(brokerName);

    String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(getProject());

    if (log.isDebugEnabled()) {
      log.debug("needsOrchstration: " + needsOrchestration + " Project: " + getProject());
    }

    // The orchestration file is added only when a section chose to create or deploy, a project is
    // set, and the helper returned a path.
    if (this.needsOrchestration && getProject() != null && orchestrationFilePath != null) {
      if (log.isDebugEnabled()) {
        log.debug("Adding orchestration file to project.");
      }
      configuration.put(new File(orchestrationFilePath), FileServices.stringToStream(orchestrationData.toString()));
    }

    String projectRoot = ProjectFilesHelper.getProjectRoot(getProject());
    // The configuration file that the orchestration's ACE tasks read.
    configuration.put(new File(projectRoot + File.separatorChar + "ace" + File.separatorChar + "template.ace"), FileServices.stringToStream(aceFileData.toString()));

    if (log.isDebugEnabled()) {
      log.debug("createSubFolders: " + createSubFolders + " Project: " + getProject());
    }

    if (this.createSubFolders && getProject() != null && projectRoot != null) {
      if (log.isDebugEnabled()) {
        log.debug("Adding subfolders to the project.");
      }
      // For a broker named BRK1 this gives <root>/ace/topology/BRK1/ with a trailing separator.
      // Every file below is placed under this folder.
      String barRootDirectory = projectRoot + File.separatorChar + "ace" + File.separatorChar + "topology"
          + File.separatorChar + brokerName + File.separatorChar;

      configuration.put(new File(barRootDirectory + File.separatorChar + "template.xml"),
          FileServices.stringToStream(aceTemplateFileData.toString()));
      if (subFolders != null) {
        // Reset first so that content from an earlier call is not appended twice.
        this.aceTemplateBarFileData.setLength(0);
        this.aceTemplateBarFileData.append(FileServices.streamToString(getAceTemplateBarFilePlaceHolderFile()));

        // Each name is trimmed, so "EG1, EG2" yields the folder EG2 without a leading space. A
        // repeated name maps to the same File key, and the later put replaces the earlier one. An
        // empty list splits to one empty name, which places the placeholder directly in the broker
        // folder.
        for (String subfolder : subFolders) {
          String subFolderAndTemplateFilePath = barRootDirectory + subfolder.trim() + File.separatorChar
              + "template.bar.placeholder";
          log.debug("Adding subfolder for execution group and template placeholder file: "
              + subFolderAndTemplateFilePath);
          configuration.put(new File(subFolderAndTemplateFilePath),
              FileServices.stringToStream(this.aceTemplateBarFileData.toString()));
        }
      }

      // The ReadMe creates the bar store folder next to the execution-group folders and tells
      // users where real bar files belong.
      String aceBuildStoreFilePath = barRootDirectory + File.separatorChar + defaultBarStore + File.separatorChar
          + "ReadMe.txt";

      configuration.put(
          new File(aceBuildStoreFilePath),
          FileServices
              .stringToStream("Place your actual barfiles in this directory and the placeholder barfiles in the directories that represent your execution groups."));
    }

    return configuration;
  }

  /**
   * Output order is fixed here: the start fragment, then each top-level section in order (with its
   * subsections), then the execution-group list entry, then the end fragment. When the plugin data
   * has no sections, nothing is appended and the template stays empty.
   */
  private void pluginDataTranslation() {
    PluginData pluginData = super.getPluginData();
    if (log.isDebugEnabled() && pluginData.getFields() != null) {
      for (DynamicField field : pluginData.getFields()) {
        log.debug(field.getFieldKey());
        log.debug(field.getFieldValue());
      }
    }

    if (pluginData.getSections() != null) {

      populateAceTemplateStartFileProvider();

      for (PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {
        // Each top-level section starts without a suffix, so handleSection derives one from that
        // section's own key.
        String fieldConcatenator = null;
        handleSection(pluginTemplateSection, fieldConcatenator);
      }
      // Runs after all sections, so it receives every execution-group name collected during the
      // walk. The null concatenator means the entry is not suffixed.
      populateDictionaryData("EXECUTION_GROUP_LIST_TO_DEPLOY", executionGroups, null);

      populateAceTemplateEndFileProvider();
    }
  }

  /**
   * Handles one section and then recurses into its subsections with the same suffix. The key
   * checks below use contains and are independent ifs, so one key can match several branches.
   * After those branches, a general pass over the fields either removes their placeholders or
   * hands them to the dictionary.
   */
  private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator) {
    log.debug("=========================================================");
    log.debug("Section:         " + pluginTemplateSection.getSectionKey());
    log.debug("Section Header:  " + pluginTemplateSection.getHeader());
    log.debug("Section Parent:  " + pluginTemplateSection.getParentSectionKey());
    log.debug("Section Enabled: " + pluginTemplateSection.isEnabled());

    // Only a top-level call arrives with a null suffix; subsections inherit the suffix their
    // parent computed.
    if (fieldConcatenator == null) {
      // check for the underscore number at the end of the section key and pluck off the value
      if (StringUtils.containsUnderscoreNumeric(pluginTemplateSection.getSectionKey())) {
        // The suffix comes from the key's trailing underscore number through the StringUtils
        // helpers and is then incremented.
        fieldConcatenator = StringUtils.getLastUnderscoreNumeric(pluginTemplateSection.getSectionKey());
        fieldConcatenator = StringUtils.incrementLastNumeric(fieldConcatenator);
      } else if (pluginTemplateSection.isCopy()) {
        // A copied section without a numbered key gets "_1", the suffix the fragment files are
        // written with, so its placeholders match unchanged. Any other section keeps a null suffix
        // and matches only unsuffixed placeholders.
        fieldConcatenator = "_1";
      }
    }

    // check to see if the section is enabled, if not return
    if (!pluginTemplateSection.isEnabled()) {
      if (pluginTemplateSection.getFields() != null) {
        for (DynamicField field : pluginTemplateSection.getFields()) {
          // remove the entry from the template file for that field in the section
          log.debug("   Field Key:     " + field.getFieldKey());
          log.debug("   Field Concat:  " + fieldConcatenator);
          log.debug("   Field Value:   " + field.getFieldValue());
          removeEntryFromAceTemplateFile(field.getFieldKey(), fieldConcatenator);
        }
      }
      return;
    }

    // find the mandatory section to get the environment name.
    if (pluginTemplateSection.getSectionKey().contains("MANDATORY_SECTION")) {
      if (pluginTemplateSection.getFields() != null) {
        for (DynamicField field : pluginTemplateSection.getFields()) {
          log.debug("   Field Key:     " + field.getFieldKey());
          log.debug("   Field Value:   " + field.getFieldValue());

          if (field.getFieldKey().equals("BROKER_NAME")) {
            brokerName = field.getFieldValue();
          }
        }
      }
    }

    // find the deployBroker section to get the default bar store.
    if (pluginTemplateSection.getSectionKey().contains("deployBroker")) {
      if (pluginTemplateSection.getFields() != null) {
        for (DynamicField field : pluginTemplateSection.getFields()) {
          log.debug("   Field Key:     " + field.getFieldKey());
          log.debug("   Field Value:   " + field.getFieldValue());

          if (field.getFieldKey().equals("BROKER_DEFAULT_BARSTORE")) {
            defaultBarStore = field.getFieldValue();
            createSubFolders = true;
          }
        }
      }
    }

    // handle the execution group definition
    if (pluginTemplateSection.getSectionKey().contains("ExecutionGroup")) {
      // Appends a fresh execution-group fragment with its "_1" placeholders rewritten to this
      // section's suffix. This happens before the substitutions below so they can find this
      // instance's placeholders.
      populateAceExecutionGroupFileProvider(fieldConcatenator);
      if (pluginTemplateSection.getFields() != null) {
        for (DynamicField field : pluginTemplateSection.getFields()) {

          if (log.isDebugEnabled()) {
            log.debug("   Field Key:     " + field.getFieldKey());
            log.debug("   Field Value:   " + field.getFieldValue());
          }

          if (field.getFieldKey().equals("EXECUTION_GROUP_NAME")) {
            // The first name starts the list and each later name is added after a comma, for
            // example "EG1" then "EG1,EG2".
            if (executionGroups.isEmpty()) {
              executionGroups = field.getFieldValue();
            } else {
              executionGroups += "," + field.getFieldValue();
            }
            createSubFolders = true;
          }
          if (field.getFieldKey().equals("BROKER_DEFAULT_BARSTORE")) {
            defaultBarStore = field.getFieldValue();
            createSubFolders = true;
          }
          // These two keys are substituted here, and the general pass below skips them. A value of
          // "Default", in any case, is written as an empty string.
          if (field.getFieldKey().equals("EXECUTION_GROUP_NAME") || field.getFieldKey().equals("EXECUTIONGROUP_DEPLOYMENT_MODE")) {
            String value = field.getFieldValue();
            if (value.equalsIgnoreCase("Default")) {
              value = "";
            }
            updateACETemplateFile(field.getFieldKey(), value, fieldConcatenator);
          }
        }
        if (log.isDebugEnabled()) {
          log.debug("SubFolders to be created: " + executionGroups);
        }
        // Recomputed after every ExecutionGroup section, so it always holds all names collected so
        // far.
        subFolders = executionGroups.split(",");
      }
    }

    // handle the bar override definitions
    if (pluginTemplateSection.getSectionKey().contains("BarOverrides")) {
      // Follows the execution-group pattern: append a suffixed bar-override fragment, then
      // substitute its three keys, with "Default" becoming an empty string.
      populateAceBarOverrideFileProvider(fieldConcatenator);
      if (pluginTemplateSection.getFields() != null) {
        for (DynamicField field : pluginTemplateSection.getFields()) {

          if (log.isDebugEnabled()) {
            log.debug("   Field Key:     " + field.getFieldKey());
            log.debug("   Field Value:   " + field.getFieldValue());
          }

          if (field.getFieldKey().equals("BARFILE_OVERRIDE_KEY") || field.getFieldKey().equals("BAR_FILE_NAME")
              || field.getFieldKey().equals("BAR_OVERRIDE_EXECUTION_GROUP_NAME")) {
            String value = field.getFieldValue();
            if (value.equalsIgnoreCase("Default")) {
              value = "";
            }
            updateACETemplateFile(field.getFieldKey(), value, fieldConcatenator);
          }
        }
      }
    }
    // Handle the http property section
    if (pluginTemplateSection.getSectionKey().contains("HTTPProperty")) {
      // Appends a suffixed HTTP property fragment, then substitutes only HTTP_PROPERTY_KEY. Other
      // fields are left to the general pass.
      populateAceHttpPropertyFileProvider(fieldConcatenator);
      if (pluginTemplateSection.getFields() != null) {

        for (DynamicField field : pluginTemplateSection.getFields()) {

          if (log.isDebugEnabled()) {
            log.debug("   Field Key:     " + field.getFieldKey());
            log.debug("   Field Value:   " + field.getFieldValue());
          }

          if (field.getFieldKey().equals("HTTP_PROPERTY_KEY")) {
            String value = field.getFieldValue();
            if (value.equalsIgnoreCase("Default")) {
              value = "";
            }
            updateACETemplateFile(field.getFieldKey(), value, fieldConcatenator);
          }
        }
      }
    }

    // Handle the config service section
    if (pluginTemplateSection.getSectionKey().contains("ConfigServiceProperty")) {
      // Appends a suffixed configuration-service fragment, then substitutes only
      // CONFIG_SERVICE_PROPERTY_KEY.
      populateAceConfigServiceFileProvider(fieldConcatenator);
      if (pluginTemplateSection.getFields() != null) {
        for (DynamicField field : pluginTemplateSection.getFields()) {

          if (log.isDebugEnabled()) {
            log.debug("   Field Key:     " + field.getFieldKey());
            log.debug("   Field Value:   " + field.getFieldValue());
          }

          if (field.getFieldKey().equals("CONFIG_SERVICE_PROPERTY_KEY")) {
            String value = field.getFieldValue();
            if (value.equalsIgnoreCase("Default")) {
              value = "";
            }
            updateACETemplateFile(field.getFieldKey(), value, fieldConcatenator);
          }
        }
      }
    }

    // Handle the Orchestration section
    if (pluginTemplateSection.getSectionKey().contains("orchestration")) {
      if (pluginTemplateSection.getFields() != null) {
        for (DynamicField field : pluginTemplateSection.getFields()) {
          log.debug("   Field Key:     " + field.getFieldKey());
          log.debug("   Field Value:   " + field.getFieldValue());

          // Set Orchestration specific Variables
          if (field.getFieldKey().equals("createOrchestrationOfType")) {

            // Values are compared exactly. A value matching none of the four choices leaves
            // needsOrchestration and orchestrationData as they were.
            if (field.getFieldValue().equals("Already Created")) {
              needsOrchestration = false;
            }

            if (field.getFieldValue().equals("Create Message Broker Only")) {
              needsOrchestration = true;
              populateOrchestrationFileProvider(getCreateBrokerOnlyOrchestrationTemplateFile());
            }

            if (field.getFieldValue().equals("Deploy to Message Broker Only")) {
              needsOrchestration = true;
              populateOrchestrationFileProvider(getDeployBrokerOnlyOrchestrationTemplateFile());
            }

            if (field.getFieldValue().equals("Create and Deploy to Message Broker")) {
              needsOrchestration = true;
              populateOrchestrationFileProvider(getCreateAndDeployOrchestrationTemplateFile());
            }
            // Only the first createOrchestrationOfType field in the section is acted on; the loop
            // stops there.
            break;
          }

        }
      }
    }

    // General pass over every field of an enabled section, including fields already handled above.
    if (pluginTemplateSection.getFields() != null) {
      for (DynamicField field : pluginTemplateSection.getFields()) {
        log.debug("   Field Key:     " + field.getFieldKey());
        log.debug("   Field Concat:  " + fieldConcatenator);
        log.debug("   Field Value:   " + field.getFieldValue());

        // A value of "null", "none" or "Default" (any case), or an empty value, deletes the
        // field's placeholder. For example, a field X with value "none" removes @@X@@ and creates
        // no dictionary entry.
        if (field.getFieldValue().equalsIgnoreCase("null") || field.getFieldValue().equalsIgnoreCase("none")
            || field.getFieldValue().isEmpty() || field.getFieldValue().equalsIgnoreCase("Default")) {
          removeEntryFromAceTemplateFile(field.getFieldKey(), fieldConcatenator);
        }
        // The remaining values go to the dictionary, except for keys already substituted above.
        // For example, X with value "abc" and suffix "_2" is passed as X, "abc", "_2". Empty
        // values and createOrchestrationOfType are filtered out just below.
        if (!(field.getFieldValue().equalsIgnoreCase("null") || field.getFieldValue().equalsIgnoreCase("none")
            || field.getFieldValue().equalsIgnoreCase("Default")
            || field.getFieldKey().equalsIgnoreCase("EXECUTION_GROUP_NAME")
            || field.getFieldKey().equalsIgnoreCase("EXECUTIONGROUP_DEPLOYMENT_MODE")
            || field.getFieldKey().equalsIgnoreCase("BARFILE_OVERRIDE_KEY")
            || field.getFieldKey().equalsIgnoreCase("BAR_FILE_NAME")
            || field.getFieldKey().equalsIgnoreCase("BAR_OVERRIDE_EXECUTION_GROUP_NAME")
            || field.getFieldKey().equalsIgnoreCase("HTTP_PROPERTY_KEY")
            || field.getFieldKey().equalsIgnoreCase("CONFIG_SERVICE_PROPERTY_KEY"))) {

          if (!field.getFieldValue().isEmpty()
              && !field.getFieldKey().equalsIgnoreCase("createOrchestrationOfType")) {
            populateDictionaryData(field.getFieldKey(), field.getFieldValue(), fieldConcatenator);
          }
        }
      }
    }

    // recursively handle the subsections
    if (pluginTemplateSection.getSections() != null) {
      // Subsections reuse this section's suffix instead of deriving their own.
      for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection.getSections()) {
        handleSection(pluginTemplateSubSection, fieldConcatenator);
      }
    }

    fieldConcatenator = null;
  }

  private void updateACETemplateFile(String fieldKey, String fieldValue, String fieldConcatenator) {

    if (log.isDebugEnabled()) {
      log.debug("   Replacing    :     @@" + fieldKey + "@@");
      log.debug("   or Replaing  :     @@" + fieldKey + fieldConcatenator + "@@");
      log.debug("   With String  :     " + fieldValue);
    }

    int start = aceTemplateFileData.indexOf("@@" + fieldKey + "@@");
    int end = 0;

    if (start == -1 && fieldConcatenator != null) {
      start = aceTemplateFileData.indexOf("@@" + fieldKey + fieldConcatenator + "@@");
      end = start + fieldKey.length() + fieldConcatenator.length() + 4;
    } else {
      end = start + fieldKey.length() + 4;
    }

    // When neither form is found, the buffer is left unchanged and the miss is only logged.
    if (start != -1) {
      aceTemplateFileData = aceTemplateFileData.replace(start, end, fieldValue);
      log.debug("   Updated String   :     " + aceTemplateFileData.toString());
    } else {
      log.debug("   No Match Found   :     " + aceTemplateFileData.toString());
    }

  }

  /**
   * Uses the same two-step lookup as updateACETemplateFile but deletes just the first matching
   * token. Text around the token stays in the template.
   */
  private void removeEntryFromAceTemplateFile(String fieldKey, String fieldConcatenator) {

    log.debug("   Attempt Removal of DictionaryEntry   :     @@" + fieldKey + "@@");
    log.debug("   attempt Removing of DictionaryEntry   :     @@" + fieldKey + fieldConcatenator + "@@");
    log.debug("   String To Search :     " + aceTemplateFileData.toString());

    int start = aceTemplateFileData.indexOf("@@" + fieldKey + "@@");
    int end = 0;

    if (start == -1 && fieldConcatenator != null) {
      start = aceTemplateFileData.indexOf("@@" + fieldKey + fieldConcatenator + "@@");
      // necessary extra characters from the end of key plus concatenator
      end = start + fieldKey.length() + fieldConcatenator.length() + 4;
    } else {
      // necessary extra characters from the end of the key.
      end = start + fieldKey.length() + 4;
    }

    if (start != -1) {
      aceTemplateFileData = aceTemplateFileData.replace(start, end, "");
      log.debug("   Updated String   :     " + aceTemplateFileData.toString());
    } else {
      log.debug("   No Match Found   :     " + aceTemplateFileData.toString());
    }

  }

  /**
   * Replaces only the first TEMPLATE_ENVIRONMENT token in the raw ACE file.
   */
  private void updateEnvironmentEntryInAceFile(String environmentName) {

    log.debug("   Updating Environment DictionaryEntry with   :     " + environmentName);
    log.debug("   String To Search                        " + aceFileData.toString());

    int start = aceFileData.indexOf("TEMPLATE_ENVIRONMENT");
    int end = start + "TEMPLATE_ENVIRONMENT".length();

    aceFileData = aceFileData.replace(start, end, environmentName);

    log.debug("   Updated String   :     " + aceFileData.toString());
  }

  private void populateAceTemplateStartFileProvider() {

    String aceStartOfTemplateData = null;
    // On a read failure the stack trace is printed and the start fragment is left out, but the
    // build continues.
    try {
      aceStartOfTemplateData = FileServices.streamToString(getAceStartOfBrokerTemplateFile());
      aceTemplateFileData.append(aceStartOfTemplateData);
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Every occurrence of "_1" in the fragment is rewritten to the section's suffix, so that each
   * execution-group instance gets distinct placeholders. On a read failure the stack trace is
   * printed.
   */
  private void populateAceExecutionGroupFileProvider(String fieldConcatenator) {
    String aceExecutionGroupData = null;

    try {
      aceExecutionGroupData = FileServices.streamToString(getAceExecutionGroupTemplateFile());
    } catch (IOException e) {
      e.printStackTrace();
    }

    aceExecutionGroupData = aceExecutionGroupData.replaceAll("_1", fieldConcatenator);

    aceTemplateFileData.append(aceExecutionGroupData);

  }

  /**
   * Same approach as the execution-group fragment, applied to the bar-override fragment.
   */
  private void populateAceBarOverrideFileProvider(String fieldConcatenator) {

    String aceBarOverrideData = null;

    try {
      aceBarOverrideData = FileServices.streamToString(getAceBarOverrideTemplateFile());
    } catch (IOException e) {
      e.printStackTrace();
    }

    aceBarOverrideData = aceBarOverrideData.replaceAll("_1", fieldConcatenator);

    aceTemplateFileData.append(aceBarOverrideData);

  }

  /**
   * Same approach, applied to the HTTP property fragment.
   */
  private void populateAceHttpPropertyFileProvider(String fieldConcatenator) {

    String aceHttpPropertyData = null;

    try {
      aceHttpPropertyData = FileServices.streamToString(getAceHttpPropertyTemplateFile());
    } catch (IOException e) {
      e.printStackTrace();
    }

    aceHttpPropertyData = aceHttpPropertyData.replaceAll("_1", fieldConcatenator);

    aceTemplateFileData.append(aceHttpPropertyData);

  }

  /**
   * Same approach, applied to the configuration-service fragment.
   */
  private void populateAceConfigServiceFileProvider(String fieldConcatenator) {

    String aceConfigServiceData = null;

    try {
      aceConfigServiceData = FileServices.streamToString(getAceConfigServiceTemplateFile());
    } catch (IOException e) {
      e.printStackTrace();
    }

    aceConfigServiceData = aceConfigServiceData.replaceAll("_1", fieldConcatenator);

    aceTemplateFileData.append(aceConfigServiceData);

  }

  /**
   * Closes the template. Called once, after all sections have been appended.
   */
  private void populateAceTemplateEndFileProvider() {
    String aceEndOfTemplateData = null;

    try {
      aceEndOfTemplateData = FileServices.streamToString(getAceEndOfBrokerTemplateFile());
      aceTemplateFileData.append(aceEndOfTemplateData);
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Replaces orchestrationData with the stream's whole content. On an IOException the stream is
   * closed quietly and the previous data is kept.
   */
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
      e.printStackTrace();
    }
  }

  /**
   * Each getter below supplies a stream that this class reads fully into a string. Subclasses
   * choose the concrete content.
   */
  protected abstract InputStream getCreateBrokerOnlyOrchestrationTemplateFile();

  protected abstract InputStream getDeployBrokerOnlyOrchestrationTemplateFile();

  protected abstract InputStream getCreateAndDeployOrchestrationTemplateFile();

  protected abstract InputStream getAceStartOfBrokerTemplateFile();

  protected abstract InputStream getAceDeployBrokerFile();

  protected abstract InputStream getTemplateAceFile();

  protected abstract InputStream getAceExecutionGroupTemplateFile();

  protected abstract InputStream getAceEndOfBrokerTemplateFile();

  protected abstract InputStream getAceBarOverrideTemplateFile();

  protected abstract InputStream getAceHttpPropertyTemplateFile();

  protected abstract InputStream getAceConfigServiceTemplateFile();

  /**
   * The content of this placeholder file is copied into every execution-group subfolder.
   */
  protected abstract InputStream getAceTemplateBarFilePlaceHolderFile();

}
