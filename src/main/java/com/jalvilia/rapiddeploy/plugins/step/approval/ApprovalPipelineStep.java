/*
 * Converts an approval step between its ApprovalStepAction form and the PluginData form that is
 * edited as dynamic fields keyed by requestName, requestReason and securityGroup.
 * convertStepActionToPluginData fills the field template from an action,
 * convertPluginDataToStepAction builds an action back from field values, and validateAction checks
 * an action before it is used. The security group choice list and the membership check both read
 * one list of group names, loaded from the groupService bean on first use and then kept on this
 * instance.
 */
package com.jalvilia.rapiddeploy.plugins.step.approval;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractPipelineStepHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ApprovalPipelineStep extends AbstractPipelineStepHandler<ApprovalStepAction> {
	
	/**
	 * Field keys; both conversions compare getFieldKey() against these, so they must match the
	 * keys used in the plugin data template.
	 */
	private static final String REQUEST_NAME = "requestName";
	private static final String REQUEST_REASON = "requestReason";
	private static final String SECURITY_GROUP = "securityGroup";
	private static final String CSS_UI_DIAGRAM_APPROVAL_STEP = "ui-diagram-pipeline-approval-step";
	private static final String PLUGIN_NAME = "Approval Step";
	private static final String SHORT_NAME = "Approval";
	
	/**
	 * Cached group names; null means not loaded yet, and once filled the list is reused for the
	 * life of this instance, so groups added later are not seen here.
	 */
	private List<String> groupNames = null;
	
	private static final long serialVersionUID = 2552404060819155604L;
	
	@Override
	public String getPluginName() {
		// For example, if getPluginVersion() returns "1.0", this gives "Approval Step (v1.0)".
		return PLUGIN_NAME +" (v"+ getPluginVersion() +")";
	}

	@Override
	public String getShortName() {
		return SHORT_NAME;
	}

	@Override
	public String getShortInfo(AbstractStepAction stepAction) {
		StringBuilder sb = new StringBuilder(PLUGIN_NAME);
		// Any other action type, or null, yields just the plugin name; the reason line is added
		// only when the reason is not blank.
		if (stepAction instanceof ApprovalStepAction) {
			ApprovalStepAction approvalStepAction = (ApprovalStepAction) stepAction;
			sb.append("\nRequest Name: "+ approvalStepAction.getRequestName());
			if (StringUtils.isNotBlank(approvalStepAction.getRequestReason())){
				sb.append("\nRequest Reason: "+ approvalStepAction.getRequestReason());
			}
			sb.append("\nSecurity Group: "+ approvalStepAction.getSecurityGroupName());
		}
		return sb.toString();
	}

	@Override
	public String getStyleClass() {
		return CSS_UI_DIAGRAM_APPROVAL_STEP;
	}

	
	@Override
	public boolean isPluginType(AbstractStepAction stepAction) {
		return stepAction instanceof ApprovalStepAction;
	}
	
	@Override
	public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
		// init() runs before getPluginData() is read, and fields are set on the result of
		// DeepCopy.copy rather than on getPluginData() directly.
		init();
		
		PluginData pluginData = DeepCopy.copy(getPluginData());
		
		if (pluginData!=null) {
			for (DynamicField dynamicField : pluginData.getFields()) {
				// The group choices are set even when stepAction is null or of another type; each
				// name is appended after a comma, so groups "dev" and "ops" give ",dev,ops".
				if (dynamicField.getFieldKey().equals(SECURITY_GROUP)) {
					StringBuilder listOfChoices = new StringBuilder();
					for (String groupName : getGroupNames()) {
						listOfChoices.append(",").append(groupName);
					}
					dynamicField.setListOfChoices(listOfChoices.toString());
				}
				
				if (stepAction instanceof ApprovalStepAction) {
					ApprovalStepAction approvalStepAction = (ApprovalStepAction) stepAction;
					// A stored group that is not among the loaded names is not copied, so the
					// field keeps the template's value; blank request values likewise leave the
					// template value in place.
					if (dynamicField.getFieldKey().equals(SECURITY_GROUP) && StringUtils.isNotBlank(approvalStepAction.getSecurityGroupName())
							&& getGroupNames().contains(approvalStepAction.getSecurityGroupName())) {
						dynamicField.setFieldValue(approvalStepAction.getSecurityGroupName());
					}else if (dynamicField.getFieldKey().equals(REQUEST_NAME) && StringUtils.isNotBlank(approvalStepAction.getRequestName())){
						dynamicField.setFieldValue(approvalStepAction.getRequestName());
					}else if (dynamicField.getFieldKey().equals(REQUEST_REASON) && StringUtils.isNotBlank(approvalStepAction.getRequestReason())){
						dynamicField.setFieldValue(approvalStepAction.getRequestReason());
					}
				}
			}
		}
		return pluginData;
	}

	@Override
	public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
		// Starts from a new action, so unmatched keys and blank values leave its fields unset, and
		// a null pluginData returns an empty action.
		ApprovalStepAction approvalStepAction = new ApprovalStepAction();
		if (pluginData!=null) {	
			for (DynamicField dynamicField : pluginData.getFields()) {
				if (dynamicField.getFieldKey().equals(SECURITY_GROUP) && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					approvalStepAction.setSecurityGroupName(dynamicField.getFieldValue());
				}
				else if (dynamicField.getFieldKey().equals(REQUEST_NAME) && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					approvalStepAction.setRequestName(dynamicField.getFieldValue());
				}else if (dynamicField.getFieldKey().equals(REQUEST_REASON) && StringUtils.isNotBlank(dynamicField.getFieldValue())){
					approvalStepAction.setRequestReason(dynamicField.getFieldValue());
				}
			}
		}
		
		return approvalStepAction;
	}

	@Override
	public List<Message> validateAction(AbstractStepAction stepAction) {
		List<Message> msgs = new ArrayList<Message>();
		if (stepAction instanceof ApprovalStepAction) {
			ApprovalStepAction approvalStepAction = (ApprovalStepAction)stepAction;
			// All checks run and every problem is collected, rather than stopping at the first
			// one.
			if (StringUtils.isBlank(approvalStepAction.getRequestName())){
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Request Name is Required."));
			}
			
			if (StringUtils.isBlank(approvalStepAction.getSecurityGroupName())){
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Security Group is Required."));
			}
			
			// Runs independently of the blank check above and compares against the cached group
			// names.
			if (!getGroupNames().contains(approvalStepAction.getSecurityGroupName())) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Security Group ["+ approvalStepAction.getSecurityGroupName() +"] not found."));
			}
			
		}else {
			msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: ["+ stepAction +"]."));
		}
		return msgs;
	}
	
	private List<String> getGroupNames(){
		// Loads every group through the service once and keeps only each group's name.
		if (groupNames==null){
			groupNames=new ArrayList<String>();
			List<Group> groups = getGroupService().findAll();
			for (Group group : groups) {
				groupNames.add(group.getName());
			}
		}
		return groupNames;
	}
	
	private GroupService getGroupService() {
		// The service is looked up from the application context on each call rather than held in a
		// field.
		return AppContext.get().getBean("groupService", GroupService.class);
	}
}
