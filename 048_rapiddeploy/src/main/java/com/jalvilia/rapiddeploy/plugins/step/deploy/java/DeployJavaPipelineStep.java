/*
 * Converts a Java deploy pipeline step between its typed DeployJavaStepAction and the generic
 * PluginData field form, and checks that the chosen server's transport can deploy binaries.
 * convertStepActionToPluginData fills a copy of the plugin's field template with the current
 * server names as choices and the action's server as the value. convertPluginDataToStepAction
 * reads only the serverName field back into a new action. validateAction loads the server by
 * display name through ServerService and inspects its transport handler. Server names are fetched
 * once per instance by getServerNames and reused afterwards.
 */
package com.jalvilia.rapiddeploy.plugins.step.deploy.java;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployJavaStepAction;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployJavaPipelineStep extends AbstractPipelineStepHandler<DeployJavaStepAction> {

    /**
     * Compared with each DynamicField's key in both conversion directions; fields with other keys
     * are left unchanged.
     */
    private static final String SERVER_NAME = "serverName";
    private static final String PLUGIN_NAME = "Deploy Java Step";
    private static final String SHORT_NAME = "Java";

    /**
     * Cached display names, set on the first getServerNames call and kept for the life of this
     * instance.
     */
    private List<String> allServers;

    private static final long serialVersionUID = 2552404060819155604L;
    private static final Log LOG = LogFactory.getLog(DeployJavaPipelineStep.class);

    @Override
    public String getPluginName() {
        // If getPluginVersion returns "X", the result is "Deploy Java Step (vX)".
        return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public String getShortInfo(AbstractStepAction stepAction) {
        // For server "app1" this builds "Deploy Java Step\nServer: app1"; a blank name or another
        // action type gives only the title.
        StringBuilder str = new StringBuilder("Deploy Java Step");
        if (stepAction instanceof DeployJavaStepAction) {
            DeployJavaStepAction dpStepAction = (DeployJavaStepAction) stepAction;
            if (StringUtils.isNotBlank(dpStepAction.getServerName())) {
                str.append("\nServer: ").append(dpStepAction.getServerName());
            }
        }
        return str.toString();
    }

    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        return stepAction instanceof DeployJavaStepAction;
    }

    @Override
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        // init() runs first, and the fields edited below belong to the object returned by
        // DeepCopy.copy, not to getPluginData() directly; a null copy is returned as null.
        init();
        PluginData pluginData = (PluginData) DeepCopy.copy(getPluginData());
        if (pluginData != null) {
            for (DynamicField field : pluginData.getFields()) {
                if (field.getFieldKey().equals(SERVER_NAME)) {
                    // override the current list of choices with latest list of servers
                    StringBuilder listOfChoices = new StringBuilder();
                    // Comma-joined with no spaces: ["app1","app2"] becomes "app1,app2", and no
                    // servers gives "".
                    for (String server : getServerNames()) {
                        if (listOfChoices.length() > 0) {
                            listOfChoices.append(",");
                        }
                        listOfChoices.append(server);
                    }
                    field.setListOfChoices(listOfChoices.toString());
                }

                if (stepAction instanceof DeployJavaStepAction) {
                    DeployJavaStepAction dpStepAction = (DeployJavaStepAction) stepAction;
                    // The value is set only when the saved name is non-blank and still in the
                    // current list; otherwise the template's value stays.
                    if (field.getFieldKey().equals(SERVER_NAME)
                            && StringUtils.isNotBlank(dpStepAction.getServerName())
                            && getServerNames().contains(dpStepAction.getServerName())) {
                        field.setFieldValue(dpStepAction.getServerName());
                    }
                }
            }
        }

        return pluginData;
    }

    @Override
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        // Always a fresh action; null data or no serverName field leaves the server unset, and a
        // repeated key means the last field wins.
        DeployJavaStepAction dpStepAction = new DeployJavaStepAction();
        if (pluginData != null) {
            for (DynamicField field : pluginData.getFields()) {
                if (field.getFieldKey().equals(SERVER_NAME)) {
                    dpStepAction.setServerName(field.getFieldValue());
                }
            }
        }
        return dpStepAction;
    }

    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        List<Message> msgs = new ArrayList<>();

        if (stepAction instanceof DeployJavaStepAction) {
            DeployJavaStepAction dpStepAction = (DeployJavaStepAction) stepAction;
            // check server name is provided
            if (StringUtils.isBlank(dpStepAction.getServerName())) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Remote Server is Required."));
            }

            try {
                // Exceptions from loading the server or querying its transport are caught below,
                // logged, and turned into one error message.
                Server server = getServerService().loadServerByDisplayname(dpStepAction.getServerName(), true, false);
                IPluginFunction plugin = server.getTransportHandler();
                // A null handler fails this test too and yields the "no transport plugin defined"
                // error.
                if (plugin instanceof IPluginTransport ) {
                    IPluginTransport ifs = (IPluginTransport) plugin;
                    // check selected server transport handler supports Java deployment
                    if (!ifs.canDeployBinaries()) {
                        msgs.add(new Message(Severity.ERROR, PLUGIN_NAME,
                                "ERROR, Server [" + server.getDisplayname()
                                        + "] transport plugin does not support Java deployment feature."));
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
        // Filled by ServerService with true on the first call only; later calls return the same
        // list.
        if (allServers == null) {
            allServers = getServerService().findAllServerDisplayNames(true);
        }
        return allServers;
    }

    private ServerService getServerService() {
        // Looked up by bean name from the application context on every call.
        return AppContext.get().getBean("serverService", ServerService.class);
    }
}
