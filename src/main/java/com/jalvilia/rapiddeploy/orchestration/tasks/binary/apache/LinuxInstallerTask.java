/*
 * Installs the Apache package on Linux through the inherited package installer. It passes a yum
 * package name and an apt package name, with the same install action for each. Non-Linux hosts
 * fail with an exception before anything runs. Non-blank installer output is stored under the job
 * parameter named by outputParameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.apache;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractLinuxInstallerTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Linux Apache Package Installer Task (yum or apt)
 *
 */
public class LinuxInstallerTask extends AbstractLinuxInstallerTask
{

    private static final Log log = LogFactory.getLog(LinuxInstallerTask.class);

    private static final String PACKAGE_NAME_YUM = "httpd";

    private static final String PACKAGE_NAME_APT = "apache2";

    private static final String INSTALLER_ACTION = "install";

    @Override
    protected Log getLog()
    {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable
    {

        // Boolean.valueOf gives true only for "true" in any case; null or any other text gives
        // false.
        Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
        String sudoPassword = getTaskParameterAsString("sudoPassword");
        // A missing value turns into the key "null".
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        if(!OsUtils.isLinux())
        {
            throw new Exception("Task only valid on Linux Platforms");
        }

        String output = new String();

        // The empty initial string is replaced here. The arguments are the yum name, the apt name,
        // then the yum and apt actions, which are both install.
        output = installPackage(PACKAGE_NAME_YUM, PACKAGE_NAME_APT, INSTALLER_ACTION, INSTALLER_ACTION, sudoPassword, verbose);
		
		// Blank output leaves the job parameters unchanged.
		if(StringUtils.isNotBlank(output))
		{
			getJobParams().put(outputParameter, output);
		}		
    }

    public List<String> getParamsIgnoredInReplacement()
    {
        // Keeps outputParameter out of parameter replacement because its value is used as a key
        // name.
        return Arrays.asList("outputParameter");
    }

}
