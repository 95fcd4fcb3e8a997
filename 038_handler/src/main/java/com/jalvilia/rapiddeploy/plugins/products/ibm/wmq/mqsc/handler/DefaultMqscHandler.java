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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default MQSC Handler used to deploy the MQSC files of a Queue Manager.<br>
 * <br>
 * When an overrides file is configured, each MQSC file is first copied to an
 * override file (.ovr) in which tokens are replaced:<br>
 * - automatically generated tokens for the queue manager name, host and port<br>
 * - override properties taken from the local, project and global scopes<br>
 * - optional tokens left over are removed<br>
 * <br>
 * Token prefixes and suffixes are read from the WMQ property cache.
 */
public class DefaultMqscHandler {

    private static final Log logger = LogFactory.getLog(DefaultMqscHandler.class);
    private String overridenMqscFile;
    private String mqscData;
    private final Properties props;


    public DefaultMqscHandler(Properties props) {
        this.props = props;
    }

    /**
     * Delegate deployment to the correct deployer handling possible run modes and deployment<br>
     * modes for this particular folder and mqsc project.
     * @param qmgr
     * @param previewMode set preview mode true will mean only a preview mode is performed
     */
    public String deployMqsc(QueueManager qmgr, Boolean previewMode){
        // The preview flag is stored in the shared props before deploying, so it persists for
        // later calls that use the same Properties.
        props.setProperty("wmq.qmgr.previewmode", String.valueOf(previewMode));
        return deployMqsc(qmgr);
    }

    /**
     * Delegate deployment to the correct deployer handling possible run modes and deployment<br>
     * modes for this particular folder and mqsc project.
     * @param qmgr
     */
    public String deployMqsc(QueueManager qmgr){

        logger.debug("DEPLOYING TO QUEUE MANAGER: "+qmgr.getQmgrPhysicalName() +" : ALIAS NAME("+qmgr.getName()+") : MODE("+qmgr.getDeploymentMode().toString()+").");

        String qmgrHostName = qmgr.getQmgrHostName();
        String qmgrName = qmgr.getQmgrPhysicalName();
        int qmgrPort = qmgr.getQmgrPort();
        logger.debug("Deploying to, Queue Manager Name: "+qmgrName+" on hostname: "+qmgrHostName+" Port: "+qmgrPort+"...");

        String mqsc = "";

        // The deployer is created before the null check on qmgr, and the debug logging above
        // dereferences qmgr too.
        MqscDeployable deployer = new MqscDeployerFactory(props).createInstance(qmgr);

        if(qmgr!=null && qmgr.getFolders()!=null) {
            if(!qmgr.getFolders().isEmpty()){
                for (WMQFolder folderName : qmgr.getFolders()) {
                    mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                    mqsc = mqsc.concat("* 	============================= GETTING MQSC FILES FROM FOLDER: "+folderName.getName()+" =============================\n");
                    mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");

                    logger.debug("GETTING MQSC FILES FROM FOLDER: "+folderName.getName());
                    if(folderName.getMqscFiles()!=null && !folderName.getMqscFiles().isEmpty()) {
                        for(MqscFile mqscFile : folderName.getMqscFiles()) {
                            logger.debug("OVERRIDING MQSC FILE: "+mqscFile.getAbsolutePath());

                            // The suffix is cut at the last "." of the path. A path with no "."
                            // gives lastIndexOf -1 and substring throws.
                            String mqscFilenameWithoutSuffix = mqscFile.getAbsolutePath().toString().substring(0, mqscFile.getAbsolutePath().toString().lastIndexOf("."));

                            String propsFile =props.getProperty("wmq.overrides.file.location");
                            // Overriding only happens when the configured overrides file exists.
                            // Otherwise the original MQSC file is deployed unchanged and no
                            // optional tokens are removed.
                            if(propsFile!=null && new File(propsFile).exists()){
                                // The override file sits beside the source file with ".ovr" in
                                // place of its suffix, e.g. "/x/app.mqsc" becomes "/x/app.ovr".
                                // overrideMqsc reads this field, so it must be set before the
                                // call.
                                overridenMqscFile = mqscFilenameWithoutSuffix+".ovr";


                                overrideMqsc(qmgr, folderName, mqscFile);

                                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                                mqsc = mqsc.concat("* 		============================= OVERRIDEN MQSC FILE: "+overridenMqscFile+" =============================\n");
                                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                                logger.debug("DEPLOYING OVERRIDEN MQSC FILE: "+ overridenMqscFile);
                            } else {
                                logger.info("There is no props file for this environment so we will not attempt to override the mqsc file." +
                                        " If you need to override optional tokens then you will need a .pros file which can be empty if there are no other tokens " +
                                        " to override.");
                                overridenMqscFile = mqscFile.getAbsolutePath().toString();
                                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                                mqsc = mqsc.concat("* 		============================= MQSC FILE: "+overridenMqscFile+" =============================\n");
                                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                                logger.debug("DEPLOYING OVERRIDEN MQSC FILE: "+ overridenMqscFile);
                            }

                            // Deployer output goes to a sibling ".out" file, e.g. "/x/app.out".
                            String outputFile = mqscFilenameWithoutSuffix+".out";

                            deployer.setInputFile(overridenMqscFile);
                            deployer.setOutputFile(outputFile);
                            deployer.deploy();

                            // The returned text includes each deployed file's contents after its
                            // banner, so the result is a full record of the MQSC that was run.
                            mqsc = mqsc.concat(FileServices.readFileAsString(new File(overridenMqscFile))+"\n");

                        }
                    }else{
                        logger.debug("NO MQSC FILES TO DEPLOY");
                        mqsc = mqsc.concat("NO MQSC FILES TO DEPLOY\n\n");
                    }
                }
            }
        }
        return mqsc;
    }

    /**
     * Reads the mqsc file, replaces the automatically generated tokens and the
     * tokens of the local, project and global scopes, removes the remaining
     * optional tokens and writes the result to the override file.
     *
     * @param qmgr
     * @param folderName
     * @param mqscFile
     */
    private void overrideMqsc(QueueManager qmgr, WMQFolder folderName, MqscFile mqscFile) {

        // mqscData is per-file state held in a field and reset here; the searchReplace helpers
        // work on it, so this handler is not safe to use from several threads at once.
        mqscData = "";

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(mqscFile.getAbsolutePath()))));
            String strLine;

            try {
                //Read the mqsc file
                while ((strLine = br.readLine()) != null) {
                    // Lines are rejoined with "\n" whatever the original line endings were, and
                    // the result always ends with a newline.
                    mqscData = mqscData.concat(strLine) + "\n";
                }
            } finally {
                br.close();
            }
            replaceAutoGenTokens(qmgr, folderName, mqscFile);

            //OVERRIDE TOKENS FOR EACH SCOPE
            replaceTokensForScope(qmgr, folderName, mqscFile, "local");
            replaceTokensForScope(qmgr, folderName, mqscFile, "project");
            replaceTokensForScope(qmgr, folderName, mqscFile, "global");

            //REMOVE ALL OPTIONAL TOKENS....
            String optPref = WMQPropertyCache.getProperty("rapiddeploy.wmq.optional.token.prefix");
            String optSuff = WMQPropertyCache.getProperty("rapiddeploy.wmq.optional.token.suffix");
            // The pattern uses a reluctant ".*?" between prefix and suffix, so each optional
            // token is removed from its prefix to the nearest following suffix.
            // "." does not match newlines, so a token never spans lines.
            String patternStr = optPref+".*?"+optSuff;
            // Removal is skipped when the optional prefix is blank, since the pattern would then
            // reduce to ".*" plus the suffix and could erase whole lines.
            if(StringUtils.isNotBlank(optPref)){
                patternStr = Pattern.quote(optPref)+".*?"+Pattern.quote(optSuff);
                String replacementStr="";
                Pattern pattern = Pattern.compile(patternStr);
                Matcher matcher = pattern.matcher(mqscData);
                mqscData = matcher.replaceAll("");
            }

            logger.info("Writing out overriden mqsc data to override file: "+overridenMqscFile);
            File omf = new File(overridenMqscFile);
            // Any earlier ".ovr" file is removed before writing; FileWriter would truncate it
            // anyway.
            if(omf.exists()){
                omf.delete();
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(overridenMqscFile));
            out.write(mqscData);
            out.close();

        }catch (Exception e){
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Error overriding MQSC File: "+overridenMqscFile);
        }
    }

    private void replaceAutoGenTokens(QueueManager qmgr, WMQFolder folderName, MqscFile mqscFile) {
        //OVERRIDE TOKEN VALUES

        String tokenPref = WMQPropertyCache.getProperty("rapiddeploy.wmq.token.prefix");
        String tokenSuf = WMQPropertyCache.getProperty("rapiddeploy.wmq.token.suffix");

        //Auto generated tokens: <prefix>QM_<folder><suffix>, <prefix>HOST_<folder><suffix>, <prefix>PORT_<folder><suffix>
        String qmToken = tokenPref+"QM_"+folderName.getName()+tokenSuf;
        String hostToken = tokenPref+"HOST_"+folderName.getName()+tokenSuf;
        String portToken = tokenPref+"PORT_"+folderName.getName()+tokenSuf;

        String qmValue = qmgr.getQmgrPhysicalName();
        String hostValue = qmgr.getQmgrHostName();
        String portValue = Integer.toString(qmgr.getQmgrPort());

        searchReplace(qmToken, qmValue);
        searchReplace(hostToken, hostValue);
        searchReplace(portToken, portValue);


        String qmNameToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.name");
        String qmHostNameToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.hostname");
        String qmPortToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.port");


        // Tokens whose names come from the property cache are replaced with the same queue manager
        // values as the folder-specific ones.
        qmToken = tokenPref+qmNameToken+tokenSuf;
        hostToken = tokenPref+qmHostNameToken+tokenSuf;
        portToken = tokenPref+qmPortToken+tokenSuf;


        searchReplace(qmToken, qmValue);
        searchReplace(hostToken, hostValue);
        searchReplace(portToken, portValue);


        //Replace the file name token with the mqsc file name without its suffix
        String fileToken = WMQPropertyCache.getProperty("rapiddeploy.wmq.filename.token.override");
        fileToken = tokenPref+fileToken+tokenSuf;
        // The file name token gets the MQSC file name without its suffix; as above, a name with no
        // "." throws.
        searchReplace(fileToken, mqscFile.getFileName().substring(0, mqscFile.getFileName().lastIndexOf(".")));
    }

    private void replaceTokensForScope(QueueManager qmgr, WMQFolder folderName, MqscFile mqscFile, String scope) {

        //Override properties: the key being the token and the value being its replacement.
        Set<OverrideProperty> overrideProperties = new HashSet<OverrideProperty>();

        logger.debug("OVERRIDE PROPERTIES FOR FOLDER: " + folderName.getName()+", MQSC FILE: "+mqscFile.getFileName());
        logger.info("OVERRIDING TOKENS TAKEN FROM "+scope.toUpperCase()+" SCOPE");


        //Properties for this folder and this file are applied first.
        String folder = folderName.getName();
        // The file key used for property lookup is the file name without its suffix, matching the
        // file name token.
        String file = mqscFile.getFileName().substring(0, mqscFile.getFileName().lastIndexOf("."));
        // Local properties are applied before global ones at each level, so a local value wins
        // when both define the same token.
        overrideProperties = qmgr.getLocalOverrideProperties(folder, file, scope);
        searchReplace(overrideProperties);

        overrideProperties = qmgr.getGlobalOverrideProperties(folder, file, scope);
        searchReplace(overrideProperties);

        //Properties for this folder and any file.
        overrideProperties =  qmgr.getLocalOverrideProperties(folder, "*", scope);
        searchReplace(overrideProperties);

        overrideProperties =  qmgr.getGlobalOverrideProperties(folder, "*", scope);
        searchReplace(overrideProperties);

        //Properties for any folder and this file.
        overrideProperties = qmgr.getLocalOverrideProperties("*", file, scope);
        searchReplace(overrideProperties);

        overrideProperties = qmgr.getGlobalOverrideProperties("*", file, scope);
        searchReplace(overrideProperties);

        //Properties for any folder and any file.
        overrideProperties = qmgr.getLocalOverrideProperties("*", "*", scope);
        searchReplace(overrideProperties);

        overrideProperties = qmgr.getGlobalOverrideProperties("*", "*", scope);
        searchReplace(overrideProperties);

    }

    /**
     * The set is a HashSet from the queue manager, so the order of replacement within one set is
     * not defined. Overlapping keys in one set can give different results.
     */
    private void searchReplace(Set<OverrideProperty> overrideProperties) {

        for (OverrideProperty overrideProperty : overrideProperties) {
            logger.info("Searching and Replacing Override Property: " + overrideProperty);
            searchReplace(overrideProperty.getKey(), overrideProperty.getValue());
        }
    }

    private void searchReplace(String key, String value) {
        // The key is compiled as a regular expression, so token prefixes, suffixes or property
        // keys holding regex metacharacters match by pattern, not literally. The value is quoted
        // before replaceAll, so a "$" or "\" in it is written literally.
        Pattern pattern = Pattern.compile(key);
        Matcher matcher = pattern.matcher(mqscData);
        // find() is checked first only to log when a token is present; when nothing matches,
        // mqscData is left as is.
        if (matcher.find()) {
            logger.info("Found pattern: " + key + ", Replacing with " + value);
            mqscData = matcher.replaceAll(Matcher.quoteReplacement(value));
        }
    }

}
