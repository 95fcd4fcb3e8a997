package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEmail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvNotificationEmail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvNotifications;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.service.admin.impl.ProjectServiceImpl;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.AjaxBehaviorEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@SuppressWarnings("FieldCanBeLocal")
@Component(value = "projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {

    private static final Log log = LogFactory.getLog(ProjectAdminBean.class);

    private boolean createDeploymentPackage = false;

    private List<String> selectedParameters;

    private File orchestrationFile;

    /**
     * Metadata for <code>selectedTask</code>.
     * 
     * @see #getSelectedTaskMetadata()
     */
    private Task selectedTaskMetadata;

    /**
     * Semicolon-separated email notification addresses, bound to a textbox in the
     * project edit page.
     * 
     * @see #getEmailNotificationAddress()
     * @see #setEmailNotificationAddress(String)
     */
    private String emailNotificationAddress;

    /**
     * Enables email notifications, bound to a checkbox in the project edit page.
     * 
     * @see #isEmailEnabled()
     * @see #setEmailEnabled(boolean)
     */
    private boolean emailEnabled;

    /**
     * Email host, bound to a textbox in the project edit page.
     * 
     * @see #getEmailHost()
     * @see #setEmailHost(String)
     */
    private String emailHost;

    /**
     * Email port, bound to a textbox in the project edit page.
     *
     * @see #getEmailPort()
     * @see #setEmailPort(String)
     */
    private String emailPort;

    /**
     * Enables email starttls, bound to a checkbox in the project edit page.
     *
     * @see #getEmailTls()
     * @see #setEmailTls(Boolean)
     */
    private Boolean emailTls;

    /**
     * Email sender, bound to a textbox in the project edit page.
     *
     * @see #getEmailSender()
     * @see #setEmailSender(String)
     */
    private String emailSender;

    /**
     * Email credential, bound to a textbox in the project edit page.
     *
     * @see #getEmailCredentials()
     * @see #setEmailCredentials(String)
     */
    private String emailCredentials;

    /**
     * Task parameter type names, bound to a pop-up box with the list of available
     * parameters for the collection type.
     * 
     * @see #getCollectionTypeName()
     * @see #setCollectionTypeName(String)
     */
    private String collectionTypeName = null;
    
    /**
     * Task parameter type names, bound to a pop-up box with the list of available
     * parameters for the plugin type.
     *
     * @see #getPluginTypeName()
     * @see #setPluginTypeName(String)
     */
    private String pluginTypeName = null;

    /**
     * Used to cache the project log level so that we won't need to read it more
     * than once.
     * 
     * @see #getLog4jLevel()
     * @see #setLog4jLevel(String)
     */
    private String log4jLevel;

    /**
     * This variables stores the name of custom parameter written by user on the
     * GUI.
     */
    private String customParameterName = null;

    /**
     * Clears the selected project name and job plans first, so they are null whenever no project
     * is given. A project with a blank name is treated as new and returned before any loading.
     */
    @Override
    public Project setAdditionalObjectParams(Project selectedProperty, boolean restoredFromSession) {
        if (log.isDebugEnabled())
            log.debug("setAdditionalObjectParams");
        setSelectedProjectName(null);
        setSelectedProjectJobPlans(null);
        if (selectedProperty != null) {
            // Populate Project Group list
            final List<ProjectGroup> projectGroups = new ArrayList<ProjectGroup>(getAllProjectGroups());
            // The group list is wrapped in a lazy model for the project-groups page. Each load
            // puts the selected groups first.
            setAvailableProjectGroups(new ArrayListLazyDataModel<ProjectGroup>("project-admin-project-groups", projectGroups) {
                private static final long serialVersionUID = 1L;

                @SuppressWarnings("unchecked")
                @Override
                public List<ProjectGroup> load(int first, int pageSize) {
                    // Reorder the list so that selected groups appear first,
                    // followed by the unselected ones
                    List<ProjectGroup> unselectedList;
                    if (CollectionUtils.isNotEmpty(getSelectedProjectGroups())) {
                        // The list is reordered in place: the unselected groups are copied aside,
                        // only the selected ones are kept, then the copied ones are appended. Both
                        // parts keep their original relative order.
                        unselectedList = new ArrayList<ProjectGroup>(getDataList());
                        unselectedList.removeAll(getSelectedProjectGroups());
                        getDataList().retainAll(getSelectedProjectGroups());
                        getDataList().addAll(unselectedList);
                    }
                    return super.load(first, pageSize);
                }
            });

            if (StringUtils.isBlank(selectedProperty.getName())) // new property
                return selectedProperty;

            if (restoredFromSession == false) {
                // restored from database
                selectedProperty = getProjectService().loadProjectByName(selectedProperty.getName(), true, true, true);
            } else {
                // restored from session: null the dataDictionary for the
                // selectedProperty
                selectedProperty.setDataDictionary(null);
            }
            setSelectedProjectName(selectedProperty.getName());

            // Read project classpath
            setClasspathListModel(selectedProperty);

            if (StringUtils.isNotBlank(selectedProperty.getSelectedScmPluginName())) {
                // A failure while reading SCM plugin data, libraries or the dictionary is logged
                // and skipped, so the rest of the project still loads.
                try {
                    setSelectedScmPluginName(selectedProperty.getSelectedScmPluginName());
                    setSelectedScmPluginData(selectedProperty.getPluginDataFromXml(null, PluginType.scm, null, true));

                    // Update Map to use later when switching back and forth.
                    if ((getSelectedScmPluginName() != null)
                            && (getSelectedScmPluginData() != null))
                        getScmPluginDataMap().put(getSelectedScmPluginName(), getSelectedScmPluginData());

                    setLibraryListModel(selectedProperty);
                    setDictionaryListModel(selectedProperty);

                    // Read Data Dictionary
                    if (ProjectFilesHelper.getDictionaryFile(selectedProperty).canRead()) {
                        final Collection<DictionaryEntry> dictionaryEntries = getDataDictionaryService()
                                .retrieveAllEntries(selectedProperty);
                        final List<Message> msgs = getDataDictionaryService().discoverResourceEntries(selectedProperty, dictionaryEntries);
                        // Messages are only passed to the page when at least one of them is an
                        // error.
                        if (hasAnyErrorMessage(msgs))
                            convertMessages(msgs);
                        getDictionaryBean().setSelectedEntryList(dictionaryEntries);
                    }
                } catch (Exception e) {
                    // Scm plugin name or plugin data may be incorrect => log
                    // and continue
                    log.error(e.getMessage(), e);
                }
            }

            if (StringUtils.isNotBlank(selectedProperty.getSelectedArtifactPluginName())) {
                try {
                    setSelectedArtifactPluginName(selectedProperty.getSelectedArtifactPluginName());
                    setSelectedArtifactPluginData(selectedProperty.getPluginDataFromXml(null, PluginType.artifact, null, true));

                    // Update Map to use later when switching back and forth.
                    if ((getSelectedArtifactPluginName() != null)
                            && (getSelectedArtifactPluginData() != null))
                        getArtifactPluginDataMap().put(getSelectedArtifactPluginName(), getSelectedArtifactPluginData());
                } catch (Exception e) {
                    // Artifact plugin name or plugin data may be incorrect =>
                    // log and continue
                    log.error(e.getMessage(), e);
                }
            }

            // The name is compared directly with each project entry in a group. Matching stops at
            // the first hit per group, so each group is added at most once.
            for (ProjectGroup projectGroup : projectGroups) {
                for (final Object project : projectGroup.getProjects()) {
                    if (selectedProperty.getName().equals(project)) {
                        getSelectedProjectGroups().add(projectGroup);
                        break;
                    }
                }
            }

            setSelectedMigrationPluginName(selectedProperty.getSelectedMigrationPluginName());
        }

        return selectedProperty;
    }

    /**
     * Indicates if the user has chosen to create a deployment package when he
     * will deploy the project.
     * 
     * @return a <code>boolean</code> indicating if the user has chosen to create
     *         a deployment package
     */
    public boolean isCreateDeploymentPackage() {
        return createDeploymentPackage;
    }

    /**
     * Sets a <code>boolean</code> indicating if the user has chosen to create a
     * deployment package when he will deploy the project.
     * 
     * @param createDeploymentPackage
     *            a <code>boolean</code> indicating if the user has chosen to
     *            create a deployment package
     */
    public void setCreateDeploymentPackage(boolean createDeploymentPackage) {
        this.createDeploymentPackage = createDeploymentPackage;
    }

    /**
     * Only logs the orchestration's tasks and parameters at debug level. Any exception while
     * walking them becomes a page warning instead of a failure.
     */
    public void readOrchestrationFile() {
        if (log.isDebugEnabled())
            log.debug("readOrchestrationFile");
        try {
            if (log.isDebugEnabled() && getOrchestration() != null) {
                for (MvTask task : getOrchestration().getBatchDefinition().getMvTasks().getTask()) {
                    log.debug("Data: " + task.getName() + " " + task.getClazz() + " " + task.getActive());
                    List<MvParam> params = task.getParameter();
                    for (MvParam param : params) {
                        log.debug("\t\tName: " + param.getName() + " Value: " + param.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // The orchestration could not be read => log and warn the user
            log.error("The orchestration file could not be loaded: " + ExceptionHelper.stack2string(e));
            addWarningMessage("The orchestration file could not be loaded", "An error occured when loading the orchestration file. Please check the logs to see the cause of the problem.");
        }
    }

    public Orchestration getOrchestration() {
        if (getSelectedProject() != null)
            return getSelectedProject().getOrchestration();
        return null;
    }

    public void setOrchestration(Orchestration orchestration) {
        if (getSelectedProject() != null)
            getSelectedProject().setOrchestration(orchestration);
    }

    /**
     * Action listener for the up arrow.
     * 
     * @param event
     *            the event that triggered this action
     */
    public void moveUpActionListener(ActionEvent event) {
        if (log.isDebugEnabled())
            log.debug("moveUpActionListener");
        getOrchestrationDiagramManager().moveUpSelectedElement();
    }

    /**
     * Action listener for the down arrow.
     * 
     * @param event
     *            the event that triggered this action
     */
    public void moveDownActionListener(ActionEvent event) {
        if (log.isDebugEnabled())
            log.debug("moveDownActionListener");
        getOrchestrationDiagramManager().moveDownSelectedElement();
    }

    /**
     * Executed when the failure branch is changed, to redraw the diagram.
     */
    public void onChangeFailureBranch(AjaxBehaviorEvent event) {
        if (log.isDebugEnabled())
            log.debug("onChangeFailureBranch");
        getOrchestrationDiagramManager().resetModel();
    }

    /**
     * Indicates if the currently selected task is mandatory and cannot be deleted
     * from the orchestration.
     * 
     * @return <code>true</code> if the selected task is mandatory,
     *         <code>false</code> otherwise
     */
    public boolean isSelectedTaskMandatory() {
        return getOrchestrationDiagramManager().isSelectedElementMandatory();
    }

    /**
     * Indicates if the currently selected task can be moved up in the
     * orchestration.
     * 
     * @return <code>true</code> if the selected task can be moved up,
     *         <code>false</code> otherwise
     */
    public boolean isMoveUpEnabled() {
        return getOrchestrationDiagramManager().canMoveUpSelectedElement();
    }

    /**
     * Indicates if the currently selected task can be moved down in the
     * orchestration.
     * 
     * @return <code>true</code> if the selected task can be moved down,
     *         <code>false</code> otherwise
     */
    public boolean isMoveDownEnabled() {
        return getOrchestrationDiagramManager().canMoveDownSelectedElement();
    }

    /**
     * Returns the metadata for the currently selected task, or <code>null</code>
     * if no task is selected.
     * 
     * @return a <code>Task</code> with the metadata for the currently selected
     *         task, or <code>null</code> if no task is selected
     * 
     */
    public Task getSelectedTaskMetadata() {
        MvTask task = getOrchestrationDiagramManager().getSelectedTask();
        if (task != null) {
            // try to use selectedTaskMetadata buffered version
            if ((selectedTaskMetadata == null) || (!selectedTaskMetadata.getClassname().equals(task.getClazz()))) {
                Task foundTaskMetadata = null;
                for (Task taskMeta : getTasksMeta().getTask()) {
                    if (task.getClazz().equals(taskMeta.getClassname())) {
                        foundTaskMetadata = taskMeta;
                        break;
                    }
                }
                // If no metadata matches the task class, this stays null, so callers must handle
                // null even when a task is selected.
                selectedTaskMetadata = foundTaskMetadata;
            }
        } else {
            selectedTaskMetadata = null;
        }

        return selectedTaskMetadata;
    }

    @Override
    protected String getEditActionForward() {
        return "/secured/administration/project/projectList";
    }

    @Override
    protected String getAddActionForward() {
        return "/secured/administration/project/projectList";
    }

    /**
     * Remove Selected parameter from current orchestration
     * 
     * @param param
     *            the parameter to be removed
     */
    public void removeParameterActionListener(MvParam param) {

        log.debug("removeParameterActionListener");

        MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
        if (selectedTask != null) {
            // Remove the parameter together with the following ones, up to
            // the next main value parameter
            int index = selectedTask.getParameter().indexOf(param);
            if (index != -1) {
                // Only walk forward when a later parameter exists; a parameter at the end of the
                // list is removed on its own by index.
                if (index + 1 <= selectedTask.getParameter().size() - 1) {
                    // The sub-list is a view, so removing through its iterator also removes from
                    // the task's parameter list.
                    List<MvParam> subList = selectedTask.getParameter().subList(index, selectedTask.getParameter().size());
                    Iterator<MvParam> iterator = subList.iterator();
                    while (iterator.hasNext()) {
                        final MvParam mvParam = iterator.next();
                        // The first main-value parameter other than the one being removed ends the
                        // group, so it and everything after it are kept. The clicked parameter
                        // itself is always removed even when it is a main value.
                        if (mvParam.isMainValue() && !((Object) mvParam).equals(param))
                            return;
                        iterator.remove();
                    }
                } else {
                    selectedTask.getParameter().remove(index);
                }
            }
        }
    }

    /**
     * Add Parameters selected from the pop-up list to current orchestration
     * 
     * @param event
     *            the event that triggered this action
     */
    public void addParameterActionListener(ActionEvent event) {

        log.debug("addParameterActionListener");

        MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();

        if (selectedTask != null) {

            // Fixed parameters
            if (CollectionUtils.isNotEmpty(selectedParameters)) {
                for (String selectedParameterName : selectedParameters) {
                    final MvParam param = new MvParam();
                    final Parameter parameter = getParameter(selectedParameterName);
                    if (parameter != null) {
                        // MvParam object
                        param.setName(parameter.getName());
                        // A default stored as the literal text "null" is treated as having no
                        // default.
                        if (StringUtils.isNotBlank(parameter.getDefaultValue()) && !"null".equals(parameter.getDefaultValue())) {
                            param.setValue(parameter.getDefaultValue());
                        }
                        // Task object
                        selectedTask.getParameter().add(param);
                    }
                }
                // The selection is cleared after adding, so the same choice is not added again on
                // the next submit.
                selectedParameters.clear();
            }

            // Custom parameter
            if (StringUtils.isNotBlank(customParameterName)) {
                // A custom name matching an existing parameter case-sensitively is not added
                // again. Either way the input is cleared.
                boolean alreadyExists = false;
                for (MvParam param : selectedTask.getParameter()) {
                    if (Strings.CS.equals(param.getName(), customParameterName)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (alreadyExists == false) {
                    final MvParam param = new MvParam();
                    param.setName(new String(customParameterName));
                    selectedTask.getParameter().add(param);
                }
                customParameterName = null;
            }
        }
    }

    /*
     * Orchestration Email Property Getters and Setters
     */

    public String getEmailNotificationAddress() {
        // Calling this getter creates default email settings in the orchestration when none exist,
        // so reading it changes the model.
        if ((getOrchestration() != null) && (getOrchestration().getBatchDefinition() != null)) {
            checkEmailExists();
            final List<MvNotificationEmail> emailList = getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail();
            // The cached value is rebuilt on every call from the stored entries; whitespace-only
            // entries are skipped. For example entries "a@x" and "b@y" give "a@x; b@y".
            emailNotificationAddress = "";
            for (final MvNotificationEmail email : emailList) {
                if (!"".equals(email.getValue().trim()))
                    emailNotificationAddress += email.getValue().trim() + "; ";
            }
            // Trim the last "; "
            if (emailNotificationAddress.endsWith("; "))
                emailNotificationAddress = emailNotificationAddress.substring(0,
                        emailNotificationAddress.length() - 2);
            return emailNotificationAddress;
        } else
            return "";
    }

    /**
     * Only called after the orchestration and its batch definition are known to be non-null. When
     * no email block exists, it creates one with an empty notification list, an empty host, sender
     * and credentials, port "25" and TLS "false".
     */
    private void checkEmailExists() {
        if (getOrchestration().getBatchDefinition().getMvEmail() == null) {
            // Create new EMAIL properties.
            final MvEmail mvEmail = new MvEmail();
            mvEmail.setNotifications(new MvNotifications());
            mvEmail.setEmailHost("");
            mvEmail.setEmailPort("25");
            mvEmail.setEmailTls(Boolean.FALSE.toString());
            mvEmail.setEmailSender("");
            mvEmail.setEmailCredentials("");
            getOrchestration().getBatchDefinition().setMvEmail(mvEmail);
        }

    }

    public void setEmailNotificationAddress(String emailAddresses) {
        emailNotificationAddress = emailAddresses;
        // If the orchestration has no email block yet, only the cached field is updated and
        // nothing reaches the orchestration. Any getter that calls checkEmailExists creates the
        // block first.
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail().getNotifications() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail() != null)) {
            final List<MvNotificationEmail> emailList = getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail();
            // The list is cleared before the new addresses are parsed, so a blank input leaves the
            // orchestration with no notification addresses.
            emailList.clear();
            if (StringUtils.isNotBlank(emailNotificationAddress)) {
                // Splits on a semicolon with any trailing whitespace, or on a whitespace run
                // alone. For example "a@x; b@y c@z" gives three entries, and ";;" gives blank
                // pieces that the next check drops.
                final String[] emails = emailNotificationAddress.split("(;\\s*|\\s+)");
                for (final String emailAddress : emails) {
                    if (StringUtils.isNotBlank(emailAddress)) {
                        final MvNotificationEmail email = new MvNotificationEmail();
                        email.setValue(emailAddress.trim());
                        emailList.add(email);
                    }
                }
            }
        }
    }

    public boolean isEmailEnabled() {
        // When the parameters or the flag are absent, the last cached value is returned instead of
        // a default.
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvParameters() != null)
                && (getOrchestration().getBatchDefinition().getMvParameters().getEnableEmail() != null))
            emailEnabled = getOrchestration().getBatchDefinition().getMvParameters().getEnableEmail().equalsIgnoreCase("Y");
        return emailEnabled;
    }

    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvParameters() != null)) {
            if (this.emailEnabled)
                getOrchestration().getBatchDefinition().getMvParameters().setEnableEmail("Y");
            else
                getOrchestration().getBatchDefinition().getMvParameters().setEnableEmail("N");
        }
    }

    public String getEmailHost() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)) {
            checkEmailExists();
            emailHost = getOrchestration().getBatchDefinition().getMvEmail().getEmailHost();
            return emailHost;
        } else
            return "";
    }

    public void setEmailHost(String emailHost) {
        this.emailHost = emailHost;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailHost(this.emailHost);
    }

    public String getEmailPort() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)) {
            checkEmailExists();
            emailPort = getOrchestration().getBatchDefinition().getMvEmail().getEmailPort();
            return emailPort;
        } else
            return "";
    }

    public void setEmailPort(String emailPort) {
        this.emailPort = emailPort;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailPort(this.emailPort);
    }

    public Boolean getEmailTls() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)) {
            checkEmailExists();
            // Stored TLS text that BooleanUtils cannot map, or that is null, becomes null. It is
            // then reported as false.
            emailTls = BooleanUtils.toBooleanObject(getOrchestration().getBatchDefinition().getMvEmail().getEmailTls());
            return BooleanUtils.isTrue(emailTls);
        } else
            return Boolean.FALSE;
    }

    public void setEmailTls(Boolean emailTls) {
        this.emailTls = emailTls;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailTls(String.valueOf(BooleanUtils.isTrue(this.emailTls)));
    }

    public String getEmailSender() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)) {
            checkEmailExists();
            emailSender = getOrchestration().getBatchDefinition().getMvEmail().getEmailSender();
            return emailSender;
        } else
            return "";
    }

    public void setEmailSender(String emailSender) {
        this.emailSender = emailSender;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailSender(this.emailSender);
    }

    public String getEmailCredentials() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)) {
            checkEmailExists();
            emailCredentials = getOrchestration().getBatchDefinition().getMvEmail().getEmailCredentials();
            return emailCredentials;
        } else
            return "";
    }

    public void setEmailCredentials(String emailCredentials) {
        this.emailCredentials = emailCredentials;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailCredentials(this.emailCredentials);
    }

    /**
     * Returns the log4j log level for this project.
     * <p>
     * This information is read only when this method is called for the first time
     * for this project.
     * 
     * @return the log4j log level for this project
     * @see #setLog4jLevel(String)
     */
    public String getLog4jLevel() {
        // The level is read from the service once and cached. A null result is read again on the
        // next call.
        if (log4jLevel == null) {
            log4jLevel = getProjectService().readProjectLogLevel(getSelectedProject());
        }
        return log4jLevel;
    }

    /**
     * Sets the log4j log level for this project.
     * 
     * @param log4jLevel
     *            the log4j log level for this project
     * @see #getLog4jLevel()
     */
    public void setLog4jLevel(String log4jLevel) {
        this.log4jLevel = log4jLevel;
    }

    public String[] getSupportedLogLevels() {
        return ProjectServiceImpl.supportedLogLevels;
    }

    @Override
    public String getSelectedPropertyType() {
        return "Project";
    }

    @Override
    public String getSelectedPropertyKey() {
        if (getSelectedProperty() != null)
            return String.valueOf(getSelectedProperty().getName());
        else
            return null;
    }

    public String getCollectionTypeName() {
        return collectionTypeName;
    }

    public void setCollectionTypeName(String collectionTypeName) {
        this.collectionTypeName = collectionTypeName;
    }

    public String getPluginTypeName() {
        return pluginTypeName;
    }

    public void setPluginTypeName(String pluginTypeName) {
        this.pluginTypeName = pluginTypeName;
    }

    public void setOrchestrationFile(File orchestrationFile) {
        this.orchestrationFile = orchestrationFile;
    }

    public File getOrchestrationFile() {
        return orchestrationFile;
    }
}
