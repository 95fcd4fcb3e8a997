/*
 * Removes the web server, MySQL and development packages on Linux by calling the inherited
 * installPackage with erase for yum and remove for apt. This class declares no required
 * parameters. runTask reads the six package names and refuses any non-Linux host. A blank web
 * server name falls back to httpd or apache2. The mysql and development names are passed exactly
 * as read. The outputs of the three removal steps are joined and stored under the name held in
 * outputParameter.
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

public class LAMPUnInstallerTask extends AbstractLinuxInstallerTask {

    private static final Log log = LogFactory.getLog(LAMPUnInstallerTask.class);
    /**
     * Fallback web server package names used when the matching parameter is blank.
     */
    private static final String APACHE_PACKAGE_YUM = "httpd";
    private static final String APACHE_PACKAGE_APT = "apache2";
    /**
     * Removal verbs, one for each package manager, used in every step of this task.
     */
    private static final String INSTALLER_ACTION_YUM = "erase";
    private static final String INSTALLER_ACTION_APT = "remove";

    @Override
    protected Log getLog() {
        return log;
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
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        if (!OsUtils.isLinux()) {
            throw new Exception("Task only valid on Linux Platforms");
        }

        StringBuffer commandOutput = new StringBuffer();
        String output = new String();

        // With apachePackageYum blank and apachePackageApt set to apache2-bin, the call below
        // receives httpd and apache2-bin.
        if (StringUtils.isBlank(apachePackageYum))
            apachePackageYum = APACHE_PACKAGE_YUM;

        if (StringUtils.isBlank(apachePackageApt))
            apachePackageApt = APACHE_PACKAGE_APT;


        // Removal runs apache first, then mysql, then the development packages, and each step's
        // output is appended even when it is empty.
        output = installPackage(apachePackageYum, apachePackageApt, INSTALLER_ACTION_YUM ,INSTALLER_ACTION_APT, sudoPassword, verbose);
        commandOutput.append(output);

        output = installPackage(mysqlPackageYum, mysqlPackageApt, INSTALLER_ACTION_YUM ,INSTALLER_ACTION_APT, sudoPassword, verbose);
        commandOutput.append(output);

        output = installPackage(developmentPackageYum, developmentPackageApt, INSTALLER_ACTION_YUM ,INSTALLER_ACTION_APT, sudoPassword, verbose);
        commandOutput.append(output);

        // Only non-blank combined output is stored; String.valueOf turned a missing
        // outputParameter into the key "null".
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
