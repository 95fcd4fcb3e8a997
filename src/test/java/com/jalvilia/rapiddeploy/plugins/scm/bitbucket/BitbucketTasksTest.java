package com.jalvilia.rapiddeploy.plugins.scm.bitbucket;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.BitbucketStandIn;

public class BitbucketTasksTest {

	private final BitbucketStandIn bitbucket = new BitbucketStandIn();
	private String repository;

	@Before
	public void start() throws Exception {
		bitbucket.start(0);
		repository = "http://127.0.0.1:" + bitbucket.getPort() + "/2.0/repositories/acme/shop/";
		post("pullrequests", "{\"title\":\"Add cart\",\"source\":{\"branch\":{\"name\":\"feature/cart\"}},\"destination\":{\"branch\":{\"name\":\"main\"}}}");
		post("pullrequests", "{\"title\":\"Fix login\",\"source\":{\"branch\":{\"name\":\"fix/login\"}},\"destination\":{\"branch\":{\"name\":\"main\"}}}");
	}

	@After
	public void stop() {
		bitbucket.stop();
	}

	private void post(String path, String json) throws Exception {
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(repository + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("dev:pw".getBytes()))
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static Map<String, Object> run(AbstractBitbucketRestCallBasedTask task, String... params) throws Throwable {
		task.putTaskParamAsString("username", "dev");
		task.putTaskParamAsString("password", "pw");
		task.putTaskParamAsString("repoUser", "acme");
		task.putTaskParamAsString("repoName", "shop");
		for (int i = 0; i < params.length; i += 2) {
			task.putTaskParamAsString(params[i], params[i + 1]);
		}
		Map<String, Object> jobParams = new HashMap<String, Object>();
		((AbstractJalviLiaTask) task).initTask(jobParams);
		task.preTask(jobParams);
		task.runTask(jobParams);
		return jobParams;
	}

	@Test
	public void listsTheOpenPullRequestsAfterOneIsDeclined() throws Throwable {
		String url = "http://127.0.0.1:" + bitbucket.getPort() + "/2.0/";
		assertEquals("[1:Add cart],[2:Fix login]", run(new ListOpenPullRequestsTask(), "bitbucketInstanceUrl", url, "resultOutputParameter", "open").get("open"));

		run(new UpdatePullRequestTask(), "bitbucketInstanceUrl", url, "pullRequestID", "2", "action", "decline");

		assertEquals("[1:Add cart]", run(new ListOpenPullRequestsTask(), "bitbucketInstanceUrl", url, "resultOutputParameter", "open").get("open"));
		Map<String, Object> info = run(new GetPullRequestInfoTask(), "bitbucketInstanceUrl", url, "pullRequestID", "2",
				"authorUserNameOutputParameter", "author", "sourceBranchOutputParameter", "from", "destinationBranchOutputParameter", "to");
		assertEquals("dev fix/login main", info.get("author") + " " + info.get("from") + " " + info.get("to"));
	}
}
