package com.jalvilia.rapiddeploy.service.admin.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentPromotionService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.integration.AbstractIntegrationHandler;
import com.jalvilia.rapiddeploy.service.integration.IntegrationHandlerFactory;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * The project jobs through the services of the server's context: projects with their files,
 * targets on an installation, dictionary variables, export and import.
 */
public class ProjectServiceImplTest {

	private static ConfigurableApplicationContext context;
	private static ProjectService projectService;

	@BeforeClass
	public static void start() throws Exception {
		context = ServerContextSupport.start();
		ServerContextSupport.login("admin", "admin");
		projectService = context.getBean("projectService", ProjectService.class);
		Server server = new Server("web01");
		server.setHostname("127.0.0.1");
		context.getBean(ServerRepository.class).insert(server);
		for (String name : new String[] { "dev", "test" }) {
			Environment environment = new Environment();
			environment.setName(name);
			environment.setServer(server);
			context.getBean(EnvironmentRepository.class).insert(environment);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	private static Project create(String name) {
		List<Message> msgs = projectService.createProject(new Project(name, "a project", true), true);
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
		return projectService.loadProjectByName(name, true, false, false);
	}

	@Test
	public void createsProjectWithItsFilesUnderMvHomeAndRefusesATakenName() {
		Project project = create("shop");
		File root = new File(System.getProperty("MV_HOME"), "projects/shop");
		assertEquals(root.getAbsolutePath(), new File(ProjectFilesHelper.getProjectRoot(project)).getAbsolutePath());
		for (String file : new String[] { "orchestration.xml", "data-dictionary.xml", "log4j.properties", "classpath.xml", "resources.xml" }) {
			assertTrue(file, new File(root, file).isFile());
		}
		assertEquals(2, project.getOrchestration().getBatchDefinition().getMvTasks().getTask().size());

		List<Message> msgs = projectService.createProject(new Project("shop", null, true), true);
		assertTrue(Message.hasAnyError(msgs));
		assertEquals("The name: shop already exists.", msgs.get(0).getDetail());

		assertFalse(Message.hasAnyError(projectService.updateProject(project, false, "DEBUG")));
		assertEquals("DEBUG", projectService.readProjectLogLevel(project));
		assertTrue(Message.hasAnyError(projectService.updateProjectLogLevel(project, "LOUD", Permissions.PROJECT_EDIT)));
	}

	@Test
	public void createsListsClonesAndDeletesTargets() throws Exception {
		create("crm");
		assertFalse(Message.hasAnyError(projectService.createProjectEnvironment("crm", "web01", "dev", "app", new ArrayList<>())));
		assertTrue("a dot would break the target name",
				Message.hasAnyError(projectService.createProjectEnvironment("crm", "web01", "dev", "my.app", new ArrayList<>())));
		assertTrue("no such installation", Message.hasAnyError(projectService.createProjectEnvironment("crm", "web01", "prod", "app", null)));
		assertFalse(Message.hasAnyError(projectService.cloneProjectEnvironment("crm", "web01", "dev", "app", null, null, "test", null, null)));
		assertEquals("ERROR: Target [web01.test.app] already exists in project [crm].",
				projectService.cloneProjectEnvironment("crm", "web01", "dev", "app", null, null, "test", null, null).get(0).getDetail());
		assertTrue("no such source", Message.hasAnyError(projectService.cloneProjectEnvironment("crm", "web01", "prod", "app", null, null, "test", null, null)));
		List<String> targets = new ArrayList<>();
		for (Message message : projectService.listProjectEnvironments("crm")) {
			targets.add(message.getDetail());
		}
		assertEquals(List.of("web01.dev.app", "web01.test.app"), targets);
		assertNotNull(projectService.loadDeploymentComponent("crm", "web01", "test", "app"));

		assertFalse(Message.hasAnyError(projectService.deleteProjectEnvironment("crm", "web01", "test", "app")));
		assertEquals(1, projectService.listProjectEnvironments("crm").size());
		assertNull(projectService.loadDeploymentComponent("crm", "web01", "test", "app"));
	}

	@Test
	public void setsDictionaryVariableOfTargetInTheDictionaryFile() {
		Project project = create("billing");
		projectService.createProjectEnvironment("billing", "web01", "dev", "api", new ArrayList<>());
		EnvironmentPromotionService promotionService = context.getBean(EnvironmentPromotionService.class);
		List<Message> msgs = promotionService.createOrUpdateDataDictionaryVariableNoSCM("billing", "web01", "dev", "api", "@@DB_URL@@", "jdbc:x", false);
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
		promotionService.createOrUpdateDataDictionaryVariableNoSCM("billing", "web01", "dev", "api", "@@DB_URL@@", "jdbc:y", false);

		DataDictionary dictionary = DataDictionary.load(ProjectFilesHelper.getDictionaryFile(project).getAbsolutePath());
		assertEquals(1, dictionary.getEntries().size());
		assertEquals("jdbc:y", dictionary.getEntry("@@DB_URL@@").getValue("web01.dev.api"));
		assertNull(dictionary.getEntry("@@DB_URL@@").getValue());
		assertTrue(Message.hasAnyError(promotionService.createOrUpdateDataDictionaryVariableNoSCM("billing", "web01", "test", "api", "@@DB_URL@@", "z", false)));

		promotionService.createOrUpdateDataDictionaryVariableNoSCM("billing", "web01", "dev", "api", "@@DB_PWD@@", "s3cret", true);
		DictionaryEntry secret = DataDictionary.load(ProjectFilesHelper.getDictionaryFile(project).getAbsolutePath()).getEntry("@@DB_PWD@@");
		assertTrue(secret.getValue("web01.dev.api").startsWith(EncryptionUtils.PREFIX_ENC));
		assertEquals("s3cret", secret.getPopulatedValue("web01.dev.api"));
	}

	@Test
	public void exportedProjectIsImportedBackWithItsFilesAndTargets() throws Exception {
		Project project = create("portal");
		projectService.createProjectEnvironment("portal", "web01", "dev", "web", new ArrayList<>());
		File extra = new File(ProjectFilesHelper.getProjectRoot(project), "scripts/run.sh");
		ProjectFilesHelper.writeFile(project, extra, "echo hi".getBytes());
		File zip = Files.createTempFile("portal", ".zip").toFile();
		try (InputStream in = projectService.exportProject("portal")) {
			FileUtils.copyInputStreamToFile(in, zip);
		}
		assertEquals("ERROR: The file is not an exported project: project.xml not found.", projectService.importProject(extra).get(0).getDetail());

		assertFalse(Message.hasAnyError(projectService.deleteProject("portal")));
		FileUtils.deleteDirectory(new File(ProjectFilesHelper.getProjectRoot(project)));
		try {
			projectService.loadProjectByName("portal", false, false, false);
			fail("deleted");
		} catch (EmptyResultDataAccessException e) {
			// deleted
		}

		List<Message> msgs = projectService.importProject(zip);
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
		Project imported = projectService.loadProjectByName("portal", true, false, false);
		assertEquals("a project", imported.getDescription());
		assertEquals("echo hi", FileUtils.readFileToString(extra, "UTF-8"));
		assertEquals(1, projectService.listProjectEnvironments("portal").size());
		assertNotNull(projectService.loadDeploymentComponent("portal", "web01", "dev", "web"));
		FileUtils.deleteQuietly(zip);
	}

	@Test
	public void upgradesPluginDataOfAnOlderPluginVersion() {
		Project project = create("legacy");
		String root = ProjectFilesHelper.getProjectRoot(project);
		PluginData data = project.getPluginDataFromXml(null, PluginType.scm, null, true);
		data.setVersion("5.0.0");
		ProjectPlugins plugins = new ProjectPlugins();
		plugins.getProjectPlugins().add(new ProjectPlugin("FileSystem (No SCM) (v5.0.0)", PluginType.scm, true, data));
		project.updatePluginData(plugins);
		context.getBean(ProjectRepository.class).save(project);

		List<Message> msgs = context.getBean(MigrationService.class).upgradeProjectPlugins(true);
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
		Project upgraded = projectService.loadProjectByName("legacy", false, true, false);
		assertEquals(1, upgraded.getProjectPlugins().getProjectPlugins().size());
		assertEquals("FileSystem (No SCM) (v5.1.0)", upgraded.getSelectedScmPluginName());
		assertEquals(root, upgraded.getScmHandler().getRoot());
	}

	@Test
	public void upgradeWithoutPurgeChangesNothingTheSecondTime() {
		Project project = create("archive");
		ProjectPlugins plugins = new ProjectPlugins();
		plugins.getProjectPlugins().add(new ProjectPlugin("FileSystem (No SCM) (v5.0.0)", PluginType.scm, true,
				project.getPluginDataFromXml(null, PluginType.scm, null, true)));
		project.updatePluginData(plugins);
		context.getBean(ProjectRepository.class).save(project);

		MigrationService migrationService = context.getBean(MigrationService.class);
		migrationService.upgradeProjectPlugins(false);
		List<Message> msgs = migrationService.upgradeProjectPlugins(false);
		assertTrue(String.valueOf(msgs), msgs.toString().contains("Project [archive]: plugin data is up to date."));
		assertEquals(2, projectService.loadProjectByName("archive", false, true, false).getProjectPlugins().getProjectPlugins().size());
	}

	@Test
	public void integrationPluginKeepsItsConfiguration() {
		AbstractIntegrationHandler<?> chef = (AbstractIntegrationHandler<?>) IntegrationHandlerFactory.loadIntegrationPlugin("Chef (v5.1.0)", null);
		chef.getPluginData().setPluginDataValues(Map.of("chefWorkspacePath", "/srv/chef"), true);
		assertFalse(Message.hasAnyError(chef.saveIntegrationConfiguration()));
		assertEquals("/srv/chef", IntegrationHandlerFactory.loadIntegrationPlugin("Chef (v5.1.0)", null).getPluginData().getFieldValue("chefWorkspacePath"));
	}

	@Test
	public void validatesProjectsForJobs() {
		EnvironmentValidationService validationService = context.getBean(EnvironmentValidationService.class);
		create("batch");
		assertEquals("batch", validationService.validateProject("batch", true).getName());
		projectService.enableDisableProject("batch");
		try {
			validationService.validateProject("batch", false);
			fail("disabled");
		} catch (RapidDeployException e) {
			assertEquals("Project [batch] is disabled.", e.getMessage());
		}
		try {
			validationService.validateProject("nothing", false);
			fail("missing");
		} catch (EmptyResultDataAccessException e) {
			assertEquals("Project [nothing] not found.", e.getMessage());
		}
		assertEquals("dev", validationService.validateEnvironment("dev", "web01", false).getName());
	}
}
