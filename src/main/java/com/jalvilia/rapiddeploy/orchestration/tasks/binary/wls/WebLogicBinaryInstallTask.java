/*
 * Installs WebLogic from an installer jar in silent mode. runTask reads the task parameters plus
 * the LOCAL_JVMS property entry and fills a BeaInstaller with seven named DataValue entries,
 * setting defaults first and then overriding them from the parameters. A missing beaHome,
 * wlsInstallDir, features or installer jar is rejected with an exception. The object is written as
 * silent.xml in the server temp directory, the chosen java runs the jar with that file and an
 * install.log path, and the log is then printed. On non-Windows hosts a recursive chmod is started
 * on a path built from the temp directory, process id and jar name.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.wls;

import com.jalvilia.rapiddeploy.domain.weblogic10.BeaInstaller;
import com.jalvilia.rapiddeploy.domain.weblogic10.DataValue;
import com.jalvilia.rapiddeploy.domain.weblogic10.InputFields;
import com.jalvilia.rapiddeploy.domain.weblogic10.ObjectFactory;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.Cat;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XmlFormatter;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task takes a Weblogic Binary Jar, installs it to the specified location using a generated XML file.
 */
public class WebLogicBinaryInstallTask extends AbstractDeploymentTask {
    private final static Log log = LogFactory.getLog(WebLogicBinaryInstallTask.class);
    /**
     * Both this and processId are set at the start of each run from getServerTmpDir and
     * getCurrentProcessId, and they only feed the silent.xml, install.log and archiveRoot paths.
     */
    private String tmpDir;
    private String processId;
    /**
     * These are the entry names written into the installer XML, and LOCAL_JVMS is also the key
     * read from the task's property entries.
     */
    public static final String BEAHOME = "BEAHOME";
    public static final String WLS_INSTALL_DIR = "WLS_INSTALL_DIR";
    public static final String COMPONENT_PATHS = "COMPONENT_PATHS";
    public static final String FEATURES = "FEATURES";
    public static final String LOCAL_JVMS = "LOCAL_JVMS";
    public static final String NODE_MANAGER_PORT = "NODE_MANAGER_PORT";
    public static final String INSTALL_NODE_MANAGER_SERVICE = "INSTALL_NODE_MANAGER_SERVICE";

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Only these two are registered as required here. beaHome, wlsInstallDir, features and a null
     * jar path are rejected inside runTask instead, while componentPaths is passed through
     * unchecked.
     */
    public WebLogicBinaryInstallTask() {
        // Add mandatory parameters
        getRequiredTaskParams().add("installationJarPath");
        getRequiredTaskParams().add("componentPaths");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {


        // Property entries are used only for LOCAL_JVMS; every other value comes from task
        // parameters.
        Map<String, String> configurationParameters = getTaskEntries(TYPE_PROPERTY);


        // What we have, where it is and where we want it
        String installationJarPath = getTaskParameterAsString("installationJarPath");

        // Script arguments
        String componentPaths = getTaskParameterAsString("componentPaths");
        String features = getTaskParameterAsString("features");
        String installNodeManagerService = getTaskParameterAsString("installNodeManagerService");
        String beaHome = getTaskParameterAsString("beaHome");
        String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");
        String nodeManagerPort = getTaskParameterAsString("nodeManagerPort");

        // Unlike the other inputs, LOCAL_JVMS is not a task parameter. A null value keeps the Java
        // home default, while a blank one is written into the XML but does not change the java
        // executable chosen later.
        String local_JVMS = configurationParameters.get(LOCAL_JVMS);

        getLog().info("Passed parameters for this run\t: ");
        getLog().info("Property (deployFile) \t\t: " + installationJarPath);
        getLog().info("Property (unpackLocation) \t\t: " + getTmpDir());
        getLog().info("Property (BEAHOME) \t\t: " + beaHome);
        getLog().info("Property (USER_INSTALL_DIR) \t\t: " + wlsInstallDir);
        getLog().info("Property (INSTALL_NODE_MANAGER_SERVICE) \t\t: " + installNodeManagerService);
        getLog().info("Property (NODE_MANAGER_PORT) \t\t: " + nodeManagerPort);
        getLog().info("Property (COMPONENT_PATHS) \t\t: " + componentPaths);
        getLog().info("Property (LOCAL_JVMS) \t\t: " + local_JVMS);

        /**
         * Start building the weblogic binary installer input
         */
        ObjectFactory wlsFactory = new ObjectFactory();

        BeaInstaller beaInstaller = wlsFactory.createBeaInstaller();
        InputFields inputFields = wlsFactory.createInputFields();
        // Three entries get defaults before validation so the checks below only need to overwrite
        // them: LOCAL_JVMS gets this process's Java home, INSTALL_NODE_MANAGER_SERVICE gets no and
        // NODE_MANAGER_PORT gets 5556.
        DataValue dataValueLOCAL_JVMS = wlsFactory.createDataValue();

        dataValueLOCAL_JVMS.setName(LOCAL_JVMS);
        //defaulted to the RapidDeploy JDK
        dataValueLOCAL_JVMS.setValue(getJavaHome());

        DataValue dataValueINSTALL_NODE_MANAGER_SERVICE = wlsFactory.createDataValue();
        dataValueINSTALL_NODE_MANAGER_SERVICE.setName(INSTALL_NODE_MANAGER_SERVICE);
        dataValueINSTALL_NODE_MANAGER_SERVICE.setValue("no");

        DataValue dataValueNODE_MANAGER_PORT = wlsFactory.createDataValue();
        dataValueNODE_MANAGER_PORT.setName(NODE_MANAGER_PORT);
        dataValueNODE_MANAGER_PORT.setValue("5556");

        /**
         * Test if we are in Windows and it's flag to
         * install the NodeManager service.
         */
        if (getOsName().startsWith("Windows")) {
            // The parameter is honoured only on Windows; on any other OS the entry stays no even
            // when installNodeManagerService is set.
            if (installNodeManagerService == null) {
                log.warn("No INSTALL_NODE_MANAGER_SERVICE value specified, defaulting to: " + dataValueINSTALL_NODE_MANAGER_SERVICE.getValue());
            } else {
                dataValueINSTALL_NODE_MANAGER_SERVICE.setValue(installNodeManagerService);
            }
        }

        /**
         * Check for nulls for mandatory arguments
         */
        if (beaHome == null) {
            // The concatenated value is always null here, so the message identifies only the
            // missing key.
            throw new Exception("No BEAHOME value specified: " + beaHome);
        }

        if (wlsInstallDir == null) {
            throw new Exception("No WLS_INSTALL_DIR value specified: " + wlsInstallDir);
        }

        if (features == null) {
            throw new Exception("No FEATURES value specified: " + features);
        }

        if (local_JVMS == null) {
            log.warn("No LOCAL_JVMS value specified, local JAVA_HOME will be used:  " + dataValueLOCAL_JVMS.getValue());
        } else {
            dataValueLOCAL_JVMS.setValue(local_JVMS);
        }

        /**
         * Check optional values
         */
        if (nodeManagerPort == null) {
            log.warn("No NODE_MANAGER_PORT value specified, default 5556 will be used:  " + dataValueNODE_MANAGER_PORT.getValue());
        } else {
            dataValueNODE_MANAGER_PORT.setValue(nodeManagerPort);
        }

        /**
         * All arguments are added to the inputFields object including LOCAL_JVMS
         */

        DataValue dataValueBEAHOME = wlsFactory.createDataValue();
        dataValueBEAHOME.setName(BEAHOME);
        dataValueBEAHOME.setValue(beaHome);

        DataValue dataValueWLS_INSTALL_DIR = wlsFactory.createDataValue();
        dataValueWLS_INSTALL_DIR.setName(WLS_INSTALL_DIR);
        dataValueWLS_INSTALL_DIR.setValue(wlsInstallDir);

        DataValue dataValueCOMPONENT_PATHS = wlsFactory.createDataValue();
        dataValueCOMPONENT_PATHS.setName(COMPONENT_PATHS);
        dataValueCOMPONENT_PATHS.setValue(componentPaths);

        DataValue dataValueFEATURES = wlsFactory.createDataValue();
        dataValueFEATURES.setName(FEATURES);
        dataValueFEATURES.setValue(features);


        // All seven entries go into one list, and the order they are added is the order they
        // appear under InputFields when serialized.
        inputFields.getDataValue().add(dataValueBEAHOME);
        inputFields.getDataValue().add(dataValueWLS_INSTALL_DIR);
        inputFields.getDataValue().add(dataValueCOMPONENT_PATHS);
        inputFields.getDataValue().add(dataValueFEATURES);
        inputFields.getDataValue().add(dataValueINSTALL_NODE_MANAGER_SERVICE);
        inputFields.getDataValue().add(dataValueNODE_MANAGER_PORT);
        inputFields.getDataValue().add(dataValueLOCAL_JVMS);

        beaInstaller.setInputFields(inputFields);

        tmpDir = getServerTmpDir();
        processId = getCurrentProcessId();

        // The jar check comes after the installer object is built but before silent.xml is written
        // or anything runs, so a missing path or a directory fails without writing to the temp
        // directory.
        if (installationJarPath == null) {
            throw new Exception("No install Jar (deployFile) file entered : " + installationJarPath);
        }

        // Create the File object
        File deployArchiveFile = new File(installationJarPath);

        // Check if it is actually a file and not a directory
        if (!deployArchiveFile.isFile()) {
            throw new Exception("Installer Jar file (deployFile) not found: " + installationJarPath);
        }

        // Put the deployment archive file into the set of Job parameters
        getJobParams().put("deployFile", getDeploymentArchiveFile());

        // from a path like "c:\dir\myjar.jar" I want the file name. "myjar.jar"
        String deployArchiveFilename = deployArchiveFile.getName();

        // root of where the jar is extracted.
        String archiveRoot = new String(tmpDir + File.separatorChar + processId + "_" + deployArchiveFilename);

        // These are fixed names in the temp directory, so each run replaces the previous run's
        // silent.xml and install.log.
        File silentFile = new File(tmpDir + File.separatorChar + "silent.xml");
        File logFile = new File(tmpDir + File.separatorChar + "install.log");


        /**
         * Serialize the XML
         */
        String result = ObjectToXMLFileWriter.objectToXml(beaInstaller);
        // The formatted string is only logged; the file itself is written separately by the next
        // call.
        result = XmlFormatter.format(result);
        getLog().info("SERIALIZED XML>>" + result + "<<SERIALIZED XML");

        ObjectToXMLFileWriter.objectToXml(beaInstaller, silentFile);

        String cmdOpts = "";

        // On macOS the installer JVM is told that its os.name is unix.
        if (getOsName().startsWith("Mac")) cmdOpts = "-Dos.name=unix";
        String javaExecutable = getJavaExecutable();
        String ext = "";
        if (isWindows()) ext = ".exe";
        // A non-blank LOCAL_JVMS overrides the executable, using the separator from OsUtils. For
        // example, /opt/jdk becomes /opt/jdk/bin/java, and on Windows C:\jdk becomes
        // C:\jdk\bin\java.exe.
        if (!StringUtils.isBlank(local_JVMS)) {
            javaExecutable = local_JVMS + OsUtils.getFileSep() + "bin" + OsUtils.getFileSep() + "java" + ext;
        }

        // With /opt/jdk as LOCAL_JVMS on Linux, /tmp as the temp directory and /stage/wls.jar as
        // the installer, this runs /opt/jdk/bin/java -Xmx256m -jar /stage/wls.jar -mode=silent
        // -silent_xml=/tmp/silent.xml -log=/tmp/install.log.
        LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(javaExecutable
                + " "
                + cmdOpts
                + " -Xmx256m -jar "
                + installationJarPath
                + " -mode=silent -silent_xml="
                + silentFile.getAbsolutePath()
                + " -log="
                + logFile.getAbsolutePath(), true);

        // Dump the install log file
        Cat.cat(logFile.getAbsolutePath());


        getLog().info("Task [ " + getTaskName() + " ]...Fixing permissions...");


        // With temp directory /tmp, process id 1234 and installer wls.jar, archiveRoot is
        // /tmp/1234_wls.jar. The chmod process is started and the method returns without waiting
        // for it.
        if (!isWindows()) Runtime.getRuntime().exec("chmod -R +x " + archiveRoot);
    }


}
