package com.jalvilia.rapiddeploy.domain.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TasksTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void clearHome() {
		System.clearProperty("MV_HOME");
	}

	@Test
	public void registryListsEveryShippedTaskClass() throws Exception {
		String xml;
		try (InputStream in = getClass().getResourceAsStream("/" + RapidDeployFileServices.TASK_REGISTRY_FILE)) {
			xml = IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		Files.write(new File(home.getRoot(), RapidDeployFileServices.TASK_REGISTRY_FILE).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		System.setProperty("MV_HOME", home.getRoot().getAbsolutePath());

		Tasks.reloadTaskRegistry();

		assertEquals(StringUtils.countMatches(xml, "<task "), Tasks.getTaskRegistry().getTask().size());
		for (Task task : Tasks.getTaskRegistry().getTask()) {
			Class<?> taskClass = Class.forName(task.getClassname());
			assertTrue(task.getClassname(), AbstractJalviLiaTask.class.isAssignableFrom(taskClass) && !Modifier.isAbstract(taskClass.getModifiers()));
		}
	}

	@Test
	public void parametersTheCodeReadsWithoutDefaultAreRequired() throws Exception {
		String[][] required = { { "utils.ForEachTask", "sleepBetweenLoop" }, { "utils.GetFileChecksumTask", "type" },
				{ "utils.GetFileSizeTask", "maximumFractionDigits" }, { "utils.InsertStringAfterStringMatchesTask", "stringToMatch" },
				{ "utils.IncrementIntegerTask", "increment" }, { "gitmanual.task.RepositoryOperations", "retryCount" },
				{ "gitmanual.task.RepositoryOperations", "retryInterval" }, { "win.RegEditTask", "name" },
				{ "wls12.binary.WebLogicBinaryInstallTask", "userGroup" },
				{ "wls12.CreateWebLogicDomainTask", "javaPath" }, { "was.WebSphereConfigPropertiesExportTask", "wsadminPath" } };
		try (InputStream in = getClass().getResourceAsStream("/" + RapidDeployFileServices.TASK_REGISTRY_FILE)) {
			Files.copy(in, new File(home.getRoot(), RapidDeployFileServices.TASK_REGISTRY_FILE).toPath());
		}
		System.setProperty("MV_HOME", home.getRoot().getAbsolutePath());
		Tasks.reloadTaskRegistry();

		for (String[] taskAndParameter : required) {
			String optional = null;
			for (Task task : Tasks.getTaskRegistry().getTask()) {
				if (task.getClassname().endsWith("." + taskAndParameter[0])) {
					for (Parameter parameter : task.getParameters().getParameter()) {
						if (parameter.getName().equals(taskAndParameter[1])) {
							optional = parameter.getOptional();
						}
					}
				}
			}
			assertEquals(taskAndParameter[0] + " " + taskAndParameter[1], "false", optional);
		}
	}

	@Test
	public void everyConcreteTaskClassOfTheBuildIsRegistered() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/" + RapidDeployFileServices.TASK_REGISTRY_FILE)) {
			Files.copy(in, new File(home.getRoot(), RapidDeployFileServices.TASK_REGISTRY_FILE).toPath());
		}
		System.setProperty("MV_HOME", home.getRoot().getAbsolutePath());
		Tasks.reloadTaskRegistry();
		Set<String> registered = new HashSet<String>();
		for (Task task : Tasks.getTaskRegistry().getTask()) {
			registered.add(task.getClassname());
		}

		Path classes = Paths.get(AbstractJalviLiaTask.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> unregistered = new ArrayList<String>();
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = classes.relativize(file).toString().replace(File.separatorChar, '.');
				if (name.endsWith(".class") && !name.contains("$")) {
					Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, getClass().getClassLoader());
					if (RunnableTask.class.isAssignableFrom(type) && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())
							&& !registered.contains(type.getName())) {
						unregistered.add(type.getName());
					}
				}
			}
		}
		assertEquals("[]", unregistered.toString());
	}
}
