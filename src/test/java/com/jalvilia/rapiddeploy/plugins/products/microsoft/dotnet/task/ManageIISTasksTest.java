package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ManageIISTasksTest {

	/** An object that already exists is skipped, and the application pool is still assigned after it. */
	@Test
	public void theCommandsAfterAnExistingObjectStillRun() throws Throwable {
		final List<String> run = new ArrayList<String>();
		AbstractIISTask[] tasks = { new ManageIISWebsiteTask() {
			@Override
			public String runMsCommandlineTask(String command, String baseDir, String exitString) throws Exception {
				return fakeRun(this, run, command);
			}
		}, new ManageIISApplicationTask() {
			@Override
			public String runMsCommandlineTask(String command, String baseDir, String exitString) throws Exception {
				return fakeRun(this, run, command);
			}
		} };
		for (AbstractIISTask task : tasks) {
			run.clear();
			task.putTaskParamAsString("siteName", "Shop");
			task.putTaskParamAsString("path", "/cart");
			task.putTaskParamAsString("applicationPool", "ShopPool");
			Map<String, Object> job = new HashMap<String, Object>();
			task.initTask(job);
			task.runTask(job);
			assertEquals(run.toString(), 2, run.size());
		}
	}

	private static String fakeRun(AbstractIISTask task, List<String> run, String command) throws Exception {
		run.add(command);
		if (run.size() == 1) {
			throw new Exception("ERROR ( message:" + task.getIisServer().getIISObjectDuplicatedError() + " )");
		}
		return "IIS operation completed";
	}
}
