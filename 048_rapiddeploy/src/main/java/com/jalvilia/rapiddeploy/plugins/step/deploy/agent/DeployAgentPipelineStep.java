/*
 * Converts a deploy-agent pipeline step between its typed DeployAgentStepAction and the generic
 * PluginData field form, and checks that the chosen server can run the step.
 * convertStepActionToPluginData fills a copy of the plugin's field template with the current
 * server names and the action's values. convertPluginDataToStepAction reads the serverName and
 * startAgent fields back into a new action. validateAction loads the named server through
 * ServerService and asks its transport handler whether it can deploy binaries and, when asked,
 * start the agent. Server names are fetched once per instance and shared by these paths.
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
     * Keys matched against DynamicField.getFieldKey() in both conversion directions; a template
     * field with any other key is left untouched.
     */
    private static final String START_AGENT = "startAgent";
    private static final String SERVER_NAME = "serverName";
    private static final String PLUGIN_NAME = "Deploy Agent Step";
    private static final String SHORT_NAME = "Agent";

    /**
     * Display names of all servers, filled by getServerNames on first use and then reused for the
     * life of this handler instance.
     */
    private List<String> allServers;

    private static final long serialVersionUID = 2552404060819155604L;
    private static final Log LOG = LogFactory.getLog(DeployAgentPipelineStep.class);

    @Override
    public String getPluginName() {
        // If getPluginVersion returns "X", the result is "Deploy Agent Step (vX)".
        return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public String getShortInfo(AbstractStepAction stepAction) {
        // For server "web1" with startAgent true this builds "Deploy Agent Step\nServer:
        // web1\nStart Agent: Yes"; any other action type gets only the title.
        StringBuilder str = new StringBuilder("Deploy Agent Step");
        if (stepAction instanceof DeployAgentStepAction) {
            DeployAgentStepAction dpStepAction = (DeployAgentStepAction) stepAction;
            if (StringUtils.isNotBlank(dpStepAction.getServerName())) {
                str.append("\nServer: ").append(dpStepAction.getServerName());
            }
            if (StringUtils.isNotBlank(dpStepAction.getServerName())) {
                str.append("\nStart Agent: ").append(BooleanUtils.toStringYesNo(dpStepAction.isStartAgent()));
            }
        }
        return str.toString();
    }

    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        return stepAction instanceof DeployAgentStepAction;
    }

    @Override
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        // init() runs before getPluginData() is read, and fields are edited on the object returned
        // by DeepCopy.copy, not on getPluginData() itself; a null copy is returned as null.
        init();
        PluginData pluginData = (PluginData) DeepCopy.copy(getPluginData());
        if (pluginData != null) {
            for (DynamicField field : pluginData.getFields()) {
                if (field.getFieldKey().equals(SERVER_NAME)) {
                    // override the current list of choices with latest list of servers
                    StringBuilder listOfChoices = new StringBuilder();
                    // Joins names with commas and no spaces, e.g. ["web1","db1"] becomes
                    // "web1,db1"; an empty list gives an empty string.
                    for (String server : getServerNames()) {
                        if (listOfChoices.length() > 0) {
                            listOfChoices.append(",");
                        }
                        listOfChoices.append(server);
                    }
                    field.setListOfChoices(listOfChoices.toString());
                }

                if (stepAction instanceof DeployAgentStepAction) {
                    DeployAgentStepAction dpStepAction = (DeployAgentStepAction) stepAction;
                    if (field.getFieldKey().equals(SERVER_NAME)) {
                        // The saved server is shown only if it is still among the current names;
                        // otherwise the field keeps the value from the template copy.
                        if (StringUtils.isNotBlank(dpStepAction.getServerName())
                                && getServerNames().contains(dpStepAction.getServerName())) {
                            field.setFieldValue(dpStepAction.getServerName());
                        }
                    }
                    if (field.getFieldKey().equals(START_AGENT)) {
                        // Stored as "true" or "false", which BooleanUtils.toBoolean reads back in
                        // convertPluginDataToStepAction.
                        field.setFieldValue(String.valueOf(dpStepAction.isStartAgent()));
                    }
                }
            }
        }
        return pluginData;
    }

    @Override
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        // A new action is returned every time; null data or absent fields leave its defaults, and
        // if a key appears twice the later field wins.
        DeployAgentStepAction dpStepAction = new DeployAgentStepAction();
        if (pluginData != null) {
            for (DynamicField field : pluginData.getFields()) {
                if (field.getFieldKey().equals(SERVER_NAME)) {
                    dpStepAction.setServerName(field.getFieldValue());
                }
                if (field.getFieldKey().equals(START_AGENT)) {
                    // BooleanUtils.toBoolean treats "true", "yes" and "on" in any case as true,
                    // and null or any other text as false.
                    dpStepAction.setStartAgent(BooleanUtils.toBoolean(field.getFieldValue()));
                }
            }
        }
        return dpStepAction;
    }

    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        List<Message> msgs = new ArrayList<>();

        if (stepAction instanceof DeployAgentStepAction) {
            DeployAgentStepAction dpStepAction = (DeployAgentStepAction) stepAction;
            // check server name is provided
            if (StringUtils.isBlank(dpStepAction.getServerName())) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Remote Server is Required."));
            }

            try {
                // Any exception from the lookup or the transport checks is caught below, logged,
                // and returned as one error message instead of being thrown.
                Server server = getServerService().loadServerByDisplayname(dpStepAction.getServerName(), true, false);
                IPluginFunction plugin = server.getTransportHandler();
                // A null transport handler also fails this instanceof test and ends in the "no
                // transport plugin defined" error.
                if (plugin instanceof IPluginTransport) {
                    IPluginTransport ifs = (IPluginTransport) plugin;
                    // check selected server transport handler supports Agent deployment
                    if (!ifs.canDeployBinaries()) {
                        msgs.add(new Message(Severity.ERROR, PLUGIN_NAME,
                                "ERROR, Server [" + server.getDisplayname()
                                        + "] transport plugin does not support Agent deployment feature."));
                    }

                    if (dpStepAction.isStartAgent()) {
                        if (!ifs.canStartAgent()) {
                            msgs.add(new Message(Severity.ERROR, PLUGIN_NAME,
                                    "ERROR, Server [" + server.getDisplayname()
                                            + "] transport plugin does not support start Agent feature."));
                        }
                    }
                } else {
                    msgs.add(new Message(Severity.ERROR, PLUGIN_NAME,
                            "ERROR, Server [" + server.getDisplayname() + "] has no transport plugin defined."));
                }
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, " + ex.getMessage()));
            }

        } else {
            msgs.add(new Message(Severity.ERROR, PLUGIN_NAME,
                    "ERROR, Invalid step action object: [" + stepAction + "]."));
        }
        return msgs;
    }

    public List<String> getServerNames() {
        // The first call queries ServerService with true; later calls return the same list, so
        // servers added afterwards are not seen by this instance.
        if (allServers == null) {
            allServers = getServerService().findAllServerDisplayNames(true);
        }
        return allServers;
    }

    private ServerService getServerService() {
        // The service is fetched by bean name from the application context on every call rather
        // than kept in a field.
        return AppContext.get().getBean("serverService", ServerService.class);
    }
}
