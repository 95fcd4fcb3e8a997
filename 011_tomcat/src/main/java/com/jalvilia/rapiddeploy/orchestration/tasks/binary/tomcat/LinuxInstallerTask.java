/*
 * Installs a package through yum or apt on Linux and, when the install produces non-blank output,
 * stores that output in the job parameters. runTask reads its settings from task parameters and
 * fills in a default package name for each tool. It then hands both package names, with the same
 * action for each, to the inherited installPackage. The output key is kept out of parameter
 * replacement.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.tomcat;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractLinuxInstallerTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinuxInstallerTask extends AbstractLinuxInstallerTask {

    private static final Log log = LogFactory.getLog(LinuxInstallerTask.class);
    private static final String PACKAGE_NAME_YUM = "tomcat";
    private static final String PACKAGE_NAME_APT = "tomcat7";
    private static final String INSTALLER_ACTION = "install";

    protected Log getLog() {
        return log;
    }


    public void runTask( final Map<String, Object> jobParameterMap) throws Throwable {
        // Boolean.valueOf gives false for a missing value or for any text other than "true" in any
        // case.
        final Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
        final String sudoPassword = getTaskParameterAsString("sudoPassword");
        String yumPackage = getTaskParameterAsString("yumPackage");
        String aptPackage = getTaskParameterAsString("aptPackage");

        // String.valueOf turns a missing parameter into the text "null", so the key used below is
        // never null.
        final String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        if(!OsUtils.isLinux()) throw new Exception("Task only valid on Linux Platforms");

        if (StringUtils.isBlank(aptPackage)) aptPackage = PACKAGE_NAME_APT;
        if (StringUtils.isBlank(yumPackage)) yumPackage = PACKAGE_NAME_YUM;

        String output = new String();

        output = installPackage(yumPackage, aptPackage, INSTALLER_ACTION, INSTALLER_ACTION, sudoPassword, verbose);

        if(StringUtils.isNotBlank(output)) {
            getJobParams().put(outputParameter, output);
        }
    }

    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]{"outputParameter"});
    }
}
