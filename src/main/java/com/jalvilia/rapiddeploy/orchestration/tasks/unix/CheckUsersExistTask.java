/*
 * Verifies on Unix/Linux that each listed user exists and, for users that do, optionally that
 * their home directory is on an allowed list and not on a disallowed list. Lookups go through the
 * platform administration object set at the start of runTask. The two directory helpers read that
 * field and add their PASS or FAILURE lines to the shared instance list, which the finally block
 * appends to the optional log file. User and home-directory failures raise an exception only when
 * fail-on-error is set; otherwise a comma-separated true/false entry per user is stored under the
 * job parameter named by resultOutputParameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.binary.AbstractPlatformInstallerTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckUsersExistTask extends AbstractPlatformInstallerTask {
    private static final Log log = LogFactory.getLog(CheckUsersExistTask.class);
    /**
     * An instance field rather than a local so the directory helpers can add lines; it is never
     * cleared, so it holds every line added since construction and each run writes all of them.
     */
    private final ArrayList<String> stringArray = new ArrayList<String>();

    public CheckUsersExistTask() {
        // Only users is required; the log, refresh, directory and output parameters are optional.
        getRequiredTaskParams().add("users");
    }

    protected Log getLog() {
        return log;
    }

    @SuppressWarnings("unchecked")
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        this.systemsAdministerable = this.getOsSpecificAdministerable();
        String users = getTaskParameterAsString("users");
        String logFile = getTaskParameterAsString("logfile");
        // Boolean.valueOf gives false for null or any text other than "true", so an absent
        // refreshlogfile keeps the existing file.
        Boolean refreshLogFile = Boolean.valueOf(getTaskParameterAsString("refreshlogfile"));
        // Either list may be null, which skips that home-directory check entirely.
        String validDirs = getTaskParameterAsString("validhomedirectories");
        String invalidDirs = getTaskParameterAsString("invalidhomedirectories");
        String resultOutputParameter =
                getTaskParameterAsString("resultOutputParameter");
        File file = null;
        Boolean writeToLog = false;

        String startingLine = "    Task [ " + getTaskName()
                + " ]...Starting..." +
                "users: " + users +
                " (validhomedir: " + validDirs + ", invalidhomedir: " + invalidDirs + ")" +
                ", logfile: " + logFile +
                " , refreshlog: " + refreshLogFile;
        getLog().info(startingLine);
        stringArray.add("\n\n" + getCurrentDateTime() + startingLine);

        if (logFile != null) {
            writeToLog = true;
            file = new File(logFile);
            getLog().debug("A log file of: " +
                    file.getAbsolutePath() + " has been defined.");

            // Deleting before any checks means the later append starts a fresh file; the return
            // value of delete is not checked.
            if (refreshLogFile) {
                if (file.exists()) {
                    //delete
                    getLog().info("Deleting existing log file: " + file.getAbsolutePath());

                    file.delete();
                }
            }
        }
        try {

            // Thrown inside the try, so the catch adds the failure line and the finally still
            // writes the log before the exception propagates.
            if (isWindows() || isMac()) {

                stringArray.add(getCurrentDateTime() + "    Task only valid on Unix/Linux Platforms");
                throw new Exception("Task only valid on Unix/Linux Platforms");
            }

            // Spaces are stripped before splitting, so "alice, bob" yields alice and bob; an empty
            // string yields one empty entry that is still checked.
            String[] userArray = users.replace(" ", "").split(",");

            Boolean userCheckError = false;
            Boolean homeDirectoryCheckError = false;
            // One entry per user in input order, for example "true,false" for users "alice,ghost"
            // when only alice exists.
            StringBuilder resultBuilder = new StringBuilder();

            for (String user : userArray) {
                user = user.trim();

                // A blank builder marks the first user, so the comma goes only between entries.
                if (StringUtils.isNotBlank(resultBuilder.toString())) {
                    resultBuilder.append(",");
                }

                String initCheckForUser = "    Task [ " + getTaskName()
                        + " ]...Initiating User Check for user           : " + user + "...";
                getLog().info(initCheckForUser);
                stringArray.add(getCurrentDateTime() + initCheckForUser);

                Boolean userExists = this.systemsAdministerable.userExists(user);

                if (userExists) {
                    String userExistsLog = "    Task [ " + getTaskName() +
                            " ]...User exists                              : PASS...... (user=" + user + ")";
                    getLog().info(userExistsLog);
                    stringArray.add(getCurrentDateTime() + userExistsLog);

                    // Check for allowed home directories.
                    if (validDirs != null) {
                        getLog().debug("Checking valid home directroies: " + validDirs);
                        // checkAllowedDirectories returns true on a match, so a false result is
                        // the failure here.
                        if (!checkAllowedDirectories(validDirs, user)) {
                            homeDirectoryCheckError = true;
                        }
                    }

                    // Check for disallowed home directories.
                    if (invalidDirs != null) {
                        getLog().debug("Checking invalid home directroies: " + invalidDirs);
                        // checkDisallowedDirectories returns true on a match, which is the failure
                        // case: the opposite sense to the allowed check.
                        if (checkDisallowedDirectories(invalidDirs, user)) {
                            homeDirectoryCheckError = true;
                        }
                    }


                    // The entry records existence only; a home-directory failure still yields
                    // "true" here and shows only through the flag, the log lines and the
                    // fail-on-error exception.
                    resultBuilder.append(String.valueOf(true));
                } else {

                    String userNotExistLog = "    Task [ " + getTaskName() +
                            " ]...User does not exist.                     : FAILURE... (user=" + user + ")";
                    getLog().info(userNotExistLog);
                    stringArray.add(getCurrentDateTime() + userNotExistLog);
                    userCheckError = true;

                    resultBuilder.append(String.valueOf(false));

                }
            }

            // With failOnError off, neither flag stops the task: PASS is logged and the result
            // string is stored.
            if ((userCheckError || homeDirectoryCheckError) && getFailOnError()) {
                throw new Exception("One or more users do not exist or there is a home directory issue. [ " +
                        getTaskName() + " ] - FAILURE...");
            }
            String taskCompleteLine = "    Task [ " + getTaskName()
                    + " ]...Complete - Overall PASS.";
            getLog().info(taskCompleteLine);
            stringArray.add(getCurrentDateTime() + taskCompleteLine);

            // Reached only on the success path; when an exception propagates, the result parameter
            // is not written.
            getJobParams().put(resultOutputParameter, resultBuilder.toString());

        } catch (Exception e) {
            getLog().info("    Task [ " + getTaskName()
                    + " ]...Complete - Overall FAILURE.");
            stringArray.add(getCurrentDateTime()
                    + "    Task [ " + getTaskName()
                    + " ]...One or more users do not exist or there is a home directory issue " +
                    "for other exceptions refer to the deployment log....FAILURE");
            // Only Exception is caught; the same exception is rethrown after the generic failure
            // line is recorded.
            throw e;
        } finally {
            // A failure while appending is logged and swallowed, so it never replaces the task's
            // own exception or outcome.
            try {
                if (writeToLog) {
                    FileServices.appendToFileFromStringArray(stringArray, file);
                }
            } catch (Exception e) {
                getLog().error(e.getMessage(), e);
            }
        }

    }

    /**
     * Tests the user's home directory for exact membership in the comma-split list, without
     * trimming, so "/home/a, /home/b" holds " /home/b" and a home of "/home/b" does not match. A
     * null home directory never matches and so passes here. Returns true when the directory is
     * disallowed.
     */
    private Boolean checkDisallowedDirectories(String disallowedDirs, String user) throws Exception {
        String homeDirectory = this.systemsAdministerable.getUsersHomeDirectory(user);

        String[] directories = disallowedDirs.split(",");
        Set<String> directoryList = new HashSet<String>(Arrays.asList(directories));

        if (directoryList.contains(homeDirectory)) {
            String directoryNotAllowed = "    Task [ " + getTaskName()
                    + " ]...Home dir on disallowed list for user     : FAILURE... (user=" + user +
                    ", homeDirectory=" + homeDirectory + ")";
            getLog().info(directoryNotAllowed);
            stringArray.add(getCurrentDateTime() + directoryNotAllowed);
            return true;
        }

        String directoryAllowed = "    Task [ " + getTaskName()
                + " ]...Home dir not on disallowed list for user : PASS...... (user=" + user +
                ", homeDirectory=" + homeDirectory + ")";
        getLog().info(directoryAllowed);
        stringArray.add(getCurrentDateTime() + directoryAllowed);
        return false;
    }

    /**
     * Same exact, untrimmed match as the disallowed check, but true means the home directory is
     * allowed. A null home directory or a listed "/home/a/" against a home of "/home/a" fails.
     */
    private Boolean checkAllowedDirectories(String allowedDirs, String user) throws Exception {
        String homeDirectory = this.systemsAdministerable.getUsersHomeDirectory(user);

        String[] directories = allowedDirs.split(",");
        Set<String> directoryList = new HashSet<String>(Arrays.asList(directories));

        if (directoryList.contains(homeDirectory)) {
            String directoryNotAllowed = "    Task [ " + getTaskName()
                    + " ]...Home dir on allowed list for user        : PASS...... (user=" + user +
                    ", homeDirectory=" + homeDirectory + ")";
            getLog().info(directoryNotAllowed);
            stringArray.add(getCurrentDateTime() + directoryNotAllowed);
            return true;
        }

        String directoryAllowed = "    Task [ " + getTaskName()
                + " ]...Home dir not on allowed list for user    : FAILURE... (user=" + user +
                ", homeDirectory=" + homeDirectory + ")";
        getLog().info(directoryAllowed);
        stringArray.add(getCurrentDateTime() + directoryAllowed);
        return false;
    }

    /**
     * Formats the current local time as year/month/day and 24-hour clock time with a fresh
     * formatter per call.
     */
    private String getCurrentDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Names resultOutputParameter as the one parameter ignored in replacement; Arrays.asList makes
     * the list fixed-size.
     */
    public List<String> getParamsIgnoredInReplacement() {
        List<String> ignoredParams = Arrays.asList(
                new String[]{"resultOutputParameter"});
        return ignoredParams;
    }
}
