package com.jalvilia.rapiddeploy.domain.task.core;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEmail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntryType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvNotificationEmail;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.ClassPathHacker;
import com.jalvilia.rapiddeploy.utilities.log.LogMasker;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.mail.PasswordAuthentication;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of every task. The runner creates a task with its parameters, entries, the sub-tasks of
 * its conditions, its failure branch and the tasks of the current target, then drives it through
 * {@link RunnableTask}. Before runTask the parameters get the values they refer to: ${name} takes
 * the job parameter of that name, a dictionary key (e.g. @@DB_URL@@) the value of the environment
 * property; the parameters named by getParamsIgnoredInReplacement keep their text.
 */
public abstract class AbstractJalviLiaTask extends AbstractTask implements RunnableTask {

	public static final String TYPE_VARIABLE = MvEntryType.VARIABLE.name();
	public static final String TYPE_PROPERTY = MvEntryType.PROPERTY.name();
	public static final String TYPE_XPATH = MvEntryType.XPATH.name();

	protected static final String nl = OsUtils.getLineSep();
	protected static final String sep = OsUtils.getFileSep();
	protected static final String SCRIPT_SUFFIX = OsUtils.getScriptExtension();

	private final List<String> requiredTaskParams = new ArrayList<String>();

	private final Map<String, List<RunnableTask>> conditionalTasks = new LinkedHashMap<String, List<RunnableTask>>();

	private final UUID uuid = UUID.randomUUID();

	private Map<String, Object> jobParams = new HashMap<String, Object>();

	private Map<String, String> variables = new HashMap<String, String>();

	private List<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();

	private String failureBranchName;

	private List<RunnableTask> failureBranchTasks;

	private List<RunnableTask> targetTasks;

	private Boolean failOnError;

	private Thread shutdownHook;

	protected Log getLog() {
		return LogFactory.getLog(getClass());
	}

	/** Names of the parameters whose text is used as written, such as the name of an output. */
	public List<String> getParamsIgnoredInReplacement() {
		return Collections.emptyList();
	}

	/** Keeps the job parameters and puts their values into the ${...} references of the task parameters. */
	@Override
	public void initTask(Map<String, Object> jobParams) throws Throwable {
		this.jobParams = jobParams;
		List<String> ignored = getParamsIgnoredInReplacement();
		for (Map.Entry<String, Object> param : getTaskParams().entrySet()) {
			if (param.getValue() instanceof String && !ignored.contains(param.getKey())) {
				param.setValue(replaceValues((String) param.getValue()));
			} else if (param.getValue() instanceof List && !ignored.contains(param.getKey())) {
				List<String> values = new ArrayList<String>();
				for (Object value : (List<?>) param.getValue()) {
					values.add(replaceValues(String.valueOf(value)));
				}
				param.setValue(values);
			}
			if (StringUtils.containsAnyIgnoreCase(param.getKey(), "password", "secret")) {
				LogMasker.register(getTaskParameterAsString(param.getKey()));
			}
		}
		for (String name : getTaskParamsKeys()) {
			getMaskedPasswordLog().debug("Parameter: " + name + "=" + getTaskParameterAsString(name));
		}
	}

	@Override
	public void preTask(Map<String, Object> jobParams) throws Throwable {
	}

	@Override
	public abstract void runTask(Map<String, Object> jobParams) throws Throwable;

	/** Runs the tasks of the current target, then cleans up. */
	@Override
	public void postTask(Map<String, Object> jobParams) throws Throwable {
		if (targetTasks != null) {
			for (RunnableTask task : targetTasks) {
				execute(task, getJobParams(), getVariables(), getEnvironmentProperties(), getLog());
			}
		}
		removeShutdownHook();
		cleanUp(jobParams, null);
	}

	/**
	 * With failOnError false the error is logged and the job goes on. Otherwise the tasks of the
	 * failure branch run, and the error is thrown on so that the job fails.
	 */
	@Override
	public void handleTaskError(Map<String, Object> jobParams, Throwable error) throws Throwable {
		getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception: " + error.getMessage(), error);
		removeShutdownHook();
		cleanUp(jobParams, error);
		if (!getFailOnError()) {
			getLog().warn("Task [" + getTaskName() + "]...CONTINUING ON ERROR.");
			return;
		}
		if (failureBranchTasks != null) {
			getLog().info("Executing Failure Branch: " + failureBranchName);
			for (RunnableTask task : failureBranchTasks) {
				execute(task, getJobParams(), getVariables(), getEnvironmentProperties(), getLog());
			}
		}
		throw error;
	}

	/**
	 * Called after every run, with the error when the task failed. After a failure the package
	 * expanded by the initialisation is deleted when cleanOnFail was set or a task forces it.
	 */
	protected void cleanUp(Map<String, Object> jobParameterMap, Throwable error) {
		if (error != null && (BooleanUtils.toBoolean(getJobParameter("cleanOnFail")) || BooleanUtils.toBoolean(getJobParameter("forceClean")))) {
			deleteExpandedArchive();
		}
	}

	/** Deletes the archive root when the initialisation expanded it from the deployment file. */
	protected void deleteExpandedArchive() {
		if (getJobParameter("archiveFile") != null && getArchiveRoot() != null) {
			getLog().info("Deleting the expanded package: " + getArchiveRoot());
			FileUtils.deleteQuietly(new File(getArchiveRoot()));
		}
	}

	/**
	 * Runs one task through its lifecycle. Returns false when the task failed and the job goes on;
	 * throws when the failure ends the job.
	 */
	static boolean execute(RunnableTask task, Map<String, Object> jobParams, Map<String, String> variables,
			List<EnvironmentProperty> environmentProperties, Log log) throws Throwable {
		task.setVariables(variables);
		task.setEnvironmentProperties(environmentProperties);
		log.info("");
		log.info("____________________________________________");
		log.info("Task: " + task.getTaskName());
		log.info("____________________________________________");
		log.info("");
		log.info("Task starting ..." + task.getClass());
		try {
			task.initTask(jobParams);
			task.preTask(jobParams);
			task.runTask(jobParams);
			task.postTask(jobParams);
		} catch (Throwable e) {
			task.handleTaskError(jobParams, e);
			return false;
		}
		log.info("Task completed.");
		return true;
	}

	public Map<String, List<RunnableTask>> getConditionalTasks() {
		return conditionalTasks;
	}

	void setFailureBranch(String name, List<RunnableTask> tasks) {
		this.failureBranchName = name;
		this.failureBranchTasks = tasks;
	}

	void setTargetTasks(List<RunnableTask> targetTasks) {
		this.targetTasks = targetTasks;
	}

	/** Set explicitly, or else the failOnError parameter; true when neither is given. */
	public boolean getFailOnError() {
		if (failOnError != null) {
			return failOnError;
		}
		String param = getTaskParameterAsString("failOnError");
		return StringUtils.isBlank(param) || BooleanUtils.toBoolean(param);
	}

	public void setFailOnError(Boolean failOnError) {
		this.failOnError = failOnError;
	}

	public void setCleanOnFail(Boolean cleanOnFail) {
		addJobParameter("cleanOnFail", String.valueOf(BooleanUtils.isTrue(cleanOnFail)));
	}

	/** Until the task ends, a stop of the process cleans up as after a failure. */
	public void setShutdownHookEnabled() {
		if (shutdownHook == null) {
			shutdownHook = new Thread(() -> cleanUp(getJobParams(), new RapidDeployException("The job stopped while task [" + getTaskName() + "] was running.")));
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}

	private void removeShutdownHook() {
		if (shutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			shutdownHook = null;
		}
	}

	public List<String> getRequiredTaskParams() {
		return requiredTaskParams;
	}

	/** False, with the missing names logged, when a required parameter is blank. */
	public boolean hasRequiredTaskParams() {
		List<String> missing = new ArrayList<String>();
		for (String name : requiredTaskParams) {
			if (StringUtils.isBlank(getTaskParameterAsString(name))) {
				missing.add(name);
			}
		}
		if (!missing.isEmpty()) {
			getLog().error("Task [" + getTaskName() + "]...missing required parameters: " + missing);
		}
		return missing.isEmpty();
	}

	/** A parameter given several times is joined with commas. */
	public String getTaskParameterAsString(String name) {
		Object value = getTaskParams().get(name);
		if (value instanceof List) {
			return StringUtils.join((List<?>) value, ",");
		}
		return value == null ? null : value.toString();
	}

	public String getTaskParameter(String name) {
		return getTaskParameterAsString(name);
	}

	/** The default when the parameter is blank. */
	public String getTaskParameter(String name, String defaultValue) {
		return StringUtils.defaultIfBlank(getTaskParameterAsString(name), defaultValue);
	}

	/** Never null. */
	public String getTaskParameterSafely(String name) {
		return StringUtils.defaultString(getTaskParameterAsString(name));
	}

	/** Each value of a parameter given several times, else the comma separated items. */
	public List<String> getTaskParameterAsList(String name) {
		Object value = getTaskParams().get(name);
		List<String> values = new ArrayList<String>();
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				values.add(String.valueOf(item));
			}
		} else if (value != null) {
			for (String item : value.toString().split(",")) {
				values.add(item.trim());
			}
		}
		return values;
	}

	public void putTaskParamAsString(String name, String value) {
		getTaskParams().put(name, value);
	}

	public Set<String> getTaskParamsKeys() {
		return getTaskParams().keySet();
	}

	public String getValueFromScope(String name) {
		return getValueFromScope(name, (String) null, true);
	}

	/**
	 * The task parameter, else the job parameter of that name, else the default; the text is
	 * converted to the default's type (Integer or Boolean). A value that is not optional and is
	 * missing is logged. An Integer or Boolean default that is null still gives that type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValueFromScope(String name, T defaultValue, boolean optional) {
		return (T) getValueFromScope(name, defaultValue, optional, defaultValue == null ? null : defaultValue.getClass());
	}

	public Integer getValueFromScope(String name, Integer defaultValue, boolean optional) {
		return (Integer) getValueFromScope(name, defaultValue, optional, Integer.class);
	}

	public Boolean getValueFromScope(String name, Boolean defaultValue, boolean optional) {
		return (Boolean) getValueFromScope(name, defaultValue, optional, Boolean.class);
	}

	private Object getValueFromScope(String name, Object defaultValue, boolean optional, Class<?> type) {
		String value = StringUtils.defaultIfBlank(getTaskParameterAsString(name), getJobParameter(name));
		if (StringUtils.isBlank(value)) {
			if (!optional) {
				getLog().warn("Task [" + getTaskName() + "]...no value for [" + name + "], using: " + defaultValue);
			}
			return defaultValue;
		}
		if (type == Integer.class) {
			return Integer.valueOf(value.trim());
		}
		if (type == Boolean.class) {
			return Boolean.valueOf(BooleanUtils.toBoolean(value.trim()));
		}
		return value;
	}

	public TaskParameterReplacementManager getTaskParameterReplacementManager() {
		return new TaskParameterReplacementManager();
	}

	/** Puts the job parameter and dictionary values the text refers to into it. */
	public String replacePlaceHolders(String text) {
		return replaceValues(text);
	}

	private String replaceValues(String text) {
		Map<String, Object> properties = new HashMap<String, Object>();
		for (EnvironmentProperty property : getEnvironmentProperties()) {
			properties.put(property.getKey(), property.getValue());
		}
		return OsUtils.replaceParameters(getTaskParameterReplacementManager().replaceOutputParameters(text, properties), getJobParams(), false);
	}

	public Map<String, Object> getJobParams() {
		return jobParams;
	}

	public String getJobParameter(String name) {
		Object value = jobParams.get(name);
		return value == null ? null : value.toString();
	}

	public void addJobParameter(String name, String value) {
		jobParams.put(name, value);
	}

	/** The job parameters that hold text, numbers or flags, as text. */
	public Map<String, String> getJobParamsAsString() {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, Object> param : jobParams.entrySet()) {
			if (param.getValue() instanceof String || param.getValue() instanceof Number || param.getValue() instanceof Boolean) {
				params.put(param.getKey(), param.getValue().toString());
			}
		}
		return params;
	}

	/** The job parameters with an upper case name, the form installers take as public properties. */
	public Map<String, String> getJobParamsForCommand() {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String> param : getJobParamsAsString().entrySet()) {
			if (param.getKey().equals(param.getKey().toUpperCase())) {
				params.put(param.getKey(), param.getValue());
			}
		}
		return params;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	@Override
	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	public List<EnvironmentProperty> getEnvironmentProperties() {
		return environmentProperties;
	}

	@Override
	public void setEnvironmentProperties(List<EnvironmentProperty> environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	public MvBatchDefinition getDefinition() {
		return (MvBatchDefinition) jobParams.get(MvBatchDefinition.ID);
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getCurrentProcessId() {
		return String.valueOf(ProcessHandle.current().pid());
	}

	public String getProcessId() {
		return getCurrentProcessId();
	}

	public String getServer() {
		return getJobParameter("server");
	}

	public String getEnvironment() {
		return getJobParameter("environment");
	}

	public String getApplication() {
		return getJobParameter("application");
	}

	public String getTargetHostname() {
		return getJobParameter("targetHostname");
	}

	public String getDefaultUser() {
		return getJobParameter("defaultUser");
	}

	public String getArchiveRoot() {
		return getJobParameter("archiveRoot");
	}

	public String getDeploymentArchiveFile() {
		return getJobParameter("deployFile");
	}

	/** The name of the deployment file without its directory and extension. */
	public String getDeploymentArchiveName() {
		return FilenameUtils.getBaseName(getDeploymentArchiveFile());
	}

	public String getExpandedWarOrEar() {
		return getJobParameter("expandedWarOrEar");
	}

	public void setExpandedWarOrEar(String expandedWarOrEar) {
		addJobParameter("expandedWarOrEar", expandedWarOrEar);
	}

	public String getTmpDir() {
		return OsUtils.getTmpDir();
	}

	/** A directory of the temporary directory for the target server, made on first use. */
	public String getServerTmpDir() {
		File dir = StringUtils.isBlank(getServer()) ? new File(getTmpDir()) : new File(getTmpDir(), getServer());
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Copies the source directory over the destination, replacing the files both have. */
	public void recursiveOverwrite(File sourceDir, File destinationDir, boolean preserveFileDate) throws IOException {
		FileUtils.copyDirectory(sourceDir, destinationDir, preserveFileDate);
	}

	/**
	 * Sends the notification e-mails of the orchestration, when they are enabled, saying that this
	 * task halted the job.
	 */
	public void sendHaltedEmails(String timeout, String continueExecution, String message) throws Exception {
		MvBatchDefinition definition = getDefinition();
		if (definition == null || definition.getMvParameters() == null || !"Y".equalsIgnoreCase(definition.getMvParameters().getEnableEmail())
				|| definition.getMvEmail() == null || definition.getMvEmail().getNotifications() == null) {
			return;
		}
		MvEmail email = definition.getMvEmail();
		List<InternetAddress> recipients = new ArrayList<InternetAddress>();
		for (MvNotificationEmail address : email.getNotifications().getEmail()) {
			if (StringUtils.isNotBlank(address.getValue())) {
				recipients.add(new InternetAddress(address.getValue().trim()));
			}
		}
		if (recipients.isEmpty()) {
			return;
		}
		String subject = "Job " + definition.getJobId() + " HALTED at task " + getTaskName();
		StringBuilder body = new StringBuilder(subject).append(nl)
				.append("Target: ").append(getServer()).append('.').append(getEnvironment()).append('.').append(getApplication()).append(nl)
				.append("Timeout (secs): ").append(StringUtils.defaultIfBlank(timeout, "none")).append(nl)
				.append("Continue after timeout: ").append(StringUtils.defaultIfBlank(continueExecution, "true")).append(nl);
		if (StringUtils.isNotBlank(message)) {
			body.append(nl).append(message).append(nl);
		}
		MimeBodyPart part = new MimeBodyPart();
		part.setText(body.toString(), "utf-8");
		PasswordAuthentication authentication = null;
		if (StringUtils.isNotBlank(email.getEmailCredentials())) {
			authentication = new PasswordAuthentication(StringUtils.substringBefore(email.getEmailCredentials(), ":"),
					StringUtils.substringAfter(email.getEmailCredentials(), ":"));
		}
		SendMail.sendMail(new InternetAddress(email.getEmailSender()), recipients.toArray(new InternetAddress[0]), subject,
				new MimeBodyPart[] { part }, email.getEmailHost(), StringUtils.isNotBlank(email.getEmailPort()) ? Integer.parseInt(email.getEmailPort()) : 25,
				BooleanUtils.toBoolean(email.getEmailTls()), authentication, false, false);
	}

	/** Loads the jar when the class is not on the class path yet; false when it still is not. */
	public boolean loadClientJarOntoClassPath(String className, String jarFilePath) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			getLog().info("Adding " + jarFilePath + " to the class path for " + className);
		}
		try {
			ClassPathHacker.addFile(jarFilePath);
			Class.forName(className);
			return true;
		} catch (Exception e) {
			getLog().error("Class " + className + " could not be loaded from " + jarFilePath, e);
			return false;
		}
	}

	public boolean isWindows() {
		return OsUtils.isWindows();
	}

	public boolean isNotWindows() {
		return !OsUtils.isWindows();
	}

	public boolean isLinux() {
		return OsUtils.isLinux();
	}

	public boolean isAix() {
		return OsUtils.isAix();
	}

	public boolean isMac() {
		return OsUtils.isMac();
	}

	public boolean isHP() {
		return OsUtils.isHP();
	}

	public boolean isSolaris() {
		return OsUtils.isSolaris();
	}

	public String getOsName() {
		return OsUtils.getOsName();
	}

	public String getOsArch() {
		return System.getProperty("os.arch");
	}

	public String getOsVersion() {
		return OsUtils.getOsVersion();
	}

	public String getUserName() {
		return OsUtils.getUserName();
	}

	public String getUserHome() {
		return OsUtils.getUserHome();
	}

	public String getHomeDirectory() {
		return OsUtils.getUserHome();
	}

	public String getHostname() throws UnknownHostException {
		return OsUtils.getHostname();
	}

	public String getJavaHome() {
		return OsUtils.getJavaHome();
	}

	public String getJavaExecutable() {
		return OsUtils.getJavaExecutable();
	}

	public String getLineSep() {
		return OsUtils.getLineSep();
	}

	/** Runs the next command of a shell line after the one before. */
	public String getCommandSeparator() {
		return OsUtils.isWindows() ? "&&" : ";";
	}

	public boolean isPortInUse(String host, Integer port) {
		return OsUtils.isPortInUse(host, port);
	}

	/** The task's log with every registered secret masked. */
	public Log getMaskedPasswordLog() {
		return new MaskedLog(getLog());
	}

	private static final class MaskedLog implements Log {

		private final Log delegate;

		private MaskedLog(Log delegate) {
			this.delegate = delegate;
		}

		private static Object mask(Object message) {
			return message == null ? null : LogMasker.mask(message.toString());
		}

		public boolean isDebugEnabled() { return delegate.isDebugEnabled(); }
		public boolean isErrorEnabled() { return delegate.isErrorEnabled(); }
		public boolean isFatalEnabled() { return delegate.isFatalEnabled(); }
		public boolean isInfoEnabled() { return delegate.isInfoEnabled(); }
		public boolean isTraceEnabled() { return delegate.isTraceEnabled(); }
		public boolean isWarnEnabled() { return delegate.isWarnEnabled(); }
		public void trace(Object message) { delegate.trace(mask(message)); }
		public void trace(Object message, Throwable t) { delegate.trace(mask(message), t); }
		public void debug(Object message) { delegate.debug(mask(message)); }
		public void debug(Object message, Throwable t) { delegate.debug(mask(message), t); }
		public void info(Object message) { delegate.info(mask(message)); }
		public void info(Object message, Throwable t) { delegate.info(mask(message), t); }
		public void warn(Object message) { delegate.warn(mask(message)); }
		public void warn(Object message, Throwable t) { delegate.warn(mask(message), t); }
		public void error(Object message) { delegate.error(mask(message)); }
		public void error(Object message, Throwable t) { delegate.error(mask(message), t); }
		public void fatal(Object message) { delegate.fatal(mask(message)); }
		public void fatal(Object message, Throwable t) { delegate.fatal(mask(message), t); }
	}
}
