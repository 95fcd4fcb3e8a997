/*
 * Installs a web server, MySQL and a development package set on Linux by running a fixed series of
 * package steps through the inherited installPackage. Each step gets one package name and one
 * action for yum and one of each for apt. runTask reads the six package names, refuses any
 * non-Linux host, and then runs an update, followed by the apache, mysql and development installs
 * in that order. It appends each step's output to one buffer and stores the joined text in the job
 * parameters under the name held in outputParameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractLinuxInstallerTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LAMPInstallerTask extends AbstractLinuxInstallerTask {

    private static final Log log = LogFactory.getLog(LAMPInstallerTask.class);
    private static final String INSTALLER_ACTION = "install";
    private static final String UPDATE_ACTION = "update";

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Registers the seven names the base class checks as required; verbose and sudoPassword are
     * read later but are not on this list.
     */
    public LAMPInstallerTask() {

        getRequiredTaskParams().add("outputParameter");
        getRequiredTaskParams().add("developmentPackageYum");
        getRequiredTaskParams().add("mysqlPackageYum");
        getRequiredTaskParams().add("apachePackageYum");
        getRequiredTaskParams().add("developmentPackageApt");
        getRequiredTaskParams().add("mysqlPackageApt");
        getRequiredTaskParams().add("apachePackageApt");
    }

    @Override
    public void runTask(Map<String,Object> jobParameterMap) throws Throwable {

        Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
        String sudoPassword = getTaskParameterAsString("sudoPassword");
        String developmentPackageYum = getTaskParameterAsString("developmentPackageYum");
        String mysqlPackageYum = getTaskParameterAsString("mysqlPackageYum");
        String apachePackageYum = getTaskParameterAsString("apachePackageYum");
        String developmentPackageApt = getTaskParameterAsString("developmentPackageApt");
        String mysqlPackageApt = getTaskParameterAsString("mysqlPackageApt");
        String apachePackageApt = getTaskParameterAsString("apachePackageApt");
        // String.valueOf turns a missing value into the text "null", so the output key is never a
        // null reference.
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        // The platform check comes before any package step, so nothing runs on other platforms.
        if (!OsUtils.isLinux()) {
            throw new Exception("Task only valid on Linux Platforms");
        }

        StringBuffer commandOutput = new StringBuffer();
        String output = new String();

        // Empty package names with the update action on both sides make this a refresh step ahead
        // of the installs.
        output = installPackage("", "", UPDATE_ACTION, UPDATE_ACTION, sudoPassword, verbose);
        commandOutput.append(output);

        // Apache, mysql and the development packages follow in this order, and each step's output
        // is appended even when it is empty.
        output = installPackage(apachePackageYum, apachePackageApt, INSTALLER_ACTION ,INSTALLER_ACTION, sudoPassword, verbose);
        commandOutput.append(output);

        output = installPackage(mysqlPackageYum, mysqlPackageApt, INSTALLER_ACTION ,INSTALLER_ACTION, sudoPassword, verbose);
        commandOutput.append(output);

        output = installPackage(developmentPackageYum, developmentPackageApt, INSTALLER_ACTION ,INSTALLER_ACTION, sudoPassword, verbose);
        commandOutput.append(output);

        // Only non-blank combined output is stored, so a run that produced nothing leaves the job
        // parameter unset.
        if (StringUtils.isNotBlank(commandOutput.toString()))
            this.getJobParams().put(outputParameter, commandOutput.toString());

    }


    /**
     * Names outputParameter as exempt from replacement; its value is used as a key into the job
     * parameters.
     */
    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }

}
