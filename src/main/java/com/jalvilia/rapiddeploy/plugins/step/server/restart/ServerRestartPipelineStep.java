/*
 * Converts a server-restart step between its step-action object and the editable plugin form,
 * which is a PluginData made of DynamicFields. It also builds a text summary of the step and
 * validates it. convertStepActionToPluginData fills a deep copy of the base handler's template
 * form: the serverName field gets the server display names as its choices, and any values already
 * saved in the action are copied in. convertPluginDataToStepAction reads the fields back into a
 * new action. Server names are fetched from the ServerService bean on first use and cached in
 * serverNames, so one instance never sees servers added after that. validateAction requires a
 * server name, then checks that the server loads and has a transport plugin.
 */
package com.jalvilia.rapiddeploy.plugins.step.server.restart;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.ServerRestartStepAction;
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
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerRestartPipelineStep extends AbstractPipelineStepHandler<ServerRestartStepAction> {

	/**
	 * Form field keys; a value is copied in either direction only when a DynamicField's key equals
	 * one of these exactly.
	 */
	private static final String CHECK_SERVER_UP_TIMEOUT = "checkServerUpTimeout";

	private static final String PORT_NUMBER = "portNumber";

	private static final String SERVER_NAME = "serverName";

	private static final long serialVersionUID = 6513870494226672408L;

	private static final Log log = LogFactory.getLog(ServerRestartPipelineStep.class);

	private static final String PLUGIN_NAME = "Server Restart Step";

	private static final String SHORT_NAME = "Restart";

	/**
	 * Lazily filled by getServerNames; null means not loaded yet, and nothing resets it
	 * afterwards.
	 */
	private List<String> serverNames = null;

	@Override
	public String getPluginName() {
		return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
	}

	@Override
    public String getShortName() {
        return SHORT_NAME;
	}

	@Override
    public String getShortInfo(final AbstractStepAction stepAction) {
		// Each line is added only when its value is set, so a foreign or null action gives just
		// the plugin name. Example: server "web1" and port 8080 give "Server Restart Step\nServer
		// [web1] is going to be restarted.\nChecking for port [8080] to be listening."
		final StringBuilder sb = new StringBuilder(PLUGIN_NAME);

		if (stepAction instanceof ServerRestartStepAction) {
			final ServerRestartStepAction serverRestartAction = (ServerRestartStepAction) stepAction;

			if (StringUtils.isNotBlank(serverRestartAction.getServerName())) {
				sb.append("\nServer [").append(serverRestartAction.getServerName()).append("] is going to be restarted.");
			}

			if (serverRestartAction.getPortNumber() != null) {
				sb.append("\nChecking for port [").append(serverRestartAction.getPortNumber()).append("] to be listening.");
			}

			if (serverRestartAction.getCheckServerUpTimeout() != null) {
				sb.append("\nFailing the job plan if the server is not reached in [").append(serverRestartAction.getCheckServerUpTimeout()).append("] seconds.");
			}
		}

		return sb.toString();
	}

	@Override
	public boolean isPluginType(final AbstractStepAction stepAction) {
		return stepAction instanceof ServerRestartStepAction;
	}

	@Override
	public PluginData convertStepActionToPluginData(final AbstractStepAction stepAction) {
		// init() runs first because the template read on the next line comes from the base
		// handler.
		init();

		// The deep copy is what gets its choices and values set, so the template stays untouched
		// for later calls.
		final PluginData pluginData = DeepCopy.copy(getPluginData());

		if (pluginData != null) {

			for (final DynamicField dynamicField : pluginData.getFields()) {

				if (dynamicField.getFieldKey().equals(SERVER_NAME)) {
					// Choices are filled even when stepAction is not a ServerRestartStepAction, so
					// a blank form still offers every server.
					final StringBuilder listOfChoices = new StringBuilder();

					// Names are joined with a trailing comma, and the last comma is cut off below;
					// ["a","b"] becomes "a,b," and then "a,b". With no servers the string is empty
					// and the template's choices are kept.
					for (final String serverName : getServerNames()) {
						listOfChoices.append(serverName).append(",");
					}

					final String strListOfChoices = listOfChoices.toString();

					if (!strListOfChoices.isEmpty()) {
						dynamicField.setListOfChoices(strListOfChoices.substring(0, strListOfChoices.lastIndexOf(",")));
					}
				}

				if (stepAction instanceof ServerRestartStepAction) {
					final ServerRestartStepAction serverRestartStepAction = (ServerRestartStepAction) stepAction;

					// A saved server name is shown only if it is still among the current display
					// names; otherwise the field keeps its template value.
					if (dynamicField.getFieldKey().equals(SERVER_NAME) && StringUtils.isNotBlank(serverRestartStepAction.getServerName()) && getServerNames().contains(serverRestartStepAction.getServerName())) {
						dynamicField.setFieldValue(serverRestartStepAction.getServerName());
					} else if (dynamicField.getFieldKey().equals(PORT_NUMBER) && serverRestartStepAction.getPortNumber() != null) {
						dynamicField.setFieldValue(serverRestartStepAction.getPortNumber().toString());
					} else if (dynamicField.getFieldKey().equals(CHECK_SERVER_UP_TIMEOUT) && serverRestartStepAction.getCheckServerUpTimeout() != null) {
						dynamicField.setFieldValue(String.valueOf(serverRestartStepAction.getCheckServerUpTimeout().toString()));
					}
				}
			}
		}

		return pluginData;
	}

	@Override
	public AbstractStepAction convertPluginDataToStepAction(final PluginData pluginData) {
		final ServerRestartStepAction serverRestartStepAction = new ServerRestartStepAction();

		if (pluginData != null) {

			for (final DynamicField dynamicField : pluginData.getFields()) {

				// Blank server name and port fields leave those properties unset on the new
				// action.
				if (dynamicField.getFieldKey().equals(SERVER_NAME) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
					serverRestartStepAction.setServerName(dynamicField.getFieldValue());
				} else if (dynamicField.getFieldKey().equals(PORT_NUMBER) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
					// NumberUtils.toInt returns 0 for text it cannot parse, so "80a" becomes port
					// 0.
					serverRestartStepAction.setPortNumber(NumberUtils.toInt(dynamicField.getFieldValue()));
				} else if (dynamicField.getFieldKey().equals(CHECK_SERVER_UP_TIMEOUT)) {
					// The timeout has no blank check, so a blank or unparseable value is stored as
					// 0.
					serverRestartStepAction.setCheckServerUpTimeout(NumberUtils.toInt(dynamicField.getFieldValue()));
				}

			}
		}

		return serverRestartStepAction;
	}

	@Override
	public List<Message> validateAction(final AbstractStepAction stepAction) {
		final List<Message> msgs = new ArrayList<Message>();

		if (stepAction instanceof ServerRestartStepAction) {
			final ServerRestartStepAction sererRestartStepAction = (ServerRestartStepAction) stepAction;

			// ----- VALIDATIONS START ---
			if (StringUtils.isBlank(sererRestartStepAction.getServerName())) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, A remote server is required."));
			}

			// The lookup also runs when the name is blank, so that case can produce a second error
			// carrying the exception's message.
			try {
				final Server server = getServerService().loadServerByDisplayname(sererRestartStepAction.getServerName(), true, false);

				final IPluginFunction plugin = server.getTransportHandler();
				// A handler that is null or not an IPluginTransport counts as no transport.
				if (!(plugin instanceof IPluginTransport)) {
					msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Server [" + server.getDisplayname() + "] has no transport plugin defined."));
				}
			} catch (final Exception e) {
				// Any exception from the lookup or the check is logged and returned as an error
				// message instead of being thrown.
				log.error(e.getMessage(), e);
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, " + e.getMessage()));
			}

			// ----- VALIDATIONS END ---
		} else {
			// A null or foreign action produces this one error and no other checks.
			msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: [" + stepAction + "]."));
		}

		return msgs;
	}

	private List<String> getServerNames() {
		if (serverNames == null) {
			serverNames = getServerService().findAllServerDisplayNames(true);
		}

		return serverNames;
	}

	private ServerService getServerService() {
		// The bean is fetched from the Spring context on each call rather than being kept in a
		// field.
		return AppContext.get().getBean("serverService", ServerService.class);
	}
}
