/*
 * Wraps a WebLogicDeploymentTask. It renders a WLST script from a template filled with task
 * parameters and hands that script, together with environment entries, to the inner task. The
 * inner task is then initialised and run with the same job parameters. runTask gathers the
 * parameters before calling initTask, so getPyArea has already extracted the bundled py resources
 * under the archive root and replaced the ${...} placeholders. Subclasses change the template, the
 * implementation step and the extra placeholders by overriding the three hook methods; the
 * defaults here pick the machine template and the step "CREATE_MACHINE_ONLY".
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class CreateWebLogicResourceAbstractTask extends AbstractDeploymentTask {
    /**
     * The delegate is created once per instance in the constructor and reused, and each runTask
     * call overwrites its params and entries before running it.
     */
    private WebLogicDeploymentTask weblogicDeploymentTask = null;
    private static final String TASKS_PY_DIR = "com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/tasks/py";

    /**
     * Registers the five required parameters. javaPath, adminServerName, adminPort,
     * adminServerListenAddress, protocol and failOnError are also read later but are not added to
     * this list.
     */
    public CreateWebLogicResourceAbstractTask() {
        weblogicDeploymentTask = new WebLogicDeploymentTask();
        getRequiredTaskParams().add("domainName");
        getRequiredTaskParams().add("domainRootDirectory");
        getRequiredTaskParams().add("password");
        getRequiredTaskParams().add("username");
        getRequiredTaskParams().add("wlsInstallDir");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // The order matters: params, then entries, then initTask. Building the params renders the
        // template, so the script text is ready before the inner task initialises.
        weblogicDeploymentTask.setTaskParams(getParametersForWebLogicDeploymentTask());
        weblogicDeploymentTask.setTaskEntries(getEntriesForWebLogicDeploymentTask());
        weblogicDeploymentTask.initTask(jobParameters);
        weblogicDeploymentTask.runTask(jobParameters);
    }

    protected Map<String, Map<String,String>> getEntriesForWebLogicDeploymentTask() {
        Map<String, Map<String, String>>  entries = new HashMap<String, Map<String,String>>();
        Map<String,String> propertyEntries = new HashMap<String, String>();
        // Example: with wlsInstallDir /opt/wls/wlserver, WLST_CLASSPATH becomes
        // /opt/wls/wlserver/server/lib/weblogic.jar. All four values are grouped under the
        // TYPE_PROPERTY key.
        propertyEntries.put("WLST_CLASSPATH", getTaskParameterAsString("wlsInstallDir") + "/server/lib/weblogic.jar");
        propertyEntries.put("WL_HOME", getTaskParameterAsString("wlsInstallDir"));
        propertyEntries.put("JAVA_HOME",getTaskParameterAsString("javaPath"));
        propertyEntries.put("JAVA_VENDOR", "Sun");
        entries.put(TYPE_PROPERTY, propertyEntries);
        return entries;
    }

    protected Map<String, Object> getParametersForPyArea() {
        Map<String,Object> parametersForPyArea = new HashMap<String, Object>();
        // Each key includes the literal ${...} wrapper, so replaceOutputParameters can swap that
        // exact placeholder text in the template. Subclasses add their own keys to the returned
        // map.
        parametersForPyArea.put("${wlsInstallDir}", getTaskParameterAsString("wlsInstallDir"));
        parametersForPyArea.put("${domainRootDirectory}", getTaskParameterAsString("domainRootDirectory"));
        parametersForPyArea.put("${adminUsername}", getTaskParameterAsString("username"));
        parametersForPyArea.put("${adminPassword}", getTaskParameterAsString("password"));
        parametersForPyArea.put("${domainName}", getTaskParameterAsString("domainName"));
        parametersForPyArea.put("${adminServerName}", getTaskParameterAsString("adminServerName"));
        parametersForPyArea.put("${adminPort}", getTaskParameterAsString("adminPort"));
        parametersForPyArea.put("${adminServerListenAddress}", getTaskParameterAsString("adminServerListenAddress"));
        parametersForPyArea.put("${protocol}", getTaskParameterAsString("protocol"));

        return parametersForPyArea;
    }

    protected Map<String, Object> getParametersForWebLogicDeploymentTask() {
        Map<String,Object> resourcesForWebLogicDeploymentTask = new HashMap<String, Object>();
        resourcesForWebLogicDeploymentTask.put("pyArea", getPyArea());
        resourcesForWebLogicDeploymentTask.put("failOnError", getTaskParameterAsString("failOnError"));
        resourcesForWebLogicDeploymentTask.put("wlsInstallDir", getTaskParameterAsString("wlsInstallDir"));
        resourcesForWebLogicDeploymentTask.put("webLogicImplementationStep", getWebLogicImplementationStep());
        // "/bin/java" is appended here, so javaPath must name a JDK root, not the java executable
        // itself.
        resourcesForWebLogicDeploymentTask.put("javaPath",getTaskParameterAsString("javaPath") + "/bin/java");

        // Both paths hang off the parent of wlsInstallDir. For example, /opt/wls/wlserver gives
        // /opt/wls/WLSTestCases/Deployments. A relative single-name path has no parent, so
        // getParentFile returns null and the next line throws NullPointerException.
        File wlsInstallDirFolder = new File(getTaskParameterAsString("wlsInstallDir"));
        resourcesForWebLogicDeploymentTask.put("wlsDeploymentsPath", wlsInstallDirFolder.getParentFile().getAbsolutePath() + "/WLSTestCases/Deployments");
        resourcesForWebLogicDeploymentTask.put("wlsLibrariesPath", wlsInstallDirFolder.getParentFile().getAbsolutePath() + "/WLSTestCases/Libraries");

        return resourcesForWebLogicDeploymentTask;
    }


    protected String getPyArea() {
        Map<String, String> jarLocations = new HashMap<String, String>();
        jarLocations.put(TASKS_PY_DIR, "tasksPy");
        // Copies the jar resources under TASKS_PY_DIR into a tasksPy folder below the archive
        // root, which is why the template locations start with "tasksPy/".
        FileServices.moveJarResourcesToArchive(getClass(), jarLocations, getArchiveRoot());
        File pyAreaFunctionFile = new File(getArchiveRoot() + File.separatorChar + getPyAreaTemplateLocation());
        String pyArea = FileServices.readFileAsString(pyAreaFunctionFile);
        pyArea = getTaskParameterReplacementManager().replaceOutputParameters(pyArea, getParametersForPyArea());
        return pyArea;
    }

    /**
     * This hook is resolved against the archive root, and subclasses override it together with
     * getWebLogicImplementationStep so the script and the step agree.
     */
    protected String getPyAreaTemplateLocation() {
        return "tasksPy/createMachineTask.py";
    }

    protected String getWebLogicImplementationStep() {
        return "CREATE_MACHINE_ONLY";
    }
}
