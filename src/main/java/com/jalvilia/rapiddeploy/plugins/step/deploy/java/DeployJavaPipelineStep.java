/*
 * Connects the Deploy Java pipeline step to the plugin form and the server registry, handling a
 * single serverName field. convertStepActionToPluginData copies the plugin's field template,
 * offers every known server display name as a choice and preselects the action's server.
 * convertPluginDataToStepAction reads that field back into a DeployJavaStepAction. validateAction
 * requires a server name and asks the server's transport plugin whether it can deploy binaries.
 * Server names are fetched once through ServerService from the Spring context and then cached in
 * this instance.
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
    private static final String SERVER_NAME = "serverName";
    private static final String PLUGIN_NAME = "Deploy Java Step";
    private static final String SHORT_NAME = "Java";
    /**
     * Holds the display names of all servers, filled on the first getServerNames call and not
     * refreshed afterwards, so servers added later are not offered by this instance.
     */
    private List<String> allServers;
    private static final long serialVersionUID = 2552404060819155604L;
    private static final Log log = LogFactory.getLog(DeployJavaPipelineStep.class);

    /** Plugin name including its version */
    @Override
    public String getPluginName() {
        // For a plugin version of 2.0 this gives "Deploy Java Step (v2.0)".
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
        // The server line is appended only for a DeployJavaStepAction with a non-blank server
        // name; otherwise just the step title is returned.
        StringBuilder sb = new StringBuilder("Deploy Java Step");
        if (stepAction instanceof DeployJavaStepAction) {
            DeployJavaStepAction s = (DeployJavaStepAction) stepAction;
            if (StringUtils.isNotBlank(s.getServerName())) {
                sb.append("\nServer: ").append(s.getServerName());
            }
        }
        return sb.toString();
    }

    /** Whether the given step action belongs to this plugin */
    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        return (stepAction instanceof DeployJavaStepAction);
    }

    /** Given stepAction object, convert it to pluginData with loaded values */
    @Override
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        init();

        // init() is called before getPluginData() is read, and the server choices and value are
        // written to the DeepCopy result rather than to the object getPluginData() returns.
        PluginData p = DeepCopy.copy(getPluginData());
        if (p != null) {
            for (DynamicField f : p.getFields()) {
                if (f.getFieldKey().equals(SERVER_NAME)) {
                    StringBuilder sb = new StringBuilder();
                    // Names are comma-joined, so [app1, app2] becomes "app1,app2"; an empty server
                    // list gives an empty string.
                    for (String s : getServerNames()) {
                        if (sb.length() > 0) sb.append(",");
                        sb.append(s);
                    }
                    f.setListOfChoices(sb.toString());
                }

                if (stepAction instanceof DeployJavaStepAction) {
                    DeployJavaStepAction s = (DeployJavaStepAction) stepAction;
                    if (f.getFieldKey().equals(SERVER_NAME)) {
                        // The action's server is preselected only when it is still among the known
                        // names; otherwise the template's value stays.
                        if (StringUtils.isNotBlank(s.getServerName()) && getServerNames().contains(s.getServerName())) {
                            f.setFieldValue(s.getServerName());
                        }
                    }
                }
            }
        }
        return p;
    }

    /** Given a pluginData object, convert to stepAction object */
    @Override
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        DeployJavaStepAction deployJavaStepAction = new DeployJavaStepAction();

        // A null pluginData yields a DeployJavaStepAction with no server name.
        if (pluginData != null) {
            for (DynamicField f : pluginData.getFields()) {
                if (f.getFieldKey().equals(SERVER_NAME)) {
                    deployJavaStepAction.setServerName(f.getFieldValue());
                }
            }
        }
        return deployJavaStepAction;
    }

    /** Validate step action */
    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        List<Message> msgs = new ArrayList<>();

        if (stepAction instanceof DeployJavaStepAction) {
            DeployJavaStepAction s = (DeployJavaStepAction) stepAction;
            if (StringUtils.isBlank(s.getServerName())) {
                msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Remote Server is Required."));
            }

            //deploy java has some limitations, so we validate them here.
            try {
                // Exceptions from the lookup or the capability check are caught, logged and
                // returned as an error message with the exception's text.
                Server server = getServerService().loadServerByDisplayname(s.getServerName(), true, false);
                IPluginFunction plugin = server.getTransportHandler();
                if (plugin instanceof IPluginTransport) {
                    IPluginTransport t = (IPluginTransport) plugin;
                    if (!t.canDeployBinaries()) {
                        msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Server [" + server.getDisplayname() + "] transport plugin does not support Java deployment feature."));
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
            // Only the first call queries ServerService; later calls return the same cached list.
            allServers = getServerService().findAllServerDisplayNames(true);
        }
        return allServers;
    }

    private ServerService getServerService() {
        // The service is looked up by bean name on each call rather than stored.
        return AppContext.get().getBean("serverService", ServerService.class);
    }
}
