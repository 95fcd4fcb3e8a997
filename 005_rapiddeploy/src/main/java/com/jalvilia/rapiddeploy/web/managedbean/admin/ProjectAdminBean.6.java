package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntryType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.faces.Functions;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.SelectableListDataModel;
import com.jalvilia.rapiddeploy.web.validation.ArtifactPluginPathValidator;
import com.jalvilia.rapiddeploy.web.validation.ProjectPluginPathValidator;
import com.jalvilia.rapiddeploy.web.validation.ScmPluginPathValidator;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.UIInput;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.model.SelectItem;
import jakarta.faces.validator.ValidatorException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.FlowEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {

   private final static Log log = LogFactory.getLog(ProjectAdminBean.class);

   @Getter
   private List<String> selectedParameters;
   @Getter
   @Setter
   private String oldProjectName = null;
   @Getter
   @Setter
   private String customParameterName = null;
   @Setter
   @Getter
   private String chefCookbookVersion;
   @Setter
   @Getter
   private String selectedEnvironmentToExtract;
   private String recipeName = null;
   private String cookbookName = null;
   @Setter
   @Getter
   private String server;
   @Setter
   @Getter
   private String environment;
   @Setter
   @Getter
   private String application;

   private String selectedTaskEntryType;
   private String selectedTaskEntryKey;
   private String selectedTaskEntryValue;

   private MvEntry selectedTaskEntry;
   private List<MvEntry> selectedTaskEntries;
   private List<MvEntry> copiedTaskEntries;

   /**
    * Validates and prepares the plugin data when moving between wizard steps.
    */
   @Override
   public String onFlowProcess(FlowEvent event) {
      // Leaving the 'wizardGeneralTab' step
      if (event.getOldStep().equals("wizardGeneralTab") && event.getNewStep().equals("wizardScmTab")) {
         // When skipping, select the default plugins
         if (isSkip()) {
            // In skip mode the defaults are picked here because the user never sees the SCM tab.
            // If no default can be resolved, the wizard stays on the general tab rather than
            // moving on with empty plugin data.
            selectDefaultScmPlugin();
            updateScmPluginDataXml();
            if (getSelectedScmPluginData() == null || getSelectedScmPluginName() == null) {
               return event.getOldStep();
            }

            // The artifact default is only tried once the SCM default has resolved, so at most one
            // of the two failures is reported per attempt.
            selectDefaultArtifactPlugin();
            updateArtifactPluginDataXml();
            if (getSelectedArtifactPluginData() == null || getSelectedArtifactPluginName() == null) {
               return event.getOldStep();
            }
         }
      }

      // Leaving the 'wizardScmTab' step, validate the selected SCM plugin data
      if (event.getOldStep().equals("wizardScmTab") && event.getNewStep().equals("wizardArtifactTab")) {
         // Update SCM plugin data from wizard tab data
         updateScmPluginDataXml();

         // When skipping, select the default artifact plugin
         if (isSkip()) {
            // The SCM default was already chosen earlier, so only the artifact plugin is defaulted
            // when skipping from this tab.
            selectDefaultArtifactPlugin();
            updateArtifactPluginDataXml();
            if (getSelectedArtifactPluginData() == null || getSelectedArtifactPluginName() == null) {
               return event.getOldStep();
            }
         }

         // Return the 'wizardScmTab' step if the validation is not successful.
         ProjectPluginPathValidator scmPluginPathValidator = new ScmPluginPathValidator(getSelectedScmPluginData());
         // The messages are attached to the ":scmDataPanel" child of the wizard's parent, so they
         // appear beside the SCM fields. Any single error keeps the user on the SCM tab.
         if (CollectionUtils.isNotEmpty(scmPluginPathValidator.getErrorMessages())) {
            for (String errorMsg : scmPluginPathValidator.getErrorMessages()) {
               FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId() + ":scmDataPanel", errorMsg);
            }
            return event.getOldStep();
         }
      }

      // Leaving the 'wizardArtifactTab' step, validate the selected Artifact plugin data
      if (event.getOldStep().equals("wizardArtifactTab") && event.getNewStep().equals("wizardFileSystemTab")) {
         // Update Artifact plugin data from wizard tab data
         updateArtifactPluginDataXml();

         // Return the 'wizardArtifactTab' step if the validation is not successful.
         ProjectPluginPathValidator artifactPluginPathValidator = new ArtifactPluginPathValidator(getSelectedArtifactPluginData());
         // Same rule as the SCM tab: one or more path errors keep the user on the artifact tab.
         if (CollectionUtils.isNotEmpty(artifactPluginPathValidator.getErrorMessages())) {
            for (String errorMsg : artifactPluginPathValidator.getErrorMessages()) {
               FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId() + ":artifactDataPanel", errorMsg);
            }
            return event.getOldStep();
         }
      }

      // On the 'wizardTargetTab' step, check the environment details
      // If not valid, remain on the step
      if (event.getOldStep().equals("wizardTargetTab") && event.getNewStep().equals("wizardTemplateTab")) {
         // The target details are all-or-nothing. See validateEnvironment.
         if (!validateEnvironment(event.getComponent().getParent().getClientId())) {
            return event.getOldStep();
         }
      }

      // Perform the default behaviour.
      return super.onFlowProcess(event);
   }

   /**
    * Returns true when server, environment and application are all blank, because the target is
    * optional. If any one is filled, all three are required. Every missing field gets its own
    * message, instead of stopping at the first, so the user sees all the problems in one pass.
    */
   private boolean validateEnvironment(String wizardComponentId) {
      // Only validate if any of them is filled
      if (StringUtils.isBlank(getServer()) && StringUtils.isBlank(getEnvironment()) && StringUtils.isBlank(getApplication())) {
         return true;
      }

      boolean valid = true;
      if (StringUtils.isBlank(getServer())) {
         FacesUtils.addErrorMessage(wizardComponentId + ":serverName", "Server Name is required!");
         valid = false;
      }

      if (StringUtils.isBlank(getEnvironment())) {
         FacesUtils.addErrorMessage(wizardComponentId + ":environmentName", "Installation Name is required!");
         valid = false;
      }

      if (StringUtils.isBlank(getApplication())) {
         FacesUtils.addErrorMessage(wizardComponentId + ":applicationName", "Configuration Name is required!");
         valid = false;
      }
      return valid;
   }

   ////////////////////////////////////////////////////////////////////////////////
   // TASK PARAMETER METHODS
   ////////////////////////////////////////////////////////////////////////////////

   public SelectableListDataModel<MvParam> getSelectableTasksParameters() {
      // Returns null when no task is selected in the diagram, so the view must handle a null
      // model.
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null) {

         // Update selection flag for model view
         Set<String> paramNames = new HashSet<>();
         List<MvParam> params = selectedTask.getParameter();

         // This mutates the task's own parameters on every call. The first visible parameter with
         // a given name is flagged as the main value, and later ones with the same name are not.
         // For example, visible params a, b, a give true, true, false. Hidden params keep whatever
         // flag they already had and do not claim a name.
         for (MvParam param : params) {
            // If this parameter is hidden then ignore it
            if (!BooleanUtils.toBoolean(param.getHidden())) {
               if (paramNames.contains(param.getName())) {
                  param.setMainValue(false);
               } else {
                  paramNames.add(param.getName());
                  param.setMainValue(true);
               }
            }
         }

         // Return the selectable list
         return new SelectableListDataModel<>(params);
      }
      return null;
   }

   public SelectableListDataModel<MvEntry> getSelectableTasksEntries() {
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null) {
         return new SelectableListDataModel<>(selectedTask.getEntry());
      }
      return null;
   }

   public void addTaskEntryActionListener(ActionEvent event) {
      log.debug("addTaskEntryActionListener");

      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null) {
         // Validate first
         if (StringUtils.isBlank(getSelectedTaskEntryKey())) {
            addErrorMessage("Add Task Entry", "ERROR: Entry Key cannot be blank.");
            return;
         }

         // Then add
         MvEntry newEntry = new MvEntry();
         // valueOf throws when the chosen type is null or is not an MvEntryType constant name. The
         // blank-key check above does not cover the type.
         newEntry.setType(MvEntryType.valueOf(getSelectedTaskEntryType()));
         newEntry.setName(getSelectedTaskEntryKey());
         newEntry.setValue(getSelectedTaskEntryValue());
         selectedTask.getEntry().add(newEntry);

         // Finally clear data
         setSelectedTaskEntryType(null);
         setSelectedTaskEntryKey(null);
         setSelectedTaskEntryValue(null);
      }
   }

   public void removeTaskEntryActionListener(MvEntry entry) {
      log.debug("removeTaskEntryActionListener");

      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null) {
         // Removal goes through List.remove, so it relies on MvEntry equality and removes only the
         // first match.
         selectedTask.getEntry().remove(entry);
      }
   }

   public void validateTaskEntryKey(FacesContext context, UIComponent component, Object value) throws ValidatorException {
      if (log.isDebugEnabled()) {
         log.debug("validateTaskEntryKey");
      }

      // Obtain UIInputs..
      if (component instanceof UIInput) {
         UIInput inputText = (UIInput) component;

         // Get values
         if (log.isDebugEnabled()) {
            log.debug("Old value:" + inputText.getValue());
            log.debug("New value:" + value);
         }

         // Check if values are the same
         if (inputText.getValue().equals(value)) {
            return;
         }

         if (StringUtils.isBlank((String) value)) {
            // Putting the old value back as the submitted value makes the field redisplay its
            // previous key instead of the rejected blank one.
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Task Entry Key", "ERROR: Entry Key cannot be blank."));
         }
      }
   }

   public void copyAllSelectedTaskEntries(ActionEvent event) {
      if (CollectionUtils.isNotEmpty(getSelectedTaskEntries())) {
         // Copy and clear selected task entries
         setCopiedTaskEntries(new ArrayList<MvEntry>());
         for (MvEntry selectedEntry : getSelectedTaskEntries()) {
            getCopiedTaskEntries().add(selectedEntry);
         }
         getSelectedTaskEntries().clear();
      }
   }

   public void pasteAllSelectedTaskEntries(ActionEvent event) {
      if (log.isDebugEnabled()) {
         log.debug("pasteAllSelectedTaskEntries");
      }

      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (CollectionUtils.isNotEmpty(getCopiedTaskEntries()) && selectedTask != null) {
         // Iterate and paste
         for (MvEntry copiedEntry : getCopiedTaskEntries()) {
            // Each pasted entry is a deep copy, so it does not share state with the source task's
            // entries. The clipboard is cleared afterwards, which means one copy can be pasted
            // only once.
            selectedTask.getEntry().add((MvEntry) DeepCopy.copyQuietly(copiedEntry));
         }
         // Finally clear data
         getCopiedTaskEntries().clear();

      }
   }

   public void removeAllSelectedTaskEntries(ActionEvent event) {
      if (log.isDebugEnabled()) {
         log.debug("removeAllSelectedTaskEntries");
      }
      // Entries are removed from the task's list, not from the selection list, so iterating the
      // selection here is not disturbed by the removal.
      if (CollectionUtils.isNotEmpty(getSelectedTaskEntries())) {
         // Remove only selected task entries
         for (MvEntry selectedEntry : getSelectedTaskEntries()) {
            removeTaskEntryActionListener(selectedEntry);
         }
      }
   }

   public SelectItem[] getAllTaskEntryTypes() {
      if (log.isDebugEnabled()) {
         log.debug("getAllTaskEntryTypes");
      }
      List<SelectItem> items = new ArrayList<>();
      for (MvEntryType entryType : MvEntryType.values()) {
         // UNKNOWN is left out so users cannot create an entry of that type by choosing it.
         if (!entryType.equals(MvEntryType.UNKNOWN)) {
            items.add(new SelectItem(entryType, entryType.name()));
         }
      }
      return items.toArray(new SelectItem[items.size()]);
   }

   ////////////////////////////////////////////////////////////////////////////////
   // GETTERS and SETTERS
   ////////////////////////////////////////////////////////////////////////////////

   public void setSelectedTaskEntry(MvEntry selectedTaskEntry) {
      this.selectedTaskEntry = selectedTaskEntry;
   }

   public MvEntry getSelectedTaskEntry() {
      return selectedTaskEntry;
   }

   public void setSelectedTaskEntryType(String selectedTaskEntryType) {
      this.selectedTaskEntryType = selectedTaskEntryType;
   }

   public String getSelectedTaskEntryType() {
      return selectedTaskEntryType;
   }

   public void setSelectedTaskEntryKey(String selectedTaskEntryKey) {
      this.selectedTaskEntryKey = selectedTaskEntryKey;
   }

   public String getSelectedTaskEntryKey() {
      return selectedTaskEntryKey;
   }

   public void setSelectedTaskEntryValue(String selectedTaskEntryValue) {
      this.selectedTaskEntryValue = selectedTaskEntryValue;
   }

   public String getSelectedTaskEntryValue() {
      return selectedTaskEntryValue;
   }

   public void setSelectedTaskEntries(List<MvEntry> selectedTaskEntries) {
      this.selectedTaskEntries = selectedTaskEntries;
   }

   public List<MvEntry> getSelectedTaskEntries() {
      return selectedTaskEntries;
   }

   public void setCopiedTaskEntries(List<MvEntry> copiedTaskEntries) {
      this.copiedTaskEntries = copiedTaskEntries;
   }

   public List<MvEntry> getCopiedTaskEntries() {
      return copiedTaskEntries;
   }

   public SelectItem[] getAvailableParameters() {
      Task taskMetadata = getSelectedTaskMetadata();
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      // Offers only the metadata parameters that the task does not already have, compared by name.
      // Returns null rather than an empty array when there is no selected task or no parameter
      // metadata.
      if (selectedTask != null && taskMetadata != null && taskMetadata.getParameters() != null && taskMetadata.getParameters().getParameter() != null) {
         List<Parameter> parameters = taskMetadata.getParameters().getParameter();
         List<SelectItem> paramNames = new ArrayList<>();

         List<MvParam> params = selectedTask.getParameter();
         boolean hasParameter;

         for (Parameter parameter : parameters) {
            String parameterName = parameter.getName();

            hasParameter = false;
            for (MvParam param : params) {
               if (parameterName.equals(param.getName())) {
                  hasParameter = true;
                  break;
               }
            }
            if (!hasParameter) {
               paramNames.add(new SelectItem(parameterName, Functions.parameterToText(parameterName)));
            }
         }

         return paramNames.toArray(new SelectItem[paramNames.size()]);
      }
      return null;
   }

   public void setSelectedParameters(List<String> selectedParameters) {
      this.selectedParameters = selectedParameters;
   }

   public String getParameterTooltip(MvParam mvParam) {
      // Typed parameters get their metadata from their parameter type. Everything else, including
      // a null mvParam, is looked up by name in the selected task's metadata.
      Parameter parameter = (mvParam == null || !mvParam.isTypeParam() || mvParam.getParameterType() == null
         ? getParameter(mvParam) : mvParam.getParameterType().getParameter(mvParam));
      if (parameter != null) {
         if (StringUtils.isNotBlank(parameter.getToolTipText())) {
            // chop removes the final character of the tooltip text, and all tab runs are stripped
            // out. Without tooltip text, the parameter name is shown instead. An unknown parameter
            // gives an empty tooltip.
            return StringUtils.chop(parameter.getToolTipText())
               .replaceAll("\\t+", "");
         } else {
            return parameter.getName();
         }
      }
      return "";
   }

   public String getParameterOptional(MvParam mvParam) {
      Parameter parameter = getParameter(mvParam);
      if (parameter != null) {
         return parameter.getOptional();
      }
      // A parameter with no metadata is treated as optional ("true").
      return "true";
   }

   public String getParameterType(MvParam mvParam) {
      Parameter parameter = (mvParam == null || !mvParam.isTypeParam() || mvParam.getParameterType() == null
         ? getParameter(mvParam) : mvParam.getParameterType().getParameter(mvParam));
      if (parameter != null) {
         return parameter.getType();
      }
      // A parameter with no metadata defaults to a plain string type.
      return "java.lang.String";
   }

   private Parameter getParameter(MvParam mvParam) {
      if (mvParam != null) {
         return getParameter(mvParam.getName());
      } else {
         return null;
      }
   }

   /**
    * Does a linear search and returns the first metadata parameter whose name matches. A blank
    * name, or missing metadata, gives null.
    */
   private Parameter getParameter(String type) {
      Task taskMetadata = getSelectedTaskMetadata();
      if (StringUtils.isNotEmpty(type) && taskMetadata != null && taskMetadata.getParameters() != null && taskMetadata.getParameters().getParameter() != null) {
         for (Parameter parameter : taskMetadata.getParameters().getParameter()) {
            if (StringUtils.isNotEmpty(type) && parameter.getName().equals(type)) {
               return parameter;
            }
         }
      }
      return null;
   }

   ////////////////////////////////////////////////////////////////////////////////
   // TASK NAME AND BRANCH METHODS
   ////////////////////////////////////////////////////////////////////////////////

   public void validateTaskName(FacesContext context, UIComponent component, Object value) throws ValidatorException {
      if (log.isDebugEnabled()) {
         log.debug("validateTaskName");
      }

      // Obtain UIInputs..
      if (component instanceof UIInput) {
         UIInput inputText = (UIInput) component;

         // Get values
         if (log.isDebugEnabled()) {
            log.debug("Old value:" + inputText.getValue());
            log.debug("New value:" + value);
         }

         // Check if values are the same
         if (inputText.getValue().equals(value)) {
            return;
         }

         if (StringUtils.isBlank((String) value)) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Task Name", "ERROR: Task Name cannot be blank."));
         }

         // The name must be unique across the tasks known to the diagram manager.
         if (!getOrchestrationDiagramManager().isTaskNameUnique((String) value)) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Task Name", "ERROR: Task Name already exists."));
         }
      }
   }

   public void validateFailureBranchName(FacesContext context, UIComponent component, Object value) throws ValidatorException {
      if (log.isDebugEnabled()) {
         log.debug("validateFailureBranchName");
      }

      // Obtain UIInputs..
      if (component instanceof UIInput) {
         UIInput inputText = (UIInput) component;

         // Get values
         if (log.isDebugEnabled()) {
            log.debug("Old value:" + inputText.getValue());
            log.debug("New value:" + value);
         }

         // Check if values are the same
         if (inputText.getValue().equals(value)) {
            return;
         }

         String newFailureBranchName = (String) value;
         if (StringUtils.isBlank(newFailureBranchName)) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Failure Branch Name", "ERROR: Failure Branch Name cannot be blank."));
         }

         // A name that is already in use is rejected, and the old value is restored in the field.
         if (getOrchestrationDiagramManager().getFailureBranch(newFailureBranchName) != null) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Failure Branch Name", "ERROR: Failure Branch Name already exists."));
         } else {
            // The validator has a side effect: once the new name passes both checks, the
            // references to the selected failure branch are renamed here, before the model update
            // phase.
            getOrchestrationDiagramManager().updateSelectedFailureBranchReferences(newFailureBranchName);
         }
      }
   }

   public void onAddNewFailureBranch(ActionEvent event) {
      if (log.isDebugEnabled()) {
         log.debug("onAddNewFailureBranch");
      }

      // The new branch is created with the name "Failure". Branch-name uniqueness is checked only
      // when a branch is renamed through validateFailureBranchName.
      getOrchestrationDiagramManager().addNewFailureBranch("Failure");
   }

   ////////////////////////////////////////////////////////////////////////////////
   // SCM METHODS
   ////////////////////////////////////////////////////////////////////////////////

   public boolean canManuallyUpdateFromScm() {
      // Any exception hides the action by returning false, instead of breaking page rendering.
      try {
         return getProjectService().canManuallyUpdateFromScm(getSelectedProject(), getScmHandler());
      } catch (Exception e) {
         return false;
      }
   }

   public void updateFromScm() {
      try {
         // The conditions short-circuit, so the plugin data is only rewritten when in edit or view
         // mode with a selected property. Nothing is sent to the SCM if that rewrite returns
         // false.
         if ((isEditMode() || isViewMode()) && getSelectedProperty() != null && updateScmPluginDataXml()) {
            List<Message> output = getProjectService().updateFromScm(getSelectedProject());
            convertMessages(output);
         }
      } catch (RapidDeployException e) {
         log.error(e.getMessage(), e);
         addErrorMessage("Update from Scm Error", "Error: " + e.getMessage());
      }
   }

   public boolean canManuallyCommitToScm() {
      try {
         return getProjectService().canManuallyCommitToScm(getSelectedProject(), getScmHandler());
      } catch (Exception e) {
         return false;
      }
   }

   public void commitToScm() {
      try {
         // This uses the same guard as updateFromScm: the plugin data must be refreshed
         // successfully before committing.
         if ((isEditMode() || isViewMode()) && getSelectedProperty() != null && updateScmPluginDataXml()) {
            List<Message> output = getProjectService().commitToScm(getSelectedProject());
            convertMessages(output);
         }
      } catch (RapidDeployException e) {
         log.error(e.getMessage(), e);
         addErrorMessage("Commit to Scm Error", "Error: " + e.getMessage());
      }
   }

   public boolean canManuallyResynchronise() {
      try {
         return getProjectService().canManuallyResynchronise(getSelectedProject(), getScmHandler());
      } catch (Exception e) {
         return false;
      }
   }

   public void resynchronise() {
      try {
         // This uses the same guard as updateFromScm: the plugin data must be refreshed
         // successfully before resynchronising.
         if ((isEditMode() || isViewMode()) && getSelectedProperty() != null && updateScmPluginDataXml()) {
            List<Message> output = getProjectService().resynchronise(getSelectedProject());
            convertMessages(output);
         }
      } catch (RapidDeployException e) {
         log.error(e.getMessage(), e);
         addErrorMessage("Resyncronise Scm Error", "Error: " + e.getMessage());
      }
   }

   ////////////////////////////////////////////////////////////////////////////////
   // OTHER
   ////////////////////////////////////////////////////////////////////////////////

   @Override
   public void cancelActionListener(ActionEvent event) {
      // If we are importing, delete the uploaded import file
      if (this.isImportMode() && getImportFilePath() != null) {
         // The uploaded import file is deleted before the parent cancel runs, so an abandoned
         // import does not leave its file behind.
         FileServices.delete(new File(getImportFilePath()), false);
      }
      super.cancelActionListener(event);
   }

   // Defaults to the selected project name
   public String getRecipeName() {
      // The default is taken once and then kept, so a later change of the selected project does
      // not update it unless the field is set back to null.
      if (recipeName == null) {
         recipeName = getSelectedProjectName();
      }
      return recipeName;
   }

   public void setRecipeName(String recipeName) {
      this.recipeName = recipeName;
   }

   // Defaults to the selected project name
   public String getCookbookName() {
      // The default is taken once and then kept, so a later change of the selected project does
      // not update it unless the field is set back to null.
      if (cookbookName == null) {
         cookbookName = getSelectedProjectName();
      }
      return cookbookName;
   }

   public void setCookbookName(String cookbookName) {
      this.cookbookName = cookbookName;
   }
}
