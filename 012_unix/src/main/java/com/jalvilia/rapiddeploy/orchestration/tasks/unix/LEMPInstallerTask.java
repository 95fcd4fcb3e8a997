/*
 * Installs a web server, database and PHP stack on Linux by running a fixed series of package
 * steps through the inherited installPackage. Each step gets one package name and one action for
 * yum and one of each for apt. The constructor declares the required parameters. runTask reads
 * them, refuses any non-Linux host, and then runs an update, the epel-release install, and the
 * nginx, mysql and php installs in that order. It appends each step's output to one buffer and
 * stores the joined text in the job parameters under the name held in outputParameter.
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

public class LEMPInstallerTask extends AbstractLinuxInstallerTask {

    private static final Log log = LogFactory.getLog(LEMPInstallerTask.class);
    private static final String INSTALLER_ACTION = "install";
    private static final String UPDATE_ACTION = "update";
    /**
     * Only the yum side gets this package; its step passes an empty apt name and a null apt
     * action.
     */
    private static final String EPEL_NAME = "epel-release";

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Registers the names the base class checks as required; verbose and sudoPassword are read in
     * runTask but are not on this list.
     */
    public LEMPInstallerTask() {
        getRequiredTaskParams().add("outputParameter");
        getRequiredTaskParams().add("phpPackageYum");
        getRequiredTaskParams().add("mysqlPackageYum");
        getRequiredTaskParams().add("nginxPackageYum");
        getRequiredTaskParams().add("phpPackageApt");
        getRequiredTaskParams().add("mysqlPackageApt");
        getRequiredTaskParams().add("nginxPackageApt");
    }

    @Override
    public void runTask(Map<String,Object> jobParameterMap) throws Throwable {

        Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
        String sudoPassword = (String)getTaskParameterAsString("sudoPassword");
        String phpPackageYum = (String) getTaskParameterAsString("phpPackageYum");
        String mysqlPackageYum = (String) getTaskParameterAsString("mysqlPackageYum");
        String nginxPackageYum = (String) getTaskParameterAsString("nginxPackageYum");
        String phpPackageApt = (String) getTaskParameterAsString("phpPackageApt");
        String mysqlPackageApt = (String) getTaskParameterAsString("mysqlPackageApt");
        String nginxPackageApt = (String) getTaskParameterAsString("nginxPackageApt");
        // String.valueOf turns a missing value into the text "null", so the output key is never a
        // null reference.
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        // This check comes after the parameters are read but before any command, so no package
        // step runs on other platforms.
        if (!OsUtils.isLinux()) {
            throw new Exception("Task only valid on Linux Platforms");
        }

        StringBuffer commandOutput = new StringBuffer();
        String output = new String();

        // Empty package names paired with the update action on both sides make this first step a
        // refresh rather than an install.
        output = installPackage("", "", UPDATE_ACTION, UPDATE_ACTION, sudoPassword, verbose);
        commandOutput.append(output);

        output = installPackage(EPEL_NAME, "", INSTALLER_ACTION ,null, sudoPassword, verbose);
        commandOutput.append(output);

        // nginx, mysql and php follow in this order, and each step's output is appended even when
        // it is empty.
        output = installPackage(nginxPackageYum, nginxPackageApt, INSTALLER_ACTION ,INSTALLER_ACTION, sudoPassword, verbose);
        commandOutput.append(output);

        output = installPackage(mysqlPackageYum, mysqlPackageApt, INSTALLER_ACTION ,INSTALLER_ACTION, sudoPassword, verbose);
        commandOutput.append(output);

        output = installPackage(phpPackageYum, phpPackageApt, INSTALLER_ACTION ,INSTALLER_ACTION, sudoPassword, verbose);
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
