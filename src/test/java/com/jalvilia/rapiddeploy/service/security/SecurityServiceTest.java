package com.jalvilia.rapiddeploy.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.exceptions.LicenseException;
import com.jalvilia.rapiddeploy.license.Constants;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class SecurityServiceTest {

	private static final List<String> NONE = Collections.emptyList();

	private static SecurityService security;

	@BeforeClass
	public static void start() throws Exception {
		ConfigurableApplicationContext context = ServerContextSupport.start();
		security = context.getBean("securityService", SecurityService.class);
		ServerContextSupport.login("admin", "admin");
		UserDetail dora = new UserDetail();
		dora.setUsername("dora");
		dora.setPassword("secret");
		ok(context.getBean(UserService.class).createUser(dora));
		ok(context.getBean(GroupService.class).createGroup("ops", null, true, Arrays.asList("dora"), NONE, null, null));
		ok(security.createProjectGroup("web", Arrays.asList("shop"), NONE));
		ok(security.createEnvType("PROD", true, Collections.<Integer>emptyList(), NONE, NONE, NONE));
		ok(security.createEnvType("TEST", false, Collections.<Integer>emptyList(), NONE, NONE, NONE));
		ok(security.createRole("prod-deployer", false, null, Arrays.asList("JOB_RUN_DEPLOYMENT", "PROJECT_EDIT"), Arrays.asList("ops"),
				Arrays.asList("web"), Arrays.asList("PROD")));
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	private static void ok(List<Message> msgs) {
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
	}

	@Test
	public void permissionIsGrantedOnTheProjectsOfTheRolesProjectGroupsAndOnItsEnvTypes() {
		ServerContextSupport.login("dora", "secret");

		assertTrue(security.isCurrentUserAuthorized("shop", "PROD", "JOB_RUN_DEPLOYMENT"));
		assertFalse(security.isCurrentUserAuthorized("shop", "TEST", "JOB_RUN_DEPLOYMENT"));
		assertFalse(security.isCurrentUserAuthorized("blog", "PROD", "JOB_RUN_DEPLOYMENT"));
		assertTrue("PROJECT_EDIT is not checked per env type", security.isCurrentUserAuthorized("shop", "TEST", Permissions.PROJECT_EDIT));
		assertFalse(security.isCurrentUserAuthorized(Permissions.PROJECT_ADD));

		ServerContextSupport.login("admin", "admin");
		assertTrue(security.isCurrentUserAuthorized("blog", "TEST", Permissions.PROJECT_ADD));
		ok(security.createRole("log-reader", true, null, Arrays.asList("JOB_GET_LOG"), Arrays.asList("ops"), NONE, NONE));
		ServerContextSupport.login("dora", "secret");
		assertTrue("a global role grants on every project", security.isCurrentUserAuthorized("blog", "TEST", "JOB_GET_LOG"));
	}

	@Test
	public void withNoLicenceTheCheckFailsAndAMadeUpLicenceIsRefused() throws Exception {
		assertLicenseError(Constants.MV01, () -> security.checkLicense());
		assertLicenseError(Constants.MC01, () -> security.submitLicense("S-1", "no licence", "no signature"));

		String document = "<JalviLia><LicensedModules><LicensedModule><Serial>M-1</Serial><ContactInfo>C-1</ContactInfo>"
				+ "<EndUserInfo>E-1</EndUserInfo><LimitCode>101010</LimitCode><LicenseType>Enterprise</LicenseType>"
				+ "<Timestamp>2020-01-01 00:00:00</Timestamp><LicenseExpiration>2999-01-01 00:00:00</LicenseExpiration>"
				+ "</LicensedModule></LicensedModules><EndUsers><EndUser><Serial>E-1</Serial><CompanyName>Test</CompanyName></EndUser>"
				+ "</EndUsers><Contacts><Contact><Serial>C-1</Serial></Contact></Contacts></JalviLia>";
		String token = Base64.getEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8));
		assertLicenseError(Constants.MC01, () -> security.submitLicense("M-1", token, Base64.getEncoder().encodeToString(new byte[256])));
		assertLicenseError(Constants.MV01, () -> security.checkLicense());
		assertFalse(security.isCommunityLicense());
	}

	private interface LicenseCall {
		void call() throws LicenseException;
	}

	private static void assertLicenseError(Integer code, LicenseCall call) {
		try {
			call.call();
			fail("the licence was accepted");
		} catch (LicenseException e) {
			assertEquals(code, e.getCode());
		}
	}
}
