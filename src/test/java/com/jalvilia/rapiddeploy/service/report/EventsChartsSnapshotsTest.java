package com.jalvilia.rapiddeploy.service.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.SnapshotTask;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.event.EventRecordService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotNoDataService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotService;
import com.jalvilia.rapiddeploy.utilities.diff.ComparisonResult.ResultType;
import com.jalvilia.rapiddeploy.utilities.diff.ZipFilesComparator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The event log, the dashboard's charts and the snapshots through the services of the server's context.
 */
public class EventsChartsSnapshotsTest {

	private static ConfigurableApplicationContext context;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		context = ServerContextSupport.start();
		ServerContextSupport.login("admin", "admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	private static DeploymentJobRequest deployment(String project, JobStatus status, Date requestDate, int seconds, String approver) {
		DeploymentJobRequest job = new DeploymentJobRequest();
		job.setProjectName(project);
		job.setEnvTypeName(project.equals("shop") ? "events" : "charts");
		job.setAuthUserName(approver);
		job.setUserName("ann");
		job.setStatus(status);
		job.setRequestDate(requestDate);
		job.setStartDate(requestDate);
		job.setEndDate(DateUtils.addSeconds(requestDate, seconds));
		return (DeploymentJobRequest) context.getBean(JobRequestRepository.class).insert(job);
	}

	private static Map<String, Object> filters(Object... pairs) {
		Map<String, Object> filters = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			filters.put((String) pairs[i], pairs[i + 1]);
		}
		return filters;
	}

	@Test
	public void aDeploymentsEventsAreListedByTheFiltersAndRemoved() {
		EventRecordService events = context.getBean("eventRecordService", EventRecordService.class);
		deployment("shop", JobStatus.SUBMITTED, new Date(), 0, null);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.addDays(new Date(), -1));

		List<EventRecord> page = events.retrieveByLazyDataModelParams(0, 10, "id", SortOrder.DESCENDING, filters("projectName", "shop"),
				"id", " ", null);
		assertEquals(1, page.size());
		assertEquals(EventRecord.Type.CREATE, page.get(0).getType());
		assertEquals("admin", page.get(0).getUsername());
		assertEquals(1L, events.countAllByLazyDataModelParams(filters("projectName", "shop", "type", "CREATE", "requestDate", today),
				"id", " ", null).longValue());
		assertEquals(0L, events.countAllByLazyDataModelParams(filters("projectName", "shop", "type", "DELETE"), "id", " ", null).longValue());
		assertEquals("one day from the date", 0L,
				events.countAllByLazyDataModelParams(filters("projectName", "shop", "requestDate", yesterday), "id", " ", null).longValue());
		assertEquals("ALL: from the date up to now", 1L, events.countAllByLazyDataModelParams(
				filters("projectName", "shop", "requestDate", yesterday, "description", "ALL"), "id", " ", null).longValue());

		events.removeEvent(events.fetchEntry(page.get(0).getId()));
		assertEquals(0L, events.countAllByLazyDataModelParams(filters("projectName", "shop"), "id", " ", null).longValue());
	}

	@Test
	public void chartsCountTheJobsByPeriodAndRankTheProjects() {
		ChartService charts = context.getBean("chartService", ChartService.class);
		Date now = new Date();
		deployment("alpha", JobStatus.COMPLETED, now, 30, null);
		deployment("alpha", JobStatus.COMPLETED, now, 90, null);
		deployment("alpha", JobStatus.FAILED, now, 10, null);
		deployment("alpha", JobStatus.COMPLETED, DateUtils.addDays(now, -1), 60, "boss");
		deployment("beta", JobStatus.COMPLETED, DateUtils.addDays(now, -3), 60, null);
		deployment("beta", JobStatus.REJECTED, now, 0, null);
		deployment("gamma", JobStatus.COMPLETED, DateUtils.addDays(now, -40), 60, null);
		ChartFilter filter = new ChartFilter();
		filter.getEnvTypeNames().add("charts");
		Calendar twoWeeks = Calendar.getInstance();
		twoWeeks.add(Calendar.WEEK_OF_YEAR, -2);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

		List<Map.Entry<String, Long>> daily = charts.getDailyCountOfProjectJobs(twoWeeks, filter);
		assertEquals("every day from two weeks ago up to today", 15, daily.size());
		assertEquals(day.format(twoWeeks.getTime()), daily.get(0).getKey());
		assertEquals(day.format(now), daily.get(14).getKey());
		assertEquals(Long.valueOf(4), daily.get(14).getValue());
		assertEquals(Long.valueOf(1), daily.get(13).getValue());
		assertEquals(Long.valueOf(1), daily.get(11).getValue());
		assertEquals(Long.valueOf(0), daily.get(5).getValue());
		Calendar dayAgo = Calendar.getInstance();
		dayAgo.add(Calendar.DAY_OF_YEAR, -1);
		List<Map.Entry<String, Long>> hourly = charts.getHourlyCountOfProjectJobs(dayAgo, filter);
		assertEquals(25, hourly.size());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd-HH").format(now), hourly.get(24).getKey());
		assertEquals(Long.valueOf(4), hourly.get(24).getValue());
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		assertEquals(13, charts.getMonthlyCountOfProjectJobs(yearAgo, filter).size());
		List<Map.Entry<String, Long>> allTime = charts.getDailyCountOfProjectJobs(null, filter);
		assertEquals("every day from the first job's", day.format(DateUtils.addDays(now, -40)), allTime.get(0).getKey());
		assertEquals(41, allTime.size());

		assertEquals("4 of 6 finished jobs completed", 66.667, charts.getPercentageOfSuccessProjectJobs(twoWeeks, filter), 0.001);
		assertEquals("[Completed=5, Failed=1, Cancelled=0, Timed Out=0, Unexecutable=0, Rejected=1]",
				charts.getCountOfFinishedJobs(null, filter).toString());
		assertEquals("[Max=90.0, Min=30.0, Avg=60.0]", charts.getSuccessProjectJobTimes(twoWeeks, filter).toString());
		assertEquals("the busiest last", "[beta=1, alpha=3]", charts.getTop10ProjectActivity(twoWeeks, filter).toString());
		assertEquals("the quietest first", "[beta=1, alpha=3]", charts.getBottom10ProjectActivity(twoWeeks, filter).toString());
		assertEquals("ann", charts.getDeployerNameOfTheWeek(filter));
		assertEquals(1L, charts.getCountOfApprovedJobs(null, filter));
		assertEquals(1L, charts.getCountOfRejectedJobs(null, filter));
		ChartFilter nothing = new ChartFilter();
		nothing.getEnvTypeNames().add("none");
		assertNull(charts.getPercentageOfSuccessProjectJobs(null, nothing));
		assertEquals("-", charts.getDeployerNameOfTheWeek(nothing));
	}

	private File snapshot(File home, File snapshots) throws Throwable {
		SnapshotTask task = new SnapshotTask();
		task.putTaskParamAsString("installationPath", home.getAbsolutePath());
		task.putTaskParamAsString("configFilesetIncludes", "conf/**");
		task.putTaskParamAsString("saveOnTarget", "true");
		task.putTaskParamAsString("snapshotDirectory", snapshots.getAbsolutePath());
		Map<String, Object> jobParams = new HashMap<String, Object>();
		jobParams.put("server", "web01");
		jobParams.put("environment", "test");
		task.initTask(jobParams);
		task.runTask(new HashMap<String, Object>());
		return snapshots.listFiles()[0];
	}

	@Test
	public void snapshotsAreRecordedFoundExpandedCompactedAndCompared() throws Throwable {
		SnapshotService snapshots = context.getBean("snapshotService", SnapshotService.class);
		Server server = new Server("snap01");
		context.getBean(ServerRepository.class).insert(server);
		Environment environment = new Environment();
		environment.setName("test");
		environment.setServer(server);
		context.getBean(EnvironmentRepository.class).insert(environment);
		File home = dir.newFolder("home");
		File properties = new File(home, "conf/app.properties");
		FileUtils.writeStringToFile(properties, "port=8080", StandardCharsets.UTF_8);
		Snapshot first = snapshots.insertSnapshot(environment, snapshot(home, dir.newFolder("first")).getAbsolutePath());
		FileUtils.writeStringToFile(properties, "port=9090", StandardCharsets.UTF_8);
		Snapshot second = snapshots.insertSnapshot(environment, snapshot(home, dir.newFolder("second")).getAbsolutePath());

		assertEquals(ResultType.CHANGED, new ZipFilesComparator(first.getFilePath() + ".zip", second.getFilePath() + ".zip")
				.getDifferences().getResultMap().get("conf/app.properties").getKey());
		Snapshot found = (Snapshot) snapshots.findById(first.getId(), true);
		assertTrue(found.getSnapshotData(), found.getSnapshotData().contains("port=8080"));
		assertTrue(snapshots.findById(second.getId(), false) instanceof SnapshotNoData);
		SnapshotNoDataService list = context.getBean("snapshotNoDataService", SnapshotNoDataService.class);
		assertEquals(2L, list.countAllByLazyDataModelParams(filters("filePath", "web01"), "id", "LEFT JOIN p.environment e ", "").longValue());

		File folder = new File(found.getFilePath());
		snapshots.expandSnapshot(found, false);
		assertEquals("port=8080", FileUtils.readFileToString(new File(folder, "conf/app.properties"), StandardCharsets.UTF_8));
		FileUtils.writeStringToFile(new File(folder, "conf/app.properties"), "port=9090", StandardCharsets.UTF_8);
		FileUtils.delete(new File(folder, "metadata.xml"));
		snapshots.compactSnapshot(found, true);
		assertFalse(folder.exists());

		Map<String, Map.Entry<ResultType, java.util.zip.ZipEntry[]>> differences = new ZipFilesComparator(found.getFilePath() + ".zip",
				second.getFilePath() + ".zip").getDifferences().getResultMap();
		assertEquals(ResultType.UNCHANGED, differences.get("conf/app.properties").getKey());
		assertEquals(ResultType.ADDED, differences.get("metadata.xml").getKey());
		assertNull("no folder entries, as in the task's archive", differences.get("conf/"));
	}
}
