package com.jalvilia.rapiddeploy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.faces.FacesContextStub;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.web.managedbean.admin.JobPackageAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ProjectAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ViewTasksAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.resource.ResourceBean;
import com.jalvilia.rapiddeploy.web.managedbean.resource.ResourceListBean;

import jakarta.faces.application.FacesMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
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

	/** A new Faces request on the view, with its request parameters (name, value, ...). */
	private void request(String viewId, String... parameters) throws Exception {
		endRequest();
		faces = new FacesContextStub();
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
		store.mkdirs();
		for (DynamicField field : wizard.getSelectedArtifactPluginData().getAllFields()) {
			if (field.getFieldKey().endsWith("Store")) {
				field.setFieldValue(store.getAbsolutePath());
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
		List<Project> projects = list.getLazyPropertyModel().load(0, 10, Collections.emptyMap(), Collections.emptyMap());
		assertEquals(1, list.getLazyPropertyModel().count(Collections.emptyMap()));
		assertEquals("shop", projects.get(0).getName());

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
}
