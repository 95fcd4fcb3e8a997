package com.jalvilia.rapiddeploy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.faces.FacesContextStub;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotRepository;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotNoDataService;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.web.managedbean.admin.EnvironmentAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.InfrastructureBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.JobPackageAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ProjectAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ServerAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ViewTasksAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.environmentManagement.EnvironmentCreationAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.environmentManagement.EnvironmentSnapshotAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.environmentManagement.NewEnvironmentCreationAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.ProjectResourcesBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.PromoteBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.editor.NotificationSettingsBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.editor.ProjectEditorBean;
import com.jalvilia.rapiddeploy.web.managedbean.resource.ResourceBean;
import com.jalvilia.rapiddeploy.web.managedbean.resource.ResourceListBean;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.UIInput;
import jakarta.faces.component.behavior.Behavior;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.validator.ValidatorException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.primefaces.event.FlowEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The administration screens behind the login and the licence gate: each bean called as its view calls it, one Faces
 * request after the other, over the server's context, database and MV_HOME.
 */
public class AdministrationScreensTest {

	private static ConfigurableApplicationContext context;
	private FacesContextStub faces;

	@BeforeClass
	public static void start() throws Exception {
		context = ServerContextSupport.start();
		try (InputStream registry = AdministrationScreensTest.class.getResourceAsStream("/" + RapidDeployFileServices.TASK_REGISTRY_FILE)) {
			FileUtils.copyInputStreamToFile(registry, new File(System.getProperty("MV_HOME"), RapidDeployFileServices.TASK_REGISTRY_FILE));
		}
		Tasks.reloadTaskRegistry();
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	@Before
	public void login() throws Exception {
		ServerContextSupport.login("admin", "admin");
	}

	@After
	public void endRequest() {
		if (faces != null) {
			faces.release();
		}
	}

	/** A new Faces request of the same session on the view, with its request parameters (name, value, ...). */
	private void request(String viewId, String... parameters) throws Exception {
		Map<String, Object> session = faces != null ? faces.sessionMap : Collections.emptyMap();
		endRequest();
		faces = new FacesContextStub();
		faces.sessionMap.putAll(session);
		when(faces.external.getRequestPathInfo()).thenReturn(viewId);
		for (int i = 0; i < parameters.length; i += 2) {
			faces.parameters.put(parameters[i], parameters[i + 1]);
		}
	}

	private <T> T bean(Class<T> beanClass) {
		return context.getAutowireCapableBeanFactory().createBean(beanClass);
	}

	private List<String> errors() {
		return faces.allMessages().stream().filter(m -> m.getSeverity() == FacesMessage.SEVERITY_ERROR)
				.map(m -> m.getSummary() + ": " + m.getDetail()).collect(Collectors.toList());
	}

	private void noErrors() {
		assertEquals(String.valueOf(faces.allMessages().stream().map(m -> m.getSummary() + ": " + m.getDetail()).collect(Collectors.toList())),
				0, errors().size());
	}

	/** The project wizard as its view drives it: the name, the default SCM and artifact plugins, save. */
	private void createProjectFromTheWizard(String name) throws Exception {
		request("/secured/administration/project/projectWizardDetail.xhtml", "pageMode", "CREATE");
		ProjectAdminBean wizard = bean(ProjectAdminBean.class);
		faces.viewMap.put("canAssignProjGroups", false);
		wizard.setSelectedProjectName(name);
		wizard.getSelectedProject().setDescription("Web shop");
		wizard.getSelectedScmPluginName();
		wizard.getSelectedArtifactPluginName();
		File store = new File(System.getProperty("MV_HOME"), "packages/" + name);
		for (DynamicField field : wizard.getSelectedArtifactPluginData().getAllFields()) {
			if (field.getFieldKey().endsWith("Store")) {
				new File(store, field.getFieldKey()).mkdirs();
				field.setFieldValue(new File(store, field.getFieldKey()).getAbsolutePath());
			} else if (field.getFieldKey().equals("deploymentPackageSearchString")) {
				field.setFieldValue(name);
			}
		}
		wizard.addPropertyActionListener(null);
		noErrors();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aProjectIsCreatedFromTheWizardListedAndGivenATaskWithAParameter() throws Exception {
		createProjectFromTheWizard("shop");

		request("/secured/administration/project/projectList.xhtml");
		ProjectAdminBean list = bean(ProjectAdminBean.class);
		list.getLazyPropertyModel().setRowCount(list.getLazyPropertyModel().count(Collections.emptyMap()));
		assertEquals(context.getBean(ProjectService.class).findAll(true).size(), list.getLazyPropertyModel().getRowCount());
		assertTrue(list.getLazyPropertyModel().load(0, 10, Collections.emptyMap(), Collections.emptyMap()).stream()
				.anyMatch(p -> p.getName().equals("shop") && p.getDescription().equals("Web shop")));

		request("/secured/administration/project/projectDetail.xhtml", "id", "shop", "pageMode", "EDIT");
		ProjectAdminBean detail = bean(ProjectAdminBean.class);
		faces.viewMap.put("canAssignProjGroups", false);
		faces.viewMap.put("canEditDictionary", true);
		Task copy = Tasks.getTaskRegistry().getTask().stream().filter(t -> t.getClassname().equals("com.jalvilia.rapiddeploy.orchestration.tasks.CopyTask")).findFirst().get();
		detail.getOrchestrationDiagramManager().getModel();
		detail.addTaskActionListener(copy);
		detail.getOrchestrationDiagramManager().getModel();
		detail.onNewElementAdded(null);
		MvTask added = detail.getOrchestrationDiagramManager().getSelectedTask();
		MvParam parameter = ((List<MvParam>) detail.getSelectableTasksParameters().getWrappedData()).get(0);
		parameter.setValue("/tmp/from");
		detail.editPropertyActionListener(null);
		noErrors();

		String orchestration = new String(Files.readAllBytes(new File(ProjectFilesHelper.getOrchestrationFilePath(
				context.getBean(ProjectService.class).loadProjectByName("shop", false, true, false))).toPath()), StandardCharsets.UTF_8);
		assertTrue(orchestration, orchestration.contains(added.getName()));
		assertTrue(orchestration, orchestration.contains("/tmp/from"));
	}

	@Test
	public void theTaskListShowsTheRegistrysTasks() throws Exception {
		request("/secured/administration/task/view-tasks.xhtml");
		ViewTasksAdminBean tasks = bean(ViewTasksAdminBean.class);
		assertEquals(Tasks.getTaskRegistry().getTask().size(), tasks.getLazyPropertyModel().count(Collections.emptyMap()));
		List<String> names = tasks.getLazyPropertyModel().load(0, 500, Collections.emptyMap(), Collections.emptyMap()).stream()
				.map(Task::getDefaultName).collect(Collectors.toList());
		assertTrue(names.contains("Copy (General)"));
	}

	@Test
	public void aResourceLibraryEntryIsCreatedAndListed() throws Exception {
		request("/secured/administration/resource/editor.xhtml", "pageMode", "CREATE");
		ResourceBean editor = bean(ResourceBean.class);
		editor.getResource().setName("shared-dictionary");
		editor.getResource().setPath(new File(System.getProperty("MV_HOME"), "resources/shared-dictionary.xml").getAbsolutePath());
		editor.createResource(null);
		noErrors();
		verify(faces.navigation).handleNavigation(faces.context, null,
				"/secured/administration/resource/editor?faces-redirect=true&id=shared-dictionary&pageMode=CREATE");

		request("/secured/administration/resource/library.xhtml");
		ResourceListBean library = bean(ResourceListBean.class);
		assertEquals("shared-dictionary", library.getLazyPropertyModel().load(0, 10, Collections.emptyMap(), Collections.emptyMap()).get(0).getName());
	}

	@Test
	public void aPackageIsCreatedAndListed() throws Exception {
		createProjectFromTheWizard("crm");
		request("/secured/administration/package/jobPackageWizardDetail.xhtml", "pageMode", "CREATE", "projectName", "crm");
		JobPackageAdminBean wizard = bean(JobPackageAdminBean.class);
		assertEquals("crm", wizard.getSelectedProject().getName());
		assertEquals("crm", wizard.getSelectedPackage().getPackagename());
		wizard.getSelectedPackage().setPackagename("crm-1.0");
		wizard.addPropertyActionListener(null);
		noErrors();

		request("/secured/administration/project/projectDetail.xhtml", "id", "crm", "pageMode", "EDIT");
		JobPackageAdminBean packages = bean(JobPackageAdminBean.class);
		assertEquals(1, packages.getLazyPropertyModel().count(Collections.emptyMap()));
		assertEquals(Arrays.asList("crm-1.0"), packages.getLazyPropertyModel().load(0, 10, Collections.emptyMap(), Collections.emptyMap())
				.stream().map(DeploymentPackage::getPackagename).collect(Collectors.toList()));
	}

	@Test
	public void aPackageNameTheProjectRefusesKeepsTheWizardOnItsForm() throws Exception {
		createProjectFromTheWizard("ledger");
		request("/secured/administration/package/jobPackageWizardDetail.xhtml", "pageMode", "CREATE", "projectName", "ledger");
		JobPackageAdminBean wizard = bean(JobPackageAdminBean.class);
		wizard.getSelectedPackage().setPackagename("payroll-1.0");
		wizard.addPropertyActionListener(null);
		assertEquals(1, errors().size());
		assertEquals("payroll-1.0", wizard.getSelectedPackage().getPackagename());
	}

	/** The server wizard as its view drives it: name, a host name added with its + button, the default transport, save. */
	private void createServerFromTheWizard(String name) throws Exception {
		request("/secured/administration/server/serverWizardDetail.xhtml", "pageMode", "CREATE");
		ServerAdminBean wizard = bean(ServerAdminBean.class);
		wizard.getSelectedTransportPluginName();
		wizard.getSelectedCloudProviderPluginName();
		for (DynamicField field : wizard.getSelectedTransportPluginData().getAllFields()) {
			if (field.getFieldKey().equals("socketImplementation")) {
				field.setFieldValue("bisocket");
			}
		}
		wizard.getSelectedServer().setDisplayname(name);
		wizard.setSelectedServerHostName("127.0.0.1");
		wizard.addHostName(buttonEvent());
		wizard.onCreateButton(buttonEvent());
		wizard.addPropertyActionListener(null);
		noErrors();
	}

	/** The installation wizard: the server, the name, save. */
	private void createInstallationFromTheWizard(String server, String name) throws Exception {
		request("/secured/administration/environment/environmentWizardDetail.xhtml", "pageMode", "CREATE");
		EnvironmentAdminBean wizard = bean(EnvironmentAdminBean.class);
		wizard.getSelectedEnvironment().setServerDisplayName(server);
		wizard.getSelectedEnvironment().setName(name);
		wizard.addPropertyActionListener(null);
		noErrors();
	}

	/** The event of a button inside a form, as addHostName and the like read the client id of its parent. */
	private static ActionEvent buttonEvent() {
		UIComponent form = mock(UIComponent.class);
		when(form.getClientId()).thenReturn("serverWizardForm");
		UIComponent button = mock(UIComponent.class);
		when(button.getParent()).thenReturn(form);
		return new ActionEvent(button);
	}

	/** The event of a button in a table row that hands the row's object over in an attribute. */
	private static ActionEvent rowEvent(String attribute, Object value) {
		UIComponent button = mock(UIComponent.class);
		when(button.getAttributes()).thenReturn(new HashMap<String, Object>(Collections.singletonMap(attribute, value)));
		return new ActionEvent(button);
	}

	@Test
	public void aServerAndAnInstallationAreCreatedAndListedOnTheInfrastructure() throws Exception {
		createServerFromTheWizard("web01");
		createInstallationFromTheWizard("web01", "dev");

		request("/secured/administration/infrastructure/infrastructureList.xhtml");
		InfrastructureBean infrastructure = bean(InfrastructureBean.class);
		List<Server> servers = infrastructure.getLazyServerModel().load(0, 10, Collections.emptyMap(), Collections.emptyMap());
		Server web01 = servers.stream().filter(s -> s.getDisplayname().equals("web01")).findFirst().get();
		assertEquals(Arrays.asList("127.0.0.1"), web01.getHostnames());
		assertEquals("dev", infrastructure.getLazyEnvironmentModel(web01).load(0, 10, Collections.emptyMap(), Collections.emptyMap()).get(0).getName());
	}

	@Test
	public void aTargetIsCreatedItsDictionaryEditedAndPromotedToASecondTarget() throws Exception {
		createProjectFromTheWizard("erp");
		createServerFromTheWizard("app01");
		createInstallationFromTheWizard("app01", "dev");
		createInstallationFromTheWizard("app01", "test");
		createTarget("erp", "app01", "dev", "web");
		createTarget("erp", "app01", "test", "web");
		addDictionaryEntry("erp", "@@DB_URL@@", "jdbc:hsqldb:default");

		Project erp = context.getBean(ProjectService.class).loadProjectByName("erp", false, true, false);
		for (String installation : new String[] { "dev", "test" }) {
			editTargetValue("erp", "app01." + installation + ".web", "@@DB_URL@@", "jdbc:hsqldb:" + installation);
			assertEquals("jdbc:hsqldb:" + installation,
					ProjectFilesHelper.getDictionaryQuietly(erp).getEntry("@@DB_URL@@").getValue("app01." + installation + ".web"));
		}

		request("/secured/administration/project/projectDetail.xhtml", "id", "erp", "pageMode", "EDIT");
		EnvironmentBean targets = bean(EnvironmentBean.class);
		targets.loadCurrentRequestActionListener(rowEvent("node", node(targets.getNodes(), "app01.dev.web")));
		targets.promoteButtonAction();
		request("/secured/environment/promote.xhtml", "pageMode", "PROMOTE");
		PromoteBean promote = bean(PromoteBean.class);
		promote.getPromoteEnvironmentConfig().setSelectedDataDictionaryList(new String[] { "@@DB_URL@@" });
		SelectableNode test = node(promote.getNodesWithoutSelectedLazyModel().load(0, 10, Collections.emptyMap(), Collections.emptyMap()), "app01.test.web");
		promote.setSelectedEnvList(new SelectableNode[] { test });
		promote.promote();
		noErrors();
		assertEquals("INFO: Configuration promoted to target [app01.test.web].", faces.allMessages().get(faces.allMessages().size() - 1).getDetail());
		DictionaryEntry promoted = ProjectFilesHelper.getDictionaryQuietly(erp).getEntry("@@DB_URL@@");
		assertEquals("jdbc:hsqldb:dev", promoted.getValue("app01.dev.web"));
		assertEquals("jdbc:hsqldb:default", promoted.getValue("app01.test.web"));
	}

	/** A target made on the new target screen, opened from the project's targets. */
	private void createTarget(String projectName, String server, String installation, String application) throws Exception {
		request("/secured/administration/project/projectDetail.xhtml", "id", projectName, "pageMode", "EDIT");
		assertTrue(bean(EnvironmentBean.class).newEnvButtonAction().startsWith("/resources/app/environmentManagement/newProjectEnvironment"));
		request("/resources/app/environmentManagement/newProjectEnvironment.xhtml", "pageMode", "CREATE", "projectName", projectName);
		NewEnvironmentCreationAdminBean newTarget = bean(NewEnvironmentCreationAdminBean.class);
		newTarget.setServer(server);
		newTarget.setEnvironment(installation);
		newTarget.setApplication(application);
		newTarget.newEnvironmentActionListener(null);
		noErrors();
	}

	/** An entry added on the project's dictionary tab with its default value, and the project saved. */
	private void addDictionaryEntry(String projectName, String key, String value) throws Exception {
		request("/secured/administration/project/projectDetail.xhtml", "id", projectName, "pageMode", "EDIT");
		faces.viewMap.put("canEditDictionary", true);
		faces.viewMap.put("canAssignProjGroups", false);
		ProjectAdminBean project = bean(ProjectAdminBean.class);
		project.getDictionaryBean().onAddEntryActionListener(null);
		project.getDictionaryBean().setSelectedPropKey(key);
		project.getDictionaryBean().setSelectedPropValue(value);
		project.getDictionaryBean().saveEntryActionListener(null);
		project.editPropertyActionListener(null);
		noErrors();
	}

	/** The target's edit screen, opened from the project's targets, its value of the entry changed and saved. */
	private void editTargetValue(String projectName, String target, String key, String value) throws Exception {
		request("/secured/administration/project/projectDetail.xhtml", "id", projectName, "pageMode", "EDIT");
		EnvironmentBean targets = bean(EnvironmentBean.class);
		targets.loadCurrentRequestActionListener(rowEvent("node", node(targets.getNodes(), target)));
		targets.editButtonAction();
		request("/secured/environment/edit.xhtml", "pageMode", "EDIT");
		EnvironmentBean edit = bean(EnvironmentBean.class);
		DictionaryEntry entry = edit.getDictionaryBean().getSelectedEntryList().stream().filter(e -> e.getKey().equals(key)).findFirst().get();
		UIComponent button = rowEvent("entry", entry).getComponent();
		button.getAttributes().put("mode", "EDIT");
		edit.getDictionaryBean().selectionEntryAction(new ActionEvent(button));
		edit.getDictionaryBean().setSelectedPropValue(value);
		edit.getDictionaryBean().saveEntryActionListener(null);
		edit.saveEnvironment();
		noErrors();
	}

	private static SelectableNode node(List<SelectableNode> nodes, String target) {
		return nodes.stream().filter(n -> target.equals(((DeploymentComponent) n).getServerName() + "." + ((DeploymentComponent) n).getEnvironmentName()
				+ "." + n.getSelectableNodeName())).findFirst().get();
	}

	@Test
	public void aSaveWithAnEmptyRequiredNameIsAnsweredWithTheCodesMessage() throws Exception {
		createProjectFromTheWizard("hr");
		request("/secured/administration/package/jobPackageWizardDetail.xhtml", "pageMode", "CREATE", "projectName", "hr");
		try {
			bean(JobPackageAdminBean.class).validatePackageName(faces.context, null, "");
			fail("an empty package name is refused");
		} catch (ValidatorException e) {
			assertEquals("Name is required!", e.getFacesMessage().getDetail());
		}

		request("/secured/administration/resource/editor.xhtml", "pageMode", "CREATE");
		try {
			new com.jalvilia.rapiddeploy.web.managedbean.validator.ResourceNameValidator().validate(faces.context, null, " ");
			fail("an empty resource name is refused");
		} catch (ValidatorException e) {
			assertEquals("Resource name is mandatory.", e.getFacesMessage().getDetail());
		}
	}

	@Test
	public void theWizardsFirstTargetIsAllOrNothingAndAServerNeedsAHostName() throws Exception {
		request("/secured/administration/project/projectWizardDetail.xhtml", "pageMode", "CREATE");
		ProjectAdminBean wizard = bean(ProjectAdminBean.class);
		assertEquals("wizardTemplateTab", wizard.onFlowProcess(flow("wizardTargetTab", "wizardTemplateTab")));
		wizard.setServer("web01");
		assertEquals("wizardTargetTab", wizard.onFlowProcess(flow("wizardTargetTab", "wizardTemplateTab")));
		assertEquals(Arrays.asList("wizardForm:environmentName", "wizardForm:applicationName"), new ArrayList<>(faces.messages.keySet()));
		assertEquals("Installation Name is required!", faces.messages.get("wizardForm:environmentName").get(0).getSummary());

		request("/secured/administration/server/serverWizardDetail.xhtml", "pageMode", "CREATE");
		ServerAdminBean server = bean(ServerAdminBean.class);
		server.getSelectedServer().setDisplayname("nohost");
		assertEquals("wizardGeneralTab", server.onFlowProcess(flow("wizardGeneralTab", "wizardPluginsTab")));
		assertEquals("At least one hostname is required! Use + button to add your hostname",
				faces.messages.get("wizardForm:hostnameToAdd").get(0).getSummary());
	}

	/** A move of the wizard whose parent (the form) is wizardForm. */
	private static FlowEvent flow(String oldStep, String newStep) {
		UIComponent form = mock(UIComponent.class);
		when(form.getClientId()).thenReturn("wizardForm");
		UIComponent wizard = mock(UIComponent.class);
		when(wizard.getParent()).thenReturn(form);
		return new FlowEvent(wizard, oldStep, newStep);
	}

	@Test
	public void theOrchestrationEditorKeepsTaskNamesUniqueAndItsMandatoryTasks() throws Exception {
		createProjectFromTheWizard("crm2");
		request("/secured/administration/project/projectDetail.xhtml", "id", "crm2", "pageMode", "EDIT");
		ProjectAdminBean detail = bean(ProjectAdminBean.class);
		detail.getOrchestrationDiagramManager().getModel();
		Task copy = Tasks.getTaskRegistry().getTask().stream().filter(t -> t.getClassname().equals("com.jalvilia.rapiddeploy.orchestration.tasks.CopyTask"))
				.findFirst().get();
		detail.addTaskActionListener(copy);
		detail.getOrchestrationDiagramManager().getModel();
		detail.onNewElementAdded(null);
		String first = detail.getOrchestrationDiagramManager().getSelectedTask().getName();
		detail.addTaskActionListener(copy);
		detail.getOrchestrationDiagramManager().getModel();
		detail.onNewElementAdded(null);
		MvTask second = detail.getOrchestrationDiagramManager().getSelectedTask();
		assertFalse(first.equals(second.getName()));

		UIInput name = new UIInput();
		name.setValue(second.getName());
		for (String taken : new String[] { first, " " }) {
			try {
				detail.validateTaskName(faces.context, name, taken);
				fail(taken);
			} catch (ValidatorException e) {
				assertTrue(e.getFacesMessage().getDetail(), e.getFacesMessage().getDetail().startsWith("ERROR: Task Name"));
			}
		}

		Task initialisation = Tasks.getTaskRegistry().getTask().stream().filter(t -> "REQUIRED".equals(t.getCategory())
				&& t.getClassname().endsWith(".InitialisationTask")).findFirst().get();
		detail.addTaskActionListener(initialisation);
		assertTrue(faces.allMessages().stream().anyMatch(m -> "WARN: Initialisation Task is a mandatory task and cannot be added.".equals(m.getDetail())));
	}

	@Test
	public void aServerIsEditedLosesAHostNameByItsMinusButtonAndIsDeleted() throws Exception {
		createServerFromTheWizard("web02");
		request("/secured/administration/server/serverDetail.xhtml", "id", "web02", "pageMode", "EDIT");
		ServerAdminBean edit = bean(ServerAdminBean.class);
		edit.setSelectedServerHostName("web02.example");
		edit.addHostName(buttonEvent());
		edit.removeHostName(rowEvent("index", edit.getSelectedServerHostNames().indexOf("127.0.0.1")));
		edit.getSelectedServer().setVersion("2.0");
		edit.editPropertyActionListener(null);
		noErrors();
		ServerService servers = context.getBean(ServerService.class);
		assertEquals(Arrays.asList("web02.example"), servers.loadServerByDisplayname("web02", false, false).getHostnames());
		assertEquals("2.0", servers.loadServerByDisplayname("web02", false, false).getVersion());

		request("/secured/administration/server/serverDetail.xhtml", "id", "web02", "pageMode", "EDIT");
		bean(ServerAdminBean.class).deletePropertyActionListener(null);
		noErrors();
		assertFalse(servers.validatebyName("web02", false));
	}

	@Test
	public void anInstallationIsEditedAndDeleted() throws Exception {
		createServerFromTheWizard("db01");
		createInstallationFromTheWizard("db01", "prod");
		request("/secured/administration/environment/environmentDetail.xhtml", "envName", "prod", "srvName", "db01", "pageMode", "EDIT");
		EnvironmentAdminBean edit = bean(EnvironmentAdminBean.class);
		edit.getSelectedEnvironment().setNotes("Main database");
		edit.editPropertyActionListener(null);
		noErrors();
		EnvironmentService installations = context.getBean(EnvironmentService.class);
		assertEquals("Main database", installations.loadEnvironmentByDisplayNameAndServerName("prod", "db01", false).getNotes());

		request("/secured/administration/environment/environmentDetail.xhtml", "envName", "prod", "srvName", "db01", "pageMode", "EDIT");
		bean(EnvironmentAdminBean.class).deletePropertyActionListener(null);
		noErrors();
		assertFalse(installations.validateByNameAndServerName("prod", "db01", false));
	}

	@Test
	public void aPackageIsPromotedAndDeleted() throws Exception {
		createProjectFromTheWizard("billing");
		DeploymentPackageService packages = context.getBean(DeploymentPackageService.class);
		ServerContextSupport.ok(packages.createDeploymentPackage("billing", null));
		String name = packages.listDeploymentPackageNames("billing", false).get(0);
		request("/secured/administration/package/jobPackageDetail.xhtml", "packageName", name, "pageMode", "VIEW", "projectName", "billing");
		JobPackageAdminBean detail = bean(JobPackageAdminBean.class);
		assertTrue(detail.canPluginPromotePackage() && detail.canDeletePackage());
		detail.promotePropertyActionListener(null);
		noErrors();
		assertEquals(Arrays.asList(name), packages.listDeploymentPackageNames("billing", true));

		detail.deletePropertyActionListener(null);
		noErrors();
		assertFalse(packages.listDeploymentPackageNames("billing", false).contains(name));
	}

	@Test
	public void theProjectEditorShowsTheProjectsLogLevel() throws Exception {
		createProjectFromTheWizard("wiki");
		request("/secured/administration/project/projectEditor.xhtml", "id", "wiki", "editor", "notification");
		assertEquals("wiki", context.getBean(ProjectEditorBean.class).getProject().getName());
		NotificationSettingsBean notification = context.getBean(NotificationSettingsBean.class);
		assertEquals("INFO", notification.getLog4jLevel());
	}

	@Test
	public void aProjectFileIsUploadedEditedRenamedAndDeletedOnTheFilesPage() throws Exception {
		createProjectFromTheWizard("docs");
		request("/secured/administration/project/projectResources.xhtml", "id", "docs", "pageMode", "EDIT");
		ProjectResourcesBean files = bean(ProjectResourcesBean.class);
		File root = files.getRoot().getChildren().get(0).getData();
		files.onNodeSelect(select(files, root.getName()));
		UploadedFile upload = mock(UploadedFile.class);
		when(upload.getFileName()).thenReturn("notes.txt");
		when(upload.getInputStream()).thenReturn(new ByteArrayInputStream("draft".getBytes(StandardCharsets.UTF_8)));
		files.setUploadedFile(upload);
		files.upload();
		files.onNodeSelect(select(files, "notes.txt"));
		assertEquals("draft", files.getResourceText());
		files.setResourceText("release notes");
		files.saveFileActionListener(null);
		assertEquals("release notes", FileUtils.readFileToString(new File(root, "notes.txt"), StandardCharsets.UTF_8));

		files.onNodeSelect(select(files, "notes.txt"));
		files.setNewFileRename("readme.txt");
		files.renameFile(null);
		assertTrue(new File(root, "readme.txt").isFile() && !new File(root, "notes.txt").exists());
		files.onNodeSelect(select(files, "readme.txt"));
		files.deleteFileActionListener(null);
		assertFalse(new File(root, "readme.txt").exists());
		noErrors();
	}

	/** The selection of the node of the project's root folder, or of the file of that name in it, in the files tree. */
	private static NodeSelectEvent select(ProjectResourcesBean files, String name) {
		TreeNode<File> root = files.getRoot().getChildren().get(0);
		TreeNode<File> node = root.getData().getName().equals(name) ? root
				: root.getChildren().stream().filter(n -> n.getData().getName().equals(name)).findFirst().get();
		return new NodeSelectEvent(mock(UIComponent.class), mock(Behavior.class), node);
	}

	@Test
	public void anExportedProjectIsImportedUnderANewName() throws Exception {
		createProjectFromTheWizard("intranet");
		ProjectService projects = context.getBean(ProjectService.class);
		File zip = new File(System.getProperty("MV_HOME"), "intranet.zip");
		FileUtils.copyInputStreamToFile(projects.exportProject("intranet"), zip);
		faces.sessionMap.put("importFilePath", zip.getPath());
		request("/secured/administration/project/projectImportWizardDetail.xhtml", "pageMode", "IMPORT", "importFilePath", zip.getPath());
		faces.viewMap.put("canAssignProjGroups", true);
		ProjectAdminBean importer = bean(ProjectAdminBean.class);
		importer.setSelectedProjectName("extranet");
		for (DynamicField field : importer.getSelectedScmPluginData().getAllFields()) {
			if (field.getFieldKey().equals("rootDirectory")) {
				field.setFieldValue(new File(System.getProperty("MV_HOME"), "projects/extranet").getPath());
			}
		}
		importer.addPropertyActionListener(null);
		noErrors();
		Project imported = projects.loadProjectByName("extranet", false, true, false);
		assertEquals(FileUtils.readFileToString(new File(ProjectFilesHelper.getOrchestrationFilePath(projects.loadProjectByName("intranet", false, true, false))), StandardCharsets.UTF_8),
				FileUtils.readFileToString(new File(ProjectFilesHelper.getOrchestrationFilePath(imported)), StandardCharsets.UTF_8));
		assertFalse(zip.exists());
	}

	@Test
	public void aTargetIsClonedWithItsDictionaryValueChangedFromTheCloneWizard() throws Exception {
		createProjectFromTheWizard("portal");
		createServerFromTheWizard("app03");
		createInstallationFromTheWizard("app03", "dev");
		createTarget("portal", "app03", "dev", "web");
		addDictionaryEntry("portal", "@@PORT@@", "8080");
		request("/secured/administration/project/projectDetail.xhtml", "id", "portal", "pageMode", "EDIT");
		EnvironmentBean targets = bean(EnvironmentBean.class);
		targets.loadCurrentRequestActionListener(rowEvent("node", node(targets.getNodes(), "app03.dev.web")));
		assertTrue(targets.cloneButtonAction().startsWith("/resources/app/environmentManagement/environmentCloneWizardPanel"));
		request("/resources/app/environmentManagement/environmentCloneWizardPanel.xhtml", "pageMode", "CREATE");
		EnvironmentCreationAdminBean clone = bean(EnvironmentCreationAdminBean.class);
		clone.getCurrentRequest().getApplication().setSelectableNodeName("api");
		clone.getSelectedList().stream().filter(p -> p.getKey().equals("@@PORT@@")).findFirst().get().setValue("9090");
		clone.cloneEnvironmentActionListener(null);
		noErrors();
		DictionaryEntry port = ProjectFilesHelper.getDictionaryQuietly(context.getBean(ProjectService.class).loadProjectByName("portal", false, true, false))
				.getEntry("@@PORT@@");
		assertEquals("9090", port.getValue("app03.dev.api"));
		assertEquals("8080", port.getValue("app03.dev.web"));
	}

	@Test
	public void theSnapshotChosenOnTheSnapshotWizardsFirstTabLetsItGoOn() throws Exception {
		Snapshot snapshot = new Snapshot();
		snapshot.setFilePath(new File(System.getProperty("MV_HOME"), "snapshots/web01_test_1").getAbsolutePath());
		snapshot = context.getBean(SnapshotRepository.class).insert(snapshot);
		request("/resources/app/environmentManagement/environmentSnapshotWizardPanel.xhtml", "pageMode", "CREATE");
		EnvironmentSnapshotAdminBean wizard = bean(EnvironmentSnapshotAdminBean.class);
		wizard.setSelectedProperty(context.getBean(SnapshotNoDataService.class).fetchEntry(snapshot.getId()));
		assertEquals("namesTab", wizard.onFlowProcess(flow("snapshotTab", "namesTab")));
		assertEquals("web01_test_1", wizard.getSnapshotFileName());
	}
}
