/*
 * Takes a snapshot of the JBoss installation in one of two ways, chosen by the jbossCliSnapshot
 * parameter. The CLI path compacts the JBoss snapshot file and either uploads it or leaves it on
 * the target server. The standard path sets installationPath to jbossHome and calls takeSnapshot.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnapshotTask extends AbstractJBossTask {

  // ------------------------------ FIELDS ------------------------------

  private static final Log log = LogFactory.getLog(SnapshotTask.class);

  // --------------------- GETTER / SETTER METHODS ---------------------

  @Override
  protected Log getLog() {
    return log;
  }

  // -------------------------- OTHER METHODS --------------------------

  @Override
  public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

    try {
      if (BooleanUtils.getSafeValue(getTaskParameterAsString("jbossCliSnapshot"))) {
        getLog().info("Using the JBoss Management CLI ':take-snapshot' command.");
        final File snapshotFile = compactSnapshot(getJBossServer(false).takeJBossSnapshot(), false);

        // Unless saveOnTarget is set, the compacted file is uploaded; otherwise only its local
        // path is logged.
        if (!isSaveOnTarget()) {

          uploadSnapshotFile(snapshotFile);
          getLog().info("Uploaded snapshot file to the RapidDeploy server.");
        } else {
          getLog().info("Saved snapshot file locally in the target server [" +
              snapshotFile.getAbsolutePath() + "]");
        }
      } else {
        getLog().info("Standard snapshot.");
        // installationPath is set from jbossHome before takeSnapshot runs, so both paths snapshot
        // the same installation.
        getTaskParams().put("installationPath", getTaskParameterAsString("jbossHome"));
        takeSnapshot();
      }
    } catch (final Exception e) {
      // Every exception is wrapped, including a RapidDeployException, and the full stack trace
      // text goes into the message.
      throw new RapidDeployException("Could not take Snapshot. Error: " + ExceptionHelper.stack2string(e));
    }

  }
}
