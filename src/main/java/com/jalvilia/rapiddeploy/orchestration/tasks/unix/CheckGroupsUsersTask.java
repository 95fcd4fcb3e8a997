/*
 * Checks on a Unix or Linux host that each listed group exists and that each listed user belongs
 * to it. With checktype ContainUserListOnly, it also checks that the group has no member outside
 * the list. runTask looks up each group through the OS-specific administerable and compares the
 * group's members with the user list. It builds one result line per group and stores the result in
 * the job parameters. Progress lines are collected in memory and appended to an optional log file
 * in a finally block. A missing group, a missing member or an unauthorised member throws only when
 * getFailOnError is true.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckGroupsUsersTask extends AbstractPlatformInstallerTask{
    
    private final static Log log = LogFactory.getLog(CheckGroupsUsersTask.class);
        
    @Override
    protected Log getLog() {
        return log;
    }
    
    /**
     * Both groups and users are required; checktype, logfile, refreshlogfile and
     * resultOutputParameter are not added.
     */
    public CheckGroupsUsersTask (){
        
        getRequiredTaskParams().add("groups");
        getRequiredTaskParams().add("users");
    }    

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        
        ArrayList<String> stringArray = new ArrayList<String>();
        
        systemsAdministerable = getOsSpecificAdministerable();        

        String groups = this.getTaskParameterAsString("groups");
        String users = this.getTaskParameterAsString("users");
        // Any checktype other than ContainUserListOnly, including null, runs only the check that
        // listed users belong to the group.
        String checktype = this.getTaskParameterAsString("checktype");
        String logFile = this.getTaskParameterAsString("logfile");
        String resultOutputParameter = this.getTaskParameterAsString("resultOutputParameter");
        // Boolean.valueOf gives false for null or any text other than true, so the log file is
        // deleted only when this parameter is explicitly true.
        Boolean refreshLogFile = Boolean.valueOf(this.getTaskParameterAsString("refreshlogfile"));
        File file = null;
        Boolean writeToLog = false;
        
        String startingLine = "    Task [ " + this.getTaskName() + " ]...Starting...groups: " + groups + " users: " + users + " , logfile: " + logFile + " , refreshlog: " + refreshLogFile;
        
        this.getLog().info(startingLine);
        
        stringArray.add("\n\n" + getCurrentDateTime()+startingLine);
        
        if(logFile != null){
            
            writeToLog = true;
            file = new File(logFile);
            
            this.getLog().debug("A log file of: " + file.getAbsolutePath() + " has been defined.");
            // Deleting the file first means the append in the finally block starts a new file;
            // otherwise this run's lines follow the earlier ones.
            if(refreshLogFile && file.exists()){

                this.getLog().info("Deleting existing log file: " + file.getAbsolutePath());

                file.delete();

            }
        }
        
        try{
            
            // The rejection sits inside the try, so its message and the catch's failure line still
            // reach the log file.
            if((isWindows()) || (isMac())){
            
                String notWindowsMsg = getCurrentDateTime() + "    Task only valid on Unix/Linux Platforms";
                stringArray.add(notWindowsMsg);

                throw new Exception("Task only valid on Unix/Linux Platforms");
            }
            
            // Spaces are removed before splitting, so "alice, bob" yields alice and bob; the same
            // user array is checked against every group.
            String[] groupArray = groups.replace( " ", "").split(",");
            String[] userArray = users.replace( " ", "").split(",");
            
            Boolean userCheckError = false;
            Boolean groupCheckError = false;
            Boolean userMemberOfGroupCheckError = false;
            
            StringBuilder resultBuilder = new StringBuilder();
                        
            // Loop over groups:
            
            for(String group : groupArray){

                group = group.trim();
                
                // Groups are separated by the line separator from getLineSep, giving one line per
                // group in the result.
                if(StringUtils.isNotBlank(resultBuilder.toString())){

                    resultBuilder.append(this.getLineSep());
                }
                // Each group line starts with the group name and two spaces; the rest of the line
                // depends on whether the group exists.
                resultBuilder.append(group);
                resultBuilder.append("  ");
                
                // Determine whether the group already exists                    

                Boolean groupExists = systemsAdministerable.groupExists(group);
                // getGroupUsers is called only for a group that exists.
                if(groupExists){
                
                    String groupExistsLog = "    Task [ " + this.getTaskName() + " ]...Group exists                             : PASS......... (group=" + group + ")";
                    
                    this.getLog().info(groupExistsLog);
                    stringArray.add(getCurrentDateTime() + groupExistsLog);

                                        
                    // Get a list of users of the group.
                    
                    String[] groupUsers = systemsAdministerable.getGroupUsers(group);
                    
                    // Add all elements to a hash set for quicker lookup.
                    
                    Set<String> existingMemberList = new HashSet<String>(
                                                        Arrays.asList(groupUsers));                        
                    
                    for(String user : userArray){
                        
                        // For each user in the list....
                        
                        user = user.trim();
                        // Each listed user adds an entry such as alice(true), or bob(false), and
                        // every entry, including the last, ends in a comma and a space.
                        resultBuilder.append(user);
                        resultBuilder.append("(");
                        
                        this.getLog().info("Checking for user: " + user + " in list: " + existingMemberList.toString());
                        
                        if(existingMemberList.contains(user)){
                            
                            String userAlreadyAMember = "    Task [ " + this.getTaskName() + " ]...User is a member of the group            : PASS......... (user=" + user+ ", group=" + group +")";
                            
                            this.getLog().info(userAlreadyAMember);
                            stringArray.add(getCurrentDateTime() + userAlreadyAMember);
                            resultBuilder.append(String.valueOf(true));
                        }else{
                            
                            String userNotAMember = "    Task [ " + this.getTaskName() + " ]...User is not a member of the group        : FAILURE...... (user=" + user+ ", group=" + group +")";
                            
                            this.getLog().info(userNotAMember);
                            stringArray.add(getCurrentDateTime() + userNotAMember);
                            // A listed user missing from the group sets the same flag as an
                            // unauthorised member, so the final check treats both failures alike.
                            userMemberOfGroupCheckError = true;
                            resultBuilder.append(String.valueOf(false));
                        }
                        
                        resultBuilder.append("), ");
                    }
                    
                    // This set is built once per group from the user list and is read only by the
                    // ContainUserListOnly pass.
                    Set<String> allowedUserList = new HashSet<String>(
                                                                        Arrays.asList(userArray));  
                    
                    // Switch based on 'checkType'
                    
                    if("ContainUserListOnly".equalsIgnoreCase(checktype)){
                        
                        // Loop through all the user in the group and ensure that the user is on the allowed list.
                        
                        for(String user:groupUsers){
                            
                            // This pass runs the other way: each actual member is checked against
                            // the user list. For users alice,bob and members alice,carol, the
                            // group line becomes "dba  alice(true), bob(false), alice(authorised),
                            // carol(unauthorised), ".
                            user = user.trim();
                            
                            resultBuilder.append(user);
                            resultBuilder.append("(");
                                                    
                            this.getLog().info("Checking for user: " + user + " in list: " + allowedUserList.toString());
                            
                            if(allowedUserList.contains(user)){
                                
                               
                                String alloweUserLine = "    Task [ " + this.getTaskName() + " ]...User is a member of the group            : PASS......... (user=" + user+ ", group=" + group +")";
                                
                                // Authorised members are reported only to the deployment log;
                                // unlike the other outcomes, they add no line to the log file.
                                this.getLog().info(alloweUserLine);
                                resultBuilder.append("authorised");
                            }else{
                                
                                String userNotOnAllowedList = "    Task [ " + this.getTaskName() + " ]...Unauthorised user within the group       : FAILURE...... (user=" + user+ ", group=" + group +")";
                                this.getLog().info(userNotOnAllowedList);
                                stringArray.add(getCurrentDateTime() + userNotOnAllowedList);
                                userMemberOfGroupCheckError = true;
                                resultBuilder.append("unauthorised");
                            }
                            
                            resultBuilder.append("), ");
                        }
                    }
                    
                } else{

                    // A missing group skips both user checks, so its result line holds only the
                    // name, two spaces and not exist.
                    String groupNotExistLog = "    Task [ " + this.getTaskName() + " ]...Group does not exist.                    : FAILURE...... (group=" + group + ")";
                    
                    this.getLog().info(groupNotExistLog);
                    stringArray.add(getCurrentDateTime() + groupNotExistLog);
                    groupCheckError = true;
                    resultBuilder.append("not exist");
                }
            }
            // With fail-on-error off, failures stay in the result string and the run still logs
            // Overall PASS.
            if((userCheckError || groupCheckError || userMemberOfGroupCheckError)&& getFailOnError()) throw new Exception("One or more groups do not exist OR one or more users do not belong to the group....FAILURE");
            
            String taskCompleteLine = "    Task [ " + this.getTaskName() + " ]...Complete - Overall PASS.";
            
            this.getLog().info(taskCompleteLine);
            stringArray.add(getCurrentDateTime() + taskCompleteLine);

            // The result reaches the job parameters only on this path; an exception thrown above
            // skips the put.
            this.getJobParams().put(resultOutputParameter, resultBuilder.toString());
        }catch(Exception e){
            
            this.getLog().info("    Task [ " + this.getTaskName() + " ]...Complete - Overall FAILURE.");  
            
            stringArray.add(getCurrentDateTime() + "    Task [ " + this.getTaskName() + " ]...One or more groups do not exist OR one or more users do not belong to the group (for other exceptions refer to the deployment log)....FAILURE");
            
            // The exception is rethrown unchanged after the failure line is queued, and the
            // finally block writes the file before it propagates.
            throw e;
        }finally{
            // Write the collected lines to the log file in any case.
            
            try{

                if(writeToLog){

                    FileServices.appendToFileFromStringArray(stringArray, file);        
                }
            }
            catch(Exception e){

                // Errors while writing the file are only logged, so they are not thrown in place
                // of an exception already leaving the try.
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
		// resultOutputParameter is excluded from parameter replacement, and its value serves as
		// the key under which the result string is stored.
		return Arrays.asList("resultOutputParameter");
	}
}
