package com.jalvilia.rapiddeploy.service.plugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.wmb.BarFile;
import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.domain.wmb.ExecutionGroup;
import com.jalvilia.rapiddeploy.plugins.products.docker.docker.templates.DockerTemplate;
import com.jalvilia.rapiddeploy.plugins.products.generic.scripts.templates.ScriptsTemplate;
import com.jalvilia.rapiddeploy.plugins.products.generic.scripts.templates.helloworld.HelloWorldTemplate;
import com.jalvilia.rapiddeploy.plugins.products.ibm.ace.templates.config.ACEConfigTemplate;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.IntegrationNodeFactoryContext;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.IntegrationProperties;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.cluster.WebSphere85ClusterTemplate;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.application.WebSphere9ApplicationTemplate;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.templates.config.WmqConfigTemplate;
import com.jalvilia.rapiddeploy.plugins.products.oracle.weblogic11.templates.cluster.WebLogic11ClusterTemplate;
import com.jalvilia.rapiddeploy.plugins.products.oracle.weblogic12.templates.cluster.WebLogic12ClusterTemplate;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as7.templates.JbossAS7Template;

import jakarta.xml.bind.JAXB;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each template plugin family generates a new project's files from the values given in its plugin
 * data: an orchestration of registered tasks, the dictionary entries and the product files.
 */
public class ProjectTemplatesTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Project project;
	private File root;

	@Before
	public void createProject() {
		System.setProperty("MV_HOME", home.getRoot().getAbsolutePath());
		project = new Project("shop", "a project", true);
		root = new File(home.getRoot(), "projects/shop");
	}

	@After
	public void clearHome() {
		System.clearProperty("MV_HOME");
	}

	private static String section(String key, boolean copy, String... fields) {
		StringBuilder xml = new StringBuilder("<section><sectionKey>" + key + "</sectionKey><copy>" + copy + "</copy>");
		for (int i = 0; i < fields.length; i += 2) {
			xml.append("<field><fieldKey>").append(fields[i]).append("</fieldKey><fieldValue>").append(fields[i + 1]).append("</fieldValue></field>");
		}
		return xml.append("</section>").toString();
	}

	/** Generates the project's files and returns its orchestration, checked against the task registry. */
	private String generate(IPluginTemplate template, String... sections) throws Exception {
		template.init(project);
		template.setPluginData(JAXB.unmarshal(new StringReader("<pluginData>" + String.join("", sections) + "</pluginData>"), PluginData.class));
		for (Map.Entry<File, InputStream> file : template.getConfigurationFiles().entrySet()) {
			try (InputStream in = file.getValue()) {
				FileUtils.writeByteArrayToFile(file.getKey(), IOUtils.toByteArray(in));
			}
		}
		String orchestration = read("orchestration.xml");
		String registry = IOUtils.toString(getClass().getResourceAsStream("/task-registry.xml"), StandardCharsets.UTF_8);
		for (MvTask task : JAXB.unmarshal(new StringReader(orchestration), MvBatchDefinition.class).getMvTasks().getTask()) {
			assertTrue(task.getClazz(), registry.contains("classname=\"" + task.getClazz() + "\""));
		}
		return orchestration;
	}

	private String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(root, path), StandardCharsets.UTF_8);
	}

	private String dictionary() throws Exception {
		return read("data-dictionary.xml");
	}

	@Test
	public void genericTemplatesCopyAndRunEachScript() throws Exception {
		String orchestration = generate(new ScriptsTemplate(), section("orchestration", false, "createOrchestrationOfType", "Copy and Run"),
				section("scriptDetails", true, "scriptName", "setup.sh", "scriptSource", "scripts/setup.sh", "scriptTarget", "/opt/shop"),
				section("scriptDetails_1", true, "scriptName", "start.sh"),
				section("scriptVariables", false, "scriptVariables", "SHOP_HOME=/opt/shop, SHOP_PORT=8080"));
		assertTrue(orchestration, orchestration.contains("Run Script 5") && orchestration.contains("@@scriptName_2@@")
				&& orchestration.contains("Finalisation 6") && orchestration.contains(">/opt/shop</entry>"));
		// the script is copied into the target folder, where Run Script finds it
		assertTrue(orchestration, orchestration.contains("\"copyTarget\">@@scriptTarget_2@@/@@scriptName_2@@<"));
		// the script is named by its path in the package
		assertTrue(orchestration, orchestration.matches("(?s).*\"copySource\">@@scriptSource_1@@</parameter>\\s*<parameter name=\"sourceRelativeToArchiveRoot\">true<.*"));
		assertTrue(dictionary().contains("start.sh") && dictionary().contains("@@scriptName_2@@"));

		generate(new HelloWorldTemplate(), section("orchestration", false, "createOrchestrationOfType", "Create"));
	}

	@Test
	public void dockerTemplateRunsTheContainer() throws Exception {
		String orchestration = generate(new DockerTemplate(), section("orchestration", false, "createOrchestrationOfType", "Deploy Image and Run Container"));
		assertTrue(orchestration.contains("docker,run,-d,--name,@@containerName@@"));
	}

	@Test
	public void mqTemplateCreatesAndDeploysTheQueueManager() throws Exception {
		String orchestration = generate(new WmqConfigTemplate(), section("mandatory", false, "QMGR_NAME", "QM1", "QMGR_OS", "Linux"),
				section("QMGR_CREATE_FLAG", false, "QMGR_DESCRIPTION", "none", "QMGR_DEAD_LETTER_QUEUE", "SHOP.DLQ"),
				section("deployQueueManager", false, "ROOT_FOLDER", "QM1", "FOLDERS_TO_INCLUDE", "QUEUES,TOPICS"),
				section("orchestration", false, "createOrchestrationOfType", "Create and Deploy to Queue Manager"));
		assertTrue(orchestration.contains("WmqDefaultManageQueueManagerTask") && orchestration.contains("WmqDeploymentTask"));
		// crtmqm gets the dead-letter queue given (no placeholder for the description not given), and the MQSC files' tokens are replaced
		assertTrue(orchestration, orchestration.contains(".deadletterqueue\" type=\"PROPERTY\">@@QMGR_DEAD_LETTER_QUEUE@@<") && !orchestration.contains("@@QMGR_DESCRIPTION@@")
				&& orchestration.contains("\"searchReplacePropertyFilePath\">${archiveRoot}/wmq/template.wmq<"));
		assertTrue(read("wmq/template.wmq").contains("wmq.qmgr.@@QMGR_NAME@@.createqmgr=true\nwmq.qmgr.@@QMGR_NAME@@.description=\n"));
		assertTrue(read("wmq/mqsc/QM1/TOPICS/template.mqsc").startsWith("* MQSC"));
		assertTrue(dictionary().contains("QM1") && !dictionary().contains("@@QMGR_DESCRIPTION@@"));
	}

	@Test
	public void mqTemplateCreateTakesOnlyTheValuesGiven() throws Exception {
		String mandatory = section("mandatory", false, "QMGR_NAME", "QM1", "QMGR_CONNECTION", "QM1:127.0.0.1:1414", "QMGR_VERSION", "9.3", "QMGR_OS", "Linux");
		String create = section("orchestration", false, "createOrchestrationOfType", "Create Queue Manager Only");
		// none given: no entry, so crtmqm gets no placeholder and the listener is QM1.LISTENER
		String orchestration = generate(new WmqConfigTemplate(), mandatory, section("QMGR_CREATE_FLAG", false), create);
		assertTrue(orchestration, !orchestration.contains(".description") && !orchestration.contains(".deadletterqueue") && !orchestration.contains(".listener"));
		orchestration = generate(new WmqConfigTemplate(), mandatory, create,
				section("QMGR_CREATE_FLAG", false, "QMGR_DESCRIPTION", "Shop", "QMGR_DEAD_LETTER_QUEUE", "SHOP.DLQ", "QMGR_LISTENER_PORT", "SHOP.LISTENER"));
		assertTrue(orchestration, orchestration.contains(".listener\" type=\"PROPERTY\">@@QMGR_LISTENER_PORT@@<"));
		// every value of the create task is in the dictionary
		for (Matcher key = Pattern.compile("@@\\w+@@").matcher(orchestration); key.find();) {
			assertTrue(key.group(), dictionary().contains(key.group()));
		}
		assertTrue(dictionary().contains("SHOP.LISTENER") && dictionary().contains("SHOP.DLQ"));
		// a value left as none whose entry is not in template.wmq leaves the file as it is
		generate(new WmqConfigTemplate(), section("mandatory", false, "QMGR_NAME", "QM1", "QMGR_DESCRIPTION", "none"), create);
		assertTrue(read("wmq/template.wmq").contains(".version=@@QMGR_VERSION@@"));
	}

	@Test
	public void aceTemplateWritesTheIntegrationNode() throws Exception {
		String orchestration = generate(new ACEConfigTemplate(), section("MANDATORY_SECTION", false, "BROKER_NAME", "NODE1", "BROKER_CONNECTION", "QMN1:127.0.0.1:4414"),
				section("ExecutionGroup", true, "EXECUTION_GROUP_NAME", "orders", "EXECUTIONGROUP_DEPLOYMENT_MODE", "Default"),
				section("BarOverrides", true, "BARFILE_OVERRIDE_KEY", "flow#url", "BARFILE_OVERRIDE_VALUE", "http://127.0.0.1/x",
						"BAR_OVERRIDE_EXECUTION_GROUP_NAME", "orders", "BAR_FILE_NAME", "orders"),
				section("orchestration", false, "createOrchestrationOfType", "Create and Deploy to Message Broker"));
		assertTrue(orchestration.contains("ACEDeploymentTask"));
		assertEquals("ace.template.file=NODE1/template.xml", read("ace/template.ace").trim().replaceAll("(?s).*\n", ""));
		String node = read("ace/topology/NODE1/template.xml");
		assertTrue(node, node.contains("<name>orders</name>") && node.contains("<key>flow#url</key>") && node.contains("@@BARFILE_OVERRIDE_VALUE_1@@"));
		assertTrue(new File(root, "ace/topology/NODE1/orders/template.bar.placeholder").isFile());
		assertTrue(dictionary().contains("http://127.0.0.1/x") && dictionary().contains("@@EXECUTION_GROUP_LIST_TO_DEPLOY@@"));
		// the deployment reads the node with the dictionary's values: only the listed execution groups are deployed
		File topology = new File(root, "ace/topology");
		FileUtils.writeStringToFile(new File(topology, "NODE1/template.xml"), node.replace("@@EXECUTION_GROUP_LIST_TO_DEPLOY@@", "orders")
				.replace("@@BROKER_NAME@@", "NODE1").replace("@@BROKER_CONNECTION@@", "QMN1:127.0.0.1:4414"), StandardCharsets.UTF_8);
		Properties configuration = new Properties();
		configuration.setProperty(IntegrationProperties.PROPERTY_BAR_FILE_LOCATIONS, topology.getPath());
		BrokerRepository repository = new IntegrationNodeFactoryContext(configuration, null)
				.createBrokerRepository(new File(topology, "NODE1/template.xml"), "NODE1/template.xml");
		Broker broker = repository.getFirstBroker();
		ExecutionGroup orders = broker.getExecutionGroups().get(0);
		assertEquals("orders", orders.getName());
		assertEquals("QMN1 127.0.0.1 4414", broker.getBrokerQmgrName() + " " + broker.getBrokerHostName() + " " + broker.getBrokerPort());
		// the node's overrides apply to its BAR files
		assertEquals(1, broker.getNonRegularExpressionOverridePropertiesForExecutionGroupBarFile(orders, new BarFile(new File("orders.bar"), broker, orders)).size());
	}

	@Test
	public void webSphereTemplatesPutTheirConfigurationIntoTheDeploymentTask() throws Exception {
		String orchestration = generate(new WebSphere9ApplicationTemplate(), section("mandatory", false, "cellName", "cell01", "appName", "shop"),
				section("databaseProvider", true, "jdbcname", "Derby", "dsname", "shopDS"));
		MvTask deployment = JAXB.unmarshal(new StringReader(orchestration), MvBatchDefinition.class).getMvTasks().getTask().get(1);
		assertEquals("installApp=true", deployment.getParameter().get(2).getName() + "=" + deployment.getParameter().get(2).getValue());
		String pyArea = deployment.getParameter().get(1).getValue();
		assertTrue(pyArea, pyArea.contains("entAppName = \"@@appName@@\"") && pyArea.contains("dsname_1 = \"@@dsname_1@@\""));
		assertTrue(dictionary().contains("shopDS") && dictionary().contains("@@dsname_1@@"));

		orchestration = generate(new WebSphere85ClusterTemplate(), section("mandatory", false, "clusterName", "shopCluster"),
				section("applicationEditionManagement", false, "appEdition", "2.0"));
		assertTrue(orchestration.contains("<parameter name=\"installCluster\">true</parameter>") && orchestration.contains("clusterName = "));
		assertTrue(orchestration, orchestration.contains("appEdition = ") && !orchestration.contains("@@appName@@"));
	}

	@Test
	public void webLogicTemplatesBuildTheDomainConfiguration() throws Exception {
		String orchestration = generate(new WebLogic12ClusterTemplate(), section("domain", false, "wlsHome", "/opt/wls", "domainName", "shop_domain"),
				section("MachineList", true, "machineName", "m1"), section("MachineList_1", true, "machineName", "m2"),
				section("ClusterList", true, "clusterName", "c1"),
				section("orchestration", false, "createOrchestrationOfType", "Domain and Windows Node Manager as a service"));
		assertTrue(orchestration, orchestration.contains("Machine_2 = {") && orchestration.contains("MachineList = [Machine_1,Machine_2,]")
				&& orchestration.contains("ClusterList = [Cluster_1,]") && orchestration.contains("<entry name=\"WL_HOME\" type=\"VARIABLE\">"));
		assertTrue(dictionary().contains("C_opt_wls_wlserver") && dictionary().contains("m2"));

		orchestration = generate(new WebLogic11ClusterTemplate(), section("domain", false, "wlsHome", "/opt/bea"),
				section("orchestration", false, "createOrchestrationOfType", "Delete and Recreate Domain"));
		assertTrue(orchestration.contains("RECREATE_DOMAIN") && orchestration.contains("@@wlsHome@@/bea/wls"));
	}

	@Test
	public void webLogic11AddsTheAdminSslScriptOnce() throws Exception {
		String orchestration = generate(new WebLogic11ClusterTemplate(), section("domain", false, "wlsHome", "/opt/bea"),
				section("adminServiceSsl", false, "adminSSLPort", "7002"),
				section("orchestration", false, "createOrchestrationOfType", "Domain Only"));
		int first = orchestration.indexOf("# SSL of the administration server");
		assertTrue(orchestration, first >= 0 && first == orchestration.lastIndexOf("# SSL of the administration server"));
	}

	@Test
	public void jbossTemplateBatchesTheCliCommandsOfItsSections() throws Exception {
		String orchestration = generate(new JbossAS7Template(), section("server", false, "jbossHome", "/opt/jboss"),
				"<section><sectionKey>jdbc_driver</sectionKey><copy>true</copy>"
						+ "<field><fieldKey>jdbc_driver_name</fieldKey><fieldValue>h2</fieldValue></field>"
						+ section("datasource", true, "datasource_name", "ShopDS", "datasource_test_connection", "true") + "</section>");
		assertTrue(orchestration, orchestration.contains("jdbc-driver=@@jdbc_driver_name_1@@:add")
				&& orchestration.contains("driver-name=@@jdbc_driver_name_1@@,connection-url")
				&& orchestration.contains("data-source=@@datasource_name_1_1@@:test-connection-in-pool"));
		assertTrue(dictionary().contains("ShopDS") && dictionary().contains("/opt/jboss"));
	}
}
