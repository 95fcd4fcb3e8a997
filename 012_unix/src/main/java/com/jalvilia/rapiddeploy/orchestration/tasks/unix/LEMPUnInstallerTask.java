/*
 * Removes the Nginx, MySQL and PHP packages from a Linux host by calling the inherited
 * installPackage three times, once per package, with the erase action for yum and the remove
 * action for apt. Package names come from task parameters, with one yum name and one apt name for
 * each product. The output of the three calls is joined in order and written to the job parameter
 * named by outputParameter.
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

/**
 * LEMPUnInstallerTask for Unix/Linux systems.
 */

public class LEMPUnInstallerTask extends AbstractLinuxInstallerTask {
  private static final Log log = LogFactory.getLog(LEMPUnInstallerTask.class);
  /**
   * Action passed with the yum package names to installPackage, turning the inherited install path
   * into an uninstall.
   */
  private final static String INSTALLER_ACTION_YUM = "erase";
  /**
   * Action passed with the apt package names, playing the same role as the yum action above.
   */
  private final static String INSTALLER_ACTION_APT = "remove";

  @Override
  protected Log getLog() {
    return log;
  }


  /**
   * Constructor required task parameters.
   */
  public LEMPUnInstallerTask() {
    // The six package names and the output key must all be supplied; verbose and sudoPassword are
    // read but not listed here.
    getRequiredTaskParams().add("outputParameter");
    getRequiredTaskParams().add("phpPackageYum");
    getRequiredTaskParams().add("mysqlPackageYum");
    getRequiredTaskParams().add("nginxPackageYum");
    getRequiredTaskParams().add("phpPackageApt");
    getRequiredTaskParams().add("mysqlPackageApt");
    getRequiredTaskParams().add("nginxPackageApt");
  }

  /**
   * Perform an Nginx / MySQL / Php run time uninstallation into the given Unix system.
   * 
   * @param jobParameterMap
   *          , a Map<String, Object> of job parameters passed in to all tasks
   * @throws Throwable
   */
  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    // Gather our needed task and job parameters.
    Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
    String sudoPassword = getTaskParameterAsString("sudoPassword");
    String phpPackageYum = getTaskParameterAsString("phpPackageYum");
    String mysqlPackageYum = getTaskParameterAsString("mysqlPackageYum");
    String nginxPackageYum = getTaskParameterAsString("nginxPackageYum");
    String phpPackageApt = getTaskParameterAsString("phpPackageApt");
    String mysqlPackageApt = getTaskParameterAsString("mysqlPackageApt");
    String nginxPackageApt = getTaskParameterAsString("nginxPackageApt");
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

    // Checked before any package command is issued, so a non-Linux host fails without running any
    // removal.
    if (!OsUtils.isLinux()) {
      throw new Exception("Task only valid on Linux Platforms");
    }

    StringBuffer commandOutput = new StringBuffer();
    String output = new String();

    // Nginx
    output =
        installPackage(nginxPackageYum, nginxPackageApt, INSTALLER_ACTION_YUM,
            INSTALLER_ACTION_APT, sudoPassword, verbose);
    commandOutput.append(output);

    // MySQL
    output =
        installPackage(mysqlPackageYum, mysqlPackageApt, INSTALLER_ACTION_YUM,
            INSTALLER_ACTION_APT, sudoPassword, verbose);
    commandOutput.append(output);

    // PHP
    output =
        installPackage(phpPackageYum, phpPackageApt, INSTALLER_ACTION_YUM, INSTALLER_ACTION_APT,
            sudoPassword, verbose);
    commandOutput.append(output);

    // The job parameter is written only when the combined output is non-blank, so an empty run
    // leaves any existing value under that key unchanged.
    if (StringUtils.isNotBlank(commandOutput.toString())) {
      getJobParams().put(outputParameter, commandOutput.toString());
    }
  }

  @Override
  public List<String> getParamsIgnoredInReplacement() {
    // outputParameter holds a job-parameter key, not content, so it is kept out of replacement.
    return Arrays.asList("outputParameter");
  }
}
