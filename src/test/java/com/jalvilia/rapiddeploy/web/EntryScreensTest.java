package com.jalvilia.rapiddeploy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.faces.FacesContextStub;
import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.chef.Chef;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.integration.IntegrationHandlerFactory;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.web.managedbean.FeedbackBean;
import com.jalvilia.rapiddeploy.web.managedbean.WebAppBean;
import com.jalvilia.rapiddeploy.web.managedbean.help.DownloadInfoBean;
import com.jalvilia.rapiddeploy.web.managedbean.help.JalviLiaIntegrationBean;
import com.jalvilia.rapiddeploy.web.managedbean.help.LicenseInfoBean;
import com.jalvilia.rapiddeploy.web.managedbean.help.MigrationBean;
import com.jalvilia.rapiddeploy.web.managedbean.help.SystemInfoBean;
import com.jalvilia.rapiddeploy.web.managedbean.license.LicenseBean;
import com.jalvilia.rapiddeploy.web.managedbean.security.AboutMeBean;
import com.jalvilia.rapiddeploy.web.managedbean.user.ResetPasswordBean;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;
import com.jalvilia.rapiddeploy.web.user.PreferencesBean;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.event.ValueChangeEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The entry screens behind the login and the licence gate: each bean called as its view calls it, in a Faces request
 * of a logged-in user, over the server's context and database.
 */
public class EntryScreensTest {

	private static ConfigurableApplicationContext context;
	private FacesContextStub faces;

	@BeforeClass
	public static void start() throws Exception {
		context = ServerContextSupport.start();
		ServerContextSupport.login("admin", "admin");
		List<String> none = Collections.emptyList();
		ok(context.getBean(GroupService.class).createGroup("ops", null, true, Arrays.asList("admin"), none, null, null));
		ok(context.getBean(SecurityService.class).createRole("deployer", true, null, Arrays.asList("JOB_RUN_DEPLOYMENT"), Arrays.asList("ops"),
				none, none));
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	@Before
	public void startRequest() throws Exception {
		ServerContextSupport.login("admin", "admin");
		faces = new FacesContextStub();
	}

	@After
	public void endRequest() {
		faces.release();
	}

	@Test
	public void theGateSendsAVisitorToTheLoginAndAUserWithoutLicenceToTheLicencePage() throws Exception {
		SecurityUtil.forwardToLoginIfNotLoggedIn(null);
		verify(faces.navigation).handleNavigation(faces.context, null, "/license/submission?faces-redirect=true");
		@SuppressWarnings("unchecked")
		Map<String, List<FacesMessage>> saved = (Map<String, List<FacesMessage>>) faces.sessionMap.get("facesMessages");
		assertEquals("Invalid License", saved.get(null).get(0).getSummary());

		SecurityUtil.forwardToWelcomeIfLoggedIn(null);
		verify(faces.navigation).handleNavigation(faces.context, null, "/public/welcome?faces-redirect=true");

		SecurityContextHolder.clearContext();
		SecurityUtil.forwardToLoginIfNotLoggedIn(null);
		verify(faces.external).redirect("/ctx/login.html?target_url=http%3A%2F%2F127.0.0.1%2Fctx%2Fui%2Fsecured%2Fuser%2Fpreferences.xhtml");
		SecurityUtil.forwardToWelcomeIfLoggedIn(null);
		verifyNoMoreInteractions(faces.navigation);
	}

	@Test
	public void theWelcomeShowsTheVersionAndNoLicenceInTheFooter() {
		WebAppBean webAppBean = context.getBean("webAppBean", WebAppBean.class);
		assertEquals("5.2.0", webAppBean.getVersion());
		assertEquals("", webAppBean.getLicenseShortInfo());
		assertEquals("", webAppBean.getLicenseExpirationInfo());
	}

	@Test
	public void aMadeUpLicenceIsRefusedWithTheLicenceManagersMessage() {
		LicenseBean licenseBean = create(LicenseBean.class);
		licenseBean.setSerial("MADE-UP-0001");
		licenseBean.setToken("dG9rZW4=");
		licenseBean.setSignature("c2lnbmF0dXJl");
		assertEquals("/license/agreement?faces-redirect=true", licenseBean.submit());
		assertTrue(licenseBean.getJalviLiaEULA().startsWith("End-user licence agreement"));

		assertNull(licenseBean.accept());

		FacesMessage message = faces.allMessages().get(0);
		assertEquals("License Submission", message.getSummary());
		assertEquals("License error 101", message.getDetail());
		assertEquals("MADE-UP-0001", licenseBean.getSerial());
		assertFalse(SecurityUtil.hasValidLicense());
	}

	@Test
	public void licenceInformationWithoutLicenceShowsTheLicenceError() {
		create(LicenseInfoBean.class);
		assertEquals("License Error", faces.allMessages().get(0).getSummary());
		assertEquals("License error 111", faces.allMessages().get(0).getDetail());
	}

	@Test
	public void preferencesStartFromTheDefaultsAndAreSaved() {
		PreferencesBean preferences = create(PreferencesBean.class);
		assertEquals("saga", preferences.getThemeName());
		assertEquals(10, preferences.getPageSize());
		assertEquals(Arrays.asList("saga", "vela", "arya"),
				preferences.getSupportedThemes().stream().map(PreferencesBean.Theme::getName).collect(Collectors.toList()));

		preferences.setPageSize(25);
		preferences.setThemeName("vela");
		preferences.savePageSizeActionListener();

		assertEquals(Integer.valueOf(25), context.getBean(UserService.class).loadUserDetailByUsername("admin", false).getPageSize());
		assertEquals("vela", context.getBean(UserService.class).loadUserDetailByUsername("admin", false).getThemeName());
	}

	@Test
	public void aPasswordChangeNeedsTheConfirmationAndTheCurrentPassword() {
		ResetPasswordBean reset = create(ResetPasswordBean.class);
		reset.setOldPassword("admin");
		reset.setNewPassword("s3cret");
		reset.setConfPassword("s3cre7");
		reset.save(null);
		reset.setOldPassword("wrong");
		reset.setConfPassword("s3cret");
		reset.save(null);
		reset.setOldPassword("admin");
		reset.save(null);

		assertEquals(Arrays.asList("Password Mismatch", "Failed to change password", "Successful"),
				faces.allMessages().stream().map(FacesMessage::getSummary).collect(Collectors.toList()));
		ServerContextSupport.login("admin", "s3cret");
		reset.setOldPassword("s3cret");
		reset.setNewPassword("admin");
		reset.setConfPassword("admin");
		reset.save(null);
		ServerContextSupport.login("admin", "admin");
	}

	@Test
	public void aboutMeListsTheUsersGroupsRolesAndPermissions() {
		AboutMeBean aboutMe = create(AboutMeBean.class);
		assertEquals("admin", aboutMe.getUser().getUsername());
		assertEquals("About Me (Super User)", aboutMe.getTitle());
		assertEquals("ops", aboutMe.getGroups().load(0, 10).get(0).getName());
		assertEquals("deployer", aboutMe.getRoles().load(0, 10).get(0).getName());
		assertEquals("JOB_RUN_DEPLOYMENT", aboutMe.getPermissions().load(0, 10).get(0).getId());
	}

	@Test
	public void feedbackIsMailedWithTheVersionAndTheUsersPermissions() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties saved = new Properties();
		saved.putAll(PropertyCache.getProperties());
		PropertyCache.getProperties().setProperty("rapiddeploy.mail.smtp.host", "127.0.0.1");
		PropertyCache.getProperties().setProperty("rapiddeploy.mail.smtp.port", String.valueOf(port));
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			FeedbackBean feedback = create(FeedbackBean.class);
			feedback.setName("Ann");
			feedback.setType("Question");
			feedback.setDescription("Where are the charts?");
			feedback.submit(null);

			assertEquals("Thank you, your feedback was sent.", faces.allMessages().get(0).getDetail());
			assertEquals("Feedback [Question] from Ann", smtp.getReceivedMessages()[0].getSubject());
			String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
			assertTrue(body, body.contains("Permissions: [JOB_RUN_DEPLOYMENT]") && body.contains("Version: 5.2.0"));
			assertEquals("", feedback.getDescription());
		} finally {
			smtp.stop();
			PropertyCache.getProperties().putAll(saved);
		}
	}

	@Test
	public void systemInformationListsTheServerItsSettingsAndSessions() {
		SystemInfoBean systemInfo = context.getBean("systemInfoBean", SystemInfoBean.class);
		List<String> keys = systemInfo.getSystemInfoList().stream().map(EnvironmentProperty::getKey).collect(Collectors.toList());
		assertTrue(String.valueOf(keys), keys.contains("Active Session count"));
		assertFalse(systemInfo.getAdminInfoList().isEmpty());
		assertTrue(systemInfo.canAdminDatabase());
	}

	@Test
	public void theMigrationToolAnswersThatNoMigrationServiceIsAvailable() {
		MigrationBean migration = create(MigrationBean.class);
		migration.setFromVersion("4.2");
		migration.migrate(null);
		assertEquals("There is no migration service currently available.", faces.allMessages().get(0).getDetail());
	}

	@Test
	public void anUploadedPluginJarIsInstalledListedAndUninstalled() throws Exception {
		File jar = new File(System.getProperty("MV_HOME"), "demo-plugin.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Plugin-Name", "demo-plugin");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("META-INF/services/" + IPluginFunction.class.getName()));
			out.write(Chef.class.getName().getBytes(StandardCharsets.UTF_8));
		}
		File installed = new File(RapidDeployFileServices.LIB_DIR_PROP, jar.getName());
		installed.getParentFile().mkdirs();
		new File(RapidDeployFileServices.PLUGIN_DIR_PROP).mkdirs();
		DownloadInfoBean plugins = create(DownloadInfoBean.class);
		UploadedFile upload = mock(UploadedFile.class);
		when(upload.getFileName()).thenReturn(jar.getName());
		when(upload.getSize()).thenReturn(jar.length());
		when(upload.getInputStream()).thenAnswer(i -> new FileInputStream(jar));
		plugins.setUploadedFile(upload);
		plugins.upload();
		assertTrue(installed.isFile());

		plugins.setSelectedProperty(plugins.getInstalledPluginLazyModel().load(0, 100, Collections.emptyMap(), Collections.emptyMap()).stream()
				.filter(plugin -> plugin.getName().equals("demo-plugin")).findFirst().get());
		plugins.uninstallPluginActionListener(null);
		assertFalse(installed.exists());
		assertEquals(0, faces.allMessages().stream().filter(m -> m.getSeverity() == FacesMessage.SEVERITY_ERROR).count());
	}

	@Test
	public void theChefIntegrationSettingsAreSaved() {
		JalviLiaIntegrationBean integration = context.getBean("jalviliaIntegrationBean", JalviLiaIntegrationBean.class);
		String chef = integration.getAllIntegrationPlugins().stream().map(IPluginFunction::getPluginName).filter(name -> name.startsWith("Chef"))
				.findFirst().get();
		integration.integrationPluginValueChangeListener(new ValueChangeEvent(mock(UIComponent.class), null, chef));
		integration.getSelectedIntegrationPluginData().getAllFields().stream().filter(field -> field.getFieldKey().equals("chefWorkspacePath"))
				.findFirst().get().setFieldValue("/srv/chef");
		assertTrue(integration.isSaveEnabled());
		integration.saveRafConfigActionListener(null);
		assertEquals("/srv/chef", ((Chef) IntegrationHandlerFactory.loadIntegrationPlugin(chef, null)).getChefDomain().getChefWorkspacePath());
	}

	private <T> T create(Class<T> beanClass) {
		return context.getAutowireCapableBeanFactory().createBean(beanClass);
	}

	private static void ok(List<Message> msgs) {
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
	}
}
