/*
 * Performs AIX user and group administration and an MQ version check by building commands with the
 * inherited newCommand and addParam calls and running them with run or runNoErr. Methods that
 * create users or groups use run. Methods that test existence or membership use runNoErr, parse
 * its text output, and return false when that output is null or doesn't match. Compound methods
 * call the simple ones in a set order: createUserBelongingToGroup creates the user before adding
 * the membership, and getGroupUsers checks groupExists before listing members.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AixAdministrator extends AbstractAdministrator {
    private static final Log log = LogFactory.getLog(AixAdministrator.class);

    /**
     * Builds "chgrpmem -m + user group", where "+" adds the user to the group's member list rather
     * than replacing it.
     */
    public void addGroupToUser(String user, String group) throws Exception {
        log.info("Adding user: " + user + " to group: " + group + ".");
        newCommand("chgrpmem");
        addParam("-m");
        addParam("+");
        addParam(user);
        addParam(group);

        run();
    }

    /**
     * A single "mkgroup adms=user group" both creates the group and names the user as its
     * administrator. The user account itself is not created here.
     */
    public void addGroupAndNewAdminUser(String user, String group) throws Exception {
        log.info("Adding user: " + user + " to group: " + group + " as an administrator.");
        newCommand("mkgroup");
        addParam("adms=" + user);
        addParam(group);
        run();
    }

    public void createGroup(String group) throws Exception {
        log.info("Creating Group: " + group);
        newCommand("mkgroup");
        addParam(group);

        run();
    }

    public void createUser(String user) throws Exception {
        log.info("Creating User: " + user);

        newCommand("mkuser");
        addParam(user);

        run();
    }

    public void createUserBelongingToGroup(String user, String group) throws Exception {
        log.info("Creating User: " + user + " with group " + group + " membership");
        // The account is created first so that the following chgrpmem call has an existing user to
        // add.
        createUser(user);
        addGroupToUser(user, group);
    }

    public Boolean groupExists(String group) throws Exception {
        newCommand("lsgroup");
        addParam("-a");
        addParam(group);
        String ret = runNoErr();

        // This method needs work - it is matching substrings now... which might
        // not be what we want anyway if the group name has quotes in it
        log.debug("lsgroup" + " -a " + group + " returns: " + ret);
        // The length check keeps substring(1, group.length() + 1) within range: the output must
        // have at least one more character than the group name.
        if (ret != null && ret.length() > group.length()) {
            log.debug(ret.substring(1, group.length() + 1));
        }
        // Skips the first character of the output and compares the next group.length() characters
        // with the name. For group "mqm" and output "[mqm id=..." characters 1 to 3 are "mqm", so
        // the method returns true.
        if (ret != null && ret.length() > group.length()
            && ret.substring(1, group.length() + 1).equals(group)) {
            log.debug("Group " + group + " exists.");
            return true;
        } else {
            log.debug("GROUP " + group + " DOES NOT EXIST.");
            return false;
        }
    }

    /**
     * Matches the requested group in the groups list, and the match is by substring.
     */
    public Boolean userBelongsToGroup(String user, String group) throws Exception {
        newCommand("lsuser");
        addParam("-a");
        addParam("groups");
        addParam(user);
        String ret = runNoErr();
        String[] groupDetail = null;

        log.debug("lsuser" + " -a groups " + user + " returns: " + ret);
        // For output "bob groups=staff,mqm", splitting on "=" gives "bob groups" and "staff,mqm".
        // Only the second piece is searched, so asking for "mqm" returns true.
        if (ret != null && ret.contains("=")) {
            groupDetail = ret.split("=");
            if (groupDetail[1].contains(group)) {
                return true;
            }
        }
        return false;
    }

    public Boolean userHasPrimaryGroup(String user, String group) throws Exception {
        newCommand("lsuser");
        addParam("-a");
        addParam("pgrp");
        addParam(user);
        String ret = runNoErr();
        String[] groupDetail = null;

        // The same parse is applied to the pgrp attribute. For output "bob pgrp=staff", the piece
        // after "=" is "staff", and a contains test on it decides the result.
        if (ret != null && ret.contains("=")) {
            groupDetail = ret.split("=");
            if (groupDetail[1].contains(group)) {
                return true;
            }
        }
        return false;
    }

    public Boolean userExists(String user) throws Exception {
        newCommand("lsuser");
        addParam("-a");
        addParam(user);
        String ret = runNoErr();

        // This method needs work - it is matching substrings now... which might
        // not be what we want anyway if the user name has quotes in it
        log.debug("*******************************************Return from userExists: " + ret + ".");
        if (ret != null) {
            log.debug("ret.trim():" + ret.trim() + ".");
        }
        // As in groupExists, this guard lets substring(1, user.length() + 1) run without an index
        // error.
        if (ret != null && ret.length() > user.length()) {
            log.debug(ret.substring(1, user.length() + 1));
        }
        // For user "mqm" and output "[mqm ...", characters 1 to 3 equal the name, so the method
        // returns true. Shorter or null output returns false.
        if (ret != null && ret.length() > user.length()
            && ret.substring(1, user.length() + 1).equals(user)) {
            log.debug("User " + user + " exists.");
            return true;
        } else {
            log.debug("USER " + user + " DOES NOT EXIST.");
            return false;
        }
    }

    public void checkMQKernelParams() throws Exception {
    }

    public void checkKernelParam(String kernelParam) throws Exception {
    }

    /**
     * verifyMQInstallation falls back to this path when it is given a null installer path.
     */
    public String getDefaultMQInstallPath() throws Exception {
        return "/usr/mqm";
    }

    public String verifyMQInstallation(String installerPath) throws Exception {
        String defaultInstallPath = "";
        if (installerPath == null) {
            defaultInstallPath = getDefaultMQInstallPath();
        } else {
            defaultInstallPath = installerPath;
        }

        // Runs "su - mqm -c <path>/bin/dspmqver", so the version check executes in the mqm user's
        // login environment. The text that run returns is passed back to the caller.
        newCommand("su");
        addParam("-");
        addParam("mqm");
        addParam("-c");
        // "/bin" is appended to the install path, which gives
        // "/usr/mqm/bin/dspmqver" when no path is passed.
        addParam(defaultInstallPath + "/bin" + File.separatorChar + "dspmqver");
        log.info("Performing a dspmqver (as mqm on aix): "
            + "if this works, then MQ is working and should report the correct MQ software/fixpack level");
        return run();
    }

    public String[] getGroupUsers(String group) throws Exception {
        log.info("GetGroupUsers for group: " + group);
        // Returns null when the group is missing. Otherwise lsgroup runs a second time to read the
        // users attribute.
        if (groupExists(group)) {
            newCommand("lsgroup");
            addParam("-a");
            addParam("users");
            addParam(group);
            String ret = runNoErr();
            // After newlines are removed, the text after the last "users=" (6 characters long) is
            // taken without its final character and split on commas. For example, "[staff
            // users=alice,bob]" becomes ["alice", "bob"].
            String groupList = ret.replaceAll("[\n\r]", "");
            log.debug("Command " + "lsgroup" + " -a users " + group + " returned: "
                + groupList);
            // The last character dropped is the closing "]" of the runner's list text.
            log.debug("Returning: "
                + groupList.substring(groupList.lastIndexOf("users=") + 6, groupList.length() - 1));
            return groupList
                .substring(groupList.lastIndexOf("users=") + 6, groupList.length() - 1).split(",");
        } else
            return null;
    }

}
