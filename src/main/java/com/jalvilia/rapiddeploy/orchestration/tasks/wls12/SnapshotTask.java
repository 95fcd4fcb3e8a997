/*
 * Takes a configuration snapshot of a WebLogic domain, either through its JMX interface or through
 * the inherited standard snapshot, chosen by the wlsJmxSnapshot task parameter. On the JMX path,
 * connection parameters with fallbacks feed a WebLogicJmxSnapshot. Its XML is written next to the
 * snapshot directory name and compacted, then uploaded or left on the target depending on
 * isSaveOnTarget. Any Exception from either path is rethrown as a RapidDeployException that
 * carries the full stack text.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.jmx.outbound.wls.WebLogicJmxSnapshot;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends general Snapshot Task to support WebLogic application servers.
 */
public class SnapshotTask extends AbstractSnapshotTask {

    private static final Log log = LogFactory.getLog(SnapshotTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        try {
            // Decide if we want to take a remote JMX snapshot or a local one.
            if (BooleanUtils.getSafeValue(getTaskParameterAsString("wlsJmxSnapshot"))) {
                String hostname = getTaskParameter("hostname", "localhost");
                // Integer.valueOf throws NumberFormatException for a non-numeric port, and the
                // catch at the end turns it into a RapidDeployException.
                Integer port = Integer.valueOf(getTaskParameter("port", "7001"));
                String username = getTaskParameter("username", "weblogic");
                String password = getTaskParameter("password", "weblog1c");
                // The exclusion list stays one comma-separated string and is handed to
                // WebLogicJmxSnapshot as is.
                String jmxExclusions = getTaskParameter("jmxExclusions", "CustomTrustKeyStorePassPhraseEncrypted,MigratableTargets,Authorizers,Realm,PassPhrase,Credential,Password,SupportedUserAttributeNames,PassPhrase,Parent");

                // Create the snapshot from a JMX call. Connect and take action.
                getLog().info("Using the JMX interface to perform the Snapshot.");
                WebLogicJmxSnapshot webLogicJmxSnapshot = new WebLogicJmxSnapshot(hostname, port, username, password, jmxExclusions);
                String xml = webLogicJmxSnapshot.getConfiguration();

                // Save snapshot file locally
                getLog().info("Writting XML configuration to snapshot file...");
                // The XML file is named by appending ".xml" to the snapshot directory name, so a
                // name ending in "snap1" gives "snap1.xml" in the same parent; mkdirs creates that
                // parent so the write works on a fresh path.
                File file = new File(getSnapshotDirectoryName() + ".xml");
                file.getParentFile().mkdirs();
                // Charset.defaultCharset makes the written bytes depend on the JVM's platform
                // encoding.
                FileUtils.writeStringToFile(file, xml, Charset.defaultCharset());

                // Compact the snapshot zip file
                File snapshotFile = compactSnapshot(file, true);

                // Upload the file to the RapidDeploy server if needed
                if (!isSaveOnTarget()) {
                    uploadSnapshotFile(snapshotFile);
                    getLog().info("Uploaded snapshot file to the RapidDeploy server.");
                } else {
                    getLog().info("Saved snapshot file locally in the target server [" + snapshotFile.getAbsolutePath() + "]");
                }

            } else {
                getLog().info("Standard snapshot.");

                // Take the snapshot using the default configuration
                takeSnapshot();
            }

        } catch (Exception e) {
            // Only Exception is caught, so an Error escapes unwrapped through the Throwable that
            // runTask declares.
            throw new RapidDeployException("Could not take Snapshot. Error: " + ExceptionHelper.stack2string(e));
        }
    }

    @Override
    public String getEnvironmentProductType() {
        return "WebLogic server domain";
    }
}
