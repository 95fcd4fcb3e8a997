/*
 * Runs one git operation as a deployment task. It reads the task parameters, defaults a blank
 * branch to master, copies the values into a GitScmDomain and hands that domain to GitUtils. The
 * operation parameter picks an operationType constant, and the switch calls the matching GitUtils
 * method. Whatever string the operation yields is stored in the job parameters under the key named
 * by outputParameter, then logged. That string stays empty for init, commit, clone and
 * resynchronise.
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

    /**
     * constructor
     */
    public RepositoryOperations() {

        // These three parameters are declared as required; every other parameter read in runTask
        // is left off this list.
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
        // Both retry values are parsed for every operation. A value that is not a decimal integer
        // makes Integer.valueOf throw NumberFormatException before any repository work starts.
        Integer retryCount = Integer.valueOf(getTaskParameterAsString("retryCount"));
        Integer retryInterval = Integer.valueOf(getTaskParameterAsString("retryInterval"));
        String filePath = getTaskParameterAsString("filePath");
        String operation = getTaskParameterAsString("operation");
        String outputParameter = getTaskParameterAsString("outputParameter");

        getLog().info("Task [ " + getTaskName() + " ]...Initiating job from           : " + gitRepositoryUrl
                + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating job	to             : " + gitWorkingDirectory
                + "...");

        // A null, empty or whitespace-only branch falls back to master before it is copied into
        // the domain.
        if (StringUtils.isBlank(branch)) {
            branch = "master";
        }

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

        // Lookup is by exact constant name and is case-sensitive: "getRevision" matches, while
        // "getrevision" throws IllegalArgumentException.
        operationType type = operationType.valueOf(operation);
        // Starting empty means operations that produce no value still store an empty string rather
        // than null.
        String resultString = new String();

        switch (type) {

            case init:

                utils.initFromGitRepo();

                break;

            case commit:

                // When commitComment is absent the comment defaults to an empty string. It is set
                // on the same domain instance GitUtils was built with, just before commit() runs.
                String commitComment = getTaskParameter("commitComment", new String());

                // add the comment to the git domain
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

                // The boolean result becomes "true" or "false". filePath is read for every
                // operation, but only the three file operations use it.
                resultString = String.valueOf(utils.deleteFile(new File(filePath), null));

                break;

            case createFile:

                resultString = String.valueOf(utils.createFile(new File(filePath), null));

                break;

            case makeDirectory:

                resultString = String.valueOf(utils.makeDirectory(new File(filePath), null));

                break;

            default:

                break;
        }

        // Map.put replaces any earlier value stored under the same key.
        getJobParams().put(outputParameter, resultString);

        getLog().info("Task [ " + getTaskName() + " ]...Job result	               : " + resultString);
    }

    /**
     * enum for the supported repository operations
     */
    private enum operationType {
        /**
         * Each constant's value equals its own name, so getValue and the default toString return
         * the same text.
         */
        init("init"), commit("commit"), clone("clone"), getRevision("getRevision"), resynchronise(
                "resynchronise"), deleteFile("deleteFile"), createFile("createFile"), makeDirectory("makeDirectory");

        private final String value;

        operationType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static List<operationType> getAll() {
            return Arrays.asList(operationType.values());
        }

        /**
         * Copies the constant names in declaration order, which gives eight strings running from
         * "init" to "makeDirectory".
         */
        public static String[] getAllAsString() {
            String[] stringRetVals = new String[getAll().size()];
            Iterator<operationType> ite = getAll().iterator();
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
        // outputParameter is excluded from the base task's parameter replacement, because its
        // value is the key under which the result is stored rather than content.
        return Arrays.asList(new String[] {"outputParameter"});
    }
}
