package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentPropertyFileServices;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.sed;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * <p>
 * This task provides the ability to search any file type and replace the search string with a paramaterized replacement
 * value. All parameters are used to perform the replacements.
 * </p>
 * <p>
 * You can tell the Search and Replace Filesets task which files to search
 * by using the fileset includes parameter.
 * <p>
 * <p>Parameters
 * <table border="1" cellpadding="2" cellspacing="0">
 * <tr>
 * <td valign="top"><b>Parameter</b></td>
 * <td valign="top"><b>Description</b></td>
 * <td align="center" valign="top"><b>Required</b></td>
 * <td align="center" valign="top"><b>Default</b></td>
 * </tr>
 * <tr>
 * <td valign="top">directoryToSearch</td>
 * <td valign="top">The full path to the directory to search for files to modify.</td>
 * <td valign="top" align="center">Yes</td>
 * <td valign="top" align="center">N/A</td>
 * </tr>
 * <tr>
 * <td valign="top">filesetIncludes</td>
 * <td valign="top">Which file patterns you want to include for parameter substitution.</td>
 * <td valign="top" align="center">Yes</td>
 * <td valign="top" align="center">N/A</td>
 * </tr>
 * <tr>
 * <td valign="top">filesetExcludes</td>
 * <td valign="top">Which file patterns you want to exclude for parameter substitution.</td>
 * <td valign="top" align="center">No</td>
 * <td valign="top" align="center">N/A</td>
 * </tr>
 * <tr>
 * <td valign="top">replaceAnyKeyValuewithValue</td>
 * <td valign="top">This allows for a OR replacement. Where the original file can have either a PASSWORD or DECRYPTED
 * PASSWORD as the value, but there desired state does not need to care.  So searching for PW and replacing it with*DECRYPTEDPW={SDKLFHWERIUHFDFKJHLISHF}</td>
 * <td valign="top" align="center">No</td>
 * <td valign="top" align="center">N/A</td>
 * </tr>
 * </table>
 * <p>
 * <p>Task Key-Value Properties File Values
 * <table border="1" cellpadding="2" cellspacing="0">
 * <tr>
 * <td valign="top"><b>Task Property</b></td>
 * <td valign="top"><b>Description</b></td>
 * <td valign="top"><b>Required</b></td>
 * <td align="center" valign="top"><b>Default</b></td>
 * </tr>
 * <tr>
 * <td valign="top">type</td>
 * <td valign="top">MUST be 'property', to properly map the two.</td>
 * <td valign="top">Yes</td>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">key</td>
 * <td valign="top">Full path to the parameter that you want to replace with a parameterized or hard-coded value.</td>
 * <td valign="top">Yes</td>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">value</td>
 * <td valign="top">Value to replace the key with, this can be parameterized.</td>
 * <td valign="top">Yes</td>
 * <td valign="top"></td>
 * </tr>
 * </table>
 * <p>
 * <p>Examples
 * <pre>
 *
 * steps=DeployArchiveTask,SetTomcatPermissions
 * DeployArchiveTask.hasPreparation = false
 * DeployArchiveTask.properties=deployDir,backup,backupDir
 * DeployArchiveTask.type = war
 * DeployArchiveTask.filePrefix= * product *
 * DeployArchiveTask.archiveRole = primary
 * DeployArchiveTask.filePostfix = build *
 * DeployArchiveTask.archiveSelectionType = latest
 * DeployArchiveTask.className = com.jalvilia.rapiddeploy.orchestration.tasks.DeployArchiveTask
 * DeployArchiveTask.deployDir = ${cms.deployDir}
 * DeployArchiveTask.backup = false
 * DeployArchiveTask.backupDir = /opt/rapiddeploy/deploy_office_tag_archives
 *
 * #Searching files-> job param server will replace the CellNodeServer after running SetTomcatPermissions
 * CommonConfiguration.properties
 * CommonConfiguration.properties.optional = true
 * CommonConfiguration.properties.type=property
 * CommonConfiguration.properties.key=external.default.Hostname
 * CommonConfiguration.properties.value=hostname
 * #Another one
 * CommonConfiguration.properties.type=property
 * CommonConfiguration.properties.key=external.default.ServerName
 * CommonConfiguration.properties.value=server-a-i002
 *
 * # Searching on certain file types
 * Cells/CellName/*.txt.type = property
 * Cells/CellName/*.txt.key = ERROR-THIS-PROPERTY
 * Cells/CellName/*.txt.value = Some string to replace the SEARCH KEY
 * Cells/CellName/*.txt.optional = true
 * Cells/CellName/*.txt.searchType = all_matches_types
 *
 * Cells/CellName/nodes/NodeName2/*.txt.type = property
 * Cells/CellName/nodes/NodeName2/*.txt.key = wrongJar.jar
 * Cells/CellName/nodes/NodeName2/*.txt.value = correctJar.jar
 * Cells/CellName/nodes/NodeName2/*.txt.optional = true
 * Cells/CellName/nodes/NodeName2/*.txt.searchType = selected_words
 * Cells/CellName/nodes/NodeName2/*.txt.rollback =false
 *
 * #Specific file to search
 * stringToReplace/cells/CellName/node/NodeName/example.file.extension.type = property
 * stringToReplace/cells/CellName/node/NodeName/example.file.extension.key =key1
 * stringToReplace/cells/CellName/node/NodeName/example.file.extension.value =value1
 * stringToReplace/cells/CellName/node/NodeName/example.file.extension.optional = true
 * stringToReplace/cells/CellName/node/NodeName/example.file.extension.rollback =false
 *
 * SetTomcatPermissions.className = com.jalvilia.rapiddeploy.orchestration.tasks.SetTomcatPermissions
 * SetTomcatPermissions.tomcatOwner = user1
 * SetTomcatPermissions.tomcatGroup = group1
 * SetTomcatPermissions.runWith = root
 * SetTomcatPermissions.tomcatDeployDir = ${cms.tomcatDeployDir}
 *
 * From context parameters.properties
 * rapiddeploy.types=war
 * war=com.jalvilia.rapiddeploy.orchestration.tasks.DeployArchiveTask,com.jalvilia.rapiddeploy.orchestration.tasks.SearchReplaceTask,SetTomcatPermissions,RestartTomcatTask
 * jar=com.jalvilia.rapiddeploy.orchestration.tasks.DeployArchiveTask,DeployOfficeTagTask,SetTomcatPermissions,RestartTomcatTask
 * zip=com.jalvilia.rapiddeploy.orchestration.tasks.DeployArchiveTask,DeployOfficeTagTask,SetTomcatPermissions,RestartTomcatTask
 * py=com.jalvilia.rapiddeploy.orchestration.tasks.BoReconfigure
 * sh=com.jalvilia.rapiddeploy.orchestration.tasks.ApplyConfigurationsTask,CopyTask
 * rev=com.jalvilia.rapiddeploy.orchestration.tasks.SearchAndReplaceFilesTask,SearchReplaceTask,ApplyConfigurationsTask,CopyTask
 * xt=com.jalvilia.rapiddeploy.orchestration.tasks.SearchAndReplaceFilesetsTask
 *
 *
 *
 * </pre>
 */

public class SearchReplaceFilesetsTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(SearchReplaceFilesetsTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Runs only when the required task parameters are present; otherwise it returns without doing
     * anything and without raising an error.
     */
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (hasRequiredTaskParams()) {
            /* Params from tasks.properties */
            String directoryToSearch = getTaskParameterAsString("directoryToSearch");                /* Directory containing files to search and replace string tokens */
            Map<String, String> keyValuePairs = getTaskEntries(TYPE_PROPERTY);    /* List of keys (tokens) and values (replacement) in tasks properties */
            String filesetIncludes = getTaskParameterAsString("filesetIncludes");
            String filesetExcludes = getTaskParameterAsString("filesetExcludes");

            // Boolean.valueOf gives true only for a case-insensitive "true", so a missing or
            // misspelled value turns off the key-anchored replacement mode.
            Boolean replaceKeyValueWithValue = Boolean.valueOf(getTaskParameterAsString("replaceAnyKeyValuewithValue"));

            // Validate parameters.
            if (StringUtils.isBlank(directoryToSearch)) {
                // Both blank checks come before the readability check, so an empty
                // directoryToSearch or filesetIncludes always fails the task, whatever failOnError
                // says.
                throw new Exception("directoryToSearch cannot be empty.");
            }
            if (StringUtils.isBlank(filesetIncludes)) {
                throw new Exception("filesetIncludes cannot be empty.");
            }
            // This is the project File type, not java.io.File; canRead and getAbsolutePath are
            // what the rest of the method relies on.
            File root = new File(directoryToSearch);

            // validate
            if (!root.canRead()) {
                // With failOnError false, an unreadable root ends the task quietly and leaves
                // every file untouched.
                if (getFailOnError()) {
                    throw new Exception("Cannot read directoryToSearch: " + directoryToSearch);
                } else {
                    getLog().error("Cannot read directoryToSearch: " + directoryToSearch);
                    getLog().info("Continuing as failOnError: " + getFailOnError());
                    return;
                }
            }

            // validate keyValue pairs exist
            if (keyValuePairs == null || false != keyValuePairs.isEmpty()) {
                throw new Exception("At least one task entry with type PROPERTY must be set.");
            }

            // The entries are copied into Properties because
            // EnvironmentPropertyFileServices.convertToList takes that type.
            Properties properties = new Properties();

            for (String keyValuePair : keyValuePairs.keySet()) {
                properties.put(keyValuePair, keyValuePairs.get(keyValuePair));
            }

            // filesetExcludes may be null or blank because it is optional; only the includes
            // pattern is required.
            FileSet fs = FileServices.createFileSet(root, filesetIncludes, filesetExcludes);
            // These returned files are relative to the root.
            String[] inclFiles = fs.getDirectoryScanner(new Project()).getIncludedFiles();
            List<EnvironmentProperty> environmentProperties = EnvironmentPropertyFileServices
                    .convertToList(properties);

            //search field in file on keys and compare and replace
            for (EnvironmentProperty environmentProperty : environmentProperties) {
                // Keys are applied one after another to each file, so a value written by an
                // earlier key can be matched by a later key.
                String key = environmentProperty.getKey();
                String value = environmentProperty.getValue();

                // Password-format values are masked in the debug log; other values, encrypted ones
                // included, are logged in clear.
                if (!environmentProperty.isPasswordFormat()) {
                    getLog().debug("Searching for: >" + key + "< Replacing with: >" + value + "<");
                } else {
                    getLog().debug("Searching for: >" + key + "< Replacing with: >*********<");
                }

                // Each file has its own try, so a failure on one file does not skip the remaining
                // files for this key, and the error fails the task when failOnError is set.
                // user wants to replace values, if any one of these values is found in any of the keys in thier file
                // then replace with the desired value, regardless of original field
                // shortcoming, exclude support for regex chars
                for (String inclFile : inclFiles) {
                    try {
                        // The scanner returns paths relative to root, so they are rebuilt as root
                        // plus separator plus relative path, for example root /opt/app and
                        // conf/a.xml give /opt/app/conf/a.xml.
                        File file = new File(root.getAbsolutePath() + File.separatorChar + inclFile);
                        // In this mode the whole rest of the line after "key =" is replaced. For
                        // key db.pw and value x, the pattern is db.pw\ *=.* and the replacement is
                        // db.pw=x. The key is used as a regex, so characters such as '.' match any
                        // character.
                        if (replaceKeyValueWithValue) {

                            // setup slightly different replacement to include actual key for
                            // regex in replacement
                            String newSearchKey = key + "\\ *=.*";

                            // add the key to value
                            String newSearchValue = key + "=" + value;

                            // The file is both source and target, so it is rewritten in place.
                            // This branch passes only the password flag, not the encrypted flag.
                            sed.replaceAll(file,
                                    file,
                                    newSearchKey,
                                    newSearchValue, environmentProperty.isPasswordFormat());

                        } else {
                            sed.replaceAll(file,
                                    file,
                                    key,
                                    value, environmentProperty.isPasswordFormat() || environmentProperty.isEncryptedFormat());
                        }
                    } catch (Exception e1) {
                        getLog().error("Replacement failed: ", e1);
                        if (getFailOnError()) {
                            throw e1;
                        }
                    }
                }
            }
        }
    }
}
