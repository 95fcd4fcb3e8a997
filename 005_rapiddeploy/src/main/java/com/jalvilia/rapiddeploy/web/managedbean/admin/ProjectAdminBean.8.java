package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.DictionaryBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationElement;
import com.jalvilia.rapiddeploy.web.managedbean.print.OrchestrationTO;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.UIInput;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.model.SelectItem;
import jakarta.faces.validator.ValidatorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.DiagramModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

@Component("projectAdminBean")
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS, value = "view")
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {
    private static final Log log = LogFactory.getLog(ProjectAdminBean.class);

    /**
     * Delimiters are read once when the bean is created; they wrap every key built for the
     * dictionary.
     */
    private final String startDelimiter= PropertyCache.getProperty("data.dictionary.delim.start");
    private final String endDelimiter= PropertyCache.getProperty("data.dictionary.delim.end");

    private DictionaryBean dictionaryBean;

    private MvParam selectedTaskParameter;
    private boolean discoverDataDictionaryOnSave= true;
    private OrchestrationDiagramManager orchestrationDiagramManager= null;
    private OrchestrationDiagramManager selectedTaskDiagramManager= null;
    private List<String> selectedTargets2Download= null;
    private Map<String, String> codeMirrorModes= null;
    private Map<String, OrchestrationDiagramManager> diagramManagersMap;

    private IPluginProjectMigration getSelectedMigrationPlugin(){
        // A blank plugin name gives null; a plugin that is found but does not support project
        // migration also gives null.
        if(StringUtils.isNotBlank(getSelectedMigrationPluginName())){
            IPluginFunction plugin = getPluginService().getPluginByNameAndTypeAndVersion(getSelectedMigrationPluginName(),
                    PluginType.projectMigration, null);
            if (plugin instanceof IPluginProjectMigration){
                return (IPluginProjectMigration) plugin;
            }
        }
        return null;
    }
    /**
     * List of all the available project environments from the chef server
     * @return
     */
    public List<String> listProjectEnvironments(){
        List<String> projectEnvironments= new ArrayList<String>();
        // List only when chef plugin is enabled and an existing project has been selected
        if(!isCreateMode() && isChefPluginEnabled() &&
                getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())) {
            List<Message> msgs = getProjectService().listProjectEnvironments(getSelectedProject().getName());
            for (Message msg : msgs) {
                // Each message's detail holds one environment name.
                projectEnvironments.add(msg.getDetail());
            }
            return projectEnvironments;
        }
        return projectEnvironments;
    }
    /**
     * Retrieve the dictionary bean
     * @return
     */
    public DictionaryBean getDictionaryBean() {
        if(dictionaryBean==null){
            // Created lazily on first use and then reused, so the dictionary state stays the same
            // across this view's requests.
            dictionaryBean= new ProjectDictionaryBean();
        }
        return dictionaryBean;
    }
    /**
     * Validator for task target component
     * @param context
     * @param component
     * @param value
     * @throws ValidatorException
     */
    public void validateTargetForTask(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        if(log.isDebugEnabled()){
            log.debug("validateDictionaryEntryKey");
        }
        // Only input components are validated; any other component passes without checks.
        if(component instanceof UIInput){
            UIInput inputText= (UIInput)component;
            if(log.isDebugEnabled()){
                log.debug("Old value:"+inputText.getValue());
                log.debug("New value:"+value);
            }
            if(value!=null && !StringUtils.isBlank(value.toString())){
                List<String> targetNames= getOrchestrationTargetNames();
                if(!CollectionUtils.isEmpty(targetNames)) {
                    // The name must be one of the orchestration targets; blank, unknown or absent
                    // names are rejected below with their own messages.
                    if (getOrchestrationTargetNames().contains(value.toString())) {
                        // Check is selected target allow to add target
                        if(getOrchestrationDiagramManager().canAddNewTargets()){
                            MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
                            List<MvTarget> selectedTaskEnvs= selectedTask.getTarget();
                            for(MvTarget target: selectedTaskEnvs){
                                // Exact, case-sensitive name match; a target already on the task
                                // is rejected.
                                if(target.getName().equals(value.toString())) {
                                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                                            "ERROR: Selected target has been already added to the selected task!"));
                                }
                            }
                        }else{
                            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                                    "ERROR: Selected target is not able to add targets!"));
                        }

                    } else {
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                                "ERROR: There is no target with the specified name!"));
                    }
                }else{
                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                            "ERROR: There is no target with the specified name!"));
                }
            }else{
                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                        "ERROR: Select one of the target names!"));
            }
        }
    }
    /**
     * Validator for task condition component
     * @param context
     * @param component
     * @param value
     * @throws ValidatorException
     */
    public void validateConditionForTask(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        if(log.isDebugEnabled()){
            log.debug("validateConditionForTask");
        }
        if(component instanceof UIInput){
            UIInput inputText= (UIInput)component;
            if(log.isDebugEnabled()){
                log.debug("Old value:"+inputText.getValue());
                log.debug("New value:"+value);
            }
            if(value!=null && !StringUtils.isBlank(value.toString())){
                List<String> conditionNames= OrchestrationElement.getConditionNames();
                if(!CollectionUtils.isEmpty(conditionNames)) {
                    // Condition names must be one of the fixed names known to orchestration
                    // elements.
                    if (conditionNames.contains(value.toString())) {
                        // Check is selected target allow for conditions
                        if(getOrchestrationDiagramManager().canAddNewConditions()){
                            MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
                            List<MvCondition> selectedTaskConditions= selectedTask.getCondition();
                            for(MvCondition condition: selectedTaskConditions){
                                // Exact, case-sensitive match; a condition may be added only once
                                // to a task.
                                if(condition.getName().equals(value.toString())) {
                                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                                            "ERROR: Selected condition has been already added to the selected task!"));
                                }
                            }
                        }else{
                            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                                    "ERROR: Selected condition can not be added!"));
                        }

                    } else {
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                                "ERROR: MvCondition name is not valid!"));
                    }
                }else{
                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                            "ERROR: MvCondition name is not valid!"));
                }
            }else{
                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                        "ERROR: Select one of the conditions!"));
            }
        }
    }
    /**
     * Used to store selected task parameter in order to enable dictionary
     * lookup for this parameter
     * @param selectedTaskParameter
     */
    public void setSelectedTaskParameter(MvParam selectedTaskParameter) {
        this.selectedTaskParameter = selectedTaskParameter;
    }
    /**
     * Retrieve selected task
     * parameter.
     * @return
     */
    public MvParam getSelectedTaskParameter() {
        return selectedTaskParameter;
    }
    /**
     * Event listener for searh dictionary by key action for taskParam
     * @param param
     */
    public void parameterSearchDictionaryKeys(MvParam param){
        if(log.isDebugEnabled()){
            log.debug("parameterSearchDictionaryKeys");
        }
        setSelectedTaskParameter(param);
        // Clears the selected entry so that a following dictionary selection writes only into this
        // parameter.
        setSelectedTaskEntry(null);
        getDictionaryBean().setSelectedEntry(null);
    }
    /**
     * Export parameter as dictionary entry
     * @param event
     */
    public void parameterExportAsDictionaryEntryAction(ActionEvent event){
        if(log.isDebugEnabled()){
            log.debug("parameterExportAsDictionaryEntryAction");
        }
        MvParam param= (MvParam)event.getComponent().getAttributes().get("param");
        if(param!=null){
            // Opens the add-entry form first, so that the key, value and source set below go into
            // a fresh entry.
            getDictionaryBean().onAddEntryActionListener(event);
            // Builds a dictionary key from the param name: whitespace becomes "_", the text is
            // upper-cased and wrapped in the configured delimiters. Example: with delimiters "@@"
            // and a name whose text is "target host", the key is "@@TARGET_HOST@@".
            getDictionaryBean().setSelectedPropKey(startDelimiter+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(param.getName()).replaceAll("\\s" , "_").toUpperCase()+endDelimiter);
            getDictionaryBean().setSelectedPropValue(param.getValue());
            getDictionaryBean().setSelectedTaskParameter(param);
        }
    }

    /**
     * Add new field into list of multi-value param fields for the same
     * key
     * @param mvParam
     */
    public void addMultiValueField(MvParam mvParam){
        if(log.isDebugEnabled()){
            log.debug("addMultiValueField");
        }
        if(mvParam!=null){
            List<MvParam> params= null;
            // Params that belong to a parameter type are edited in that type's own list, not in
            // the selected task's list.
            if(mvParam.isTypeParam() && mvParam.getParameterType()!=null){
               // Parameter type
               params= mvParam.getParameterType().getMvParams();
            }else{
                // Task
                if(getOrchestrationDiagramManager().getSelectedTask()!=null){
                    params= getOrchestrationDiagramManager().getSelectedTask().getParameter();
                }
            }
            // Nothing happens when there is no list to edit, for example when no task is selected.
            if(params!=null) {
                MvParam newParam = new MvParam();
                // Extra fields are marked as not main, which is what the grouping loop below uses
                // to find where the next key starts.
                newParam.setMainValue(false);
                // The new field shares the clicked param's name, so it is treated as another value
                // of the same key.
                newParam.setName(mvParam.getName());
                int index = params.indexOf(mvParam);
                // A param that is not in the resolved list is ignored instead of being appended
                // somewhere unrelated.
                if (index != -1) {
                    // When the clicked field is the last in the list, the new field simply goes at
                    // the end.
                    if(index+1==params.size()){
                        params.add(newParam);
                    }else{
                        // Skips past the clicked field and any extra fields already following it,
                        // then inserts just before the next main-value param, so all values of one
                        // key stay grouped. Example: [A(main), A2, B(main)] with A clicked gives
                        // [A, A2, new A, B].
                        for (int i = index + 1; i < params.size(); i++) {
                            if (params.get(i).isMainValue()) {
                                params.add(i, newParam);
                                break;
                            }else{
                                // No later main-value param was found, so the group runs to the
                                // end of the list and the new field is appended.
                                if(i==(params.size()- 1)){
                                    params.add(newParam);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove selected multi-value key
     * @param mvParam
     */
    public void removeMultiValueField(MvParam mvParam){
        if(log.isDebugEnabled()){
            log.debug("removeMultiValueField");
        }
        if(mvParam!=null){
            List<MvParam> params= null;
            if(mvParam.isTypeParam() && mvParam.getParameterType()!=null){
                // Parameter Type
                params= mvParam.getParameterType().getMvParams();
            }else{
                // Task
                if(getOrchestrationDiagramManager().getSelectedTask()!=null){
                    params= getOrchestrationDiagramManager().getSelectedTask().getParameter();
                }
            }
            if(params!=null) {
                // Removes by position, using the index found for this param, so only that one list
                // element is dropped.
                int index= params.indexOf(mvParam);
                if(index!=-1){
                    params.remove(index);
                }
            }
        }
    }
    /**
     * Search dictionary keys for entry
     * @param entry
     */
    public void taskEntrySearchDictionaryKeys(MvEntry entry){
        if(log.isDebugEnabled()){
            log.debug("taskEntrySearchDictionaryKeys");
        }
        setSelectedTaskParameter(null);
        // Clears the selected parameter so that a following dictionary selection writes only into
        // this entry.
        setSelectedTaskEntry(entry);
        getDictionaryBean().setSelectedEntry(null);
    }
    /**
     * Export entry at task level to entry at dictionary level
     * @param event
     */
    public void taskEntryExportAsDictionaryEntryAction(ActionEvent event){
        if(log.isDebugEnabled()){
            log.debug("taskEntryExportAsDictionaryEntry");
        }
        MvEntry entry= (MvEntry)event.getComponent().getAttributes().get("tEntry");
        if(entry!=null){
            getDictionaryBean().onAddEntryActionListener(event);
            // Same key format as for parameters, but the entry name is used directly without
            // attribute-to-text conversion. Example: "db url" with delimiters "@@" gives
            // "@@DB_URL@@".
            getDictionaryBean().setSelectedPropKey(startDelimiter+ entry.getName().toUpperCase().replaceAll("\\s" , "_")+endDelimiter);
            getDictionaryBean().setSelectedPropValue(entry.getValue());
            getDictionaryBean().setSelectedTaskEntry(entry);
        }
    }
    /**
     * Event listener for dictionary entry select
     * @param event
     */
    public void onDictionaryEntrySelect(SelectEvent<DictionaryEntry> event){
        if(log.isDebugEnabled()){
            log.debug("onDictionaryEntrySelect");
        }
        if(event!=null && event.getObject()!=null){
            // Parameter and entry are checked separately; the search actions clear the other one,
            // so normally only one of them is set.
            if(getSelectedTaskParameter()!=null){
               MvParam param= getSelectedTaskParameter();
               if(StringUtils.isNotBlank(param.getValue())){
                  // A non-blank value gets the dictionary key appended, so a key can be placed
                  // after existing text; a blank value is replaced by the key.
                  param.setValue(param.getValue()+ event.getObject().getKey());
               }else{
                   param.setValue(event.getObject().getKey());
               }
               // Cleared after use so that a later selection does not write into the same param
               // again.
               setSelectedTaskParameter(null);
            }
            if(getSelectedTaskEntry()!=null){
                MvEntry entry= getSelectedTaskEntry();
                if(StringUtils.isNotBlank(entry.getValue())){
                    entry.setValue(entry.getValue()+ event.getObject().getKey());
                }else{
                    entry.setValue(event.getObject().getKey());
                }
                setSelectedTaskEntry(null);
            }
        }
    }
    /**
     * Listener for discover action on dictionary entries
     * @param event
     */
    public void discoverDictionaryActionListener(ActionEvent event){
        if(log.isDebugEnabled()){
            log.debug("discoverDictionaryActionListener");
        }
        // Check is project valid already
        if(getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())) {
             // Only runs for a project that already has a name, meaning it can be looked up by the
             // service.
             convertMessages(discoverDataDictionary(true));
        }
    }
    /**
     * Discover all dictionary entries for the selected project
     * @param showDetails
     * @return
     */
    private List<Message> discoverDataDictionary(boolean showDetails){
        if(log.isDebugEnabled()){
            log.debug("discoverDataDictionary");
        }
        List<Message> msgs= new ArrayList<Message>();
        // Check is project valid already
        if(getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())) {
            // Discovered entries are added to the currently selected entry list and the lazy model
            // is reset, so the table reloads with the new entries.
            msgs.addAll(getDataDictionaryService().discoverEntries(getSelectedProject(), getDictionaryBean().getSelectedEntryList(), showDetails));
            getDictionaryBean().setLazyEntryModel(null);
            getDictionaryBean().setSelectedEntry(null);
        }
        return msgs;
    }

    /**
     * Used to decide to retrieve data dictionary on project save
     * @param discoverDataDicitionaryOnSave
     */
    public void setDiscoverDataDictionaryOnSave(boolean discoverDataDicitionaryOnSave) {
        this.discoverDataDictionaryOnSave = discoverDataDicitionaryOnSave;
    }

    public boolean isDiscoverDataDictionaryOnSave() {
        return discoverDataDictionaryOnSave;
    }

    public String getDictionaryEntryValue(DictionaryEntry entry){
        if(entry!=null){
            // Password entries are always masked for display; the stored value is left unchanged.
            return entry.isPassword()?"********":entry.getValue();
        }
        return null;
    }

    public boolean isTaskEntriesEnabled(){
        Task taskMetadata= getSelectedTaskMetadata();
        if(taskMetadata!=null){
            return taskMetadata.isPropertiesEnabled();
        }
        return false;
    }

    public boolean isParameterMultiValue(MvParam mvParam){
        // Params that belong to a parameter type are resolved through that type, all others
        // through the task metadata.
        Parameter parameter= mvParam!=null && mvParam.isTypeParam() && mvParam.getParameterType()!=null?
                mvParam.getParameterType().getParameter(mvParam): getParameter(mvParam);
        if(parameter!=null){
            // multi-value string allowed
            if(Strings.CS.equals(parameter.getType(), "java.lang.String") && parameter.isMultiValue()){
              return true;
            }
            return false;
        }
        return false;
    }

    public List<String> getAllowedValues(MvParam mvParam){
        Parameter parameter= mvParam!=null && mvParam.isTypeParam() && mvParam.getParameterType()!=null?
                mvParam.getParameterType().getParameter(mvParam): getParameter(mvParam);
        if(parameter!=null && Strings.CS.equals(parameter.getType(), "java.util.List")){
            String allowedValuesComaSeparated= parameter.getAllowedValues();
            // Allowed values are stored as one comma-separated string. Example: "dev,test,prod"
            // gives three choices; spaces around commas are kept.
            String[] allowedValuesArray= allowedValuesComaSeparated.split(",");
            return Arrays.asList(allowedValuesArray);
        }
        // Any param that is not a list type, or that cannot be resolved, gets the single choice
        // "NONE".
        return Arrays.asList("NONE");
    }
    /**
     * Provider for selected task categories
     * @return
     */
    public SelectItem[] getAllSelectedTaskCategories(){
        if(log.isDebugEnabled()){
            log.debug("getAllSelectedTaskCategories");
        }
        List<SelectItem> items= new ArrayList<SelectItem>();
        MvTask selectedTask= getOrchestrationDiagramManager().getSelectedTask();
        if(selectedTask!=null){
            for(String category: Tasks.getTaskCategories(selectedTask.getClazz())){
                items.add(new SelectItem(category));
            }
        }
        return items.toArray(new SelectItem[items.size()]);
    }
    /**
     * Provider for selected task failure branches
     * @return
     */
    public SelectItem[] getAllSelectedTaskFailureBranches(){
        if(log.isDebugEnabled()){
            log.debug("getAllSelectedTaskFailureBranches");
        }
        List<SelectItem> items= new ArrayList<SelectItem>();
        // First item has an empty value, so choosing "None" leaves the task without a failure
        // branch.
        items.add(new SelectItem(StringUtils.EMPTY, "None"));
        for(MvFailureBranch failureBranch: getOrchestrationDiagramManager().getFailureBranches()){
            items.add(new SelectItem(failureBranch.getName()));
        }
        return items.toArray(new SelectItem[items.size()]);
    }
    /**
     * Set selected task diagram manager for display on dialog
     * @param selectedTaskDiagramManager
     */
    public void setSelectedTaskDiagramManager(OrchestrationDiagramManager selectedTaskDiagramManager) {
        this.selectedTaskDiagramManager = selectedTaskDiagramManager;
    }
    /**
     * The selected task diagram manager means the task diagram
     * manager that must be displayed only as an internal representation
     * of the selected task. Actually this diagram must be displayed only
     * when the selected task is a RunRDDeployment one.
     * @return
     */
    public OrchestrationDiagramManager getSelectedTaskDiagramManager() {
        return selectedTaskDiagramManager;
    }
    /**
     * Retrieve diagram manager for project. The
     * diagram manager must be created only once and than
     * must be user for each create request for selected project
     * @param project
     * @return
     */
    public OrchestrationDiagramManager getDiagramManager(Project project) {
        if(project!=null && StringUtils.isNotBlank(project.getName())) {
            Map<String, OrchestrationDiagramManager> diagramManagersMap = getDiagramManagersMap();
            // Managers are cached by project name for the life of this view-scoped bean, so later
            // calls reuse the same diagram state instead of rebuilding it.
            OrchestrationDiagramManager diagramManager = diagramManagersMap.get(project.getName());
            if (diagramManager == null) {
                try {
                    // On a cache miss the project is loaded by name; any failure is logged and
                    // null is returned, and nothing is cached, so the next call tries again.
                    Project loadedProject = getLoadedProject(project.getName());
                    if (loadedProject != null) {
                        diagramManager = new OrchestrationDiagramManager(loadedProject, false, 0.8f);
                        // Stored under the loaded project's name, which is the key used for the
                        // lookup above.
                        diagramManagersMap.put(loadedProject.getName(), diagramManager);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            return diagramManager;
        }
        return null;
    }
    /**
     * Retrieve diagram managers map
     * @return
     */
    private Map<String, OrchestrationDiagramManager> getDiagramManagersMap() {
        if(diagramManagersMap ==null){
            diagramManagersMap= new HashMap<>();
        }
        return diagramManagersMap;
    }

    /**
     * Event listener for show selected task orchestration diagram action.
     * @param event
     */
    public void onShowSelectedTaskOrchestrationDiagram(ActionEvent event){
        // Check is allowed first
        if(canShowSelectedTaskOrchestrationDiagram()) {
            MvTask selectedTask= getOrchestrationDiagramManager().getSelectedTask();
            if(selectedTask!=null){
                // Try to extract the project name
                String projectName= null;
                // The nested project is taken from the first param named exactly "projectName".
                for(MvParam param: selectedTask.getParameter()){
                    if(Strings.CS.equals(param.getName(), "projectName")){
                        projectName= param.getValue();
                        break;
                    }
                }
                if(StringUtils.isNotBlank(projectName)){
                        // Load the task project and show its diagram
                        try{
                            // A missing project shows an error message and keeps the previously
                            // shown task diagram manager.
                            Project project= getProjectService().loadProjectByName(projectName, true, false, false);
                            setSelectedTaskDiagramManager(new OrchestrationDiagramManager(project, false));

                            // The dialog opens only after its manager is set, so it renders the
                            // nested project's diagram.
                            PrimeFaces.current().executeScript("PF('taskDiagramDlg_widget').show()");
                        } catch (EmptyResultDataAccessException e) {
                            log.warn(e.getMessage());
                            addErrorMessage( "Show Orchestration Diagram", "Task project [" + projectName + "] not found!");
                        }
                }else{
                    addErrorMessage( "Show Orchestration Diagram", "Task project name is required!");
                }
            }

        }
    }
    /**
     * Check can show selected task orchestration diagram based on task class
     * @return
     */
    public boolean canShowSelectedTaskOrchestrationDiagram(){
        // Only possible once the main diagram manager exists and its selected task is the kind
        // that runs another deployment.
        if(orchestrationDiagramManager !=null){
            return orchestrationDiagramManager.isSelectedRunRDDeploymentTask();
        }
        return false;
    }

    public DiagramModel getSelectedTaskOrchestrationDiagramModel() {
        if(getSelectedTaskDiagramManager()!=null) {
            return getSelectedTaskDiagramManager().getModel();
        }else{
            // An empty model lets the dialog render when no task diagram has been chosen.
            return new DefaultDiagramModel();
        }
    }

    public float getSelectedTaskOrchestrationDiagramHeight() {
        if(getSelectedTaskDiagramManager()!=null){
            // The model is shown 10 units shorter than the manager's height; without a manager the
            // height is a fixed 10.
            return getSelectedTaskDiagramManager().getHeight()- 10f;
        }else{
            return 10f;
        }
    }
    /**
     * Print preview of selected project orchestration diagram
     * @param event
     */
    public void onPrintDiagram(ActionEvent event){
        try {
            // Remove from session map
            getSessionMap().remove("Data4OrchestrationPrintingBean");

            // Create the print data item and store it in the session map
            OrchestrationTO item = new OrchestrationTO();
            item.setTitle(getSelectedProjectName());
            item.setDiagram(new OrchestrationDiagramManager(getSelectedProject(), false));
            getSessionMap().put("Data4OrchestrationPrintingBean", item);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Print Diagram", e);
            // Messages are saved so that they survive to the page that shows them.
            FacesUtils.saveFacesMessages();
        }
    }

    public Map<String, String> getCodeMirrorModes() {
        if(codeMirrorModes==null){
            // Loaded once from the global configuration and then reused for this view.
            codeMirrorModes = getGlobalConfig().getCodeMirrorModes();
        }
        return codeMirrorModes;
    }

    public void setSelectedTargets2Download(List<String> selectedTargets2Download) {
        this.selectedTargets2Download = selectedTargets2Download;
    }

    public List<String> getSelectedTargets2Download() {
        if(selectedTargets2Download ==null){
            // By default every available target is selected; the list is built once and then kept
            // until set again.
            selectedTargets2Download= getAvailableTargets();
        }
        return selectedTargets2Download;
    }

    public List<String> getAvailableTargets(){
        List<String> targets= new ArrayList<String>();
        if(getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())){
           // Without a named project there is nothing to ask for, so an empty list is returned.
           targets.addAll(getDataDictionaryService().retrieveAllTargets(getSelectedProject()));
        }
        return targets;
    }

}
