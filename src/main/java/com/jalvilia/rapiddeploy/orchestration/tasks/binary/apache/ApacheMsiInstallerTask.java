package com.jalvilia.rapiddeploy.orchestration.tasks.binary.apache;

import com.jalvilia.rapiddeploy.orchestration.binary.AbstractPlatformInstallerTask;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Apache MSI Installer Task
 * Will install an msi installer for apache platform
 */
public class ApacheMsiInstallerTask extends AbstractPlatformInstallerTask
{

    private static final Log log = LogFactory.getLog(ApacheMsiInstallerTask.class);
    /**
     * Relative paths to the installer directories.
     */
    String[] directoryPaths;
    /**
     * Mode that the installer should run; either install or uninstall (Default =
     * install)
     */
    String installMode;

    public ApacheMsiInstallerTask()
    {
        // mode must be configured for hasRequiredTaskParams to pass.
        getRequiredTaskParams().add("mode");
    }

    @Override
    protected Log getLog()
    {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable
    {
    	// Throws on non-Windows before any job parameters are touched.
    	this.checkWindows();
        this.installerExecutable = this.getOsSpecificExecutable();
        // Property-type task entries are merged into the job parameters before the command
        // parameters are built, so they reach the installer.
        this.getJobParams().putAll(this.getTaskEntries(TYPE_PROPERTY));
          
        if (hasRequiredTaskParams())
        {
        	// Discover Installer Package
            String filterRegex = getValueFromScope("installerFileRegEx", ".*\\.[Mm][Ss][Ii]$", true);
            
            // Identify the installer mode.
            Boolean mode = getValueFromScope("mode", Boolean.TRUE, false);
            // A missing or false mode means uninstall; only true installs.
            installMode = BooleanUtils.isTrue(mode) ? "install" : "uninstall";

            // Throws if no package matches, so the loop below always has at least one file.
            File[] msiPackages = this.getMsiPackages(getArchiveRoot(), filterRegex);

            // Must run before getJobParamsForCommand so the INSTALLDIR and SERVER values are
            // included.
            this.addSpecificWindowsInstallationParameters();

            Map<String, String> commandParameters = this.getJobParamsForCommand();
            
            this.fulfillPrereqs(commandParameters);
            
            // Create the installation log.
            String installLog = getTmpDir() + File.separatorChar + "install.log";
            
            // The installer is configured with the temp directory and log path before any package
            // runs.
            this.installerExecutable.setStartingDirectory(this.getTmpDir());
            this.installerExecutable.setInstallationLog(installLog);
            this.installerExecutable.setInstallMode(installMode.toString());
            
            getLog().info("Running Apache MSI package installer with the following parameters");
            getLog().info("------------------------------------------------------------------");
            getLog().info("Installation Mode :          \t" + installMode);
            getLog().info("Log Location      :          \t" + installLog);
            getLog().info("Starting Directory:          \t" + this.getTmpDir());
            getLog().info("------------------------------------------------------------------");
            
            this.installerExecutable.setEnvironmentVariables(this.getTaskEntries(TYPE_VARIABLE));
            try {
	            // Packages run in the order the listing returns; a failure in one stops the rest
	            // but the log is still dumped.
	            for (File pack : msiPackages) {
	            	// installPackage receives false for uninstall and true for install.
	            	if (installMode.equalsIgnoreCase("uninstall")) {
		        		// Uninstall
		            	this.installerExecutable.installPackage(pack.getAbsolutePath(), commandParameters, false);
		        	} else {
		        		// Install
		        		this.installerExecutable.installPackage(pack.getAbsolutePath(), commandParameters, true);
		        	}
	            }	
            } finally {
            	// No matter what happens we always dump the log
				getLog().info(nl + "--------------------- MSI Install Log (Start)---------------------" + nl);
				// The log is read as UTF-16, and only if the installer created it.
				File installLogFile = new File(installLog);
				if (installLogFile.isFile()) {
					getLog().info(FileUtils.readFileToString(installLogFile, "UTF-16"));
				}
				getLog().info(nl + "--------------------- MSI Install Log (End)---------------------" + nl);
			}
        }
        else 
        {
            // A missing mode only logs an error; the task still returns normally.
            getLog().error("This task does not have the mandatory parameters setup - exiting...");
        }
    }
    
    /**
     * Determines if we are running on Windows
     * @throws Exception
     */
    private void checkWindows() throws Exception
    {
		// Only Windows can run MSI packages, so other platforms fail fast.
		if (this.isWindows()) {
			getLog().info("Running on Windows - install continuing");
		} else {
			throw new Exception("NOT Running on Windows - exiting...");
		}
    }
    
    /**
     * Logs the install path and deploy file used by the installation.
     * 
     * @param params
     * @throws Exception
     */
    public void fulfillPrereqs(Map<String, String> params) throws Exception
    {
    	// Either value may be null if absent; it is only logged.
    	String installPath =  params.get("installPath");
        String deployFile =  params.get("deployFile");
        getLog().info("Task [ " + getTaskName() + " ]...installPath: " + installPath);
        getLog().info("Task [ " + getTaskName() + " ]...deployFile: " + deployFile);
    }

    /**
     * Add parameters that are specific to this task into the job parameter map that will go to
     * the installer executables.
     */
    protected void addSpecificWindowsInstallationParameters() {
    	
    	this.getJobParams().put("INSTALLDIR", this.getValueFromScope("installationPath", "", false));
    	this.getJobParams().put("SERVERADMIN", this.getValueFromScope("serverAdmin", "", true));
        this.getJobParams().put("SERVERDOMAIN", this.getValueFromScope("serverDomain", "", true));
        this.getJobParams().put("SERVERNAME", this.getValueFromScope("serverName", "", true));
        // serverPort defaults to 0 and allUsers to true when not configured.
        this.getJobParams().put("SERVERPORT", this.getValueFromScope("serverPort", 0, true));
        this.getJobParams().put("SERVICENAME", this.getValueFromScope("serviceName", "", true));
        this.getJobParams().put("ALLUSERS", this.getValueFromScope("allUsers", true, true));
	}
    
    /**
     * Gets the files in the archive that match the supplied
     * pattern.
     *
     * @param archiveRoot Main directory of the archive.
     * @param filterRegex Regex of files to match against.
     * @return Array of files that match the supplied pattern.
     * @throws RuntimeException if no file matches.
     */
    protected File[] getMsiPackages(String archiveRoot, String filterRegex)
    {
		// The final true argument is passed through to listFilesAsArray unchanged; its meaning is
		// defined by that method.
		File[] msiPackages =  FileServices.listFilesAsArray(new File(archiveRoot), new FileListFilter(filterRegex, true),true);
		// Null and empty results are both treated as no installer present.
		if (msiPackages == null || msiPackages.length == 0) {
			log.error("There are no files that match installerFileRegEx. Make sure that the installer has been added to the package");
			throw new RuntimeException("There are no files that match installerFileRegEx. Make sure that the installer has been added to the package");
		}
        return msiPackages;
    }
}
