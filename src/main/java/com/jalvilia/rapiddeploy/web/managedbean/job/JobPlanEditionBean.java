/*
 * Backs a job plan editor in which a plan's pipelines, steps and jobs are drawn as a diagram and
 * edited through three dialogs. The plan header lives in selectedJobPlan and the editable graph in
 * selectedJobPlanData. A JobPlanDiagramManager draws that graph and holds the selected element,
 * and the add, remove, copy, cut, paste and edit handlers all act relative to that selection and
 * then call resetDiagramModel to redraw. The inner job, step and pipeline forms copy values out of
 * the selected element in onEditElement and write them back in their apply handlers. The
 * constructor builds empty state, init loads the plan named by the id parameter or seeds a new
 * one, and the validate, check, save, run, schedule and delete handlers pass the edited data to
 * the job plan service and forward to other pages.
 */
package com.jalvilia.rapiddeploy.web.managedbean.job;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractServerStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecutionPolicy;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.ScheduleBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.AbstractElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.AbstractJobElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.AbstractPipelineElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.ApprovalNeededElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.FailurePipelineElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.JobPlanDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.OrchestrationJobElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.PipelineStepElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.PromotionJobElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.RollbackPipelineElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.StartPipelineElement;
import com.jalvilia.rapiddeploy.web.managedbean.print.JobPlanTO;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;
import jakarta.faces.model.SelectItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.shaded.json.JSONArray;
import org.primefaces.shaded.json.JSONObject;
import org.primefaces.util.Callbacks;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Spring bean named jobPlanEditionBean in the "view" scope. Because of the class-based scoped
 * proxy, callers hold a proxy that resolves to the instance of the current view. The inner forms
 * are created by that instance and reach its state directly through JobPlanEditionBean.this.
 */
@Component("jobPlanEditionBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class JobPlanEditionBean extends AbstractBackingBean {

    /**
     * Public name of the request parameter through which redirectToPreviousJobs passes the plan
     * name to the previous-jobs page.
     */
    public static final String JOB_PLAN_NAME = "jobPlanName";

    private final static Log log = LogFactory.getLog(JobPlanEditionBean.class);

    /**
     * Request parameter read by init in create mode. When it names a project the user may run jobs
     * on, the new plan starts with one orchestration job for each allowed target of that project.
     */
    private static final String PROJECT_NAME = "projectName";

    /**
     * Optional request parameter read by init together with projectName. When set, only the target
     * with exactly this name gets a job, and a name that is not among the allowed targets leaves
     * the seeded step without any job.
     */
    private static final String TARGET_NAME = "targetName";
    
    /**
     * Session key under which onCopyElement stores the clipboard and from which the constructor
     * restores it, so that a later instance of this bean can paste what an earlier one copied.
     */
    private static final String SESSION_COPIED_JOB_PLAN_ELEMENTS_KEY = "CopiedJobPlanElements";
    
    private static final long serialVersionUID = 8785657426907656653L;

    /**
     * Id taken from the numeric "id" request parameter. Null means init seeds a new plan and
     * onSaveJobPlan creates rather than updates. In create mode init clears it even after loading
     * a plan, so that the loaded plan is saved as a new one.
     */
    private Integer selectedJobPlanId;

    /**
     * Header of the plan being edited: its name, description and security name. canSave compares
     * the security name with the current user and the user's groups.
     */
    private JobPlan selectedJobPlan;
    /**
     * Pipelines of the plan. The diagram, the forms and the handlers all change this object in
     * place, and run, save and schedule send it as it stands, unsaved edits included.
     */
    private JobPlanData selectedJobPlanData;

    /**
     * Diagram drawn over selectedJobPlanData. It is built over the data object it is given, so it
     * must be rebuilt whenever that object is replaced, as init does after loading.
     */
    private JobPlanDiagramManager diagram = null;

    /**
     * Job dialog form. onEditElement copies a job into the fields and onApplyJobEdition writes
     * them back into the diagram's selected job. Changing the project reloads targets and
     * versions, and changing the target or version reloads credentials and late properties, so the
     * order of setter calls matters. Lookups per project, server and environment are cached in the
     * maps below for the life of the form.
     */
    public class JobEditionForm implements Serializable {

        private static final long serialVersionUID = 6132805031292425645L;

        /**
         * Names of the projects the current user may run jobs on. getProjects fills the list
         * lazily and never refreshes it, so rights changed during the view are not seen.
         */
        private Collection<String> projects = null;
        /**
         * Every project from the project service, loaded once. checkJob uses it to tell a missing
         * project from one the user lacks rights on.
         */
        private Collection<Project> allProjects = null;
        /**
         * Current project. It is assigned only inside setProject, after the values that depend on
         * it have been cleared.
         */
        private String project = null;

        /**
         * Targets of the current project that passed validateServer and validateEnvironment. The
         * dialog offers these, and checkJob accepts a job's target only if it is among them.
         */
        private Collection<String> targets = null;
        /**
         * Every target of the current project, before filtering. setTarget loads credentials and
         * late properties only for a name found here, and checkJob uses it to tell a missing
         * target from a forbidden one.
         */
        private Collection<String> allTargets = null;
        private String target = null;

        /**
         * Version choices of the current project: NEW VERSION, LATEST VERSION and the package
         * names, plus ROLLBACK inside failure or rollback pipelines.
         */
        private Collection<String> versions = null;
        /**
         * Current version. setVersion reloads the late properties when the value changes and a
         * target is set.
         */
        private String version = null;

        /**
         * When set, onApplyJobEdition stores no failure pipeline name on the job.
         */
        private boolean continueOnFailure = false;

        /**
         * Manual execution settings. The timeout is held as text, and onApplyJobEdition keeps it
         * only when manual execution is on and the text is all digits.
         */
        private boolean manualExecution = false;
        private String manualTimeout = null;
        private boolean continueOnTimeout = false;

        /**
         * Credentials on the credentials tab. After setTarget they are those of the target
         * server's transport handler, and after onEditElement they are the job's own when the job
         * carries some.
         */
        private TransportCredentials credentials = null;
        /**
         * True when the target server's transport handler reports credentials. loadCredentials
         * uses it to enable or disable dialog tab 2.
         */
        private boolean customCredentialsEnabled = false;
        /**
         * Whether the job stores its own credentials. onApplyJobEdition copies the credentials
         * into the job only when this is set and clears them otherwise.
         */
        private boolean credentialEnabled = false;

        /**
         * When set, validateJob accepts late properties with blank values.
         */
        private boolean allowEmptyLateProperties = false;
        /**
         * Starts true after reset. onApplyJobEdition copies it into orchestration jobs unchanged.
         */
        private boolean saveLateProperties = true;
        /**
         * Late property definitions loaded for the chosen project, target and version, filled with
         * the values the user entered or the job had saved.
         */
        private List<EnvironmentProperty> lateProperties;

        /**
         * Filled only for orchestration jobs whose environment type requires deployment approval.
         * It holds the groups that may approve. The requester's reason is stored by
         * onApplyJobEdition as the job's note.
         */
        private List<String> approvalGroups = null;
        private String approvalRequesterReason = null;

        /**
         * Caches keyed by project name (targets, all targets, versions), by server display name
         * (servers) and by server plus environment (environment types). Entries are never evicted,
         * and failed server and environment lookups are not stored, so they are retried.
         */
        private Map<String, Collection<String>> targetsMap = new HashMap<>();
        private Map<String, Collection<String>> allTargetsMap = new HashMap<>();
        private Map<String, Collection<String>> versionsMap = new HashMap<>();
        private Map<String, Server> serversMap = new HashMap<>();
        private Map<String, EnvType> environmentsMap = new HashMap<>();

        /**
         * failurePipeline and rollbackPipeline describe the pipeline that holds the edited job.
         * Either one adds ROLLBACK to the version choices, and failurePipeline also blocks the
         * failure pipeline choice through canSetFailurePipelineName.
         */
        private String failurePipelineName;
        private boolean failurePipeline = false;
        private boolean rollbackPipeline = false;
        /**
         * Copied from the job's read-only flag. checkJob sets that flag on jobs whose project or
         * target the user may not use.
         */
        private boolean readOnly = false;


        public JobEditionForm() {
            // reset leaves the form empty. Its setProject(null) also replaces the target and
            // version lists with empty lists, which setTarget relies on when it reads
            // getAllTargets.
            reset();
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }
        public boolean isReadOnly() {
            return readOnly;
        }

        /**
         * Built once from getAllProjects, keeping a project only when the current user holds
         * JOB_RUN_PROJ_JOB on it. With no such project the list is empty, which makes canEdit
         * false and makes init add no pipeline in create mode.
         */
        public Collection<String> getProjects() {
            if (projects == null) {
                projects = new ArrayList<>();
                for (final Project project : getAllProjects()) {
                    if (getSecurityService().isCurrentUserAuthorized(
                            project, null, Permissions.JOB_RUN_PROJ_JOB)) {
                        projects.add(project.getName());
                    }
                }
            }
            return projects;
        }

        public void setProjects(Collection<String> projects) {
            this.projects = projects;
        }

        /**
         * Loads the full project list once with findAll(true) and reuses it afterwards.
         */
        private Collection<Project> getAllProjects() {
            if (allProjects == null) {
                allProjects = getProjectService().findAll(true);
            }
            return allProjects;
        }

        /**
         * Sets the value of project
         *
         * @param project the new value of project
         */
        public void setProject(String project) {
            // Reloads everything that depends on the project when the new value is blank or
            // differs from the current one. Setting the same non-blank project again changes
            // nothing, so its chosen target and version survive. Target and version are cleared
            // first. The field is assigned before loadVersions runs, because loadVersions checks
            // rights and lists packages through this.project rather than through its argument.
            if (StringUtils.isBlank(project)
                    || !Strings.CS.equals(this.project, project)) {
                setTarget(null);
                setTargets(new ArrayList<String>());
                setAllTargets(new ArrayList<String>());

                setVersion(null);
                setVersions(new ArrayList<String>());

                this.project = project;

                if (StringUtils.isNotBlank(project)) {
                    // Picks the first allowed target. Because the version is still null here,
                    // setTarget loads only the credentials; the late properties load once
                    // setVersion below picks a version.
                    loadTargets(project);
                    if (CollectionUtils.isNotEmpty(getTargets())) {
                        setTarget(getTargets().iterator().next());
                    }
                    loadVersions(project);
                    if (CollectionUtils.isNotEmpty(getVersions())) {
                        // Default version: LATEST VERSION when it is offered, otherwise NEW
                        // VERSION. For example, choices [NEW VERSION, LATEST VERSION, pkg-1] give
                        // LATEST VERSION, and choices [NEW VERSION] give NEW VERSION.
                        if (getVersions().contains("LATEST VERSION")) {
                            setVersion("LATEST VERSION");
                        } else {
                            setVersion("NEW VERSION");
                        }
                    }
                }
            }
        }

        /**
         * Fills targets and allTargets for a project, reusing both cached lists when present.
         * checkJob also calls it, so it replaces the form's lists with those of the checked job's
         * project. An empty data-access result only logs a warning. Any other failure logs and
         * adds an error message. In both cases the lists stay empty.
         */
        private void loadTargets(String project) {
            try {
                // Cleared first so that a failed lookup leaves empty lists rather than the
                // previous project's.
                setTargets(new ArrayList<String>());
                setAllTargets(new ArrayList<String>());

                // Both caches are keyed by the project argument, not by the form's current
                // project.
                Collection<String> targets = targetsMap.get(project);
                Collection<String> allTargets = allTargetsMap.get(project);
                if (allTargets == null) {
                    allTargets = getDataDictionaryService()
                            .retrieveAllTargets(project);
                    allTargetsMap.put(project, allTargets);
                }

                if (targets == null) {
                    // Filters a copy, so the cached allTargets list keeps every target.
                    targets = new ArrayList<String>(allTargets);
                    for (Iterator<String> iterator = targets.iterator(); iterator.hasNext();) {
                        String targetName = iterator.next();
                        // A target stays only if its server loads and the user may deploy to its
                        // environment type. The server lookups are cached in serversMap, where
                        // loadCredentials later reads them.
                        if (!validateServer(targetName) 
                                || !validateEnvironment(project, targetName)) {
                            iterator.remove();
                        }
                    }
                    targetsMap.put(project, targets);
                }

                setAllTargets(allTargets);
                setTargets(targets);

            } catch (EmptyResultDataAccessException e) {
                // A project without targets is not treated as an error here; the lists simply stay
                // empty.
                log.warn(e.getMessage());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Job Plan Edition Failure", "ERROR: " + e.getMessage());
            }
        }

        /**
         * Builds the version choices once per project. NEW VERSION is added when the user holds
         * PROJECT_PKG_ADD, then LATEST VERSION and the package names when packages exist. For
         * example, with the right and packages [p1, p2] the list is [NEW VERSION, LATEST VERSION,
         * p1, p2]; without the right and without packages it is empty. Any failure logs, adds an
         * error message and leaves the choices empty.
         */
        private void loadVersions(String project) {
            try {
                Collection<String> versions = versionsMap.get(project);
                if (versions == null) {
                    versions = new ArrayList<>();
                    // The rights check and the package listing read the form's own project field,
                    // which setProject assigns before calling this method.
                    if (getSecurityService().isCurrentUserAuthorized(
                            this.project, null, Permissions.PROJECT_PKG_ADD)) {
                        versions.add("NEW VERSION");
                    }
                    List<String> packageNames = getDeploymentPackageService().listDeploymentPackageNames(getProject(), false);
                    if (CollectionUtils.isNotEmpty(packageNames)) {
                        versions.add("LATEST VERSION");
                        versions.addAll(packageNames);
                    }
                    versionsMap.put(project, versions);
                }

                // For a job in a failure or rollback pipeline, ROLLBACK is put first in a new
                // list, so the cached list stays without it for ordinary pipelines. For example,
                // [LATEST VERSION, p1] becomes [ROLLBACK, LATEST VERSION, p1].
                if ((isFailurePipeline() || isRollbackPipeline()) 
                        && !versions.contains("ROLLBACK")) {
                    Collection<String> tempCollectionToCopy = new ArrayList<>();
                    tempCollectionToCopy.add("ROLLBACK");
                    tempCollectionToCopy.addAll(versions);
                    versions = tempCollectionToCopy;
                }

                // The form gets either the cached list itself or the ROLLBACK copy.
                setVersions(versions);

            } catch (Exception e) {
                log.error(e.getMessage(), e);
                setVersions(new ArrayList<String>());
                addErrorMessage("Job Plan Edition Failure", "ERROR: " + e.getMessage());
            }
        }

        /**
         * Returns the value of project
         *
         * @return the value of project
         */
        public String getProject() {
            return project;
        }

        /**
         * Autocomplete for the project field. It returns a copy of the allowed project names,
         * narrowed by StartWithPredicate when the query is not empty; an empty or null query
         * returns all of them.
         */
        public List<String> completeProject(String query) {
            if (log.isDebugEnabled()) {
                log.debug("comnpleteProject -> query: " + query);
            }

            List<String> projectsNames = new ArrayList<>(getProjects());
            if (!StringUtils.isEmpty(query)) {
                CollectionUtils.filter(projectsNames, new StartWithPredicate(
                        query));
            }

            return projectsNames;
        }

        /**
         * Sets the value of targets
         *
         * @param targets the new value of targets
         */
        public void setTargets(Collection<String> targets) {
            this.targets = targets;
        }

        /**
         * Returns the value of targets
         *
         * @return the value of targets
         */
        public Collection<String> getTargets() {
            return targets;
        }

        private Collection<String> getAllTargets() {
            return allTargets;
        }

        private void setAllTargets(Collection<String> allTargets) {
            this.allTargets = allTargets;
        }

        /**
         * Sets the value of target
         *
         * @param target the new value of target
         */
        public void setTarget(String target) {
            // Acts only when the value changes. Credentials and late properties load only for a
            // name in allTargets, so a blank or unknown target just stores the value.
            if (!Strings.CS.equals(this.target, target)) {
                this.target = target;
                if (StringUtils.isNotBlank(target)
                        && getAllTargets().contains(target)) {
                    loadCredentials(target);
                    loadLateProperties(target);
                }
            }
        }

        /**
         * Looks up the target's server in serversMap, which validateServer filled while loading
         * targets, using the display name parsed from the target. When the server's transport
         * handler is an AbstractTransportHandler and reports credentials, those become the form's
         * credentials and custom credentials are enabled.
         */
        private void loadCredentials(String target) {
            try {
                // Cleared first, so any failure below leaves dialog tab 2 disabled.
                setCustomCredentialsEnabled(false);
                Server server = serversMap.get(Server.parseDisplayName(target));
                if (server != null && server
                        .getTransportHandler() instanceof AbstractTransportHandler) {
                    setCredentials(((AbstractTransportHandler) server
                            .getTransportHandler())
                            .getTransportCredentials());

                    if (getCredentials() != null) {
                        setCustomCredentialsEnabled(true);
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Job Plan Edition Failure", "ERROR: " + e.getMessage());
            } finally {
                // Runs in finally, so tab 2 of the job dialog's tab view is enabled or disabled on
                // success and on error alike.
                if (isCustomCredentialsEnabled()) {
                    PrimeFaces.current()
                            .executeScript("PF('jobEditionTab_widget').enable(2)");
                } else {
                    PrimeFaces.current()
                            .executeScript("PF('jobEditionTab_widget').disable(2)");
                }
            }
        }

        /**
         * Reloads the late property definitions for the current project, target and version. It
         * then copies in the values held before, matched by key, so that entered values survive a
         * change of target or version. Nothing happens while no version is chosen. A missing
         * package adds a warning, other failures add an error, and every failure leaves the list
         * null.
         */
        private void loadLateProperties(String target) {
            if (StringUtils.isNotBlank(getVersion())) {
                try {
                    // Kept before the list is replaced, because updateSelectedLateProperties
                    // copies from it into the newly loaded list.
                    List<EnvironmentProperty> currentLateProperties = getLateProperties();
                    setLateProperties(JobPlanEditionBean.this.loadLateProperties(
                            getProject(), target, getVersion()));
                    // Properties that did not exist for the previous target or version keep their
                    // loaded values.
                    updateSelectedLateProperties(currentLateProperties);

                } catch (EmptyResultDataAccessException e) {
                    log.warn(e.getMessage());
                    // An empty data-access result only logs a warning and leaves no late
                    // properties.
                    setLateProperties(null);
                } catch (PackageNoFoundException e) {
                    // A missing package is also shown to the user as a warning rather than an
                    // error.
                    log.warn(e.getMessage());
                    setLateProperties(null);
                    addWarningMessage("Job Plan Edition", "WARN: " + e.getMessage());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    setLateProperties(null);
                    addErrorMessage("Job Plan Edition Failure", "ERROR: " + e.getMessage());
                } finally {
                    // Runs in finally, so dialog tab 3 is enabled exactly when late properties are
                    // present, also after a failure.
                    if (CollectionUtils.isNotEmpty(getLateProperties())) {
                        PrimeFaces.current()
                                .executeScript("PF('jobEditionTab_widget').enable(3)");
                    } else {
                        PrimeFaces.current()
                                .executeScript("PF('jobEditionTab_widget').disable(3)");
                    }
                }
            }
        }

        /**
         * Reloads the definitions for a job whose version onApplyJobEdition has just changed, then
         * copies the job's saved values into them by key. For example, loaded [A, B] and saved
         * [A=1, C=3] give [A=1, B], with B as loaded; C is dropped because the new definitions
         * lack it.
         */
        private void loadLateProperties(OrchestrationJob job) {
            try {
                List<EnvironmentProperty> loadedLateProperties = JobPlanEditionBean.this.loadLateProperties(
                        job.getProjectName(),
                        job.getTargetName(),
                        job.getVersion());

                List<EnvironmentProperty> savedLateProperties = job.getLateProperties();
                // Inner loop stops at the first saved property with the same key, so a duplicate
                // saved key after the first is ignored.
                if (CollectionUtils.isNotEmpty(loadedLateProperties) && CollectionUtils.isNotEmpty(savedLateProperties)) {
                    for (EnvironmentProperty loadedLateProperty : loadedLateProperties) {
                        for (EnvironmentProperty savedLateProperty : savedLateProperties) {
                            if (loadedLateProperty.getKey().equals(savedLateProperty.getKey())) {
                                loadedLateProperty.setValue(savedLateProperty.getValue());
                                break;
                            }
                        }
                    }
                }
                // The job gets the reloaded list even when nothing was merged into it.
                job.setLateProperties(loadedLateProperties);

            } catch (EmptyResultDataAccessException e) {
                log.warn(e.getMessage());
                // This branch clears the job's properties.
                job.setLateProperties(null);
            } catch (PackageNoFoundException e) {
                log.warn(e.getMessage());
                job.setLateProperties(null);
                addWarningMessage("Job Plan Edition", "WARN: " + e.getMessage());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                job.setLateProperties(null);
                addErrorMessage("Job Plan Edition Failure", "ERROR: " + e.getMessage());
            }
        }

        /**
         * Returns the value of target
         *
         * @return the value of target
         */
        public String getTarget() {
            return target;
        }

        /**
         * Autocomplete for the target field over the allowed targets. It returns null rather than
         * an empty list when the project has none.
         */
        public List<String> completeTarget(String query) {
            if (log.isDebugEnabled()) {
                log.debug("completeTarget -> query: " + query);
            }

            // The same StartWithPredicate filtering as completeProject, applied to a copy so the
            // stored targets stay intact.
            if (CollectionUtils.isNotEmpty(getTargets())) {
                List<String> targetNames = new ArrayList<>(getTargets());
                if (!StringUtils.isEmpty(query)) {
                    CollectionUtils.filter(
                            targetNames,
                            new StartWithPredicate(query));
                }
                return targetNames;
            }
            return null;
        }

        /**
         * Sets the value of versions
         *
         * @param versions the new value of versions
         */
        public void setVersions(Collection<String> versions) {
            this.versions = versions;
        }

        /**
         * Returns the value of versions
         *
         * @return the value of versions
         */
        public Collection<String> getVersions() {
            return versions;
        }

        /**
         * Sets the value of version
         *
         * @param version the new value of version
         */
        public void setVersion(String version) {
            // Acts only on change. A new version reloads the late properties when a target is set,
            // reading the target field directly.
            if (!Strings.CS.equals(this.version, version)) {
                this.version = version;

                // During setProject the target is already chosen when the version is set, so this
                // is where the late properties of a freshly selected project first load.
                if (StringUtils.isNotBlank(target)) {
                    loadLateProperties(target);
                }
            }
        }

        /**
         * Returns the value of version
         *
         * @return the value of version
         */
        public String getVersion() {
            return version;
        }

        /**
         * Sets the value of continueOnFailure
         *
         * @param continueOnFailure the new value of continueOnFailure
         */
        public void setContinueOnFailure(boolean continueOnFailure) {
            this.continueOnFailure = continueOnFailure;
        }

        /**
         * Returns the value of continueOnFailure
         *
         * @return the value of continueOnFailure
         */
        public boolean isContinueOnFailure() {
            return continueOnFailure;
        }

        /**
         * Sets the value of manualExecution
         *
         * @param manualExecution the new value of manualExecution
         */
        public void setManualExecution(boolean manualExecution) {
            // Turning manual execution off also clears the timeout and continue-on-timeout.
            // Callers that restore all three must therefore set manual execution first, as
            // onEditElement does.
            this.manualExecution = manualExecution;

            if (!manualExecution) {
                manualTimeout = null;
                continueOnTimeout = false;
            }
        }

        /**
         * Returns the value of manualExecution
         *
         * @return the value of manualExecution
         */
        public boolean isManualExecution() {
            return manualExecution;
        }

        /**
         * Sets the value of manualTimeout
         *
         * @param manualTimeout the new value of manualTimeout
         */
        public void setManualTimeout(String manualTimeout) {
            this.manualTimeout = manualTimeout;
        }

        /**
         * Returns the value of manualTimeout
         *
         * @return the value of manualTimeout
         */
        public String getManualTimeout() {
            return manualTimeout;
        }

        /**
         * Sets the value of continueOnTimeout
         *
         * @param continueOnTimeout the new value of continueOnTimeout
         */
        public void setContinueOnTimeout(boolean continueOnTimeout) {
            this.continueOnTimeout = continueOnTimeout;
        }

        /**
         * Returns the value of continueOnTimeout
         *
         * @return the value of continueOnTimeout
         */
        public boolean isContinueOnTimeout() {
            return continueOnTimeout;
        }

        /**
         * Returns the value of credentials
         *
         * @return the value of credentials
         */
        public TransportCredentials getCredentials() {
            return credentials;
        }

        /**
         * Sets the value of credentials
         *
         * @param credentials the new value of credentials
         */
        public void setCredentials(TransportCredentials credentials) {
            this.credentials = credentials;
        }

        /**
         * True when the diagram's selected element is a promotion job element; the next method
         * does the same for approval elements.
         */
        public boolean isSelectedPromotionElement() {
            return getDiagram().getSelectedElement() instanceof PromotionJobElement;
        }

        public boolean isSelectedApprovalElement() {
            return getDiagram().getSelectedElement() instanceof ApprovalNeededElement;
        }

        public boolean isCustomCredentialsEnabled() {
            return customCredentialsEnabled;
        }

        public void setCustomCredentialsEnabled(boolean customCredentialsEnabled) {
            this.customCredentialsEnabled = customCredentialsEnabled;
        }

        public boolean isCredentialEnabled() {
            return credentialEnabled;
        }

        public void setCredentialEnabled(boolean credentialEnabled) {
            this.credentialEnabled = credentialEnabled;
        }

        public void setAllowEmptyLateProperties(boolean allowEmptyLateProperties) {
            this.allowEmptyLateProperties = allowEmptyLateProperties;
        }

        public boolean isAllowEmptyLateProperties() {
            return allowEmptyLateProperties;
        }

        public boolean isSaveLateProperties() {
            return saveLateProperties;
        }

        public void setSaveLateProperties(boolean saveLateProperties) {
            this.saveLateProperties = saveLateProperties;
        }

        /**
         * Sets the value of lateProperties
         *
         * @param lateProperties the new value of lateProperties
         */
        public void setLateProperties(List<EnvironmentProperty> lateProperties) {
            this.lateProperties = lateProperties;
        }

        /**
         * Returns the value of lateProperties
         *
         * @return the value of lateProperties
         */
        public List<EnvironmentProperty> getLateProperties() {
            return lateProperties;
        }

        public List<String> getApprovalGroups() {
            return approvalGroups;
        }

        public void setApprovalGroups(List<String> approvalGroups) {
            this.approvalGroups = approvalGroups;
        }

        public String getApprovalRequesterReason() {
            return approvalRequesterReason;
        }

        public void setApprovalRequesterReason(String approvalRequesterReason) {
            this.approvalRequesterReason = approvalRequesterReason;
        }

        /**
         * Autocomplete for the version field. It returns null when no versions are offered.
         */
        public List<String> completeVersion(String query) {
            if (log.isDebugEnabled()) {
                log.debug("completeVersion -> query: " + query);
            }

            if (CollectionUtils.isNotEmpty(getVersions())) {
                List<String> versionValues = new ArrayList<>(getVersions());
                if (!StringUtils.isEmpty(query)) {
                    CollectionUtils.filter(
                            versionValues,
                            new StartWithPredicate(query));
                }
                return versionValues;
            }
            return null;
        }

        public String getFailurePipelineName() {
            return failurePipelineName;
        }

        public void setFailurePipelineName(String failurePipelineName) {
            this.failurePipelineName = failurePipelineName;
        }

        private boolean isFailurePipeline() {
            return failurePipeline;
        }

        private void setFailurePipeline(boolean failurePipeline) {
            this.failurePipeline = failurePipeline;
        }

        /**
         * Jobs inside a failure pipeline may not name a failure pipeline of their own.
         */
        public boolean canSetFailurePipelineName() {
            return !isFailurePipeline();
        }

        /**
         * Failure pipeline choices from the enclosing bean: a None entry with an empty value
         * followed by every failure pipeline name in plan order.
         */
        public SelectItem[] getAllFailurePipelineNames() {
            return findAllFailurePipelineNames();
        }

        /**
         * Creates a failure pipeline and selects its name for this job. It acts only when the
         * event has a component with attributes.
         */
        public void onAddNewFailurePipeline(ActionEvent event) {
            if (event != null && event.getComponent() != null
                    && event.getComponent().getAttributes() != null) {

                // The new pipeline is anchored on the selected element's pipeline and the failure
                // pipelines that directly follow it.
                setFailurePipelineName(addNewFailurePipeline());
            }
        }

        public boolean isRollbackPipeline() {
            return rollbackPipeline;
        }

        public void setRollbackPipeline(boolean rollbackPipeline) {
            this.rollbackPipeline = rollbackPipeline;
        }

        /**
         * Returns every field to its default. setProject(null) already clears target and version
         * and empties the lists, so the following setTarget(null) and setVersion(null) find no
         * change and do nothing.
         */
        public void reset() {
            setProject(null);
            setTarget(null);
            setVersion(null);
            setContinueOnFailure(false);
            setManualExecution(false);
            setManualTimeout(null);
            setContinueOnTimeout(false);
            setCredentials(null);
            setCustomCredentialsEnabled(false);
            setCredentialEnabled(false);
            setAllowEmptyLateProperties(false);
            setSaveLateProperties(true);
            setLateProperties(null);

            setFailurePipelineName(null);
            setFailurePipeline(false);
            setRollbackPipeline(false);
            setReadOnly(false);

            setApprovalGroups(null);
            setApprovalRequesterReason(null);
        }

        /**
         * Loads a job into the form. setProject picks a default target and version. setVersion
         * and, for orchestration jobs, setTarget then replace them with the job's own values, each
         * reloading the late properties, and finally the job's saved values are copied in by key.
         */
        public void onEditElement(AbstractJob selectedJob) {
            reset();

            // Because reset has just cleared continueOnFailure, the condition holds here and the
            // job's failure pipeline name is copied unchanged.
            setFailurePipelineName(!isContinueOnFailure() ? selectedJob.getFailurePipelineName() : null);
            if (selectedJob.getStep() != null
                    && selectedJob.getStep().getPipeline() != null) {
                // Set before setProject, so that loadVersions already knows to offer ROLLBACK.
                setFailurePipeline(selectedJob.getStep().getPipeline().isFailure());
                setRollbackPipeline(selectedJob.getStep().getPipeline().isRollback());
            }

            // Also auto-selects the first target and the default version, which the following
            // lines overwrite with the job's values.
            setProject(selectedJob.getProjectName());
            setVersion(selectedJob.getVersion());
            setContinueOnFailure(selectedJob.isContinueOnFailure());

            setManualExecution(selectedJob.isManualExecution());
            if (selectedJob.getManualTimeout() != null) {
                // The job holds the timeout as a number and the form as text. A null timeout stays
                // null after reset.
                setManualTimeout(selectedJob.getManualTimeout().toString());
            }
            setContinueOnTimeout(selectedJob.isContinueOnTimeout());
            // Read-only flag of the job itself, as set by checkJob when rights are missing.
            setReadOnly(selectedJob.isReadOnly());

            if (selectedJob instanceof OrchestrationJob selectedOrchestrationJob) {
                // Loads the server credentials and the late properties for the job's own target,
                // replacing those of the auto-selected first target.
                setTarget(selectedOrchestrationJob.getTargetName());

                // When the job carries credentials, they replace those that setTarget loaded from
                // the server, and credentialEnabled records that they belong to the job.
                setCredentialEnabled(selectedOrchestrationJob.getCredentials() != null);
                if (isCredentialEnabled()) {
                    setCredentials(selectedOrchestrationJob.getCredentials());
                }

                setAllowEmptyLateProperties(selectedOrchestrationJob.isAllowEmptyLateProperties());
                setSaveLateProperties(selectedOrchestrationJob.isSaveLateProperties());
                // Copies the job's saved values by key into the definitions loaded for its target
                // and version. Saved keys without a definition are dropped.
                updateSelectedLateProperties(selectedOrchestrationJob.getLateProperties());

                // Approval details are filled only when the job's environment type requires
                // deployment approval. The groups are put into a new list before being shown.
                if (selectedOrchestrationJob.getEnvType() != null
                        && selectedOrchestrationJob.getEnvType().isRequiresDeploymentApproval()) {
                    setApprovalGroups(new ArrayList<>(selectedOrchestrationJob
                            .getEnvType().getDeploymentApprovalGroups()));
                    setApprovalRequesterReason(selectedOrchestrationJob.getNote());
                }
            }
        }

        /**
         * Copies values from the given list into the form's current list, matched by key. With
         * either list empty or null nothing changes.
         */
        private void updateSelectedLateProperties(List<EnvironmentProperty> lateProperties) {
            updateLoadedLateProperties(getLateProperties(), lateProperties);
        }

        /**
         * Writes the form into the diagram's selected job; without a selected job it does nothing.
         * After writing, the diagram is redrawn.
         */
        public void onApplyJobEdition(ActionEvent event) {
            if (getDiagram().getSelectedElement() instanceof AbstractJobElement) {
                AbstractJob selectedJob = ((AbstractJobElement) getDiagram()
                        .getSelectedElement()).getJob();

                // The project is written first, so the sibling search below compares the other
                // jobs against the new project.
                selectedJob.setProjectName(getProject());

                // A new version spreads to every other job in the same pipeline with the same
                // project and a different, non-null version, and orchestration jobs among them
                // reload their late properties. For example, with jobs A(projX, v1), B(projX, v1)
                // and C(projY, v1), changing A to v2 also sets B to v2 while C keeps v1.
                if (getVersion() != null
                        && !getVersion().equals(selectedJob.getVersion())) {

                    selectedJob.setVersion(getVersion());
                    if (selectedJob.getStep() != null
                            && selectedJob.getStep().getPipeline() != null) {
                        Pipeline selectedPipeline = selectedJob.getStep()
                                .getPipeline();
                        // Walks every step of the pipeline, not just the job's own step, so one
                        // project keeps one version across the pipeline.
                        for (PipelineStep step : selectedPipeline.getSteps()) {
                            for (AbstractJob job : step.getAllJobs()) {
                                if (job != selectedJob
                                        && job.getProjectName() != null
                                        && job.getProjectName().equals(
                                                selectedJob.getProjectName())
                                        && job.getVersion() != null
                                        && !job.getVersion().equals(
                                                selectedJob.getVersion())) {

                                    job.setVersion(selectedJob.getVersion());
                                    if (job instanceof OrchestrationJob orchestrationJob) {
                                        loadLateProperties(orchestrationJob);
                                    }
                                }
                            }
                        }
                    }
                }

                selectedJob.setContinueOnFailure(isContinueOnFailure());
                selectedJob.setManualExecution(isManualExecution());
                // The timeout is kept only for manual jobs with a non-blank, all-digit value: "30"
                // becomes 30, while "", "-5" or "abc" clear both timeout and continue-on-timeout.
                // A digit string too long for an int, such as "99999999999", passes isNumeric, and
                // NumberUtils.toInt then returns its default 0.
                if (isManualExecution()
                        && StringUtils.isNotBlank(getManualTimeout())
                        && StringUtils.isNumeric(getManualTimeout())) {
                    selectedJob.setManualTimeout(NumberUtils.toInt(getManualTimeout()));
                    selectedJob.setContinueOnTimeout(isContinueOnTimeout());

                } else {
                    selectedJob.setManualTimeout(null);
                    selectedJob.setContinueOnTimeout(false);
                }
                // With continue-on-failure set, the job names no failure pipeline.
                selectedJob.setFailurePipelineName(!isContinueOnFailure() ? getFailurePipelineName() : null);
                // Cleared for every job. Only an orchestration job whose environment type needs
                // approval gets the requester's reason back below.
                selectedJob.setNote(null);

                if (selectedJob instanceof OrchestrationJob selectedOrchestrationJob) {
                    selectedOrchestrationJob.setTargetName(getTarget());
                    // Environment type of the chosen target, or EnvType.DEFAULT when the target is
                    // blank or its environment cannot be loaded.
                    EnvType envType = getSafeEnvType(getTarget());
                    selectedOrchestrationJob.setEnvType(envType);
                    // The approval reason is kept only where the target's environment type
                    // requires deployment approval.
                    if (envType.isRequiresDeploymentApproval()) {
                        selectedOrchestrationJob.setNote(getApprovalRequesterReason());
                    }
                    // Credentials are stored on the job only when the user chose job-specific
                    // credentials; otherwise any stored ones are removed.
                    if (isCredentialEnabled()) {
                        selectedOrchestrationJob.setCredentials(getCredentials());
                    } else {
                        selectedOrchestrationJob.setCredentials(null);
                    }
                    selectedOrchestrationJob.setAllowEmptyLateProperties(isAllowEmptyLateProperties());
                    selectedOrchestrationJob.setSaveLateProperties(isSaveLateProperties());
                    // The form's current list, already merged with the entered values, becomes the
                    // job's late properties.
                    selectedOrchestrationJob.setLateProperties(getLateProperties());
                }

                resetDiagramModel();
                FacesUtils.validateFacesMessages();
            }
        }

        /**
         * True when the target's server is cached or loads by display name, and a loaded server is
         * cached for loadCredentials. An empty result or any other failure returns false and is
         * not cached, so the lookup is retried next time.
         */
        private boolean validateServer(String targetName) {
            String serverName = Server.parseDisplayName(targetName);
            Server server = serversMap.get(serverName);
            if (server == null) {
                try {
                    // Loaded with the flags true and false; the cache key is the same display
                    // name.
                    server = getServerService()
                            .loadServerByDisplayname(Server.parseDisplayName(targetName), true, false);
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

        /**
         * A target is allowed only when its environment type loads and the current user holds
         * JOB_RUN_DEPLOYMENT for the project and that environment type's name. Any failure counts
         * as not allowed.
         */
        private boolean validateEnvironment(String projectName, String targetName) {
            try {
                EnvType envType = getEnvType(targetName);
                // A target whose environment is unknown is filtered out rather than given the
                // default type.
                if (envType == null) {
                    return false;
                }

                return getSecurityService()
                        .isCurrentUserAuthorized(projectName, envType.getName(), Permissions.JOB_RUN_DEPLOYMENT);

            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return false;
            }
        }

        /**
         * Name of the current target's environment type, or of EnvType.DEFAULT when none is found.
         */
        public String getEnvTypeName() {
            return getSafeEnvType(getTarget()).getName();
        }

        private EnvType getSafeEnvType(String targetName) {
            // A blank target skips the lookup and goes straight to the default.
            if (StringUtils.isNotBlank(targetName)) {
                EnvType envType = getEnvType(targetName);
                if (envType != null) {
                    return envType;
                }
            }
            return EnvType.DEFAULT;
        }

        /**
         * Loads the environment using the environment and server names parsed from the target, and
         * caches its type under createEnvTypeKey. An empty result or any other failure returns
         * null without caching.
         */
        private EnvType getEnvType(String targetName) {
            String key = createEnvTypeKey(targetName);
            EnvType envType = environmentsMap.get(key);
            if (envType == null) {
                try {
                    Environment environment = getEnvironmentService()
                            .loadEnvironmentByDisplayNameAndServerName(
                                    Environment.parseName(targetName),
                                    Server.parseDisplayName(targetName),
                                    false);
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

        /**
         * Cache key made of the server display name and the environment name parsed from the
         * target, joined by a dot, so targets naming the same environment on the same server share
         * one entry.
         */
        private String createEnvTypeKey(String targetName) {
            return Server.parseDisplayName(targetName) + "." + Environment.parseName(targetName);
        }
    }

    /**
     * Step dialog form. onEditElement finds the plugin that handles the step's action and asks it
     * for plugin data the dialog can edit. onApplyStepEdition asks the plugin chosen by name to
     * turn that data back into a step action and stores it on the diagram's selected step.
     */
    public class StepEditionForm implements Serializable {

        private static final long serialVersionUID = -6597279182932791973L;

        /**
         * Action of the step being edited. onPluginValueChange converts it for a newly chosen
         * plugin.
         */
        private AbstractStepAction selectedStepAction = null;
        private String selectedPluginName;
        private PluginData selectedPluginData;

        /**
         * Step plugins from the job plan service, loaded once and sorted by name.
         */
        private List<IPluginPipelineStep> allPlugins = null;

        private String failurePipelineName;
        private boolean failurePipeline = false;
        private boolean rollbackPipeline = false;
        private boolean readOnly = false;


        public StepEditionForm() {
            reset();
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public AbstractStepAction getSelectedStepAction() {
            return selectedStepAction;
        }

        public void setSelectedStepAction(AbstractStepAction selectedStepAction) {
            this.selectedStepAction = selectedStepAction;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        /**
         * Loads the step plugins once and sorts a copy by plugin name, so the lookups below scan
         * them in alphabetical order.
         */
        public List<IPluginPipelineStep> getAllPlugins() {
            if (allPlugins == null) {
                allPlugins = new ArrayList<>(getJobPlanService().getAllStepPlugins());
                // The comparator is typed on IPluginFunction and compares plugin names only, so
                // two plugins with equal names keep no defined order between them.
                Collections.sort(allPlugins,
                        new Comparator<IPluginFunction>() {

                            @Override
                            public int compare(IPluginFunction o1,
                                    IPluginFunction o2) {
                                return o1.getPluginName().compareTo(
                                        o2.getPluginName());
                            }

                        });
            }
            return allPlugins;
        }

        /**
         * Returns the first plugin, in name order, whose isPluginType accepts the action. It
         * returns null for a null action or when none accepts it.
         */
        public IPluginPipelineStep getPlugin(AbstractStepAction stepAction) {
            if (stepAction != null) {
                for (IPluginPipelineStep plugin : getAllPlugins()) {
                    if (plugin.isPluginType(stepAction)) {
                        return plugin;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the plugin with exactly this name, or null for a blank name or no match.
         */
        public IPluginPipelineStep getPlugin(String pluginName) {
            if (StringUtils.isNotBlank(pluginName)) {
                for (IPluginPipelineStep plugin : getAllPlugins()) {
                    if (plugin.getPluginName().equals(pluginName)) {
                        return plugin;
                    }
                }
            }
            return null;
        }

        public String getSelectedPluginName() {
            return selectedPluginName;
        }

        public void setSelectedPluginName(String selectedPluginName) {
            this.selectedPluginName = selectedPluginName;
        }

        public PluginData getSelectedPluginData() {
            return selectedPluginData;
        }

        public void setSelectedPluginData(PluginData selectedPluginData) {
            this.selectedPluginData = selectedPluginData;
        }

        public boolean isRollbackPipeline() {
            return rollbackPipeline;
        }

        public void setRollbackPipeline(boolean rollbackPipeline) {
            this.rollbackPipeline = rollbackPipeline;
        }

        public String getFailurePipelineName() {
            return failurePipelineName;
        }

        public void setFailurePipelineName(String failurePipelineName) {
            this.failurePipelineName = failurePipelineName;
        }

        private boolean isFailurePipeline() {
            return failurePipeline;
        }

        private void setFailurePipeline(boolean failurePipeline) {
            this.failurePipeline = failurePipeline;
        }

        public boolean canSetFailurePipelineName() {
            return !isFailurePipeline();
        }

        public SelectItem[] getAllFailurePipelineNames() {
            return findAllFailurePipelineNames();
        }

        public void onAddNewFailurePipeline(ActionEvent event) {
            if (event != null && event.getComponent() != null
                    && event.getComponent().getAttributes() != null) {

                setFailurePipelineName(addNewFailurePipeline());
            }
        }

        public void reset() {
            setSelectedStepAction(null);
            setSelectedPluginName(null);
            setSelectedPluginData(null);
            setFailurePipelineName(null);
            setFailurePipeline(false);
            setRollbackPipeline(false);
            setReadOnly(false);
        }

        /**
         * Validation messages from the plugin that handles the action, or null when no plugin
         * claims it.
         */
        public List<Message> validateStep(AbstractStepAction stepAction) {
            IPluginPipelineStep plugin = getPlugin(stepAction);
            if (plugin != null) {
                return plugin.validateAction(stepAction);
            }
            return null;
        }

        /**
         * Handles a change of the plugin menu: a null value is ignored, "none" clears the choice,
         * and any other name selects that plugin and converts the current step action into its
         * data. An unknown name changes nothing.
         */
        public void onPluginValueChange(ValueChangeEvent event) {
            if (event.getNewValue() == null) {
                return;
            }

            // "none" is the menu's value for no plugin; it clears both the name and the data so
            // that apply removes the step's action.
            if (event.getNewValue().equals("none")) {
                setSelectedPluginName(null);
                setSelectedPluginData(null);
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("onPluginValueChange");
            }

            String name = (String) event.getNewValue();
            if (log.isDebugEnabled()) {
                log.debug("Selected Step Plugin: " + name);
            }

            IPluginPipelineStep plugin = getPlugin(name);
            if (plugin != null) {
                setSelectedPluginName(plugin.getPluginName());
                // The plugin converts whatever action the step holds now, so switching plugins
                // starts from that plugin's reading of the current action.
                setSelectedPluginData(plugin
                        .convertStepActionToPluginData(getSelectedStepAction()));
            }
        }

        /**
         * Loads a step into the form: failure pipeline name and pipeline flags, then the action
         * with the plugin that claims it and the plugin's data, and finally the step's read-only
         * flag. reset runs first, so an action that no plugin claims leaves plugin name and data
         * empty.
         */
        public void onEditElement(PipelineStep selectedStep) {
            reset();

            // Copied as stored on the step; the step dialog offers the same failure pipeline
            // choices as the job dialog.
            setFailurePipelineName(selectedStep.getFailurePipelineName());
            if (selectedStep.getPipeline() != null) {
                setFailurePipeline(selectedStep.getPipeline().isFailure());
                setRollbackPipeline(selectedStep.getPipeline().isRollback());
            }
            if (selectedStep != null) {
                setSelectedStepAction(selectedStep.getAction());
                IPluginPipelineStep plugin = getPlugin(getSelectedStepAction());
                if (plugin != null) {
                    setSelectedPluginName(plugin.getPluginName());
                    setSelectedPluginData(plugin
                            .convertStepActionToPluginData(getSelectedStepAction()));
                }
                setReadOnly(selectedStep.isReadOnly());
            }
        }

        /**
         * Writes the form into the diagram's selected step and redraws; without a selected step it
         * does nothing.
         */
        public void onApplyStepEdition(ActionEvent event) {
            if (log.isDebugEnabled()) {
                log.debug("onApplyStepEdition");
            }

            if (getDiagram().getSelectedElement() instanceof PipelineStepElement) {
                PipelineStep selectedStep = ((PipelineStepElement) getDiagram()
                        .getSelectedElement()).getStep();

                // With no plugin chosen, or a name that matches none, the step loses its action.
                IPluginPipelineStep plugin = getPlugin(getSelectedPluginName());
                if (plugin != null) {
                    selectedStep.setAction(plugin
                            .convertPluginDataToStepAction(getSelectedPluginData()));
                } else {
                    selectedStep.setAction(null);
                }

                // The failure pipeline name is written in either case.
                selectedStep.setFailurePipelineName(getFailurePipelineName());

                resetDiagramModel();
                FacesUtils.validateFacesMessages();
            }
        }
    }

    /**
     * Pipeline dialog form holding the retry, continue-on-failure and rollback settings. The
     * failure name is shown from the pipeline, but onApplyPipelineEdition does not write it back.
     */
    public class PipelineEditionForm implements Serializable {

        private static final long serialVersionUID = 6570894434017671503L;

        private String failureName;
        /**
         * Retry starts enabled after reset.
         */
        private boolean retryEnabled = true;

        private boolean rollbackPipeline = false;
        private boolean continueOnFailure = false;
        private boolean readOnly = false;


        public PipelineEditionForm() {
            reset();
        }

        public void reset() {
            setFailureName(null);
            setRetryEnabled(true);
            setRollbackPipeline(false);
            setReadOnly(false);
            setContinueOnFailure(false);
        }

        public String getFailureName() {
            return failureName;
        }

        public void setFailureName(String failureName) {
            this.failureName = failureName;
        }

        /**
         * A pipeline counts as a failure pipeline when it has a non-blank failure name.
         */
        public boolean isFailure() {
            return StringUtils.isNotBlank(getFailureName());
        }

        public boolean isRetryEnabled() {
            return retryEnabled;
        }

        public void setRetryEnabled(boolean retryEnabled) {
            this.retryEnabled = retryEnabled;
        }

        public boolean isRollbackPipeline() {
            return rollbackPipeline;
        }

        public void setRollbackPipeline(boolean rollbackPipeline) {
            this.rollbackPipeline = rollbackPipeline;
        }

        public void setContinueOnFailure(boolean continueOnFailure) {
            this.continueOnFailure = continueOnFailure;
        }

        public boolean isContinueOnFailure() {
            return continueOnFailure;
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }
        public boolean isReadOnly() {
            return readOnly;
        }

        /**
         * Copies the pipeline's settings without calling reset first. Every field is overwritten,
         * so nothing from an earlier edit remains.
         */
        public void onEditElement(Pipeline selectedPipeline) {
            setFailureName(selectedPipeline.getFailureName());
            setRetryEnabled(selectedPipeline.isRetryEnabled());
            setRollbackPipeline(selectedPipeline.hasRollbackPipeline());
            setContinueOnFailure(selectedPipeline.isContinueOnFailure());
            setReadOnly(selectedPipeline.isReadOnly());
        }

        /**
         * Writes retry and continue-on-failure into the diagram's selected pipeline, adds or
         * removes its rollback pipeline, then redraws.
         */
        public void onApplyPipelineEdition(ActionEvent event) {
            if (log.isDebugEnabled()) {
                log.debug("onApplyPipelineEdition");
            }

            if (getDiagram().getSelectedElement() instanceof AbstractPipelineElement) {
                Pipeline selectedPipeline = ((AbstractPipelineElement) getDiagram()
                        .getSelectedElement()).getPipeline();

                selectedPipeline.setRetryEnabled(isRetryEnabled());
                selectedPipeline.setContinueOnFailure(isContinueOnFailure());

                // Turning rollback on builds the rollback pipeline from a copy of this pipeline;
                // an existing rollback pipeline is kept as it is. Turning it off removes any
                // rollback pipeline.
                if (isRollbackPipeline()) {
                    if (!selectedPipeline.hasRollbackPipeline()) {
                        // The copy is deep, so changing versions in the rollback pipeline leaves
                        // the original jobs untouched.
                        Pipeline rollbackPipeline = DeepCopy.copyQuietly(selectedPipeline);
                        for (PipelineStep step : rollbackPipeline.getSteps()) {
                            for (AbstractJob job : step.getAllJobs()) {
                                if (StringUtils.isNotBlank(job.getProjectName())) {
                                    // Every job with a project gets ROLLBACK; a job without a
                                    // project keeps its version. For example, jobs projX v2 and an
                                    // empty job give a rollback copy with projX ROLLBACK and the
                                    // empty job unchanged.
                                    job.setVersion("ROLLBACK");
                                }
                            }
                        }
                        // Attached only when no rollback pipeline exists, so enabling rollback
                        // again does not overwrite edits made to it.
                        selectedPipeline.setRollbackPipeline(rollbackPipeline);
                    }
                } else {
                    if (selectedPipeline.hasRollbackPipeline()) {
                        // Disabling the setting discards the rollback pipeline with any changes
                        // made to it.
                        selectedPipeline.setRollbackPipeline(null);
                    }
                }

                resetDiagramModel();
                FacesUtils.validateFacesMessages();
            }
        }
    }

    /**
     * Forms of the job, step and pipeline dialogs. They are created once in the constructor and
     * reused for each edit.
     */
    private JobEditionForm jobForm = null;
    private StepEditionForm stepForm = null;
    private PipelineEditionForm pipelineForm = null;

    /**
     * The parent job id is passed to runJobPlan; the note is passed to runJobPlan and to
     * scheduleJobPlan. Both are cleared before the run confirmation dialog opens.
     */
    private String parentJobId = null;
    private String runJobPlanNote = null;

    /**
     * Groups and users loaded once for the admin security options.
     */
    private List<Group> allGroups = null;
    private List<UserDetail> allUsers = null;

    /**
     * JSON of the artifact dependency tree for the page. It starts as the JSON of an empty
     * ViewNode.
     */
    private String artifactsJSON = null;

    /**
     * Cached permission answers, where null means not yet computed. init sets all three back to
     * null.
     */
    private Boolean canSave = null;
    private Boolean canRun = null;
    private Boolean canEdit = null;

    /**
     * Created lazily by getScheduleBean.
     */
    private ScheduleBean scheduleBean;

    /**
     * Names chosen for import, read by onAddSelectedJobPlans, and the candidate plans loaded by
     * onAddJobPlan.
     */
    private List<String> selectedJobPlanNames = null;
    private Collection<JobPlan> availableJobPlans = null;

    /**
     * Clipboard for copy, cut and paste, holding diagram elements. Paste deep-copies each element,
     * so the same clipboard can be pasted many times.
     */
    private List<AbstractElement> copiedElements = new ArrayList<>();

    /**
     * Builds the empty starting state: a numeric id parameter is kept, and an empty plan, data,
     * diagram and the three forms are created. Copied elements found in the session are added to
     * the clipboard, skipping anything that is not an AbstractElement.
     */
    public JobPlanEditionBean() {
        // Brings back the messages that FacesUtils.saveFacesMessages stored before a forward, so
        // they show on this page.
        FacesUtils.restoreFacesMessages();

        final String paramId = FacesUtils.getParameterString("id");
        // Only an all-digit id is used. A value like "12a" or "-1" is ignored, and init then
        // treats the page as a new plan.
        if (StringUtils.isNotBlank(paramId) && StringUtils.isNumeric(paramId)) {
            setSelectedJobPlanId(Integer.valueOf(paramId));
        }
        // Placeholders so that getters used by the page have objects to work on until init loads
        // the real plan.
        setSelectedJobPlan(new JobPlan());
        setSelectedJobPlanData(new JobPlanData());
        setSelectedJobPlanNames(new ArrayList<>());

        // Built before the forms because the forms' handlers reach the diagram through getDiagram.
        setDiagram(new JobPlanDiagramManager(getSelectedJobPlanData(), true));
        setPipelineForm(new PipelineEditionForm());
        setStepForm(new StepEditionForm());
        setJobForm(new JobEditionForm());
        // Starts from an empty tree so the page has valid JSON before onShowArtifactsDependency
        // runs.
        setArtifactsJSON(createJSON(new ViewNode()).toString());

        // The session list may hold any objects; only diagram elements are taken over.
        final List<?> objs = FacesUtils.getObjectsFromSession(SESSION_COPIED_JOB_PLAN_ELEMENTS_KEY);
        if (CollectionUtils.isNotEmpty(objs)) {
            for (final Object obj : objs) {
                if (obj instanceof AbstractElement) {
                    getCopiedElements().add((AbstractElement) obj);
                }
            }
        }
    }

    /**
     * Loads or seeds the plan and resets the permission caches. With an id, the plan and its data
     * are fetched and drawn. In create mode the id is dropped and a new plan with the same name,
     * description and security name replaces the loaded one, so saving makes a copy. Without an id
     * the page enters create mode and, if the user has any runnable project, gets one pipeline
     * with one step.
     */
    @Override
    protected void init() {
        canEdit = null;
        canRun = null;
        canSave = null;
        if (getSelectedJobPlanId() != null) {
            try {
                // Both loads run before the mode check, so create mode with an id starts from the
                // loaded pipelines.
                setSelectedJobPlan(getJobPlanService().loadPlanById(getSelectedJobPlanId()));
                setSelectedJobPlanData(getJobPlanService().fetchJobPlanData(getSelectedJobPlan(), true));
                if (getSelectedJobPlanData() != null) {
                    // The diagram is rebuilt only when data was found; otherwise the placeholder
                    // diagram from the constructor stays.
                    setDiagram(new JobPlanDiagramManager(getSelectedJobPlanData(), true));
                    // Pipelines with a cron start date lose their start date, cron value and end
                    // date, so the edited data carries no schedule.
                    for (final Pipeline pipeline : getSelectedJobPlanData().getPipelines()) {
                        if (pipeline.getCronStartDate() != null) {
                            pipeline.setCronStartDate(null);
                            pipeline.setCronValue(null);
                            pipeline.setCronEndDate(null);
                        }
                    }
                }
                // The null id makes onSaveJobPlan call createPlan, and the new JobPlan carries a
                // null in place of the loaded plan's third value.
                if (isCreateMode()) {
                    setSelectedJobPlanId(null);
                    setSelectedJobPlan(new JobPlan(getSelectedJobPlan().getName(),
                            getSelectedJobPlan().getDescription(), null, getSelectedJobPlan().getSecurityName()));
                }
            } catch (EmptyResultDataAccessException e) {
                // A plan id that finds nothing only logs a warning, and the page keeps the empty
                // plan from the constructor.
                log.warn(e.getMessage());
            }
        } else {
            // No id: the page is a new plan.
            setPageMode(MODE.CREATE);

            final String projectNameParam = FacesUtils.getParameterString(PROJECT_NAME);
            // A user without runnable projects gets no pipeline at all.
            if (CollectionUtils.isNotEmpty(getJobForm().getProjects())) {
                Pipeline newPipeline = new Pipeline();
                PipelineStep newStep = new PipelineStep();

                // With a projectName parameter naming an allowed project, one orchestration job is
                // added for each allowed target, or only for the target named by targetName.
                if (StringUtils.isNotBlank(projectNameParam)
                        && getJobForm().getProjects().contains(projectNameParam)) {

                        getJobForm().setProject(projectNameParam);

                        final String targetNameParam = FacesUtils.getParameterString(TARGET_NAME);
                        // The loop reads the form's allowed targets, which setProject has just
                        // loaded.
                        for (final String targetName : getJobForm().getTargets()) {
                            if (!StringUtils.isBlank(targetNameParam) && !targetName.equals(targetNameParam)) {
                                continue;
                            }
                            // setTarget loads this target's credentials and late properties, which
                            // are then copied into its job together with the form's default
                            // version.
                            getJobForm().setTarget(targetName);
                            final OrchestrationJob orchestrationJob = new OrchestrationJob();
                            orchestrationJob.setProjectName(getJobForm().getProject());
                            orchestrationJob.setTargetName(getJobForm().getTarget());
                            orchestrationJob.setVersion(getJobForm().getVersion());
                            // Uses EnvType.DEFAULT when the target's environment cannot be found.
                            orchestrationJob.setEnvType(getJobForm().getSafeEnvType(targetName));
                            orchestrationJob.setLateProperties(getJobForm().getLateProperties());
                            newStep.addFirstJob(orchestrationJob);
                        }
                        // Clears the form afterwards, so the first dialog opened starts empty.
                        getJobForm().reset();
                } else {
                    // Otherwise the step starts with one empty orchestration job for the user to
                    // fill in.
                    newStep.addFirstJob(new OrchestrationJob());
                }

                newPipeline.addStep(newStep);
                getSelectedJobPlanData().addPipeline(newPipeline);
            }
        }
    }

    /**
     * Sets the value of parentJobId
     *
     * @param parentJobId the new value of parentJobId
     */
    public void setParentJobId(String parentJobId) {
        this.parentJobId = parentJobId;
    }

    /**
     * Returns the value of parentJobId
     *
     * @return the value of parentJobId
     */
    public String getParentJobId() {
        return parentJobId;
    }

    /**
     * Sets the value of runJobPlanNote
     *
     * @param runJobPlanNote the new value of runJobPlanNote
     */
    public void setRunJobPlanNote(String runJobPlanNote) {
        this.runJobPlanNote = runJobPlanNote;
    }

    /**
     * Returns the value of runJobPlanNote
     *
     * @return the value of runJobPlanNote
     */
    public String getRunJobPlanNote() {
        return runJobPlanNote;
    }

    /**
     * Sets the value of selectedJobPlanId
     *
     * @param selectedJobPlanId the new value of selectedJobPlanId
     */
    public void setSelectedJobPlanId(Integer selectedJobPlanId) {
        this.selectedJobPlanId = selectedJobPlanId;
    }

    /**
     * Returns the value of selectedJobPlanId
     *
     * @return the value of selectedJobPlanId
     */
    public Integer getSelectedJobPlanId() {
        return selectedJobPlanId;
    }

    /**
     * Sets the value of selectedJobPlan
     *
     * @param selectedJobPlan the new value of selectedJobPlan
     */
    public void setSelectedJobPlan(JobPlan selectedJobPlan) {
        this.selectedJobPlan = selectedJobPlan;
    }

    /**
     * Returns the value of selectedJobPlan
     *
     * @return the value of selectedJobPlan
     */
    public JobPlan getSelectedJobPlan() {
        return selectedJobPlan;
    }

    /**
     * Returns the value of selectedJobPlanData
     *
     * @return the value of selectedJobPlanData
     */
    protected JobPlanData getSelectedJobPlanData() {
        return selectedJobPlanData;
    }

    /**
     * Sets the value of selectedJobPlanData
     *
     * @param selectedJobPlanData the new value of selectedJobPlanData
     */
    protected void setSelectedJobPlanData(JobPlanData selectedJobPlanData) {
        this.selectedJobPlanData = selectedJobPlanData;
    }

    /**
     * Sets the value of diagram
     *
     * @param diagram the new value of diagram
     */
    public void setDiagram(JobPlanDiagramManager diagram) {
        this.diagram = diagram;
    }

    /**
     * Returns the value of diagram
     *
     * @return the value of diagram
     */
    public JobPlanDiagramManager getDiagram() {
        return diagram;
    }

    /**
     * Sets the value of jobForm
     *
     * @param jobForm the new value of jobForm
     */
    public void setJobForm(JobEditionForm jobForm) {
        this.jobForm = jobForm;
    }

    /**
     * Returns the value of jobForm
     *
     * @return the value of jobForm
     */
    public JobEditionForm getJobForm() {
        return jobForm;
    }

    /**
     * Sets the value of stepForm
     *
     * @param stepForm the new value of stepForm
     */
    public void setStepForm(StepEditionForm stepForm) {
        this.stepForm = stepForm;
    }

    /**
     * Returns the value of stepForm
     *
     * @return the value of stepForm
     */
    public StepEditionForm getStepForm() {
        return stepForm;
    }

    /**
     * Sets the value of pipelineForm
     *
     * @param pipelineForm the new value of pipelineForm
     */
    public void setPipelineForm(PipelineEditionForm pipelineForm) {
        this.pipelineForm = pipelineForm;
    }

    /**
     * Returns the value of pipelineForm
     *
     * @return the value of pipelineForm
     */
    public PipelineEditionForm getPipelineForm() {
        return pipelineForm;
    }

    /**
     * Returns the value of scheduleBean
     *
     * @return the value of scheduleBean
     */
    public ScheduleBean getScheduleBean() {
        // Creates the ScheduleBean once, as an anonymous subclass whose handlers work on this
        // bean's plan.
        if (scheduleBean == null) {
            scheduleBean = new ScheduleBean() {

                private static final long serialVersionUID = 1099492171015506376L;

                // Schedules the current plan id, data and run note with the chosen cron. On
                // success the messages are saved and the page forwards to the future-jobs page on
                // tab 1; an exception becomes an error message.
                @Override
                public void onAcceptSchedule(ActionEvent event) {
                    if (JobPlanEditionBean.log.isDebugEnabled()) {
                        JobPlanEditionBean.log.debug("onRunJobPlan");
                    }
                    try {
                        if (JobPlanEditionBean.this.convertMessagesAndReturn(JobPlanEditionBean.this.getJobPlanService()
                                .scheduleJobPlan(JobPlanEditionBean.this.getSelectedJobPlanId(),
                                        JobPlanEditionBean.this.getSelectedJobPlanData(),
                                        JobPlanEditionBean.this.getRunJobPlanNote(),
                                        getJobCron()))) {

                            // Saved so that the constructor on the next page can restore them.
                            FacesUtils.saveFacesMessages();

                            JobPlanEditionBean.this.forward(null,
                                    "/secured/job/view-future-jobs?tabIndex=1", true);

                        } else {
                            // An unsuccessful result marks JSF validation as failed and stays on
                            // the page.
                            FacesContext.getCurrentInstance().validationFailed();
                        }
                    } catch (Exception e) {
                        JobPlanEditionBean.log.error(e.getMessage(), e);
                        JobPlanEditionBean.this.addErrorMessage("Schedule Job Plan", e);
                    }
                }

                // Cancelling discards the chosen cron by putting a fresh JobCron in its place.
                @Override
                public void onCancelSchedule(ActionEvent event) {
                    setJobCron(new JobCron());
                }
            };
        }
        return scheduleBean;
    }

    /**
     * Sets the value of scheduleBean
     *
     * @param scheduleBean the new value of scheduleBean
     */
    public void setScheduleBean(ScheduleBean scheduleBean) {
        this.scheduleBean = scheduleBean;
    }

    /**
     * Returns the live clipboard list; callers change it in place.
     */
    public List<AbstractElement> getCopiedElements() {
        return copiedElements;
    }

    /**
     * Selects the element the client clicked. The request id may carry prefixes, so everything
     * before the first occurrence of the AbstractElement class name is cut off; for example
     * "form:AbstractElement12" becomes "AbstractElement12".
     */
    public void onElementClick(ActionEvent event) {
        final String elementId = FacesContext.getCurrentInstance()
                .getExternalContext().getRequestParameterMap().get("elementId");

        if (StringUtils.isNotBlank(elementId)) {
            final int beginIndex = elementId.indexOf(AbstractElement.class
                    .getSimpleName());

            // An id without that name is ignored and the selection stays as it was.
            if (beginIndex != -1) {
                getDiagram().selectElement(elementId.substring(beginIndex));
            }
        }
    }

    /**
     * Same parsing as onElementClick, but the element is added to the multiple selection instead.
     */
    public void onElementClickWithCtrl(ActionEvent event) {
        final String elementId = FacesContext.getCurrentInstance()
                .getExternalContext().getRequestParameterMap().get("elementId");

        if (StringUtils.isNotBlank(elementId)) {
            final int beginIndex = elementId.indexOf(AbstractElement.class
                    .getSimpleName());

            if (beginIndex != -1) {
                getDiagram().multipleSelectElement(
                        elementId.substring(beginIndex));
            }
        }
    }

    /**
     * Id of the selected element wrapped in single quotes for use in a script, or '' when nothing
     * is selected.
     */
    public String getSelectedElementId() {
        final StringBuilder sb = new StringBuilder("'");
        if (getDiagram().getSelectedElement() != null) {
            sb.append(getDiagram().getSelectedElement().getId());
        }
        sb.append("'");
        return sb.toString();
    }

    /**
     * Inserts an empty pipeline next to the selected element's pipeline, or appends one when
     * nothing is selected. The anchor moves past the failure pipelines that directly follow, so
     * those stay behind their pipeline.
     */
    public void onAddPipeline(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onAddPipeline");
        }

        Pipeline selectedPipeline = null;
        if (getDiagram().getSelectedElement() instanceof AbstractPipelineElement) {
            selectedPipeline = ((AbstractPipelineElement) getDiagram()
                    .getSelectedElement()).getPipeline();

        } else if (getDiagram().getSelectedElement() instanceof PipelineStepElement) {
                selectedPipeline = ((PipelineStepElement) getDiagram()
                    .getSelectedElement()).getStep().getPipeline();

        } else if (getDiagram().getSelectedElement() instanceof AbstractJobElement) {
                selectedPipeline = ((AbstractJobElement) getDiagram()
                    .getSelectedElement()).getJob().getStep().getPipeline();
        }

        if (selectedPipeline != null) {
            // The scan starts just past the selected pipeline in the plan's pipeline list.
            final int fromIndex = selectedPipeline.getJobPlan()
                    .getPipelines().indexOf(selectedPipeline) + 1;
            final int toIndex = selectedPipeline.getJobPlan()
                    .getPipelines().size();

            // For example, with pipelines [P1, F1, F2, P2] and an element of P1 selected, F1 and
            // F2 are skipped, P2 stops the scan, and F2 becomes the anchor.
            for (final Pipeline pipeline : selectedPipeline.getJobPlan()
                    .getPipelines().subList(fromIndex, toIndex)) {

                if (pipeline.isFailure()) {
                    selectedPipeline = pipeline;
                } else {
                    break;
                }
            }

            // Inserted with the anchor found above.
            getSelectedJobPlanData().addPipeline(selectedPipeline, new Pipeline());

        } else {
            // Nothing relevant selected: the new pipeline goes to the end of the plan.
            getSelectedJobPlanData().addPipeline(new Pipeline());
        }
        resetDiagramModel();
    }

    /**
     * Rebuilds the diagram model from the data and tells the page, through the lastElementId
     * script variable, which element is selected.
     */
    private void resetDiagramModel() {
        getDiagram().resetModel();
        if (getDiagram().getSelectedElement() != null) {
            // Skipped when nothing is selected, so the page keeps its previous value of
            // lastElementId.
            PrimeFaces.current().executeScript("lastElementId = '" + getDiagram()
                    .getSelectedElement().getId() + "'");
        }
    }

    public void onAddPipelineStep(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onAddPipelineStep");
        }
        addPipelineStepToDiagram(new PipelineStep());
    }

    /**
     * Places a new step relative to the selection: first in a selected pipeline, or next to the
     * selected step or the step of a selected job. With no selection it goes to the end of the
     * last pipeline, or into a new pipeline when the plan has none.
     */
    private void addPipelineStepToDiagram(PipelineStep newStep) {
        if (getDiagram().getSelectedElement() instanceof AbstractPipelineElement) {
            Pipeline selectedPipeline = ((AbstractPipelineElement) getDiagram()
                    .getSelectedElement()).getPipeline();

            // A selected pipeline receives the step at index 0, in front of its existing steps.
            selectedPipeline.addStep(0, newStep);

        } else if (getDiagram().getSelectedElement() instanceof PipelineStepElement) {
            PipelineStep selectedStep = ((PipelineStepElement) getDiagram()
                    .getSelectedElement()).getStep();
            Pipeline selectedPipeline = selectedStep.getPipeline();

            // Anchored on the selected step within its own pipeline.
            selectedPipeline.addStep(selectedStep, newStep);

        } else if (getDiagram().getSelectedElement() instanceof AbstractJobElement) {
            AbstractJob selectedJob = ((AbstractJobElement) getDiagram()
                    .getSelectedElement()).getJob();
            PipelineStep selectedStep = selectedJob.getStep();
            Pipeline selectedPipeline = selectedStep.getPipeline();

            selectedPipeline.addStep(selectedStep, newStep);

        } else if (getSelectedJobPlanData().getPipelines().isEmpty()) {
            // A plan without pipelines gets one, so the step always has a home.
            Pipeline selectedPipeline = new Pipeline();
            getSelectedJobPlanData().addPipeline(selectedPipeline);
            selectedPipeline.addStep(newStep);

        } else {
            // Otherwise the step is added to the last pipeline in the list.
            Pipeline selectedPipeline = getSelectedJobPlanData().getPipelines()
                    .get(getSelectedJobPlanData().getPipelines().size() - 1);
            selectedPipeline.addStep(newStep);
        }
        resetDiagramModel();
    }

    /**
     * Both add handlers share onAddAbstractJob and then redraw.
     */
    public void onAddOrchestrationJob(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onAddOrchestrationJob");
        }
        onAddAbstractJob(new OrchestrationJob());
        resetDiagramModel();
    }

    public void onAddPromotionJob(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onAddPromotionJob");
        }
        onAddAbstractJob(new PromotionJob());
        resetDiagramModel();
    }

    /**
     * Places a new job relative to the selection: in a new first step of a selected pipeline, as
     * the first job of a selected step, or next to a selected job in its step. With no selection
     * it goes into a new step at the end of the last pipeline, or into a new pipeline when the
     * plan has none.
     */
    private void onAddAbstractJob(AbstractJob newJob) {
        AbstractElement selectedElement = getDiagram().getSelectedElement();
        if (selectedElement instanceof AbstractPipelineElement) {
            Pipeline selectedPipeline = ((AbstractPipelineElement) selectedElement).getPipeline();
            PipelineStep newStep = new PipelineStep();
            newStep.addFirstJob(newJob);
            // A job cannot sit directly in a pipeline, so it is wrapped in its own step placed
            // first.
            selectedPipeline.addStep(0, newStep);

        } else if (selectedElement instanceof PipelineStepElement) {
            PipelineStep selectedStep = ((PipelineStepElement) selectedElement).getStep();
            selectedStep.addFirstJob(newJob);

        } else if (selectedElement instanceof AbstractJobElement) {
            AbstractJob selectedJob = ((AbstractJobElement) selectedElement).getJob();
            PipelineStep selectedStep = selectedJob.getStep();
            // Anchored on the selected job inside the same step.
            selectedStep.addJob(selectedJob, newJob);

        } else if (getSelectedJobPlanData().getPipelines().isEmpty()) {
            Pipeline selectedPipeline = new Pipeline();
            getSelectedJobPlanData().addPipeline(selectedPipeline);
            PipelineStep newStep = new PipelineStep();
            newStep.addFirstJob(newJob);
            selectedPipeline.addStep(newStep);

        } else {
            Pipeline selectedPipeline = getSelectedJobPlanData().getPipelines()
                    .get(getSelectedJobPlanData().getPipelines().size() - 1);
            PipelineStep newStep = new PipelineStep();
            newStep.addFirstJob(newJob);
            selectedPipeline.addStep(newStep);
        }
    }

    /**
     * Removes every element of the multiple selection and then redraws. With an empty multiple
     * selection nothing is removed.
     */
    public void onRemoveElement(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRemoveElement");
        }

        if (CollectionUtils.isNotEmpty(getDiagram().getMultipleSelectedElements())) {
            // Iterates over a copy of the selection, because setSelectedElement is called inside
            // the loop.
            final List<AbstractElement> selectedElements = new ArrayList<>(getDiagram()
                    .getMultipleSelectedElements());

            for (final AbstractElement selectedElement : selectedElements) {
                if (selectedElement instanceof AbstractPipelineElement) {
                    final Pipeline selectedPipeline = ((AbstractPipelineElement) selectedElement)
                            .getPipeline();

                    final JobPlanData jobPlanData = getSelectedJobPlanData();
                    // removePipeLine returns an index. When it is above zero, the pipeline at the
                    // index before it is selected; otherwise the selection is cleared. For
                    // example, a returned 2 selects the pipeline at index 1.
                    final int index = jobPlanData.removePipeLine(selectedPipeline);
                    if (index > 0) {
                        getDiagram().setSelectedElement(getDiagram()
                                .findElement(jobPlanData.getPipelines().get((index - 1))));
                    } else {
                        getDiagram().setSelectedElement(null);
                    }

                    // Removing a failure pipeline also removes its name from every step and job of
                    // the ordinary pipelines and their rollback pipelines, so no element keeps
                    // pointing at it.
                    if (selectedPipeline.isFailure()) {
                        for (final Pipeline pipeline : jobPlanData.getPipelines()) {
                            if (!pipeline.isFailure()) {
                                final String failureName = selectedPipeline.getFailureName();
                                removeFailurePipelineName(pipeline, failureName);
                                // Rollback pipelines are cleared too; a pipeline without one
                                // passes null, which removeFailurePipelineName skips.
                                removeFailurePipelineName(pipeline.getRollbackPipeline(), failureName);
                            }
                        }
                    }

                } else if (selectedElement instanceof PipelineStepElement) {
                    final PipelineStep selectedStep = ((PipelineStepElement) selectedElement).getStep();
                    final Pipeline selectedPipeline = selectedStep.getPipeline();

                    final int index = selectedPipeline.removeStep(selectedStep);
                    // After a step is removed, the selection moves to the step before it, or to
                    // its pipeline when the index is zero.
                    if (index > 0) {
                        getDiagram().setSelectedElement(getDiagram().findElement(
                                selectedPipeline.getSteps().get((index - 1))));
                    } else {
                        getDiagram().setSelectedElement(getDiagram().findElement(selectedPipeline));
                    }

                } else if (selectedElement instanceof AbstractJobElement) {
                    AbstractJob selectedJob = ((AbstractJobElement) selectedElement).getJob();
                    final PipelineStep selectedStep = selectedJob.getStep();

                    // removeJob returns a job to select next, or null, in which case the step is
                    // selected.
                    selectedJob = selectedStep.removeJob(selectedJob);
                    if (selectedJob != null) {
                        getDiagram().setSelectedElement(getDiagram().findElement(selectedJob));
                    } else {
                        getDiagram().setSelectedElement(getDiagram().findElement(selectedStep));
                    }
                }
            }
            resetDiagramModel();
        }
    }

    /**
     * Clears every step and job failure pipeline name in the pipeline that equals failureName. A
     * null pipeline or one without steps is skipped.
     */
    private void removeFailurePipelineName(Pipeline pipeline, String failureName) {
        if (pipeline != null && CollectionUtils.isNotEmpty(pipeline.getSteps())) {
            for (final PipelineStep step : pipeline.getSteps()) {
                if (step.hasFailurePipeline() && step.getFailurePipelineName().equals(failureName)) {
                    step.setFailurePipelineName(null);
                }
                if (CollectionUtils.isNotEmpty(step.getAllJobs())) {
                    for (final AbstractJob job : step.getAllJobs()) {
                        if (job.hasFailurePipeline() && job.getFailurePipelineName().equals(failureName)) {
                            job.setFailurePipelineName(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the dialog that matches the selected element after loading the element into its form.
     * The ids of the components to update and the widget names come from attributes of the event's
     * component. Failure and rollback pipelines are excluded by isEditEnabled, and an element of
     * any other type adds an error message.
     */
    public void onEditElement(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onEditElement");
        }

        if (isEditEnabled()) {
            final AbstractElement selectedElement = getDiagram().getSelectedElement();
            if (selectedElement instanceof AbstractPipelineElement) {
                getPipelineForm().onEditElement(((StartPipelineElement) selectedElement)
                        .getPipeline());
                PrimeFaces.current().ajax().update(getNames("pipelineDlgId", event));
                PrimeFaces.current().executeScript("PF('"
                        + event.getComponent().getAttributes().get("pipilineDlgWidget")
                        + "').show()");

            } else if (selectedElement instanceof PipelineStepElement) {
                getStepForm().onEditElement(((PipelineStepElement) selectedElement).getStep());
                PrimeFaces.current().ajax().update(getNames("stepDlgId", event));
                PrimeFaces.current().executeScript("PF('"
                        + event.getComponent().getAttributes().get("stepDlgWidget")
                        + "').show()");

            } else if (selectedElement instanceof AbstractJobElement) {
                getJobForm().onEditElement(((AbstractJobElement) selectedElement).getJob());
                // Approval elements refresh their own dialog component but open the same job
                // dialog widget.
                if (selectedElement instanceof ApprovalNeededElement) {
                    PrimeFaces.current().ajax().update(getNames("approvalJobDlgId", event));
                } else {
                    PrimeFaces.current().ajax().update(getNames("jobDlgId", event));
                }
                PrimeFaces.current().executeScript("PF('"
                        + event.getComponent().getAttributes().get("jobDlgWidget")
                        + "').show()");
                // Returns the job dialog's tab view to its first tab, so a tab left open by a
                // previous edit is not shown first.
                PrimeFaces.current().executeScript("PF('"
                        + event.getComponent().getAttributes().get("jobTabWidget")
                        + "').select(0)");
            } else {
                addErrorMessage("Edit Element", "Nothing to edit. Please select an element.");
            }
        }
    }

    /**
     * Editing needs a selected element that is neither a failure nor a rollback pipeline element.
     */
    public boolean isEditEnabled() {
        if (getDiagram().getSelectedElement() != null
                && !(getDiagram().getSelectedElement() instanceof FailurePipelineElement)
                && !(getDiagram().getSelectedElement() instanceof RollbackPipelineElement)) {

            return true;
        }
        return false;
    }

    /**
     * Reads a whitespace-separated list of component ids from an attribute of the event's
     * component. For example, "a  b" gives [a, b], and a missing attribute gives an empty list.
     */
    private Collection<String> getNames(String attributeId, ActionEvent event) {
        final Collection<String> names = new ArrayList<>();
        final Object attribute = event.getComponent().getAttributes().get(attributeId);
        if (attribute != null) {
            // Splitting on runs of whitespace can leave a leading empty token, which the blank
            // check drops.
            for (String name : attribute.toString().split("\\s+")) {
                if (StringUtils.isNotBlank(name)) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /**
     * Replaces the clipboard with the current multiple selection, narrows the multiple selection
     * to the single selected element, and stores the clipboard in the session. The elements are
     * stored as they are; the deep copy happens when pasting.
     */
    public void onCopyElement(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onCopyElement");
        }

        if (isCopyEnabled()) {
            // Any earlier clipboard content is dropped, even when the selection adds nothing.
            getCopiedElements().clear();
            final List<AbstractElement> multipleSelectedElements = getDiagram().getMultipleSelectedElements();
            if (CollectionUtils.isNotEmpty(multipleSelectedElements)) {
                getCopiedElements().addAll(multipleSelectedElements);
            }
            // The diagram's own selection list is changed through the returned reference.
            multipleSelectedElements.clear();

            final AbstractElement selectedElement = getDiagram().getSelectedElement();
            if (selectedElement != null) {
                multipleSelectedElements.add(selectedElement);
            }
            // Stored in the session so that the constructor of a later instance can restore it.
            FacesUtils.putObjectsOnSession(SESSION_COPIED_JOB_PLAN_ELEMENTS_KEY, getCopiedElements());
        }
    }

    /**
     * Copy needs a selected element other than a rollback pipeline element; cut below uses the
     * same rule.
     */
    public boolean isCopyEnabled() {
        if (getDiagram().getSelectedElement() != null
                && !(getDiagram().getSelectedElement() instanceof RollbackPipelineElement)) {
            return true;
        }
        return false;
    }

    /**
     * Fills the clipboard from the multiple selection and then removes those elements from the
     * plan through onRemoveElement. The removed elements stay in the clipboard and can be pasted.
     */
    public void onCutElement(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onCutElement");
        }

        if (isCutEnabled()) {
            getCopiedElements().clear();
            final List<AbstractElement> multipleSelectedElements = getDiagram().getMultipleSelectedElements();
            if (CollectionUtils.isNotEmpty(multipleSelectedElements)) {
                getCopiedElements().addAll(multipleSelectedElements);
            }
            onRemoveElement(event);
        }
    }

    public boolean isCutEnabled() {
        if (getDiagram().getSelectedElement() != null
                && !(getDiagram().getSelectedElement() instanceof RollbackPipelineElement)) {
            return true;
        }
        return false;
    }

    /**
     * Pastes each clipboard element, deep-copied, relative to the selection, then redraws once.
     * Pipelines are anchored on the selected pipeline or the pipeline of a selected step or job.
     * Steps go first in a selected pipeline or next to a selected step. Jobs go in a new first
     * step, first in a selected step, or next to a selected job. Jobs pasted into a pipeline take
     * that pipeline's version for their project through clearJob and clearStep.
     */
    public void onPasteElement(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onPasteElement");
        }

        AbstractElement selectedElement = getDiagram().getSelectedElement();
        if (CollectionUtils.isNotEmpty(getCopiedElements())) {
            for (AbstractElement element : getCopiedElements()) {
                // A fresh deep copy for each element and each paste, so pasted parts never share
                // objects with the clipboard or with each other.
                final AbstractElement copiedElement = DeepCopy.copy(element);

                if (selectedElement != null) {
                    if (selectedElement instanceof AbstractPipelineElement) {
                        final Pipeline selectedPipeline = ((AbstractPipelineElement) selectedElement)
                                .getPipeline();

                        if (copiedElement instanceof AbstractPipelineElement) {
                            final Pipeline copiedPipeline = ((AbstractPipelineElement) copiedElement)
                                    .getPipeline();

                            getSelectedJobPlanData().addPipeline(selectedPipeline, copiedPipeline);
                            // Moving the local anchor to the pasted copy puts the next pasted
                            // pipeline next to this one, keeping clipboard order. The diagram's
                            // selection itself does not change.
                            selectedElement = copiedElement;

                        } else if (copiedElement instanceof PipelineStepElement) {
                            final PipelineStep copiedStep = ((PipelineStepElement) copiedElement)
                                    .getStep();

                            clearStep(selectedPipeline, copiedStep);

                            // Pasted steps go in front of the selected pipeline's existing steps.
                            selectedPipeline.addStep(0, copiedStep);

                        } else if (copiedElement instanceof AbstractJobElement) {
                            final AbstractJob copiedJob = ((AbstractJobElement) copiedElement)
                                    .getJob();

                            // A job pasted on its own loses its next-job link, so it is pasted
                            // without the job linked after it.
                            clearJob(selectedPipeline, copiedJob, true);

                            final PipelineStep newStep = new PipelineStep();
                            newStep.addFirstJob(copiedJob);
                            // Wrapped in a new step placed first, like a job added to a selected
                            // pipeline.
                            selectedPipeline.addStep(0, newStep);
                        }

                    } else if (selectedElement instanceof PipelineStepElement) {
                        final PipelineStep selectedStep = ((PipelineStepElement) selectedElement)
                                .getStep();
                        final Pipeline selectedPipeline = selectedStep.getPipeline();

                        if (copiedElement instanceof AbstractPipelineElement) {
                            final Pipeline copiedPipeline = ((AbstractPipelineElement) copiedElement)
                                    .getPipeline();

                            getSelectedJobPlanData().addPipeline(selectedPipeline, copiedPipeline);

                        } else if (copiedElement instanceof PipelineStepElement) {
                            final PipelineStep copiedStep = ((PipelineStepElement) copiedElement)
                                    .getStep();

                            clearStep(selectedPipeline, copiedStep);

                            // Anchored on the selected step.
                            selectedPipeline.addStep(selectedStep, copiedStep);
                            // The next pasted step is anchored on this one, keeping clipboard
                            // order.
                            selectedElement = copiedElement;

                        } else if (copiedElement instanceof AbstractJobElement) {
                            final AbstractJob copiedJob = ((AbstractJobElement) copiedElement)
                                    .getJob();

                            clearJob(selectedPipeline, copiedJob, true);

                            // The job becomes the first job of the selected step.
                            selectedStep.addFirstJob(copiedJob);
                        }

                    } else if (selectedElement instanceof AbstractJobElement) {
                        final AbstractJob selectedJob = ((AbstractJobElement) selectedElement)
                                .getJob();
                        final PipelineStep selectedStep = selectedJob.getStep();
                        final Pipeline selectedPipeline = selectedStep.getPipeline();

                        if (copiedElement instanceof AbstractPipelineElement) {
                            final Pipeline copiedPipeline = ((AbstractPipelineElement) copiedElement)
                                    .getPipeline();

                            getSelectedJobPlanData().addPipeline(selectedPipeline, copiedPipeline);

                        } else if (copiedElement instanceof PipelineStepElement) {
                            final PipelineStep copiedStep = ((PipelineStepElement) copiedElement)
                                    .getStep();

                            clearStep(selectedPipeline, copiedStep);

                            // A step pasted on a job is anchored on that job's step.
                            selectedPipeline.addStep(selectedStep, copiedStep);

                        } else if (copiedElement instanceof AbstractJobElement) {
                            final AbstractJob copiedJob = ((AbstractJobElement) copiedElement)
                                    .getJob();

                            clearJob(selectedPipeline, copiedJob, true);

                            // Anchored on the selected job.
                            selectedStep.addJob(selectedJob, copiedJob);
                            // The next pasted job is anchored on this one, keeping clipboard
                            // order.
                            selectedElement = copiedElement;
                        }
                    }
                } else {
                    // With nothing selected, pasted pipelines are appended, and steps or jobs each
                    // get a new pipeline at the end.
                    if (copiedElement instanceof AbstractPipelineElement) {
                        final Pipeline copiedPipeline = ((AbstractPipelineElement) copiedElement)
                                .getPipeline();

                        getSelectedJobPlanData().addPipeline(copiedPipeline);

                    } else if (copiedElement instanceof PipelineStepElement) {
                        final PipelineStep copiedStep = ((PipelineStepElement) copiedElement)
                                .getStep();

                        final Pipeline newPipeline = new Pipeline();
                        // A pasted step in a new empty pipeline is added without clearStep, so its
                        // jobs keep their versions.
                        newPipeline.addStep(copiedStep);
                        getSelectedJobPlanData().addPipeline(newPipeline);

                    } else if (copiedElement instanceof AbstractJobElement) {
                        final AbstractJob copiedJob = ((AbstractJobElement) copiedElement)
                                .getJob();

                        final Pipeline newPipeline = new Pipeline();
                        // This branch runs only while nothing is selected in the diagram, so
                        // isCopyEnabled() is false and the pasted job keeps its next-job link.
                        clearJob(newPipeline, copiedJob, isCopyEnabled());

                        final PipelineStep newStep = new PipelineStep();
                        newStep.addFirstJob(copiedJob);

                        newPipeline.addStep(newStep);
                        getSelectedJobPlanData().addPipeline(newPipeline);
                    }
                    // The anchor then moves to the pasted element, so the rest of the clipboard is
                    // placed relative to it through the branches above.
                    selectedElement = copiedElement;
                }
            }
            resetDiagramModel();
        }
    }

    /**
     * Aligns the version of every job in the step with the pipeline, keeping the links between
     * jobs.
     */
    private void clearStep(Pipeline pipeline, PipelineStep step) {
        for (final AbstractJob job : step.getAllJobs()) {
            clearJob(pipeline, job, false);
        }
    }

    /**
     * Adapts a pasted job to its new pipeline, and optionally drops its next-job link.
     */
    private void clearJob(Pipeline pipeline, AbstractJob job, boolean clearNext) {
        if (StringUtils.isNotBlank(job.getProjectName())) {
            // Asks the target pipeline which version it already uses for the job's project.
            String currentVersion = pipeline.findVersion(job.getProjectName());
            if (StringUtils.isNotBlank(currentVersion)) {
                // When the pipeline already runs the project, the job takes that version. For
                // example, pasting a projX v1 job into a pipeline whose projX jobs use v3 sets v3.
                job.setVersion(currentVersion);
            } else if (!pipeline.isFailure() && !pipeline.isRollback()
                    && job.getVersion().equals("ROLLBACK")) {
                // Otherwise a ROLLBACK version pasted into an ordinary pipeline becomes LATEST
                // VERSION; in failure and rollback pipelines it stays ROLLBACK.
                job.setVersion("LATEST VERSION");
            }
        }

        if (clearNext) {
            // Drops the job linked after this one.
            job.setNextJob(null);
        }

        // Inside a failure pipeline the job's own failure pipeline name is removed.
        if (pipeline.isFailure() && job.hasFailurePipeline()) {
            job.setFailurePipelineName(null);
        }
    }

    /**
     * Security choices for the plan, with Public and a null value first. In admin mode every
     * enabled group and then every enabled user follow; otherwise the current user's groups and a
     * Private entry valued with the user's own name.
     */
    public SelectItem[] getAllSecurityOptions(boolean adminMode) {
        final List<SelectItem> selectItems = new ArrayList<>();
        // A null value stands for a plan without security name, which canSave lets anyone save.
        selectItems.add(new SelectItem(null, "Public [all users]"));

        if (adminMode) {
            for (final Group group : getAllGroups()) {
                if (group.isEnabled()) {
                    selectItems.add(new SelectItem(group.getName(), "Group [" + group.getName() + "]"));
                }
            }
            for (final UserDetail user : getAllUsers()) {
                if (user.isEnabled()) {
                    selectItems.add(new SelectItem(user.getUsername(), "User [" + user.getUsername() + "]"));
                }
            }
        } else {
            final UserDetail currentUser = getCurrentUser();
            for (final Group group : currentUser.getGroups()) {
                selectItems.add(new SelectItem(group.getName(), "Group [" + group.getName() + "]"));
            }
            // The Private entry uses the current username as the security name, which canSave then
            // matches against the current user.
            selectItems.add(new SelectItem(getCurrentUsername(), "Private [only me]"));
        }

        return selectItems.toArray(new SelectItem[selectItems.size()]);
    }

    private List<Group> getAllGroups() {
        if (allGroups == null) {
            allGroups = getGroupService().findAll();
        }
        return allGroups;
    }

    private List<UserDetail> getAllUsers() {
        if (allUsers == null) {
            allUsers = getUserService().findAll();
        }
        return allUsers;
    }

    /**
     * Returns a None entry with an empty value followed by the names of the failure pipelines in
     * plan order. Without data only None is returned.
     */
    private SelectItem[] findAllFailurePipelineNames() {
        final List<SelectItem> items = new ArrayList<>();
        // An empty value here corresponds to no failure pipeline on the step or job.
        items.add(new SelectItem("", "None"));

        if (getDiagram() != null && getSelectedJobPlanData() != null
                && CollectionUtils.isNotEmpty(getSelectedJobPlanData().getPipelines())) {
            for (final Pipeline pipeline : getSelectedJobPlanData().getPipelines()) {
                if (pipeline.isFailure()) {
                    items.add(new SelectItem(pipeline.getFailureName()));
                }
            }
        }
        return items.toArray(new SelectItem[items.size()]);
    }

    /**
     * Adds a failure pipeline containing one step with one empty orchestration job and returns its
     * name.
     */
    private String addNewFailurePipeline() {
        PipelineStep selectedStep = null;
        Pipeline selectedPipeline = null;

        if (getDiagram().getSelectedElement() instanceof AbstractJobElement) {
            final AbstractJob selectedJob = ((AbstractJobElement) getDiagram()
                    .getSelectedElement()).getJob();

            if (selectedJob != null) {
                selectedStep = selectedJob.getStep();
            }
        } else if (getDiagram().getSelectedElement() instanceof PipelineStepElement) {
            selectedStep = ((PipelineStepElement) getDiagram().getSelectedElement()).getStep();
        }

        if (selectedStep != null) {
            selectedPipeline = selectedStep.getPipeline();
        }

        // The anchor is the pipeline of the selected job or step, moved past the failure pipelines
        // that directly follow it; without such a selection the new pipeline is appended.
        if (selectedPipeline != null) {
            final int fromIndex = selectedPipeline.getJobPlan()
                    .getPipelines().indexOf(selectedPipeline) + 1;
            final int toIndex = selectedPipeline.getJobPlan()
                    .getPipelines().size();

            for (final Pipeline pipeline : selectedPipeline.getJobPlan()
                    .getPipelines().subList(fromIndex, toIndex)) {
                if (pipeline.isFailure()) {
                    selectedPipeline = pipeline;
                } else {
                    break;
                }
            }
        }

        final PipelineStep newStep = new PipelineStep();
        // The new failure pipeline starts with one empty orchestration job for the user to fill
        // in.
        newStep.addFirstJob(new OrchestrationJob());

        final Pipeline newPipeline = new Pipeline();
        newPipeline.addStep(newStep);

        if (selectedPipeline != null) {
            getSelectedJobPlanData().addPipeline(selectedPipeline, newPipeline);

        } else {
            getSelectedJobPlanData().addPipeline(newPipeline);
        }
        // Marked as failure after it is added to the plan; its name is read only after this call.
        newPipeline.setFailure(true);
        resetDiagramModel();

        return newPipeline.getFailureName();
    }

    public void setExecutionPolicy(JobPlanExecutionPolicy executionPolicy) {
        if (getSelectedJobPlanData() != null) {
            getSelectedJobPlanData().setExecutionPolicy(executionPolicy);
        }
    }

    public JobPlanExecutionPolicy getExecutionPolicy() {
        if (getSelectedJobPlanData() != null) {
            return getSelectedJobPlanData().getExecutionPolicy();
        }
        // Without data the getter reports Individual, and the setter above does nothing.
        return JobPlanExecutionPolicy.Individual;
    }

    /**
     * One choice per JobPlanExecutionPolicy value, labelled by getLabel.
     */
    public SelectItem[] getAllExecutionPolicies() {
        if (log.isDebugEnabled()) {
            log.debug("getAllExecutionPolicies");
        }

        final List<SelectItem> items = new ArrayList<>();
        for (final JobPlanExecutionPolicy executionPolicy : JobPlanExecutionPolicy.values()) {
            items.add(new SelectItem(executionPolicy, executionPolicy.getLabel()));
        }
        return items.toArray(new SelectItem[items.size()]);
    }

    public String getExecutionPolicyDescription() {
        return JobPlanExecutionPolicy.getPolicyDescription(getExecutionPolicy());
    }

    /**
     * Cached answer to whether the user may save. It is true when the plan has no security name,
     * when that name is the user's own, or when it names one of the user's groups. Without a plan
     * it answers true without caching.
     */
    public boolean canSave() {
        if (getSelectedJobPlan() != null) {
            if (canSave == null) {
                canSave = Boolean.TRUE;

                final String securityName = getSelectedJobPlan().getSecurityName();
                // A blank security name means public, and the user's own name means private to the
                // user.
                if (StringUtils.isNotBlank(securityName)
                        && !getCurrentUsername().equals(securityName)) {

                    boolean found = false;
                    final UserDetail currentUser = getCurrentUser();
                    // Otherwise the security name must be one of the current user's group names.
                    for (final Group group : currentUser.getGroups()) {
                        if (group.getName().equals(securityName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        canSave = Boolean.FALSE;
                    }
                }
            }
            return canSave;
        }
        return true;
    }

    /**
     * Cached answer to whether the plan can run: false as soon as any job in the steps of the
     * listed pipelines is read-only. checkJob marks jobs read-only when rights are missing.
     */
    public boolean canRun() {
        // Computed only on the first call with data present; later calls use the cached value.
        if (getSelectedJobPlanData() != null && canRun == null) {
            canRun = Boolean.TRUE;
            if (!getSelectedJobPlanData().getPipelines().isEmpty()) {
                for (final Pipeline pipeline : getSelectedJobPlanData().getPipelines()) {
                    Iterator<PipelineStep> i = pipeline.getSteps().iterator();
                    while (i.hasNext()) {
                        for (final AbstractJob job : i.next().getAllJobs()) {
                            if (job.isReadOnly()) {
                                canRun = Boolean.FALSE;
                                break;
                            }
                        }
                        // Breaks out of the step loop and then the pipeline loop once a read-only
                        // job is found.
                        if (!canRun) {
                            break;
                        }
                    }
                    if (!canRun) {
                        break;
                    }
                }
            }
            return canRun;
        }
        // Without data, or once cached, it returns the cached value, treating never computed as
        // true.
        return canRun == null || canRun;
    }

    /**
     * Editing needs the job form to offer at least one project. The answer is cached until init.
     */
    public boolean canEdit() {
        if (canEdit == null) {
            canEdit = getJobForm() != null && CollectionUtils.isNotEmpty(getJobForm().getProjects());
        }
        return canEdit;
    }

    /**
     * Creating uses the same checks as onCheckJobPlan, which opens the confirmation dialog on
     * success.
     */
    public void onCreateJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onCreateJobPlan");
        }

        onCheckJobPlan(event);
    }

    /**
     * Creates the plan when it has no id yet and updates it otherwise. When
     * convertMessagesAndReturn accepts the service result, the messages are saved so the next
     * page's constructor can restore them, and the adminMode and back attributes choose the
     * destination: the matching plan list, or the plan details page with the plan id. Exceptions
     * become an error message.
     */
    public void onSaveJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onSaveJobPlan");
        }

        try {
            if (convertMessagesAndReturn(getSelectedJobPlanId() == null
                    ? getJobPlanService().createPlan(getSelectedJobPlan(), getSelectedJobPlanData())
                    : getJobPlanService().updatePlan(getSelectedJobPlan(), getSelectedJobPlanData()))) {
                FacesUtils.saveFacesMessages();

                // Attributes are read as strings through BooleanUtils.toBoolean, so "true", "yes"
                // or "on" in any case count as true, and a missing attribute means false.
                if (BooleanUtils.toBoolean((String) event.getComponent().getAttributes().get("adminMode"))) {
                    if (BooleanUtils.toBoolean((String) event.getComponent().getAttributes().get("back"))) {
                        forward(null,
                                "/secured/administration/jobPlan/jobPlanList", true);
                    } else {
                        forward(null,
                                "/secured/administration/jobPlan/job-plan-details.xhtml?id="
                                        + getSelectedJobPlan().getId(),
                                true);
                    }
                } else {
                    if (BooleanUtils.toBoolean((String) event.getComponent().getAttributes().get("back"))) {
                        forward(null, "/secured/user/jobPlanList", true);
                    } else {
                        forward(null,
                                "/secured/job/job-plan-details.xhtml?id="
                                        + getSelectedJobPlan().getId(),
                                true);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Save Job Plan", e);
        }
    }

    /**
     * Validates every pipeline, failure pipelines included, and each rollback pipeline, in plan
     * order. The first failure returns at once, leaving open the dialog that validatePipeline
     * showed for the offending element.
     */
    public void onValidateJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onValidateJobPlan");
        }

        for (final Pipeline pipeline : getSelectedJobPlanData().getPipelines()) {
            if (!validatePipeline(event, pipeline)) {
                return;
            }
            if (pipeline.hasRollbackPipeline()) {
                if (!validatePipeline(event, pipeline.getRollbackPipeline())) {
                    return;
                }
            }
        }
        // On success the note and parent job id are cleared before the confirmation dialog named
        // by confDlgWidget opens.
        setRunJobPlanNote(null);
        setParentJobId(null);
        PrimeFaces.current().executeScript("PF('"
                + event.getComponent().getAttributes().get("confDlgWidget")
                + "').show()");
    }

    /**
     * Validates only the selected element before running it: a pipeline with its rollback
     * pipeline, a step's action, or a job, each together with the failure pipelines it names. With
     * nothing selected nothing happens. Success clears the note and parent id and opens the
     * confirmation dialog.
     */
    public void onValidateElement(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onValidateElement");
        }

        AbstractElement selectedElement = getDiagram().getSelectedElement();
        if (selectedElement != null) {
            if (selectedElement instanceof AbstractPipelineElement) {
                Pipeline pipeline = ((AbstractPipelineElement) selectedElement).getPipeline();
                if (!validatePipeline(event, pipeline)) {
                    return;
                }

                if (pipeline.hasRollbackPipeline()) {
                    if (!validatePipeline(event, pipeline.getRollbackPipeline())) {
                        return;
                    }
                }

                // Failure pipelines referenced from the element are checked too. The first one that
                // fails stops the validation, so the confirmation dialog does not open.
                Collection<String> failurePipelineNames = pipeline.findAllFailurePipelineNames();
                if (getSelectedJobPlanData().findAllFailurePipelines().stream()
                        .filter(fp -> failurePipelineNames.contains(fp.getFailureName()))
                        .anyMatch(fp -> !validatePipeline(event, fp))) {
                    return;
                }

            } else if (selectedElement instanceof PipelineStepElement) {
                PipelineStep step = ((PipelineStepElement) selectedElement).getStep();
                if (!validateStep(event, step)) {
                    return;
                }

                // Same failure pipeline check as for a pipeline, using the names found within the
                // step.
                Collection<String> failurePipelineNames = step.findAllFailurePipelineNames();
                if (getSelectedJobPlanData().findAllFailurePipelines().stream()
                        .filter(fp -> failurePipelineNames.contains(fp.getFailureName()))
                        .anyMatch(fp -> !validatePipeline(event, fp))) {
                    return;
                }

            } else if (selectedElement instanceof AbstractJobElement) {
                AbstractJob job = ((AbstractJobElement) selectedElement).getJob();
                if (!validateJob(event, job)) {
                    return;
                }
                // A failure pipeline name that matches no pipeline makes validatePipeline receive
                // null and return false, so the confirmation dialog does not open.
                if (job.hasFailurePipeline()) {
                    if (!validatePipeline(event,
                            getSelectedJobPlanData().findFailurePipeline(job.getFailurePipelineName()))) {
                        return;
                    }
                }
            }
            setRunJobPlanNote(null);
            setParentJobId(null);
            PrimeFaces.current().executeScript("PF('"
                    + event.getComponent().getAttributes().get("confDlgWidget")
                    + "').show()");
        }
    }

    /**
     * Checks each step's action and then its jobs, stopping at the first problem. A null pipeline
     * fails.
     */
    private boolean validatePipeline(ActionEvent event, Pipeline pipeline) {
        if (pipeline == null) {
            return false;
        }

        for (final PipelineStep step : pipeline.getSteps()) {
            if (!validateStep(event, step)) {
                return false;
            }
            for (final AbstractJob job : step.getAllJobs()) {
                if (!validateJob(event, job)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A step whose action the plugin rejects becomes the selection and is loaded into the step
     * form, and the diagram and step dialog are refreshed and shown. A step without action passes.
     */
    private boolean validateStep(ActionEvent event, PipelineStep step) {
        if (step.getAction() != null
                && !convertMessagesAndReturn(getStepForm().validateStep(step.getAction()))) {

            getDiagram().setSelectedElement(getDiagram().findElement(step));
            resetDiagramModel();
            getStepForm().onEditElement(step);
            PrimeFaces.current().ajax().update(getNames("diagramPanelId", event));
            PrimeFaces.current().ajax().update(getNames("stepDlgId", event));
            PrimeFaces.current().executeScript("PF('"
                    + event.getComponent().getAttributes().get("stepDlgWidget")
                    + "').show()");
            return false;
        }
        return true;
    }

    /**
     * Checks a job and, on the first problem, selects it, loads it into the job form and shows the
     * job dialog. elementClass tells findElement which element type to look for. Orchestration
     * jobs also need a target, get their late properties reloaded with saved values merged in,
     * and, unless empty values are allowed, need every late property filled.
     */
    private boolean validateJob(ActionEvent event, AbstractJob job) {
        Class<? extends AbstractElement> elementClass = job instanceof OrchestrationJob
                ? OrchestrationJobElement.class
                : PromotionJobElement.class;

        // Blank project or version gets its own message before checkJob runs the wider checks.
        if (StringUtils.isBlank(job.getProjectName()) || StringUtils.isBlank(job.getVersion())) {
            if (StringUtils.isBlank(job.getProjectName())) {
                addErrorMessage("Invalid Job Settings", "Empty Project value, please fill in all required information!");
            } else {
                addErrorMessage("Invalid Job Settings", "Empty Version value, please fill in all required information!");
            }
            getDiagram().setSelectedElement(getDiagram().findElement(job, elementClass));
            resetDiagramModel();
            getJobForm().onEditElement(job);
            PrimeFaces.current().ajax().update(getNames("diagramPanelId", event));
            PrimeFaces.current().ajax().update(getNames("jobDlgId", event));
            PrimeFaces.current().executeScript("PF('"
                    + event.getComponent().getAttributes().get("jobDlgWidget")
                    + "').show()");

            return false;
        }

        // checkJob adds its own message and may mark the job read-only.
        if (!checkJob(job, "Invalid Job Settings")) {
            getDiagram().setSelectedElement(getDiagram().findElement(job, elementClass));
            resetDiagramModel();
            getJobForm().onEditElement(job);
            PrimeFaces.current().ajax().update(getNames("diagramPanelId", event));
            PrimeFaces.current().ajax().update(getNames("jobDlgId", event));
            PrimeFaces.current().executeScript("PF('"
                    + event.getComponent().getAttributes().get("jobDlgWidget")
                    + "').show()");

            return false;
        }

        if (job instanceof OrchestrationJob orchestrationJob) {
            // A target is checked again here, as validateJob can be reached for jobs that checkJob
            // does not cover through this path.
            if (StringUtils.isBlank(orchestrationJob.getTargetName())) {
                addErrorMessage("Invalid Job Settings",
                        "Empty Target value, please fill in all required information!");

                getDiagram().setSelectedElement(getDiagram().findElement(orchestrationJob, elementClass));
                resetDiagramModel();
                getJobForm().onEditElement(orchestrationJob);
                PrimeFaces.current().ajax().update(getNames("diagramPanelId", event));
                PrimeFaces.current().ajax().update(getNames("jobDlgId", event));
                PrimeFaces.current().executeScript("PF('"
                        + event.getComponent().getAttributes().get("jobDlgWidget")
                        + "').show()");

                return false;
            }

            // Reloads the definitions and writes them back into the job, so validation also
            // updates the plan data. A load failure is only logged, and the job keeps its old
            // list.
            try {
                List<EnvironmentProperty> loadedLateProperties = loadLateProperties(
                        orchestrationJob.getProjectName(),
                        orchestrationJob.getTargetName(),
                        orchestrationJob.getVersion());

                updateLoadedLateProperties(loadedLateProperties, orchestrationJob.getLateProperties());
                orchestrationJob.setLateProperties(loadedLateProperties);

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            // The blank-value check applies only when there are late properties and empty values
            // are not allowed.
            if (CollectionUtils.isNotEmpty(orchestrationJob.getLateProperties())
                    && !orchestrationJob.isAllowEmptyLateProperties()) {

                boolean remains = false;
                for (EnvironmentProperty lateProperty : orchestrationJob.getLateProperties()) {
                    // The first blank value is enough to reject the job.
                    if (StringUtils.isBlank(lateProperty.getValue())) {
                        remains = true;
                        break;
                    }
                }
                if (remains) {
                    getDiagram().setSelectedElement(getDiagram().findElement(orchestrationJob, elementClass));
                    resetDiagramModel();
                    getJobForm().onEditElement(job);
                    addErrorMessage("Invalid Job Settings", "Late Configuration remain to be configured!");
                    PrimeFaces.current().ajax().update(getNames("diagramPanelId", event));
                    PrimeFaces.current().ajax().update(getNames("jobDlgId", event));
                    PrimeFaces.current().executeScript("PF('"
                            + event.getComponent().getAttributes().get("jobDlgWidget")
                            + "').show()");
                    // Opens tab 3 of the job dialog, where the late properties are edited.
                    PrimeFaces.current().executeScript("PF('jobEditionTab_widget').select(3)");

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads late property definitions by version. A blank version returns an empty list.
     */
    private List<EnvironmentProperty> loadLateProperties(String project, String target, String version)
            throws PackageNoFoundException, IOException {
        if (StringUtils.isNotBlank(version)) {
            // NEW VERSION reads the definitions from the project itself, since no package exists
            // yet.
            if (version.equals("NEW VERSION")) {
                return getProjectService().loadLateProperties(project, target);
            } else if (version.equals("LATEST VERSION")
                    || version.equals("ROLLBACK")) {
                // LATEST VERSION and ROLLBACK read from the latest package. A failure there is
                // only logged and falls through to the empty list, so a project without packages
                // yields no late properties.
                try {
                    return getDeploymentPackageService().loadLatePropertiesFromLatestPackage(project, target);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            } else {
                // Any other value names a package. Its failures are not caught here, and callers
                // handle them.
                return getDeploymentPackageService().loadLateProperties(project, target, version);
            }
        }
        return new ArrayList<>();
    }

    /**
     * For each loaded property, copies the value of the first current property with the same key.
     * Loaded properties without a match keep their value, and current ones without a match are
     * dropped. For example, loaded [A, B] and current [A=x, C=y] leave [A=x, B]. Either list empty
     * or null changes nothing.
     */
    private void updateLoadedLateProperties(List<EnvironmentProperty> loadedLateProperties,
            List<EnvironmentProperty> currentLateProperties) {

        if (CollectionUtils.isNotEmpty(loadedLateProperties) && CollectionUtils.isNotEmpty(currentLateProperties)) {
            for (EnvironmentProperty loadedLateProperty : loadedLateProperties) {
                for (EnvironmentProperty currentLateProperty : currentLateProperties) {
                    if (loadedLateProperty.getKey().equals(currentLateProperty.getKey())) {
                        loadedLateProperty.setValue(currentLateProperty.getValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Outside admin mode, checks every job of every pipeline and rollback pipeline against the
     * user's projects and targets, stopping at the first failure with the job dialog open. Admin
     * mode skips the checks. On success the confirmation dialog opens.
     */
    public void onCheckJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onCheckJobPlan");
        }

        if (!BooleanUtils.toBoolean((String) event.getComponent().getAttributes().get("adminMode"))) {
            for (final Pipeline pipeline : getSelectedJobPlanData().getPipelines()) {
                if (!checkPipeline(event, pipeline, "Job Plan Edition")) {
                    return;
                }
                if (pipeline.hasRollbackPipeline()) {
                    if (!checkPipeline(event, pipeline.getRollbackPipeline(), "Job Plan Edition")) {
                        return;
                    }
                }
            }
        }
        PrimeFaces.current().executeScript("PF('"
                + event.getComponent().getAttributes().get("confDlgWidget")
                + "').show()");
    }

    /**
     * Checks only the jobs, not the step actions. The first failing job is selected, loaded into
     * the job form and shown in the job dialog.
     */
    private boolean checkPipeline(ActionEvent event, Pipeline pipeline, String summary) {
        for (final PipelineStep step : pipeline.getSteps()) {
            for (final AbstractJob job : step.getAllJobs()) {
                if (!checkJob(job, summary)) {
                    getDiagram().setSelectedElement(getDiagram().findElement(job,
                            job instanceof OrchestrationJob
                            ? OrchestrationJobElement.class
                            : PromotionJobElement.class));

                    resetDiagramModel();
                    getJobForm().onEditElement(job);
                    PrimeFaces.current().ajax().update(getNames("diagramPanelId", event));
                    PrimeFaces.current().ajax().update(getNames("jobDlgId", event));
                    PrimeFaces.current().executeScript("PF('"
                            + event.getComponent().getAttributes().get("jobDlgWidget")
                            + "').show()");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks that project and version are set and that the user may run jobs on the project and,
     * for orchestration jobs, deploy to the target.
     */
    private boolean checkJob(AbstractJob job, String summary) {
        if (StringUtils.isBlank(job.getProjectName())) {
            addErrorMessage(summary, "Empty Project value, please fill in all required information!");
            return false;
        }
        if (StringUtils.isBlank(job.getVersion())) {
            addErrorMessage(summary, "Empty Version value, please fill in all required information!");
            return false;
        }
        // A project outside the user's list is either unknown or forbidden; allProjects tells
        // which.
        if (!getJobForm().getProjects().contains(job.getProjectName())) {
            if (getJobForm().getAllProjects().stream()
                    .noneMatch(p -> p.getName().equals(job.getProjectName()))) {
                addErrorMessage(summary, "Project [" + job.getProjectName() + "] not found.");
            } else {
                addErrorMessage(summary, "User lacks of rights on Project [" + job.getProjectName() + "].");
                // A project that exists but is not allowed marks the job read-only, which also
                // makes canRun false when it is next computed.
                job.setReadOnly(true);
            }
            return false;
        }

        if (job instanceof OrchestrationJob orchestrationJob) {
            if (StringUtils.isBlank(orchestrationJob.getTargetName())) {
                addErrorMessage(summary, "Empty Target value, please fill in all required information!");
                return false;
            }
            // Loads the targets of the job's project into the job form, replacing whatever target
            // lists the form held.
            getJobForm().loadTargets(job.getProjectName());
            // A target outside the allowed list is either unknown or forbidden; allTargets tells
            // which.
            if (!getJobForm().getTargets().contains(orchestrationJob.getTargetName())) {
                if (!getJobForm().getAllTargets().contains(orchestrationJob.getTargetName())) {
                    addErrorMessage(summary, "Target [" + orchestrationJob.getTargetName() + "] not found.");
                } else {
                    addErrorMessage(summary, "User lacks of rights on Target [" + orchestrationJob.getTargetName() + "].");
                    // A forbidden target also marks the job read-only.
                    job.setReadOnly(true);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the current data, with unsaved edits, under the stored plan id, note and parent job id.
     * On success the messages are saved and the page forwards to the running jobs. Exceptions
     * become an error message.
     */
    public void onRunJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRunJobPlan");
        }

        try {
            if (convertMessagesAndReturn(getJobPlanService()
                    .runJobPlan(getSelectedJobPlanId(),
                            getSelectedJobPlanData(),
                            getRunJobPlanNote(),
                            getParentJobId()))) {

                FacesUtils.saveFacesMessages();
                forward(null, "/secured/job/view-running-jobs", true);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Run Job Plan", e);
        }
    }

    /**
     * Same run without leaving the page. An unsuccessful result marks JSF validation as failed.
     */
    public void onRunJobPlanNoForward(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRunJobPlanNoForward");
        }
        try {
            if (!convertMessagesAndReturn(getJobPlanService()
                    .runJobPlan(getSelectedJobPlanId(),
                            getSelectedJobPlanData(),
                            getRunJobPlanNote(),
                            getParentJobId()))) {

                FacesContext.getCurrentInstance().validationFailed();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Run Job Plan", e);
        }
    }

    /**
     * Runs only the selected element as a one-off plan built from deep copies, so the edited plan
     * is not changed. The failure pipelines the copies name are then added from the current plan,
     * each name once.
     */
    public void onRunElement(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRunElement");
        }

        AbstractElement selectedElement = getDiagram().getSelectedElement();
        if (selectedElement != null) {
            try {
                // A separate plan data object, so the run sees only the selected part.
                JobPlanData newJobPlanData = new JobPlanData();
                if (selectedElement instanceof AbstractPipelineElement) {
                    Pipeline newPipeline = DeepCopy.copy(((AbstractPipelineElement) selectedElement).getPipeline());
                    newJobPlanData.addPipeline(newPipeline);

                    // A copied failure or rollback pipeline is run as an ordinary one.
                    if (newPipeline.isFailure()) {
                        newPipeline.setFailure(false);
                    } else if (newPipeline.isRollback()) {
                        newPipeline.setRollback(false);
                    }

                } else if (selectedElement instanceof PipelineStepElement) {
                    Pipeline newPipeline = new Pipeline();
                    newJobPlanData.addPipeline(newPipeline);
                    PipelineStep newStep = DeepCopy.copy(((PipelineStepElement) selectedElement).getStep());
                    newPipeline.addStep(newStep);

                } else if (selectedElement instanceof AbstractJobElement) {
                    Pipeline newPipeline = new Pipeline();
                    newJobPlanData.addPipeline(newPipeline);
                    PipelineStep newStep = new PipelineStep();
                    newPipeline.addStep(newStep);
                    AbstractJob newJob = DeepCopy.copy(((AbstractJobElement) selectedElement).getJob());
                    // A job runs alone in a new step, with its next-job link removed.
                    newJob.setNextJob(null);
                    newStep.addFirstJob(newJob);
                }

                // A set, so a failure pipeline named by several elements is collected once.
                Collection<String> failurePipelineNames = new HashSet<>();
                newJobPlanData.getPipelines().stream()
                        .forEach(p -> failurePipelineNames.addAll(p.findAllFailurePipelineNames()));
                // The failure pipelines are added from the current plan, not copied.
                getSelectedJobPlanData().findAllFailurePipelines().stream()
                        .filter(p -> failurePipelineNames.contains(p.getFailureName()))
                        .forEach(p -> newJobPlanData.addPipeline(p));

                // Runs under the stored plan id with the current note and parent job id,
                // forwarding to the running jobs on success.
                if (convertMessagesAndReturn(getJobPlanService().runJobPlan(getSelectedJobPlanId(),
                        newJobPlanData, getRunJobPlanNote(), getParentJobId()))) {
                    FacesUtils.saveFacesMessages();
                    forward(null, "/secured/job/view-running-jobs", true);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Run Job Plan", e);
            }
        }
    }

    /**
     * Exports the saved plan as a zip named after the plan. On failure an error message is added
     * and null returned.
     */
    public StreamedContent getDownloadedJobPlan() {
        try {
            // The export stream is opened when the getter runs. The cast to an intersection type
            // with Serializable makes the supplier lambda serializable.
            InputStream is = getJobPlanService().exportJobPlan(getSelectedJobPlanId());
            return DefaultStreamedContent.builder()
                    .contentType("application/octet-stream")
                    .name(getSelectedJobPlan().getName() + ".zip")
                    .stream((Callbacks.SerializableSupplier & Serializable) () -> is).build();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Download Project", "ERROR: " + e.getMessage());
        }
        return null;
    }

    /**
     * True when the selected element is a job element whose job has a non-blank project.
     */
    public boolean isJobSelected() {
        if (getDiagram() != null
                && getDiagram().getSelectedElement() instanceof AbstractJobElement
                && ((AbstractJobElement) getDiagram().getSelectedElement()).getJob() != null
                && StringUtils.isNotBlank(((AbstractJobElement) getDiagram().getSelectedElement()).getJob().getProjectName())) {

            return true;
        }
        return false;
    }

    /**
     * True when that job element is an orchestration job element.
     */
    public boolean isOrchestrationJobSelected() {
        if (isJobSelected()) {
            return getDiagram().getSelectedElement() instanceof OrchestrationJobElement;
        }
        return false;
    }

    /**
     * True when the selected step's action runs another job plan. The server step check below
     * works the same way for server actions.
     */
    public boolean isJobPlanStepSelected() {
        if (getDiagram() != null
                && getDiagram().getSelectedElement() instanceof PipelineStepElement
                && ((PipelineStepElement) getDiagram().getSelectedElement())
                    .getStep().getAction() instanceof JobPlanExecStepAction) {

            return true;
        }
        return false;
    }

    public boolean isServerStepSelected() {
        if (getDiagram() != null
                && getDiagram().getSelectedElement() instanceof PipelineStepElement
                && ((PipelineStepElement) getDiagram().getSelectedElement())
                    .getStep().getAction() instanceof AbstractServerStepAction) {

            return true;
        }
        return false;
    }

    /**
     * Forwards to the project page on tab 1 for the selected job's project. A validateProject
     * exception is shown as an error and no forward happens. The two redirects below use tab 4 and
     * tab 5 of the same page.
     */
    public void redirectToProjectDetails(ActionEvent event) {
        if (isJobSelected()) {
                AbstractJob job = ((AbstractJobElement) getDiagram().getSelectedElement()).getJob();
            if (job != null && StringUtils.isNotBlank(job.getProjectName())) {
                try {
                    getEnvironmentValidationService().validateProject(job.getProjectName(), false);
                    forward(null, "/secured/administration/project/projectDetail?id="
                            + job.getProjectName() + "&tabIndex=1", true);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    addErrorMessage("Job Plan Edition", "ERROR: " + e.getMessage());
                }
            }
        }
    }

    public void redirectToTargetsDetails(ActionEvent event) {
        if (isJobSelected()) {
            AbstractJob job = ((AbstractJobElement) getDiagram().getSelectedElement()).getJob();
            if (job != null && StringUtils.isNotBlank(job.getProjectName())) {
                try {
                    getEnvironmentValidationService().validateProject(job.getProjectName(), false);
                    forward(null, "/secured/administration/project/projectDetail?id="
                            + job.getProjectName() + "&tabIndex=4", true);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    addErrorMessage("Job Plan Edition", "ERROR: " + e.getMessage());
                }
            }
        }
    }

    public void redirectToPackagesDetails(ActionEvent event) {
        if (isJobSelected()) {
            AbstractJob job = ((AbstractJobElement) getDiagram().getSelectedElement()).getJob();
            if (job != null && StringUtils.isNotBlank(job.getProjectName())) {
                try {
                    getEnvironmentValidationService().validateProject(job.getProjectName(), false);
                    forward(null, "/secured/administration/project/projectDetail?id="
                            + job.getProjectName() + "&tabIndex=5", true);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    addErrorMessage("Job Plan Edition", "ERROR: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The server display name comes from the selected job's target or from the selected server
     * step's action. A blank result skips navigation, and a failing validateServer adds an error
     * message instead.
     */
    public void redirectToServerDetails(ActionEvent event) {
        String serverDisplayname = null;

        if (isJobSelected()) {
            String targetName = AbstractJob.getTargetName(
                    ((AbstractJobElement) getDiagram().getSelectedElement()).getJob()
            );

            if (StringUtils.isNotBlank(targetName)) {
                serverDisplayname = Server.parseDisplayName(targetName);
            }
        }

        if (isServerStepSelected()) {
            serverDisplayname = ((AbstractServerStepAction) ((PipelineStepElement) getDiagram()
                    .getSelectedElement()).getStep().getAction()).getServerName();
        }

        if (StringUtils.isNotEmpty(serverDisplayname)) {
            try {
                getEnvironmentValidationService().validateServer(serverDisplayname, false);
                forward(null, "/secured/administration/server/serverDetail?id="
                        + serverDisplayname, true);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Job Plan Edition", "ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * Forwards to the environment page with the environment and server names parsed from the
     * selected job's target, after validateEnvironment succeeds.
     */
    public void redirectToEnvironmentDetails(ActionEvent event) {
        if (isJobSelected()) {
            String targetName = AbstractJob.getTargetName(
                    ((AbstractJobElement) getDiagram().getSelectedElement()).getJob()
            );

            if (StringUtils.isNotBlank(targetName)) {
                try {
                    getEnvironmentValidationService()
                            .validateEnvironment(Environment.parseName(targetName),
                                    Server.parseDisplayName(targetName), false);

                    forward(null, "/secured/administration/environment/environmentDetail?envName="
                            + Environment.parseName(targetName)
                            + "&srvName=" + Server.parseDisplayName(targetName), true);

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    addErrorMessage("Job Plan Edition", "ERROR: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Opens the details of the plan that a job-plan step runs, looked up by name among the user's
     * own plans, or adds a not-found error.
     */
    public void redirectToJobPlanDetails(ActionEvent event) {
        if (isJobPlanStepSelected()) {
            JobPlanExecStepAction stepAction = (JobPlanExecStepAction) ((PipelineStepElement) getDiagram()
                    .getSelectedElement()).getStep().getAction();

            if (StringUtils.isNotBlank(stepAction.getJobPlanName())) {
                JobPlan myJobPlan = getJobPlanService().findMyPlanByName(stepAction.getJobPlanName());
                if (myJobPlan != null) {
                    forward(null, "/secured/job/job-plan-details.xhtml?id="
                            + myJobPlan.getId(), true);
                } else {
                    addErrorMessage("Job Plan Edition", "ERROR: Job Plan ["
                            + stepAction.getJobPlanName() + "] not found.");
                }
            }
        }
    }

    /**
     * Navigation outcomes with faces-redirect, choosing the admin or the user plan list.
     */
    public String goBack(boolean adminMode) {
        if (adminMode) {
            return "/secured/administration/jobPlan/jobPlanList?faces-redirect=true";
        }
        return "/secured/user/jobPlanList?faces-redirect=true";
    }

    /**
     * Sets the value of artifactsJSON
     *
     * @param artifactsJSON the new value of artifactsJSON
     */
    public void setArtifactsJSON(String artifactsJSON) {
        this.artifactsJSON = artifactsJSON;
    }

    /**
     * Returns the value of artifactsJSON
     *
     * @return the value of artifactsJSON
     */
    public String getArtifactsJSON() {
        return artifactsJSON;
    }

    /**
     * Asks the service for the artifact dependency tree of the current plan and data, and stores
     * it as JSON for the page.
     */
    public void onShowArtifactsDependency(ActionEvent event) {
        setArtifactsJSON(createJSON(getJobPlanService().buildArtifactDependencyTreeView(getSelectedJobPlan(),
                getSelectedJobPlanData())).toString());
    }

    /**
     * Converts a tree node and its children to JSON recursively. Name, title and filled are
     * written only for a named node. Colour is written whenever present.
     */
    private JSONObject createJSON(ViewNode viewNode) {
        JSONObject obj = new JSONObject();
        if (StringUtils.isNotBlank(viewNode.getName())) {
            obj.put("name", viewNode.getName());
            obj.put("title", viewNode.getDescription());
            obj.put("filled", viewNode.isFilled());

            // The root flag marks the node whose name equals the edited plan's name.
            if (getSelectedJobPlan() != null && viewNode.getName().equals(getSelectedJobPlan().getName())) {
                obj.put("root", true);
            }
        }
        if (StringUtils.isNotBlank(viewNode.getColour())) {
            obj.put("colour", viewNode.getColour());
        }

        if (CollectionUtils.isNotEmpty(viewNode.getChildren())) {
            JSONArray array = new JSONArray();
            for (ViewNode child : viewNode.getChildren()) {
                array.put(createJSON(child));
            }
            // Children go under "children" when the node is expanded and under "_children"
            // otherwise. For example, an expanded node A with child B gives
            // {"name":"A",...,"children":[{"name":"B",...}]}.
            if (viewNode.isExpanded()) {
                obj.put("children", array);
            } else {
                obj.put("_children", array);
            }
        }
        return obj;
    }

    /**
     * Puts a transfer object with the plan name and a second diagram of the current data into the
     * session map. The diagram is built with false where the editor uses true.
     */
    public void onPrintDiagram(ActionEvent event) {
        try {
            // Any earlier entry is removed before the new one is put under the same key.
            getSessionMap().remove("Data4JobPlanPrintingBean");
            JobPlanTO item = new JobPlanTO();
            item.setTitle(getSelectedJobPlan().getName());
            item.setDiagram(new JobPlanDiagramManager(getSelectedJobPlanData(), false));
            getSessionMap().put("Data4JobPlanPrintingBean", item);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Print Diagram", e);
            FacesUtils.saveFacesMessages();
        }
    }

    /**
     * Deleting follows the same rule as saving.
     */
    public boolean canDelete() {
        return canSave();
    }

    /**
     * Admin mode removes the plan without checking a result and forwards to the admin list.
     * Otherwise deletePlan's result goes through convertMessagesAndReturn and, when accepted, the
     * messages are saved and the user list opens.
     */
    public void onDeleteJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onDeleteJobPlan");
        }

        try {
            if (BooleanUtils.toBoolean((String) event.getComponent().getAttributes().get("adminMode"))) {
                getJobPlanService().removePlan(getSelectedJobPlan());

                forward(null, "/secured/administration/jobPlan/jobPlanList", true);
            } else {
                if (convertMessagesAndReturn(getJobPlanService().deletePlan(getSelectedJobPlan()))) {
                    FacesUtils.saveFacesMessages();

                    forward(null, "/secured/user/jobPlanList", true);
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Delete Job Plan", e);
        }
    }

    /**
     * Outcome of the previous-jobs page on tab 0.
     */
    public String redirectToPreviousJobs() {
        final StringBuilder path = new StringBuilder();
        path.append("/secured/job/view-previous-jobs?faces-redirect=true");

        // The plan name is URL-encoded and added only when the plan has one. For a plain name such
        // as nightly the outcome ends in "&jobPlanName=nightly&tabIndex=0".
        if (getSelectedJobPlan() != null && StringUtils.isNotBlank(getSelectedJobPlan().getName())) {
            path.append("&" + JOB_PLAN_NAME + "="
                    + URLEncoder.encodeQuietly(getSelectedJobPlan().getName()));
        }
        path.append("&tabIndex=0");

        return path.toString();
    }

    /**
     * Clears earlier choices and loads the plans the user owns as import candidates.
     */
    public void onAddJobPlan(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onAddJobPlan");
        }

        setSelectedJobPlanNames(new ArrayList<>());
        setAvailableJobPlans(getJobPlanService().findMyPlans());
    }

    /**
     * Imports every pipeline of each chosen plan into the current data, in order. The first is
     * anchored on the selected element's pipeline and the failure pipelines directly following it,
     * or appended when nothing is selected. Names that match none of the user's plans are skipped.
     */
    public void onAddSelectedJobPlans(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onAddSelectedJobPlans");
        }

        Pipeline selectedPipeline = null;
        if (CollectionUtils.isNotEmpty(getSelectedJobPlanNames())
                && getSelectedJobPlanData() != null) {

            if (getDiagram().getSelectedElement() instanceof AbstractPipelineElement) {
                selectedPipeline = ((AbstractPipelineElement) getDiagram()
                        .getSelectedElement()).getPipeline();

            } else if (getDiagram().getSelectedElement() instanceof PipelineStepElement) {
                selectedPipeline = ((PipelineStepElement) getDiagram()
                        .getSelectedElement()).getStep().getPipeline();

            } else if (getDiagram().getSelectedElement() instanceof AbstractJobElement) {
                selectedPipeline = ((AbstractJobElement) getDiagram()
                        .getSelectedElement()).getJob().getStep()
                        .getPipeline();
            }

            if (selectedPipeline != null) {
                final int fromIndex = selectedPipeline.getJobPlan()
                        .getPipelines().indexOf(selectedPipeline) + 1;
                final int toIndex = selectedPipeline.getJobPlan()
                        .getPipelines().size();

                for (final Pipeline pipeline : selectedPipeline.getJobPlan()
                        .getPipelines().subList(fromIndex, toIndex)) {

                    if (pipeline.isFailure()) {
                        selectedPipeline = pipeline;
                    } else {
                        break;
                    }
                }
            }

            // Plans are imported in the order their names were chosen.
            for (String jobPlanName : getSelectedJobPlanNames()) {
                JobPlan jobPlan = getJobPlanService().findMyPlanByName(jobPlanName);
                if (jobPlan != null) {
                    JobPlanData jobPlanData = getJobPlanService().fetchJobPlanData(jobPlan, true);
                    if (jobPlanData != null && CollectionUtils.isNotEmpty(jobPlanData.getPipelines())) {
                        for (Pipeline pipeline : jobPlanData.getPipelines()) {
                            // The name is read before adding and compared afterwards. When
                            // addPipeline has changed a failure pipeline's name, the imported
                            // plan's references are renamed from the old name to the new one.
                            String failureName = pipeline.getFailureName();

                            // Each imported pipeline becomes the next anchor, keeping plan and
                            // pipeline order.
                            if (selectedPipeline != null) {
                                getSelectedJobPlanData().addPipeline(selectedPipeline, pipeline);
                                selectedPipeline = pipeline;
                            } else {
                                getSelectedJobPlanData().addPipeline(pipeline);
                            }
                            if (!Strings.CS.equals(failureName, pipeline.getFailureName())) {
                                jobPlanData.renameFailurePipelineRefs(failureName, pipeline.getFailureName());
                            }
                        }
                    }
                }
            }
            resetDiagramModel();
        }
    }

    public List<String> getSelectedJobPlanNames() {
        return selectedJobPlanNames;
    }

    public void setSelectedJobPlanNames(List<String> selectedJobPlanNames) {
        this.selectedJobPlanNames = selectedJobPlanNames;
    }

    private void setAvailableJobPlans(Collection<JobPlan> availableJobPlans) {
        this.availableJobPlans = availableJobPlans;
    }

    private Collection<JobPlan> getAvailableJobPlans() {
        return availableJobPlans;
    }

    /**
     * Names of the candidate plans, leaving out the plan being edited so it cannot be imported
     * into itself.
     */
    public List<String> getAvailableJobPlanNames() {
        final List<String> jobPlanNames = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(getAvailableJobPlans())) {
            for (JobPlan jobPlan : getAvailableJobPlans()) {
                // The edited plan is recognised by an exact, case-sensitive name match.
                if (getSelectedJobPlan() != null
                        && Strings.CS.equals(jobPlan.getName(), getSelectedJobPlan().getName())) {
                    continue;
                }
                jobPlanNames.add(jobPlan.getName());
            }
        }
        return jobPlanNames;
    }

}
