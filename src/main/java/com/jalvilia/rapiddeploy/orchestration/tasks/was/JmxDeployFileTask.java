/*
 * Deploys one or more archives to WebSphere targets over JMX. runTask loads properties and, only
 * if that succeeds, initialises the inherited connection fields, merges non-blank task parameters
 * into properties, opens an AdminClient and builds a map from archive path to target names. That
 * map comes from TARGET_MAPPINGS, or, when TARGET_MAPPINGS is null, empty or "default", from the
 * single default archive and the environment. deploy then walks the map and calls
 * WebSphereJmxDeployer once per archive and target, all while holding the queue entered for the
 * admin port.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import com.ibm.websphere.management.AdminClient;
import com.jalvilia.rapiddeploy.jmx.outbound.was.WebSphereJmxDeployer;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmxDeployFileTask extends AbstractJmxDeployTask {

    private static final Log log = LogFactory.getLog(JmxDeployFileTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // When loadProperties returns false the task does nothing at all, neither connecting nor
        // deploying.
        if (loadProperties()) {
            super.init();

            String targetMappings = PropertyUtils.getString("TARGET_MAPPINGS", null, properties);
            // Boolean.valueOf is true only for "true" in any case, so a missing or other value
            // gives false and the per-target mappings are used.
            Boolean deployAll = Boolean.valueOf(getTaskParameterAsString("deployAll"));

            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment on port            \t\t: " + adminPort + "...");
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with user          \t\t: " + username + "...");
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with deployAll   \t\t: " + deployAll + "...");
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with SOAP.CLIENT.PROPS   : " + soapClientPropsPath + "...");
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with TARGET_MAPPINGS     : " + targetMappings + "...");

            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with LIBPATH     \t\t: " + System.getProperty("java.library.path"));
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with CLASSPATH   \t\t: " + System.getProperty("java.class.path"));

            // Non-blank task parameters overwrite same-named entries in properties, while blank
            // ones leave the file value in place. The merged properties are what deploy later
            // hands to every doDeployment call.
            Set<String> keys = this.getTaskParamsKeys();
            for(String key : keys) {
                String value = getTaskParameterAsString(key);
                if (StringUtils.isNotBlank(value)) {
                    properties.put(key, value);
                }
            }

            AdminClient adminClient = getAdminClient(this.hostname,
                        this.adminPort.toString(),
                        this.soapClientPropsPath,
                        this.keyStorePath,
                        this.trustStorePath,
                        this.keyStorePassword,
                        this.trustStorePassword,
                        this.username,
                        this.password);

            Map<String, String[]> mappings = new HashMap<String, String[]>();
            if (targetMappings != null && !targetMappings.isEmpty() && !targetMappings.equalsIgnoreCase("default")) {
                
                getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with mappings      : " + targetMappings + "...");

                // Each comma-separated group must read app=targets with space-separated targets,
                // e.g. "app1=c1 c2,app2=s1" gives app1 -> [c1, c2] and app2 -> [s1]. Trimming
                // before split(" +") keeps surrounding spaces from producing empty target names.
                String[] groups = targetMappings.split(",");
                for (String group : groups) {
                    String app = group.split("=")[0].trim();

                    String[] value = group.split("=")[1].trim().split(" +");

                    String earFilePath = deriveEarFilePath(app);

                    // Keys are derived archive paths, so two groups that derive the same path
                    // leave only the later group's targets in the map.
                    if (!deployAll) {
                        mappings.put(earFilePath, value);
                    } else {
                        mappings.put(earFilePath, new String[]{"ALL"});
                    }

                }
            } else {
                getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with default mappings. Default ear/war deployed to specified target...");
                String earpath = new String (deriveEarFilePath());
                                
                if (deployAll) {                    
                    getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment to all targets...");
                    mappings.put(earpath, new String[]{"ALL"});
                } else {                	
                    getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment to " + getEnvironment() + "...");
                    mappings.put(earpath, new String[]{getEnvironment()});
                }
            }

            // The queue is entered for the admin port and left in the finally block, so it is
            // released even when deploy throws.
            enterQueue(String.valueOf(adminPort), 30000);
            try {
            	getLog().info("Task [ " + getTaskName() + " ]...Deploying the archives...");
                deploy(adminClient, mappings);
                getLog().info("Task [ " + getTaskName() + " ]...Configuration updated.");
            } finally {
                leaveQueue();
            }
        }

    }

    /**
     * Deploys each archive key to each of its targets in array order, passing the merged
     * properties along. The display name is the file name without its last extension, e.g.
     * /opt/apps/Shop.ear gives Shop, so the file name must contain a dot. An archive with a null
     * or empty target array is skipped with a warning rather than failing the run. The first
     * exception ends the whole loop and is rethrown unchanged.
     */
    protected void deploy(AdminClient adminClient, Map<String, String[]> mappings) throws Exception {

        try {

            getLog().debug("\n\t Getting WebSphereDeploymentManager...");
            WebSphereJmxDeployer webSphereJmxDeployer = new WebSphereJmxDeployer();
            getLog().debug("\n\t WebSphereDeploymentManager: " + webSphereJmxDeployer);


            for (String key : mappings.keySet()) {
                String[] submittedTargets = mappings.get(key);

                if (submittedTargets == null || submittedTargets.length == 0) {
                    getLog().warn("Application: " + key + " has no targets specified and the default target: " + getEnvironment() + " does not match any of the existing targets.");
                    continue;
                }


                String name = new File(key).getName();
                String applicationDisplayName = name.substring(0, name.lastIndexOf("."));

                for (String target : submittedTargets) {
                    getLog().debug("Do Deployment to: " + target + " Display name: " + applicationDisplayName + " Archive: " + key);
                    webSphereJmxDeployer.doDeployment(adminClient, applicationDisplayName, key, target, properties);
                }
            }
        } catch (Exception e) {
            ExceptionHelper.stack2string(e);
            throw e;
        }
    }
    
}
