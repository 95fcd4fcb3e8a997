/*
 * Deploys one or more ear/war archives to WebLogic targets through the JSR-88 remote
 * WebLogicDeploymentManager. runTask turns the targetMappings property entry into a map from
 * archive path to target names; without mappings it uses the default archive and the environment.
 * It then deploys inside a queue slot named by the admin port. deploy connects once and picks the
 * matching targets for each archive. It then distributes, deploys and activates, passing each
 * step's ProgressObject to a listener, and releases the manager in finally.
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

public class JmxDeployFileTask extends AbstractJmxDeployTask{
    private static final Log log = LogFactory.getLog(JmxDeployFileTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // When deployAll is set, every archive gets the single marker ALL instead of its listed
        // targets, and deploy matches that marker against every available target.
        Boolean deployAll = BooleanUtils.getSafeValue(getTaskParameterAsString("deployAll"));
        String hostname = getTaskParameter("hostname", getHostname());
        String protocol = getTaskParameter("protocol", "t3");
        String adminPort = getTaskParameter("adminPort", "0");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        int timeout = 30000;

        // scope and targetMappings come from the TYPE_PROPERTY task entries. scope is only used in
        // log text.
        Map<String, String> configurationProperties = getTaskEntries(TYPE_PROPERTY);

        // A missing scope or targetMappings entry becomes "", and an empty targetMappings takes
        // the default branch.
        String scopeType = configurationProperties.get("scope") != null ? configurationProperties.get("scope").trim() : "";
        String targetMappings = configurationProperties.get("targetMappings") != null ? configurationProperties.get("targetMappings").trim() : "";

        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment on port            : " + adminPort + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with user          : " + username + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with deployAll   : " + deployAll + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with LIBPATH     : " + System.getProperty("java.library.path"));
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with CLASSPATH   : " + System.getProperty("java.class.path"));

        // Keys are archive paths and values are target names. If an application appears twice in
        // targetMappings, the later group replaces the earlier one because a HashMap keeps one
        // value per key.
        Map<String, String[]> mappings = new HashMap<>();

        // The format is app=target1 target2,app2=target3. A group without '=' throws
        // ArrayIndexOutOfBoundsException.
        if(targetMappings!=null && !targetMappings.isEmpty() && !targetMappings.equalsIgnoreCase("default")){
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with mappings      : " + targetMappings + "...");
            String[] groups = targetMappings.split(",");
            for (String group : groups) {
                String app = group.split("=")[0].trim();
                // Target names are split on runs of spaces. Example: "shop=AdminServer  Cluster1"
                // gives [AdminServer, Cluster1]. A space right after '=' produces an empty first
                // name that matches no target.
                String[] value = group.split("=")[1].split(" +");
                // The trimmed application name goes through the inherited deriveEarFilePath, and
                // the resulting path becomes the map key used for both deploying and naming.
                String earFilePath = deriveEarFilePath(app);
                if (!deployAll) {
                    mappings.put(earFilePath, value);
                }else{
                    mappings.put(earFilePath, new String[] {"ALL"});
                }
            }
        } else {
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with default mappings. Default ear/war deployed to all targets...");
            // In the default case a single archive is deployed, to the target named by
            // getEnvironment(), or to ALL when deployAll is set.
            String earpath = new String(deriveEarFilePath());

            if (deployAll) {
                mappings.put(earpath, new String[]{"ALL"});
            } else {
                mappings.put(earpath, new String[]{getEnvironment()});
            }
        }

        // All remote work for this admin port happens inside the queue, and leaveQueue runs in
        // finally even when deploy throws.
        enterQueue(String.valueOf(adminPort), timeout);
        try {
            getLog().info("Task [ " + getTaskName() + " ]...Deploying the archives at                   : " + scopeType + "...");
            deploy(protocol, hostname, adminPort, username, password, timeout, mappings);
            getLog().info("Task [ " + getTaskName() + " ]...Configuration at                            : " + scopeType + " Updated.");
        } finally {
            leaveQueue();
        }
    }

    /**
     * Opens one remote session and processes each mapped archive independently. An archive whose
     * targets match nothing is skipped, while an exception from any step stops the remaining
     * archives.
     */
    private void deploy(String protocol, String hostName, String portString, String adminUser, String adminPassword, long timeout, Map<String, String[]> mappings) throws DeploymentManagerCreationException, Exception {
        WebLogicDeploymentManager deploymentManager = null;
        getLog().debug("\n\t Getting WebLogicDeploymentManager...");
        // The manager is obtained before the try, so a failure here never enters the finally; once
        // it is obtained, release always runs.
        deploymentManager = SessionHelper.getRemoteDeploymentManager(protocol, hostName, portString, adminUser, adminPassword);
        try {
            getLog().debug("\n\t WebLogicDeploymentManager: " + deploymentManager.getDomain());
            DeploymentOptions options = new DeploymentOptions();
            options.setRemote(true);
            // Remote, nostage and the timeout are set once and shared by all archives. Only the
            // name is reset for each archive.
            options.setStageMode("nostage");
            options.setTimeout(timeout);
            getLog().debug("\n\t DeploymentOptions: " + options);
            Target[] availableDeployTargets = deploymentManager.getTargets();

            TargetModuleID[] targetModuleIDs = showDeployments(deploymentManager, availableDeployTargets);
            for (String key : mappings.keySet()) {
                getLog().info("Deploying file: " + key);
                ArrayList<Target> deployTargets = new ArrayList<Target>();
                String[] submittedTargets = mappings.get(key);

                //Finding targets.
                for (Target target : availableDeployTargets) {
                    for (String submittedTarget : submittedTargets) {
                        // ALL matches every available target. The break stops one target from
                        // being added twice when several submitted names match it.
                        if (target.getName().equals(submittedTarget) || submittedTarget.equals("ALL")) {
                            getLog().debug("Add deploy target: " + target.getName());
                            deployTargets.add(target);
                            break; // avoid duplicates
                        }
                    }
                }

                // A mapping that selects no existing target logs a warning and is skipped rather
                // than failing the task.
                if (deployTargets.isEmpty()) {
                    getLog().warn("Application: " + key + " has no targets specified and the default target: " + getEnvironment() + " does not match any of the existing targets.");
                    continue;
                }

                //Extracting the application name.
                String name = new File(key).getName();
                // The display name is the file name minus its last extension; example: /x/shop.ear
                // gives shop. A file name without a dot makes lastIndexOf return -1, and substring
                // throws StringIndexOutOfBoundsException.
                String applicationDisplayName = name.substring(0, name.lastIndexOf("."));
                options.setName(applicationDisplayName);

                //Distributing Application
                ProgressObject processStatus = deploymentManager.distribute(deployTargets.toArray(new Target[deployTargets.size()]), new File(key), null, options);
                // One listener, named after the application, is created per archive and is handed
                // the ProgressObject of distribute, deploy and activate in turn.
                RdWebLogicProgressListener listener = new RdWebLogicProgressListener(applicationDisplayName);
                Thread.sleep(10);
                listener.wait(processStatus);

                // Deploy uses the same targets, file and options as the distribute step above.
                processStatus = deploymentManager.deploy(deployTargets.toArray(new Target[deployTargets.size()]), new File(key), null, options);
                Thread.sleep(10);
                listener.wait(processStatus);

                // Activating Application.
                targetModuleIDs = showDeployments(deploymentManager, availableDeployTargets);
                //check we have the correct target IDs
                ArrayList<TargetModuleID> activateModules = new ArrayList<TargetModuleID>();
                // The deployments are re-read after deploy so the new modules are listed. A module
                // is kept when its ID equals the display name and its target is a submitted name
                // or the submitted list holds ALL.
                for (TargetModuleID targetModuleID : targetModuleIDs) {
                    getLog().debug("Checking: " + targetModuleID.getModuleID());
                    for (String submittedTarget : submittedTargets) {
                        if (applicationDisplayName.equals(targetModuleID.getModuleID()) && (targetModuleID.getTarget().getName().equals(submittedTarget) || submittedTarget.equals("ALL"))) {
                            activateModules.add(targetModuleID);
                            getLog().debug("Activate mapped module: " + targetModuleID.getModuleID());
                            break;
                        }
                    }
                }
                // Activation receives only the modules collected above, along with the same
                // archive file and options.
                processStatus = deploymentManager.activate(activateModules.toArray(new TargetModuleID[activateModules.size()]), new File(key), null, options);
                Thread.sleep(10);
                listener.wait(processStatus);
            }
        } finally {
            getLog().debug("Disconnect..");
            // Runs whether the loop finishes or throws, so the remote session is always released
            // once it has been opened.
            deploymentManager.release();
        }
    }


}
