package com.jalvilia.rapiddeploy.service.report.impl;

import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.service.report.ChartService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SortOrder;

/**
 * The dashboard's figures over the job requests (the deployments are the project jobs) and the event log.
 * A calendar is the start of the period (null: all time); the filter's project groups stand for their
 * projects and its environment types restrict the targets. Series by hour ("yyyy-MM-dd-HH"), day
 * ("yyyy-MM-dd") or month ("yyyy-MM") hold every period from the start up to now, 0 where nothing ran.
 */
@Named("chartService")
public class ChartServiceImpl implements ChartService {

	private static final int TOP = 10;

	@Inject
	private JobRequestRepository jobRequestRepository;

	@Inject
	private EventRecordRepository eventRecordRepository;

	@Inject
	private SecurityRepository securityRepository;

	@Override
	public Double getPercentageOfSuccessProjectJobs(Calendar calendar, ChartFilter filter) {
		long finished = 0;
		long completed = 0;
		for (Map.Entry<String, Long> entry : getCountOfFinishedJobs(calendar, filter)) {
			finished += entry.getValue();
			if (JobStatus.getDisplayText(JobStatus.COMPLETED).equals(entry.getKey())) {
				completed = entry.getValue();
			}
		}
		return finished == 0 ? null : completed * 100.0 / finished;
	}

	@Override
	public List<Map.Entry<String, Double>> getSuccessProjectJobTimes(Calendar calendar, ChartFilter filter) {
		return jobRequestRepository.queryExecutionTimes(DeploymentJobRequest.class, date(calendar), JobStatus.COMPLETED,
				projectNames(filter), filter.getEnvTypeNames());
	}

	@Override
	public List<Map.Entry<String, Long>> getTop10UsersActivity(Calendar calendar) {
		List<Map.Entry<String, Long>> activity = eventRecordRepository.queryUserActivity(date(calendar));
		return new ArrayList<>(activity.subList(0, Math.min(TOP, activity.size())));
	}

	@Override
	public String getDeployerNameOfTheWeek(ChartFilter filter) {
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.WEEK_OF_YEAR, -1);
		List<Map.Entry<String, Long>> deployers = jobRequestRepository.queryDeployersActivity(DeploymentJobRequest.class,
				weekAgo.getTime(), JobStatus.COMPLETED, projectNames(filter), filter.getEnvTypeNames(), SortOrder.DESCENDING);
		return deployers.isEmpty() ? "-" : deployers.get(0).getKey();
	}

	/** One entry per finished status, by its display text, in the order of JobStatus.getAllForPreviousJobs. */
	@Override
	public List<Map.Entry<String, Long>> getCountOfFinishedJobs(Calendar calendar, ChartFilter filter) {
		List<Map.Entry<JobStatus, Long>> counts = jobRequestRepository.queryAllStatusCount(date(calendar), projectNames(filter),
				filter.getEnvTypeNames());
		List<Map.Entry<String, Long>> finished = new ArrayList<>();
		for (JobStatus status : JobStatus.getAllForPreviousJobs()) {
			long count = 0;
			for (Map.Entry<JobStatus, Long> entry : counts) {
				if (entry.getKey() == status) {
					count += entry.getValue();
				}
			}
			finished.add(new AbstractMap.SimpleEntry<>(JobStatus.getDisplayText(status), count));
		}
		return finished;
	}

	/** The ten projects with the most completed deployments, the busiest last. */
	@Override
	public List<Map.Entry<String, Long>> getTop10ProjectActivity(Calendar calendar, ChartFilter filter) {
		List<Map.Entry<String, Long>> top = projectActivity(calendar, filter, SortOrder.DESCENDING);
		Collections.reverse(top);
		return top;
	}

	/** The ten projects with the fewest completed deployments, the quietest first. */
	@Override
	public List<Map.Entry<String, Long>> getBottom10ProjectActivity(Calendar calendar, ChartFilter filter) {
		return projectActivity(calendar, filter, SortOrder.ASCENDING);
	}

	private List<Map.Entry<String, Long>> projectActivity(Calendar calendar, ChartFilter filter, SortOrder sortOrder) {
		List<String> projectNames = projectNames(filter);
		List<Map.Entry<String, Long>> activity = new ArrayList<>();
		for (Map.Entry<String, Long> entry : jobRequestRepository.queryProjectActivity(date(calendar), JobStatus.COMPLETED,
				filter.getEnvTypeNames(), sortOrder)) {
			if (activity.size() < TOP && (projectNames.isEmpty() || projectNames.contains(entry.getKey()))) {
				activity.add(entry);
			}
		}
		return activity;
	}

	@Override
	public List<Map.Entry<String, Long>> getHourlyCountOfProjectJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.HOUR_OF_DAY, "yyyy-MM-dd-HH", 0L, jobRequestRepository.queryCountByHour(
				DeploymentJobRequest.class, date(calendar), projectNames(filter), filter.getEnvTypeNames()));
	}

	@Override
	public List<Map.Entry<String, Long>> getDailyCountOfProjectJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.DAY_OF_MONTH, "yyyy-MM-dd", 0L, jobRequestRepository.queryCountByDate(
				DeploymentJobRequest.class, date(calendar), projectNames(filter), filter.getEnvTypeNames()));
	}

	@Override
	public List<Map.Entry<String, Long>> getMonthlyCountOfProjectJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.MONTH, "yyyy-MM", 0L, jobRequestRepository.queryCountByMonth(
				DeploymentJobRequest.class, date(calendar), projectNames(filter), filter.getEnvTypeNames()));
	}

	/** Jobs of every kind (deployments and plan runs) that an approver let run. */
	@Override
	public long getCountOfApprovedJobs(Calendar calendar, ChartFilter filter) {
		long approved = 0;
		for (Map.Entry<String, Long> entry : jobRequestRepository.queryApprovedCountByMonth(JobRequest.class,
				date(calendar), projectNames(filter), filter.getEnvTypeNames())) {
			approved += entry.getValue();
		}
		return approved;
	}

	@Override
	public long getCountOfRejectedJobs(Calendar calendar, ChartFilter filter) {
		for (Map.Entry<String, Long> entry : getCountOfFinishedJobs(calendar, filter)) {
			if (JobStatus.getDisplayText(JobStatus.REJECTED).equals(entry.getKey())) {
				return entry.getValue();
			}
		}
		return 0;
	}

	@Override
	public List<Map.Entry<String, Long>> getHourlyApprovedCountOfJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.HOUR_OF_DAY, "yyyy-MM-dd-HH", 0L, jobRequestRepository.queryApprovedCountByHour(
				JobRequest.class, date(calendar), projectNames(filter), filter.getEnvTypeNames()));
	}

	@Override
	public List<Map.Entry<String, Long>> getDailyApprovedCountOfJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.DAY_OF_MONTH, "yyyy-MM-dd", 0L, jobRequestRepository.queryApprovedCountByDate(
				JobRequest.class, date(calendar), projectNames(filter), filter.getEnvTypeNames()));
	}

	@Override
	public List<Map.Entry<String, Long>> getMonthlyApprovedCountOfJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.MONTH, "yyyy-MM", 0L, jobRequestRepository.queryApprovedCountByMonth(
				JobRequest.class, date(calendar), projectNames(filter), filter.getEnvTypeNames()));
	}

	@Override
	public List<Map.Entry<String, Double>> getHourlyAverageTimeOfCompletedProjectJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.HOUR_OF_DAY, "yyyy-MM-dd-HH", 0.0, jobRequestRepository.queryAverageExecutionTimeByHour(
				DeploymentJobRequest.class, date(calendar), JobStatus.COMPLETED, projectNames(filter), filter.getEnvTypeNames()));
	}

	@Override
	public List<Map.Entry<String, Double>> getDailyAverageTimeOfCompletedProjectJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.DAY_OF_MONTH, "yyyy-MM-dd", 0.0, jobRequestRepository.queryAverageExecutionTimeByDate(
				DeploymentJobRequest.class, date(calendar), JobStatus.COMPLETED, projectNames(filter), filter.getEnvTypeNames()));
	}

	@Override
	public List<Map.Entry<String, Double>> getMonthlyAverageTimeOfCompletedProjectJobs(Calendar calendar, ChartFilter filter) {
		return byPeriod(calendar, Calendar.MONTH, "yyyy-MM", 0.0, jobRequestRepository.queryAverageExecutionTimeByMonth(
				DeploymentJobRequest.class, date(calendar), JobStatus.COMPLETED, projectNames(filter), filter.getEnvTypeNames()));
	}

	/**
	 * The values by period from the calendar's period (none: the first one found) up to the current one, in time
	 * order, zero where none was found.
	 */
	private static <T> List<Map.Entry<String, T>> byPeriod(Calendar calendar, int field, String pattern, T zero,
			List<Map.Entry<String, T>> found) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		Map<String, T> values = new TreeMap<>();
		Calendar period = calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
		if (calendar == null && !found.isEmpty()) {
			period.setTime(format.parse(found.get(0).getKey(), new ParsePosition(0)));
		}
		Date now = new Date();
		while (!period.getTime().after(now)) {
			values.put(format.format(period.getTime()), zero);
			period.add(field, 1);
		}
		values.put(format.format(now), zero);
		for (Map.Entry<String, T> entry : found) {
			values.put(entry.getKey(), entry.getValue());
		}
		return new ArrayList<>(values.entrySet());
	}

	private List<String> projectNames(ChartFilter filter) {
		List<String> projectNames = new ArrayList<>();
		for (String projectGroupName : filter.getProjectGroupNames()) {
			projectNames.addAll(securityRepository.loadProjGroup(projectGroupName).getProjects());
		}
		return projectNames;
	}

	private static Date date(Calendar calendar) {
		return calendar == null ? null : calendar.getTime();
	}
}
