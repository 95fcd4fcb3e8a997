/*
 * Adapts a registered task class into a pipeline-step plugin that edits TaskStepAction objects
 * through generated form fields. A subclass names the task class, and getTaskMetaData looks that
 * name up in the task registry on every call. Parameter names, types, defaults and optional flags
 * all come from that metadata. Stored parameters are converted into DynamicField entries, and
 * edited fields are converted back into an MvTask with missing required parameters filled in.
 * Names containing password or secret become masked fields and are left out of summaries.
 */
package com.jalvilia.rapiddeploy.service.plugin.step;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.TaskStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTaskPipelineStep extends AbstractPipelineStepHandler<TaskStepAction>  {

    private static final Log log = LogFactory.getLog(AbstractTaskPipelineStep.class);

    private static final long serialVersionUID = 2140331168266774069L;

    private static final String PLUGIN_NAME = "Task Step [{0}]";

    /**
     * Fully qualified class name, matched against registry entries and stored step actions; the
     * text after its last dot also serves as a fallback title.
     */
    protected abstract String getTaskClassName();

    @Override
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        PluginData pluginData = new PluginData();

        // Stays null for any action that is not a TaskStepAction, and then fields are built
        // without values.
        MvTask taskParams = null;
        if(stepAction instanceof TaskStepAction){
            taskParams = ((TaskStepAction)stepAction).getTask();
        }

        // getTaskMetaData throws RapidDeployException when no registry entry matches, so an
        // unknown task fails here instead of producing empty data.
        Task taskMeta = getTaskMetaData();
        if(taskMeta != null) {
            // Keeps the text after the last dot, e.g. com.acme.CopyTask gives CopyTask. A name
            // without a dot is kept whole, since lastIndexOf returns -1 and the substring starts
            // at 0.
            pluginData.setName(taskMeta.getClassname().substring(taskMeta.getClassname().lastIndexOf(".") + 1));
            pluginData.setDisplayName(taskMeta.getDefaultName());
            pluginData.setVersion(getPluginVersion());
            pluginData.setPanelTitle(getPluginTitle());

            pluginData.setFields(new ArrayList<>());

            if (taskMeta.getParameters() != null && CollectionUtils.isNotEmpty(taskMeta.getParameters().getParameter())) {
                for (Parameter parameter : taskMeta.getParameters().getParameter()) {
                    // Parameters listed by getHiddenParameterNames get no form field.
                    if (skipParameter(parameter)) {
                        continue;
                    }
                    DynamicField field = new DynamicField();
                    field.setHeaderTitle("Step Settings");
                    field.setLabel(StringUtils.attributeToText(parameter.getName()));
                    field.setFieldKey(parameter.getName());
                    field.setToolTipText(parameter.getToolTipText());
                    field.setHelpText(parameter.getToolTipText());

                    if (taskParams != null) {
                        try {
                            // Takes the first stored parameter with the same name. If nothing
                            // matches, or the match's value is null (map then yields an empty
                            // Optional), get throws NoSuchElementException and the metadata
                            // default is used.
                            field.setFieldValue(taskParams.getParameter().stream()
                                    .filter(param -> param.getName().equals(parameter.getName()))
                                    .findFirst()
                                    .map(param -> param.getValue()).get());
                        }
                        catch (NoSuchElementException e) {
                            field.setFieldValue(parameter.getDefaultValue());
                        }
                        catch (Exception e) {
                            log.error(e.getMessage(), e);
                            field.setFieldValue(parameter.getDefaultValue());
                        }
                    }

                    // The type tests run in this order. A java.lang.Boolean parameter named
                    // adminPassword therefore becomes a checkbox, not a secret field; only
                    // parameters reaching the fourth test are masked.
                    if (parameter.getType().equals(Boolean.class.getName())) {
                        field.setType(DynamicField.Type.CHECKONE);
                    }
                    else if (parameter.getType().equals(List.class.getName())) {
                        field.setStyle("width: 90%;");
                        field.setType(DynamicField.Type.SELECTONE);
                        field.setListOfChoices(parameter.getAllowedValues());
                    }
                    else if (parameter.getType().contains("TextArea")) {
                        field.setStyle("width: 95%;");
                        field.setType(DynamicField.Type.TEXTAREA);
                    }
                    else if (isSensitiveParameterName(parameter.getName())) {
                        field.setStyle("width: 95%;");
                        field.setType(DynamicField.Type.SECRET);
                    }
                    else {
                        field.setType(DynamicField.Type.TEXT);
                        field.setStyle("width: 95%;");
                    }
                    pluginData.getFields().add(field);
                }
            }
        }

        return pluginData;
    }

    private boolean isSensitiveParameterName(String name) {
        if (name == null) {
            return false;
        }
        // Case-insensitive substring match: dbPassword lowers to dbpassword and matches; null
        // never matches.
        String lowerName = name.toLowerCase();
        return lowerName.contains("password") || lowerName.contains("secret");
    }

    /**
     * @return true to skip, false to include parameter
     */
    private boolean skipParameter(Parameter parameter){
        // An override returning null or an empty collection disables hiding.
        if(CollectionUtils.isNotEmpty(getHiddenParameterNames())){
            return getHiddenParameterNames().contains(parameter.getName());
        }
        return false;
    }

    /**
     * Subclasses can override this to change the hidden set. Hidden parameters that are not
     * optional are still added with their defaults by convertPluginDataToStepAction.
     */
    protected Collection<String> getHiddenParameterNames(){
        return Arrays.asList("skipOnFailure", "outputParameter");
    }

    @Override
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        TaskStepAction taskStepAction = new TaskStepAction();

        // Missing registry metadata throws here before any field is read.
        Task taskMeta = getTaskMetaData();
        MvTask taskParams = new MvTask();
        taskParams.setCategory(taskMeta.getCategory());
        taskParams.setClazz(taskMeta.getClassname());
        taskParams.setName(taskMeta.getDefaultName());

        // Keys of the submitted fields, used below to find required parameters the form did not
        // supply.
        Collection<String> fieldNames = new HashSet<>();
        if (pluginData != null && CollectionUtils.isNotEmpty(pluginData.getFields())) {
            // Each field becomes one parameter, in field order; duplicate keys produce duplicate
            // parameters.
            for (DynamicField field : pluginData.getFields()) {
                fieldNames.add(field.getFieldKey());

                MvParam param = new MvParam();
                param.setName(field.getFieldKey());
                param.setValue(field.getFieldValue());
                taskParams.getParameter().add(param);
            }
        }

        if(taskMeta.getParameters() != null && CollectionUtils.isNotEmpty(taskMeta.getParameters().getParameter())) {
            for (Parameter parameter : taskMeta.getParameters().getParameter()) {
                // BooleanUtils.toBoolean treats a null optional flag as false, so such a parameter
                // counts as required. For example, a required skipOnFailure, hidden from the form,
                // is appended here with its default value.
                if(!BooleanUtils.toBoolean(parameter.getOptional()) && !fieldNames.contains(parameter.getName())) {
                    MvParam param = new MvParam();
                    param.setName(parameter.getName());
                    param.setValue(parameter.getDefaultValue());
                    taskParams.getParameter().add(param);
                }
            }
        }

        taskStepAction.setTask(taskParams);
        return taskStepAction;
    }

    @Override
    public String getShortInfo(AbstractStepAction stepAction) {
        StringBuilder sb = new StringBuilder();
        // The title comes first, then one label: value line per stored parameter, skipping
        // sensitive names. For example, parameters host and dbPassword yield the title plus one
        // line for host, labelled via attributeToText.
        sb.append(getPluginTitle()).append("\n");

        if(stepAction instanceof TaskStepAction) {
            TaskStepAction taskStepAction = (TaskStepAction) stepAction;
            if(taskStepAction.getTask() != null && CollectionUtils.isNotEmpty(taskStepAction.getTask().getParameter()) ){
                taskStepAction.getTask().getParameter().stream()
                        .filter(param -> !isSensitiveParameterName(param.getName()))
                        .forEach(param -> sb.append(StringUtils.attributeToText(param.getName())).append(": ").append(param.getValue()).append("\n"));
            }
        }

        return sb.toString();
    }

    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        if(stepAction instanceof TaskStepAction) {
            TaskStepAction taskStepAction = (TaskStepAction) stepAction;
            // Matches on exact class-name equality, so step classes bound to different task
            // classes never claim each other's steps.
            return taskStepAction.getTask() != null && taskStepAction.getTask().getClazz().equals(getTaskClassName());
        }
        return false;
    }

    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        List<Message> msgs = new ArrayList<>();

        if(stepAction instanceof TaskStepAction) {
            TaskStepAction taskStepAction = (TaskStepAction) stepAction;
            if(taskStepAction.getTask() != null) {
                try {
                    // Any exception from loading the task class or from the metadata lookup is
                    // caught below and becomes a single ERROR message.
                    ReflectionUtils.getClassWithName(getTaskMetaData().getClassname());

                    if (getTaskMetaData().getParameters() != null && CollectionUtils.isNotEmpty(getTaskMetaData().getParameters().getParameter())) {
                        getTaskMetaData().getParameters().getParameter().stream()
                                .filter(parameter -> !BooleanUtils.toBoolean(parameter.getOptional()))
                                .forEach(parameter -> {
                                            // A required parameter is reported only when the step
                                            // stores at least one parameter and none has that
                                            // name; a step with an empty parameter list passes
                                            // this check.
                                            if (CollectionUtils.isNotEmpty(taskStepAction.getTask().getParameter()) && (
                                                    taskStepAction.getTask().getParameter().stream().filter(
                                                            param -> param.getName().equals(parameter.getName())).count() == 0 )
                                            ) {
                                                    msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, Task parameter [" + StringUtils.attributeToText(parameter.getName()) + "] is required!."));
                                            }
                                        }
                                );
                    }
                }
                catch (Exception e){
                    msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, " + e.getMessage()));
                }
            }
            else{
                msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, Task parameter is EMPTY!."));
            }
        }
        else{
            msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, Invalid step action object: [" + stepAction + "]."));
        }
        return msgs;
    }

    @Override
    public String getPluginName() {
        // E.g. default name Copy Files and version 5.2.0 give Task Step [Copy Files] (v5.2.0).
        return getPluginTitle() + " (v" + getPluginVersion() + ")";
    }

    private String getPluginTitle(){
        try {
            // MessageFormat fills {0} in PLUGIN_NAME with the task's default name.
            return MessageFormat.format(PLUGIN_NAME, getTaskMetaData().getDefaultName());
        }
        catch (Exception e){
            // If the metadata lookup fails, the title falls back to the short class name, or to a
            // fixed text when no class name is set, so callers get a string rather than an
            // exception.
            log.warn(e.getMessage());
            if(getTaskClassName() != null){
                return MessageFormat.format(PLUGIN_NAME, getTaskClassName().substring(getTaskClassName().lastIndexOf(".") + 1));
            }
            return "Invalid Task Plugin";
        }
    }

    private Task getTaskMetaData() {
        try {
            // The registry is scanned on every call with no caching, so methods that call this
            // several times repeat the search.
            return Tasks.getTaskRegistry().getTask().stream()
                    .filter(t -> t.getClassname().equals(getTaskClassName()))
                    .findFirst().get();
        }
        catch (NoSuchElementException e){
            // An unregistered class name becomes a RapidDeployException that names it; any other
            // failure is wrapped with its original message and cause.
            throw new RapidDeployException("No task metadata for class [" + getTaskClassName() + "]");
        }
        catch (Exception e){
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

}
