package com.jalvilia.rapiddeploy.service.jobplan.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractServerStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.jobplan.JobPlanRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.job.JobManager;
import com.jalvilia.rapiddeploy.service.job.impl.PipelineJobHandler;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.SortOrder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Job plans and their runs. A plan belongs to the user or group its security name names (a plan
 * without one belongs to everybody); its content (JobPlanData) is kept as XML. Running a plan
 * starts a pipeline job per pipeline that is not a failure pipeline, which PipelineJobHandler runs.
 */
@Named("jobPlanService")
public class JobPlanServiceImpl extends AbstractService implements JobPlanService {

	private static final Log log = LogFactory.getLog(JobPlanServiceImpl.class);

	private static final String JOB_PLAN = "Job Plan";

	@Inject
	private JobPlanRepository jobPlanRepository;

	@Inject
	private JobRequestRepository jobRequestRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Override
	public JobPlan loadPlanById(Integer jobPlanId) {
		return jobPlanRepository.findById(jobPlanId);
	}

	@Override
	public Collection<JobPlan> findMyPlans() {
		UserDetail user = loadCurrentUser();
		if (user == null) {
			return new ArrayList<>();
		}
		if (isSuperUser(user)) {
			return jobPlanRepository.findAll();
		}
		List<String> securityNames = new ArrayList<>(groupRepository.findGroupNamesByUserName(user.getUsername()));
		securityNames.add(user.getUsername());
		return jobPlanRepository.findBySecuriyNames(securityNames);
	}

	@Override
	public JobPlan findMyPlanById(Integer jobPlanId) {
		for (JobPlan jobPlan : findMyPlans()) {
			if (jobPlan.getId().equals(jobPlanId)) {
				return jobPlan;
			}
		}
		return null;
	}

	@Override
	public JobPlan findMyPlanByName(String jobPlanName) {
		for (JobPlan jobPlan : findMyPlans()) {
			if (jobPlan.getName().equals(jobPlanName)) {
				return jobPlan;
			}
		}
		return null;
	}

	@Override
	public Collection<JobPlan> findMyPlansByProject(String projectName) {
		List<JobPlan> jobPlans = new ArrayList<>();
		for (JobPlan jobPlan : findMyPlans()) {
			if (hasJob(fetchJobPlanData(jobPlan, false), projectName, null, null)) {
				jobPlans.add(jobPlan);
			}
		}
		return jobPlans;
	}

	@Override
	public Collection<JobPlan> findMyPlansByServer(String serverDisplayname) {
		List<JobPlan> jobPlans = new ArrayList<>();
		for (JobPlan jobPlan : findMyPlans()) {
			JobPlanData jobPlanData = fetchJobPlanData(jobPlan, false);
			if (hasJob(jobPlanData, null, serverDisplayname, null) || hasServerStep(jobPlanData, serverDisplayname)) {
				jobPlans.add(jobPlan);
			}
		}
		return jobPlans;
	}

	@Override
	public Collection<JobPlan> findMyPlansByEnvironment(String environmentName, String serverDisplayname) {
		List<JobPlan> jobPlans = new ArrayList<>();
		for (JobPlan jobPlan : findMyPlans()) {
			if (hasJob(fetchJobPlanData(jobPlan, false), null, serverDisplayname, environmentName)) {
				jobPlans.add(jobPlan);
			}
		}
		return jobPlans;
	}

	/**
	 * Whether a job of the plan matches the names given (a null name matches any).
	 */
	private static boolean hasJob(JobPlanData jobPlanData, String projectName, String serverName, String environmentName) {
		for (PipelineStep step : allSteps(jobPlanData)) {
			for (AbstractJob job : step.getAllJobs()) {
				boolean target = serverName == null && environmentName == null || job instanceof OrchestrationJob
						&& (serverName == null || serverName.equals(((OrchestrationJob) job).getServerName()))
						&& (environmentName == null || environmentName.equals(((OrchestrationJob) job).getEnvironmentName()));
				if (target && (projectName == null || projectName.equals(job.getProjectName()))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean hasServerStep(JobPlanData jobPlanData, String serverName) {
		for (PipelineStep step : allSteps(jobPlanData)) {
			if (step.getAction() instanceof AbstractServerStepAction && serverName.equals(((AbstractServerStepAction) step.getAction()).getServerName())) {
				return true;
			}
		}
		return false;
	}

	private static List<PipelineStep> allSteps(JobPlanData jobPlanData) {
		List<PipelineStep> steps = new ArrayList<>();
		if (jobPlanData != null) {
			for (Pipeline pipeline : jobPlanData.getPipelines()) {
				steps.addAll(pipeline.getSteps());
				if (pipeline.hasRollbackPipeline()) {
					steps.addAll(pipeline.getRollbackPipeline().getSteps());
				}
			}
		}
		return steps;
	}

	@Override
	public Collection<JobPlan> retrievedAllPlans() {
		return jobPlanRepository.findAll();
	}

	/**
	 * The plan's content; with fullData, its deployments carry the current environment type of
	 * their target.
	 */
	@Override
	public JobPlanData fetchJobPlanData(JobPlan jobPlan, boolean fullData) {
		if (StringUtils.isBlank(jobPlan.getPlanData())) {
			return new JobPlanData();
		}
		JobPlanData jobPlanData = XMLFileToObjectReader.xmlToObject(JobPlanData.class, jobPlan.getPlanData());
		if (fullData) {
			for (PipelineStep step : allSteps(jobPlanData)) {
				for (AbstractJob job : step.getAllJobs()) {
					if (job instanceof OrchestrationJob && ((OrchestrationJob) job).getServerName() != null) {
						OrchestrationJob orchestrationJob = (OrchestrationJob) job;
						Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(
								orchestrationJob.getEnvironmentName(), orchestrationJob.getServerName(), true);
						if (environment != null && environment.getEnvTypeName() != null) {
							try {
								orchestrationJob.setEnvType(securityRepository.loadEnvType(environment.getEnvTypeName()));
							} catch (EmptyResultDataAccessException e) {
								log.warn(e.getMessage());
							}
						}
					}
				}
			}
		}
		return jobPlanData;
	}

	@Override
	public void attachJobPlanData(JobPlan jobPlan, JobPlanData jobPlanData) {
		jobPlan.setPlanData(ObjectToXMLFileWriter.objectToXml(jobPlanData));
	}

	@Override
	public List<Message> createPlan(JobPlan jobPlan, JobPlanData jobPlanData) {
		List<Message> msgs = new ArrayList<>();
		if (StringUtils.isBlank(jobPlan.getName())) {
			msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: A job plan needs a name."));
			return msgs;
		}
		attachJobPlanData(jobPlan, jobPlanData);
		try {
			insertPlan(jobPlan);
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: " + e.getMessage()));
			return msgs;
		}
		msgs.add(new Message(Severity.INFO, JOB_PLAN, "Job plan [" + jobPlan.getName() + "] created with id [" + jobPlan.getId() + "]."));
		return msgs;
	}

	@Override
	public List<Message> updatePlan(JobPlan jobPlan, JobPlanData jobPlanData) {
		List<Message> msgs = new ArrayList<>();
		for (JobPlan other : jobPlanRepository.findManyByName(jobPlan.getName())) {
			if (!other.getId().equals(jobPlan.getId())) {
				msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: The name: " + jobPlan.getName() + " already exists."));
				return msgs;
			}
		}
		attachJobPlanData(jobPlan, jobPlanData);
		updatePlan(jobPlan);
		msgs.add(new Message(Severity.INFO, JOB_PLAN, "Job plan [" + jobPlan.getName() + "] saved."));
		return msgs;
	}

	/**
	 * Stores a new plan; a plan without a security name belongs to the current user. A name in
	 * use throws.
	 */
	@Override
	public void insertPlan(JobPlan jobPlan) {
		try {
			jobPlanRepository.checkPlanName(jobPlan.getName());
		} catch (UniqueNameException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
		if (StringUtils.isBlank(jobPlan.getSecurityName()) && loadCurrentUser() != null) {
			jobPlan.setSecurityName(loadCurrentUser().getUsername());
		}
		jobPlan.setCollectionDate(new Date());
		jobPlanRepository.insert(jobPlan);
	}

	@Override
	public void updatePlan(JobPlan jobPlan) {
		jobPlanRepository.save(jobPlan);
	}

	@Override
	public void removePlan(JobPlan jobPlan) {
		jobPlanRepository.deleteById(jobPlan.getId());
	}

	@Override
	public List<Message> deletePlan(JobPlan jobPlan) {
		List<Message> msgs = new ArrayList<>();
		removePlan(jobPlan);
		msgs.add(new Message(Severity.INFO, JOB_PLAN, "Job plan [" + jobPlan.getName() + "] deleted."));
		return msgs;
	}

	/**
	 * A zip with the plan and the plans it runs, an XML file each.
	 */
	@Override
	public InputStream exportJobPlan(Integer jobPlanId) {
		Map<Integer, JobPlan> jobPlans = new LinkedHashMap<>();
		collectPlans(loadPlanById(jobPlanId), jobPlans);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (JobPlan jobPlan : jobPlans.values()) {
				zip.putNextEntry(new ZipEntry(jobPlan.getName() + ".xml"));
				zip.write(ObjectToXMLFileWriter.objectToXml(new XmlJobPlan(jobPlan, fetchJobPlanData(jobPlan, false))).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new RapidDeployException("Job plan [" + jobPlanId + "] not exported: " + e.getMessage(), e);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private void collectPlans(JobPlan jobPlan, Map<Integer, JobPlan> jobPlans) {
		if (jobPlans.put(jobPlan.getId(), jobPlan) != null) {
			return;
		}
		for (PipelineStep step : allSteps(fetchJobPlanData(jobPlan, false))) {
			if (step.getAction() instanceof JobPlanExecStepAction) {
				JobPlan subPlan = jobPlanRepository.findByName(((JobPlanExecStepAction) step.getAction()).getJobPlanName(), true);
				if (subPlan != null) {
					collectPlans(subPlan, jobPlans);
				}
			}
		}
	}

	@Override
	public List<Message> importJobPlan(InputStream inputStream) {
		List<Message> msgs = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(inputStream)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}
				XmlJobPlan xmlJobPlan = XMLFileToObjectReader.xmlToObject(XmlJobPlan.class, new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				JobPlan jobPlan = new JobPlan(xmlJobPlan.getName(), xmlJobPlan.getDescription(), null, xmlJobPlan.getSecurityName());
				msgs.addAll(createPlan(jobPlan, xmlJobPlan.getPlanData() != null ? xmlJobPlan.getPlanData() : new JobPlanData()));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: The job plan file cannot be read: " + e.getMessage(), e));
		}
		if (msgs.isEmpty()) {
			msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: The job plan file holds no job plan."));
		}
		return msgs;
	}

	@Override
	public Collection<IPluginPipelineStep> getAllStepPlugins() {
		List<IPluginPipelineStep> plugins = new ArrayList<>();
		for (IPluginFunction plugin : PluginServiceFactory.createPluginService().getPluginsByType(PluginType.pipelineStep)) {
			plugins.add((IPluginPipelineStep) plugin);
		}
		return plugins;
	}

	/**
	 * The plan with the plans it runs and the package versions its jobs deploy, as a tree.
	 */
	@Override
	public ViewNode buildArtifactDependencyTreeView(JobPlan jobPlan, JobPlanData jobPlanData) {
		return buildArtifactDependencyTreeView(jobPlan, jobPlanData, new ArrayList<>());
	}

	private ViewNode buildArtifactDependencyTreeView(JobPlan jobPlan, JobPlanData jobPlanData, List<String> path) {
		path.add(jobPlan.getName());
		ViewNode root = new ViewNode(jobPlan.getName(), jobPlan.getDescription(), true, true);
		for (PipelineStep step : allSteps(jobPlanData)) {
			if (step.getAction() instanceof JobPlanExecStepAction) {
				JobPlan subPlan = jobPlanRepository.findByName(((JobPlanExecStepAction) step.getAction()).getJobPlanName(), true);
				if (subPlan != null && !path.contains(subPlan.getName())) {
					root.getChildren().add(buildArtifactDependencyTreeView(subPlan, fetchJobPlanData(subPlan, false), path));
				}
			}
			for (AbstractJob job : step.getAllJobs()) {
				root.getChildren().add(new ViewNode(job.getProjectName() + " " + StringUtils.defaultString(job.getVersion()),
						AbstractJob.getTargetName(job), false, false));
			}
		}
		path.remove(path.size() - 1);
		return root;
	}

	@Override
	public List<Message> runJobPlan(Integer jobPlanId, String note, String parentJobId) {
		JobPlan jobPlan = findMyPlanById(jobPlanId);
		if (jobPlan == null) {
			return notFound(jobPlanId);
		}
		return runJobPlan(jobPlanId, fetchJobPlanData(jobPlan, true), note, parentJobId);
	}

	@Override
	public List<Message> runJobPlan(Integer jobPlanId, JobPlanData jobPlanData, String note, String parentJobId) {
		return start(jobPlanId, jobPlanData, note, StringUtils.isBlank(parentJobId) ? null : Integer.valueOf(parentJobId), null);
	}

	@Override
	public List<Message> scheduleJobPlan(Integer jobPlanId, JobPlanData jobPlanData, String note, JobCron jobCron) {
		return start(jobPlanId, jobPlanData, note, null, jobCron);
	}

	/**
	 * A pipeline job for each pipeline of the plan that is not a failure pipeline: queued, or
	 * scheduled for the pipeline's own start date or else the given schedule.
	 */
	private List<Message> start(Integer jobPlanId, JobPlanData jobPlanData, String note, Integer parentJobId, JobCron jobCron) {
		JobPlan jobPlan = findMyPlanById(jobPlanId);
		if (jobPlan == null) {
			return notFound(jobPlanId);
		}
		List<Message> msgs = new ArrayList<>();
		UserDetail user = loadCurrentUser();
		for (Pipeline pipeline : jobPlanData.getPipelines()) {
			if (pipeline.isFailure()) {
				continue;
			}
			PipelineJobRequest request = PipelineJobHandler.createRequest(String.valueOf(jobPlanId), jobPlan.getName(), pipeline,
					jobPlanData.findAllFailurePipelines(), user.getUsername(), note, parentJobId);
			if (pipeline.getCronStartDate() == null && jobCron != null) {
				pipeline.setCronStartDate(jobCron.getStartsOnDate());
				pipeline.setCronValue(jobCron.getCronValue());
				pipeline.setCronEndDate(jobCron.getEndsOnDate());
			}
			if (pipeline.getCronStartDate() != null) {
				request.setScheduledDate(pipeline.getCronStartDate());
				request.setCronValue(pipeline.getCronValue());
				request.setCronEndDate(pipeline.getCronEndDate());
				request.setStatus(JobStatus.SCHEDULED);
				jobRequestRepository.insert(request);
				msgs.add(new Message(Severity.INFO, JOB_PLAN, "Job [" + request.getId() + "] scheduled for " + request.getScheduledDate() + ": "
						+ request.getDescription()));
			} else {
				request.setStatus(JobStatus.QUEUED);
				jobRequestRepository.insert(request);
				getJobManager().submit(request);
				msgs.add(new Message(Severity.INFO, JOB_PLAN, "Job [" + request.getId() + "] started: " + request.getDescription()));
			}
		}
		if (msgs.isEmpty()) {
			msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: Job plan [" + jobPlan.getName() + "] has no pipeline to run."));
		}
		return msgs;
	}

	private static List<Message> notFound(Integer jobPlanId) {
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: Job plan [" + jobPlanId + "] not found."));
		return msgs;
	}

	@Override
	public List<Message> reschedulePipeline(Integer jobId, JobCron jobCron) {
		List<Message> msgs = new ArrayList<>();
		JobRequest request = jobRequestRepository.findById(jobId);
		if (!(request instanceof PipelineJobRequest) || !request.getStatus().isFuture()) {
			msgs.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: Job [" + jobId + "] is not a scheduled pipeline job."));
			return msgs;
		}
		request.setScheduledDate(jobCron.getStartsOnDate());
		request.setCronValue(jobCron.getCronValue());
		request.setCronEndDate(jobCron.getEndsOnDate());
		Pipeline pipeline = request.getJobData().getPipeline();
		pipeline.setCronStartDate(jobCron.getStartsOnDate());
		pipeline.setCronValue(jobCron.getCronValue());
		pipeline.setCronEndDate(jobCron.getEndsOnDate());
		jobRequestRepository.save(request);
		msgs.add(new Message(Severity.INFO, JOB_PLAN, "Job [" + jobId + "] scheduled for " + request.getScheduledDate() + "."));
		return msgs;
	}

	@Override
	public List<Message> rerunPipeline(Integer jobId) {
		List<Message> msgs = new ArrayList<>();
		PipelineJobRequest request = loadPipelineRequest(jobId);
		if (isJobReRunnable(msgs, request, false)) {
			Pipeline pipeline = request.getJobData().getPipeline();
			for (PipelineStep step : pipeline.getSteps()) {
				step.setSkipped(false);
			}
			submitAgain(request, pipeline, msgs);
		}
		return msgs;
	}

	/**
	 * Runs the pipeline again from the step that failed; the steps before it are skipped.
	 */
	@Override
	public List<Message> retryPipeline(Integer jobId) {
		List<Message> msgs = new ArrayList<>();
		PipelineJobRequest request = loadPipelineRequest(jobId);
		if (isJobRetriable(msgs, request, false)) {
			int failedStep = StringUtils.countMatches(FileServices.readFileAsString(new File(request.getLogfile())),
					PipelineJobHandler.PIPELINE_STEP_STRING) - 1;
			Pipeline pipeline = request.getJobData().getPipeline();
			for (int index = 0; index < pipeline.getSteps().size(); index++) {
				pipeline.getSteps().get(index).setSkipped(index < failedStep);
				for (AbstractJob job : pipeline.getSteps().get(index).getAllJobs()) {
					job.getJobIds().clear();
				}
			}
			submitAgain(request, pipeline, msgs);
		}
		return msgs;
	}

	@Override
	public List<Message> rollbackPipeline(Integer jobId) {
		List<Message> msgs = new ArrayList<>();
		PipelineJobRequest request = loadPipelineRequest(jobId);
		if (isJobRollbackable(msgs, request, false)) {
			submitAgain(request, request.getJobData().getPipeline().getRollbackPipeline(), msgs);
		}
		return msgs;
	}

	private PipelineJobRequest loadPipelineRequest(Integer jobId) {
		JobRequest request = jobRequestRepository.findById(jobId);
		return request instanceof PipelineJobRequest ? (PipelineJobRequest) request : null;
	}

	private void submitAgain(PipelineJobRequest request, Pipeline pipeline, List<Message> msgs) {
		for (PipelineStep step : pipeline.getSteps()) {
			for (AbstractJob job : step.getAllJobs()) {
				job.getJobIds().clear();
			}
		}
		PipelineJobRequest again = PipelineJobHandler.createRequest(request.getJobPlanId(), request.getJobPlanName(), pipeline,
				request.getJobData().getFailurePipelines(), loadCurrentUser().getUsername(), request.getNote(), request.getParentJobId());
		again.setStatus(JobStatus.QUEUED);
		jobRequestRepository.insert(again);
		getJobManager().submit(again);
		msgs.add(new Message(Severity.INFO, JOB_PLAN, "Job [" + again.getId() + "] started: " + again.getDescription()));
	}

	@Override
	public boolean isJobReRunnable(List<Message> messages, JobRequest jobRequest, boolean quiet) {
		return check(messages, quiet, jobRequest instanceof PipelineJobRequest && jobRequest.getStatus().isFinished()
				&& !((PipelineJobRequest) jobRequest).isFailure(), "Job [" + id(jobRequest) + "] is not a finished pipeline job.");
	}

	@Override
	public boolean isJobRetriable(List<Message> messages, JobRequest jobRequest, boolean quiet) {
		return check(messages, quiet, jobRequest instanceof PipelineJobRequest && jobRequest.getStatus().isFinishedWithError()
				&& jobRequest.getJobData().getPipeline().isRetryEnabled() && jobRequest.getLogfile() != null,
				"Job [" + id(jobRequest) + "] is not a failed pipeline job that may be retried.");
	}

	@Override
	public boolean isJobRollbackable(List<Message> messages, JobRequest jobRequest, boolean quiet) {
		return check(messages, quiet, jobRequest instanceof PipelineJobRequest && jobRequest.getStatus().isFinished()
				&& jobRequest.getJobData().getPipeline().hasRollbackPipeline(), "Job [" + id(jobRequest) + "] has no rollback pipeline.");
	}

	private static Integer id(JobRequest jobRequest) {
		return jobRequest != null ? jobRequest.getId() : null;
	}

	private static boolean check(List<Message> messages, boolean quiet, boolean allowed, String refusal) {
		if (!allowed && !quiet && messages != null) {
			messages.add(new Message(Severity.ERROR, JOB_PLAN, "ERROR: " + refusal));
		}
		return allowed;
	}

	@Override
	public List<JobPlan> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return jobPlanRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField, joinClause,
				whereClause);
	}

	@Override
	public List<JobPlan> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return jobPlanRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField, joinClause,
				whereClause, whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return jobPlanRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return jobPlanRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public JobPlan fetchEntry(Integer id) {
		return jobPlanRepository.findById(id, true);
	}

	private static JobManager getJobManager() {
		return AppContext.get().getBean(JobManager.class);
	}
}
