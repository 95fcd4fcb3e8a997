package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.tasks.RunRDDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.TargetSpecificOrchestrationTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.AndTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.ForEachTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.IfTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.OrTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.WhileTask;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationTaskVerificator;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component(value = "projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {

    private static final Log log = LogFactory.getLog(ProjectAdminBean.class);

    public List<String> allUsers = null;

    private String selectedProjectName;

    private String selectedScmPluginName;
    private PluginData selectedScmPluginData;
    private final Map<String, PluginData> scmPluginDataMap = new HashMap<String, PluginData>();

    private String selectedArtifactPluginName;
    private PluginData selectedArtifactPluginData;
    private final Map<String, PluginData> artifactPluginDataMap = new HashMap<String, PluginData>();

    /**
     * Changes the artifact plugin
     *
     * @param event
     */
    public void artifactPluginValueChangeListener(ValueChangeEvent event) {

        // No new value selected
        if (event.getNewValue() == null) {
            return;
            // "none" disables the artifact repository
        } else if (event.getNewValue().equals("none")) {
            // The setter ignores null, so the name keeps its previous value. Only the plugin data
            // is really cleared.
            setSelectedArtifactPluginData(null);
            setSelectedArtifactPluginName(null);
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("artifactPluginValueChangeListener");
        }

        String oldName = (String) event.getOldValue();
        String name = (String) event.getNewValue();
        if (log.isDebugEnabled()) {
            log.debug("Selected Artifact Plugin: " + name);
        }

        try {
            // oldName is the value before the change; it lets translation map properties from the
            // previous plugin type.
            changeArtifactPlugin(oldName, name);
            // The warning is only for an existing project being edited. Create and import start
            // with no previous plugin, so there is nothing to warn about.
            if (!(isCreateMode() || isImportMode())) {
                addWarningMessage("Plugin change warning", "The artifact plugin type has been changed.");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
        }
    }

    /**
     * Changes the artifact plugin used in the selected project
     *
     * @param name the artifact plugin name
     */
    private void changeArtifactPlugin(String oldName, String name) {

        // find in Map
        PluginData pluginData = getArtifactPluginDataMap().get(name);

        // find PluginData from project
        if (pluginData == null) {
            // Second lookup: plugin data already stored in the project XML under this name, with
            // the translate flag false.
            pluginData = getSelectedProject().getPluginDataFromXml(name, PluginType.artifact, null, false);
        }

        // Get new PluginData from Plugin
        if (pluginData == null) {

            // Third lookup: a fresh plugin instance. Its default data is then mapped from the
            // project's current artifact data, read with the translate flag true, so values carry
            // over when switching plugins.
            IPluginArtifact artifactHandler = (IPluginArtifact) loadPlugin(name, PluginType.artifact, null);
            if (artifactHandler != null) {

                pluginData = artifactHandler.getPluginData();

                // Translate Properties
                PluginData oldPluginData = getSelectedProject().getPluginDataFromXml(null, PluginType.artifact, null,
                    true);
                pluginData = PluginServiceHelper.translatePluginData(oldName, oldPluginData, name, pluginData);

                if (pluginData != null) {
                    // Caches the translated data under the new name. Switching back to this plugin
                    // later takes the map path above and skips re-translation.
                    getArtifactPluginDataMap().put(name, pluginData);
                    // Name and handler are set only on this path. When data came from the map or
                    // the project XML, the caller or the view has to set the name.
                    setSelectedArtifactPluginName(name);
                    setArfifactHandler(artifactHandler);
                }
            }
        }

        // Always runs, even with null, so a failed lookup clears the selection rather than keeping
        // the previous plugin's data.
        setSelectedArtifactPluginData(pluginData);
    }

    private IPluginFunction loadPlugin(String name, PluginType type, String version) {
        IPluginFunction plugin = getPluginService().getPluginByNameAndTypeAndVersion(name, type, version);
        if (plugin != null) {
            // Template plugins use the two-argument init with a null second argument. Every other
            // type, and a null type, uses the one-argument form.
            if (type != null && type.equals(PluginType.template)) {
                plugin.init(getSelectedProject(), null);
            } else {
                plugin.init(getSelectedProject());
            }
            if (log.isDebugEnabled()) {
                log.debug("Loaded Plugin: " + plugin.getPluginName() + " " + plugin.getPluginType() + " "
                    + plugin.getPluginData().toString());
            }
        }
        return plugin;
    }

    public void setSelectedProjectName(String selectedProjectName) {
        this.selectedProjectName = selectedProjectName;
        // Keeps the project entity's name in step with the bean field. Before a project is
        // selected, only the field is set.
        if (getSelectedProject() != null) {
            getSelectedProject().setName(selectedProjectName);
        }
    }

    public String getSelectedProjectName() {
        return selectedProjectName;
    }

    public String getSelectedScmPluginName() {
        // Lazy default: in create or import mode, once a project name is entered and no SCM plugin
        // is chosen, reading this property picks the service's default SCM plugin.
        if ((isCreateMode() || isImportMode()) && StringUtils.isNotBlank(getSelectedProjectName())
            && StringUtils.isBlank(selectedScmPluginName)) {
            selectDefaultScmPlugin();
        }

        return selectedScmPluginName;
    }

    private void selectDefaultScmPlugin() {
        IPluginFunction plugin = getPluginService().getDefaultPluginByType(PluginType.scm);
        if (plugin != null) {
            // Passes null as the old name because there is no previous plugin to translate
            // properties from.
            changeScmPlugin(null, plugin.getPluginName());
        }
    }

    public void setSelectedScmPluginName(String selectedScmPluginName) {
        // Null writes are ignored, so a null from the view never clears an existing choice.
        if (selectedScmPluginName != null) {
            this.selectedScmPluginName = selectedScmPluginName;
        }
    }

    public PluginData getSelectedScmPluginData() {
        return selectedScmPluginData;
    }

    public void setSelectedScmPluginData(PluginData scmPluginData) {
        this.selectedScmPluginData = scmPluginData;
        if (log.isDebugEnabled()) {
            if (scmPluginData != null) {
                log.debug("Selected SCM PluginData: " + scmPluginData.getDisplayName());
            } else {
                log.debug("Selected SCM PluginData: [Empty]");
            }
        }
    }

    public Map<String, PluginData> getScmPluginDataMap() {
        return scmPluginDataMap;
    }

    public String getSelectedArtifactPluginName() {
        // Same lazy default as the SCM getter, applied to the artifact plugin.
        if ((isCreateMode() || isImportMode()) && StringUtils.isNotBlank(getSelectedProjectName())
            && StringUtils.isBlank(selectedArtifactPluginName)) {
            selectDefaultArtifactPlugin();
        }

        return selectedArtifactPluginName;
    }

    private void selectDefaultArtifactPlugin() {
        IPluginFunction plugin = getPluginService().getDefaultPluginByType(PluginType.artifact);
        if (plugin != null) {
            changeArtifactPlugin(null, plugin.getPluginName());
        }
    }

    public void setSelectedArtifactPluginName(String selectedArtifactPluginName) {
        if (selectedArtifactPluginName != null) {
            this.selectedArtifactPluginName = selectedArtifactPluginName;
        }
    }

    public PluginData getSelectedArtifactPluginData() {
        return selectedArtifactPluginData;
    }

    public void setSelectedArtifactPluginData(PluginData artifactPluginData) {
        this.selectedArtifactPluginData = artifactPluginData;
        if (log.isDebugEnabled()) {
            if (artifactPluginData != null) {
                log.debug("Selected Artifact PluginData: " + artifactPluginData.getDisplayName());
            } else {
                log.debug("Selected Artifact PluginData: [Empty]");
            }
        }
    }

    public Map<String, PluginData> getArtifactPluginDataMap() {
        return artifactPluginDataMap;
    }
    public void addTaskActionListener(Task selectedMetaTask) {
        if (log.isDebugEnabled()) {
            log.debug("addTaskActionListener");
        }

        // If, ForEach and While tasks go through their own listeners so they get their condition
        // branches. Every other task is added as it is.
        if (OrchestrationTaskVerificator.isIfTask(selectedMetaTask) ) {
            addIfTaskActionListener(null);
        } else if (OrchestrationTaskVerificator.isForEachTask(selectedMetaTask)) {
            addForEachTaskActionListener(null);
        } else if (OrchestrationTaskVerificator.isWhileTask(selectedMetaTask)) {
            addWhileTaskActionListener(null);
        } else {
            MvTask orchestrationTask = prepareOrchestrationTask(selectedMetaTask);
            addOrchestrationTaskToDiagram(orchestrationTask);
        }
    }

    private void addOrchestrationTaskToDiagram(MvTask orchestrationTask) {
        if (orchestrationTask != null) {
            try {
                getOrchestrationDiagramManager().addOrchestrationTask(orchestrationTask);
            } catch (RapidDeployBusinessException e) {
                addWarningMessage("Adding new Task", "WARN: " + e.getMessage());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Adding new Task", "ERROR: " + e.getMessage());
            }
        } else {
            addWarningMessage("Adding new Task", "There is no tasks selected to be added.");
        }
    }

    private MvTask prepareOrchestrationTask(Task selectedMetaTask) {
        if (selectedMetaTask != null) {
            MvTask newOrchestrationTask = new MvTask();
            newOrchestrationTask.setClazz(selectedMetaTask.getClassname());
            newOrchestrationTask.setCategory(selectedMetaTask.getCategory());
            newOrchestrationTask.setName(selectedMetaTask.getDefaultName());
            // The active flag is stored as the string "true", not a boolean.
            newOrchestrationTask.setActive("true");

            if (selectedMetaTask.getParameters() != null
                    && selectedMetaTask.getParameters().getParameter() != null) {
                List<Parameter> parameters = selectedMetaTask.getParameters().getParameter();
                List<MvParam> params = newOrchestrationTask.getParameter();
                for (Parameter parameter : parameters) {
                    // Hidden parameters are left off the new task, so they stay out of the
                    // diagram's parameter list.
                    if (!skipParameter(parameter)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Add Parameter: " + parameter.getName());
                        }

                        MvParam newParam = new MvParam();
                        newParam.setName(parameter.getName());
                        newParam.setValue(parameter.getDefaultValue());
                        params.add(newParam);
                    }
                }
            }
            return newOrchestrationTask;
        } else {
            return null;
        }
    }

    private boolean skipParameter(Parameter parameter) {
        // "skipOnFailure" is currently the only parameter left off new tasks.
        Collection<String> hiddenParameterNames = Arrays.asList(new String[] {"skipOnFailure"});

        return hiddenParameterNames.contains(parameter.getName());
    }

    public void addRunRDJobTaskActionListener(ActionEvent event) {
        addTaskActionListener(getMetaTask(RunRDDeploymentTask.class));
    }

    public void addTargetSpecificTaskActionListener(ActionEvent event) {
        addTaskActionListener(getMetaTask(TargetSpecificOrchestrationTask.class));
    }

    public void addIfTaskActionListener(ActionEvent event) {
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(IfTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);

        MvCondition newCondition = new MvCondition();
        // An If task always gets two conditions, "true" then "false", in that order.
        newCondition.setName("true");
        // addOrchestrationTaskToDiagram already ran with this same task object, so the conditions
        // are added after it is on the diagram. If getMetaTask finds no IfTask entry,
        // orchestrationTask is null here and this line throws.
        orchestrationTask.getCondition().add(newCondition);

        MvCondition falseCondition = new MvCondition();
        falseCondition.setName("false");
        orchestrationTask.getCondition().add(falseCondition);
    }

    public void addWhileTaskActionListener(ActionEvent event) {
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(WhileTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);

        MvCondition newCondition = new MvCondition();
        newCondition.setName("true");
        // Same ordering as the If task: the single "true" condition is appended after the task was
        // handed to the diagram manager.
        orchestrationTask.getCondition().add(newCondition);
    }

    public void addForEachTaskActionListener(ActionEvent event) {
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(ForEachTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);

        MvCondition newCondition = new MvCondition();
        // A ForEach task gets a single "hasNext?" condition. It is added to the task after the
        // task was handed to the diagram manager.
        newCondition.setName("hasNext?");
        orchestrationTask.getCondition().add(newCondition);
    }

    public void addAndTaskActionListener(ActionEvent event) {
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(AndTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);
    }

    public void addOrTaskActionListener(ActionEvent event) {
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(OrTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);
    }

    private Task getMetaTask(Class<?> clazz) {
        if (clazz != null) {
            for (Task taskMeta : getTasksMeta().getTask()) {
                // Matches on the fully qualified class name. The first match wins, and null means
                // no meta task is registered for that class.
                if (clazz.getName().equals(taskMeta.getClassname())) {
                    return taskMeta;
                }
            }
        }

        return null;
    }

    public void removeElementActionListener(ActionEvent event) {
        try {
            getOrchestrationDiagramManager().removeSelectedElement();
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Remove", "ERROR: " + e.getMessage());
        }
    }

    public void removeSelectedElementsActionListener(ActionEvent event) {
        try {
            getOrchestrationDiagramManager().removeSelectedElements();
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Remove", "ERROR: " + e.getMessage());
        }
    }

    public void copyTaskActionListener(ActionEvent event) {
        try {
            getOrchestrationDiagramManager().copySelectedElement(true);
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Copy Task", "ERROR: " + e.getMessage());
        }
    }

    public void cutTaskActionListener(ActionEvent event) {
        try {
            // A cut is a copy with the flag false followed by removal of the same selected
            // element. If the copy throws, nothing is removed.
            getOrchestrationDiagramManager().copySelectedElement(false);
            // Runs only after the copy succeeds, so a failed cut never loses the element.
            getOrchestrationDiagramManager().removeSelectedElement();
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Copy Task", "ERROR: " + e.getMessage());
        }
    }

    public void pasteTaskActionListener(ActionEvent event) {
        // No catch here, unlike the other clipboard actions, so any exception from paste reaches
        // the caller.
        getOrchestrationDiagramManager().pasteCopiedTask();
    }

    public List<IPluginFunction> getAllArtifactPlugins() {
        if (log.isDebugEnabled()) {
            log.debug("getAllArtifactPlugins");
            log.debug("\tClassloader: " + this.getClass().getClassLoader());
        }
        try {
            return getPluginService().getPluginsByType(PluginType.artifact);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Returns null, not an empty list, when the plugin service fails, so callers have to
            // handle null.
            return null;
        }
    }

    public List<IPluginFunction> getAllScmPlugins() {
        if (log.isDebugEnabled()) {
            log.debug("getAllScmPlugins");
            log.debug("\tClassloader: " + this.getClass().getClassLoader());
        }
        try {
            List<IPluginFunction> plugins = getPluginService().getPluginsByType(PluginType.scm);
            // Filtering only happens when editing a project that already has an SCM plugin, and
            // the "show.all.scm.plugins" property is not "true". Any other property value,
            // including a missing one, leaves the filter on.
            if (isEditMode() && !StringUtils.isBlank(this.getSelectedProject().getSelectedScmPluginName())
                    && !Boolean.valueOf(PropertyCache.getProperty("show.all.scm.plugins"))) {

                // keep only the plugins of the same family as the project's SCM plugin
                Iterator<IPluginFunction> iterator = plugins.iterator();
                while (iterator.hasNext()) {
                    IPluginFunction plugin = iterator.next();
                    // Takes the text before the first space as the plugin family. A name with no
                    // space makes indexOf return -1, substring throws, and the catch below turns
                    // the whole list into null.
                    String pluginNameNoVersion = plugin.getPluginName().substring(0, plugin.getPluginName().indexOf(" "));
                    if (!this.getSelectedProject().getSelectedScmPluginName().startsWith(pluginNameNoVersion)) {
                        iterator.remove();
                    }
                }

            }
            return plugins;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public List<String> getAllUsers() {
        if (log.isDebugEnabled()) {
            log.debug("getAllUsers");
        }

        // The user list is loaded once per bean and then cached. Since the bean is view scoped,
        // users added later only show up in a new view.
        if (allUsers == null) {
            allUsers = getUserService().listUsers();
        }
        if (log.isDebugEnabled()) {
            log.debug("getAllUsers returned: " + allUsers.size());
        }
        return allUsers;
    }

    public List<String> completeUser(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeUser -> query: " + query);
        }
        // Works on a copy so that filtering never shrinks the cached allUsers list.
        List<String> users = new ArrayList<String>(getAllUsers());
        // An empty or null query returns every user.
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(users, new StartWithPredicate(query));
        }
        return users;
    }

    public void setSelectedProjectOwner(String username) {
        if (this.getSelectedProject() != null && !StringUtils.isEmpty(username)
            && (this.getSelectedProject().getOwner() == null
                || !this.getSelectedProject().getOwner().getUsername().equals(username))) {
            this.getSelectedProject().setOwner(getUserService().loadUserDetailByUsername(username, false));
        }
    }

    public String getSelectedProjectOwner() {
        if (this.getSelectedProject() != null && this.getSelectedProject().getOwner() != null) {
            return this.getSelectedProject().getOwner().getUsername();
        }

        return null;
    }

    public String redirectToPreviousJobs() {
        return redirectToProjectPage("/secured/job/view-previous-jobs", 1);
    }

    public String redirectToDeploymentsForm() {
        return redirectToProjectPage("/secured/job/new-job-plan", null);
    }

    private String redirectToProjectPage(String page, Integer tabIndex) {
        StringBuilder path = new StringBuilder();
        path.append(page).append("?faces-redirect=true");

        if (this.getSelectedProject() != null && StringUtils.isNotBlank(this.getSelectedProject().getName())) {
            // The project name is URL-encoded so names with spaces or '&' don't break the query
            // string.
            path.append("&projectName=" + URLEncoder.encodeQuietly(this.getSelectedProject().getName()));
        }

        if (tabIndex != null) {
            path.append("&tabIndex=" + tabIndex);
        }

        return path.toString();
    }

    @Override
    public String redirectToDetailForm() {
        addRequiredObjectsToSession();

        // A new project with no name yet can't resolve its CM or artifact repository type, so that
        // check is skipped.
        if (isCreateMode() && StringUtils.isBlank(this.getSelectedProject().getName())) {
            // nothing to verify for a new project without a name
        } else {
            boolean isCMEnabled = true;
            try {
                CmHandlerFactory.getCmType(this.getSelectedProject());
            } catch (RapidDeployException e) {
                log.error(e.getMessage(), e);
                isCMEnabled = false;
                addErrorMessage("Error loading project", e);
            }

            boolean isAREnabled = true;
            try {
                ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(this.getSelectedProject());
            } catch (RapidDeployException e) {
                log.error(e.getMessage(), e);
                isAREnabled = false;
                addErrorMessage("Error loading project", e);
            }

            // If either type can't be resolved, the upgrade dialog is shown and the page stays
            // put, because null means no navigation.
            if (!isAREnabled || !isCMEnabled) {
                setUpgradeId(getSelectedProject().getName());
                PrimeFaces.current().ajax().update("confirmUpgradeDialogId");
                return null;
            }
        }

        String id = null;
        if (getSelectedProperty() != null) {
            id = URLEncoder.encodeQuietly(getSelectedProperty().getName());
        }
        if (id == null) {
            return new String("/secured/administration/project/projectDetail?faces-redirect=true&pageMode="
                    + pageMode);
        } else {
            return new String("/secured/administration/project/projectDetail?faces-redirect=true&id=" + id
                    + "&pageMode=" + pageMode);
        }
    }

    public String redirectToWizardForm() {
        // Clears the previous selection before the wizard opens, so a new project starts empty.
        reset();
        addRequiredObjectsToSession();
        return new String(
            "/secured/administration/project/projectWizardDetail?faces-redirect=true&pageMode=" + pageMode);
    }

    @Override
    public void setTitle() {
    }

    @Override
    public String getTitle() {
        return "Add Project";
    }
}
