/*
 * Removes the Apache package on Linux through the inherited package installer. It passes the yum
 * and apt package names along with a separate removal action for each tool. Non-Linux hosts fail
 * with an exception before anything runs. Non-blank output is stored under the job parameter named
 * by outputParameter.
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
 * Linux Apache Package UnInstaller Task (yum or apt)
 *
 */
public class LinuxUnInstallerTask extends AbstractLinuxInstallerTask
{

    private static final Log log = LogFactory.getLog(LinuxUnInstallerTask.class);

    private static final String PACKAGE_NAME_YUM = "httpd";

    private static final String PACKAGE_NAME_APT = "apache2";

    /**
     * Action for yum; apt is given its own verb below.
     */
    private static final String INSTALLER_ACTION_YUM = "erase";

    private static final String INSTALLER_ACTION_APT = "remove";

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

        // The platform check comes after reading parameters but before any command is run.
        if(!OsUtils.isLinux())
        {
            throw new Exception("Task only valid on Linux Platforms");
        }

        String output = new String();        
       
        // The argument order is yum name, apt name, yum action, apt action, so erase goes to yum
        // and remove goes to apt.
        output = installPackage(PACKAGE_NAME_YUM, PACKAGE_NAME_APT, INSTALLER_ACTION_YUM, INSTALLER_ACTION_APT, sudoPassword, verbose);
        
		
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
