/*
 * Sets a server's maximum and initial JVM heap sizes by writing a short wsadmin Jython script to a
 * temporary directory and running it through runWebSphereJyFile from the base class. runTask calls
 * getResourceList first, which fills the fields that the later steps read: PID, arguments,
 * profilePath and tmpLocation. It then calls createJythonScript, which writes the script to
 * jythonScript, and finally runs the script and calls cleanUp. The script reads its values by
 * position from sys.argv, so the order of the arguments string must match the argv indexes used in
 * the script.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModifyHeapTask
        extends AbstractWebSphereBinaryTask
{

    private static final Log log = LogFactory.getLog(ModifyHeapTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    // input parameters
    private String profilePath;
    private String arguments;
    private String serverName;
    private String nodeName;
    /**
     * Heap sizes are kept as the raw parameter strings and are handed to the script without any
     * checks.
     */
    private String Xms;
    private String Xmx;
    // generated jython script file
    private File jythonScript;

    public ModifyHeapTask()    {
        getRequiredTaskParams().add("Xmx");
        getRequiredTaskParams().add("Xms");
        getRequiredTaskParams().add("serverName");
    }

    public void runTask(Map<String, Object> jobParameterMap)
            throws Throwable
    {

        // The order matters: createJythonScript needs PID and tmpLocation, and the run needs
        // jythonScript, profilePath and arguments.
        getResourceList();
        createJythonScript();
        runWebSphereJyFile(jythonScript, profilePath, arguments);
        cleanUp(jobParameterMap, null);
    }

    /**
     * Reads the task parameters and prepares the script arguments and temporary location.
     *
     * @throws Exception
     */
    void getResourceList()
            throws Exception
    {

        // PID is set before anything else because createJythonScript uses it in the script's file
        // name.
        PID = getUuid().toString();
        if(!hasRequiredTaskParams()) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        serverName = getTaskParameterAsString("serverName");
        Xms = getTaskParameterAsString("Xms");
        Xmx = getTaskParameterAsString("Xmx");
        profilePath = getTaskParameterAsString("profilePath");
        nodeName = getTaskParameterAsString("nodeName");
        // The order is serverName, nodeName, Xmx, Xms, which maps to argv[0] through argv[3]. For
        // example, "server1 node01 1024 256" sets the maximum heap to 1024 and the initial heap to
        // 256.
        arguments = serverName + " " + nodeName + " " + Xmx + " " + Xms;

        tmpLocation = getTaskParameterAsString("tmpPath");
        // A null or empty tmpPath falls back to the task's default temporary directory.
        if (tmpLocation == null || tmpLocation.equals("")) {
            tmpLocation = getTmpDir();
        }

        tmpLocation = checkPath(tmpLocation);
    }

    /**
     * Creates a script to resize maximum and initial heap size
     *
     * @throws Exception
     */
    void createJythonScript()
            throws Exception
    {

        getLog().info("Task [" + getTaskName() + "]...create the jython script...");
        ArrayList<String> setJVM = new ArrayList<String>();
        setJVM.add("import os");
        setJVM.add("import java");
        setJVM.add("import sys");
        // The maximum heap comes from argv[2] (Xmx) and the initial heap from argv[3] (Xms).
        setJVM.add("AdminTask.setJVMMaxHeapSize(['-serverName',sys.argv[0],'-nodeName',sys.argv[1],'-maximumHeapSize',sys.argv[2]])");
        setJVM.add("AdminTask.setJVMInitialHeapSize(['-serverName',sys.argv[0],'-nodeName',sys.argv[1],'-initialHeapSize',sys.argv[3]])");
        // wsadmin discards configuration changes that are not saved, so without this call neither
        // heap setting would persist.
        setJVM.add("AdminConfig.save()");

        File tmpDir   = new File(tmpLocation);
        // A failure here is logged and rethrown, so runWebSphereJyFile is not called without a
        // script.
        try{
            // createTempFile inserts random characters between the prefix and the ".py" suffix, so
            // repeated runs with the same PID still get distinct files.
            jythonScript = File.createTempFile("setJVM_" + PID, ".py", tmpDir);
            FileServices.writeToFile(setJVM, jythonScript);
        }catch(Exception io){
            getLog().error("Error creating the jython script");
            throw io;
        }

    }
}
