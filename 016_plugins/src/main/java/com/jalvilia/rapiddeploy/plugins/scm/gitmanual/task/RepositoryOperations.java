/*
 * Runs one Git action, chosen by the "operation" task parameter, against a repository and its
 * working directory. runTask reads the task parameters and puts them into a GitScmDomain. It then
 * builds a GitUtils from that domain, dispatches on the operationType enum, and stores the string
 * result in the job parameters under the name held in outputParameter.
 */
package com.jalvilia.rapiddeploy.plugins.scm.gitmanual.task;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.library.git.utils.GitUtils;
import com.jalvilia.rapiddeploy.plugins.scm.gitmanual.GitScmDomain;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryOperations extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(RepositoryOperations.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public RepositoryOperations() {

		// Only these three parameters are declared required; retryCount and retryInterval are
		// still parsed below and cannot be left out.
		getRequiredTaskParams().add("gitRepositoryUrl");
		getRequiredTaskParams().add("gitWorkingDirectory");
		getRequiredTaskParams().add("operation");

	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		String gitUsername = getTaskParameterAsString("gitUsername");
		String gitPassword = getTaskParameterAsString("gitPassword");
		String gitRepositoryUrl = getTaskParameterAsString("gitRepositoryUrl");
		String gitWorkingDirectory = getTaskParameterAsString("gitWorkingDirectory");
		String metaFileSetExcludes = getTaskParameterAsString("metaFileSetExcludes");
		String branch = getTaskParameterAsString("branch");
		// Integer.valueOf throws NumberFormatException when the parameter is missing (null) or not
		// a whole number, so the task fails here before any Git work starts.
		Integer retryCount = Integer.valueOf(getTaskParameterAsString("retryCount"));
		Integer retryInterval = Integer.valueOf(getTaskParameterAsString("retryInterval"));
		String filePath = getTaskParameterAsString("filePath");
		String operation = getTaskParameterAsString("operation");
		String outputParameter = getTaskParameterAsString("outputParameter");
		

		getLog().info("Task [ " + getTaskName() + " ]...Initiating job from           : " + gitRepositoryUrl + "...");
		getLog().info("Task [ " + getTaskName() + " ]...Initiating job\tto             : " + gitWorkingDirectory + "...");

		// If branch is not specified use master instead
		if (StringUtils.isBlank(branch)) {
			// isBlank covers null, "" and whitespace-only text, so any of these selects master.
			branch = "master";
		}

		// Domain object passing the parameters to the Git utilities
		GitScmDomain gitDomain = new GitScmDomain();
		gitDomain.setGitUsername(gitUsername);
		gitDomain.setGitPassword(gitPassword);
		gitDomain.setGitRepositoryUrl(gitRepositoryUrl);
		gitDomain.setGitWorkingDirectory(gitWorkingDirectory);
		gitDomain.setMetaFileSetExcludes(metaFileSetExcludes);
		gitDomain.setRetryCount(retryCount);
		gitDomain.setRetryInterval(retryInterval);
		gitDomain.setBranch(branch);

		GitUtils utils = new GitUtils(gitDomain);

		// Perform actions according to user choice
		operationType type = operationType.valueOf(operation);
		// valueOf above needs the exact, case-sensitive constant name, e.g. "getRevision"; other
		// text throws IllegalArgumentException. For init, commit, clone and resynchronise,
		// resultString stays empty, so the output parameter is set to "".
		String resultString = new String();

		switch (type) {
		case init:
			utils.initFromGitRepo();
			break;
		case commit:
			// The comment defaults to an empty string when the parameter is absent, and it is set
			// on the domain just before commit is called.
			String commitComment = getTaskParameter("commitComment", new String());
			gitDomain.setCommitComment(commitComment);
			utils.commit();
			break;
		case clone:
			utils.cloneFromGitRepo();
			break;
		case getRevision:
			resultString = utils.getRevisionNumber();
			break;
		case resynchronise:
			utils.resynchronise();
			break;
		case deleteFile:
			// The file operations take filePath as given and record utils' return value, turned
			// into text by String.valueOf.
			resultString = String.valueOf(utils.deleteFile(new File(filePath), null));
			break;
		case createFile:
			resultString = String.valueOf(utils.createFile(new File(filePath), null));
			break;
		case makeDirectory:
			resultString = String.valueOf(utils.makeDirectory(new File(filePath), null));
			break;
		}

		// Set job result parameter
		getJobParams().put(outputParameter, resultString);

		getLog().info("Task [ " + getTaskName() + " ]...Job result\t               : " + resultString);

	}

	/**
	 * Each constant's value equals its own name, so getValue, toString and the text that valueOf
	 * accepts all agree.
	 */
	private enum operationType {

		init("init"), commit("commit"), clone("clone"), getRevision("getRevision"), resynchronise(
				"resynchronise"), deleteFile("deleteFile"), createFile("createFile"), makeDirectory("makeDirectory");

		private final String value;

		private operationType(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static List<operationType> getAll() {
			return Arrays.asList(operationType.values());
		}

		public static String[] getAllAsString() {
			// The array is filled in declaration order, giving init first and makeDirectory last.
			String[] stringRetVals = new String[operationType.getAll().size()];
			Iterator<operationType> ite = operationType.getAll().iterator();
			int i = 0;
			while (ite.hasNext()) {
				stringRetVals[i] = ite.next().toString();
				i++;
			}
			return stringRetVals;
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// outputParameter is listed here because its text names the job parameter that receives
		// the result.
		return Arrays.asList("outputParameter");
	}
}
