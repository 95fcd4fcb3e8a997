/*
 * Undeploys applications from WebLogic targets through the JSR-88 remote deployment manager.
 * runTask builds a map from application name to target names, taken from the targetMappings
 * property entry or, by default, from the default archive's file name and the environment.
 * undeploy connects, matches the current deployments against that map and undeploys each matching
 * set of modules. A queue slot named by the admin port is held around the whole operation.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.jmx.outbound.wls.RdWebLogicProgressListener;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.deploy.api.spi.DeploymentOptions;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.deploy.api.tools.SessionHelper;

public class JmxUndeployFileTask extends AbstractJmxDeployTask{
    private static final Log log = LogFactory.getLog(JmxUndeployFileTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        Boolean undeployAll = BooleanUtils.getSafeValue(getTaskParameterAsString("undeployAll"));
        String hostname = getTaskParameter("hostname", getHostname());
        String protocol = getTaskParameter("protocol", "t3");
        String adminPort = getTaskParameter("adminPort", "0");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        int timeout = 30000;

        Map<String, String> configurationProperties = getTaskEntries(TYPE_PROPERTY);

        String scopeType = configurationProperties.get("scope") != null ? configurationProperties.get("scope").trim() : "";
        // A missing entry becomes "", so the null test below always passes and empty input takes
        // the default branch.
        String targetMappings = configurationProperties.get("targetMappings") != null ? configurationProperties.get("targetMappings").trim() : "";

        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX undeployment on port            : " + adminPort + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX undeployment with user          : " + username + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX undeployment with undeployAll   : " + undeployAll + "...");

        // Unlike the deploy task, keys here are bare application names, which are compared
        // directly with module IDs.
        Map<String, String[]> mappings = new HashMap<>();

        if(targetMappings!=null && !targetMappings.isEmpty() && !targetMappings.equalsIgnoreCase("default")){
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX undeployment with mappings      : " + targetMappings + "...");
            String[] groups = targetMappings.split(",");
            for (String group : groups) {
                String app = group.split("=")[0].trim();
                // Same format as the deploy task: "app=t1 t2,app2=t3". A group without '=' throws
                // ArrayIndexOutOfBoundsException, and a space right after '=' yields an empty
                // target name.
                String[] value = group.split("=")[1].split(" +");
                if (!undeployAll) {
                    mappings.put(app, value);
                }else{
                    mappings.put(app, new String[] {"ALL"});
                }
            }
        } else {
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX undeployment with default mappings. Default ear/war deployed to all targets...");
            //Derive the application name from the default ear/war file name
            String earpath = new String(deriveEarFilePath());
            String filename = new File(earpath).getName();
            // Example: /x/shop.ear gives the key shop, matching the display name the deploy task
            // used. A file name without a dot throws StringIndexOutOfBoundsException.
            String key = filename.substring(0, filename.lastIndexOf("."));

            if (undeployAll) {
                mappings.put(key, new String[]{"ALL"});
            } else {
                mappings.put(key, new String[]{getEnvironment()});
            }
        }

        enterQueue(String.valueOf(adminPort), timeout);
        try {
            getLog().info("Task [ " + getTaskName() + " ]...Undeploying the archives at                   : " + scopeType + "...");
            // adminPort is already a String, so toString returns the same text.
            undeploy(protocol, hostname, adminPort.toString(), username, password, timeout, mappings);
            getLog().info("Task [ " + getTaskName() + " ]...Configuration at                            : " + scopeType + " Updated.");
        } finally {
            leaveQueue();
        }
    }

    private void undeploy(String protocol, String hostName, String portString, String adminUser, String adminPassword, long timeout, Map<String, String[]> mappings) throws DeploymentManagerCreationException, Exception {
        WebLogicDeploymentManager deploymentManager = null;
        // Here the manager is obtained inside the try, so a failed connection reaches the finally
        // with null, which the null check below handles.
        try {
            getLog().debug("\n\t Getting WebLogicDeploymentManager...");
            deploymentManager = SessionHelper.getRemoteDeploymentManager(protocol, hostName, portString, adminUser, adminPassword);
            getLog().debug("\n\t WebLogicDeploymentManager: " + deploymentManager);
            DeploymentOptions options = new DeploymentOptions();
            options.setRemote(true);
            options.setStageMode("nostage");
            options.setTimeout(timeout);
            getLog().debug("\n\t DeploymentOptions: " + options);
            Target[] availableDeployTargets = deploymentManager.getTargets();
            // Get target module ids
            TargetModuleID[] targetModuleIDs = showDeployments(deploymentManager, availableDeployTargets);
            // A null listing ends the method with nothing undeployed. The finally still releases
            // the manager, but the closing showDeployments call is skipped.
            if (targetModuleIDs == null) {
                return;
            }

            for (String key : mappings.keySet()) {
                ArrayList<TargetModuleID> undeployModules = new ArrayList<TargetModuleID>();
                String[] submittedTargets = mappings.get(key);
                for (TargetModuleID targetModuleID : targetModuleIDs) {
                    for (String submittedTarget : submittedTargets) {
                        // A module matches when its ID equals the key and its target is a
                        // submitted name or the list holds ALL. The break stops one module from
                        // being added twice.
                        if (key.equals(targetModuleID.getModuleID()) && (targetModuleID.getTarget().getName().equals(submittedTarget) || submittedTarget.equals("ALL"))) {
                            undeployModules.add(targetModuleID);
                            break;
                        }
                    }
                }
                // An application with no matching deployed module logs a warning and the loop
                // moves on, so a partly undeployed set still completes.
                if (undeployModules.isEmpty()) {
                    getLog().warn("Application: " + key + " is not deployed to any targets specified or the default target: " + getEnvironment());
                    continue;
                }

                // undeploy takes only the module IDs; no file or options are needed, unlike
                // distribute and deploy.
                RdWebLogicProgressListener listener = new RdWebLogicProgressListener(key);
                ProgressObject processStatus = deploymentManager.undeploy(undeployModules.toArray(new TargetModuleID[undeployModules.size()]));
                Thread.sleep(10);
                listener.wait(processStatus);
            }
            // Lists the deployments again after all undeploys; the returned array is discarded.
            showDeployments(deploymentManager, availableDeployTargets);
        } finally {
            if (deploymentManager != null) {
                deploymentManager.release();
            }
        }
    }
}
