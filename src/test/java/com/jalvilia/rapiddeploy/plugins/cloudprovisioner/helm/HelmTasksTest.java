package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.InstallCommand;
import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.ListCommand;
import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks.ReleaseInstallTask;
import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks.ReleaseListTask;

import java.util.Arrays;

import org.junit.Test;

public class HelmTasksTest {

	@Test
	public void aReleaseListPagesWithTheMaxAndOffsetGiven() {
		ReleaseListTask task = new ReleaseListTask();
		task.putTaskParamAsString("showDeployed", "true");
		task.putTaskParamAsString("resultMax", "10");
		task.putTaskParamAsString("resultOffset", "20");

		assertEquals(Arrays.asList("list", "--deployed", "--max", "10", "--offset", "20"),
				Arrays.asList(new ListCommand(task.getDomain()).getArguments().toCommandArray()));
	}

	@Test
	public void aReleaseInstallTakesTheChartAndFlagsOfTheTask() {
		ReleaseInstallTask task = new ReleaseInstallTask();
		task.putTaskParamAsString("releaseName", "shop");
		task.putTaskParamAsString("chartName", "stable/nginx");
		task.putTaskParamAsString("chartVersion", "1.2.3");
		task.putTaskParamAsString("createNamespace", "true");
		task.putTaskParamAsString("wait", "no");

		assertEquals("install shop stable/nginx --version 1.2.3 --create-namespace",
				String.join(" ", new InstallCommand(task.getDomain()).getArguments().toCommandArray()));
	}
}
