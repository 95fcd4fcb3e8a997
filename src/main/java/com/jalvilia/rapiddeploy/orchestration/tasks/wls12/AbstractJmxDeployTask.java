/*
 * Holds helpers that the WebLogic deployment tasks share. showDeployments asks the deployment
 * manager for EAR and WAR modules on the given targets, logs them at debug level and returns them.
 * getTargets turns a server-mapping string into a list of server names, and falls back to the
 * task's environment name. getWlsCommandSuffix and getUrl build pieces of script names and server
 * addresses. No helper keeps state between calls.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.ArrayList;
import java.util.Arrays;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.TargetException;

import org.apache.commons.lang3.ArrayUtils;

import weblogic.deploy.api.spi.WebLogicDeploymentManager;

public abstract class AbstractJmxDeployTask extends AbstractDeploymentTask {

  protected static final String ALL_STRING = "ALL";

  /**
   * Returns the EAR modules first, then the WAR modules, each in the order the manager reports
   * them.
   */
  protected TargetModuleID[] showDeployments(WebLogicDeploymentManager deploymentManager,  Target[] availableDeployTargets ) throws IllegalStateException, TargetException {

    getLog().debug("===========================================================");
    getLog().debug("\t Applications are deployed as follows:");
    getLog().debug("===========================================================");

    // Each of the following calls can throw the IllegalStateException, which is
    // passed on to the caller.
    TargetModuleID[] targetEarModuleIDs = deploymentManager.getAvailableModules(ModuleType.EAR, availableDeployTargets);
    TargetModuleID[] targetWarModuleIDs = deploymentManager.getAvailableModules(ModuleType.WAR, availableDeployTargets);
    // addAll accepts either side being null and returns a copy of the other side, so the result is
    // null only when both lookups return null; the next check returns that null as is.
    TargetModuleID[] targetModuleIDs = ArrayUtils.addAll(targetEarModuleIDs, targetWarModuleIDs);

    if (targetModuleIDs == null) {
      return null;
    }
    int j = 0;
    for (j = 0; j < targetModuleIDs.length; j++) {
      getLog().debug(
          " " + j + "   "
              + "=> Target: " + targetModuleIDs[j].getTarget() + " Id: "
              + targetModuleIDs[j].getModuleID() + " URL: "
              + targetModuleIDs[j].getWebURL());
    }
    getLog().debug("===========================================================");

    return targetModuleIDs;
  }

  /**
   * Example: "g1=s1 s2,g2=s3" yields [s1, s2, s3], and duplicates are kept. Each comma-separated
   * group must contain "=", because only the text after its first "=" (up to any second "=") is
   * taken.
   */
  protected ArrayList<String> getTargets(String targetMappings, String task) {

    ArrayList<String> mappings = new ArrayList<String>();
    // A null or empty value or "default" (in any case) falls back to the environment name as the
    // single target.
    if (null != targetMappings && !targetMappings.isEmpty() && !targetMappings.equalsIgnoreCase("default")) {
      getLog().info("Task [ " + task + " ]...Initiating start with servers: " + targetMappings + "...");

      String[] groups = targetMappings.split(",");
      for (String group : groups) {
        // Trimming first keeps a leading space from producing an empty first name when the value
        // is split on runs of spaces.
        String[] values = group.split("=")[1].trim().split(" +");
        mappings.addAll(Arrays.asList(values));
      }
    } else {
      getLog().info("Task [ " + task + " ]...Initiating start with default server...");
      mappings.add(this.getEnvironment());
    }

    return mappings;
  }


  protected String getWlsCommandSuffix(){
    if(isNotWindows()){
      return "sh";
    }else{
      return "cmd";
    }
  }

  protected String getUrl(String host, String port, String protocol) {
    if (protocol == null) {
      return "http://" + host + ":" + port;
    }
    return protocol + "://" + host + ':' + port;
  }


}
