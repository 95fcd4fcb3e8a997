/*
 * Converts a remote command step between its CommandRunStepAction form and the PluginData form
 * edited as dynamic fields for server, command, and success, error and skip strings.
 * convertStepActionToPluginData fills the field template from an action,
 * convertPluginDataToStepAction builds an action from field values, getShortInfo summarises an
 * action as text, and validateAction checks that the named server can be loaded and has a
 * transport plugin. Server choices and the server membership check share one list of display
 * names, fetched from the serverService bean on first use and kept on this instance.
 */
package com.jalvilia.rapiddeploy.plugins.step.command.run;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.CommandRunStepAction;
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

public class CommandRunPipelineStep extends AbstractPipelineStepHandler<CommandRunStepAction>{
	
	/**
	 * Field keys; both conversions compare getFieldKey() against these, so they must match the
	 * keys in the plugin data template.
	 */
	private static final String SKIP_STRING = "skipString";
	private static final String ERROR_STRING = "errorString";
	private static final String SUCCESS_STRING = "successString";
	private static final String COMMAND_AND_ARGS = "commandAndArgs";
	private static final String SERVER_NAME = "serverName";
	
	private static final long serialVersionUID = 7321734765664362909L;
	private static final Log log = LogFactory.getLog(CommandRunPipelineStep.class);
	private static final String PLUGIN_NAME = "Command Run Step";
	private static final String SHORT_NAME = "Command";
	
	/**
	 * Cached server display names; null means not loaded yet, and once filled the list is reused
	 * for the life of this instance.
	 */
	private List<String> serverNames = null;

	@Override
	public String getPluginName() {
		return PLUGIN_NAME +" (v"+ getPluginVersion() +")";
	}

	@Override
	public String getShortName() {
		return SHORT_NAME;
	}

	@Override
	public String getShortInfo(AbstractStepAction stepAction) {
		StringBuilder sb = new StringBuilder(PLUGIN_NAME);
		if (stepAction instanceof CommandRunStepAction) {
			CommandRunStepAction commandRunAction = (CommandRunStepAction)stepAction;
			// For example, command "ls -l" on server "web1" gives "Running command [ls -l] on
			// server [web1]".
			sb.append("\nRunning command ["+ commandRunAction.getCommandAndArgs() +"] on server ["+ commandRunAction.getServerName() +"]");
			
			// Each condition line appears only when its string is non-null; the success string is
			// worded as a failure when it is absent from the output.
			if (commandRunAction.getSkipString()!=null) {
				sb.append("\nSkip if string ["+ commandRunAction.getSkipString() +"] is found.");
			}
			if (commandRunAction.getErrorString()!=null) {
				sb.append("\nFail if string ["+ commandRunAction.getErrorString() +"] is found.");
			}
			if (commandRunAction.getSuccessString()!=null) {
				sb.append("\nFail if string ["+ commandRunAction.getSuccessString() +"] is NOT found.");
			}
		}
		return sb.toString();
	}

	@Override
	public boolean isPluginType(AbstractStepAction stepAction) {
		return stepAction instanceof CommandRunStepAction;
	}

	@Override
	public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
		init();
		
		// init() runs before getPluginData() is read, and fields are set on the result of
		// DeepCopy.copy rather than on getPluginData() directly.
		PluginData pluginData = DeepCopy.copy(getPluginData());
		
		if (pluginData!=null) {
			for (DynamicField dynamicField : pluginData.getFields()) {
				if (dynamicField.getFieldKey().equals(SERVER_NAME)) {
					StringBuilder listOfChoices = new StringBuilder();
					for (String serverName : getServerNames()) {
						listOfChoices.append(serverName).append(",");
					}
					String strListOfChoices = listOfChoices.toString();
					// The trailing comma is cut off: servers "a" and "b" build "a,b,", and
					// substring up to the last comma gives "a,b"; with no servers the string is
					// empty and the template's choices are left unchanged.
					if (!strListOfChoices.isEmpty()) {
						dynamicField.setListOfChoices(strListOfChoices.substring(0, strListOfChoices.lastIndexOf(",")));
					}
				}
				
				if (stepAction instanceof CommandRunStepAction) {
					CommandRunStepAction commandRunStepAction = (CommandRunStepAction) stepAction;
					// A stored server that is not among the loaded names is not copied, so the
					// field keeps the template's value; the other fields are copied whenever the
					// action's value is non-null, even if blank.
					if (dynamicField.getFieldKey().equals(SERVER_NAME) && StringUtils.isNotBlank(commandRunStepAction.getServerName())
							&& getServerNames().contains(commandRunStepAction.getServerName())) {
						dynamicField.setFieldValue(commandRunStepAction.getServerName());
					}else if (dynamicField.getFieldKey().equals(COMMAND_AND_ARGS) && commandRunStepAction.getCommandAndArgs()!=null) {
						dynamicField.setFieldValue(commandRunStepAction.getCommandAndArgs().toString());
					}else if (dynamicField.getFieldKey().equals(SUCCESS_STRING) && commandRunStepAction.getSuccessString()!=null) {
						dynamicField.setFieldValue(commandRunStepAction.getSuccessString().toString());
					}else if (dynamicField.getFieldKey().equals(ERROR_STRING) && commandRunStepAction.getErrorString()!=null ) {
						dynamicField.setFieldValue(commandRunStepAction.getErrorString().toString());
					}else if (dynamicField.getFieldKey().equals(SKIP_STRING) && commandRunStepAction.getSkipString()!=null ) {
						dynamicField.setFieldValue(commandRunStepAction.getSkipString().toString());
					}
				}
			}
		}
		return pluginData;
	}

	@Override
	public AbstractStepAction  convertPluginDataToStepAction(PluginData pluginData) {
		// Starts from a new action, so unmatched keys and blank values leave its fields unset, and
		// a null pluginData returns an empty action.
		CommandRunStepAction commandRunStepAction = new CommandRunStepAction();
		if (pluginData!=null) {
			for (DynamicField dynamicField : pluginData.getFields()) {
				
				if (dynamicField.getFieldKey().equals(SERVER_NAME) && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					commandRunStepAction.setServerName(dynamicField.getFieldValue());
				}
				else if (dynamicField.getFieldKey().equals(COMMAND_AND_ARGS)  && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					commandRunStepAction.setCommandAndArgs(dynamicField.getFieldValue());
				}
				else if (dynamicField.getFieldKey().equals(SUCCESS_STRING) && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					commandRunStepAction.setSuccessString(dynamicField.getFieldValue());
				}
				else if (dynamicField.getFieldKey().equals(ERROR_STRING) && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					commandRunStepAction.setErrorString(dynamicField.getFieldValue());
				}
				else if (dynamicField.getFieldKey().equals(SKIP_STRING) && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					commandRunStepAction.setSkipString(dynamicField.getFieldValue());
				}
			}
		}
		
		return commandRunStepAction;
	}

	@Override
	public List<Message> validateAction(AbstractStepAction stepAction) {
		List<Message> msgs = new ArrayList<Message>();
		if (stepAction instanceof CommandRunStepAction) {
			CommandRunStepAction commandRunStepAction = (CommandRunStepAction)stepAction;
			// The server lookup below still runs after this check, so one action can collect more
			// than one message.
			if (StringUtils.isBlank(commandRunStepAction.getServerName())){
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, A remote server is required."));
			}
			
			// Any exception from loading the server or reading its transport handler is logged and
			// turned into an error message carrying the exception text, instead of propagating to
			// the caller.
			try {
				Server server = getServerService().loadServerByDisplayname(commandRunStepAction.getServerName(), true, false);
				IPluginFunction plugin = server.getTransportHandler();
				// A null handler also fails this instanceof test, so a server with no handler gets
				// the same message.
				if (!(plugin instanceof IPluginTransport)) {
					msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Server ["+ server.getDisplayname() +"] has no transport plugin defined."));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, "+ e.getMessage()));
			}
			
		}else {
			msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: ["+ stepAction +"]."));
		}
		return msgs;
	}
	
	private List<String> getServerNames(){
		if (serverNames==null){
			// The list returned by the service is stored as is and used both for the choice list
			// and for the membership check.
			serverNames = getServerService().findAllServerDisplayNames(true);
		}
		return serverNames;
	}
	
	private ServerService getServerService() {
		// The service is looked up from the application context on each call rather than held in a
		// field.
		return AppContext.get().getBean("serverService", ServerService.class);
	}
}
