package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobCronEvent;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobManager;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the job requests of this server. A submitted request starts on a thread of its own: the job
 * handler factory makes its handler, the transport plugin of its target server makes the job command
 * that runs it there (a pipeline's handler is its own command), and the command's final status ends
 * the job. While a job runs, its progress
 * comes from the command and its status follows the halt markers the runner writes in the job log.
 * Scheduled jobs are queued once their date has come; a repeating one is scheduled again for its
 * next occurrence.
 */
@Named("jobManager")
public class JobManagerImpl implements JobManager {

	private static final Log log = LogFactory.getLog(JobManagerImpl.class);

	private static final long LOG_WATCH_SECONDS = 1;
	private static final long SCHEDULE_WATCH_SECONDS = 30;
	private static final long NEXT_RUN_HORIZON_MILLIS = 400L * 24 * 3600 * 1000;

	@Inject
	private JobRequestRepository jobRequestRepository;

	@Inject
	private JobHandlerFactory jobHandlerFactory;

	private final Map<Integer, ManagedJob> jobs = new ConcurrentHashMap<Integer, ManagedJob>();

	private final ExecutorService starter = Executors.newCachedThreadPool(daemon("JobStarter"));

	private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(daemon("JobWatcher"));

	private static final class ManagedJob {
		private final JobRequest request;
		private JobCommand command;
		private boolean cancelled;
		private boolean finished;
		private long logOffset;

		private ManagedJob(JobRequest request) {
			this.request = request;
		}
	}

	@PostConstruct
	public void start() {
		watcher.scheduleWithFixedDelay(this::followRunningJobs, LOG_WATCH_SECONDS, LOG_WATCH_SECONDS, TimeUnit.SECONDS);
		watcher.scheduleWithFixedDelay(this::queueDueJobs, SCHEDULE_WATCH_SECONDS, SCHEDULE_WATCH_SECONDS, TimeUnit.SECONDS);
	}

	@PreDestroy
	public void stop() {
		watcher.shutdownNow();
		starter.shutdownNow();
	}

	@Override
	public List<JobRequest> getAllJobRequests() {
		List<JobRequest> requests = new ArrayList<JobRequest>();
		for (ManagedJob job : jobs.values()) {
			requests.add(job.request);
		}
		return requests;
	}

	@Override
	public void submit(JobRequest jobRequest) {
		ManagedJob job = new ManagedJob(jobRequest);
		jobs.put(jobRequest.getId(), job);
		starter.execute(() -> run(job));
	}

	@Override
	public JobRequest getJobRequest(Integer jobId) {
		ManagedJob job = jobs.get(jobId);
		return job != null ? job.request : null;
	}

	@Override
	public boolean cancel(Integer jobId) {
		ManagedJob job = jobs.get(jobId);
		if (job == null) {
			return false;
		}
		JobCommand command;
		synchronized (job) {
			job.cancelled = true;
			command = job.command;
		}
		if (command != null) {
			command.cancel();
		}
		return true;
	}

	@Override
	public boolean resume(Integer jobId) {
		ManagedJob job = jobs.get(jobId);
		if (job == null || job.command == null) {
			return false;
		}
		job.command.resume();
		return true;
	}

	/**
	 * Starts the job on its target; a job that cannot start ends UNEXECUTABLE with the reason in its
	 * log, one cancelled before it started ends CANCELLED.
	 */
	private void run(ManagedJob job) {
		JobRequest request = job.request;
		try {
			synchronized (job) {
				if (job.cancelled) {
					finish(job, JobStatus.CANCELLED);
					return;
				}
				request.setStatus(JobStatus.STARTING);
				save(request);
			}
			JobHandler<?> handler = jobHandlerFactory.create(request);
			JobCommand command;
			if (handler instanceof PipelineJobHandler) {
				command = (PipelineJobHandler) handler;
			} else if (handler instanceof DeploymentJobHandler) {
				DeploymentJobHandler deployment = (DeploymentJobHandler) handler;
				command = TransportHandlerFactory.getTransportImpl(deployment.getServer()).init(handler);
				if (command == null) {
					throw new RapidDeployException("The transport of server [" + deployment.getServer().getDisplayname() + "] cannot run job ["
							+ request.getId() + "].");
				}
			} else {
				throw new RapidDeployException("No handler runs jobs of type [" + request.getJobType() + "].");
			}
			command.addSubscriber(state -> finish(job, state));
			command.init();
			synchronized (job) {
				job.command = command;
				request.setLogfile(command.logFile().getAbsolutePath());
				if (job.cancelled) {
					finish(job, JobStatus.CANCELLED);
					return;
				}
				request.setStartDate(new Date());
				request.setStatus(JobStatus.EXECUTING);
				save(request);
			}
			command.begin();
		} catch (Throwable e) {
			log.error("Job [" + request.getId() + "] could not start: " + e.getMessage(), e);
			addToLog(request, "Job could not start (details follow):\n\n" + ExceptionHelper.stack2string(e) + "\n");
			finish(job, JobStatus.UNEXECUTABLE);
		}
	}

	private void finish(ManagedJob job, JobStatus status) {
		synchronized (job) {
			if (job.finished) {
				return;
			}
			job.finished = true;
			if (job.command != null) {
				job.request.setProgressValue(job.command.progressMonitor().progress());
			}
			job.request.setStatus(status);
			job.request.setEndDate(new Date());
			save(job.request);
		}
		jobs.remove(job.request.getId());
		log.info("Job [" + job.request.getId() + "] ended " + status + ".");
	}

	/**
	 * Takes the progress of each running job from its command, and its status from the last halt
	 * marker in the new lines of its log: halted after "Task HALTED", executing again after the
	 * task resumed or its halt timed out.
	 */
	private void followRunningJobs() {
		for (ManagedJob job : jobs.values()) {
			try {
				JobCommand command = job.command;
				if (command == null) {
					continue;
				}
				String lines = readNewLines(job, command.logFile());
				synchronized (job) {
					if (job.finished) {
						continue;
					}
					job.request.setProgressValue(command.progressMonitor().progress());
					int halted = lines.lastIndexOf(DeploymentJobHandler.HALTED_TASK_STRING);
					int goesOn = Math.max(lines.lastIndexOf(DeploymentJobHandler.RESUMED_TASK_STRING),
							lines.lastIndexOf(DeploymentJobHandler.TIMEDOUT_TASK_STRING));
					JobStatus status = halted > goesOn ? JobStatus.TASK_HALTED : goesOn > halted ? JobStatus.EXECUTING : job.request.getStatus();
					if (status != job.request.getStatus()) {
						job.request.setStatus(status);
						save(job.request);
					}
				}
			} catch (Exception e) {
				log.warn("Job [" + job.request.getId() + "] not followed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The whole lines written to the log since the last read.
	 */
	private String readNewLines(ManagedJob job, File logFile) throws IOException {
		if (logFile == null || logFile.length() <= job.logOffset) {
			return "";
		}
		try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
			byte[] bytes = new byte[(int) (file.length() - job.logOffset)];
			file.seek(job.logOffset);
			file.readFully(bytes);
			String text = new String(bytes, StandardCharsets.UTF_8);
			int end = text.lastIndexOf('\n') + 1;
			job.logOffset += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
			return text.substring(0, end);
		}
	}

	private void queueDueJobs() {
		try {
			for (JobRequest request : jobRequestRepository.findScheduledJobs(new Date(0), new Date())) {
				if (request.getStatus() == JobStatus.SCHEDULED && !jobs.containsKey(request.getId())) {
					scheduleNextRun(request);
					request.setStatus(JobStatus.QUEUED);
					save(request);
					submit(request);
				}
			}
		} catch (Exception e) {
			log.warn("Scheduled jobs not queued: " + e.getMessage(), e);
		}
	}

	/**
	 * A repeating schedule goes on with a new job at its next occurrence, if one comes before the
	 * schedule's end.
	 */
	private void scheduleNextRun(JobRequest request) {
		if (request.getCronValue() == null) {
			return;
		}
		Date after = request.getScheduledDate();
		Date end = request.getCronEndDate() != null ? request.getCronEndDate() : new Date(after.getTime() + NEXT_RUN_HORIZON_MILLIS);
		for (JobCronEvent event : new JobCron(request).getEvents(after, end, 1, 0)) {
			JobRequest next = request.newCopy();
			next.setScheduledDate(event.getStartDate());
			next.setLogfile(null);
			jobRequestRepository.insert(next);
			log.info("Job [" + request.getId() + "] repeats as job [" + next.getId() + "] on " + next.getScheduledDate() + ".");
		}
	}

	private void save(JobRequest request) {
		jobRequestRepository.save(request, false);
	}

	private static void addToLog(JobRequest request, String text) {
		if (StringUtils.isBlank(request.getLogfile())) {
			return;
		}
		try {
			File logFile = new File(request.getLogfile());
			logFile.getParentFile().mkdirs();
			FileServices.addContents(logFile, text);
		} catch (IOException e) {
			log.warn("Job [" + request.getId() + "] log not written: " + e.getMessage());
		}
	}

	private static ThreadFactory daemon(String name) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		};
	}
}
