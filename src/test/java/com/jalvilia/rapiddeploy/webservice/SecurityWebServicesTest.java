package com.jalvilia.rapiddeploy.webservice;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The user, group and system REST API, called with the tokens that /user/create/token gives.
 */
public class SecurityWebServicesTest {

	private static ConfigurableApplicationContext context;
	private static MockMvc ws;

	@BeforeClass
	public static void start() throws Exception {
		context = ServerContextSupport.start();
		ws = ServerContextSupport.webServices();
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	private static String token(String user, String password) throws Exception {
		return ws.perform(post("/user/create/token").contentType(MediaType.TEXT_PLAIN)
				.content("{\"param1\":\"" + user + "\",\"param2\":\"" + password + "\"}"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	private static void createUser(String admin, String name, String password) throws Exception {
		ws.perform(put("/user/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<user><username>" + name + "</username><password>" + password + "</password></user>"))
				.andExpect(status().isOk());
	}

	@Test
	public void userIsCreatedListedGroupedChangesItsPasswordAndIsDeleted() throws Exception {
		String admin = token("admin", "admin");
		createUser(admin, "ann", "secret1");
		ws.perform(put("/group/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<group><name>testers</name></group>")).andExpect(status().isOk());

		ws.perform(get("/user/list").header("Authorization", admin).accept(MediaType.APPLICATION_XML))
				.andExpect(content().string(containsString("<username>ann</username>")));
		ws.perform(put("/user/ann/addToGroup/testers").header("Authorization", admin)).andExpect(status().isOk());
		ws.perform(get("/user/ann").header("Authorization", admin).accept(MediaType.APPLICATION_XML))
				.andExpect(content().string(containsString("<name>testers</name>")));
		ws.perform(put("/user/ann/deleteFromGroup/testers").header("Authorization", admin)).andExpect(status().isOk());
		ws.perform(get("/user/ann").header("Authorization", admin).accept(MediaType.APPLICATION_XML))
				.andExpect(content().string(not(containsString("testers"))));

		ws.perform(put("/user/changeMyPassword/secret1/secret2").header("Authorization", token("ann", "secret1"))
				.contentType(MediaType.APPLICATION_XML)).andExpect(status().isOk());
		ws.perform(get("/user/list").header("Authorization", token("ann", "secret1"))).andExpect(status().isUnauthorized());
		ws.perform(get("/user/list").header("Authorization", token("ann", "secret2"))).andExpect(status().isOk());

		ws.perform(delete("/user/ann/delete").header("Authorization", admin)).andExpect(status().isOk());
		ws.perform(get("/user/ann").header("Authorization", admin)).andExpect(status().isNotFound());
	}

	@Test
	public void userDataLeavesOutThePassword() throws Exception {
		String admin = token("admin", "admin");
		createUser(admin, "dan", "secret");
		ws.perform(get("/user/dan").header("Authorization", admin).accept(MediaType.APPLICATION_XML))
				.andExpect(content().string(containsString("<username>dan</username>"))).andExpect(content().string(not(containsString("<password>"))));
		ws.perform(get("/user/list").header("Authorization", admin).accept(MediaType.APPLICATION_JSON))
				.andExpect(content().string(containsString("\"dan\""))).andExpect(content().string(not(containsString("\"password\":\""))));
	}

	@Test
	public void groupIsCreatedGivenRolesAndUsersAndDeleted() throws Exception {
		String admin = token("admin", "admin");
		ServerContextSupport.login("admin", "admin");
		context.getBean(SecurityService.class).createRole("deployer", true, null, Collections.singletonList("JOB_RUN_DEPLOYMENT"),
				Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());
		SecurityContextHolder.clearContext();
		createUser(admin, "bob", "secret");

		ws.perform(put("/group/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<group><name>deployers</name><description>they deploy</description></group>")).andExpect(status().isOk());
		ws.perform(get("/group/list").header("Authorization", admin)).andExpect(content().string(containsString("deployers")));
		ws.perform(get("/group/listRoles").header("Authorization", admin)).andExpect(content().string(containsString("deployer")));
		ws.perform(put("/group/addRolesToGroup/deployers").param("rolesToAdd", "deployer").header("Authorization", admin))
				.andExpect(status().isOk());
		ws.perform(put("/group/addUsersToGroup/deployers").param("usersToAdd", "bob").header("Authorization", admin))
				.andExpect(status().isOk());
		ws.perform(get("/group/list/deployers").header("Authorization", admin))
				.andExpect(content().string(containsString("<roleName>deployer</roleName>")));
		ws.perform(get("/user/bob").header("Authorization", admin)).andExpect(content().string(containsString("deployers")));

		ws.perform(put("/group/delete/deployers").header("Authorization", admin)).andExpect(status().isOk());
		ws.perform(get("/group/list").header("Authorization", admin)).andExpect(content().string(not(containsString("deployers"))));
	}

	@Test
	public void groupUpdateKeepsTheMembersItsBodyNames() throws Exception {
		String admin = token("admin", "admin");
		createUser(admin, "eve", "secret");
		createUser(admin, "fay", "secret");
		ws.perform(put("/group/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<group><name>auditors</name><user>eve</user><user>fay</user></group>")).andExpect(status().isOk());
		String group = ws.perform(get("/group/list/auditors").header("Authorization", admin)).andReturn().getResponse().getContentAsString();

		ws.perform(put("/group/update").header("Authorization", admin).contentType(MediaType.APPLICATION_XML).content(group))
				.andExpect(status().isOk());
		ws.perform(get("/group/list/auditors").header("Authorization", admin))
				.andExpect(content().string(containsString("<user>eve</user>"))).andExpect(content().string(containsString("<user>fay</user>")));
		ws.perform(put("/group/update").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<group><name>auditors</name><user>eve</user></group>")).andExpect(status().isOk());
		ws.perform(get("/group/list/auditors").header("Authorization", admin))
				.andExpect(content().string(containsString("<user>eve</user>"))).andExpect(content().string(not(containsString("fay"))));

		ws.perform(put("/group/update").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<group><name>auditors</name><description>gone</description><enabled>false</enabled><user>fay</user><user>ghost</user>"
						+ "</group>"))
				.andExpect(status().isNotFound()).andExpect(content().string(containsString("The user [ghost] does not exist in the DB.")));
		ws.perform(put("/group/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<group><name>ghosts</name><user>eve</user><user>ghost</user></group>")).andExpect(status().isNotFound());
		ws.perform(get("/group/list/auditors").header("Authorization", admin)).andExpect(content().string(containsString("<user>eve</user>")))
				.andExpect(content().string(containsString("<enabled>true</enabled>"))).andExpect(content().string(not(containsString("fay"))))
				.andExpect(content().string(not(containsString("gone"))));
		ws.perform(get("/group/list").header("Authorization", admin)).andExpect(content().string(not(containsString("ghosts"))));

		ws.perform(put("/group/addUsersToGroup/auditors").param("usersToAdd", "fay,ghost").header("Authorization", admin))
				.andExpect(status().isNotFound());
		ws.perform(put("/group/removeUsersFromGroup/auditors").param("usersToRemove", "eve,ghost").header("Authorization", admin))
				.andExpect(status().isNotFound());
		ws.perform(get("/group/list/auditors").header("Authorization", admin))
				.andExpect(content().string(containsString("<user>eve</user>"))).andExpect(content().string(not(containsString("fay"))));
		ws.perform(put("/group/removeUsersFromGroup/auditors").param("usersToRemove", "eve").header("Authorization", admin))
				.andExpect(status().isOk());
		ws.perform(get("/group/list/auditors").header("Authorization", admin)).andExpect(content().string(not(containsString("eve"))));
	}

	@Test
	public void wrongPasswordUnknownRoleAndMissingPermissionAreRefused() throws Exception {
		String admin = token("admin", "admin");
		createUser(admin, "carl", "secret");
		ws.perform(put("/group/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<group><name>others</name></group>")).andExpect(status().isOk());

		ws.perform(get("/user/list").header("Authorization", token("admin", "wrong"))).andExpect(status().isUnauthorized());
		ws.perform(put("/group/addRolesToGroup/others").param("rolesToAdd", "no-such-role").header("Authorization", admin))
				.andExpect(status().isBadRequest()).andExpect(content().string(containsString("Security Role not found for id [no-such-role]")));
		ws.perform(get("/streamer/snapshot/1/snap.zip").header("Authorization", token("carl", "secret"))).andExpect(status().isForbidden());
	}

	@Test
	public void systemInformationConfigurationAndLogsAnswer() throws Exception {
		String admin = token("admin", "admin");
		ws.perform(get("/system/general-info").header("Authorization", admin)).andExpect(status().isOk())
				.andExpect(content().string(containsString("License=License error 111")));
		ws.perform(get("/system/configuration").header("Authorization", admin)).andExpect(status().isOk())
				.andExpect(content().string(containsString("rapiddeploy.datasource.password=********")));
		ws.perform(get("/system/application-logs").header("Authorization", admin)).andExpect(status().isNotFound());
	}
}
