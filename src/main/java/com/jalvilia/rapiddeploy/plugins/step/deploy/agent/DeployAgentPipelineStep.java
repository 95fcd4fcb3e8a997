/*
 * Connects the Deploy Agent pipeline step to the plugin form and the server registry.
 * convertStepActionToPluginData fills a copy of the plugin's field template with the known server
 * display names and the action's saved values. convertPluginDataToStepAction reads the submitted
 * fields back into a DeployAgentStepAction. validateAction checks that the chosen server's
 * transport can deploy binaries and, when startAgent is set, start the agent. Server names come
 * from ServerService, fetched from the Spring context, and are cached per handler instance after
 * the first lookup.
 */
package com.jalvilia.rapiddeploy.plugins.step.deploy.agent;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployAgentStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractPipelineStepHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployAgentPipelineStep extends AbstractPipelineStepHandler<DeployAgentStepAction> {

    /**
     * These keys are matched against DynamicField.getFieldKey() in both conversion directions, and
     * fields with any other key are ignored.
     */
    private static final String START_AGENT = "startAgent";
    private static final String SERVER_NAME = "serverName";
    private static final String PLUGIN_NAME = "Deploy Agent Step";
    private static final String SHORT_NAME = "Agent";
    /**
     * Holds the display names of all servers, loaded lazily by getServerNames and kept for the
     * life of this instance, so servers added afterwards are not seen by it.
     */
    private List<String> allServers;
    private static final long serialVersionUID = 2552404060819155604L;
    private static final Log log = LogFactory.getLog(DeployAgentPipelineStep.class);

    /** Plugin name including its version */
    @Override
    public String getPluginName() {
        // For a plugin version of 1.2 this gives "Deploy Agent Step (v1.2)".
        return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
    }

    /** Plugin short name */
    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    /** Short summary of the step action */
    @Override
    public String getShortInfo(AbstractStepAction stepAction) {
        // Extra lines follow the plugin name only for a DeployAgentStepAction; any other action,
        // or null, yields the bare plugin name.
        StringBuilder sb = new StringBuilder(PLUGIN_NAME);
        if (stepAction instanceof DeployAgentStepAction) {
            DeployAgentStepAction s = (DeployAgentStepAction) stepAction;
            if (StringUtils.isNotBlank(s.getServerName())) {
                sb.append("\nServer: ").append(s.getServerName());
            }
            if (StringUtils.isNotBlank(s.getServerName())) {
                sb.append("\nStart Agent: ").append(BooleanUtils.toStringYesNo(s.isStartAgent()));
            }
        }
        return sb.toString();
    }

    /** Whether the given step action belongs to this plugin */
    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        return (stepAction instanceof DeployAgentStepAction);
    }

    /** Given stepAction object, convert it to pluginData with loaded values */
    @Override
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        // init() is called before getPluginData() is read, and the field edits below are made on
        // the DeepCopy result rather than on the object getPluginData() returns.
        init();

        PluginData p = DeepCopy.copy(getPluginData());
        if (p != null) {
            for (DynamicField f : p.getFields()) {
                if (f.getFieldKey().equals(SERVER_NAME)) {
                    StringBuilder sb = new StringBuilder();
                    // Joins the cached names with commas, so [web1, db1] becomes "web1,db1"; with
                    // no servers the list of choices is an empty string.
                    for (String s : getServerNames()) {
                        if (sb.length() > 0) sb.append(",");
                        sb.append(s);
                    }
                    f.setListOfChoices(sb.toString());
                }

                if (stepAction instanceof DeployAgentStepAction) {
                    DeployAgentStepAction s = (DeployAgentStepAction) stepAction;
                    if (f.getFieldKey().equals(SERVER_NAME)) {
                        // The saved server is shown only if it still appears in the choice list; a
                        // renamed or removed server leaves the template's value in place.
                        if (StringUtils.isNotBlank(s.getServerName()) && getServerNames().contains(s.getServerName())) {
                            f.setFieldValue(s.getServerName());
                        }
                    }
                    if (f.getFieldKey().equals(START_AGENT)) {
                        // Stored as the text "true" or "false", which BooleanUtils.toBoolean reads
                        // back in convertPluginDataToStepAction.
                        f.setFieldValue(String.valueOf(s.isStartAgent()));
                    }
                }
            }
        }
        return p;
    }

    /** Given a pluginData object, convert to stepAction object */
    @Override
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        DeployAgentStepAction deployAgentStepAction = new DeployAgentStepAction();

        // A null pluginData yields an action with no server name and startAgent left at the
        // action's default.
        if (pluginData != null) {
            for (DynamicField f : pluginData.getFields()) {
                if (f.getFieldKey().equals(SERVER_NAME)) {
                    deployAgentStepAction.setServerName(f.getFieldValue());
                }
                if (f.getFieldKey().equals(START_AGENT)) {
                    // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" in any
                    // case, and gives false for null or any other text.
                    deployAgentStepAction.setStartAgent(BooleanUtils.toBoolean(f.getFieldValue()));
                }
            }
        }
        return deployAgentStepAction;
    }

    /** Validate step action */
    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        List<Message> msgs = new ArrayList<>();

        if (stepAction instanceof DeployAgentStepAction) {
            DeployAgentStepAction deployAgentStepAction = (DeployAgentStepAction) stepAction;
            if (StringUtils.isBlank(deployAgentStepAction.getServerName())) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Remote Server is Required."));
            }

            //Deploy agent has some limitations, so we validate them here.
            try {
                // Exceptions from the lookup or the checks below are caught, logged and returned
                // as an error message carrying the exception's text.
                Server server = getServerService().loadServerByDisplayname(deployAgentStepAction.getServerName(), true, false);
                IPluginFunction plugin = server.getTransportHandler();
                if (plugin instanceof IPluginTransport) {
                    IPluginTransport t = (IPluginTransport) plugin;
                    if (!t.canDeployBinaries()) {
                        msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Server [" + server.getDisplayname() + "] transport plugin does not support Agent deployment feature."));
                    }
                    // The start capability is checked only when the action asks for the agent to
                    // be started.
                    if (deployAgentStepAction.isStartAgent()) {
                        if (!t.canStartAgent()) {
                            msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Server [" + server.getDisplayname() + "] transport plugin does not support start Agent feature."));
                        }
                    }
                } else {
                    // Reached when the transport handler is not an IPluginTransport, which
                    // includes a null handler.
                    msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Server [" + server.getDisplayname() + "] has no transport plugin defined."));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, " + e.getMessage()));
            }
        } else {
            // Also reached for a null stepAction, which appears in the message as [null].
            msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: [" + stepAction + "]."));
        }
        return msgs;
    }

    public List<String> getServerNames() {
        if (allServers == null) {
            // Only the first call queries ServerService; later calls return the same list object.
            allServers = getServerService().findAllServerDisplayNames(true);
        }
        return allServers;
    }

    private ServerService getServerService() {
        // The service is looked up by bean name on every call rather than held in a field.
        return AppContext.get().getBean("serverService", ServerService.class);
    }
}
