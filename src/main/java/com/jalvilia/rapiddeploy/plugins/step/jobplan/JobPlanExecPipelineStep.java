/*
 * Adapts a step that runs another job plan between its JobPlanExecStepAction and the generic
 * PluginData fields used for editing. Both conversions resolve plan names through getJobPlansMap,
 * a name-to-id map built once from JobPlanService.findMyPlans and cached per instance.
 * validateAction instead checks the chosen name against a fresh findMyPlans result, rejecting
 * missing or duplicated names, and on success writes the plan id into the action it was given.
 */
package com.jalvilia.rapiddeploy.plugins.step.jobplan;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractPipelineStepHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class JobPlanExecPipelineStep extends AbstractPipelineStepHandler<JobPlanExecStepAction> {

    /**
     * Keys shared by both conversions; a field with any other key is skipped.
     */
    private static final String ASYNC_EXECUTION = "asyncExecution";

    private static final String JOB_PLAN_NAME = "jobPlanName";

    private static final String PLUGIN_NAME = "Job Plan Execution Step";

    private static final String SHORT_NAME = "Plan";

    private static final long serialVersionUID = 2552404060819155604L;

    /**
     * Lazily built cache from plan name to id; being a TreeMap, its names come out sorted in the
     * choice list.
     */
    private Map<String, Integer> jobPlansMap;

    @Override
    public String getPluginName() {
        return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public String getShortInfo(AbstractStepAction stepAction) {
        // Returns an empty string for any other action type; for a matching action the title gets
        // an "Async " prefix when async execution is on, plus a plan line if the name is not
        // blank.
        StringBuilder sb = new StringBuilder();
        if (stepAction instanceof JobPlanExecStepAction) {
            JobPlanExecStepAction jobPlanExecStepAction = (JobPlanExecStepAction) stepAction;
            if (jobPlanExecStepAction.isAsyncExecution()) {
                sb.append("Async ").append(PLUGIN_NAME);
            } else {
                sb.append(PLUGIN_NAME);
            }
            if (StringUtils.isNotBlank(jobPlanExecStepAction.getJobPlanName())) {
                sb.append("\nPlan: ").append(jobPlanExecStepAction.getJobPlanName());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        return stepAction instanceof JobPlanExecStepAction;
    }

    @Override
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        init();
        // Fields are set on the object DeepCopy.copy returns; the choice list is the sorted plan
        // names joined by commas, such as "Build,Deploy".
        PluginData pluginData = DeepCopy.copy(getPluginData());
        if (pluginData != null) {
            for (DynamicField dynamicField : pluginData.getFields()) {
                if (dynamicField.getFieldKey().equals(JOB_PLAN_NAME)) {
                    StringBuilder listOfChoices = new StringBuilder();
                    for (String jobPlanName : getJobPlansMap().keySet()) {
                        if (listOfChoices.length() > 0) {
                            listOfChoices.append(",");
                        }
                        listOfChoices.append(jobPlanName);
                    }
                    dynamicField.setListOfChoices(listOfChoices.toString());
                }
                if (stepAction instanceof JobPlanExecStepAction) {
                    JobPlanExecStepAction jobPlanExecStepAction = (JobPlanExecStepAction) stepAction;
                    // A saved plan name is shown only if it still exists in the cached map,
                    // otherwise the field keeps its template value; the async flag is always
                    // written as "true" or "false".
                    if (dynamicField.getFieldKey().equals(JOB_PLAN_NAME) && StringUtils.isNotBlank(jobPlanExecStepAction.getJobPlanName()) && getJobPlansMap().containsKey(jobPlanExecStepAction.getJobPlanName())) {
                        dynamicField.setFieldValue(jobPlanExecStepAction.getJobPlanName());
                    } else if (dynamicField.getFieldKey().equals(ASYNC_EXECUTION)) {
                        dynamicField.setFieldValue(String.valueOf(jobPlanExecStepAction.isAsyncExecution()));
                    }
                }
            }
        }
        return pluginData;
    }

    @Override
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        JobPlanExecStepAction jobPlanExecStepAction = new JobPlanExecStepAction();
        if (pluginData != null) {
            for (DynamicField dynamicField : pluginData.getFields()) {
                // Name and id are set together and only for a name in the map, so with {Build=7}
                // the value "Build" sets id 7; an unknown or blank name leaves both unset, which
                // validateAction reports as a missing plan.
                if (dynamicField.getFieldKey().equals(JOB_PLAN_NAME) && StringUtils.isNotBlank(dynamicField.getFieldValue()) && getJobPlansMap().containsKey(dynamicField.getFieldValue())) {
                    jobPlanExecStepAction.setJobPlanId(getJobPlansMap().get(dynamicField.getFieldValue()));
                    jobPlanExecStepAction.setJobPlanName(dynamicField.getFieldValue());
                } else if (dynamicField.getFieldKey().equals(ASYNC_EXECUTION)) {
                    // BooleanUtils.toBoolean treats null or unrecognized text as false.
                    jobPlanExecStepAction.setAsyncExecution(BooleanUtils.toBoolean(dynamicField.getFieldValue()));
                }
            }
        }
        return jobPlanExecStepAction;
    }

    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        List<Message> msgs = new ArrayList<>();
        if (stepAction instanceof JobPlanExecStepAction) {
            JobPlanExecStepAction jobPlanExecStepAction = (JobPlanExecStepAction) stepAction;
            // A null name also fails the lookup below, so it yields both the required and the
            // not-found errors.
            if (StringUtils.isBlank(jobPlanExecStepAction.getJobPlanName())) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Job Plan is Required."));
            }
            // Scans a fresh findMyPlans result rather than the cached map, since the map keeps
            // only one id per name and would hide duplicates.
            boolean found = false;
            boolean duplicated = false;
            Integer myJobPlanId = null;
            Collection<JobPlan> myJobPlans = getJobPlanService().findMyPlans();
            if (CollectionUtils.isNotEmpty(myJobPlans)) {
                for (JobPlan myJobPlan : myJobPlans) {
                    if (myJobPlan.getName().equals(jobPlanExecStepAction.getJobPlanName())) {
                        if (!found) {
                            found = true;
                            myJobPlanId = myJobPlan.getId();
                        } else {
                            // A second match is enough to reject the name, so the scan stops here.
                            duplicated = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Following sub job plans cannot be found in RapidDeploy ( " + jobPlanExecStepAction.getJobPlanName() + "), Job Plan Execution is not allowed. Make sure all sub job plans are created/imported properly and then save current job plan to synchronize data"));
            } else if (duplicated) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Following sub job plans are duplicated in RapidDeploy ( " + jobPlanExecStepAction.getJobPlanName() + "), Job Plan Execution is not allowed. Edit your job plan and specify correct sub job plan"));
            } else if (myJobPlanId != null) {
                // Side effect: a unique match writes its current id into the action passed in,
                // replacing any id set earlier.
                jobPlanExecStepAction.setJobPlanId(myJobPlanId);
            }
        } else {
            // A null or other action type produces this single error.
            msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: [" + stepAction + "]."));
        }
        return msgs;
    }

    private Map<String, Integer> getJobPlansMap() {
        // Built on first use only; when several plans share a name, put keeps the id of the last
        // one findMyPlans returned.
        if (jobPlansMap == null) {
            jobPlansMap = new TreeMap<>();
            Collection<JobPlan> myJobPlans = getJobPlanService().findMyPlans();
            if (CollectionUtils.isNotEmpty(myJobPlans)) {
                for (JobPlan jobPlan : myJobPlans) {
                    jobPlansMap.put(jobPlan.getName(), jobPlan.getId());
                }
            }
        }
        return jobPlansMap;
    }

    private JobPlanService getJobPlanService() {
        // Looks up the jobPlanService bean on every call.
        return AppContext.get().getBean("jobPlanService", JobPlanService.class);
    }

}
