/*
 * Takes a configuration snapshot of a WebSphere environment over JMX and stores it as a compacted
 * XML file. runTask gathers connection and filtering parameters, has WebSphereJmxSnapshot build a
 * ConfigurationData object, serialises it to XML, writes it under the snapshot configuration file
 * name, compacts it and then either uploads the result or leaves it on the target. Any Exception
 * along the way is rethrown as a RapidDeployException carrying the full stack trace text.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.jmx.outbound.was.WebSphereJmxSnapshot;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnapshotTask extends AbstractSnapshotTask {
    private static final Log log = LogFactory.getLog(SnapshotTask.class);
    
    @Override
    protected Log getLog() {
        return log;
    }
    
    @Override
    public String getEnvironmentProductType() {
        return "WebSphere Application Server domain";
    }
    
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        try {
            String hostname = getTaskParameterAsString("hostname");
            
            // A blank or missing hostname is replaced by localhost.
            if ( StringUtils.isBlank(hostname) ) {
                hostname = "localhost";
            }
            
            Integer port;
            
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric port, so
            // both cases fall back to 9080.
            try {
                port = Integer.valueOf(getTaskParameterAsString("port"));
            } catch (NumberFormatException nfe) {
                port = 9080;
            }
            
            String username = getTaskParameterAsString("username");
            String password = getTaskParameterAsString("password");
            String keyStorePath = getTaskParameterAsString("keyStorePath");
            String keyStorePassword = getTaskParameterAsString("keyStorePassword");
            String trustStorePath = getTaskParameterAsString("trustStorePath");
            String trustStorePassword = getTaskParameterAsString("trustStorePassword");
            String processOrder = getTaskParameterAsString("processOrder");
            String defaultServerTemplates = getTaskParameterAsString("defaultServerTemplates");
            String jmxExclusions = getTaskParameterAsString("jmxExclusions");
            
            getLog().info("Generating snapshot...");
            
            // The process order, default server templates and JMX exclusions are fixed at
            // construction, while the connection details are only given to getConfiguration.
            WebSphereJmxSnapshot webSphereJmxSnapshot = new WebSphereJmxSnapshot(processOrder, defaultServerTemplates, jmxExclusions);
            
            ConfigurationData data = webSphereJmxSnapshot.getConfiguration(getServer(), getEnvironment(), hostname, port, username, password, keyStorePath, trustStorePath, keyStorePassword, trustStorePassword);
            String xml = ObjectToXMLFileWriter.objectToXml(data, true);
            
            getLog().debug("XML >>" + xml + "<< XML");
            
            getLog().info("Writting XML configuration to snapshot file...");
            
            // The file is named after getSnapshotConfigurationFileName plus ".xml", its parent
            // directories are created first, and the XML is written in the platform default
            // charset.
            File file = new File(getSnapshotConfigurationFileName() + ".xml");
            file.getParentFile().mkdirs();
            FileUtils.writeStringToFile(file, xml, Charset.defaultCharset());
            
            File snapshotFile = compactSnapshot(file, true);

            // When isSaveOnTarget is true the compacted file stays at its local absolute path and
            // nothing is uploaded.
            if (!isSaveOnTarget()) {
                uploadSnapshotFile(snapshotFile);
                getLog().info("Uploaded snapshot file to the RapidDeploy server.");
            } else {
                getLog().info("Saved snapshot file locally in the target server " +
                        "[" + snapshotFile.getAbsolutePath() + "]");
            }
        } catch (Exception e) {
            // Only Exception is wrapped here, so Errors propagate unchanged.
            throw new RapidDeployException("Could not take Snapshot. Error: " + ExceptionHelper.stack2string(e));
        }
    }
}
