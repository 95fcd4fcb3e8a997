/*
 * Removes a package through yum or apt on Linux and stores any non-blank output in the job
 * parameters. It follows the same steps as the install task, but passes a different action for
 * each tool to the inherited installPackage, in the same yum-then-apt order as the package names.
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

public class LinuxUnInstallerTask extends AbstractLinuxInstallerTask {

    private static final Log log = LogFactory.getLog(LinuxUnInstallerTask.class);
    private static final String PACKAGE_NAME_YUM = "tomcat";
    private static final String PACKAGE_NAME_APT = "tomcat7";
    private static final String INSTALLER_ACTION_YUM = "erase";
    private static final String INSTALLER_ACTION_APT = "remove";

    protected Log getLog() {
        return log;
    }


    public void runTask( final Map<String, Object> jobParameterMap) throws Throwable {
        final Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
        final String sudoPassword = getTaskParameterAsString("sudoPassword");
        String yumPackage = getTaskParameterAsString("yumPackage");
        String aptPackage = getTaskParameterAsString("aptPackage");
        final String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        // The platform check comes before any defaults or calls, so on other systems the task
        // fails at once with an exception.
        if(!OsUtils.isLinux()) throw new Exception("Task only valid on Linux Platforms");

        // A blank or missing package name falls back to the default for that tool, so both tools
        // always get a name.
        if (StringUtils.isBlank(aptPackage)) aptPackage = PACKAGE_NAME_APT;
        if (StringUtils.isBlank(yumPackage)) yumPackage = PACKAGE_NAME_YUM;

        String output = new String();

        output = installPackage(yumPackage, aptPackage, INSTALLER_ACTION_YUM, INSTALLER_ACTION_APT, sudoPassword, verbose);

        // Blank output leaves the job parameters unchanged, so an earlier value under that key
        // stays.
        if(StringUtils.isNotBlank(output)) {
            getJobParams().put(outputParameter, output);
        }
    }

    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]{"outputParameter"});
    }
}
