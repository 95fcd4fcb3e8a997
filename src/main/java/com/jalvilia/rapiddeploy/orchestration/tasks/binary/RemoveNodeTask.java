/*
 * Removes the node of each WebSphere profile listed under installPath. It resolves installPath to
 * a canonical path and asks getProfiles for the profile names. Empty names are skipped with a
 * warning; every other name has its profile path looked up and is passed to removeNode.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveNodeTask extends AbstractWebSphereBinaryTask {

    private static final Log log = LogFactory.getLog(RemoveNodeTask.class);
    private String installPath;
    private String[] profiles;
    
    public RemoveNodeTask(){
      getRequiredTaskParams().add("installPath");
    }
    
    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
      //gather variable information
      getResourceList();

      //get the WAS profiles
      profiles = getProfiles(installPath);

      /**
       * loop through each profile available and remove its node
       */
      for (String profile : profiles) {
          // An empty profile name only gets a warning and is never passed to getProfilePath or
          // removeNode.
          if (profile.length() == 0){
          getLog().warn("no profile found");
          }else{
          getLog().info("found profile: " + profile);

          //get the profile path
          String profilePath = getProfilePath(installPath, profile);
          getLog().info("with profile path: " + profilePath);

          //remove the node
          removeNode(profilePath, profile);
        }
      }
    }
    
    /**
     * Reads installPath from scope without calling hasRequiredTaskParams.
     */
    void getResourceList() throws Exception {
        installPath = getValueFromScope( "installPath", "", false );
        File installDir = new File(installPath);
        // getCanonicalPath removes '.' and '..' segments and may throw IOException.
        installPath = installDir.getCanonicalPath();
    }
}
