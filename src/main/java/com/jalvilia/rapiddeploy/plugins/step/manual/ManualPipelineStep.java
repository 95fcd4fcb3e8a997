/*
 * Converts a ManualStepAction to and from the generic PluginData field form, builds a text summary
 * of it and checks its security group. Group names are read once from the "groupService" bean and
 * kept on the instance. That list supplies the choices of the securityGroup field in
 * convertStepActionToPluginData and is the reference set in validateAction.
 * convertPluginDataToStepAction reverses the field mapping, matching fields by the key constants
 * below.
 */
package com.jalvilia.rapiddeploy.plugins.step.manual;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.ManualStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractPipelineStepHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * ManualPipelineStep handles manual step plugin functionality.
 *
 */

public class ManualPipelineStep extends AbstractPipelineStepHandler<ManualStepAction> {
	/**
	 * Keys compared with DynamicField.getFieldKey(); they must equal the keys in the plugin's
	 * field definitions or the field is silently skipped.
	 */
	private static final String CONTINUE_ON_TIMEOUT = "continueOnTimeout";
	private static final String MANUAL_TIMEOUT = "manualTimeout";
	private static final String NOTIFICATION_MESSAGE = "notificationMessage";
	private static final String SECURITY_GROUP = "securityGroup";
	private static final String CSS_UI_DIAGRAM_MANUAL_STEP = "ui-diagram-pipeline-manual-step";
	/**
	 * Always the first choice of the securityGroup list; convertPluginDataToStepAction treats it
	 * as no group chosen.
	 */
	private static final String NO_SELECTION = "No Selection";
	
	private static final String PLUGIN_NAME = "Manual Step";
	private static final String SHORT_NAME = "Manual";

	/**
	 * Filled on the first getGroupNames call and never reset, so groups added later are not seen
	 * by this instance.
	 */
	private List<String> groupNames = null;
	
	private static final long serialVersionUID = 2552404060819155604L;

	/**
	 * For example, a plugin version of 2 gives "Manual Step (v2)".
	 */
	public String getPluginName() {
		return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
	}
	
	public String getShortName() {
		return SHORT_NAME;
	}

	/**
	 * Any other action type returns just "Manual Step". For group "ops", timeout 30 and
	 * continueOnTimeout true, the text is "Manual Step", then "Requester and [ops] group are
	 * allowed to resume step.", "TimeOut (mins): 30" and "Continue On TimeOut: yes", each on its
	 * own line.
	 */
	public String getShortInfo(AbstractStepAction stepAction) {
		StringBuilder sb = new StringBuilder(PLUGIN_NAME);
		if(stepAction instanceof ManualStepAction) {
			ManualStepAction manualStepAction = (ManualStepAction) stepAction;
			if(StringUtils.isNotBlank(manualStepAction.getNotificationMessage())) {
				sb.append("\nNotification Message: " + manualStepAction.getNotificationMessage());
			}
			if(StringUtils.isNotBlank(manualStepAction.getSecurityGroup())) {
				sb.append("\nRequester and [").append(manualStepAction.getSecurityGroup()).append("] group are allowed to resume step.");
			} else {
				sb.append("\nOnly requester is allowed to resume step.");
			}
			
			// A null, zero or negative timeout hides both the timeout and continue-on-timeout
			// lines.
			if (manualStepAction.getManualTimeout() != null && manualStepAction.getManualTimeout() > 0) {
		        sb.append("\nTimeOut (mins): ").append(manualStepAction.getManualTimeout());
		        sb.append("\nContinue On TimeOut: ").append(BooleanUtils.toStringYesNo(manualStepAction.isContinueOnTimeout()));
		      }
		}
		
		return sb.toString();
	}

	public String getStyleClass() {
		// CSS style class for the step in the pipeline diagram.
		return CSS_UI_DIAGRAM_MANUAL_STEP;
	}

	@Override
	public boolean isPluginType(AbstractStepAction stepAction) {
		if(stepAction instanceof ManualStepAction) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
		// init() runs before the plugin data template is read and copied; the copy, not
		// getPluginData() itself, is filled and returned.
		init();
		PluginData pluginData = DeepCopy.copy(getPluginData());
		
		if(pluginData != null) {
			for(DynamicField dynamicField : pluginData.getFields()) {
				// The choice list is rebuilt on every call, even when stepAction is not a
				// ManualStepAction. For groups "dev" and "ops" it becomes "No Selection,dev,ops".
				if(dynamicField.getFieldKey().equals(SECURITY_GROUP)) {
					StringBuilder listOfChoices = new StringBuilder(NO_SELECTION);
					for(String groupName : getGroupNames()) {
						listOfChoices.append(",").append(groupName);
					}
					dynamicField.setListOfChoices(listOfChoices.toString());
				}
				
				if(stepAction instanceof ManualStepAction) {
					ManualStepAction manualStepAction = (ManualStepAction) stepAction;
					// A saved group that is blank or not in the current group list leaves the
					// field at the template's value.
					if(dynamicField.getFieldKey().equals(SECURITY_GROUP) && StringUtils.isNotBlank(manualStepAction.getSecurityGroup()) && getGroupNames().contains(manualStepAction.getSecurityGroup())) {
						dynamicField.setFieldValue(manualStepAction.getSecurityGroup());
					} else if(dynamicField.getFieldKey().equals(NOTIFICATION_MESSAGE) && StringUtils.isNotBlank(manualStepAction.getNotificationMessage())) {
						dynamicField.setFieldValue(manualStepAction.getNotificationMessage());
					} else if (dynamicField.getFieldKey().equals(MANUAL_TIMEOUT) && manualStepAction.getManualTimeout() != null) {
		                dynamicField.setFieldValue(manualStepAction.getManualTimeout().toString());
		            } else if (dynamicField.getFieldKey().equals(CONTINUE_ON_TIMEOUT)) {
		            	dynamicField.setFieldValue(String.valueOf(manualStepAction.isContinueOnTimeout()));
		            }
				}
			}
		}
		
		return pluginData;
	}

	@Override
	public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
		ManualStepAction manualStepAction = new ManualStepAction();
		
		if(pluginData != null) {
			for(DynamicField dynamicField : pluginData.getFields()) {
				if(dynamicField.getFieldKey().equals(SECURITY_GROUP) && StringUtils.isNotBlank(dynamicField.getFieldValue()) && !Strings.CS.equals(dynamicField.getFieldValue(), NO_SELECTION)) {
					manualStepAction.setSecurityGroup(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(NOTIFICATION_MESSAGE) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
					manualStepAction.setNotificationMessage(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(MANUAL_TIMEOUT) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
	                manualStepAction.setManualTimeout(NumberUtils.toInt(dynamicField.getFieldValue()));
		        } else if(dynamicField.getFieldKey().equals(CONTINUE_ON_TIMEOUT)) {
		        	manualStepAction.setContinueOnTimeout(BooleanUtils.toBoolean(dynamicField.getFieldValue()));
		        }
			}
		}
		
		return manualStepAction;
	}
	
	@Override
	public List<Message> validateAction(AbstractStepAction stepAction) {
		List<Message> msgs = new ArrayList<Message>();
		if(stepAction instanceof ManualStepAction) {
			ManualStepAction manualStepAction = (ManualStepAction) stepAction;
			if(StringUtils.isNotBlank(manualStepAction.getSecurityGroup()) && !getGroupNames().contains(manualStepAction.getSecurityGroup())) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, User Group [" + manualStepAction.getSecurityGroup() + "] not found."));
			}		
		} else {
			msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: [" + stepAction + "]."));
		}
		
		return msgs;
	}
	
	/**
	 * Only the first call queries findAll(); later calls return the same list, and an empty result
	 * is cached too, since only null triggers the load.
	 */
	private List<String> getGroupNames() {
		if(groupNames == null) {
			groupNames = new ArrayList<String>();
			final List<Group> groups = getGroupService().findAll();
			for(Group group : groups) {
				groupNames.add(group.getName());
			}
		}

		return groupNames;
	}
	
	/**
	 * Only getGroupNames calls this, and only while groupNames is still null.
	 */
	private GroupService getGroupService() {
		return AppContext.get().getBean("groupService", GroupService.class);
	}
}
