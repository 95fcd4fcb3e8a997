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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Servers and their installations through the REST API, in JSON and XML, with an admin token.
 */
public class InfrastructureWebServicesTest {

	private static MockMvc ws;
	private static String admin;

	@BeforeClass
	public static void start() throws Exception {
		ServerContextSupport.start();
		ws = ServerContextSupport.webServices();
		admin = ws.perform(post("/user/create/token").contentType(MediaType.TEXT_PLAIN).content("{\"param1\":\"admin\",\"param2\":\"admin\"}"))
				.andReturn().getResponse().getContentAsString();
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	private static String server(String hostname) {
		return "{\"displayname\":\"web01\",\"hostname\":\"" + hostname + "\",\"buildStore\":\"/tmp/web01\","
				+ "\"environmentProperties\":[{\"key\":\"APP_ENV\",\"value\":\"staging\"}]}";
	}

	@Test
	public void serverIsCreatedListedReadUpdatedAndDeletedAndItsNameIsNotTakenTwice() throws Exception {
		ws.perform(put("/server/create").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON).content(server("127.0.0.1")))
				.andExpect(status().isOk());
		ws.perform(put("/server/create").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON).content(server("127.0.0.2")))
				.andExpect(status().isBadRequest()).andExpect(content().string(containsString("The display name already exists.")));
		ws.perform(get("/server/list").header("Authorization", admin).accept(MediaType.APPLICATION_JSON))
				.andExpect(content().string(containsString("\"displayname\":\"web01\",\"hostname\":\"127.0.0.1\"")));

		ws.perform(put("/server/update").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON).content(server("127.0.0.3")))
				.andExpect(status().isOk());
		ws.perform(get("/server/web01").header("Authorization", admin).accept(MediaType.APPLICATION_XML))
				.andExpect(content().string(containsString("<hostname>127.0.0.3</hostname>")))
				.andExpect(content().string(containsString("<key>APP_ENV</key>")));

		ws.perform(delete("/server/web01/delete").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk());
		ws.perform(get("/server/web01").header("Authorization", admin)).andExpect(status().isNotFound());
	}

	@Test
	public void installationIsCreatedListedReadUpdatedAndDeletedOnItsServer() throws Exception {
		ws.perform(put("/server/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<server><displayname>db01</displayname><hostname>127.0.0.1</hostname></server>")).andExpect(status().isOk());
		String installation = "{\"name\":\"test\",\"serverDisplayName\":\"db01\",\"envTypeName\":\"DEFAULT\",\"notes\":\"%s\"}";
		ws.perform(put("/environment/create").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON)
				.content(String.format(installation, "first"))).andExpect(status().isOk());
		ws.perform(put("/environment/create").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON)
				.content(String.format(installation, "again"))).andExpect(status().isBadRequest())
				.andExpect(content().string(containsString("Installation with name [test] and Server name [db01] already exist.")));

		ws.perform(put("/environment/update").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON)
				.content(String.format(installation, "second"))).andExpect(status().isOk());
		ws.perform(get("/environment/db01/list").header("Authorization", admin).accept(MediaType.APPLICATION_JSON))
				.andExpect(content().string(containsString("\"notes\":\"second\"")));
		ws.perform(put("/project/create").header("Authorization", admin).contentType(MediaType.APPLICATION_XML)
				.content("<project><name>dbapp</name></project>")).andExpect(status().isOk());
		ws.perform(put("/project/dbapp/create/db01/test/app").header("Authorization", admin)).andExpect(status().isOk());
		ws.perform(get("/environment/db01/test").header("Authorization", admin).accept(MediaType.APPLICATION_XML))
				.andExpect(content().string(containsString("<serverDisplayName>db01</serverDisplayName>")));
		ws.perform(get("/environment/db01/test").header("Authorization", admin).accept(MediaType.APPLICATION_JSON))
				.andExpect(content().string(containsString("\"serverDisplayName\":\"db01\"")));

		ws.perform(delete("/environment/db01/test/delete").header("Authorization", admin).contentType(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk());
		ws.perform(get("/environment/db01/list").header("Authorization", admin).accept(MediaType.APPLICATION_JSON))
				.andExpect(content().string(not(containsString("\"name\":\"test\""))));
		ws.perform(get("/server/db01").header("Authorization", admin)).andExpect(status().isOk());
	}
}
