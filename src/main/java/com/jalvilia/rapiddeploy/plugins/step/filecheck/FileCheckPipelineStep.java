/*
 * Adapts a file-check pipeline step between its typed FileCheckStepAction and the generic
 * PluginData form of named DynamicFields used for editing. convertStepActionToPluginData fills a
 * template's fields from an action, including a comma-separated server choice list;
 * convertPluginDataToStepAction rebuilds an action from those fields; validateAction then reports
 * every rule the action breaks. The key constants tie the three methods together, so each key must
 * be spelled the same in all of them. Server names come from the ServerService bean and are cached
 * in allServers after the first lookup.
 */
package com.jalvilia.rapiddeploy.plugins.step.filecheck;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.FileCheckStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractPipelineStepHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class FileCheckPipelineStep extends AbstractPipelineStepHandler<FileCheckStepAction> {

    /**
     * Keys matched against DynamicField.getFieldKey(); a field whose key matches none of them is
     * skipped by both conversions.
     */
    private static final String POLLING_INTERVAL_MODE = "pollingIntervalMode";

    private static final String POLLING_INTERVAL = "pollingInterval";

    private static final String NUMBER_OF_TRIES = "numberOfTries";

    private static final String FULL_PATH = "fullPath";

    private static final String CHECK_CONTENT_CHANGE = "checkContentChange";

    private static final String CHECK_SIZE_CHANGE = "checkSizeChange";

    private static final String CHECK_DATE_CHANGE = "checkDateChange";

    private static final String SERVER_NAME = "serverName";

    /**
     * Serves both as the display name and as the source of every validation Message.
     */
    private static final String PLUGIN_NAME = "File Check Step";

    private static final String SHORT_NAME = "File";

    /**
     * Lazily filled cache of server display names; null means not loaded yet, and getServerNames
     * is the only place that fills it.
     */
    private List<String> allServers;

    private static final long serialVersionUID = 2552404060819155604L;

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
        // Always starts with the plugin name; server and path lines are added only for a
        // FileCheckStepAction with non-blank values, so server srv1 and path /data/x.txt give
        // three lines.
        StringBuilder sb = new StringBuilder();
        sb.append(PLUGIN_NAME);
        if (stepAction instanceof FileCheckStepAction) {
            FileCheckStepAction fileCheckStepAction = (FileCheckStepAction) stepAction;
            if (StringUtils.isNotBlank(fileCheckStepAction.getServerName())) {
                sb.append("\nServer: ").append(fileCheckStepAction.getServerName());
            }
            if (StringUtils.isNotBlank(fileCheckStepAction.getFullPath())) {
                sb.append("\nPath: ").append(fileCheckStepAction.getFullPath());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        return stepAction instanceof FileCheckStepAction;
    }

    @Override
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        init();
        // Fields below are set on the object DeepCopy.copy returns, not on the one getPluginData()
        // hands out; a null result skips all filling and is returned as is.
        PluginData pluginData = DeepCopy.copy(getPluginData());
        if (pluginData != null) {
            for (DynamicField dynamicField : pluginData.getFields()) {
                //convert list of servers
                if (dynamicField.getFieldKey().equals(SERVER_NAME)) {
                    // Joins the cached names with commas and no spaces, so [srv1, srv2] becomes
                    // "srv1,srv2"; an empty list gives an empty string.
                    StringBuilder listOfChoices = new StringBuilder();
                    for (String serverName : getServerNames()) {
                        if (listOfChoices.length() > 0) {
                            listOfChoices.append(",");
                        }
                        listOfChoices.append(serverName);
                    }
                    dynamicField.setListOfChoices(listOfChoices.toString());
                }
                //convert plugin field values
                if (stepAction instanceof FileCheckStepAction) {
                    FileCheckStepAction fileCheckStepAction = (FileCheckStepAction) stepAction;
                    // The boolean flags are always written as "true" or "false", while the other
                    // fields keep their template value when the action's value is null or blank.
                    if (dynamicField.getFieldKey().equals(CHECK_DATE_CHANGE)) {
                        dynamicField.setFieldValue(String.valueOf(fileCheckStepAction.isCheckDateChange()));
                    } else if (dynamicField.getFieldKey().equals(CHECK_SIZE_CHANGE)) {
                        dynamicField.setFieldValue(String.valueOf(fileCheckStepAction.isCheckSizeChange()));
                    } else if (dynamicField.getFieldKey().equals(CHECK_CONTENT_CHANGE)) {
                        dynamicField.setFieldValue(String.valueOf(fileCheckStepAction.isCheckContentChange()));
                    } else if (dynamicField.getFieldKey().equals(SERVER_NAME) && StringUtils.isNotBlank(fileCheckStepAction.getServerName()) && getServerNames().contains(fileCheckStepAction.getServerName())) {
                        dynamicField.setFieldValue(fileCheckStepAction.getServerName());
                    } else if (dynamicField.getFieldKey().equals(FULL_PATH) && StringUtils.isNotBlank(fileCheckStepAction.getFullPath())) {
                        dynamicField.setFieldValue(fileCheckStepAction.getFullPath());
                    } else if (dynamicField.getFieldKey().equals(NUMBER_OF_TRIES) && fileCheckStepAction.getNumberOfTries() != null) {
                        dynamicField.setFieldValue(fileCheckStepAction.getNumberOfTries().toString());
                    } else if (dynamicField.getFieldKey().equals(POLLING_INTERVAL) && fileCheckStepAction.getPollingInterval() != null) {
                        dynamicField.setFieldValue(fileCheckStepAction.getPollingInterval().toString());
                    } else if (dynamicField.getFieldKey().equals(POLLING_INTERVAL_MODE) && StringUtils.isNotBlank(fileCheckStepAction.getPollingIntervalMode())) {
                        dynamicField.setFieldValue(fileCheckStepAction.getPollingIntervalMode());
                    }
                }
            }
        }
        return pluginData;
    }

    @Override
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        // Each matching field overwrites its property; other keys are ignored, and a null
        // pluginData returns an action with only its defaults.
        FileCheckStepAction fileCheckStepAction = new FileCheckStepAction();
        if (pluginData != null) {
            for (DynamicField dynamicField : pluginData.getFields()) {
                if (dynamicField.getFieldKey().equals(CHECK_DATE_CHANGE)) {
                    // BooleanUtils.toBoolean maps null or unrecognized text to false, so a missing
                    // value turns that check off.
                    fileCheckStepAction.setCheckDateChange(BooleanUtils.toBoolean(dynamicField.getFieldValue()));
                } else if (dynamicField.getFieldKey().equals(CHECK_SIZE_CHANGE)) {
                    fileCheckStepAction.setCheckSizeChange(BooleanUtils.toBoolean(dynamicField.getFieldValue()));
                } else if (dynamicField.getFieldKey().equals(CHECK_CONTENT_CHANGE)) {
                    fileCheckStepAction.setCheckContentChange(BooleanUtils.toBoolean(dynamicField.getFieldValue()));
                } else if (dynamicField.getFieldKey().equals(SERVER_NAME)) {
                    fileCheckStepAction.setServerName(dynamicField.getFieldValue());
                } else if (dynamicField.getFieldKey().equals(FULL_PATH)) {
                    fileCheckStepAction.setFullPath(dynamicField.getFieldValue());
                } else if (dynamicField.getFieldKey().equals(NUMBER_OF_TRIES)) {
                    // NumberUtils.toInt returns 0 for null or unparsable text, so "abc" becomes 0,
                    // which validateAction accepts because only negatives are rejected.
                    fileCheckStepAction.setNumberOfTries(NumberUtils.toInt(dynamicField.getFieldValue()));
                } else if (dynamicField.getFieldKey().equals(POLLING_INTERVAL)) {
                    fileCheckStepAction.setPollingInterval(NumberUtils.toInt(dynamicField.getFieldValue()));
                } else if (dynamicField.getFieldKey().equals(POLLING_INTERVAL_MODE)) {
                    fileCheckStepAction.setPollingIntervalMode(dynamicField.getFieldValue());
                }
            }
        }
        return fileCheckStepAction;
    }

    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        // Every rule is checked and each failure is added, so one call can return several errors;
        // an empty list means the action passed.
        List<Message> msgs = new ArrayList<>();
        if (stepAction instanceof FileCheckStepAction) {
            FileCheckStepAction fileCheckStepAction = (FileCheckStepAction) stepAction;
            // At least one of the date, size or content checks must be on.
            if (!fileCheckStepAction.isCheckDateChange() && !fileCheckStepAction.isCheckSizeChange() && !fileCheckStepAction.isCheckContentChange()) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, There is no verification enabled. Select at lest one."));
            }
            if (StringUtils.isBlank(fileCheckStepAction.getServerName())) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Remote Server is Required."));
            }
            if (StringUtils.isBlank(fileCheckStepAction.getFullPath())) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Remote File Path is Required."));
            }
            // Only null or negative values fail, so 0 tries or a 0 interval pass.
            if (fileCheckStepAction.getNumberOfTries() == null || fileCheckStepAction.getNumberOfTries() < 0) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Max number of calls is invalid."));
            }
            if (fileCheckStepAction.getPollingInterval() == null || fileCheckStepAction.getPollingInterval() < 0) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Polling Interval Value is invalid."));
            }
            // The mode must equal one of four lowercase words exactly; "Minutes" or " minutes"
            // fails.
            if (StringUtils.isBlank(fileCheckStepAction.getPollingIntervalMode())
                    || (!fileCheckStepAction.getPollingIntervalMode().equals("seconds") && !fileCheckStepAction.getPollingIntervalMode().equals("minutes") && !fileCheckStepAction.getPollingIntervalMode().equals("hours") && !fileCheckStepAction.getPollingIntervalMode().equals("days"))) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Polling Interval Mode is invalid."));
            }
        } else {
            // A null or other action type produces this single error and no field checks.
            msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: [" + stepAction + "]."));
        }
        return msgs;
    }


    /**
     * The first call loads names from ServerService and keeps them; later calls, including the
     * repeated ones from convertStepActionToPluginData, reuse that list, so servers added
     * afterwards do not appear for this instance.
     */
    public List<String> getServerNames() {
        if (allServers == null) {
            allServers = getServerService().findAllServerDisplayNames(true);
        }
        return allServers;
    }

    private ServerService getServerService() {
        // Looks up the bean named serverService on each call instead of holding a reference.
        return AppContext.get().getBean("serverService", ServerService.class);
    }

}
