/*
 * Checks whether a JBoss server is up by running `jboss-cli` against the configured controller
 * host and port, using the stored username and password and a `read-attribute server-state`
 * command. `execute` picks between the two next states and log messages supplied to the
 * constructor, based on the boolean from `testJbossIsStarted`. Blank output, or a first
 * comma-separated value lacking "running", counts as stopped. A failure while running the CLI is
 * wrapped in a `RapidDeployException` instead of being treated as stopped.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestJBossIsStarted implements State {
	private final StateValues stateValues;
	private final State startedState;
	private final State stoppedState;
	private final String startedStateMessage;
	private final String stoppedStateMessage;
	private static final Log log = LogFactory.getLog(TestJBossIsStarted.class);
	
	public TestJBossIsStarted(StateValues stateValues, State startedState, State stoppedState, String startedStateMessage, String stoppedStateMessage){
		this.stateValues = stateValues;
		this.startedState = startedState;
		this.stoppedState = stoppedState;
		this.startedStateMessage = startedStateMessage;
		this.stoppedStateMessage = stoppedStateMessage;
	}
	
	@Override
	public State execute() {
		if(log.isDebugEnabled()){
			log.debug("\n\n******************************************\t START: TEST JBOSS RUNNING\t******************************************\n");
		}
		
		log.info("Testing if JBoss server on host '"+stateValues.getServerInfo().getHostAddress().getHostName()+":"+stateValues.getServerInfo().getPort()+"' is running....");
		
		State continuingState = null;
		if(testJbossIsStarted()){
			log.info(this.startedStateMessage);
			continuingState = this.startedState;
		}else{
			log.info(this.stoppedStateMessage);
			continuingState = this.stoppedState;
		}
		
		if(log.isDebugEnabled()){
			log.debug("\n\n******************************************\t END: TEST JBOSS RUNNING\t******************************************\n");
		}
		
		return continuingState;
	}
	
	/**
	 * Unlike `StartJBossServer`, each CLI option is a separate argument here rather than part of
	 * one shell string.
	 */
	private boolean testJbossIsStarted(){
		String startingDir = FilenameUtils.separatorsToUnix(stateValues.getServerInfo().getJbossHome().getAbsolutePath()+OsUtils.getFileSep()+"bin");
		String exitString = "Press any key to continue . . .";
		
		List<String> attrs = populateAttributes();
		
		ArrayList<String> commandExtension = new ArrayList<String>();

		// For example, host app1 and port 9990 give "--controller=app1:9990".
		List<String> scriptArgs = Arrays.asList(startingDir
				+FilenameUtils.separatorsToUnix(OsUtils.getFileSep())
				+"jboss-cli."+OsUtils.getScriptExtension(),
				"--controller="+stateValues.getServerInfo().getHostAddress().getHostName()+":"+stateValues.getServerInfo().getPort(),
				"--user="+stateValues.getServerInfo().getUsername(),
				"--password="+stateValues.getServerInfo().getPassword(),
				"--connect", populateCommands(attrs));
		
		if(!OsUtils.isWindows()){
			commandExtension.add(OsUtils.getUnixExecutablePath("nohup"));
		}else{
			// On Windows the `START /MIN /B` words come after the shell and its switch as separate
			// arguments, followed by the CLI arguments.
			commandExtension.addAll(Arrays.asList(OsUtils.getCommandShell(), OsUtils.getCommandShellSwitch(), "START", "/MIN", "/B"));
		}
		commandExtension.addAll(scriptArgs);
		
		if(log.isDebugEnabled()){
			log.debug("Running in directory: "+startingDir);
			log.debug("With a exit string of : "+exitString);
			// mask the password before logging the command line
			log.debug("Running Command and Args: "+StringUtils.replace(String.join(" ", scriptArgs), " --password="+stateValues.getServerInfo().getPassword(), " --password=****"));
		}
		
		try{
			String output = LocalScriptRunner.getInstance(log).run(commandExtension.toArray(new String[commandExtension.size()]), true, null, startingDir, exitString, 0);
			
			// Null or blank output means the CLI reported nothing, which is treated as stopped.
			if(!StringUtils.isNotBlank(output)){
				return false;
			}
			
			// `StringUtils.split` drops empty tokens, so non-blank output always yields at least
			// one entry and `get(0)` below is safe.
			String[] vals = StringUtils.split(output, ",");
			
			List<String> outputVals = new ArrayList<String>();
			
			for(String val:vals){
				if(StringUtils.isNotBlank(val)){
					outputVals.add(val.trim());
				}
			}
			
			// Only the first value is checked, by substring, so output such as "running" passes,
			// while a first value without that word fails.
			if(!outputVals.get(0).contains("running")){
				return false;
			}
			
		}catch(Exception e){
			// Errors from the runner propagate as exceptions, so callers see a failure rather than
			// a stopped state.
			if(e instanceof RapidDeployException){
				throw (RuntimeException)e;
			}
			log.error("Error starting JBoss Server due to error: " + e.getMessage(), e);
			throw new RapidDeployException(e);
		}
		
		return true;
	}
	
	private List<String> populateAttributes(){
		List<String> attrs = new ArrayList<String>();
		
		attrs.add("server-state");
		
		return attrs;
	}
	
	/**
	 * Joins the attributes into one option, e.g. ["x","y"] gives "--commands=read-attribute x,
	 * read-attribute y"; with the single attribute used here it is "--commands=read-attribute
	 * server-state".
	 */
	private String populateCommands(List<String> attrs){
		StringBuffer cmds = new StringBuffer("--commands=");
		
		for(int i=0;i< attrs.size();i++){
			cmds.append("read-attribute ").append(attrs.get(i));
			if(i != (attrs.size()-1)){
				cmds.append(", ");
			}
		}
		
		return cmds.toString();
	}
}
