/*
 * Performs Linux user and group administration and MQ-related system checks by running standard
 * commands and reading kernel settings. Each command method starts a command with the inherited
 * newCommand, appends arguments in order with addParam and executes it with run, or with runNoErr
 * when the output is read back. The existence checks parse getent output, getGroupUsers builds on
 * groupExists, and the kernel checks read values from /proc/sys/kernel and only log them.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import java.io.BufferedReader;
import java.io.FileReader;

import org.apache.commons.io.IOUtils;

public class LinuxAdministrator extends AbstractAdministrator {

    @Override
    public void addGroupToUser(final String user, final String group) throws Exception {
        log.info("Adding Group: " + group + " to user: " + user);
        // usermod -a -G appends the group to the user's supplementary groups; without -a the -G
        // list would replace the existing memberships.
        newCommand("usermod");
        addParam("-a");
        addParam("-G");
        addParam(group);
        addParam(user);
        run();
    }

    @Override
    public void createGroup(final String group) throws Exception {
        log.info("Creating Group: " + group);
        newCommand("groupadd");
        addParam(group);
        run();
    }

    @Override
    public void createUser(final String user) throws Exception {
        log.info("Creating User: " + user);
        newCommand("useradd");
        addParam(user);
        run();
    }

    @Override
    public void createUserBelongingToGroup(final String user, final String group) throws Exception {
        log.info("Creating User: " + user + " with group " + group + " membership");
        newCommand("useradd");
        // -g makes the group the new user's primary group, so the group has to exist before
        // useradd runs.
        addParam("-g");
        addParam(group);
        addParam(user);
        run();
    }

    @Override
    public Boolean groupExists(final String group) throws Exception {
        newCommand("getent");
        addParam("group");
        addParam(group);
        String ret = runNoErr();

        // The name is compared from index 1, so the output needs exactly one character before the
        // group name for a match, and the length check keeps substring in range. For group mqm,
        // characters 1 to 3 of the output must read mqm and the output must be longer than 4
        // characters.
        if ((ret != null) && (ret.length() > group.length() + 1) && (ret.substring(1, group.length() + 1).equals(group))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Boolean userExists(final String user) throws Exception {

        newCommand("getent");
        addParam("passwd");
        addParam(user);
        String ret = runNoErr();

        // Same rule as groupExists, applied to the passwd database.
        if ((ret != null) && (ret.length() > user.length() + 1) && (ret.substring(1, user.length() + 1).equals(user))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void checkKernelParam(String kernelParam) throws Exception {
        String path = "/proc/sys/kernel/";
        BufferedReader br = null;
        try {
            // Only the first line of the file is read and logged; a missing parameter file throws
            // out of the method before anything is logged.
            br = new BufferedReader(new FileReader(path + kernelParam));
            String kernelValue = br.readLine();
            log.info(kernelParam + "    = \t" + kernelValue);
            log.info("");
        }
        finally {
            // closeQuietly ignores a null reader, which is what remains when the file could not be
            // opened.
            IOUtils.closeQuietly(br);
        }
    }

    @Override
    public void checkMQKernelParams() throws Exception {
        log.info("This server has the following Kernel Parameters set which are used by MQ");
        String path = "/proc/sys/kernel/";
        BufferedReader br = null;
        String shmmax;
        try {
            // Each file gets its own try block so every reader is closed before the next opens; if
            // any read fails the exception leaves the method and none of the four values is
            // logged.
            br = new BufferedReader(new FileReader("/proc/sys/kernel/shmmax"));
            shmmax = br.readLine();
        }
        finally {
            IOUtils.closeQuietly(br);
        }
        String shmmni;
        try {
            br = new BufferedReader(new FileReader("/proc/sys/kernel/shmmni"));
            shmmni = br.readLine();
        }
        finally {
            IOUtils.closeQuietly(br);
        }
        String shmall;
        try {
            br = new BufferedReader(new FileReader("/proc/sys/kernel/shmall"));
            shmall = br.readLine();
        }
        finally {
            IOUtils.closeQuietly(br);
        }
        String sem;
        try {
            br = new BufferedReader(new FileReader("/proc/sys/kernel/sem"));
            sem = br.readLine();
        }
        finally {
            IOUtils.closeQuietly(br);
        }
        log.info("shmmax = \t" + shmmax);
        log.info("shmmni = \t" + shmmni);
        log.info("shmall = \t" + shmall);
        log.info("sem    = \t" + sem);
        log.info("");
    }

    @Override
    public String getDefaultMQInstallPath() throws Exception {
        return "/opt/mqm";
    }

    // Checks package group and returns a list of the users belonging to this group
    @Override
    public String[] getGroupUsers(final String group) throws Exception {

        // Run "getent group mqgroup" and it will return something like:
        //   mqgroup:!:500:user1,user2
        //
        // Where the users in this group are at the end, separated by commas
        //
        log.info("GetGroupUsers for group: " + group);

        // A group that does not exist yields null rather than an empty array.
        if (groupExists(group)) {
            newCommand("getent");
            addParam("group");
            addParam(group);

            String ret = runNoErr();
            String groupList = ret.replaceAll("[\n\r]", "");
            log.debug("Command getent group " + group + " returned: " + groupList);

            log.debug("Returning: " + groupList.substring(groupList.lastIndexOf(":") + 1, groupList.length() - 1));
            // Takes the text after the last colon, drops the final character and splits on commas;
            // if groupList were [mqgroup:!:500:user1,user2] the result is user1 and user2, and an
            // empty member list gives an array holding one empty string.
            return groupList.substring(groupList.lastIndexOf(":") + 1, groupList.length() - 1).split(",");
        }

        return null;
    }
}
