package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentPropertyFileServices;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.sed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This task provides the ability to search any file type and replace the search string
 * with a paramaterized replacement value. All parameters are used to perform the replacements.
 * </p>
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
 * <td valign="top">The full path to the directory to search for files to modify or the word operationDir. If operationDir is used, it will set the full path to the directory to search for files to modify to operationDir from the archive that this task is part of.</td>
 * <td valign="top" align="center">Yes</td>
 * <td valign="top" align="center">N/A</td>
 * </tr>
 * <tr>
 * <td valign="top">fileExtensions</td>
 * <td valign="top">Extension of the files you want to perform parameter substitution on.</td>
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
public class SearchReplaceTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(SearchReplaceTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // Without the required task parameters the task does nothing and raises no error.
        if (hasRequiredTaskParams()) {
            /* Params from tasks.properties */
            String sourceDirectoryToSearch = getTaskParameterAsString("directoryToSearch");
            Map<String, String> keyValuePairs = getTaskEntries(TYPE_PROPERTY);    /* List of keys (tokens) and values (replacement) in tasks properties */
            String fileExtensionsString = getTaskParameterAsString("fileExtensions");

            Boolean replaceKeyValueWithValue = Boolean.valueOf(getTaskParameterAsString("replaceAnyKeyValuewithValue"));

            // TODO Add DirectoryToSearch param into validation
            // validate directoryToSearch parameter, set if operationDir is used
            if (sourceDirectoryToSearch.equals("operationDir")) {
                getLog().debug("directoryToSearch is: " + sourceDirectoryToSearch);
                sourceDirectoryToSearch = getExpandedWarOrEar();
                getLog().debug("directoryToSearch set to: " + sourceDirectoryToSearch);
            }

            File root = new File(sourceDirectoryToSearch);

            // The archive extraction directory is made inside the search root. It is deleted after
            // each archive is repacked.
            File jarTemp = new File(sourceDirectoryToSearch + File.separatorChar + "jarTemp");
            // validate
            if (!root.canRead()) {
                if (getFailOnError()) {
                    throw new Exception("Cannot read directoryToSearch: " + sourceDirectoryToSearch);
                } else {
                    getLog().error("Cannot read directoryToSearch: " + sourceDirectoryToSearch);
                    getLog().info("Continuing as failOnError: " + getFailOnError());
                    return;
                }
            }

            // validate keyValue pairs exist
            if (keyValuePairs == null || false != keyValuePairs.isEmpty()) {
                throw new Exception("At least one task entry with type PROPERTY must be set.");
            }

            Properties properties = new Properties();

            for (String keyValuePair : keyValuePairs.keySet()) {
                properties.put(keyValuePair, keyValuePairs.get(keyValuePair));
            }

            // These default extensions are used only when fileExtensions is null or empty. A value
            // such as "xml, conf" has its spaces removed and becomes {"xml","conf"}.
            String[] extensions = new String[]{"MF", "xml", "xslt", "dat", "conf", "xmi", "jsp", "props", "properties", "tld", "dtd"};
            if (fileExtensionsString != null && !fileExtensionsString.isEmpty()) {
                extensions = fileExtensionsString.replace(" ", "").split(",");
            }
            getLog().debug("Search files with extensions: " + Arrays.toString(extensions));

            // The search is recursive, so files inside jarTemp from an earlier interrupted run
            // would also be searched.
            boolean recursive = true;

            // Archive should be searched also.
            String[] jarExtensions = ArchiveType.getAllAsString();
            getLog().debug("Search archives with supported extensions: " + Arrays.toString(jarExtensions));

            // Both lists are built before any archive is extracted, so files extracted later to
            // jarTemp are not in the plain-file pass.
            Collection<java.io.File> files = FileUtils.listFiles(root, extensions, recursive);
            Collection<java.io.File> jarFiles = FileUtils.listFiles(root, jarExtensions, recursive);
            List<EnvironmentProperty> environmentProperties = EnvironmentPropertyFileServices
                    .convertToList(properties);
            ArrayList<String> jarsToSearch = new ArrayList<String>();
            for (EnvironmentProperty environmentProperty : environmentProperties) {
                String key = environmentProperty.getKey();
                String value = environmentProperty.getValue();
                // keys of the form <archive>::<key> are replaced inside the named archive later on
                if (key.contains("::")) {
                    int idx = getIndex(key);
                    if (idx != -1) {
                        // idx + 4 assumes every archive extension is three letters plus the dot,
                        // which is true for all five cases in getIndex.
                        int idx1 = idx + 4;
                        String jarFile = key.substring(0, idx1);
                        if (!jarsToSearch.contains(jarFile)) {
                            jarsToSearch.add(jarFile);
                        }
                    }
                    // An archive key is never applied to plain files, even when getIndex finds no
                    // match.
                    continue;
                }
                if (!environmentProperty.isPasswordFormat()) {
                    getLog().debug("Searching for: >" + key + "< Replacing with: >" + value + "<");
                } else {
                    getLog().debug("Searching for: >" + key + "< Replacing with: >*********<");
                }

                // Each file has its own try, so one failing file does not skip the remaining files
                // for this key, and the error fails the task when failOnError is set.
                // user wants to replace values, if any one of these values is found in any of the keys in thier file
                // then replace with the desired value, regardless of original field
                // shortcoming, exclude support for regex chars
                for (java.io.File file : files) {
                    try {
                        if (replaceKeyValueWithValue) {

                            // setup slightly different replacement to include actual key for
                            // regex in replacement
                            String newSearchKey = key + "\\ *=.*";

                            // add the key to value
                            String newSearchValue = key + "=" + value;

                            sed.replaceAll(file,
                                    file,
                                    newSearchKey,
                                    newSearchValue,
                                    environmentProperty.isPasswordFormat());

                        } else {
                            sed.replaceAll(file,
                                    file,
                                    key,
                                    value,
                                    environmentProperty.isPasswordFormat() || environmentProperty.isEncryptedFormat());
                        }
                    } catch (Exception e1) {
                        getLog().error("Replacement failed: ", e1);
                        if (getFailOnError()) {
                            throw e1;
                        }
                    }
                }
            }
            // Each archive is matched by java.io.File.getName(), which has no directory part. A
            // prefix such as "lib/a.jar" never matches, so only bare archive names like "a.jar"
            // are processed.
            for (String jarToSearch : jarsToSearch) {
                for (java.io.File file : jarFiles) {
                    if (file.getName().equals(jarToSearch)) {
                        // Each matching archive is extracted, edited, repacked from jarTemp, and
                        // then jarTemp is deleted. This keeps the contents of one archive from
                        // mixing into the next. Exceptions here are not caught, so the task fails.
                        CoreTaskHelper.unjar(file, jarTemp);
                        Collection<java.io.File> jarContents = FileUtils.listFiles(jarTemp, extensions, recursive);
                        for (java.io.File content : jarContents) {
                            // Every property is checked again for every extracted file. Only keys
                            // naming this archive are applied, with the archive prefix removed.
                            for (EnvironmentProperty environmentProperty : environmentProperties) {
                                String key = environmentProperty.getKey();
                                String value = environmentProperty.getValue();
                                if (key.contains("::")) {
                                    int idx = getIndex(key);
                                    if (idx != -1) {
                                        int idx1 = idx + 4;
                                        // idx + 6 skips the extension and the "::" separator, for
                                        // example ".jar::".
                                        String searchKey = key.substring(idx + 6);
                                        String jarFile = key.substring(0, idx1);
                                        if (jarToSearch.equals(jarFile)) {
                                            if (replaceKeyValueWithValue) {

                                                // setup slightly different replacement to include actual key for
                                                // regex in replacement
                                                String newSearchKey = searchKey + "\\ *=.*";

                                                // add the key to the value
                                                String newSearchValue = searchKey + "=" + value;

                                                sed.replaceAll(content,
                                                        content,
                                                        newSearchKey,
                                                        newSearchValue,
                                                        environmentProperty.isPasswordFormat());

                                            } else {
                                                sed.replaceAll(content,
                                                        content,
                                                        searchKey,
                                                        value,
                                                        environmentProperty.isPasswordFormat() || environmentProperty.isEncryptedFormat());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The archive is rebuilt from the edited jarTemp contents before jarTemp
                        // is deleted; reversing these two steps would lose the edits.
                        CoreTaskHelper.jar(file, jarTemp);
                        FileServices.delete(jarTemp);
                    }
                }
            }
        }
    }

    /**
     * This returns the position of the ".ext::" marker just before the last "::". The three
     * characters before that "::" must name an ArchiveType, otherwise valueOf throws
     * IllegalArgumentException. A key with fewer than three characters before "::" throws
     * StringIndexOutOfBoundsException.
     */
    private int getIndex(String key) throws Exception {
        ArchiveType type = ArchiveType.valueOf(key.substring(key.lastIndexOf("::") - 3, key.lastIndexOf("::")));
        int idx;
        switch (type) {
            case jar:
                idx = key.lastIndexOf(".jar::");
                break;
            case rar:
                idx = key.lastIndexOf(".rar::");
                break;
            case war:
                idx = key.lastIndexOf(".war::");
                break;
            case ear:
                idx = key.lastIndexOf(".ear::");
                break;
            case zip:
                idx = key.lastIndexOf(".zip::");
                break;
            default:
                getLog().error("The archive type is not supported/recognised: " + type.name());
                throw new Exception("The archive type is not supported/recognised: " + type.name());
        }
        return idx;
    }
}
