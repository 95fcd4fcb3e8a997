package com.jalvilia.rapiddeploy.webservice;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotNoDataService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotService;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SortOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The agent's snapshot upload (PUT /streamer/uploadSnapshot with the token of its executing job) and the
 * snapshot's download (GET /streamer/snapshot/{id}/{file}).
 */
public class SnapshotUploadTest {

	private static ConfigurableApplicationContext context;
	private static MockMvc ws;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		context = ServerContextSupport.start();
		ws = ServerContextSupport.webServices();
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	/** The token the snapshot task sends: its user and the job id encrypted for the job's target. */
	private static String jobToken(JobRequest job, Object jobId) {
		String key = JobRequest.getApplicationName(job) + JobRequest.getServerDisplayName(job) + JobRequest.getEnvironmentName(job);
		return Base64.getEncoder().encodeToString(("admin:" + EncryptionUtils.encryptValue(key, String.valueOf(jobId)))
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void theAgentsSnapshotIsStoredForTheInstallationAndDownloaded() throws Exception {
		File snapshots = dir.newFolder("snapshots");
		Server server = new Server("web01");
		context.getBean(ServerRepository.class).insert(server);
		Environment environment = new Environment();
		environment.setName("test");
		environment.setServer(server);
		environment.setSnapshotsPath(snapshots.getAbsolutePath());
		context.getBean(EnvironmentRepository.class).insert(environment);
		DeploymentJobRequest job = new DeploymentJobRequest();
		job.setProjectName("shop");
		job.setNodeName(JobRequest.createNodeName("web01", "127.0.0.1"));
		job.setEnvironmentName("test");
		job.setApplicationName("app");
		job.setStatus(JobStatus.EXECUTING);
		job = (DeploymentJobRequest) context.getBean(JobRequestRepository.class).insert(job);
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(archive)) {
			out.putNextEntry(new ZipEntry("metadata.xml"));
			out.write("<configurationData/>".getBytes(StandardCharsets.UTF_8));
		}
		byte[] zip = archive.toByteArray();

		ws.perform(put("/streamer/uploadSnapshot").param("targetFile", "DEFAULT_SNAPSHOT_PATH/web01_h_test_1.zip")
				.header("Authorization", jobToken(job, 999)).contentType(MediaType.APPLICATION_OCTET_STREAM).content(zip))
				.andExpect(status().isNotAcceptable());
		ws.perform(put("/streamer/uploadSnapshot").param("targetFile", "DEFAULT_SNAPSHOT_PATH/web01_h_test_1.zip")
				.header("Authorization", jobToken(job, job.getId())).contentType(MediaType.APPLICATION_OCTET_STREAM).content(zip))
				.andExpect(status().isOk()).andExpect(content().string(containsString("Snapshot saved in server successfully!")));

		File stored = new File(snapshots, "web01_h_test_1.zip");
		assertArrayEquals(zip, Files.readAllBytes(stored.toPath()));
		List<SnapshotNoData> recorded = context.getBean(SnapshotNoDataService.class).retrieveByLazyDataModelParams(0, 10, "id",
				SortOrder.DESCENDING, Collections.<String, Object>emptyMap(), "id", "LEFT JOIN p.environment e ", null);
		assertEquals(1, recorded.size());
		assertEquals(new File(snapshots, "web01_h_test_1").getAbsolutePath(), recorded.get(0).getFilePath());
		assertEquals("test", recorded.get(0).getEnvironment().getName());
		assertEquals("<configurationData/>", ((Snapshot) context.getBean(SnapshotService.class).findById(recorded.get(0).getId(), true))
				.getSnapshotData());

		String admin = ws.perform(post("/user/create/token").contentType(MediaType.TEXT_PLAIN)
				.content("{\"param1\":\"admin\",\"param2\":\"admin\"}")).andReturn().getResponse().getContentAsString();
		byte[] downloaded = ws.perform(get("/streamer/snapshot/" + recorded.get(0).getId() + "/copy.zip").header("Authorization", admin))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(zip, downloaded);
		ws.perform(get("/streamer/snapshot/12345/copy.zip").header("Authorization", admin)).andExpect(status().isNotFound());
		assertTrue(stored.isFile());

		File taskDirectory = dir.newFolder("task");
		ws.perform(put("/streamer/uploadSnapshot").param("targetFile", taskDirectory.getAbsolutePath() + "/web01_h_test_2.zip")
				.header("Authorization", jobToken(job, job.getId())).contentType(MediaType.APPLICATION_OCTET_STREAM).content(zip))
				.andExpect(status().isOk());
		assertTrue(new File(snapshots, "web01_h_test_2.zip").isFile());
		assertEquals(0, taskDirectory.list().length);
	}
}
