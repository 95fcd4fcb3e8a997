/*
 * Verifies on Unix/Linux that each listed user exists and belongs to each listed group, using the
 * platform administration object from the base class for every existence and membership query.
 * Each step is logged and also collected as a timestamped line in a local list. The finally block
 * appends that list to an optional log file whether the task passes or fails. Failures are tracked
 * in three flags; an exception is raised only when fail-on-error is set, otherwise a per-user
 * summary string is stored under the job parameter named by resultOutputParameter.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckUsersBelongToGroupsTask extends AbstractPlatformInstallerTask {
    private static final Log log = LogFactory.getLog(
            CheckUsersBelongToGroupsTask.class);

    /**
     * Only users and groups are required; logfile, refreshlogfile and resultOutputParameter are
     * read but optional.
     */
    public CheckUsersBelongToGroupsTask() {
        getRequiredTaskParams().add("users");
        getRequiredTaskParams().add("groups");
    }

    protected Log getLog() {
        return log;
    }

    @SuppressWarnings("unchecked")
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // Collects the lines destined for the log file; being local, each run writes only its own
        // lines.
        ArrayList<String> stringArray = new ArrayList<String>();
        // Must be assigned before the loop, since every user, group and membership query goes
        // through this field.
        this.systemsAdministerable = this.getOsSpecificAdministerable();
        String users = getTaskParameterAsString("users");
        String groups = getTaskParameterAsString("groups");
        String logFile = getTaskParameterAsString("logfile");
        // Boolean.valueOf gives false for null or any text other than "true" (ignoring case), so
        // an absent refreshlogfile keeps the existing file.
        Boolean refreshLogFile = Boolean.valueOf(getTaskParameterAsString("refreshlogfile"));
        String resultOutputParameter =
                getTaskParameterAsString("resultOutputParameter");
        File file = null;
        Boolean writeToLog = false;

        String startingLine = "    Task [ " + getTaskName()
                + " ]...Starting..." +
                "users: " + users +
                ", groups: " + groups +
                " , logfile: " + logFile +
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

                stringArray.add(getCurrentDateTime()
                        + "    Task only valid on Unix/Linux Platforms");
                throw new Exception("Task only valid on Unix/Linux Platforms");
            }

            // Spaces are stripped before splitting, so "alice, bob" yields alice and bob; an empty
            // string yields one empty entry, which is still checked.
            String[] userArray = users.replace(" ", "").split(",");
            String[] groupArray = groups.replace(" ", "").split(",");

            // Builds one line per user: the name, two spaces, then group(true|false|not exist)
            // entries each followed by ", ", or just "not exist" when the user is missing. For
            // users "alice,bob" and group "web", with alice a member and bob absent, the text is
            // "alice  web(true), ", a line separator, then "bob  not exist".
            StringBuilder resultBuilder = new StringBuilder();

            Boolean userCheckError = false;
            Boolean groupCheckError = false;
            Boolean userMemberOfGroupCheckError = false;

            for (String user : userArray) {
                user = user.trim();

                // Append a line break if it's not the first user
                if (StringUtils.isNotBlank(resultBuilder.toString())) {
                    resultBuilder.append(getLineSep());
                }
                resultBuilder.append(user).append("  ");

                String initCheckForUser = "    Task [ " + getTaskName()
                        + " ]...Initiating User Check for user           : " + user + "...";
                getLog().info(initCheckForUser);
                stringArray.add(getCurrentDateTime() + initCheckForUser);

                Boolean userExists = this.systemsAdministerable.userExists(user);

                if (userExists) {
                    String userExistsLog = "    Task [ " + getTaskName() +
                            " ]...User exists                              : PASS...... (user=" + user +
                            ")";
                    getLog().info(userExistsLog);
                    stringArray.add(getCurrentDateTime() + userExistsLog);

                    // Groups are checked only for users that exist; a missing user skips them all.
                    for (String group : groupArray) {
                        group = group.trim();

                        resultBuilder.append(group).append("(");

                        Boolean groupExists = this.systemsAdministerable.groupExists(group);

                        if (groupExists) {

                            String groupExistsLog = "    Task [ " + getTaskName()
                                    + " ]...Group exists                             : PASS...... (group=" + group + ")";
                            getLog().info(groupExistsLog);
                            stringArray.add(getCurrentDateTime() + groupExistsLog);

                            // Membership is queried only when the group exists, so a missing group
                            // sets groupCheckError and never the membership flag.
                            Boolean userMemberOfGroup = this.systemsAdministerable.userBelongsToGroup(user, group);

                            if (userMemberOfGroup) {

                                String userMemberOfGroupLog = "    Task [ " + getTaskName()
                                        + " ]...User is a member of the group            : PASS...... (user=" + user + " group=" + group + ")";
                                getLog().info(userMemberOfGroupLog);
                                stringArray.add(getCurrentDateTime() + userMemberOfGroupLog);
                                resultBuilder.append(String.valueOf(true));
                            } else {
                                String userNotMemberOfGroupLog = "    Task [ " + getTaskName()
                                        + " ]...User is not a member of the group        : FAILURE... (user=" + user + " group=" + group + ")";
                                getLog().info(userNotMemberOfGroupLog);
                                stringArray.add(getCurrentDateTime() + userNotMemberOfGroupLog);
                                userMemberOfGroupCheckError = true;
                                resultBuilder.append(String.valueOf(false));
                            }

                        } else {
                            String groupNotExistLog = "    Task [ " + getTaskName()
                                    + " ]...Group does not exist.                    : FAILURE... (group=" + group + ")";

                            getLog().info(groupNotExistLog);
                            stringArray.add(getCurrentDateTime() + groupNotExistLog);
                            groupCheckError = true;

                            resultBuilder.append("not exist");
                        }
                        resultBuilder.append("), ");
                    }
                } else {

                    String userNotExistLog = "    Task [ " + getTaskName()
                            + " ]...User does not exist.                     : FAILURE... (user=" + user + ")";
                    getLog().info(userNotExistLog);
                    stringArray.add(getCurrentDateTime() + userNotExistLog);
                    userCheckError = true;

                    resultBuilder.append("not exist");

                }
            }

            // With failOnError off the flags are not acted on: the PASS line is logged and the
            // summary stored, leaving failures visible only in the summary and log lines.
            if ((userCheckError || groupCheckError || userMemberOfGroupCheckError) && getFailOnError()) {
                throw new Exception("One or more users do not exist OR " +
                        "one or more groups do not exist OR " +
                        "one or more users do not belong to one or more groups....FAILURE");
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
                    + " ]...One or more users do not exist OR " +
                    "one or more groups do not exist OR " +
                    "one or more users do not belong to one or more groups (" +
                    "for other exceptions refer to the deployment log)....FAILURE");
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
     * Formats the current local time as year/month/day and 24-hour clock time, building a new
     * formatter per call so no SimpleDateFormat instance is shared.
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
