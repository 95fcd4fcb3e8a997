/*
 * Checks that each group in a comma-separated list exists on a Unix or Linux host and stores a
 * per-group result string in the job parameters. runTask reads its parameters and asks the
 * OS-specific administerable about each group. Every progress line is logged and also collected in
 * an in-memory list, which a finally block appends to the optional log file. A missing group
 * throws only when getFailOnError is true; otherwise the run ends as a pass, with the failures
 * visible in the result string.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.binary.AbstractPlatformInstallerTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckGroupsExistTask extends AbstractPlatformInstallerTask{
    
    private final static Log log = LogFactory.getLog(CheckGroupsExistTask.class);
    
    /**
     * Only groups is added to the required parameters; logfile, refreshlogfile and
     * resultOutputParameter are not.
     */
    public CheckGroupsExistTask (){
        
        getRequiredTaskParams().add("groups");
    }

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        
        ArrayList<String> stringArray = new ArrayList<String>();
        
        String resultOutputParameter = this.getTaskParameterAsString("resultOutputParameter");
        systemsAdministerable = getOsSpecificAdministerable();
        
        String groups = this.getTaskParameterAsString("groups");
        String logFile = this.getTaskParameterAsString("logfile");
        // Boolean.valueOf gives false for null or any text other than true (ignoring case), so the
        // file is refreshed only when the parameter is explicitly true.
        Boolean refreshLogFile = Boolean.valueOf(this.getTaskParameterAsString("refreshlogfile"));
        File file = null;
        Boolean writeToLog = false;

        
        String startingLine = "    Task [ " + this.getTaskName() + " ]...Starting...groups: " + groups  + " , logfile: " + logFile + " , refreshlog: " + refreshLogFile;
        
        this.getLog().info(startingLine);
        // The leading blank lines set each run apart when several runs append to the same file.
        stringArray.add("\n\n" + getCurrentDateTime() + startingLine);
        
        if(logFile != null){
            
            writeToLog = true;
            file = new File(logFile);
            
            this.getLog().debug("A log file of: " + file.getAbsolutePath() + " has been defined.");
            // Deleting the file here means the append in the finally block starts a new file;
            // without refreshlogfile, this run's lines follow the earlier ones.
            if(refreshLogFile && file.exists()){

                this.getLog().info("Deleting existing log file: " + file.getAbsolutePath());

                file.delete();

            }
        }
        
        try{
            
            // The platform check sits inside the try, so its message and the catch's failure line
            // still reach the log file before the exception propagates.
            if((isWindows()) || (isMac())){

            String notWindowsMsg = getCurrentDateTime() + "    Task only valid on Unix/Linux Platforms";
                stringArray.add(notWindowsMsg);

                throw new Exception("Task only valid on Unix/Linux Platforms");
            }
            
            // All spaces are stripped before splitting, so "wheel, apps" becomes wheel and apps;
            // the trim below can then only remove other whitespace such as tabs.
            String[] groupArray = groups.replace( " ", "").split(",");
            
            StringBuilder resultBuilder = new StringBuilder();
            
            // Used to determine whether any errors happen during the analysis of the group/user
            
            Boolean groupCheckError = false;
            
            // Loop over groups:
            
            for(String group : groupArray){
             
                // Every earlier pass has appended text, so a comma goes before each entry except
                // the first.
                if(StringUtils.isNotBlank(resultBuilder.toString())){

                    resultBuilder.append(",");
                }
                group = group.trim();

                String initCheckForGroup = "    Task [ " + this.getTaskName() + " ]...Initiating Group Check for group          : " + group  + "...";
                
                this.getLog().info(initCheckForGroup);
                stringArray.add(getCurrentDateTime() + initCheckForGroup);                

                // Determine whether the group already exists                    

                Boolean groupExists = systemsAdministerable.groupExists(group);
                // A found group adds true, and a missing one adds its name followed by false, so
                // wheel present and apps missing gives "true,appsfalse".
                if(groupExists){

                    String groupExistsLog = "    Task [ " + this.getTaskName() + " ]...Group exists                              : PASS...... (group=" + group + ")";
                    
                    this.getLog().info(groupExistsLog);
                    stringArray.add(getCurrentDateTime() + groupExistsLog);
                    
                    resultBuilder.append(String.valueOf(true));
                                        
                }else{

                    String groupNotExistLog = "    Task [ " + this.getTaskName() + " ]...Group does not exist.                     : FAILURE... (group=" + group + ")";
                    
                    this.getLog().info(groupNotExistLog);
                    stringArray.add(getCurrentDateTime() + groupNotExistLog);
                    groupCheckError = true;
                    resultBuilder.append(group);
                    resultBuilder.append(String.valueOf(false));
                }
            }
            // With fail-on-error off, missing groups still lead to the pass line and to the result
            // being stored.
            if(groupCheckError && getFailOnError()) throw new Exception("One or more groups do not exist. [ " +this.getTaskName() + " ] - FAILURE...");
            
            String taskCompleteLine = "    Task [ " + this.getTaskName() + " ]...Complete - Overall PASS.";
            this.getLog().info(taskCompleteLine);
            stringArray.add(getCurrentDateTime() + taskCompleteLine);

            // The result reaches the job parameters only on this path; an exception thrown above
            // skips this put.
            this.getJobParams().put(resultOutputParameter, resultBuilder.toString());
        }catch(Exception e){
            
            this.getLog().info("    Task [ " + this.getTaskName() + " ]...Complete - Overall FAILURE.");        
            
            stringArray.add(getCurrentDateTime() + "    Task [ " + this.getTaskName() + " ]...One or more groups do not exist for other exceptions refer to the deployment log....FAILURE");          
            
            throw e;
        }finally{
            // Make sure the file gets written in any case.
            
            try{

                if(writeToLog){

                    FileServices.appendToFileFromStringArray(stringArray, file);        
                }
                
            }
            catch(Exception e){

                // A write failure is only logged, so it is not thrown in place of an exception
                // already propagating from the try.
                this.getLog().error(e.getMessage(), e);
            }
        }
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe; HH gives
     * a 24-hour clock.
     */
    private String getCurrentDateTime(){
        
        // Timestamp prefix for log file entries
        
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());        
    }

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// resultOutputParameter is left out of parameter replacement, and its value serves as the
		// key under which runTask stores the result string.
		return Arrays.asList("resultOutputParameter");
	}
}
