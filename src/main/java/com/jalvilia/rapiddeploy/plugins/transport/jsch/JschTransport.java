/*
 * Provides an SSH transport plugin whose settings object, set by one of the init methods, is read
 * by nearly every later operation. Remote commands, uploads, downloads, listings, deletes and file
 * stats each open their own SshExec per call, either through SshHelper or through a
 * connection-settings builder filled from those settings. Connection tests and server discovery go
 * through the discovery service created in the server and resource init variants. deployAgent and
 * deployJava copy agent jars, remoting files, the properties file and a Java runtime to the
 * target, and startAgent then builds a shell command that launches the agent there in the
 * background. Guard failures are reported as Message lists, while transfer failures are logged and
 * rethrown wrapped with the original as cause.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch;

import com.jcraft.jsch.SftpATTRS;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.file.FileInfo;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.discovery.SshDiscoveryService;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshConnectionSettings;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshHelper;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.job.DeploymentSshRunner;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.link.JschDirResourceLink;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.link.JschResourceLink;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

public class JschTransport
				extends AbstractTransportHandler<JschTransportDomain>
				implements IPluginFunction {

	/**
	 * Resolved once at class load from the local home directory; deployAgent uploads this file
	 * into the remote agent path, where startAgent's command line points the agent at the copy.
	 */
	private static final String RAPIDDEPLOY_PROPERTIES_FILE = OsUtils.getMvHome() + File.separator + "bin" + File.separator + "rapiddeploy.properties";
	
	private static final long serialVersionUID = 1913523021178686600L;
	
	private static final Log log = LogFactory.getLog(JschTransport.class);

	/**
	 * Read once from the property cache at class load and written into the agent command line by
	 * startAgent as the class java starts.
	 */
	public static final String MAIN_CLASS = PropertyCache.getProperty("deployment.class");

	/**
	 * Location of where the jars(s) for this deployment reside.
	 */
	public static final String DEPLOYMENT_LIB_FILES_DIR = RapidDeployFileServices.LIB_DIR_PROP;

	/**
	 * Location of where the extension jars(s) for this deployment reside.
	 */
	public static final String DEPLOYMENT_EXT_LIB_FILES_DIR = RapidDeployFileServices.EXT_LIB_DIR_PROP;

	/**
	 * Location of where the remoting files reside.
	 */
	public static final String REMOTING_FILES_DIR = PropertyCache.getProperty("remoting.files.directory");

	/**
	 * Filename of the remoting configuration xml.
	 */
	public static final String REMOTING_DEFINITION_FILENAME = PropertyCache.getProperty("remoting.definition.filename");

	/**
	 * Suffix handed to FileListFilter when collecting local jars for the remote classpath; the
	 * upload filters in deployAgent use separate glob patterns.
	 */
	private static final String FILTER_PATTERN = ".jar";

	/**
	 * Holds user, credentials, port, timeouts, retry policy and remote paths; it is null until an
	 * init method runs, so an init method must come before the other operations.
	 */
	private JschTransportDomain jschTransportDomain;
    
    /**
     * Created only by the server and resource init variants; testConnection and discoverServer
     * both go through it.
     */
    private SshDiscoveryService sshDiscoveryService;
    
	/**
	 * Does nothing; all state arrives through the init methods.
	 */
	public JschTransport() throws CommandInvocationException {}

	@Override
	public String getPluginName() {
		// Appends the version from getPluginVersion, giving "Ssh - Jsch Transport (v5.2.0)".
		return "Ssh - Jsch Transport (v" + getPluginVersion() + ")";
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.transport;
	}

	@Override
	public String getPluginVersion() {
		return "5.2.0";
	}

	@Override
	public void init(Server server) {
        // super.init returns the plugin-specific settings bound to this server, and the discovery
        // service is built from that same object.
        jschTransportDomain = super.init(server, JschTransportDomain.class);
        sshDiscoveryService = new SshDiscoveryService(jschTransportDomain);
	}

    @Override
    public void init(Resource resource) {
        jschTransportDomain = super.init(resource, JschTransportDomain.class);
        sshDiscoveryService = new SshDiscoveryService(jschTransportDomain);
    }

	@Override
	public JobCommand init(JobHandler<?> job) throws Exception {
        // Only deployment jobs get a runner; for any other job type the method returns null, so
        // callers must handle a missing command.
        if(job instanceof DeploymentJobHandler) {
            DeploymentJobHandler deploymentJobHandler = (DeploymentJobHandler)job;
            // Unlike the other two init variants, this one leaves sshDiscoveryService as an
            // earlier init set it.
            jschTransportDomain = super.init(deploymentJobHandler.getServer(), JschTransportDomain.class );
            return new DeploymentSshRunner(deploymentJobHandler, jschTransportDomain);
        }
        return null;
    }	

	@Override
	public String executeCommandOnTarget(String hostname, List<Message> messages, String command) 
				throws Exception {
		// SshHelper collects the command's output into a buffer; the same text is both added as an
		// INFO message to the caller's list and returned.
		StringBuffer response = SshHelper.secureExecute(new SshExec(), jschTransportDomain, hostname, command, null);
		messages.add(new Message(Severity.INFO, "Execute Command on ["+ hostname +"]", "The command completed with output: " + response + "."));
		return response.toString();
	}

	@Override
	public String executeCommandOnTarget(String hostname, List<Message> messages, String command, boolean jschChannelPty)
			throws Exception {
		// Same as the three-argument form, but the pty flag is passed through to SshHelper;
		// startAgent calls this form with false.
		StringBuffer response = SshHelper.secureExecute(new SshExec(), jschTransportDomain, hostname, command, null, jschChannelPty);
		messages.add(new Message(Severity.INFO, "Execute Command on ["+ hostname +"]", "The command completed with output: " + response + "."));
		return response.toString();
	}
	
	@Override
	public boolean canTestConnection() {
		return true;
	}
	
	@Override
    public List<Message> testConnection(String hostname) throws RapidDeployException {
		Message msg = null;
		List<Message> msgs = new ArrayList<Message>();
		try {
			// A blank hostname becomes a single ERROR message and the method returns without
			// contacting the host.
			if (StringUtils.isBlank(hostname)) {
				msg = new Message(Severity.ERROR, "Test Connection failed", "Server hostname is NOT set.");
				msgs.add(msg);
				return msgs;
			}
			// Any exception from the discovery service falls to the catch below and is turned into
			// ERROR messages instead of propagating.
			sshDiscoveryService.testConnection(hostname, getServer());						
			msg = new Message(Severity.INFO, "Test Connection on ["+ hostname +"].", "The test ran successfully.");
			msgs.add(msg);
		} catch (Exception e) {
			msg = new Message(Severity.ERROR, "Test connection failed on ["+ hostname +"].", e.getMessage());
        	msgs.add(msg);
        	// We will add the cause if it exists
        	if (e.getCause() != null) {
        		// getRootCauseMessage reports the innermost cause, so the second message can name
        		// a lower-level failure hidden by the outer exception's text.
        		msg = new Message(Severity.ERROR, "Test Connection failed on ["+ hostname +"].", "Cause: " + ExceptionUtils.getRootCauseMessage(e));
        		msgs.add(msg);
        	}
            log.error(e.getMessage(), e);
		}
		return msgs;
	}

	public boolean canStartAgent() {
		return true;
	}
	
	public List<Message> startAgent(String hostname) throws RapidDeployException {
		Message msg = null;
		List<Message> msgs = new ArrayList<Message>();
		
		StringBuffer deploymentCommand = new StringBuffer(); 
		// Stays empty for Windows; the Unix branch sets it to "&" so the final append sends the
		// nohup process to the background.
		String unixAmp = "";
		boolean isWindows = false;
		
		if (StringUtils.isBlank(hostname)) {
			msg = new Message(Severity.ERROR, "Start Agent aborted", "Server hostname is NOT set.");
			msgs.add(msg);
			return msgs;
		}
		
		// If the server or any of these three settings is missing, a single WARNING is returned
		// and no command is sent.
		if (getServer() == null ||
				jschTransportDomain.getRemoteAgentPath() == null ||
				jschTransportDomain.getConnectionTimeout() == null ||
				jschTransportDomain.getUsername() == null) {
			msg = new Message(Severity.WARNING, "Start Agent aborted on ["+ hostname +"]", "The server must exist and all Ssh parameters (including timeout) must be set.");
			msgs.add(msg);
			return msgs;
		}
		
		// Windows style is chosen only when the product equals the WINDOWS name, ignoring case; a
		// null product selects the Unix form.
		isWindows = (getServer().getProduct() != null) && getServer().getProduct().equalsIgnoreCase(OsType.WINDOWS.toString());

		// The configured path is converted to the target's separators before it is embedded in the
		// quoted cd and -D arguments; on Windows FileServices.removeLeadingSlashFromWindowsPath is
		// applied first.
		String remoteAgentPath = isWindows ? 	FilenameUtils.separatorsToWindows(FileServices.removeLeadingSlashFromWindowsPath(jschTransportDomain.getRemoteAgentPath())) : 
												FilenameUtils.separatorsToUnix(jschTransportDomain.getRemoteAgentPath());
		
		// Joins remoteAgentPath with file names inside the command, independent of File.separator,
		// which reflects the local machine rather than the target.
		String separator = isWindows ? "\\" : "/";

		try {
			if (isWindows) {
				if (log.isDebugEnabled()) {
					log.debug("Deployment is using Windows style.");
				}
				// cd /D also switches drive, so the agent directory may sit on a drive other than
				// the login one; each "&&" runs the next step only if the previous one succeeded.
				deploymentCommand.append("cd /D \"").append(remoteAgentPath).append("\" && ");
				if (CollectionUtils.isNotEmpty(getServer().getEnvironmentProperties())) {
					for (EnvironmentProperty prop : getServer().getEnvironmentProperties()) {
				    	// Each server environment property becomes a set statement ahead of the
				    	// java launch, so the started agent inherits it.
				    	deploymentCommand.append(" set ").append(prop.getKey()).append("=\"").append(prop.getValue()).append("\" && ");
				    }
				}
				// START /B launches java in the current console without waiting for it, so the SSH
				// command can return while the agent keeps running.
				deploymentCommand.append("START /MIN /B "); ;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Deployment is using Unix style.");
				}
				// We need to use nohup
				deploymentCommand.append("cd \"").append(remoteAgentPath).append("\";");
				if (CollectionUtils.isNotEmpty(getServer().getEnvironmentProperties())) {
					for (EnvironmentProperty prop : getServer().getEnvironmentProperties()) {
				    	// Unix counterpart of the Windows loop: the export statements run in the
				    	// same shell before nohup, so the agent process sees the variables.
				    	deploymentCommand.append(" export ").append(prop.getKey()).append("=\"").append(prop.getValue()).append("\";");
				    }
				}
				// nohup keeps the java process running after the SSH session that started it hangs
				// up, and together with the trailing "&" the shell does not wait for it.
				deploymentCommand.append(" /usr/bin/nohup"); ;
				// Start the deployment in background
				unixAmp = "&";
			}
			// getJava gives either a quoted path into the managed remote Java runtime or a bare
			// "java" found on the remote PATH.
			deploymentCommand.append(" ").append(getJava());
			// The classpath is built from local jar names rebased onto the remote agent path, so
			// it matches the target only after deployAgent has uploaded the same lib and ext lib
			// jars; a missing local directory throws and is reported as a start failure.
			deploymentCommand.append(" ").append("-classpath \"").append(getClasspathByArchitecture(getServer(), DEPLOYMENT_LIB_FILES_DIR, DEPLOYMENT_EXT_LIB_FILES_DIR, FILTER_PATTERN)).append("\"");
			// Fixed JVM sizing: 512 MB initial and 1024 MB maximum heap, a 512 MB young
			// generation, and a 100 MB metaspace size.
			deploymentCommand.append(" ").append("-Dcom.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize=true -Xms512m -Xmx1024m -XX:NewSize=512m -XX:MaxNewSize=512m -XX:MetaspaceSize=100m");
			// Provide java a path to write HPROF heapdump to in case of OutOfMemoryExceptions.
			deploymentCommand.append(" ").append("-XX:HeapDumpPath=\"").append(remoteAgentPath).append(separator).append("midvisionhd1.hprof\"");
			// Location of the rapiddeploy.properties file on the target
			deploymentCommand.append(" ").append("-Drapiddeploy.properties=\"").append(remoteAgentPath).append(separator).append("rapiddeploy.properties\"");
			// MV_HOME on the target is the remote agent path
			deploymentCommand.append(" ").append("-DMV_HOME=\"").append(remoteAgentPath).append("\"");
			// The --add-opens options are accepted only by Java 9 or later, so the java this
			// command runs on the target must be at least that version.
			deploymentCommand.append(" ").append("-Djava.net.preferIPv4Stack=true --add-opens java.base/jdk.internal.loader=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED");
			// The MAIN CLASS to startup the deployment process
			deploymentCommand.append(" ").append(MAIN_CLASS);
			// Location of the remoting xml configuration file
			deploymentCommand.append(" ").append("definition=\"").append(remoteAgentPath).append(separator).append(REMOTING_DEFINITION_FILENAME).append("\"");
			// Name of the remoting server
			deploymentCommand.append(" ").append("name=").append("jalvilia-remoting-server");
			// Specifies a log4j file.
			deploymentCommand.append(" ").append("log4j=\"").append(remoteAgentPath).append(separator).append("log4j.properties\"");
			// Redirect output to the rdAgent.log file
			deploymentCommand.append(" ").append("> ./rdAgent.log 2>&1");
			// Adds "&" on Unix or an empty string on Windows, after the output redirect to
			// rdAgent.log in the agent directory.
			deploymentCommand.append(" ").append(unixAmp);
			
			// Retrieve the transport implementation using the TransportHandlerFactory
			TransportHandlerFactory.getTransportImpl(getServer());

			if (log.isDebugEnabled()) {
				log.debug("Start Agent command: " + deploymentCommand);
			}

			// Runs without a pty and with a throwaway message list, so the only message returned
			// is the single one built here or in the catch.
			String response = executeCommandOnTarget(hostname, new ArrayList<Message>(), deploymentCommand.toString(), false);
			msg = new Message(Severity.INFO, "Start Agent on ["+ hostname +"].", "The start command completed with output: " + response + ".");
		} catch (Exception e) {
			log.error("Agent start failed", e);
			msg = new Message(Severity.ERROR, "Start Agent failed on ["+ hostname +"]", ExceptionUtils.getRootCauseMessage(e));
		}
		// Once past the guards, exactly one message is returned: INFO on success or ERROR with the
		// root-cause text.
		msgs.add(msg);
		return msgs;
	}

	public boolean canDeployBinaries() {
		return true;
	}
	
	public List<Message> deployAgent(String hostname) throws RapidDeployException  {
		Message msg = null;
		List<Message> msgs = new ArrayList<Message>();
		try {
            // Each guard returns a single ERROR message before any upload starts.
            if (StringUtils.isBlank(hostname)) {
    			msg = new Message(Severity.ERROR, "Deploy Java Binaries", "Server hostname is NOT set.");
    			msgs.add(msg);
    			return msgs;
            }
            if (jschTransportDomain == null) {
            	msg = new Message(Severity.ERROR, "Deploy Agent Binaries on ["+ hostname +"]", "Transport Domain object is NOT set.");
            	msgs.add(msg);
            	return msgs;
            }
            if (StringUtils.isBlank(jschTransportDomain.getRemoteAgentPath())) {
            	msg = new Message(Severity.ERROR, "Deploy Agent Binaries on ["+ hostname +"]", "Remote Agent Path is NOT set.");
            	msgs.add(msg);
            	return msgs;
            }
            // These existence checks run on the local machine, where the upload sources live; the
            // paths are constants resolved at class load.
            if (!new File(DEPLOYMENT_LIB_FILES_DIR).exists()) {
            	msg = new Message(Severity.ERROR, "Deploy Agent Binaries on ["+ hostname +"]", "Agent source path does not exist. ["+ DEPLOYMENT_LIB_FILES_DIR +"]");
            	msgs.add(msg);
            	return msgs;
            }
			if (!new File(DEPLOYMENT_EXT_LIB_FILES_DIR).exists()) {
				msg = new Message(Severity.ERROR, "Deploy Agent Binaries on ["+ hostname +"]", "Agent source path does not exist. ["+ DEPLOYMENT_EXT_LIB_FILES_DIR +"]");
				msgs.add(msg);
				return msgs;
			}
			File rapiddeployPropertiesFile = new File(RAPIDDEPLOY_PROPERTIES_FILE);
			if (!rapiddeployPropertiesFile.exists()) {
				msg = new Message(Severity.ERROR, "Deploy Agent Binaries on ["+ hostname +"]", "RapidDeploy properties file does not exist. ["+ RAPIDDEPLOY_PROPERTIES_FILE +"]");
				msgs.add(msg);
				return msgs;
			}
			if (!new File(REMOTING_FILES_DIR).exists()) {
            	msg = new Message(Severity.ERROR, "Deploy Agent Binaries on ["+ hostname +"]", "Agent source path does not exist. ["+ REMOTING_FILES_DIR +"]");
            	msgs.add(msg);
            	return msgs;
            }
	        // Flags passed: checkIdentical false, overwrite true, jars included and logs excluded.
	        // An ERROR stops the sequence; otherwise the list is cleared, so a fully successful
	        // run returns only the summary message at the end.
	        msgs.addAll(upload(hostname, DEPLOYMENT_LIB_FILES_DIR, jschTransportDomain.getRemoteAgentPath(), false, true, "**/*.jar", "**/*.log", null, null, false, null));
	        if (Message.hasAnyError(msgs)) {
	        	return msgs;
	        } else {
	        	msgs.clear();
	        }
			// Ext lib jars go to the same remote agent path as the main lib jars, matching the
			// classpath getClasspathByArchitecture builds from their file names.
			msgs.addAll(upload(hostname, DEPLOYMENT_EXT_LIB_FILES_DIR, jschTransportDomain.getRemoteAgentPath(), false, true, "**/*.jar", "**/*.log", null, null, false, null));
			if (Message.hasAnyError(msgs)) {
				return msgs;
			} else {
				msgs.clear();
			}
	        // Only the .xml and .properties remoting files are uploaded
	        msgs.addAll(upload(hostname, REMOTING_FILES_DIR, jschTransportDomain.getRemoteAgentPath(), false, true, "**/*.xml,**/*.properties", null, null, null, false, null));
	        if (Message.hasAnyError(msgs)) {
	        	return msgs;
	        } else {
	        	msgs.clear();
	        }
			// Uploads only the properties file, using its parent directory as the source and its
			// bare file name as the include pattern.
			msgs.addAll(upload(hostname, rapiddeployPropertiesFile.getParent(), jschTransportDomain.getRemoteAgentPath(), false, true, rapiddeployPropertiesFile.getName(), null, null, null, false, null));
			if (Message.hasAnyError(msgs)) {
				return msgs;
			} else {
				msgs.clear();
			}
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Guard failures come back as messages, but any exception from an upload is logged and
            // rethrown wrapped.
            throw new RapidDeployException(e.getMessage(), e);
        }
		msg = new Message(Severity.INFO, "Deploy Agent Binaries on ["+ hostname +"]", "Binaries deployment completed successfully.");
		msgs.add(msg);
		return msgs;
	}

	public List<Message> deployJava(String hostname) throws RapidDeployException  {
		Message msg = null;
		List<Message> msgs = new ArrayList<Message>();
		try {
            // Unlike deployAgent, a null server also yields this message, because the product
            // check below calls getServer().getProduct().
            if (getServer() == null || StringUtils.isBlank(hostname)) {
    			msg = new Message(Severity.ERROR, "Deploy Java Binaries", "Server hostname is NOT set.");
    			msgs.add(msg);
    			return msgs;
            }
            if (jschTransportDomain == null) {
            	msg = new Message(Severity.ERROR, "Deploy Java Binaries on ["+ hostname +"]", "Transport Domain object is NOT set.");
                msgs.add(msg);
            	return msgs;
            }
            if (StringUtils.isBlank(jschTransportDomain.getLocalJavaPath())) {
            	msg = new Message(Severity.ERROR, "Deploy Java Binaries on ["+ hostname +"]", "Local Java Path is NOT set.");
                msgs.add(msg);
            	return msgs;
            }
            if (StringUtils.isBlank(jschTransportDomain.getRemoteJavaPath())) {
            	msg = new Message(Severity.ERROR, "Deploy Java Binaries on ["+ hostname +"]", "Remote Java Path is NOT set.");
                msgs.add(msg);
            	return msgs;
            }
	        // Copies every file under the local Java path except .log files into the remote Java
	        // path, with no log file and no checkIdentical value.
	        SshHelper.secureDirUpload(new SshExec(), jschTransportDomain, hostname, jschTransportDomain.getLocalJavaPath(), jschTransportDomain.getRemoteJavaPath(), null, null, null, "**/*", "**/*.log");
            // chmod runs only when the product is known and is not Windows; a null product takes
            // the else branch, whereas startAgent treats a null product as Unix.
            if ((getServer().getProduct() != null) && !getServer().getProduct().equalsIgnoreCase(OsType.WINDOWS.toString())) {
                // If target is not Windows then change the file permissions to be +executable
                try {
	            	// Recursively gives the owner execute permission so the bin/java path used by
	            	// getJava can run; a failure only adds a WARNING, and the final INFO is still
	            	// added.
	            	SshHelper.secureExecute(new SshExec(), jschTransportDomain, hostname, "chmod -R u+x \"" + jschTransportDomain.getRemoteJavaPath() + "\"", null);
                } catch (Exception e) {
            	   log.error("Java files permission change failed", e);
                   msgs.add(new Message(Severity.WARNING, "Deploy Java Binaries on ["+ hostname +"]", "Java files permission change failed."));
                }
            } else {
                msgs.add(new Message(Severity.WARNING, "Deploy Java Binaries on ["+ hostname +"]", "File permissions are not changed on windows. Ensure permissions on the target are correct."));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
		msg = new Message(Severity.INFO, "Deploy Java Binaries on ["+ hostname +"]", "Binaries deployment completed successfully.");
		msgs.add(msg);
		return msgs;
	}
	
    public boolean supportsArchitecture(OsType osType) throws RapidDeployException {
        // Only OTHER is rejected; osType must not be null, because equals is called on it.
        if (osType.equals(OsType.OTHER)) {
            return false;
        }
		return true;
	}
    
	public List<Message> upload(String hostname, String sourcePath, String targetPath,
				boolean checkIdentical, boolean overwrite, String filesetIncludes, String filesetExcludes,
				String libraryIncludes, String libraryExcludes, boolean downloadBinaries, File logFile) 
								throws Exception {
		Message msg = null;
		List<Message> msgs = new ArrayList<Message>();
		try {
			// Blank inputs are reported as single ERROR messages; past these checks, any failure
			// of the transfer is thrown rather than reported.
			if (StringUtils.isBlank(hostname)) {
    			msg = new Message(Severity.ERROR, "Upload Binaries", "Server hostname is NOT set.");
    			msgs.add(msg);
    			return msgs;
			}
			if (StringUtils.isBlank(sourcePath)) {
    			msg = new Message(Severity.ERROR, "Upload Binaries on ["+ hostname +"]", "Source path is NOT set.");
    			msgs.add(msg);
    			return msgs;
			}
			if (StringUtils.isBlank(targetPath)) {
    			msg = new Message(Severity.ERROR, "Upload Binaries on ["+ hostname +"]", "Target path is NOT set.");
    			msgs.add(msg);
    			return msgs;
			}
			SshHelper.secureDirUpload(new SshExec(), jschTransportDomain, hostname, sourcePath, targetPath, logFile, null, checkIdentical, filesetIncludes, filesetExcludes);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
		msg = new Message(Severity.INFO, "Upload Binaries on ["+ hostname +"]", "Upload completed successfully.");
		msgs.add(msg);
		return msgs;
	}

	public void download(String hostname, String sourcePath, String targetPath, boolean checkIdentical, boolean overwrite, String filesetIncludes, String filesetExcludes, File logFile) throws Exception {
		log.debug("download via Jsch");
		// Mirror of upload, with the remote host as source and a local target; there are no guards
		// or messages, so failures surface only as exceptions.
		SshHelper.secureDirDownload(new SshExec(), jschTransportDomain, hostname, sourcePath, targetPath, null, null, checkIdentical, filesetIncludes, filesetExcludes);
	}

    public void discoverServer(String hostname) throws RapidDeployException {
    	// Relies on the discovery service created by init(Server) or init(Resource).
    	sshDiscoveryService.discoverSinglePysicalServer(hostname, getServer());
    }

	@Override
	public List<InvokerLocator> getAllLocators() {
		if (log.isDebugEnabled()) {
			log.debug("getAllLocators for : " + this.getClass().getName());
		}
		// This transport supplies no locators, and callers receive null rather than an empty list.
		return null;
	}
	
	/*
	 * BEGIN PRIVATE METHODS
	 */
	
	/**
	 * Method will retrieve all files in the directory that match the filter pattern
	 * @param directory to retrieve the files from
	 * @param filterPattern to use to match file names (.jar)
	 * @return an array of File objects that match the filter pattern
	 * @throws CommandInvocationException if the directory cannot be found
	 */
	private File[] getAllClasspathJars(String directory, String filterPattern) throws CommandInvocationException {
		File dir = new File(directory);
		// A missing path and a plain file both raise CommandInvocationException, which startAgent
		// turns into an ERROR message.
		if (!dir.isDirectory()) {
			throw new CommandInvocationException("Deployment jar files directory: " + directory + " does not exist.");
		}
		// The files come back in the order FileServices lists them, and that order becomes the
		// classpath order.
		return FileServices.listFilesAsArray(dir, new FileListFilter(filterPattern), false);
	}
	
	/**
	 * Builds the classpath of the agent jars under the remote agent path of the server
	 * 
	 * @param server to be used to retrieve the classpath for
	 * @return a string containing the classpath joined with the path separator of the target platform
	 * @throws CommandInvocationException if a lib directory cannot be found
	 */
	private String getClasspathByArchitecture(Server server, String libPath, String extLibPath, String fileterPattern) throws CommandInvocationException {
		List<String> jarFilePaths = new ArrayList<String>();
		// Path style and separator follow the server product, not the local OS; a null product
		// compares unequal and selects Unix style.
		boolean isWin = OsType.WINDOWS.toString().equalsIgnoreCase(server.getProduct());
		for (File file : getAllClasspathJars(libPath,fileterPattern)) {
			// Only the file name is kept from each local jar; it is appended to the remote agent
			// path and converted to the target style, so agent path /opt/agent and jar a.jar give
			// /opt/agent/a.jar.
			jarFilePaths.add(FileServices.separatorsToFileSystem(isWin, jschTransportDomain.getRemoteAgentPath() + File.separator + file.getName()));
		}
		for (File file : getAllClasspathJars(extLibPath,fileterPattern)) {
			jarFilePaths.add(FileServices.separatorsToFileSystem(isWin, jschTransportDomain.getRemoteAgentPath() + File.separator + file.getName()));
		}
		// Now join the files into a single string
		if (isWin) {
			// Windows classpaths use ";" and Unix ones ":", so jars a.jar and b.jar under
			// /opt/agent join as "/opt/agent/a.jar:/opt/agent/b.jar".
			return StringUtils.join(jarFilePaths, isWin ? ";" : ":");
		}
		return StringUtils.join(jarFilePaths, ":");	
	}
	
	/**
	 * Method to retrieve the Java executable of the destination machine
	 * @return The java executable of the destination machine
	 */
	private String getJava() {
		if (jschTransportDomain != null) {
	        // Needs both the manageJava flag and a non-blank remote Java path; BooleanUtils.isTrue
	        // treats a null flag as false. The path is joined with "/bin/java" and quoted,
	        // whatever the target OS.
	        if ((BooleanUtils.isTrue(jschTransportDomain.isManageJava())) && StringUtils.isNotBlank(jschTransportDomain.getRemoteJavaPath())) {
	            return "\"" + jschTransportDomain.getRemoteJavaPath() + "/bin/java\"";
	        }
		}
        return "java";
	}
	
	@Override
	public List<Message> validate() {
		// Each confirmation is checked only when its first field is non-blank, so a blank password
		// with any confirm value adds no message.
		List<Message> messages = super.validate();
		if (!StringUtils.isBlank(jschTransportDomain.getPassword()) &&
				!jschTransportDomain.getPassword().equals(jschTransportDomain.getConfirmPassword())) {
			messages.add(new Message(Severity.ERROR, "Passwords do not match!", "Please check the passwords entered."));
		}
		if (!StringUtils.isBlank(jschTransportDomain.getSshKeyFilePassphrase()) &&
				!jschTransportDomain.getSshKeyFilePassphrase().equals(jschTransportDomain.getConfirmSshKeyFilePassphrase())) {
			messages.add(new Message(Severity.ERROR, "Passphrases do not match!", "Please check the passphrases entered."));
		}
		return messages;
	}
	
	/**
	 * Provide mapping criteria that can be used to map to the agent
	 * 
	 * @return the mapping criteria defined by this plugin
	 */
	@Override
	public Map<String, String> mappingCriteria() {
        // Uses fixed keys USERNAME, PASSWORD and PORT, with the port rendered through
        // String.valueOf.
        Map<String, String> mappings = new HashMap<String, String>();
        mappings.put("USERNAME", jschTransportDomain.getUsername());
        mappings.put("PASSWORD", jschTransportDomain.getPassword());
        mappings.put("PORT", String.valueOf(jschTransportDomain.getPort()));
		return mappings;
	}
	
	public String getRemoteJavaPath() {
		return jschTransportDomain.getRemoteJavaPath();
	}
	
	public boolean canSetEnvironmentVariables() {
		return true;
    }

	/**
	 * Does nothing, since the class holds no open connection between calls; each operation creates
	 * its own SshExec.
	 */
	public void destroy() {};

    @Override
    public String getIconResourceName() {
        return "image/ssh_64.png";
    }

    @Override
    public String getThumbnailResourceName() {
        return "image/ssh_24.png";
    }

	@Override
	public TransportCredentials getTransportCredentials() {
		// Returns null before init; otherwise bundles user, password, key file path and
		// passphrase.
		if (jschTransportDomain != null) {
			return new TransportCredentials(
					jschTransportDomain.getUsername(), 
					jschTransportDomain.getPassword(), 
					jschTransportDomain.getSshKeyFilePath(),
					jschTransportDomain.getSshKeyFilePassphrase());
		}
		return null;
	}
	
	/**
	 * Retrieve files matching specific file filters on the remote host provided.
	 */
	@Override
    public List<String> listFiles(String hostname, String directoryPath, String fileNamePattern) throws RapidDeployException {
		if (log.isDebugEnabled()) {
			log.debug("listFiles");
		}
		List<String> remoteFiles = new ArrayList<String>();
		try {
            SshExec sshExec = new SshExec();
            // The ls-based listing is returned as one text buffer, built from the individual
            // credential and connection values rather than a settings object.
            StringBuffer buffer = sshExec.doLsViaSshExec(jschTransportDomain.getUsername(), jschTransportDomain.getPassword(), jschTransportDomain.getSshKeyFilePassphrase(), jschTransportDomain.getSshKeyFilePath(), null, hostname, jschTransportDomain.getPort(), jschTransportDomain.getConnectionTimeout(), directoryPath, fileNamePattern);
            if (log.isDebugEnabled()) {
            	log.debug("Found: " + buffer);
            }
            // Splits on runs of whitespace; each non-blank token is reduced to its last path
            // segment with File.getName, so "/tmp/a.log" becomes "a.log".
            String files[] = buffer.toString().split("\\s+");
            if (log.isDebugEnabled()) {
            	log.debug("Found: " + files.length + " files. Match listed files to pattern.");
            }
            // An empty buffer still splits into one empty token, which the blank check drops, so
            // the result is an empty list.
            if (!ArrayUtils.isEmpty(files)) {
            	for (String strfile : files) {
            		if (StringUtils.isNotBlank(strfile)) {
            			File file = new File(strfile);
            			remoteFiles.add(file.getName());
            		}
            	}
            }
			return remoteFiles;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieve files matching specific file filters on the remote host provided.
	 */
	@Override
    public List<String> listFiles(String hostname, String directoryPath, String filesetIncludes, String filesetExcludes) 
    		throws RapidDeployException {
		if (log.isDebugEnabled()) {
			log.debug("listFiles");
		}
		try {
			// Unlike downloadFile and uploadFile, this builder also sets the retry policy, so the
			// listing retries failed connections when that is configured.
			SshConnectionSettings sshConnectionSettings = new SshConnectionSettings.SshConnectionSettingsBuilder()
					.username(jschTransportDomain.getUsername()).password(jschTransportDomain.getPassword())
					.passphrase(jschTransportDomain.getSshKeyFilePassphrase()).identityfile(jschTransportDomain.getSshKeyFilePath()).knownhosts(null)
					.host(hostname).port(jschTransportDomain.getPort()).timeout(jschTransportDomain.getConnectionTimeout()) 
					.retryFailedConnection(jschTransportDomain.isRetrySshConnection()).numberOfRetries(jschTransportDomain.getRetriesNumber())
					.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries()).build();

			// The remote listing is filtered locally by the include and exclude patterns through
			// FileServices.matchFiles.
			return FileServices.matchFiles(new SshExec().listFiles(sshConnectionSettings, directoryPath, true), filesetIncludes, filesetExcludes);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
	}
	
	@Override
    public void downloadFile(String hostname, String sourceFile, String targetFile) throws RapidDeployException {
		try {
			SshConnectionSettings sshConnectionSettings = new SshConnectionSettings.SshConnectionSettingsBuilder()
					.username(jschTransportDomain.getUsername()).password(jschTransportDomain.getPassword())
					.passphrase(jschTransportDomain.getSshKeyFilePassphrase()).identityfile(jschTransportDomain.getSshKeyFilePath()).knownhosts(null)
					.host(hostname).port(jschTransportDomain.getPort()).timeout(jschTransportDomain.getConnectionTimeout()) 
					.build();
			
            // Both paths are converted to forward slashes, and the size-check and
            // wait-for-download flags come from the settings; this connection sets no retry
            // options.
            new SshExec().scpGet(null, sshConnectionSettings, FilenameUtils.separatorsToUnix(sourceFile), FilenameUtils.separatorsToUnix(targetFile), jschTransportDomain.isCheckDownloadSize(),
					jschTransportDomain.isWaitForDownload());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
		return;
	}
	
	@Override
    public void uploadFile(String hostname, String sourceFile, String targetFile) throws RapidDeployException {
		try {
			SshConnectionSettings sshConnectionSettings = new SshConnectionSettings.SshConnectionSettingsBuilder()
					.username(jschTransportDomain.getUsername()).password(jschTransportDomain.getPassword())
					.passphrase(jschTransportDomain.getSshKeyFilePassphrase()).identityfile(jschTransportDomain.getSshKeyFilePath()).knownhosts(null)
					.host(hostname).port(jschTransportDomain.getPort()).timeout(jschTransportDomain.getConnectionTimeout()) 
					.build();
			
            // Sends a single file by scp with forward-slash paths, and this connection sets no
            // retry options.
            new SshExec().scp(null, sshConnectionSettings, FilenameUtils.separatorsToUnix(sourceFile), FilenameUtils.separatorsToUnix(targetFile));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
		return;
	}

	@Override
    public void deleteFile(String hostname, String remoteFile) throws RapidDeployException {
		try {
			StringBuffer deleteCommand = new StringBuffer();
			// Windows form only with a non-null server whose product is WINDOWS; del /F also
			// removes read-only files, and rm -f does not complain about a missing file.
			if (getServer() != null && getServer().getProduct() != null && getServer().getProduct().equalsIgnoreCase(OsType.WINDOWS.toString())) {
				deleteCommand.append("del /F \"").append(FilenameUtils.separatorsToWindows(remoteFile)).append("\""); 
			} else {
				deleteCommand.append("rm -f \"").append(FilenameUtils.separatorsToUnix(remoteFile)).append("\""); 
			}
			// The output is only logged, so a failed delete is noticed only if SshHelper throws.
			StringBuffer response = SshHelper.secureExecute(new SshExec(), jschTransportDomain, hostname, deleteCommand.toString(), null);
			if (log.isDebugEnabled()) {
				log.debug("The command completed with output: " + response);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
		return;
	}
    
	/**
	 * Method to retrieve the remote agent path
	 * @return The remote agent path where the agent is deployed.
	 */
    public String getRemoteAgentPath() {
		// Returns null before any init instead of throwing.
		return (jschTransportDomain != null) ? jschTransportDomain.getRemoteAgentPath() : null;
    }
	
	@Override
	public IResourceLink createFileResourceLink(String hostname, String sourceFile) throws RapidDeployException {
		// The link receives the shared settings object, so it connects with the same credentials
		// as this transport.
		return new JschResourceLink(hostname, sourceFile, jschTransportDomain);
	}

	@Override
	public IResourceLink createDirResourceLink(String hostname,	String sourcePath, String filesetIncludes, String filesetExcludes) throws RapidDeployException {
		// Same as the file link, carrying the include and exclude patterns for the directory.
		return new JschDirResourceLink(hostname, sourcePath, filesetIncludes, filesetExcludes, jschTransportDomain);
	}

	@Override
	public FileInfo retrieveFileInformation(String hostname, String targetPath, boolean fetchSize, boolean fetchLastModified, boolean fetchChecksum) throws RapidDeployException {
		try {
			SshConnectionSettings sshConnectionSettings = new SshConnectionSettings.SshConnectionSettingsBuilder()
					.username(jschTransportDomain.getUsername()).password(jschTransportDomain.getPassword())
					.passphrase(jschTransportDomain.getSshKeyFilePassphrase()).identityfile(jschTransportDomain.getSshKeyFilePath()).knownhosts(null)
					.host(hostname).port(jschTransportDomain.getPort()).timeout(jschTransportDomain.getConnectionTimeout()) 
					.retryFailedConnection(jschTransportDomain.isRetrySshConnection()).numberOfRetries(jschTransportDomain.getRetriesNumber())
					.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries()).build();
		
			// The path is normalised to forward slashes for both the FileInfo and the stat call,
			// and only the fields requested below are filled.
			FileInfo fileInfo = new FileInfo(FilenameUtils.separatorsToUnix(targetPath));

			SshExec sshExec = new SshExec();
			SftpATTRS statData = sshExec.doStat(sshConnectionSettings, FilenameUtils.separatorsToUnix(targetPath));

			// A null stat result means the file is absent, and the FileInfo is returned without
			// setExist(true) or any other field set.
			if (statData != null) {
				fileInfo.setExist(true);
				if (fetchSize) {
					fileInfo.setSize(statData.getSize());
				}
				if (fetchLastModified) {
					// SFTP mtime is in seconds since the epoch; multiplying by 1000L widens to
					// long before the product, so 1700000000 seconds becomes 1700000000000 ms
					// without overflowing int.
					fileInfo.setLastChanged(new Date(statData.getMTime() * 1000L));
				}
				if (fetchChecksum) {
					// The checksum comes from a further call on the same SshExec, made only when
					// requested.
					fileInfo.setCheckSum(sshExec.doMd5ChecksumViaSshExec(sshConnectionSettings, FilenameUtils.separatorsToUnix(targetPath)));
				}
			}
			return fileInfo;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

}
