package com.jalvilia.rapiddeploy.orchestration.tasks.binary.apache;

import com.jalvilia.rapiddeploy.orchestration.binary.BinaryInstallHelper;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Apache Binary Install Task
 * Will copy the binary directory from the archive onto the filesystem.
 */
public class BinaryInstallTask extends AbstractControlTask
{
    private static final Log log = LogFactory.getLog(BinaryInstallTask.class);
    private BinaryInstallHelper tomcatBinaryInstallHelper;

    @Override
    protected Log getLog()
    {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable
    {
        // Unlike the Apache start and stop tasks, missing required parameters abort here.
        if (!hasRequiredTaskParams())
        {
            getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        String pathFromEnvConfiguration = getValueFromScope("installationPath", "", false);
        // The configured path is resolved for the current OS before use in copying and the bin
        // path.
        String installPath = FileServices.discoverThePathOnOS(pathFromEnvConfiguration);
        String deployFile =  getValueFromScope("deployFile", "", false);
        
        getLog().info("Task [ " + getTaskName() + " ]...installPath: " + installPath);
        getLog().info("Task [ " + getTaskName() + " ]...deployFile: " + deployFile);
        
        // Default pattern is a case-insensitive "httpd" used to locate the binary directory in the
        // archive.
        String filterRegex = getValueFromScope("installerFileRegEx", "(?i)httpd", true);
        //Get the binary from the archive. This is the bit of the archive that has been setup to match the file structure of the apache install source package
        //(which is why its called 'binary')
        File installationBinariesDir = getTomcatBinaryInstallHelper().getInstallationDirectoryPath(getArchiveRoot(), filterRegex,sep);
        
        //put the file structure in the archive matching the file structure of the binary src package onto the machine
        FileUtils.copyDirectory(installationBinariesDir, new File(installPath));

        // Avoids a doubled separator: "/opt/apache/" becomes "/opt/apache/bin", and "/opt/apache"
        // gets sep added.
        String binDirPath = installPath.endsWith(sep)?  installPath+"bin" : installPath+sep+"bin";

		getLog().debug("Change Mode (Unix Only) on : " + binDirPath);
        // The copy must have produced a bin directory; this check runs on every OS, including
        // Windows.
        if(false == new File(binDirPath).exists())
		{
            throw new RuntimeException("ERROR: It was not possible to change mode of bin directory. " +
            		"Please check if the bin folder exists and if the user is allowed to change the mode of this file. ");
		}

        if(isNotWindows())
		{
			try
			{
				// 755 is written in decimal and passed as given; changeModeUnix defines how it is
				// read.
				FileServices.changeModeUnix(binDirPath, 755, true);
				FileServices.makeFilesExecutable(binDirPath, false);
			}
			catch (Exception e)
			{
				getLog().error(e);
				throw new RuntimeException("ERROR: It was not possible to change mode of bin directory. " +
                                          "Please check if the bin folder exists and if the user is allowed to change the mode of this file. ", e);
			}
		}
    }

    public void setTomcatBinaryInstallHelper(BinaryInstallHelper tomcatBinaryInstallHelper) 
    {
        this.tomcatBinaryInstallHelper = tomcatBinaryInstallHelper;
    }

    public BinaryInstallHelper getTomcatBinaryInstallHelper()
    {
        // Lazily creates a default helper when none was injected through the setter.
        if (tomcatBinaryInstallHelper == null)
        {
            tomcatBinaryInstallHelper = new BinaryInstallHelper();
        }
        return tomcatBinaryInstallHelper;
    }
}
