package com.jalvilia.rapiddeploy.service.approval;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface ApprovalService {

	void approve(String username, EnvConfigPendingChange envConfigPendingChange, TargetChangeRequest targetChangeRequest, String reason);

	List<Message> approve(String username, EnvConfigPendingChange envConfigPendingChange, PromoteEnvironmentConfig promoteEnvironmentConfig, String reason);

	void reject(String username, EnvConfigPendingChange envConfigPendingChange, String reason);

	List<Approval> requestApproval(EnvConfigPendingChange envConfigPendingChange, String username) throws ApprovalException;

	/**
	 * Asks the approver groups of the job: those of its target's environment type for a
	 * deployment, the step's security group for a pipeline approval step (stepAction).
	 */
	Approval requestApproval(JobRequest jobRequest, ApprovalStepAction stepAction) throws ApprovalException;

	/** Records the user's decision on the job's approval; an error message when the user has none to make. */
	List<Message> decide(String username, JobRequest jobRequest, String reason, boolean approved);

	List<Message> cancelApprovalRequest(String username, JobRequest jobRequest);

	void deleteApprovalRequest(Approval approval);

	void deleteApprovalRequest(EnvConfigPendingChange envConfigPendingChange) throws ApprovalException;

	Approval loadApproval(JobRequest jobRequest);

	Approval loadApproval(EnvConfigPendingChange envConfigPendingChange);

	JobRequest loadRequest(Approval approval);

	EnvConfigPendingChange loadPendingChange(Approval approval);

	List<EnvConfigPendingChange> findPendingChangesByProjectName(String projectName);

	List<String> getPendingApprovalGroups(Approval approval);

	boolean hasCurrentUserPendingApprovals();

	boolean isUserConfigurationChangeApprover(UserDetail user, EnvConfigPendingChange envConfigPendingChange) throws ApprovalException;

	boolean isUserDeploymentApprover(UserDetail user, JobRequest jobRequest) throws ApprovalException;

	List<Approval> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	Approval fetchEntry(Long id);
}
