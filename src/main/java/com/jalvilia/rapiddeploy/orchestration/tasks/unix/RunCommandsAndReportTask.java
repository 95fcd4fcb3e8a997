/*
 * Runs a comma-separated list of commands one after another through the platform helper from the
 * superclass and builds a timestamped report. Each command's output is logged and added to an
 * in-memory list of lines. When a logfile parameter is given, that list is appended to the file in
 * the finally block, so the report is written whether the run passes or fails.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.binary.AbstractPlatformInstallerTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunCommandsAndReportTask extends AbstractPlatformInstallerTask 
{
	private static final Log log = LogFactory.getLog(RunCommandsAndReportTask.class);
	
	public RunCommandsAndReportTask() {
		this.getRequiredTaskParams().add("commands");
	}	
	
	@Override
	protected Log getLog() {
		return log;
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		ArrayList<String> stringArray = new ArrayList<String>();
		// Sets the inherited systemsAdministerable field that runs each command; it must be
		// assigned before the loop.
		systemsAdministerable = getOsSpecificAdministerable();
		
		String commands = getTaskParameterAsString("commands");		
		String logFile = getTaskParameterAsString("logfile");
		// This is false unless the value is "true". When true and a logfile is set, an existing
		// file is deleted before this run's lines are appended.
		Boolean refreshLogFile = Boolean.valueOf(this.getTaskParameterAsString("refreshlogfile"));
		
		File file = null;
		Boolean writeToLog = false;
		
		String startingLine = "    Task [ " + this.getTaskName()+" ]...Starting...commands being run: "+commands+" , logfile: "+logFile+" , refreshlog: "+refreshLogFile;
		this.getLog().info(startingLine);	
		// The leading blank lines separate this run from earlier runs appended to the same file.
		stringArray.add("\n\n"+getCurrentDateTime()+startingLine);
		if(logFile!=null) {
			writeToLog = true;
			file = new File(logFile);
			this.getLog().debug("A log file of: "+file.getAbsolutePath()+" has been defined.");
			if(refreshLogFile && file.exists()) {			
				this.getLog().info("Deleting existing log file: "+file.getAbsolutePath());
				file.delete();			
			}
		}

		try 
		{		
			// The Windows check sits inside the try, so its failure line also reaches the report
			// file.
			if(isWindows()) {				
				stringArray.add(getCurrentDateTime()+"    Task only valid on Unix/Linux Platforms");
				throw new Exception("Task only valid on Unix/Linux Platforms");
			}
					
			// split drops trailing empty pieces and each piece is trimmed, so "ls , df -h" runs
			// "ls" and then "df -h".
			String[] commandsArray = commands.split(",");
			
			for (String command : commandsArray) {
								
				command = command.trim();
				// A command that throws ends the loop, and the commands after it are not run.
				String commandOutPut = systemsAdministerable.runCommand(command, false);
				String CommandOutputLog = "    Task [ " + this.getTaskName()+" ]...Command Running                        : COMMAND RUNNING... (command="+command+")\n"+commandOutPut;				
				getLog().info(CommandOutputLog);	
				stringArray.add(getCurrentDateTime()+CommandOutputLog);
			}
			
			String taskCompleteLine = "    Task [ " + this.getTaskName()+" ]...Complete - Overall PASS.";
			getLog().info(taskCompleteLine);		
			stringArray.add(getCurrentDateTime()+taskCompleteLine);
		} catch (Exception e) {

			getLog().info("    Task [ " + this.getTaskName()+" ]...Complete - Overall FAILURE.");			
			stringArray.add(getCurrentDateTime()+"    Task [ " + this.getTaskName()+" ]...One or more commands run have caused an exceptions (refer to the deployment log)....FAILURE");			
			// The exception is rethrown after the failure line is recorded, so the caller still
			// sees the error.
			throw e;
		}finally{
			try {
				if(writeToLog) {		
					// Errors while writing the report are only logged, so they never replace an
					// exception thrown by the commands.
					FileServices.appendToFileFromStringArray(stringArray,file);
				}
			} catch (Exception e) {
				getLog().error(e.getMessage(), e);
			}	
		}
		
		
		
	}	
	
	/**
	 * A new SimpleDateFormat is made on each call because instances of that class are not designed
	 * for concurrent use. The result shows year/month/day followed by the 24-hour time.
	 */
	private String getCurrentDateTime(){
		 DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		 Calendar cal = Calendar.getInstance();
		 return dateFormat.format(cal.getTime());
	}
}
