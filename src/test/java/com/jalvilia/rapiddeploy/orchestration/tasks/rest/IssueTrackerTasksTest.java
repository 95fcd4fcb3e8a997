package com.jalvilia.rapiddeploy.orchestration.tasks.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.rest.jira.CheckJiraTicketStatusTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.rest.redmine.CheckRedmineTicketStatusTask;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;
import standin.RedmineStandIn;

public class IssueTrackerTasksTest {

	private final JiraStandIn jira = new JiraStandIn();
	private final RedmineStandIn redmine = new RedmineStandIn();

	@Before
	public void start() throws Exception {
		jira.start(0);
		redmine.start(0);
	}

	@After
	public void stop() {
		jira.stop();
		redmine.stop();
	}

	static void send(String method, String url, String json, String basicAuth) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json));
		if (basicAuth != null) {
			request.header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(basicAuth.getBytes()));
		}
		HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static Map<String, Object> run(AbstractJalviLiaTask task, Map<String, Object> jobParams) throws Throwable {
		task.initTask(jobParams);
		task.preTask(jobParams);
		task.runTask(jobParams);
		return jobParams;
	}

	private CheckJiraTicketStatusTask jiraTask(String issue, String expectedStatus) {
		CheckJiraTicketStatusTask task = new CheckJiraTicketStatusTask();
		task.putTaskParamAsString("username", "tester");
		task.putTaskParamAsString("password", "pw");
		task.putTaskParamAsString("jiraInstanceUrl", "http://127.0.0.1:" + jira.getPort());
		task.putTaskParamAsString("issueNumber", issue);
		task.putTaskParamAsString("expectedStatus", expectedStatus);
		task.putTaskParamAsString("resultOutputParameter", "ticketOk");
		return task;
	}

	@Test
	public void jiraTicketStatusIsComparedWithTheExpectedOneIgnoringCase() throws Throwable {
		String issues = "http://127.0.0.1:" + jira.getPort() + "/rest/api/2/issue";
		send("POST", issues, "{\"fields\":{\"project\":{\"key\":\"REL\"},\"summary\":\"sign-off\"}}", "tester:pw");
		send("PUT", issues + "/REL-1", "{\"fields\":{\"status\":{\"name\":\"Done\"}}}", "tester:pw");

		assertEquals("true", run(jiraTask("REL-1", "DONE"), new HashMap<String, Object>()).get("ticketOk"));
		assertEquals("false", run(jiraTask("REL-1", "In Progress"), new HashMap<String, Object>()).get("ticketOk"));
	}

	@Test
	public void anAnswerWithoutStatusFailsTheTaskUnlessFailOnErrorIsOff() throws Throwable {
		send("POST", "http://127.0.0.1:" + jira.getPort() + "/rest/api/2/issue", "{\"fields\":{\"project\":{\"key\":\"REL\"},\"status\":{}}}", "tester:pw");
		try {
			run(jiraTask("REL-1", "Done"), new HashMap<String, Object>());
			fail("a status without name was accepted");
		} catch (JSONException e) {
			// the parser's own failure
		}
		CheckJiraTicketStatusTask task = jiraTask("REL-1", "Done");
		task.putTaskParamAsString("failOnError", "false");
		assertEquals("false", run(task, new HashMap<String, Object>()).get("ticketOk"));
	}

	@Test
	public void redmineTicketStatusIsReadWithTheApiKey() throws Throwable {
		send("POST", "http://127.0.0.1:" + redmine.getPort() + "/issues.json?key=k1", "{\"issue\":{\"subject\":\"Deploy\",\"status\":{\"name\":\"Resolved\"}}}", null);
		CheckRedmineTicketStatusTask task = new CheckRedmineTicketStatusTask();
		task.putTaskParamAsString("authKey", "k1");
		task.putTaskParamAsString("redmineInstanceUrl", "http://127.0.0.1:" + redmine.getPort());
		task.putTaskParamAsString("issueNumber", "1");
		task.putTaskParamAsString("expectedStatus", "Resolved");
		task.putTaskParamAsString("resultOutputParameter", "ticketOk");

		assertEquals("true", run(task, new HashMap<String, Object>()).get("ticketOk"));
	}
}
