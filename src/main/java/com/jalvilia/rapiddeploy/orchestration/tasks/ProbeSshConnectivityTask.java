/*
 * Runs one test command over SSH on each server in a comma-separated list, using a single SshExec
 * instance. If any required parameter is missing it returns without error and runs nothing. The
 * passphrase, identity file and command are optional, and the command defaults to the hostname
 * executable path from OsUtils.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a command over SSH probing the server's connectivity
 */
public class ProbeSshConnectivityTask extends AbstractDeploymentTask {
    
	
	/** The Constant log. */
	private static final Log log = LogFactory.getLog(ProbeSshConnectivityTask.class);
    @Override
	protected Log getLog() {
		return log;
	}
  /**
   * Created anew in each runTask and reused for every server in that run.
   */
  private SshExec myexec;
    
    /**
     * Only these four are required; targetServerSshPassphrase, sshIdentityFile and testCommand may
     * be absent.
     */
    public ProbeSshConnectivityTask() {
    	getRequiredTaskParams().add("targetServerNames");
    	getRequiredTaskParams().add("targetServerSshUser");
    	getRequiredTaskParams().add("targetServerSshPort");
    	getRequiredTaskParams().add("targetServerSshTimeout"); 	
    }
       
     @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
       // A missing required parameter ends the task quietly, without throwing.
       if (!hasRequiredTaskParams()){
               return ;
       } else {
	   		String targetServerNames = getTaskParameterAsString("targetServerNames");
	        String targetServerSshUser = getTaskParameterAsString("targetServerSshUser");
	        String targetServerSshPassphrase = getTaskParameterAsString("targetServerSshPassphrase");
	        String targetServerSshPort = getTaskParameterAsString("targetServerSshPort");
	        String targetServerSshTimeout = getTaskParameterAsString("targetServerSshTimeout");
	        String sshIdentityFile = getTaskParameterAsString("sshIdentityFile");
	        String testCommand = getTaskParameterAsString("testCommand");
	        if (testCommand == null) {
	        	testCommand = OsUtils.getUnixExecutablePath("hostname");
	        }
	        getLog().info("Running " +  testCommand +" ProbeSshConnectivity On Servers: " + targetServerNames );

  
        // Split on commas without trimming, so "web1,web2" gives two servers but "web1, web2"
        // gives " web2" with a leading space.
        String[] servers = targetServerNames.split(",");

        myexec = new SshExec();
        
         for (String server : servers) {
        	 // Port and timeout are parsed on each call, so a non-numeric value throws
        	 // NumberFormatException before the first server is probed; any exception from exec
        	 // leaves the remaining servers unprobed.
        	 myexec.exec(targetServerSshUser, null, targetServerSshPassphrase, sshIdentityFile, null, server, Integer.valueOf(targetServerSshPort), Integer.valueOf(targetServerSshTimeout), testCommand);
         }
 		
       }
		
    }    



}
