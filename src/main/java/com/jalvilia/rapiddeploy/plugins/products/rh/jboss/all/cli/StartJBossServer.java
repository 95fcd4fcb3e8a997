/*
 * Starts a JBoss server by building a shell command that runs the `standalone` or `domain` startup
 * script from the server's `bin` directory. The script gets system properties taken from the
 * shared `StateValues` server info, and the command is handed to `LocalScriptRunner` with the
 * configured exit string. Output containing that exit string followed by "(with errors)" becomes a
 * `RapidDeployException`, and any other failure during the run is wrapped in one. On success
 * `execute` returns null, so this state offers no follow-on state.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartJBossServer implements State {
	private final StateValues stateValues;
	private static final Log log = LogFactory.getLog(StartJBossServer.class);
	
	public StartJBossServer(StateValues stateValues){
		this.stateValues = stateValues;
	}

	@SuppressWarnings("deprecation")
	@Override
	public State execute() {
		if(log.isDebugEnabled()){
			log.debug("\n\n******************************************\t START: STARTING JBOSS \t******************************************\n");
		}
		
		log.info("About to start the server on host '"+stateValues.getServerInfo().getHostAddress().getHostName()+":"+stateValues.getServerInfo().getPort()+"'....");
		
		// The `bin` path is normalised to forward slashes because it serves both as the working
		// directory and as the prefix of the script path.
		String startingDir = FilenameUtils.separatorsToUnix(stateValues.getServerInfo().getJbossHome().getAbsolutePath()+OsUtils.getFileSep()+"bin");
		
		ArrayList<String> commandExtension = new ArrayList<String>();
		commandExtension.add(OsUtils.getCommandShell());
		commandExtension.add(OsUtils.getCommandShellSwitch());

		// `cmd` ends in a dot and the extension from `OsUtils` is appended straight after it, so a
		// management server runs `bin/domain.<ext>` and any other runs `bin/standalone.<ext>`.
		String cmd = (stateValues.getServerInfo().isManagement())?"domain.":"standalone.";
		String exitString = stateValues.getServerInfo().getExitString();
		StringBuffer scriptArgs = new StringBuffer(startingDir)
				.append(FilenameUtils.separatorsToUnix(OsUtils.getFileSep()))
				.append(cmd)
				.append(OsUtils.getScriptExtension());
		
		// A null or zero offset adds nothing; for example, offset 100 appends "
		// -Djboss.socket.binding.port-offset=100".
		if(stateValues.getServerInfo().getPortOffset() != null && stateValues.getServerInfo().getPortOffset().intValue() >0 ){
			scriptArgs.append(" -Djboss.socket.binding.port-offset="+stateValues.getServerInfo().getPortOffset().toString());
		}
		
		scriptArgs.append(" -Djboss.home.dir="+stateValues.getServerInfo().getJbossHome().getAbsolutePath());
		scriptArgs.append(" -Djboss.server.base.dir="+stateValues.getServerInfo().getServerBaseDir().getAbsolutePath());
		// The boot log and logging configuration paths hang off the server base dir; a base of
		// /opt/srv on a slash-separated OS gives /opt/srv/log/boot.log and
		// file:/opt/srv/configuration/logging.properties.
		scriptArgs.append(" -Dorg.jboss.boot.log.file="+stateValues.getServerInfo().getServerBaseDir().getAbsolutePath()+OsUtils.getFileSep()+"log"+OsUtils.getFileSep()+"boot.log");
		scriptArgs.append(" -Dlogging.configuration=file:"+stateValues.getServerInfo().getServerBaseDir().getAbsolutePath()+OsUtils.getFileSep()+"configuration"+OsUtils.getFileSep()+"logging.properties");
		scriptArgs.append(" -Djboss.modules.dir="+stateValues.getServerInfo().getModulesDir().getAbsolutePath());
		scriptArgs.append(" -Djboss.bundles.dir="+stateValues.getServerInfo().getBundlesDir().getAbsolutePath());
		
		
		// Each address property is appended only when non-blank, so empty settings leave the
		// option off the command line entirely.
		if(StringUtils.isNotBlank(stateValues.getServerInfo().getManagementBindAddress())){
			scriptArgs.append(" -Djboss.bind.address.management="+stateValues.getServerInfo().getManagementBindAddress());
		}
		
		if(StringUtils.isNotBlank(stateValues.getServerInfo().getBindAddress())){
			scriptArgs.append(" -Djboss.bind.address="+stateValues.getServerInfo().getBindAddress());
		}
		
		if(StringUtils.isNotBlank(stateValues.getServerInfo().getBindAddressUnsecured())){
			scriptArgs.append(" -Djboss.bind.address.unsecure="+stateValues.getServerInfo().getBindAddressUnsecured());
		}
		
		if(StringUtils.isNotBlank(stateValues.getServerInfo().getDefaultMulticastAddress())){
			scriptArgs.append(" -Djboss.default.multicast.address="+stateValues.getServerInfo().getDefaultMulticastAddress());
		}
		
		if(StringUtils.isNotBlank(stateValues.getServerInfo().getMessagingGroupAddress())){
			scriptArgs.append(" -Djboss.messaging.group.address="+stateValues.getServerInfo().getMessagingGroupAddress());
		}
		
		// Unlike the port offset, the messaging port is only null-checked, so a value of 0 is
		// still passed through.
		if(stateValues.getServerInfo().getMessagingGroupPort() != null){
			scriptArgs.append(" -Djboss.messaging.group.port="+stateValues.getServerInfo().getMessagingGroupPort());
		}
		
		// Either way the whole script line becomes one argument after the shell switch. Off
		// Windows it is prefixed with `nohup`; on Windows it is wrapped in a quoted `START /MIN
		// /B` so `cmd` launches it without opening a new window.
		if(!OsUtils.isWindows()){
			commandExtension.add(OsUtils.getUnixExecutablePath("nohup")+" "+scriptArgs);
		}else{
			commandExtension.add("\"START /MIN /B "+scriptArgs+"\"");
		}
		
		if(log.isDebugEnabled()){
			log.debug("Running in directory: "+startingDir);
			log.debug("With a exit string of : "+exitString);
			log.debug("Running Command and Args: "+scriptArgs);
		}
		
		try{
			// The array is shell, switch and the single combined command string, run with the
			// `bin` directory as working directory and watched for the exit string.
			String output = LocalScriptRunner.getInstance(log).run(commandExtension.toArray(new String[commandExtension.size()]), true, null, startingDir, exitString);
			// The error marker is the exit string immediately followed by "(with errors)", with no
			// space between them.
			if (output.contains(exitString+"(with errors)")){
				log.error("JBoss erver on host '"+stateValues.getServerInfo().getHostAddress().getHostName()+":"+stateValues.getServerInfo().getPort()+"' started with errors.");
				throw new RapidDeployException("JBoss erver on host '"+stateValues.getServerInfo().getHostAddress().getHostName()+":"+stateValues.getServerInfo().getPort()+"' started with errors.");
			}
			
			log.info("The server on host '"+stateValues.getServerInfo().getHostAddress().getHostName()+":"+stateValues.getServerInfo().getPort()+"' is now started.");
			
		}catch(Exception e){
			// A `RapidDeployException` raised just above is rethrown as is, so it is not wrapped a
			// second time; the cast holds because that exception is unchecked.
			if(e instanceof RapidDeployException){
				throw (RuntimeException)e;
			}
			log.error("Error starting JBoss Server due to error: " + e.getMessage(), e);
			throw new RapidDeployException(e);
		}finally{
			if(log.isDebugEnabled()){
				log.debug("\n\n******************************************\t END: STARTING JBOSS \t******************************************\n");
			}
		}
		
		return null;
	}

}
