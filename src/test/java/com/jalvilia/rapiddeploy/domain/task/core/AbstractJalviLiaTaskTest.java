package com.jalvilia.rapiddeploy.domain.task.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.AssignStringToVariableTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AbstractJalviLiaTaskTest {

	@Test
	public void parametersGetJobAndDictionaryValuesExceptIgnoredOnes() throws Throwable {
		Map<String, Object> jobParams = new HashMap<String, Object>();
		jobParams.put("application", "shop");
		List<EnvironmentProperty> properties = new ArrayList<EnvironmentProperty>();
		properties.add(new EnvironmentProperty("@@DB_HOST@@", "db01"));
		AssignStringToVariableTask task = new AssignStringToVariableTask();
		task.putTaskParamAsString("string", "${application} on @@DB_HOST@@");
		task.putTaskParamAsString("outputParameter", "${application}");
		task.setEnvironmentProperties(properties);

		AbstractJalviLiaTask.execute(task, jobParams, new HashMap<String, String>(), properties, task.getLog());

		assertEquals("shop on db01", jobParams.get("${application}"));
	}

	@Test
	public void aMissingRequiredParameterSkipsTheTask() throws Throwable {
		Map<String, Object> jobParams = new HashMap<String, Object>();
		AssignStringToVariableTask task = new AssignStringToVariableTask();
		task.putTaskParamAsString("outputParameter", "result");

		AbstractJalviLiaTask.execute(task, jobParams, new HashMap<String, String>(), new ArrayList<EnvironmentProperty>(), task.getLog());

		assertFalse(task.hasRequiredTaskParams());
		assertNull(jobParams.get("result"));
	}

	@Test
	public void aNullIntegerOrBooleanDefaultStillGivesThatType() {
		AssignStringToVariableTask task = new AssignStringToVariableTask();
		task.putTaskParamAsString("port", "8080");
		task.putTaskParamAsString("overwrite", "true");

		Integer port = task.getValueFromScope("port", (Integer) null, false);
		Boolean overwrite = task.getValueFromScope("overwrite", (Boolean) null, true);

		assertEquals(Integer.valueOf(8080), port);
		assertEquals(Boolean.TRUE, overwrite);
		assertNull(task.getValueFromScope("missing", (Integer) null, true));
	}
}
