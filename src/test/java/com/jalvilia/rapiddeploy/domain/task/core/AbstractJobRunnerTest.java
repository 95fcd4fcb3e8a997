package com.jalvilia.rapiddeploy.domain.task.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;

import org.junit.Test;

public class AbstractJobRunnerTest {

	private static String path(String resource) throws Exception {
		return new File(AbstractJobRunnerTest.class.getResource(resource).toURI()).getAbsolutePath();
	}

	@Test
	public void runsTheSampleOrchestration() throws Exception {
		JobRunner runner = new JobRunner("sample", null);
		int rc = runner.main(new String[] { "definition=" + path("/samples/sample-orchestration.xml"), "log4j=none", "name=sample",
				"server=web01", "environment=test", "application=shop", "regions=eu,us" });
		assertEquals(0, rc);
		assertEquals("Hello from shop", runner.getParameters().get("message"));
		assertEquals("us", runner.getParameters().get("region"));
	}

	@Test
	public void failureRunsTheBranchThenEndsTheJob() throws Exception {
		JobRunner runner = new JobRunner("failure", null);
		int rc = runner.main(new String[] { "definition=" + path("/orchestration/failure-branch.xml"), "log4j=none" });
		assertEquals(255, rc);
		assertEquals("yes", runner.getParameters().get("undone"));
		assertNull(runner.getParameters().get("reached"));
	}

	@Test
	public void conditionRoutesToTheMatchingBranch() throws Exception {
		JobRunner runner = new JobRunner("condition", null);
		runner.main(new String[] { "definition=" + path("/orchestration/condition.xml"), "log4j=none", "flag=false" });
		assertEquals("false", runner.getParameters().get("route"));
	}
}
