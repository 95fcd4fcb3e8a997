package com.jalvilia.rapiddeploy.service.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.AuthenticationException;

/**
 * The LDAP login chosen by rapiddeploy.authentication.provider.class, against an in-memory directory.
 */
public class LdapAuthenticationProviderImplTest {

	private static InMemoryDirectoryServer directory;
	private static ConfigurableApplicationContext context;
	private static Properties settings = new Properties();

	@BeforeClass
	public static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: uid=lee,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: lee", "cn: Lee", "sn: Lee",
				"userPassword: ldap-secret");
		directory.startListening();

		settings.setProperty("rapiddeploy.authentication.provider.class", LdapAuthenticationProviderImpl.class.getName());
		settings.setProperty("rapiddeploy.authentication.ldap.url", "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=example,dc=org");
		settings.setProperty("rapiddeploy.authentication.ldap.user.dn.pattern", "uid={0},ou=people");
		settings.setProperty("rapiddeploy.authentication.add.new.user", "true");
		context = ServerContextSupport.start(settings);
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
		directory.shutDown(true);
		for (String key : settings.stringPropertyNames()) {
			PropertyCache.getProperties().remove(key);
		}
	}

	@Test
	public void directoryUserLogsInAsAUserOfTheDatabaseAndTheSuperUserStillLogsIn() {
		ServerContextSupport.login("lee", "ldap-secret");
		UserDetail lee = context.getBean(SecurityService.class).loadCurrentUser();
		assertEquals("lee", lee.getUsername());

		try {
			ServerContextSupport.login("lee", "wrong");
			fail("a wrong directory password logged in");
		} catch (AuthenticationException e) {
			// refused
		}
		ServerContextSupport.login("lee", "ldap-secret");
		ServerContextSupport.login("admin", "admin");
	}
}
