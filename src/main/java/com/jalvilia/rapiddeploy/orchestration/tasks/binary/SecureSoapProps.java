/*
 * Updates a WebSphere profile's soap.client.props, then the wsadmin script. If the props file does
 * not yet contain securityEnabled=true, it swaps the default 180 request timeout for soapTimeOut.
 * When an admin user name is set, it also enables security and fills in the login user id and
 * password, encoding the password unless exposePassword is true. setWsadminMemory then rewrites
 * the Xmx256m heap setting in wsadmin.sh or wsadmin.bat when an Xmx value is given.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.Encode;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecureSoapProps extends AbstractControlTask {

	private static final Log log = LogFactory.getLog(SecureSoapProps.class);

	public SecureSoapProps() {
		getRequiredTaskParams().add("installPath");
		getRequiredTaskParams().add("soapTimeOut");
	}

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String soapTimeOut = this.getValueFromScope("soapTimeOut", "", true);
		String profilePath = this.getValueFromScope("profilePath", "", true);
		String adminUserName = this.getValueFromScope("adminUserName", "", true);
		String adminPassword = this.getValueFromScope("adminPassword", "", true);
		String tmpString = this.getValueFromScope("exposePassword", "", true);

		File soapProps = new File(profilePath + "/properties/soap.client.props");

		boolean exposePassword;
		if (tmpString != null && !tmpString.equals("")) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other text
			// counts as false.
			exposePassword = Boolean.valueOf(tmpString);
		} else {
			exposePassword = false;
		}

		String contents = FileServices.readFileAsString(soapProps);

		// The presence of securityEnabled=true marks the file as already handled, so a rerun
		// leaves the timeout and credentials untouched.
		if (contents.contains("com.ibm.SOAP.securityEnabled=true")) {
			getLog().info("Task [ " + getTaskName() + " ]..." + soapProps.getAbsolutePath() + " has already been updated previously...");
		} else {
			// Only the exact text requestTimeout=180 is replaced, so a file with any other timeout
			// keeps it. replaceAll reads the first argument as a regex, where each '.' matches any
			// character.
			contents = contents.replaceAll("com.ibm.SOAP.requestTimeout=180", "com.ibm.SOAP.requestTimeout=" + soapTimeOut);

			if (adminUserName != null && !adminUserName.equals("")) {
				if (!exposePassword) {
					// Stores the encoded password behind the {xor} prefix; with exposePassword
					// true the plain password is written instead.
					adminPassword = "{xor}" + Encode.encodeWAS(adminPassword);
				}
				contents = contents.replaceAll("com.ibm.SOAP.securityEnabled=false", "com.ibm.SOAP.securityEnabled=true");
				contents = contents.replaceAll("com.ibm.SOAP.loginUserid=", "com.ibm.SOAP.loginUserid=" + adminUserName);
				// Matcher.quoteReplacement stops any '$' or '\' in the password from being read as
				// group references by replaceAll.
				contents = contents.replaceAll("com.ibm.SOAP.loginPassword=", Matcher.quoteReplacement("com.ibm.SOAP.loginPassword=" + adminPassword));
			} else {
				getLog().info("Task [ " + getTaskName() + " ]...unsecured...");
			}
			getLog().info("Task [ " + getTaskName() + " ]...Modifying " + soapProps.getAbsolutePath() + "...");
			// The file is rewritten only in this branch; the wsadmin update below runs in both
			// branches.
			FileServices.setContents(soapProps, contents);
		}
		
		//set the JVM Xmx
		setWsadminMemory();
	}
	
    /**
     * Updates the wsadmin script with the JVM max heap size
     * @throws FileNotFoundException
     * @throws IOException 
     */
    private void setWsadminMemory() throws  FileNotFoundException, IOException {
        // Xmx is read as a number of megabytes, so 1024 turns Xmx256m into Xmx1024m.
        String Xmx = this.getValueFromScope( "Xmx", "", true );
        
        if ( StringUtils.isNotBlank( Xmx ) ) {
            File wsadmin;
            
            if ( isWindows() ) {
                wsadmin = new File( getValueFromScope("installPath", "", false) + "/bin/wsadmin.bat" );
            } else {
                wsadmin = new File( getValueFromScope("installPath", "", false) + "/bin/wsadmin.sh" );
            }
            
            // A missing script throws RapidDeployException naming the path, after
            // soap.client.props may already have been written.
            if ( !wsadmin.exists() ) {
                throw new RapidDeployException( "Unable to update the java heap size of the wsadmin script to [" + Xmx + "].  The file [" + wsadmin.getAbsolutePath() + "] does not exist, please check the [installPath] value." );
            }
            String contents = FileServices.readFileAsString( wsadmin );
            getLog().info( "Task [ " + getTaskName() + " ]...Modifying " + wsadmin.getAbsolutePath() + "..." );
            
            // Only the literal Xmx256m is replaced, so a script with any other heap value is
            // written back unchanged.
            contents = contents.replaceAll("Xmx256m", "Xmx" + Xmx + "m");
            
            FileServices.setContents( wsadmin, contents );
        } else {
            getLog().info( "Value for setting [Xmx] has not been set, not updating the wsadmin script." );
        }
    }
}
