/*
 * Shared base for deployment tasks. It joins and leaves a work queue, finds .ear/.war archives
 * under the archive root, writes temporary input files, loads resource files, and builds a sudo
 * prefix together with the environment that prefix needs. It also snapshots the parameters and
 * entries of conditional sub-tasks and restores them later. enterQueue stores the QueueHelper that
 * leaveQueue later uses, so enterQueue must run first. The two backup maps hold one snapshot per
 * condition name; that snapshot is taken on the first backup and reused for every later restore.
 */
package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.domain.task.core.AbstractTask;
import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.QueueHelper;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDeploymentTask extends AbstractJalviLiaTask{
	/**
	 * Condition name, then sub-task name, then a copy of that sub-task's parameters; filled by
	 * backupParametersValues and read by restoreParametersValues.
	 */
	private   Map<String,Map<String,Map<String,Object>>> subTasksResourcesMap=new HashMap<String, Map<String,Map<String,Object>>>();
	/**
	 * Condition name, then sub-task name, then entry group, then a copy of that group's variables;
	 * filled by backupEntriesValues and read by restoreEntriesValues.
	 */
	private   Map<String,Map<String,Map<String,Map<String,String>>>> subTasksEntriesMap=new HashMap<String, Map<String,Map<String,Map<String,String>>>>();

	private static final Log log = LogFactory.getLog(AbstractDeploymentTask.class);
	
	private QueueHelper queueHelper;
	
	public void enterQueue(String criteria,int interval) throws Exception {
		this.setShutdownHookEnabled();
		queueHelper=new QueueHelper();
		queueHelper.enterQueue(criteria,interval,getTmpDir(),getProcessId());
	}
	
	public void leaveQueue() throws Exception {
		// Relies on the helper created in enterQueue; without a prior enterQueue the field is
		// still null.
		queueHelper.deleteQueueEntry();
	}

	@SuppressWarnings({"PMD.EmptyWhileStmt", "PMD.AvoidInstantiatingObjectsInLoops"})
	public String deriveEarFileRelativePath() throws Exception {
		// The regex is the application name followed by .ear or .war, so application "shop"
		// matches "shop.ear" and "shop.war".
		final FileListFilter appFilter = new FileListFilter(getApplication()+"\\.[ew]ar",true );
		getLog().debug("Searching for \""+appFilter.getPattern()+"\" in "+getArchiveRoot());
		final File[] earFiles = FileServices.listFilesAsArray(new File(getArchiveRoot()), appFilter, true); 
		
		// Only the first listed file is used; the loop returns on its first pass, and an empty
		// array falls through to the exception.
		for (final File earFile : earFiles) {
			final String realDir = new File(getArchiveRoot()).getAbsolutePath();
			final int idx = realDir.length();
			getLog().info("Derived ear file relative path being used: "+earFile.getAbsolutePath().substring(idx+1) );
			// Drops the archive root and the separator after it. With root "/opt/arch" (length 9)
			// and file "/opt/arch/app/shop.ear", substring(10) gives "app/shop.ear". Backslashes
			// become forward slashes.
			return earFile.getAbsolutePath().substring(idx+1).replace("\\", "/");
		}

		throw new Exception("Could not find an ear file to deploy matching: "+getApplication()+" under: "+getArchiveRoot());
	}

	/**
	 * @return Absolute EAR Path
	 */
	@SuppressWarnings({"PMD.EmptyWhileStmt", "PMD.AvoidInstantiatingObjectsInLoops"})
	public String deriveEarFilePath() throws Exception {
		// Same search as deriveEarFileRelativePath, but the absolute path is returned unchanged.
		final File[] earFiles = FileServices.listFilesAsArray(new File(getArchiveRoot()), new FileListFilter(getApplication()+"\\.[ew]ar",true), true); 
		
		for (final File earFile : earFiles) {
			getLog().debug("Derived ear file absolute path being used: "+earFile.getAbsolutePath());
			return earFile.getAbsolutePath();
		}

		throw new Exception("Could not find an ear file to deploy matching: "+getApplication()+" under: "+getArchiveRoot());
	}
	
	public File[] deriveEarFilePaths() throws Exception {
			// The pattern has no application prefix, so every file the filter accepts for .ear or
			// .war is returned, not only the first.
			return FileServices.listFilesAsArray(new File(getArchiveRoot()), new FileListFilter("\\.[ew]ar",true), true); 
	}
	
	protected File createTmpInputFile() throws Exception {				
		// Only builds the path; nothing is created on disk. The random UUID keeps concurrent
		// callers from sharing a file name.
		return new File(getTmpDir()+File.separatorChar+UUID.randomUUID()+"_tmpProfile.input");
	}
	
	protected void appendToInputFile(File inputFile,String input,Boolean recreate) throws Exception {
		// recreate is unboxed only when the file already exists, so it must be non-null in that
		// case. A missing file, or recreate true, overwrites the file instead of appending to it.
		if(inputFile.exists() && !recreate) {
			FileServices.addContents(inputFile, input+nl);
		}else {
			FileServices.setContents(inputFile, input+nl);
		}
	}

	public String deriveEarFilePath(String pattern) throws Exception {
		// The caller's pattern replaces the application name in front of the .[ew]ar suffix;
		// otherwise this works like deriveEarFilePath().
		final File[] earFiles = FileServices.listFilesAsArray(new File(getArchiveRoot()), new FileListFilter(pattern+"\\.[ew]ar",true), true); 
		
		for (final File earFile : earFiles) {
			getLog().debug("Derived ear file absolute path being used: "+earFile.getAbsolutePath());
			return earFile.getAbsolutePath();
		}

		throw new Exception("Could not find an ear file to deploy matching: "+getApplication()+" under: "+getArchiveRoot());
	}
	
	public ResourceList readResourceFile(File resourceFile) throws RapidDeployException{
		if(log.isDebugEnabled()) {
			log.debug("resourceFile");
		}
		// A missing file is not an error: an empty ResourceList bound to that path is returned, so
		// callers can fill it and save it there.
		if (resourceFile.exists()){
			try {
				return ResourceList.load(resourceFile.getAbsolutePath());
			} catch (Exception e) {
				// A RapidDeployException from load is rethrown as-is. Any other exception is
				// wrapped, with its stack trace in the message.
				if (e instanceof RapidDeployException) {
					throw (RapidDeployException) e;
				}else {
					throw new RapidDeployException("The parameter file could not be loaded: "+ExceptionHelper.stack2string(e), e.getCause());
				}
			}
		}
		return new ResourceList(resourceFile.getAbsolutePath());		
	}
	
	public StringBuffer setSudoForNonRootUser(StringBuffer commandString ,String password) throws Exception {
		// Root needs no prefix, so the buffer is returned untouched. Otherwise the same buffer is
		// appended to and returned.
		if(OsUtils.getUserName().equals("root")) {
			return commandString;
		}
		String sudoPath="";
		// With a password, the command becomes echo "$SUDO_PASSWORD" | sudo -S, so sudo reads the
		// password from stdin; the caller puts it in the environment with sudoEnvironment.
		if(StringUtils.isNotBlank(password)) {
			// The shell builtin echo reads the password from the environment, so it is an argument
			// of neither the shell nor any process.
			commandString.append("echo");
			commandString.append(" ");
			commandString.append("\"$SUDO_PASSWORD\"");
			commandString.append(" | ");
		} 
		
		// The echo pipe is already in the buffer before this lookup, so if no sudo is found the
		// caller's buffer is still changed when the exception is thrown.
		sudoPath=OsUtils.getUnixExecutablePath("sudo");

		if(StringUtils.isBlank(sudoPath)) {
			throw new Exception("Non-root user and sudo path not found.") ;
		}else {
			commandString.append(sudoPath);
			// -S makes sudo read the password from the piped echo. -n makes sudo fail rather than
			// prompt when no password is given. With a password the result is: echo
			// "$SUDO_PASSWORD" | <sudo path> -S
			if(StringUtils.isNotBlank(password)) {
				commandString.append(" -S ");
			}else {
				commandString.append(" -n ");
			}
		}
		
		return commandString;
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded ' into '\'' (close the quote, add
	 * an escaped quote, reopen). For example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
	}
	
	/**
	 * The environment for a command built with setSudoForNonRootUser: env with SUDO_PASSWORD added
	 * when that command reads it, else env unchanged.
	 */
	protected Map<String,String> sudoEnvironment(Map<String,String> env, String password) {
		// These are the same conditions under which setSudoForNonRootUser leaves out the echo
		// pipe, so the variable is set exactly when the command reads it.
		if(OsUtils.getUserName().equals("root") || StringUtils.isBlank(password)) {
			return env;
		}
		// Copies the map so the caller's map is not modified; a null env yields a map holding only
		// SUDO_PASSWORD.
		Map<String,String> sudoEnv = env==null ? new HashMap<String,String>() : new HashMap<String,String>(env);
		sudoEnv.put("SUDO_PASSWORD", password);
		return sudoEnv;
	}
	
	public String getRapidDeployUrl() {
		// A task-level rapidDeployURL parameter overrides the server URL from the definition.
		String rapiddeployUrl=getTaskParameterAsString("rapidDeployURL");
		if(StringUtils.isNotBlank(rapiddeployUrl)) {
			return rapiddeployUrl;
		}else {
			return getDefinition().getServerUrl();
		}
	}
	
	protected void backupTasksContexts(String conditionName) {
		// Takes both snapshots for the same condition; restoreTaskContext later reads them back
		// per sub-task.
		backupParametersValues(conditionName);
		backupEntriesValues(conditionName);
	}
	
	private void backupParametersValues(String conditionName) {
		Map<String,Map<String,Object>> condSubTaskParametersMap=subTasksResourcesMap.get(conditionName);
		// Once a condition has a snapshot, later calls keep it, even an empty one, so a restore
		// always returns the first captured values.
		if(condSubTaskParametersMap==null) {
			condSubTaskParametersMap=new HashMap<String, Map<String,Object>>();
			List<RunnableTask> conditionSubTasks=getConditionalTasks().get(conditionName);
			if(CollectionUtils.isNotEmpty(conditionSubTasks)) {
				for(RunnableTask conditionTask: conditionSubTasks) {
					// Only AbstractTask sub-tasks are captured. Tasks with empty parameters get no
					// entry, and a repeated task name overwrites the earlier copy.
					if(conditionTask instanceof AbstractTask) {
						Map<String,Object> resourcesMap=((AbstractTask) conditionTask).getTaskParams();
						if(MapUtils.isNotEmpty(resourcesMap)) {
							// A new map is built so later changes to the task's own map do not
							// alter the backup; the values themselves are the same objects.
							Map<String,Object> resourcesCopy=new HashMap<String, Object>();
							for(Entry<String,Object>resourceEntry:resourcesMap.entrySet()) {
								resourcesCopy.put(resourceEntry.getKey(), resourceEntry.getValue());
								getLog().info("Backed Up Parameter: " + resourceEntry.getKey() + "="
										+ resourceEntry.getValue());
							}
							condSubTaskParametersMap.put(conditionTask.getTaskName(), resourcesCopy);
						}
						
					}
				}
			}
			subTasksResourcesMap.put(conditionName, condSubTaskParametersMap);	
		}
	}
	
	private void backupEntriesValues(String conditionName) {
		Map<String,Map<String,Map<String,String>>> condSubTaskEntriesMap=subTasksEntriesMap.get(conditionName);
		// As with parameters, the first backup for a condition is kept for good.
		if(condSubTaskEntriesMap==null) {
			condSubTaskEntriesMap=new HashMap<String, Map<String,Map<String,String>>>();
			List<RunnableTask> conditionSubTasks=getConditionalTasks().get(conditionName);
			if(CollectionUtils.isNotEmpty(conditionSubTasks)) {
				for(RunnableTask conditionTask: conditionSubTasks) {
					if(conditionTask instanceof AbstractTask) {
						Map<String,Map<String,String>> taskEntries=((AbstractTask) conditionTask).getTaskEntries();
						if(MapUtils.isNotEmpty(taskEntries)) {
							Map<String,Map<String,String>> bkpEntries=new HashMap<String, Map<String,String>>();
							for(Entry<String,Map<String,String>>taskVariables:taskEntries.entrySet()) {
								// Entry groups with no variables are skipped, so restoring never
								// touches them.
								if(MapUtils.isNotEmpty(taskVariables.getValue())) {
									Map<String,String> bkpVariables=new HashMap<String, String>();
									for(Entry<String,String>variable:taskVariables.getValue().entrySet()) {
										bkpVariables.put(variable.getKey(), variable.getValue());
										getLog().info("Backed Up Entry ["+taskVariables.getKey()+ "]: " + variable.getKey() + "="
												+ variable.getValue());
									}
									bkpEntries.put(taskVariables.getKey(), bkpVariables);
								}
							}
							condSubTaskEntriesMap.put(conditionTask.getTaskName(), bkpEntries);
						}
					}
				}
			}
			subTasksEntriesMap.put(conditionName, condSubTaskEntriesMap);	
		}
	}
	
	protected void restoreTaskContext(String conditionName,RunnableTask task){
		// Other RunnableTask types are silently left as they are.
		if(task instanceof AbstractTask) {
			restoreParametersValues(conditionName,(AbstractTask) task);
			restoreEntriesValues(conditionName,(AbstractTask) task);	
		}
	}
	
	private void restoreParametersValues(String conditionName,AbstractTask task){
		Map<String,Map<String,Object>> condSubTaskParametersMap=subTasksResourcesMap.get(conditionName);
		if(MapUtils.isNotEmpty(condSubTaskParametersMap)) {
			Map<String,Object> resourcesCopy=condSubTaskParametersMap.get(task.getTaskName());
			if(MapUtils.isNotEmpty(resourcesCopy)) {
				// Backed-up keys are put back over current values; keys added since the backup are
				// not removed.
				for(Entry<String,Object>resourceEntry:resourcesCopy.entrySet()) {
					task.getTaskParams().put(resourceEntry.getKey(), resourceEntry.getValue());
					getLog().info("Restored Parameter: " + resourceEntry.getKey() + "="
							+ resourceEntry.getValue());
				}
			}
		}
	}
	
	private void restoreEntriesValues(String conditionName,AbstractTask task) {
		Map<String,Map<String,Map<String,String>>> condSubTaskEntriesMap=subTasksEntriesMap.get(conditionName);
		if(MapUtils.isNotEmpty(condSubTaskEntriesMap)) {
			Map<String,Map<String,String>> bkpEntries=condSubTaskEntriesMap.get(task.getTaskName());
			if(MapUtils.isNotEmpty(bkpEntries)) {
				for(Entry<String,Map<String,String>>bkpVariables:bkpEntries.entrySet()) {
					if(MapUtils.isNotEmpty(bkpVariables.getValue())) {
						// Each backed-up group's variables are written back into the map the task
						// returns for that group key.
						Map<String, String> taskVariables=task.getTaskEntries(bkpVariables.getKey());
						for(Entry<String,String>bkpVariable:bkpVariables.getValue().entrySet()) {
							taskVariables.put(bkpVariable.getKey(),bkpVariable.getValue());
							getLog().info("Restored Entry ["+bkpVariables.getKey()+ "]: " + bkpVariable.getKey() + "="
									+ bkpVariable.getValue());
						}
					}
				}
			}
		}
	}
}
