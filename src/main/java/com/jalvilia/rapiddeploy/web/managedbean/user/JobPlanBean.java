/*
 * View-scoped JSF backing bean that lists, creates, updates, deletes and imports job plans and
 * then validates, runs or schedules the selected one. Before a plan can run, onValidateJobPlan
 * loads its JobPlanData and checks each pipeline step through the step plugins. It also checks
 * each job against the projects and targets the current user may run, then opens a confirmation
 * dialog. onRunJobPlan and the ScheduleBean's accept handler send that same selected plan and data
 * to the job plan service, so validation must come first. Project, target, server and
 * environment-type lookups are cached in instance maps for the life of the bean.
 */
package com.jalvilia.rapiddeploy.web.managedbean.user;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecutionPolicy;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.ScheduleBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.JobPlanDiagramManager;
import com.jalvilia.rapiddeploy.web.model.JobPlanLazyDataModel;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.model.SelectItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Spring registers this under the name jobPlanBean with view scope, so the lookup caches below
 * last as long as one JSF view.
 */
@Component("jobPlanBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class JobPlanBean extends AbstractCrudBackingBean<JobPlan, JobPlan> {
    private static final long serialVersionUID = -6402604369818407102L;
    /**
     * Shared by the anonymous ScheduleBean in getScheduleBean, which reaches it as
     * JobPlanBean.log.
     */
    private static final Log log = LogFactory.getLog(JobPlanBean.class);

    /**
     * Starts true, is flipped by jobPlansToggleListener and is set back to true by reset.
     */
    private boolean jobPlansCollapsed = true;
    private UploadedFile uploadedFile;
    /**
     * Stays null until onValidateJobPlan fetches it. Run, schedule and the execution policy
     * accessors all read it.
     */
    private JobPlanData selectedJobPlanData;
    /**
     * Passed to runJobPlan as the parent job and cleared to null each time a plan passes
     * validation.
     */
    private String parentJobId;
    private String runJobPlanNote;

    private ScheduleBean scheduleBean;
    
    /**
     * Loaded once by getAllProjects and used to tell a missing project apart from one the user may
     * not run.
     */
    private Collection<Project> allProjects = null;
    /**
     * Names of the projects on which the current user holds JOB_RUN_PROJ_JOB, computed once from
     * allProjects.
     */
    private Collection<String> projects = null;
    /**
     * Per project, the target names that passed the server and environment checks; only successful
     * results are stored.
     */
    private Map<String, Collection<String>> targetsMap = new HashMap<>();
    /**
     * Per project, every target name returned by the data dictionary, whatever the user's rights.
     */
    private Map<String, Collection<String>> allTargetsMap = new HashMap<>();
    /**
     * Servers keyed by the display name parsed from a target name.
     */
    private Map<String, Server> serversMap = new HashMap<>();
    /**
     * Environment types keyed by createEnvTypeKey, that is the server part and the environment
     * part joined by a dot.
     */
    private Map<String, EnvType> environmentsMap = new HashMap<>();

    /**
     * Diagram managers keyed by job plan id, created lazily through getDiagramManagersMap and
     * emptied by reset.
     */
    private Map<Integer, JobPlanDiagramManager> diagramManagersMap;
    
    public JobPlanBean() {
        selectedJobPlanData = null;
        parentJobId = null;
        runJobPlanNote = null;
        // The lazy data model is bound to the user who is current when the bean is built.
        setLazyPropertyModel(new JobPlanLazyDataModel("job-plan-job-plans", getCurrentUser()));
    }

    @Override
    protected void init() {
        // Reset runs first, so objects restored from the session replace the blank plan rather
        // than being replaced by it.
        reset();
        if (getSessionMap().get("currentRequest") != null) {
            getRequiredObjectsFromSessionAndClear();
        }
    }

    public JobPlan getSelectedJobPlan() {
        return getSelectedProperty();
    }

    public void setSelectedJobPlan(JobPlan jobPlan) {
        setSelectedProperty(jobPlan);
    }

    public UploadedFile getUploadedFile() {
        return uploadedFile;
    }

    public void setUploadedFile(UploadedFile uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    @Override
    public void reset() {
        // Only the diagram map is cleared here; the project, target, server and environment caches
        // keep their entries.
        setSelectedProperty(new JobPlan());
        setJobPlansCollapsed(true);
        getDiagramManagersMap().clear();
    }

    @Override
    public boolean create() {
        try {
            log.debug("SelectedProperty: " + getSelectedProperty().toString());
            // Clearing the id makes the insert treat the plan as new, whatever id the selected
            // object carried.
            getSelectedProperty().setId(null);

            getJobPlanService().insertPlan(getSelectedProperty());

            return true;
        } catch (Exception e) {
            addErrorMessage("Name Conflict",
                    "The deployment plan: " + getSelectedProperty().getName() + " already exists.");
            log.debug("JobPlan Name conflict!");
            return false;
        }
    }

    @Override
    public boolean update() {
        getJobPlanService().updatePlan(getSelectedProperty());
        return true;
    }

    @Override
    public boolean delete() {
        return convertMessagesAndReturn(getJobPlanService().deletePlan(getSelectedProperty()));
    }

    @Override
    public String redirectToDetailForm() {
        // The plan and page mode go into the session first so that they are still available after
        // the redirect below.
        addRequiredObjectsToSession();
        // Four outcomes: new-plan form without an id, new-plan form with an id, details page with
        // an id, or the plan list. For example, edit mode with id 7 gives
        // "/secured/job/job-plan-details?id=7&pageMode=...&faces-redirect=true".
        if (isCreateMode()) {
            String action = "/secured/job/new-job-plan";
            if (getSelectedProperty().getId() == null) {
                return action + "?faces-redirect=true&pageMode=" + pageMode + "&faces-redirect=true";

            } else {
                return action + "?id=" + String.valueOf(getSelectedProperty().getId()) + "&pageMode=" + pageMode
                        + "&faces-redirect=true";
            }
        } else {

            if (getSelectedProperty().getId() != null) {
                return "/secured/job/job-plan-details?id=" + String.valueOf(getSelectedProperty().getId())
                        + "&pageMode=" + pageMode + "&faces-redirect=true";
            } else {
                return "/secured/user/jobPlanList?faces-redirect=true";
            }
        }
    }

    @Override
    protected void addRequiredObjectsToSession() {
        putOnSession("jobPlan", getSelectedProperty());
        // Page mode is only stored when one is set.
        if (getPageMode() != null) {
            putOnSession("pageMode", getPageMode());
        }
    }

    @Override
    public void setTitle() {
    }

    @Override
    public String getTitle() {
        return "Job Plan";
    }

    @Override
    public JobPlan setAdditionalObjectParams(JobPlan selectedProperty, boolean restoredFromSession) {
        if (selectedProperty != null) {
            log.debug("Selected Property: " + selectedProperty.getName());
        }
        return selectedProperty;
    }

    @Override
    public String getSelectedPropertyType() {
        return "My Deployment Plan";
    }

    @Override
    public String getSelectedPropertyKey() {
        // With name "Deploy" and id 5 this gives "Deploy (ID=5)". A null name or id is rendered as
        // the text "null" by String.valueOf.
        if (getSelectedProperty() != null) {
            return String.valueOf(getSelectedProperty().getName()) + " (ID="
                    + String.valueOf(getSelectedProperty().getId()) + ")";
        }
        return null;
    }

    public void setJobPlansCollapsed(boolean jobPlansCollapsed) {
        this.jobPlansCollapsed = jobPlansCollapsed;
    }

    public boolean isJobPlansCollapsed() {
        return jobPlansCollapsed;
    }

    public void jobPlansToggleListener(ToggleEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("jobPlansToggleListener");
        }
        jobPlansCollapsed = !jobPlansCollapsed;
    }

    /**
     * Three cases: a blank security name means public, a name equal to the current username means
     * private, and any other name is treated as a group and shown as a link.
     */
    public String getSecurityInfo(JobPlan jobPlan) {
        if (StringUtils.isNotBlank(jobPlan.getSecurityName())) {
            if (getCurrentUsername().equals(jobPlan.getSecurityName())) {
                return "Private [only me]";
            } else {
                ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
                // The group name is HTML-escaped because it is placed in the title, the href and
                // the link text of markup built by hand.
                String groupName = StringEscapeUtils.escapeHtml4(jobPlan.getSecurityName());
                return "Group [<a style=\"color: blue;\" title=\"Click here to view the group: " + groupName
                        + "\" href=\"" + context.getRequestContextPath() + context.getRequestServletPath()
                        + "/secured/security/groups.xhtml?id=" + groupName + "\">" + groupName + "</a>]";
            }
        } else {
            return "Public [all users]";
        }
    }

    public void upload() {
        if (log.isDebugEnabled()) {
            log.debug("upload");
        }
        // Checks run before the try block, so returning here never reaches the delete in the
        // finally clause.
        if (getUploadedFile() == null || StringUtils.isBlank(getUploadedFile().getFileName())
                || getUploadedFile().getSize() == 0) {
            addErrorMessage("Upload Job Plan:", "Uploaded file is empty!!");
            return;
        }
        try {
            // File.getName keeps only the last path segment of the client-supplied file name.
            String fileName = new File(getUploadedFile().getFileName().trim()).getName();
            String fileExtension = FilenameUtils.getExtension(fileName);
            // The check ignores case: "plan.ZIP" passes, while "plan.tar.gz" yields the extension
            // "gz" and is rejected.
            if (!fileExtension.matches("(?i)(zip)")) {
                addErrorMessage("Upload Job Plan:", "Only zip file extension is supported.");
                return;
            }

            if (convertMessagesAndReturn(getJobPlanService().importJobPlan(getUploadedFile().getInputStream()))) {
                // Messages are saved before the forward so they still show on the plan list page.
                FacesUtils.saveFacesMessages();
                forward(null, "/secured/user/jobPlanList", true);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Upload Job Plan", "ERROR: " + e.getMessage());
        } finally {
            try {
                // The uploaded file is deleted after the extension is rejected, after the import
                // succeeds and after the import fails.
                getUploadedFile().delete();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public JobPlanData getSelectedJobPlanData() {
        return selectedJobPlanData;
    }

    public void setSelectedJobPlanData(JobPlanData selectedJobPlanData) {
        this.selectedJobPlanData = selectedJobPlanData;
    }

    public String getParentJobId() {
        return parentJobId;
    }

    public void setParentJobId(String parentJobId) {
        this.parentJobId = parentJobId;
    }

    public void setRunJobPlanNote(String runJobPlanNote) {
        this.runJobPlanNote = runJobPlanNote;
    }

    public String getRunJobPlanNote() {
        return runJobPlanNote;
    }

    public ScheduleBean getScheduleBean() {
        if (scheduleBean == null) {
            // Created once and bound to this bean instance, so accepting a schedule uses the plan,
            // data and note selected at that moment.
            scheduleBean = new ScheduleBean() {
                private static final long serialVersionUID = 1099492171015506376L;

                @Override
                public void onAcceptSchedule(ActionEvent event) {
                    if (JobPlanBean.log.isDebugEnabled()) {
                        JobPlanBean.log.debug("onRunJobPlan");
                    }
                    try {
                        // The cron expression comes from the schedule bean's own JobCron; the
                        // other arguments come from the surrounding bean.
                        if (JobPlanBean.this.convertMessagesAndReturn(JobPlanBean.this.getJobPlanService()
                                .scheduleJobPlan(JobPlanBean.this.getSelectedJobPlan().getId(),
                                JobPlanBean.this.getSelectedJobPlanData(), JobPlanBean.this.getRunJobPlanNote(),
                                getJobCron()))) {
                            FacesUtils.saveFacesMessages();
                            JobPlanBean.this.forward(null, "/secured/job/view-future-jobs?tabIndex=1", true);

                        } else {
                            // When the service reports failure, the faces request is marked as
                            // validation-failed instead of navigating away.
                            FacesContext.getCurrentInstance().validationFailed();
                        }
                    } catch (Exception e) {
                        JobPlanBean.log.error(e.getMessage(), e);
                        JobPlanBean.this.addErrorMessage("Schedule Job Plan", e);
                    }
                }

                @Override
                public void onCancelSchedule(ActionEvent event) {
                    // Cancelling replaces the cron settings with a fresh JobCron, so the next
                    // schedule starts empty.
                    setJobCron(new JobCron());
                }
            };
        }
        return scheduleBean;
    }

    public void setScheduleBean(ScheduleBean scheduleBean) {
        this.scheduleBean = scheduleBean;
    }

    public void onValidateJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onValidateJobPlan");
        }

        // The plan and the dialog widget name both come from attributes on the component that
        // fired the event.
        JobPlan selectedJobPlan = (JobPlan) event.getComponent().getAttributes().get("selectedJobPlan");
        try {
            setSelectedJobPlan(selectedJobPlan);
            setSelectedJobPlanData(getJobPlanService().fetchJobPlanData(getSelectedJobPlan(), true));

            //Reset Time Scheduling selections...
            for (Pipeline pipeline : getSelectedJobPlanData().getPipelines()) {
                // A pipeline that carries a cron start date has all three cron fields cleared.
                // This change is made on selectedJobPlanData, which is what later gets run or
                // scheduled.
                if (pipeline.getCronStartDate() != null) {
                    pipeline.setCronStartDate(null);
                    pipeline.setCronValue(null);
                    pipeline.setCronEndDate(null);
                }
                for (PipelineStep step : pipeline.getSteps()) {
                    
                    // Each job is checked only if its step's action passes. The first invalid job
                    // stops the loop over the remaining jobs of that step.
                    boolean isValidStep = validateStep(step);
                    
                    if(isValidStep) {
                        for (AbstractJob job : step.getAllJobs()) {

                            boolean isValidJob = validateJob(job);
                            if (!isValidJob) {
                                isValidStep = false;
                                break;
                            }
                            
                        }
                    }
                    
                    // The first invalid step ends validation: a general error is added on top of
                    // any specific messages from the validators, and the dialog is not shown.
                    if(!isValidStep) {
                        addErrorMessage("Run Job Plan",
                                "ERROR, Job Plan has invalid values, please fill in or correct all required information before running it!");
                        return;
                    }
                }
            }

            // Only a fully valid plan reaches this point, where the note and parent id are cleared
            // and the confirmation dialog is opened by its widget name.
            setRunJobPlanNote(null);
            setParentJobId(null);
            PrimeFaces.current().executeScript(
                    "PF('" + event.getComponent().getAttributes().get("confDlgWidget") + "').show()");
        } catch (Exception e) {
            addErrorMessage("Run Job Plan", e);
        }
    }

    /**
     * The first plugin whose isPluginType accepts the action decides the result. A step with no
     * action, or with no matching plugin, counts as valid.
     */
    private boolean validateStep(PipelineStep step) {
        AbstractStepAction stepAction = step.getAction();
        if(stepAction != null) {
            
            for(IPluginPipelineStep plugin : getJobPlanService().getAllStepPlugins()) {
                if(plugin.isPluginType(stepAction)) {
                    return convertMessagesAndReturn(plugin.validateAction(stepAction));
                }
            }
        }
        
        return true;
    }
    
    /**
     * Checks run in order: a blank project name, then the project must be one the user may run,
     * then, for orchestration jobs only, the target and its late properties. The first failure
     * adds a message and returns false.
     */
    private boolean validateJob(AbstractJob job) {

        if (StringUtils.isBlank(job.getProjectName())) {
            addErrorMessage("Invalid Job Settings", "Empty job, please fill in all required information!");
            return false;
        }

        if (!getProjects().contains(job.getProjectName())) {
            // When the project is not permitted, the full project list decides which message is
            // shown: project not found, or no rights on it.
            if (getAllProjects().stream()
                    .noneMatch(p -> p.getName().equals(job.getProjectName()))) {
                addErrorMessage("Invalid Job Settings",
                        "Project [" + job.getProjectName() + "] not found. Please review job plan information!");
            } else {
                addErrorMessage("Invalid Job Settings", "User lacks of rights on Project [" + job.getProjectName()
                        + "]. Please review job plan information!");
            }
            return false;
        }

        if (job instanceof OrchestrationJob) {
            OrchestrationJob orchestrationJob = (OrchestrationJob) job;
            // getTargets holds only targets whose server and environment checks passed;
            // getAllTargets is consulted just to pick the error message.
            if (!getTargets(job.getProjectName()).contains(orchestrationJob.getTargetName())) {
                if(!getAllTargets(job.getProjectName()).contains(orchestrationJob.getTargetName())) {
                    addErrorMessage("Invalid Job Settings",
                            "Target [" + orchestrationJob.getTargetName() + "] not found. Please review job plan information!");
                } else {
                    addErrorMessage("Invalid Job Settings", "User lacks of rights on Target [" + orchestrationJob.getTargetName()
                            + "]. Please review job plan information!");
                }
                return false;
            }

            // Late properties are refreshed from their source before the blank-value check, so the
            // check sees the current set of keys.
            updateLateProperties(orchestrationJob);
            if (CollectionUtils.isNotEmpty(orchestrationJob.getLateProperties())
                    && !orchestrationJob.isAllowEmptyLateProperties()) {
                for (EnvironmentProperty property : orchestrationJob.getLateProperties()) {
                    if (StringUtils.isBlank(property.getValue())) {
                        addErrorMessage("Invalid Job Settings", "Late Configuration remain to be configured!");
                        return false;
                    }
                }
            }

        }
        return true;
    }

    /**
     * The job's version picks the source: "NEW VERSION" loads from the project, "LATEST VERSION"
     * or "ROLLBACK" loads from the latest package, and any other value is treated as a package
     * version. A blank version produces an empty list, which replaces the job's properties.
     */
    private void updateLateProperties(OrchestrationJob job) {
        try {
            List<EnvironmentProperty> lateProperties = new ArrayList<>();
            if (StringUtils.isNotBlank(job.getVersion())) {
                if (job.getVersion().equals("NEW VERSION")) {
                    lateProperties.addAll(getProjectService().loadLateProperties(job.getProjectName(),
                            job.getTargetName()));
                } else if (job.getVersion().equals("LATEST VERSION") || job.getVersion().equals("ROLLBACK")) {
                    try {
                        lateProperties.addAll(getDeploymentPackageService()
                                .loadLatePropertiesFromLatestPackage(job.getProjectName(), job.getTargetName()));
                    } catch (Exception e) {
                        log.warn(e.getMessage());
                    }
                } else {
                    lateProperties.addAll(getDeploymentPackageService().loadLateProperties(job.getProjectName(),
                            job.getTargetName(), job.getVersion()));
                }
            }

            // Values the job already holds are copied onto the freshly loaded properties by
            // matching key. For example, loaded keys A and B with an existing A=1 and C=3 give
            // A=1, B with its loaded value, and C dropped.
            if (CollectionUtils.isNotEmpty(lateProperties)) {
                if (CollectionUtils.isNotEmpty(job.getLateProperties())) {
                    for (EnvironmentProperty selectedLateProperty : lateProperties) {
                        for (EnvironmentProperty lateProperty : job.getLateProperties()) {
                            if (selectedLateProperty.getKey().equals(lateProperty.getKey())) {
                                selectedLateProperty.setValue(lateProperty.getValue());
                            }
                        }
                    }
                }
            }
            job.setLateProperties(lateProperties);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void onRunJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRunJobPlan");
        }
        try {
            // Uses the plan and data prepared by onValidateJobPlan together with the note and
            // parent id entered in the dialog.
            if (convertMessagesAndReturn(getJobPlanService().runJobPlan(getSelectedJobPlan().getId(),
                    getSelectedJobPlanData(),
                    getRunJobPlanNote(), getParentJobId()))) {
                FacesUtils.saveFacesMessages();
                forward(null, "/secured/job/view-running-jobs", true);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Run Job Plan", e);
        }
    }

    public void setExecutionPolicy(JobPlanExecutionPolicy executionPolicy) {
        // Without loaded plan data the policy chosen by the user is silently ignored.
        if (getSelectedJobPlanData() != null) {
            getSelectedJobPlanData().setExecutionPolicy(executionPolicy);
        }
    }

    public JobPlanExecutionPolicy getExecutionPolicy() {
        if (getSelectedJobPlanData() != null) {
            return getSelectedJobPlanData().getExecutionPolicy();
        }
        // Individual is reported as the policy whenever no plan data has been loaded yet.
        return JobPlanExecutionPolicy.Individual;
    }

    public SelectItem[] getAllExecutionPolicies() {
        if (log.isDebugEnabled()) {
            log.debug("getAllExecutionPolicies");
        }
        List<SelectItem> items = new ArrayList<>();
        // One select item per enum constant, in declaration order, with the constant as the value
        // and its label as the text.
        for (JobPlanExecutionPolicy executionPolicy : JobPlanExecutionPolicy.values()) {
            items.add(new SelectItem(executionPolicy, executionPolicy.getLabel()));
        }

        return items.toArray(new SelectItem[items.size()]);
    }

    private Collection<String> getProjects() {
        if (projects == null) {
            projects = new ArrayList<>();
            for (Project project : getAllProjects()) {
                if (getSecurityService().isCurrentUserAuthorized(project, null, Permissions.JOB_RUN_PROJ_JOB)) {
                    projects.add(project.getName());
                }
            }
        }
        return projects;
    }
    
    private Collection<Project> getAllProjects() {
        if(allProjects == null) {
            allProjects = getProjectService().findAll(true);
        }
        return allProjects;
    }
    
    /**
     * Results are cached only on success. On an exception an empty list is returned and nothing is
     * stored, so the next call queries again.
     */
    private Collection<String> getTargets(String project) {
        Collection<String> targets = targetsMap.get(project);
        try {
            if (targets == null) {
                // Filtering works on a copy so that removing entries does not change the list
                // cached in allTargetsMap.
                targets = new ArrayList<>(getAllTargets(project));
                Iterator<String> iterator = targets.iterator();
                while (iterator.hasNext()) {
                    String targetName = iterator.next();
                    // A target is kept only if its server can be loaded and the user may run
                    // deployments on its environment type.
                    if (!validateServer(targetName) || !validateEnvironment(project, targetName)) {
                        iterator.remove();
                    }
                }
                targetsMap.put(project, targets);
            }
        } catch (EmptyResultDataAccessException e) {
            targets = new ArrayList<>();
            log.warn(e.getMessage(), e);
        } catch (Exception e) {
            targets = new ArrayList<>();
            addErrorMessage("Job Plan Validation Failure", "ERROR: " + e.getMessage());
            log.error(e.getMessage(), e);
        }
        
        return targets;
    }

    private Collection<String> getAllTargets(String project) {
        Collection<String> allTargets = allTargetsMap.get(project);
        try {
            if (allTargets == null) {
                // An EmptyResultDataAccessException yields an empty list with a warning only.
                // Other exceptions also add an error message for the user.
                allTargets = getDataDictionaryService().retrieveAllTargets(project);
                allTargetsMap.put(project, allTargets);
            }
        } catch (EmptyResultDataAccessException e) {
            allTargets = new ArrayList<>();
            log.warn(e.getMessage(), e);
        } catch (Exception e) {
            allTargets = new ArrayList<>();
            addErrorMessage("Job Plan Validation Failure", "ERROR: " + e.getMessage());
            log.error(e.getMessage(), e);
        }
        
        return allTargets;
    }
    
    /**
     * Only checks that the server can be loaded. A failed lookup returns false and is not cached,
     * so the next call tries again.
     */
    private boolean validateServer(String targetName) {
        String serverName = Server.parseDisplayName(targetName);
        Server server = serversMap.get(serverName);
        if(server == null) {
            try {
                server = getServerService().loadServerByDisplayname(Server.parseDisplayName(targetName), true, false);
                serversMap.put(serverName, server);
            } catch (EmptyResultDataAccessException e) {
                log.warn(e.getMessage());
                return false; 
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return false;
            }
        }
        return true;
    }
    
    private boolean validateEnvironment(String projectName, String targetName) {
        try {
            EnvType envType = getEnvType(targetName);
            if (envType == null) {
                return false;
            }
            
            // The permission is checked for the project together with the environment type's name,
            // not the environment itself.
            return getSecurityService().isCurrentUserAuthorized(projectName, envType.getName(),
                    Permissions.JOB_RUN_DEPLOYMENT);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
    
    private EnvType getEnvType(String targetName) {
        String key = createEnvTypeKey(targetName);
        EnvType envType = environmentsMap.get(key);
        if(envType == null) {
            try {
                // The environment is found by its name and its server's display name, both parsed
                // out of the same target name.
                Environment environment = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(Environment.parseName(targetName), Server.parseDisplayName(targetName), false);
                envType = environment.getEnvType();
                environmentsMap.put(key, envType);
            } catch (EmptyResultDataAccessException e) {
                log.warn(e.getMessage());
                return null; 
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        }
        return envType;
    }
    
    private String createEnvTypeKey(String targetName) {
        // Keying on both parts keeps environments with the same name on different servers as
        // separate cache entries.
        return Server.parseDisplayName(targetName) + "." + Environment.parseName(targetName);
    }
    
    /**
     * Returns null for a null or unsaved plan. The diagram is built from the plan and data
     * reloaded by id rather than from the object passed in. A failed load is logged and not
     * cached, so a later call retries.
     */
    public JobPlanDiagramManager getDiagramManager(JobPlan jobPlan) {
        if(jobPlan != null && jobPlan.getId() != null){
            Map<Integer, JobPlanDiagramManager> diagramManagersMap = getDiagramManagersMap();
            JobPlanDiagramManager diagramManager = diagramManagersMap.get(jobPlan.getId());
            if(diagramManager == null) {
                try {
                    JobPlan loadedJobPlan = getJobPlanService().loadPlanById(jobPlan.getId());
                    if(loadedJobPlan != null) {
                        JobPlanData loadedJobPlanData = getJobPlanService().fetchJobPlanData(loadedJobPlan, true);
                        if(loadedJobPlanData != null) {
                            diagramManager = new JobPlanDiagramManager(loadedJobPlanData, false, 0.75f);
                            diagramManagersMap.put(loadedJobPlan.getId(), diagramManager);
                        }
                    }
                }catch(Exception e){
                    log.error(e.getMessage(), e);
                }
            }
            return diagramManager;
        }
        
        return null;
    }
    
    /**
     * Created on first use, which lets reset clear it even before any diagram has been requested.
     */
    private Map<Integer, JobPlanDiagramManager> getDiagramManagersMap() {
        if(diagramManagersMap == null) {
            diagramManagersMap = new HashMap<>();
        }
        
        return diagramManagersMap;
    }

}
