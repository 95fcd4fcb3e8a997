package com.jalvilia.rapiddeploy.service.jobplan;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface JobPlanService {

	JobPlan loadPlanById(Integer jobPlanId);

	/** The plans the current user may see. */
	Collection<JobPlan> findMyPlans();

	JobPlan findMyPlanById(Integer jobPlanId);

	JobPlan findMyPlanByName(String jobPlanName);

	Collection<JobPlan> findMyPlansByProject(String projectName);

	Collection<JobPlan> findMyPlansByServer(String serverDisplayname);

	Collection<JobPlan> findMyPlansByEnvironment(String environmentName, String serverDisplayname);

	/** Every plan, with no security filter (start-up migrations). */
	Collection<JobPlan> retrievedAllPlans();

	JobPlanData fetchJobPlanData(JobPlan jobPlan, boolean fullData);

	/** Stores the plan data into the plan (its XML) without saving the plan. */
	void attachJobPlanData(JobPlan jobPlan, JobPlanData jobPlanData);

	List<Message> createPlan(JobPlan jobPlan, JobPlanData jobPlanData);

	List<Message> updatePlan(JobPlan jobPlan, JobPlanData jobPlanData);

	void insertPlan(JobPlan jobPlan);

	void updatePlan(JobPlan jobPlan);

	void removePlan(JobPlan jobPlan);

	List<Message> deletePlan(JobPlan jobPlan);

	InputStream exportJobPlan(Integer jobPlanId);

	List<Message> importJobPlan(InputStream inputStream);

	Collection<IPluginPipelineStep> getAllStepPlugins();

	ViewNode buildArtifactDependencyTreeView(JobPlan jobPlan, JobPlanData jobPlanData);

	List<Message> runJobPlan(Integer jobPlanId, String note, String parentJobId);

	List<Message> runJobPlan(Integer jobPlanId, JobPlanData jobPlanData, String note, String parentJobId);

	List<Message> scheduleJobPlan(Integer jobPlanId, JobPlanData jobPlanData, String note, JobCron jobCron);

	List<Message> reschedulePipeline(Integer jobId, JobCron jobCron);

	List<Message> rerunPipeline(Integer jobId);

	List<Message> retryPipeline(Integer jobId);

	List<Message> rollbackPipeline(Integer jobId);

	/** messages may be null. */
	boolean isJobReRunnable(List<Message> messages, JobRequest jobRequest, boolean quiet);

	/** messages may be null. */
	boolean isJobRetriable(List<Message> messages, JobRequest jobRequest, boolean quiet);

	/** messages may be null. */
	boolean isJobRollbackable(List<Message> messages, JobRequest jobRequest, boolean quiet);

	List<JobPlan> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	List<JobPlan> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	JobPlan fetchEntry(Integer id);
}
