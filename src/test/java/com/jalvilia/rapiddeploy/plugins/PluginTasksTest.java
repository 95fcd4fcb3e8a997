package com.jalvilia.rapiddeploy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.task.core.Batch;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.K8s;
import com.jalvilia.rapiddeploy.plugins.database.flyway.FlywayRepairTask;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;
import com.offbytwo.jenkins.JenkinsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.HipChatStandIn;
import standin.JenkinsStandIn;

/**
 * Plugin tasks run from an orchestration against local replacements of the services they call: a
 * HipChat room, a Kubernetes API server, a Jenkins server, an HSQLDB database, the tools of the Chef install, a file
 * Maven repository and Liberty's server script.
 */
public class PluginTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hipChatNotificationReachesTheRoomAndARestCallReadsItBack() throws Exception {
		HipChatStandIn hipChat = new HipChatStandIn("ops");
		hipChat.start(0);
		System.setProperty("hipchat.url", "http://127.0.0.1:" + hipChat.getPort() + "/v2");
		File room = new File(tmp.getRoot(), "room.json");
		try {
			assertEquals(0, run("<task name=\"Tell\" class=\"com.jalvilia.rapiddeploy.plugins.social.hipchat.task.HipChatMessage\">"
					+ param("accessToken", "t25") + param("messageRoom", "ops") + param("message", "shop ${version} deployed") + param("outputParameter", "sent") + "</task>"
					+ "<task name=\"Read\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.rest.RESTCallTask\">"
					+ param("restServiceURL", "http://127.0.0.1:${hipChatPort}/v2/room/ops") + param("restHttpMethod", "GET") + param("logResponseBody", "true") + param("binaryResponse", "true")
					+ param("headerParamsValue", "Authorization=Bearer t25") + param("headerParamsSplitRegex", ";") + param("headerKeyValueSplitRegex", "=")
					+ param("responseDataOutputFilePath", room.getPath()) + "</task>", "version=1.2", "hipChatPort=" + hipChat.getPort()));
		} finally {
			System.clearProperty("hipchat.url");
			hipChat.stop();
		}
		String answer = FileUtils.readFileToString(room, StandardCharsets.UTF_8);
		assertTrue(answer, answer.contains("\"message\":\"shop 1.2 deployed\""));
	}

	/**
	 * A Kubernetes API server that echoes every created object, finds nothing on a GET and accepts a
	 * DELETE; it logs each request, and the kube config file in tmp points at it.
	 */
	private HttpServer kubernetesApi(List<String> requests) throws Exception {
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/", exchange -> {
			byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			requests.add(method + " " + exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			if (!"POST".equals(method)) {
				body = ("{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"code\":" + ("GET".equals(method) ? "404}" : "200}")).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders("POST".equals(method) ? 201 : "GET".equals(method) ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		api.start();
		FileUtils.write(tmp.newFile("kubeconfig"), "apiVersion: v1\nkind: Config\nclusters:\n- cluster: {server: \"http://127.0.0.1:" + api.getAddress().getPort()
				+ "\"}\n  name: c\ncontexts:\n- context: {cluster: c, user: u}\n  name: c\ncurrent-context: c\nusers:\n- name: u\n  user: {token: t25}\n",
				StandardCharsets.UTF_8);
		return api;
	}

	@Test
	public void kubernetesDeploymentIsCreatedInTheAppsGroup() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer api = kubernetesApi(requests);
		try {
			assertEquals(0, run("<task name=\"Deploy\" class=\"com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.tasks.CreateK8sResourceTask\">"
					+ param("kubeConfigPath", tmp.getRoot() + "/kubeconfig") + param("namespace", "default") + param("resourceType", "Deployment")
					+ param("YAMLBody", "apiVersion: apps/v1\nkind: Deployment\nmetadata:\n  name: shop\n") + param("outputParameter", "deployment") + "</task>"));
		} finally {
			api.stop(0);
		}
		assertTrue(requests.toString(), requests.contains("POST /apis/apps/v1/namespaces/default/deployments"));
	}

	/**
	 * Each readiness wait of a deployment's new instance fails at its first check. The first
	 * deployment creates only a pod, the second only a service.
	 */
	@Test
	public void kubernetesInstanceWhoseReadinessWaitFailsRemovesThePodOrServiceItCreated() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer api = kubernetesApi(requests);
		File svcYaml = tmp.newFile("svc.yaml");
		FileUtils.write(svcYaml, "apiVersion: v1\nkind: Service\nmetadata:\n  name: shop\n  namespace: default\n", StandardCharsets.UTF_8);
		File podYaml = tmp.newFile("pod.yaml");
		FileUtils.write(podYaml, "apiVersion: v1\nkind: Pod\nmetadata:\n  name: shop-pod\n  namespace: default\n", StandardCharsets.UTF_8);
		K8s k8s = new K8s();
		k8s.init(new Server("web01"));
		Map<String, String> values = new HashMap<String, String>();
		values.put(K8s.PLUGINDATAFIELD_CONFIG_PATH, tmp.getRoot() + "/kubeconfig");
		values.put(K8s.PLUGINDATAFIELD_NAMESPACE, "default");
		values.put(K8s.PLUGINDATAFIELD_NEW_SVC_YAML_PATH, svcYaml.getPath());
		try {
			for (String podYamlPath : new String[] { podYaml.getPath(), "" }) {
				values.put(K8s.PLUGINDATAFIELD_NEW_POD_YAML_PATH, podYamlPath);
				k8s.getPluginData().setPluginDataValues(values, true);
				k8s.setPluginData(k8s.getPluginData());
				try {
					k8s.createNewInstanceOnDeployment("web01");
					fail("the readiness wait did not fail");
				} catch (CloudProviderException expected) {
				}
			}
		} finally {
			api.stop(0);
		}
		assertTrue(requests.toString(), requests.contains("DELETE /api/v1/namespaces/default/pods/shop-pod"));
		assertTrue(requests.toString(), requests.contains("DELETE /api/v1/namespaces/default/services/shop"));
	}

	@Test(timeout = 60000)
	public void jenkinsFirstBuildOfAJobIsWaitedFor() throws Exception {
		JenkinsStandIn jenkins = new JenkinsStandIn();
		jenkins.start(0);
		String url = "http://127.0.0.1:" + jenkins.getPort();
		JenkinsServer server = new JenkinsServer(new URI(url));
		try {
			server.createJob("shop", "<project/>", true);
			assertEquals(0, run("<task name=\"Build\" class=\"com.jalvilia.rapiddeploy.plugins.build.jenkins.task.InvokeJob\">"
					+ param("jenkinsUrl", url) + param("jenkinsJobName", "shop") + param("waitForBuild", "true") + param("VERSION", "1.2") + "</task>"));
			assertEquals(1, server.getJob("shop").getLastBuild().getNumber());
		} finally {
			server.close();
			jenkins.stop();
		}
	}

	@Test
	public void liquibaseChangeLogIsGeneratedAtTheGivenPath() throws Exception {
		String url = "jdbc:hsqldb:mem:liquibase25";
		File changeLog = tmp.newFile("master.xml");
		File generated = new File(tmp.getRoot(), "out/generated.xml");
		new File(tmp.getRoot(), "out").mkdirs();
		try (Connection connection = DriverManager.getConnection(url, "SA", "")) {
			connection.createStatement().execute("CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(50))");
			assertEquals(0, run("<task name=\"Generate\" class=\"com.jalvilia.rapiddeploy.plugins.database.liquibase.LiquibaseGenerateChangeLogTask\">"
					+ param("databaseUrl", url) + param("username", "SA") + param("password", "") + param("changeLogFilePath", changeLog.getPath())
					+ param("generatedChangeLogPath", generated.getPath()) + param("changeLogFormat", "xml") + "</task>"));
			connection.createStatement().execute("SHUTDOWN");
		}
		String xml = FileUtils.readFileToString(generated, StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<createTable") && xml.contains("tableName=\"CUSTOMER\""));
	}

	@Test
	public void liquibaseDiffChangeLogFailsWhenTheReferenceDatabaseIsMissing() throws Exception {
		assertEquals(255, run("<task name=\"Diff\" class=\"com.jalvilia.rapiddeploy.plugins.database.liquibase.LiquibaseDiffChangeLogTask\">"
				+ param("databaseUrl", "jdbc:hsqldb:mem:liquibase26") + param("username", "SA") + param("password", "")
				+ param("changeLogFilePath", tmp.newFile("master.xml").getPath()) + param("referenceDatabaseUrl", "jdbc:hsqldb:mem:reference26;ifexists=true")
				+ param("referenceDatabaseUsername", "SA") + param("referenceDatabasePassword", "") + param("diffOutputFilePath", tmp.getRoot() + "/diff.xml")
				+ param("diffTypes", "tables") + param("changeLogFormat", "xml") + "</task>"));
	}

	@Test
	public void chefSoloIsCheckedAfterItsInstall() throws Exception {
		File bin = tmp.newFolder("bin");
		File calls = new File(tmp.getRoot(), "calls.txt");
		for (String tool : new String[] { "sudo", "curl", "chef-solo" }) {
			File script = new File(bin, tool);
			FileUtils.write(script, "#!/bin/sh\necho \"" + tool + " $*\" >> " + calls + "\n" + ("sudo".equals(tool) ? "exec \"$@\"\n" : ""), StandardCharsets.UTF_8);
			script.setExecutable(true);
		}
		File definition = tmp.newFile();
		FileUtils.write(definition, "<batchDefinition><tasks><task name=\"Chef\" class=\"com.jalvilia.rapiddeploy.plugins.cloudprovisioner.chef.task.InstallChefSolo\"/>"
				+ "</tasks></batchDefinition>", StandardCharsets.UTF_8);
		ProcessBuilder runner = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Batch.class.getName(), "definition=" + definition, "log4j=none", "name=chef", "archiveRoot=" + tmp.getRoot());
		runner.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		runner.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "runner.log"));

		assertEquals(0, runner.start().waitFor());
		String tools = FileUtils.readFileToString(calls, StandardCharsets.UTF_8);
		assertTrue(tools, tools.startsWith("sudo true\n") && tools.contains("sudo bash\n") && tools.endsWith("\nchef-solo -v\n"));
	}

	@Test
	public void flywayRepairRealignsAChangedMigrationSoThatValidatePasses() throws Throwable {
		File v1 = new File(tmp.newFolder("sql"), "V1__customer.sql");
		FileUtils.write(v1, "CREATE TABLE CUSTOMER (ID INT);", StandardCharsets.UTF_8);
		String db = param("databaseUrl", "jdbc:hsqldb:mem:flyway25") + param("username", "SA") + param("password", "")
				+ param("dbMigrationLocationPaths", "filesystem:" + v1.getParent()) + "</task>";
		String flyway = "<task name=\"Flyway\" class=\"com.jalvilia.rapiddeploy.plugins.database.flyway.Flyway";
		assertEquals(0, run(flyway + "MigrateTask\">" + db));
		FileUtils.write(v1, "CREATE TABLE CUSTOMER (ID INT, NAME VARCHAR(9));", StandardCharsets.UTF_8);
		assertEquals(0, run(flyway + "RepairTask\">" + db + flyway + "ValidateTask\">" + db));

		FlywayRepairTask repair = new FlywayRepairTask();
		repair.putTaskParamAsString("databaseUrl", "jdbc:hsqldb:mem:flyway25");
		try {
			repair.runTask(new HashMap<String, Object>());
			fail();
		} catch (Exception e) {
			assertEquals("Not all required parameters have been provided to this task.", e.getMessage());
		}
	}

	@Test
	public void flywayRepairAndValidateTakeACommaSeparatedListOfLocations() throws Exception {
		File v1 = new File(tmp.newFolder("v1"), "V1__customer.sql");
		FileUtils.write(v1, "CREATE TABLE CUSTOMER (ID INT);", StandardCharsets.UTF_8);
		File v2 = new File(tmp.newFolder("v2"), "V2__orders.sql");
		FileUtils.write(v2, "CREATE TABLE ORDERS (ID INT);", StandardCharsets.UTF_8);
		String db = param("databaseUrl", "jdbc:hsqldb:mem:flyway26") + param("username", "SA") + param("password", "")
				+ param("dbMigrationLocationPaths", "filesystem:" + v1.getParent() + ",filesystem:" + v2.getParent()) + "</task>";
		String flyway = "<task name=\"Flyway\" class=\"com.jalvilia.rapiddeploy.plugins.database.flyway.Flyway";
		assertEquals(0, run(flyway + "MigrateTask\">" + db));
		FileUtils.write(v2, "CREATE TABLE ORDERS (ID INT, TOTAL INT);", StandardCharsets.UTF_8);
		assertTrue(run(flyway + "ValidateTask\">" + db) != 0);
		assertEquals(0, run(flyway + "RepairTask\">" + db + flyway + "ValidateTask\">" + db));
	}

	@Test
	public void mavenDownloadResolvesTheDependenciesOfAPomWithJdkProfiles() throws Exception {
		File remote = tmp.newFolder("remote");
		File local = new File(tmp.getRoot(), "local");
		for (String artifact : new String[] { "shop", "lib" }) {
			File dir = new File(remote, "org/shop/" + artifact + "/1");
			FileUtils.write(new File(dir, artifact + "-1.jar"), artifact, StandardCharsets.UTF_8);
			FileUtils.write(new File(dir, artifact + "-1.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>org.shop</groupId><artifactId>" + artifact
					+ "</artifactId><version>1</version>" + ("lib".equals(artifact) ? "" : "<profiles><profile><id>j</id><activation><jdk>[1.8,)</jdk></activation></profile></profiles>"
					+ "<dependencies><dependency><groupId>org.shop</groupId><artifactId>lib</artifactId><version>1</version></dependency></dependencies>") + "</project>",
					StandardCharsets.UTF_8);
		}
		assertEquals(0, run("<task name=\"Download\" class=\"com.jalvilia.rapiddeploy.plugins.artifact.maven.task.DownloadFromMavenTask\">"
				+ param("remoteRepositoryUrl", remote.toURI().toString()) + param("localRepositoryPath", local.getPath()) + param("mavenArtifactId", "org.shop:shop")
				+ param("artifactVersion", "1") + param("resolveDependencies", "true") + "</task>"));
		assertTrue(new File(local, "org/shop/lib/1/lib-1.jar").isFile());
	}

	/** The server's folder exists only once "server create" has ended: the server.xml is written after it. */
	@Test
	public void libertyServerIsCreatedBeforeItsServerXmlIsWritten() throws Exception {
		File server = new File(tmp.getRoot(), "wlp/bin/server");
		FileUtils.write(server, "#!/bin/sh\nexec >/dev/null\nsleep 1\nmkdir -p \"$(dirname \"$0\")/../usr/servers/$2\"\necho '<server/>' > \"$(dirname \"$0\")/../usr/servers/$2/server.xml\"\n",
				StandardCharsets.UTF_8);
		server.setExecutable(true);
		assertEquals(0, run("<task name=\"Create\" class=\"com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.tasks.CreateOrUpdateServerTask\">"
				+ param("wlpInstallDir", server.getParentFile().getParent()) + param("wlpUserDir", tmp.getRoot() + "/wlp/usr") + param("serverName", "shop")
				+ param("hostname", "*") + param("httpPort", "9080") + param("httpsPort", "9443") + param("featureList", "servlet-6.0") + "</task>"));
		String xml = FileUtils.readFileToString(new File(tmp.getRoot(), "wlp/usr/servers/shop/server.xml"), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("httpPort=\"9080\""));
	}

	private static String param(String name, String value) {
		return "<parameter name=\"" + name + "\"><![CDATA[" + value + "]]></parameter>";
	}

	private int run(String tasks, String... jobParams) throws Exception {
		File definition = tmp.newFile();
		FileUtils.write(definition, "<batchDefinition><tasks>" + tasks + "</tasks></batchDefinition>", StandardCharsets.UTF_8);
		String[] args = new String[3 + jobParams.length];
		args[0] = "definition=" + definition;
		args[1] = "log4j=none";
		args[2] = "name=plugins";
		System.arraycopy(jobParams, 0, args, 3, jobParams.length);
		return new JobRunner("plugins", null).main(args);
	}
}
