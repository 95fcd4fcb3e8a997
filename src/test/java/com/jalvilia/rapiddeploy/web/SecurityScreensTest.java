package com.jalvilia.rapiddeploy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.faces.FacesContextStub;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.web.managedbean.security.EnvTypesBean;
import com.jalvilia.rapiddeploy.web.managedbean.security.GroupsBean;
import com.jalvilia.rapiddeploy.web.managedbean.security.ProjectGroupsBean;
import com.jalvilia.rapiddeploy.web.managedbean.security.RolesBean;
import com.jalvilia.rapiddeploy.web.managedbean.security.UsersBean;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.web.managedbean.event.ViewEventsAdminBean;
import com.jalvilia.rapiddeploy.web.model.AbstractLazyDataModel;

import jakarta.faces.application.FacesMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.primefaces.model.FilterMeta;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The security screens and the event log, each bean called as its view calls it (create mode: ?pageMode=CREATE,
 * the form's fields, then the create button) by the super user behind the licence gate.
 */
public class SecurityScreensTest {

	private static ConfigurableApplicationContext context;
	private FacesContextStub faces;

	@BeforeClass
	public static void start() throws Exception {
		context = ServerContextSupport.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	@Before
	public void startRequest() throws Exception {
		ServerContextSupport.login("admin", "admin");
		faces = new FacesContextStub();
		faces.parameters.put("pageMode", "CREATE");
	}

	@After
	public void endRequest() {
		faces.release();
	}

	@Test
	public void aUserAGroupARoleAnEnvTypeAndAProjectGroupAreCreatedFromTheirScreens() {
		EnvTypesBean envTypes = open(EnvTypesBean.class, "envTypes");
		envTypes.getSelectedProperty().setName("PROD");
		envTypes.getSelectedProperty().setLive(true);
		envTypes.addPropertyActionListener(null);
		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/security/envTypes?id=PROD&faces-redirect=true");

		ProjectGroupsBean projectGroups = open(ProjectGroupsBean.class, "projectGroups");
		projectGroups.getSelectedProperty().setName("web");
		projectGroups.addPropertyActionListener(null);

		UsersBean users = open(UsersBean.class, "users");
		users.getSelectedProperty().setUsername("ann");
		users.getSelectedProperty().setPassword("secret1");
		users.addPropertyActionListener(null);
		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/security/users?id=ann&faces-redirect=true");

		GroupsBean groups = open(GroupsBean.class, "groups");
		groups.getSelectedProperty().setName("deployers");
		groups.setSelectedUsers(context.getBean(UserService.class).findAll().stream().filter(u -> u.getUsername().equals("ann"))
				.collect(Collectors.toList()));
		groups.addPropertyActionListener(null);

		RolesBean roles = open(RolesBean.class, "roles");
		Role role = roles.getSelectedProperty();
		role.setName("deployer");
		roles.setSelectedPermissions(roles.getAllPermissions().stream().filter(p -> p.getId().equals("JOB_RUN_DEPLOYMENT")).collect(Collectors.toList()));
		roles.setSelectedSecurityGroups(roles.getAllSecurityGroups().stream().filter(g -> g.getName().equals("deployers")).collect(Collectors.toList()));
		roles.setSelectedProjectGroups(roles.getAllProjectGroups().stream().filter(g -> g.getName().equals("web")).collect(Collectors.toList()));
		roles.setSelectedEnvironmentTypes(roles.getAllEnvTypes().stream().filter(t -> t.getName().equals("PROD")).collect(Collectors.toList()));
		roles.addPropertyActionListener(null);

		assertEquals(List.of(FacesMessage.SEVERITY_INFO), faces.allMessages().stream().map(FacesMessage::getSeverity).distinct()
				.collect(Collectors.toList()));
		ServerContextSupport.login("ann", "secret1");
		assertEquals(List.of("deployers"), context.getBean(GroupService.class).getGroupsByUserName("ann", false, false).stream()
				.map(Group::getName).collect(Collectors.toList()));
		Role stored = context.getBean(SecurityService.class).loadRole("deployer", true, true, true, false);
		assertEquals("JOB_RUN_DEPLOYMENT", stored.getPermissions().get(0).getId());
		assertEquals(List.of("web"), stored.getProjectGroupNames());
		assertEquals(List.of("PROD"), stored.getEnvTypeNames());
	}

	@Test
	public void aUserNameThatIsTakenIsRefusedWithTheRepositorysMessage() {
		UsersBean users = open(UsersBean.class, "users");
		users.getSelectedProperty().setUsername("admin");
		users.getSelectedProperty().setPassword("other");
		users.addPropertyActionListener(null);

		FacesMessage message = faces.allMessages().get(0);
		assertEquals(FacesMessage.SEVERITY_ERROR, message.getSeverity());
		assertEquals("The name: admin already exists.", message.getDetail());
		verifyNoInteractions(faces.navigation);
	}

	@Test
	public void anEditedUserKeepsItsPasswordUntilANewOneIsTyped() {
		UserDetail bob = new UserDetail();
		bob.setUsername("bob");
		bob.setPassword("first1");
		context.getBean(UserService.class).createUser(bob);
		faces.parameters.put("pageMode", "EDIT");
		faces.parameters.put("id", "bob");
		faces.viewMap.put("canEdit", "true");

		UsersBean users = open(UsersBean.class, "users");
		users.getSelectedProperty().setFirstname("Bob");
		users.editPropertyActionListener(null);
		ServerContextSupport.login("bob", "first1");
		ServerContextSupport.login("admin", "admin");
		users = open(UsersBean.class, "users");
		users.getSelectedProperty().setRawPassword("second2");
		users.editPropertyActionListener(null);

		ServerContextSupport.login("bob", "second2");
		assertEquals("Bob", context.getBean(UserService.class).loadUserDetailByUsername("bob", false).getFirstname());
	}

	@Test
	public void aGlobalRoleIsSavedWithoutProjectGroupsAndEnvTypes() {
		SecurityService security = context.getBean(SecurityService.class);
		security.createEnvType("QA", false, List.of(), List.of(), List.of(), List.of());
		security.createProjectGroup("apps", List.of(), List.of());
		RolesBean roles = open(RolesBean.class, "roles");
		roles.getSelectedProperty().setName("auditor");
		roles.getSelectedProperty().setGlobal(true);
		roles.setSelectedProjectGroups(roles.getAllProjectGroups());
		roles.setSelectedEnvironmentTypes(roles.getAllEnvTypes());
		roles.addPropertyActionListener(null);

		Role stored = security.loadRole("auditor", true, true, true, false);
		assertTrue(stored.isGlobal());
		assertEquals(List.of(), stored.getProjectGroupNames());
		assertEquals(List.of(), stored.getEnvTypeNames());
	}

	@Test
	public void theEventLogFiltersByType() {
		GroupService groupService = context.getBean(GroupService.class);
		groupService.createGroup("ops", "operations", true, List.of(), List.of(), List.of(), List.of());
		groupService.updateGroup("ops", "operations team", true, List.of(), List.of(), List.of(), List.of());
		faces.parameters.clear();
		ViewEventsAdminBean events = open(ViewEventsAdminBean.class, "../audit/events");
		AbstractLazyDataModel<EventRecord> model = (AbstractLazyDataModel<EventRecord>) events.getLazyPropertyModel();
		Map<String, FilterMeta> byType = Map.of("type", FilterMeta.builder().field("type").filterValue("UPDATE").build());

		int updates = model.count(byType);
		List<EventRecord> page = model.load(0, 20, Map.of(), byType);

		assertTrue(updates > 0 && updates < model.count(Map.of()));
		assertEquals(updates, page.size());
		assertEquals(Set.of(EventRecord.Type.UPDATE), page.stream().map(EventRecord::getType).collect(Collectors.toSet()));
	}

	private <T> T open(Class<T> beanClass, String view) {
		when(faces.external.getRequestPathInfo()).thenReturn("/secured/security/" + view + ".xhtml");
		return context.getAutowireCapableBeanFactory().createBean(beanClass);
	}
}
