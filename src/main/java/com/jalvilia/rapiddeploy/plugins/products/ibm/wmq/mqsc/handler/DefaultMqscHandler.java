/*
 * Deploys every MQSC file in each folder of a queue manager and returns a text report of what was
 * sent. When an overrides file exists, overrideMqsc reads each MQSC file into mqscData and
 * substitutes tokens in a fixed order through replaceAutoGenTokens, replaceTokensForScope and
 * searchReplace. It then strips leftover optional tokens and writes the result to a .ovr file
 * beside the original. One deployer from MqscDeployerFactory runs each file, writing runmqsc
 * output to a .out file, and the deployed text is appended to the report.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.handler;

import com.jalvilia.rapiddeploy.domain.wmq.MqscFile;
import com.jalvilia.rapiddeploy.domain.wmq.OverrideProperty;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.domain.wmq.WMQFolder;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.MqscDeployable;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.MqscDeployerFactory;
import com.jalvilia.rapiddeploy.utilities.config.WMQPropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultMqscHandler {
    private static final Log logger = LogFactory.getLog(DefaultMqscHandler.class);
    /**
     * Path of the file actually deployed for the current MQSC file; deployMqsc sets it before
     * overrideMqsc writes to it, and reads it back afterwards for the report.
     */
    private String overridenMqscFile;
    /**
     * Working copy of the current file's text; overrideMqsc fills it and every searchReplace call
     * rewrites it in place.
     */
    private String mqscData;
    /**
     * Passed to MqscDeployerFactory on each deployMqsc call, so properties set here, such as the
     * preview flag, are visible to the factory.
     */
    private final Properties props;

    public DefaultMqscHandler(Properties props) {
        this.props = props;
    }

    /**
     * Stores the flag in props as text before delegating; it stays set for later calls on this
     * handler, and a null flag is stored as the string "null".
     */
    public String deployMqsc(QueueManager qmgr, Boolean previewMode) {
        this.props.setProperty("wmq.qmgr.previewmode", String.valueOf(previewMode));
        return deployMqsc(qmgr);
    }

    public String deployMqsc(QueueManager qmgr) {
        logger.debug("DEPLOYING TO QUEUE MANAGER: " + qmgr.getQmgrPhysicalName() + " : ALIAS NAME(" + qmgr.getName() + ") : MODE(" + qmgr.getDeploymentMode().toString() + ").");

        String qmgrHostName = qmgr.getQmgrHostName();
        String qmgrName = qmgr.getQmgrPhysicalName();
        int qmgrPort = qmgr.getQmgrPort();

        logger.debug("Deploying to, Queue Manager Name: " + qmgrName + " on hostname: " + qmgrHostName + " Port: " + qmgrPort + "...");

        String mqsc = "";
        // One deployer serves every file of this queue manager; only its input and output paths
        // change per file.
        MqscDeployable deployer = new MqscDeployerFactory(props).createInstance(qmgr);

        if (qmgr != null && qmgr.getFolders() != null && ! qmgr.getFolders().isEmpty()) {
            for (WMQFolder folderName:qmgr.getFolders()) {
                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                mqsc = mqsc.concat("* \t============================= GETTING MQSC FILES FROM FOLDER: " + folderName.getName() + " =============================\n");
                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");

                logger.debug("GETTING MQSC FILES FROM FOLDER: " + folderName.getName());
                if (folderName.getMqscFiles() != null && ! folderName.getMqscFiles().isEmpty()) {
                    for (MqscFile mqscFile:folderName.getMqscFiles()) {
                        logger.debug("OVERRIDING MQSC FILE: " + mqscFile.getAbsolutePath());
                        // Strips the extension at the last dot, so /x/y/queues.mqsc gives
                        // /x/y/queues, which later becomes /x/y/queues.ovr and /x/y/queues.out; a
                        // path with no dot makes lastIndexOf return -1 and substring throw.
                        String mqscFilenameWithoutSuffix = mqscFile.getAbsolutePath().toString().substring(0,mqscFile.getAbsolutePath().toString().lastIndexOf("."));

                        String propsFile = this.props.getProperty("wmq.overrides.file.location");
                        // Token replacement happens only when the overrides location property
                        // names an existing path; otherwise the original file is deployed
                        // untouched.
                        if (propsFile != null && new File(propsFile).exists()) {
                            overridenMqscFile = mqscFilenameWithoutSuffix + ".ovr";
                            overrideMqsc(qmgr, folderName, mqscFile);

                            mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                            mqsc = mqsc.concat("* \t\t============================= OVERRIDEN MQSC FILE: " + overridenMqscFile + " =============================\n");
                            mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");

                            logger.debug("DEPLOYING OVERRIDEN MQSC FILE: " + overridenMqscFile);

                        } else {
                            logger.info("There is no props file for this environment so we will not attempt to override the mqsc file. If you need to override optional tokens then you will need a .pros file which can be empty if there are no other tokens  to override.");
                            // Without overrides the original file is the runmqsc input, and only
                            // the .out file is created beside it.
                            overridenMqscFile = mqscFile.getAbsolutePath().toString();

                            mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                            mqsc = mqsc.concat("* \t\t============================= MQSC FILE: " + overridenMqscFile + " =============================\n");
                            mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");

                            logger.debug("DEPLOYING OVERRIDEN MQSC FILE: " + overridenMqscFile);

                        }

                        String outputFile = mqscFilenameWithoutSuffix + ".out";

                        deployer.setInputFile(overridenMqscFile);
                        deployer.setOutputFile(outputFile);

                        // RapidDeployException must be unchecked for this method to compile, so a
                        // failed file ends the whole loop and no report is returned.
                        deployer.deploy();

                        // The report gets the text actually deployed, which is the .ovr content
                        // when overrides ran, read back from disk after deployment.
                        mqsc = mqsc.concat(FileServices.readFileAsString(new File(overridenMqscFile)) + "\n");

                    }
                } else {
                    logger.debug("NO MQSC FILES TO DEPLOY");
                    mqsc = mqsc.concat("NO MQSC FILES TO DEPLOY\n\n");
                }
            }
        }
        return mqsc;
    }

    /**
     * Builds the file named by overridenMqscFile, so deployMqsc must set that field first.
     */
    private void overrideMqsc(QueueManager qmgr, WMQFolder folderName, MqscFile mqscFile) {
        // Reset so text from the previous file does not carry into this one.
        mqscData = "";
        FileInputStream fstream;

        try {
            fstream = new FileInputStream(mqscFile.getAbsolutePath());
            BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(fstream)));

            String strLine;

            try {
                while ((strLine = br.readLine())!= null) {
                    // Every line is rejoined with \n whatever its original ending, so a non-empty
                    // file's text always ends with a newline.
                    mqscData = mqscData.concat(strLine) + "\n";
                }
            } finally {
                br.close();
            }

            replaceAutoGenTokens(qmgr, folderName, mqscFile);
            replaceTokensForScope(qmgr, folderName, mqscFile, "local");
            replaceTokensForScope(qmgr, folderName, mqscFile, "project");
            replaceTokensForScope(qmgr, folderName, mqscFile, "global");

            String optPref = WMQPropertyCache.getProperty("rapiddeploy.wmq.optional.token.prefix");
            String optSuff = WMQPropertyCache.getProperty("rapiddeploy.wmq.optional.token.suffix");
            String patternStr = optPref + ".*" + optSuff;
            // Leftover optional tokens are deleted, with prefix and suffix matched literally and
            // the lazy .*? stopping at the first suffix on the same line; with [[ and ]], "A [[X]]
            // B [[Y]]" becomes "A  B " rather than losing the middle B. A blank prefix skips this
            // step.
            if (StringUtils.isNotBlank(optPref)) {
                patternStr = Pattern.quote(optPref) + ".*?" + Pattern.quote(optSuff);
                String replacementStr = "";

                //Compile regular expression
                Pattern pattern = Pattern.compile(patternStr);

                // Replace all occurrences of pattern in input
                Matcher matcher = pattern.matcher(mqscData);
                mqscData = matcher.replaceAll("");
            }

            logger.info("Writing out overriden mqsc data to override file: " + overridenMqscFile);
            File omf = new File(overridenMqscFile);

            if (omf.exists()) omf.delete();

            BufferedWriter out = new BufferedWriter(new FileWriter(overridenMqscFile));
            out.write(mqscData);
            out.close();

        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new RapidDeployException("Error overriding MQSC File: " + overridenMqscFile);
        }
    }

    /**
     * Fills tokens built from the configured prefix and suffix: with prefix % and suffix %, folder
     * APP gives %QM_APP%, %HOST_APP% and %PORT_APP%, replaced by this queue manager's physical
     * name, host and port. The same values then go into tokens whose names come from
     * configuration, and the file-name token gets the MQSC file name without its extension.
     */
    private void replaceAutoGenTokens(QueueManager qmgr, WMQFolder folderName, MqscFile mqscFile) {
        String tokenPref = WMQPropertyCache.getProperty("rapiddeploy.wmq.token.prefix");
        String tokenSuf = WMQPropertyCache.getProperty("rapiddeploy.wmq.token.suffix");

        // Tokens reach searchReplace as regular expressions, so regex metacharacters in the
        // prefix, suffix or folder name act as pattern syntax, not literal text.
        String qmToken = tokenPref + "QM_" + folderName.getName() + tokenSuf;
        String hostToken = tokenPref + "HOST_" + folderName.getName() + tokenSuf;
        String portToken = tokenPref + "PORT_" + folderName.getName() + tokenSuf;
        String qmValue = qmgr.getQmgrPhysicalName();
        String hostValue = qmgr.getQmgrHostName();
        String portValue = Integer.toString(qmgr.getQmgrPort());

        searchReplace(qmToken, qmValue);
        searchReplace(hostToken, hostValue);
        searchReplace(portToken, portValue);

        String qmNameToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.name");
        String qmHostNameToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.hostname");
        String qmPortToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.port");

        qmToken = tokenPref + qmNameToken + tokenSuf;
        hostToken = tokenPref + qmHostNameToken + tokenSuf;
        portToken = tokenPref + qmPortToken + tokenSuf;

        searchReplace(qmToken, qmValue);
        searchReplace(hostToken, hostValue);
        searchReplace(portToken, portValue);

        String fileToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.filename.token.override");
        fileToken = tokenPref + fileToken + tokenSuf;

        searchReplace(fileToken, mqscFile.getFileName().substring(0, mqscFile.getFileName().lastIndexOf(".")));
    }

    /**
     * Looks up override properties for one scope from most to least specific: folder and file,
     * then folder with any file (*), then any folder with this file, then * for both, with local
     * before global at each level. Because earlier replacements consume the token, the most
     * specific match wins; folder APP and file queues.mqsc query (APP,queues), (APP,*), (*,queues)
     * and (*,*).
     */
    private void replaceTokensForScope(QueueManager qmgr, WMQFolder folderName, MqscFile mqscFile,String scope) {
        Set<OverrideProperty> overrideProperties = new HashSet<OverrideProperty>();

        logger.debug("OVERRIDE PROPERTIES FOR FOLDER: " + folderName.getName() + ", MQSC FILE: " + mqscFile.getFileName());
        logger.info("OVERRIDING TOKENS TAKEN FROM " + scope.toUpperCase() + " SCOPE");

        String folder = folderName.getName();
        String file = mqscFile.getFileName().substring(0,mqscFile.getFileName().lastIndexOf("."));

        // Get LOCAL override properties for queue manager
        overrideProperties = qmgr.getLocalOverrideProperties(folder, file, scope);
        searchReplace(overrideProperties);

        // Get GLOBAL override properties for queue manager
        overrideProperties = qmgr.getGlobalOverrideProperties(folder, file, scope);
        searchReplace(overrideProperties);

        // Get LOCAL override properties on folder level for queue manager
        overrideProperties = qmgr.getLocalOverrideProperties(folder, "*", scope);
        searchReplace(overrideProperties);

        //Get GLOBAL override properties on folder level for queue manager
        overrideProperties = qmgr.getGlobalOverrideProperties(folder, "*", scope);
        searchReplace(overrideProperties);

        //Get LOCAL override properties on file level for queue manager
        overrideProperties = qmgr.getLocalOverrideProperties("*", file, scope);
        searchReplace(overrideProperties);

        //Get GLOBAL override properties on file level for queue manager
        overrideProperties = qmgr.getGlobalOverrideProperties("*", file, scope);
        searchReplace(overrideProperties);

        //Get LOCAL override on ALL files and folders
        overrideProperties = qmgr.getLocalOverrideProperties("*", "*", scope);
        searchReplace(overrideProperties);

        //Get GLOBAL override on ALL files and folders
        overrideProperties = qmgr.getGlobalOverrideProperties("*", "*", scope);
        searchReplace(overrideProperties);
    }


    /**
     * Applies each property's key as a pattern and its value as the replacement, in the set's
     * iteration order.
     */
    private void searchReplace(Set<OverrideProperty> overrideProperties) {
        // Loop through all override properties
        for (OverrideProperty overrideProperty:overrideProperties) {
            logger.info("Searching and Replacing Override Property: " + overrideProperty);
            searchReplace(overrideProperty.getKey(),overrideProperty.getValue());
        }
    }

    /**
     * The key is compiled as a regex; find() only decides whether to log, since replaceAll starts
     * over from the beginning and replaces every match.
     */
    private void searchReplace(String key, String value) {
        Pattern pattern = Pattern.compile(key);
        Matcher matcher = pattern.matcher(mqscData);
        if (matcher.find()) {
            logger.info("Found pattern: " + key + ", Replacing with " + value);
            // quoteReplacement makes $ and \ in the value literal, so a value like A$1 is inserted
            // as written instead of being read as a group reference.
            mqscData = matcher.replaceAll(Matcher.quoteReplacement(value));
        }
    }
}
