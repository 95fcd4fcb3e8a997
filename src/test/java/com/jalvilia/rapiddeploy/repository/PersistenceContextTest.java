package com.jalvilia.rapiddeploy.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseConfig;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseManager;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotRepository;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.web.context.SequenceCalibrator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.swing.SortOrder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;

/**
 * Installs the shipped database into an empty MV_HOME, starts it and builds the persistence context
 * over it, as the server's start does.
 */
public class PersistenceContextTest {

	private static File mvHome;
	private static GenericApplicationContext context;

	@BeforeClass
	public static void startDatabaseAndContext() throws Exception {
		mvHome = Files.createTempDirectory("mv-home").toFile();
		System.setProperty("MV_HOME", mvHome.getAbsolutePath());
		DatabaseConfig config = new DatabaseConfig();
		try (ServerSocket socket = new ServerSocket(0)) {
			config.setPort(String.valueOf(socket.getLocalPort()));
		}
		List<Message> msgs = new ArrayList<>(DatabaseManager.getInstance().init(config));
		msgs.addAll(DatabaseManager.getInstance().start());
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));

		Properties props = PropertyCache.getProperties();
		props.setProperty("rapiddeploy.datasource.classname", "org.hsqldb.jdbc.JDBCDataSource");
		props.setProperty("rapiddeploy.datasource.url", "jdbc:hsqldb:hsql://127.0.0.1:" + config.getPort() + "/rapiddeploy");
		props.setProperty("rapiddeploy.datasource.username", "sa");
		props.setProperty("rapiddeploy.datasource.password", "sa");
		props.setProperty("rapiddeploy.datasource.dialect", "org.hibernate.dialect.HSQLDialect");
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(props);
		context = new GenericApplicationContext();
		context.addBeanFactoryPostProcessor(placeholders);
		context.registerBean(GlobalConfig.class);
		new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:spring/rd-persistence-context.xml");
		context.refresh();
	}

	@AfterClass
	public static void stop() throws Exception {
		context.close();
		DatabaseManager.getInstance().shutdown();
		System.clearProperty("MV_HOME");
		FileUtils.deleteDirectory(mvHome);
	}

	@Test
	public void projectAndServerRoundTripWritesAnEventPerChange() {
		ProjectRepository projects = context.getBean(ProjectRepository.class);
		ServerRepository servers = context.getBean(ServerRepository.class);
		EventRecordRepository events = context.getBean(EventRecordRepository.class);
		long eventsBefore = events.countAll();

		projects.insert(new Project("round-trip", "a project", true));
		Server server = new Server("rt-server");
		server.setHostnames(Arrays.asList("host1", "host2"));
		servers.insert(server);

		assertEquals("a project", projects.loadProjectByName("round-trip").getDescription());
		assertEquals(Arrays.asList("host1", "host2"), servers.findByName("rt-server").getHostnames());
		assertTrue(names(projects.findAll()).contains("round-trip"));
		assertTrue(servers.findAllServerDisplayNames().contains("rt-server"));

		servers.deleteServer("rt-server");
		assertFalse(servers.validatebyName("rt-server", false));
		List<EventRecord> all = events.findAll();
		assertEquals(eventsBefore + 3, all.size());
		assertEquals(EventRecord.Type.DELETE, all.get(all.size() - 1).getType());
	}

	@Test
	public void lazyPageIsFilteredAndSorted() {
		ProjectRepository projects = context.getBean(ProjectRepository.class);
		for (String name : new String[] {"paging-b", "paging-a", "paging-c", "other"}) {
			projects.insert(new Project(name, null, true), false);
		}
		Map<String, Object> filters = Collections.<String, Object>singletonMap("name", "PAGING");

		List<Project> page = projects.findByPrimeFacesLazyDataModelParameters(0, 2, "name", SortOrder.DESCENDING, filters,
				"name", "", null);

		assertEquals(Arrays.asList("paging-c", "paging-b"), names(page));
		assertEquals(3L, projects.countAllByPrimeFacesLazyDataModelParameters(filters, "name", "", null).longValue());
	}

	@Test
	public void superUserIsFoundWhateverTheCase() {
		String superUser = new GlobalConfig().getSuperUserName();

		UserDetail user = context.getBean(UserDetailRepository.class).loadUserDetailByUsername(superUser.toUpperCase(), true);

		assertEquals(superUser, user.getUsername());
		assertTrue(PasswordEncoderFactories.createDelegatingPasswordEncoder().matches("admin", user.getPassword()));
	}

	@Test
	public void sequenceCalibrationRestartsIdsAboveTheStoredOnes() {
		EventRecordRepository events = context.getBean(EventRecordRepository.class);
		events.insert(new EventRecord());
		int maxId = Collections.max(events.findAll().stream().map(EventRecord::getId).collect(Collectors.toList()));

		new SequenceCalibrator(context.getBean(DataSource.class)).calibrateAll();

		EventRecord next = events.insert(new EventRecord());
		assertEquals(maxId + 50, next.getId().intValue());
	}

	@Test
	public void eventCountOfALaterPageIsTheTotalAndTheListKeepsItsSort() {
		EventRecordRepository events = context.getBean(EventRecordRepository.class);
		String[] newestFirst = {"a", "c", "b"};
		for (int i = 0; i < newestFirst.length; i++) {
			EventRecord event = new EventRecord();
			event.setProjectName("event-page");
			event.setUsername(newestFirst[i]);
			event.setRequestDate(DateUtils.addHours(new Date(), -i));
			events.insert(event);
		}
		EventRecord criteria = new EventRecord();
		criteria.setProjectName("event-page");
		JpaSelectHelper secondPage = new JpaSelectHelper();
		secondPage.setOffset(1);
		secondPage.setMaxResults(1);
		secondPage.setOrderBy("username");

		assertEquals(3, events.countEventsByCriteria(criteria, secondPage).intValue());
		assertEquals("b", events.listEventsByCriteria(criteria, secondPage).get(0).getUsername());
	}

	@Test
	public void jobsAreListedFromAStartDateWithNoEndDate() {
		JobRequestRepository jobs = context.getBean(JobRequestRepository.class);
		DeploymentJobRequest job = new DeploymentJobRequest();
		job.setProjectName("started");
		job.setStartDate(new Date());
		jobs.insert(job);
		DeploymentJobRequest criteria = new DeploymentJobRequest();
		criteria.setProjectName("started");
		criteria.setStartDate(DateUtils.addHours(new Date(), -1));

		assertEquals(1, jobs.listByCriteria(criteria, new JpaSelectHelper()).size());
	}

	@Test
	public void purgeRemovesAnOldSnapshotsFolderWithItsFiles() throws Exception {
		File folder = new File(mvHome, "snapshots/old");
		FileUtils.writeStringToFile(new File(folder, "conf/app.properties"), "port=8080", StandardCharsets.UTF_8);
		Snapshot snapshot = new Snapshot();
		snapshot.setFilePath(folder.getAbsolutePath());
		snapshot.setCollectionDate(DateUtils.addDays(new Date(), -2));
		SnapshotRepository snapshots = context.getBean(SnapshotRepository.class);
		snapshots.insert(snapshot);

		snapshots.purgeSnapshots(DateUtils.addDays(new Date(), -1));

		assertFalse(folder.exists());
	}

	private static List<String> names(List<Project> projects) {
		return projects.stream().map(Project::getName).collect(Collectors.toList());
	}
}
