package com.jalvilia.rapiddeploy.domain.task.core;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobTransferObject;
import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.log4j.Level;

/**
 * Runs an orchestration definition: creates its tasks and runs them in order with one map of job
 * parameters, which starts with the command-line arguments.
 */
public abstract class AbstractJobRunner {

	private final String jobName;

	private final String log4jFile;

	private BatchDefinition definition;

	private HashMap<String, Object> parameters;

	public AbstractJobRunner(String jobName, String log4jFile) {
		this.jobName = jobName;
		this.log4jFile = log4jFile;
	}

	protected abstract Log getLog();

	/** The key=value arguments, with the quotes around a value removed; null when there are none. */
	public Map<String, Object> getCommandArguments(String[] args) {
		if (args == null || args.length == 0) {
			return null;
		}
		Map<String, Object> arguments = new HashMap<String, Object>();
		for (String arg : args) {
			int index = arg.indexOf('=');
			if (index > 0) {
				arguments.put(arg.substring(0, index), StringUtils.strip(arg.substring(index + 1), "\""));
			} else {
				getLog().warn("Ignoring argument without a value: " + arg);
			}
		}
		return arguments;
	}

	/** Reads the definition file named by the "definition" argument. */
	public void setDefinition(Map<String, Object> arguments) throws IOException {
		File file = new File((String) arguments.get("definition"));
		definition = BatchDefinition.newInstance(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
	}

	public BatchDefinition getDefinition() {
		return definition;
	}

	public HashMap<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, Object> parameters) {
		this.parameters = parameters;
	}

	/** The level the log4j file gives com.jalvilia (else the root logger); INFO without one. */
	public Level getLog4JLevel() {
		if (log4jFile != null && new File(log4jFile).canRead()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(log4jFile)) {
				properties.load(in);
				String value = properties.getProperty("log4j.logger.com.jalvilia", properties.getProperty("log4j.rootLogger"));
				if (value != null) {
					return Level.toLevel(StringUtils.substringBefore(value, ",").trim(), Level.INFO);
				}
			} catch (IOException e) {
				getLog().warn("Cannot read " + log4jFile + ": " + e.getMessage());
			}
		}
		return Level.INFO;
	}

	/**
	 * Runs the tasks of the definition. The arguments join the parameters set before; failOnError
	 * is used for the tasks that do not set it. A task that fails with failOnError ends the run
	 * with its error. After a task failed and the run went on, tasks with skipOnFailure are skipped.
	 * The job variables come from the job-data file and go back into it.
	 */
	public void _runBatch(Map<String, Object> arguments, boolean failOnError) throws Throwable {
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		parameters.putAll(arguments);
		Map<String, String> variables = new HashMap<String, String>();
		List<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();
		File jobData = parameters.get("job-data") == null ? null : new File(parameters.get("job-data").toString());
		if (jobData != null && jobData.isFile()) {
			for (JobVariable variable : ((JobTransferObject) FileServices.readObject(jobData)).getJobVariables()) {
				variables.put(variable.getName(), variable.getValue());
			}
		}

		getLog().info("Starting job [" + jobName + "] from " + arguments.get("definition"));
		try {
			boolean failed = false;
			for (RunnableTask task : createTasks(definition.getMvTasks().getTask(), failOnError)) {
				if (failed && BooleanUtils.toBoolean(String.valueOf(((AbstractTask) task).getTaskParams().get("skipOnFailure")))) {
					getLog().info("Task [" + task.getTaskName() + "]...SKIPPED after an earlier failure.");
					continue;
				}
				failed |= !AbstractJalviLiaTask.execute(task, parameters, variables, environmentProperties, getLog());
			}
			getLog().info("Job [" + jobName + "] completed" + (failed ? " with errors." : "."));
		} finally {
			// The server reads the job variables back from this file, also after a failure.
			if (jobData != null) {
				JobTransferObject transfer = new JobTransferObject();
				List<JobVariable> jobVariables = new ArrayList<JobVariable>();
				for (Map.Entry<String, String> variable : variables.entrySet()) {
					jobVariables.add(new JobVariable(variable.getKey(), variable.getValue()));
				}
				transfer.setJobVariables(jobVariables);
				FileServices.writeObject(jobData, transfer);
			}
		}
	}

	private List<RunnableTask> createTasks(List<MvTask> mvTasks, boolean failOnError) throws Exception {
		List<RunnableTask> tasks = new ArrayList<RunnableTask>();
		for (MvTask mvTask : mvTasks) {
			if ("false".equalsIgnoreCase(mvTask.getActive())) {
				getLog().info("Task [" + mvTask.getName() + "] is not active.");
			} else {
				tasks.add(createTask(mvTask, failOnError));
			}
		}
		return tasks;
	}

	/**
	 * Creates the task with its parameters (one given several times becomes a list) and entries,
	 * the tasks of its conditions, of the target this job deploys to and of its failure branch.
	 */
	@SuppressWarnings("unchecked")
	private AbstractJalviLiaTask createTask(MvTask mvTask, boolean failOnError) throws Exception {
		AbstractJalviLiaTask task = (AbstractJalviLiaTask) loadTaskClass(mvTask).getDeclaredConstructor().newInstance();
		task.setTaskName(mvTask.getName());
		for (MvParam param : mvTask.getParameter()) {
			Object value = task.getTaskParams().get(param.getName());
			if (value == null) {
				task.getTaskParams().put(param.getName(), param.getValue());
			} else if (value instanceof List) {
				((List<String>) value).add(param.getValue());
			} else {
				List<String> values = new ArrayList<String>();
				values.add((String) value);
				values.add(param.getValue());
				task.getTaskParams().put(param.getName(), values);
			}
		}
		for (MvEntry entry : mvTask.getEntry()) {
			task.getTaskEntries(entry.getType().name()).put(entry.getName(), entry.getValue());
		}
		for (MvCondition condition : mvTask.getCondition()) {
			task.getConditionalTasks().put(condition.getName(), createTasks(condition.getTask(), failOnError));
		}
		String targetName = ProjectFilesHelper.constructTargetName(String.valueOf(parameters.get("server")), (String) parameters.get("environment"), (String) parameters.get("application"));
		for (MvTarget target : mvTask.getTarget()) {
			if (target.getName().equals(targetName)) {
				task.setTargetTasks(createTasks(target.getTask(), failOnError));
			}
		}
		if (StringUtils.isNotBlank(mvTask.getFailureBranch())) {
			MvFailureBranch branch = definition.getMvFailureBranch(mvTask.getFailureBranch());
			if (branch == null) {
				throw new RapidDeployException("Task [" + mvTask.getName() + "] fails into branch [" + mvTask.getFailureBranch() + "], which the definition does not have.");
			}
			task.setFailureBranch(branch.getName(), createTasks(branch.getTask(), failOnError));
		}
		if (!failOnError && StringUtils.isBlank(task.getTaskParameterAsString("failOnError"))) {
			task.setFailOnError(Boolean.FALSE);
		}
		return task;
	}

	/** A task registered from a task jar is loaded from that jar. */
	private Class<?> loadTaskClass(MvTask mvTask) throws Exception {
		String jar = Tasks.getTaskJarLocation(mvTask.getClazz(), mvTask.getCategory());
		if (jar != null) {
			return Class.forName(mvTask.getClazz(), true, new URLClassLoader(new URL[] { new File(jar).toURI().toURL() }, getClass().getClassLoader()));
		}
		return Class.forName(mvTask.getClazz());
	}
}
