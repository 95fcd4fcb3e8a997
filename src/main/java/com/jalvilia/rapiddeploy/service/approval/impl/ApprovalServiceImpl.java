package com.jalvilia.rapiddeploy.service.approval.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalStatus;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.approval.ConfigurationApproval;
import com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval;
import com.jalvilia.rapiddeploy.domain.approval.PipelineApproval;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalDecisionRepository;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalRepository;
import com.jalvilia.rapiddeploy.repository.deploy.environment.EnvConfigPendingChangeRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.validation.TargetService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Approvals of deployments (asked by the environment type of the target), of pipeline approval
 * steps (asked of the step's security group) and of target configuration changes (asked by the
 * environment type of the changed installation). Each approver group gets a decision to make: the
 * approval is granted once every group has approved, refused by the first rejection. The
 * approval's reference is the job id, or the id of the pending configuration change.
 */
@Named("approvalService")
public class ApprovalServiceImpl extends AbstractService implements ApprovalService {

	private static final Log log = LogFactory.getLog(ApprovalServiceImpl.class);

	private static final String APPROVAL = "Approval";
	private static final String PIPELINE_STEP = "Pipeline Step";

	@Inject
	private ApprovalRepository approvalRepository;

	@Inject
	private ApprovalDecisionRepository approvalDecisionRepository;

	@Inject
	private EnvConfigPendingChangeRepository envConfigPendingChangeRepository;

	@Inject
	private JobRequestRepository jobRequestRepository;

	@Inject
	private TargetService targetService;

	@Override
	public Approval requestApproval(JobRequest jobRequest, ApprovalStepAction stepAction) throws ApprovalException {
		Approval approval;
		List<String> groupNames;
		if (stepAction != null) {
			PipelineApproval pipelineApproval = new PipelineApproval();
			pipelineApproval.setRequestName(stepAction.getRequestName());
			pipelineApproval.setGroupName(stepAction.getSecurityGroupName());
			pipelineApproval.setRequestType(PIPELINE_STEP);
			pipelineApproval.setJobPlanName(((PipelineJobRequest) jobRequest).getJobPlanName());
			pipelineApproval.setRequesterReason(StringUtils.defaultIfBlank(stepAction.getRequestReason(), jobRequest.getNote()));
			pipelineApproval.setApprovalType(ApprovalType.pipeline);
			approval = pipelineApproval;
			groupNames = Collections.singletonList(stepAction.getSecurityGroupName());
		} else {
			DeploymentJobRequest deployment = (DeploymentJobRequest) jobRequest;
			DeploymentApproval deploymentApproval = new DeploymentApproval();
			deploymentApproval.setNodeName(deployment.getNodeName());
			deploymentApproval.setEnvironmentName(deployment.getEnvironmentName());
			deploymentApproval.setApplicationName(deployment.getApplicationName());
			deploymentApproval.setProjectName(deployment.getProjectName());
			deploymentApproval.setVersion(deployment.getVersion());
			deploymentApproval.setRequesterReason(jobRequest.getNote());
			deploymentApproval.setApprovalType(ApprovalType.deployment);
			approval = deploymentApproval;
			groupNames = findEnvType(deployment.getEnvTypeName()).getDeploymentApprovalGroups();
		}
		approval.setRequesterName(jobRequest.getUserName());
		approval.setRefId(String.valueOf(jobRequest.getId()));
		approval.setChangeLog(jobRequest.getDescription());
		return insert(approval, groupNames);
	}

	@Override
	public List<Approval> requestApproval(EnvConfigPendingChange envConfigPendingChange, String username) throws ApprovalException {
		if (envConfigPendingChange.getEnvironment() == null) {
			throw new ApprovalException("ERROR: The configuration change of project [" + envConfigPendingChange.getProject().getName()
					+ "] names no installation, so no approver group is known.");
		}
		EnvType envType = findEnvType(envConfigPendingChange.getEnvironment().getEnvTypeName());
		if (envType.getConfigurationApprovalGroups().isEmpty()) {
			throw new ApprovalException("ERROR: Environment type [" + envType.getName() + "] has no configuration approval group.");
		}
		EnvConfigPendingChange change = envConfigPendingChangeRepository.insert(envConfigPendingChange);
		ConfigurationApproval approval = new ConfigurationApproval();
		approval.setNodeName(change.getEnvironment().getServerDisplayName());
		approval.setEnvironmentName(change.getEnvironment().getName());
		approval.setProjectName(change.getProject().getName());
		if (change.getDeploymentComponent() != null) {
			approval.setApplicationName(change.getDeploymentComponent().getSelectableNodeName());
		}
		approval.setApprovalType(ApprovalType.configuration);
		approval.setRequesterName(username);
		approval.setRequesterReason(change.getNote());
		approval.setRefId(String.valueOf(change.getId()));
		approval.setChangeLog(change.getEnvironmentConfiguration());
		List<Approval> approvals = new ArrayList<>();
		approvals.add(insert(approval, envType.getConfigurationApprovalGroups()));
		return approvals;
	}

	private EnvType findEnvType(String envTypeName) throws ApprovalException {
		try {
			return securityRepository.loadEnvType(envTypeName);
		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("ERROR: Environment type [" + envTypeName + "] not found.");
		}
	}

	private Approval insert(Approval approval, Collection<String> groupNames) throws ApprovalException {
		if (groupNames == null || groupNames.isEmpty()) {
			throw new ApprovalException("ERROR: No approver group is named for the approval of [" + approval.getChangeLog() + "].");
		}
		approval.setTimestamp(new Date());
		for (String groupName : groupNames) {
			ApprovalDecision decision = new ApprovalDecision();
			decision.setApproval(approval);
			decision.setGroupName(groupName);
			decision.setApprovalStatus(ApprovalStatus.requested);
			decision.setTimestamp(approval.getTimestamp());
			approval.getApprovalDecisions().add(decision);
		}
		return approvalRepository.insert(approval);
	}

	@Override
	public List<Message> decide(String username, JobRequest jobRequest, String reason, boolean approved) {
		return decide(username, loadApproval(jobRequest), reason, approved);
	}

	/**
	 * Records the decision of the first still requested group of the approval that the user
	 * belongs to; the messages hold an error when there is none.
	 */
	private List<Message> decide(String username, Approval approval, String reason, boolean approved) {
		List<Message> msgs = new ArrayList<>();
		ApprovalDecision decision = approval == null || !approval.isWaitingForApproval() ? null
				: findRequestedDecision(approval, groupRepository.findGroupNamesByUserName(username));
		if (decision == null) {
			msgs.add(new Message(Severity.ERROR, APPROVAL, "ERROR: User [" + username + "] has no decision to make on "
					+ (approval == null ? "this request" : "approval [" + approval.getId() + "]") + "."));
			return msgs;
		}
		decision.setApprovalStatus(approved ? ApprovalStatus.approved : ApprovalStatus.rejected);
		decision.setApproverName(username);
		decision.setApprovalReason(reason);
		decision.setTimestamp(new Date());
		approvalRepository.save(approval);
		msgs.add(new Message(Severity.INFO, APPROVAL, "Approval [" + approval.getId() + "] " + decision.getApprovalStatus() + " by ["
				+ username + "] for group [" + decision.getGroupName() + "]."));
		return msgs;
	}

	private static ApprovalDecision findRequestedDecision(Approval approval, Collection<String> groupNames) {
		for (ApprovalDecision decision : approval.getApprovalDecisions()) {
			if (decision.getApprovalStatus() == ApprovalStatus.requested && groupNames.contains(decision.getGroupName())) {
				return decision;
			}
		}
		return null;
	}

	@Override
	public void approve(String username, EnvConfigPendingChange envConfigPendingChange, TargetChangeRequest targetChangeRequest, String reason) {
		if (decideChange(username, envConfigPendingChange, reason, true)) {
			targetService.saveTargetDataDictionary(ProjectFilesHelper.constructTargetName(targetChangeRequest.getServerName(),
					targetChangeRequest.getEnvironmentName(), targetChangeRequest.getApplicationName()), targetChangeRequest.getProject(),
					targetChangeRequest.getDataDictionaryProperties());
		}
	}

	@Override
	public List<Message> approve(String username, EnvConfigPendingChange envConfigPendingChange, PromoteEnvironmentConfig promoteEnvironmentConfig,
			String reason) {
		if (decideChange(username, envConfigPendingChange, reason, true)) {
			return targetService.promoteChanges(promoteEnvironmentConfig);
		}
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.INFO, APPROVAL, "The promotion waits for the other approver groups."));
		return msgs;
	}

	@Override
	public void reject(String username, EnvConfigPendingChange envConfigPendingChange, String reason) {
		decideChange(username, envConfigPendingChange, reason, false);
	}

	/**
	 * Records the user's decision; a settled change is no longer pending (its approval stays with
	 * the decisions). True when the change is approved by every group.
	 */
	private boolean decideChange(String username, EnvConfigPendingChange envConfigPendingChange, String reason, boolean approved) {
		Approval approval = loadApproval(envConfigPendingChange);
		List<Message> msgs = decide(username, approval, reason, approved);
		if (Message.hasAnyError(msgs)) {
			throw new RapidDeployException(msgs.get(0).getDetail());
		}
		if (approval.isWaitingForApproval()) {
			return false;
		}
		envConfigPendingChangeRepository.deleteById(envConfigPendingChange.getId());
		return !approval.isRejected();
	}

	@Override
	public List<Message> cancelApprovalRequest(String username, JobRequest jobRequest) {
		List<Message> msgs = new ArrayList<>();
		JobRequest request = jobRequestRepository.findById(jobRequest.getId());
		if (!request.getStatus().isApprovalRequested()) {
			msgs.add(new Message(Severity.ERROR, APPROVAL, "ERROR: Job [" + request.getId() + "] does not wait for approval."));
			return msgs;
		}
		request.setStatus(JobStatus.CANCELLED);
		request.setEndDate(new Date());
		jobRequestRepository.save(request);
		Approval approval = loadApproval(request);
		if (approval != null) {
			deleteApprovalRequest(approval);
		}
		msgs.add(new Message(Severity.INFO, APPROVAL, "Job [" + request.getId() + "] cancelled by [" + username + "]."));
		return msgs;
	}

	@Override
	public void deleteApprovalRequest(Approval approval) {
		approvalRepository.deleteById(approval.getId());
	}

	@Override
	public void deleteApprovalRequest(EnvConfigPendingChange envConfigPendingChange) throws ApprovalException {
		Approval approval = loadApproval(envConfigPendingChange);
		if (approval != null) {
			deleteApprovalRequest(approval);
		}
		try {
			envConfigPendingChangeRepository.deleteById(envConfigPendingChange.getId());
		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("ERROR: Pending change [" + envConfigPendingChange.getId() + "] not found.");
		}
	}

	@Override
	public Approval loadApproval(JobRequest jobRequest) {
		return load(String.valueOf(jobRequest.getId()), jobRequest instanceof PipelineJobRequest ? ApprovalType.pipeline : ApprovalType.deployment);
	}

	@Override
	public Approval loadApproval(EnvConfigPendingChange envConfigPendingChange) {
		return load(String.valueOf(envConfigPendingChange.getId()), ApprovalType.configuration);
	}

	/**
	 * The newest approval of the reference with its decisions, or null.
	 */
	private Approval load(String refId, ApprovalType approvalType) {
		try {
			return approvalRepository.findById(approvalRepository.findByRefIdAndType(refId, approvalType, false).getId());
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public JobRequest loadRequest(Approval approval) {
		if (approval.getApprovalType() == ApprovalType.configuration) {
			return null;
		}
		return jobRequestRepository.findById(Integer.valueOf(approval.getRefId()), true);
	}

	@Override
	public EnvConfigPendingChange loadPendingChange(Approval approval) {
		if (approval.getApprovalType() != ApprovalType.configuration) {
			return null;
		}
		try {
			return envConfigPendingChangeRepository.findByIdWithProjectAndDC(Long.valueOf(approval.getRefId()));
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public List<EnvConfigPendingChange> findPendingChangesByProjectName(String projectName) {
		List<EnvConfigPendingChange> changes = envConfigPendingChangeRepository.findByProjectName(projectName);
		for (EnvConfigPendingChange change : changes) {
			change.setApproval(loadApproval(change));
		}
		return changes;
	}

	@Override
	public List<String> getPendingApprovalGroups(Approval approval) {
		List<String> groupNames = new ArrayList<>();
		if (approval != null && approval.isWaitingForApproval()) {
			for (ApprovalDecision decision : approval.getApprovalDecisions()) {
				if (decision.getApprovalStatus() == ApprovalStatus.requested) {
					groupNames.add(decision.getGroupName());
				}
			}
		}
		return groupNames;
	}

	@Override
	public boolean hasCurrentUserPendingApprovals() {
		UserDetail user = loadCurrentUser();
		if (user == null) {
			return false;
		}
		List<Group> groups = groupRepository.findGroupsByUserName(user.getUsername(), true, true);
		return approvalDecisionRepository.countPendingDecisions(groups) > 0;
	}

	@Override
	public boolean isUserConfigurationChangeApprover(UserDetail user, EnvConfigPendingChange envConfigPendingChange) throws ApprovalException {
		return isApprover(user, loadApproval(envConfigPendingChange), "pending change [" + envConfigPendingChange.getId() + "]");
	}

	@Override
	public boolean isUserDeploymentApprover(UserDetail user, JobRequest jobRequest) throws ApprovalException {
		return isApprover(user, loadApproval(jobRequest), "job [" + jobRequest.getId() + "]");
	}

	private boolean isApprover(UserDetail user, Approval approval, String what) throws ApprovalException {
		if (approval == null) {
			throw new ApprovalException("ERROR: No approval found for " + what + ".");
		}
		boolean approver = approval.isWaitingForApproval()
				&& findRequestedDecision(approval, groupRepository.findGroupNamesByUserName(user.getUsername())) != null;
		if (log.isDebugEnabled()) {
			log.debug("User [" + user.getUsername() + "] approver of " + what + ": " + approver);
		}
		return approver;
	}

	@Override
	public List<Approval> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return approvalRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField, joinClause,
				whereClause);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return approvalRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause);
	}

	@Override
	public Approval fetchEntry(Long id) {
		return approvalRepository.findById(id);
	}
}
