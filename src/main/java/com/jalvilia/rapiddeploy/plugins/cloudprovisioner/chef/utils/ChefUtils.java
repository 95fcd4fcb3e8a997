/*
 * Builds Chef cookbooks on disk from RapidDeploy projects and library folders, then optionally
 * uploads them with knife. Each public generator first calls buildRecipeFilesAndFolders to create
 * the cookbook folders, copy files under files/default and write metadata.rb. It then writes a
 * recipe (a library-copy recipe or the project task-runner recipe) and, for projects, an
 * attributes file built from the data dictionary and the environment list. Most steps catch
 * exceptions and return the message as a String, with null meaning success for the private
 * builders. When not offline, uploadRecipe is the last step and its output becomes the result.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.chef.utils;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless static helpers; each call works only on the paths passed in and the shared class
 * logger.
 */
public class ChefUtils {

    /**
     * Class-wide logger used by the private helpers and generateAttributesFile; the public methods
     * that take a Log parameter pass that one to uploadRecipe instead.
     */
    private static final Log log = LogFactory.getLog(ChefUtils.class);

    /**
     * Only word characters, dots and hyphens; uploadRecipe checks names against it before they are
     * placed into a shell command line.
     */
    private static final Pattern COOKBOOK_NAME_PATTERN = Pattern.compile("[\\w.-]+");

    /**
     * Returns the lines of metadata.rb. Backslashes are doubled before single quotes are escaped,
     * so the backslash added for a quote is not doubled again; for example a description of a'b
     * becomes 'a\'b'. When depends is blank, both depends lines become empty strings rather than
     * being dropped. A non-blank depends also adds a dependency on the java cookbook.
     */
    private static List<String> getMetaDataContent(String cookBook, Integer version, String depends, String description) {
        return Arrays.asList(new String[]{
                "name '" + cookBook + "'",
                "maintainer 'Example Vendor'",
                "maintainer_email 'maintainer@vendor.example'",
                "license 'RapidDeploy licence'",
                "description '" + StringUtils.replace(StringUtils.replace(description, "\\", "\\\\"), "'", "\\'") + "'",
                "version '" + getVersionString(version) + "'",
                StringUtils.isNotBlank(depends) ? "depends '" + depends + "'" : "",
                StringUtils.isNotBlank(depends) ? "depends 'java'" : ""
        });
    }

    /**
     * Returns the Ruby lines of the project recipe. On the node it reads the chosen environment
     * name from the attributes file and builds the dictionary file name from its four parts joined
     * by dots plus '.dict'. It runs the libraries cookbook recipe, which notifies the
     * remote_directory of the project files to be created immediately. Inside the ruby_block it
     * replaces each defaultAttributes key with its value in that dictionary file. It then builds a
     * classpath from every file in the libraries folder and runs the JobRunner Java class with the
     * orchestration file and the environment fields.
     */
    private static List<String> getFileDrivenRecipeContent(String workDir, String libsCookbook, String projectName, String orchestrationFileName) {
        return Arrays.asList(new String[]{
                "#Used attributes file: /attributes/" + projectName + ".rb",
                "#java is required",
                "include_recipe \"java\"",
                "#name of the RapidDeploy environment, specified in the top of the attributes",
                "RapidDeployEnvironmentName = node['RapidDeployEnvironmentName']['" + projectName + "']",
                "defaultConfigFile = " +
                        "node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['servername'] + '.' + " +
                        "node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['environmentname'] + '.' + " +
                        "node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['instancename'] + '.' + " +
                        "node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['applicationname']  + '.dict'",
                "#get dependency jars from the dependent cookbook",
                "libsdir =  File.absolute_path(File.dirname(__FILE__)+ '/../../" + libsCookbook + "/files/default') + '/lib'",
                "confdir =  File.absolute_path(File.dirname(__FILE__)+ '/../files/default') + '/" + projectName + "'",
                "include_recipe \"" + libsCookbook + "\" do",
                "action :run",
                "notifies :create, 'remote_directory[" + projectName + "]', :immediately",
                "end",
                "#get working files from this cookbook",
                "remote_directory \"" + projectName + "\" do",
                "path confdir",
                "purge false",
                "action :create",
                "end",
                "ruby_block 'rdtask' do",
                "block do",
                "#search and replace attributes in RapidDeploy configuration file",
                "if node.attribute?('defaultAttributes') && node['defaultAttributes'].attribute?('" + projectName + "')",
                "confFile =  confdir + '/' + defaultConfigFile",
                "file_content = IO.read confFile",
                "node['defaultAttributes']['" + projectName + "'].each do |param_name, param_value|",
                "file_content = file_content.gsub(param_name, param_value)",
                "end",
                "File.open(confFile, 'w') {",
                "|file|",
                "file.write(file_content)",
                "}",
                "end",
                "plaform = node['platform_family']",
                "if platform?('windows')",
                "classpathSeparator = \";\"",
                "else",
                "classpathSeparator = \":\"",
                "end",
                "#build classpath",
                "classpath = \"\"",
                "Dir.foreach(libsdir) do |item|",
                "next if item == '.' or item == '..'",
                "if item.include?('orchestration')",
                "classpath = libsdir + '/' + item + classpathSeparator + classpath",
                "else",
                "classpath = classpath + libsdir + '/' + item + classpathSeparator",
                "end",
                "end",
                "#run java command",
                "taskRunnerCommand = \"java -classpath \" + classpath + \" com/jalvilia/rapiddeploy/domain/task/core/JobRunner " +
                        "definition=\\\"\" + confdir + \"/" + orchestrationFileName + "\\\" " +
                        "log4j=\\\"\" + confdir + \"/log4j.properties\\\" " +
                        "server=\" + node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['servername'] + " +
                        "\" environment=\" + node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['environmentname'] + " +
                        "\" instance=\" + node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['instancename'] +" +
                        "\" application=\" + node['RapidDeployEnvironment']['" + projectName + "'][RapidDeployEnvironmentName]['applicationname'] + " +
                        "\" deployDir=\\\"\" + confdir + \"\\\"\"",
                "system taskRunnerCommand",
                "end",
                "end"
        });
    }

    /**
     * Returns the lines of attributes/<project>.rb. The environment block is written only when
     * useEnvironments is true and environmentList is not null. The default-attribute lines are
     * always appended, so defaultAttributesList must not be null or the loop throws a
     * NullPointerException.
     */
    private static List<String> getAttributesContent(List<String> environmentList, List<String> defaultAttributesList, String projectName, boolean useEnvironments) {
        List<String> attributes = new ArrayList<String>();

        if (useEnvironments && environmentList != null) {
            attributes.add("#List of environment names:");
            attributes.add("#default");
            // Every environment name is listed as a comment, including names that are skipped
            // below as invalid.
            for (String environment : environmentList) {
                attributes.add("#" + environment);
            }
            attributes.add("#Change this variable to use a different RapidDeploy environment from above. Note that the default attributes listed at the bottom " +
                    "can be used only with the default environment settings, if the environment has changed, it will use the preconfigured values from the .dict file, " +
                    "and the attributes list below will be ignored!");

            // The node uses the 'default' environment unless this attribute is changed; the four
            // lines after it give that environment the fixed Default* names.
            attributes.add("default['RapidDeployEnvironmentName']['" + projectName + "'] = 'default'");
            attributes.add("#Do not change these variables");
            attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['default']['servername'] = 'DefaultServer'");
            attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['default']['environmentname'] = 'DefaultEnvironment'");
            attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['default']['instancename'] = 'DefaultInstance'");
            attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['default']['applicationname'] = 'DefaultApplication'");
            for (String environment : environmentList) {
                // An environment name must have exactly four dot-separated parts: server,
                // environment, instance and application. For example srv1.test.inst1.app becomes
                // servername srv1, environmentname test, instancename inst1 and applicationname
                // app. Names with any other number of parts are logged and skipped.
                String[] envObjectNames = environment.split("\\.");
                if (envObjectNames.length != 4) {
                    log.warn("Invalid environment files found!");
                    continue;
                }
                attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['" + environment + "']['servername'] = '" + envObjectNames[0] + "'");
                attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['" + environment + "']['environmentname'] = '" + envObjectNames[1] + "'");
                attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['" + environment + "']['instancename'] = '" + envObjectNames[2] + "'");
                attributes.add("default['RapidDeployEnvironment']['" + projectName + "']['" + environment + "']['applicationname'] = '" + envObjectNames[3] + "'");
            }
        }

        attributes.add("#List of default attributes for RapidDeploy tasks. Override these with node specific values if required.");
        for (String defaultAttribute : defaultAttributesList) {
            attributes.add(defaultAttribute);
        }
        return attributes;
    }

    /**
     * Recipe for the libraries cookbook; it copies the cookbook's files/default/lib folder onto
     * the node through remote_directory, which is the folder the project recipe reads as libsdir.
     */
    private static List<String> downloadLibsRecipe() {
        return Arrays.asList(new String[]{
                "libsdir = File.absolute_path(File.dirname(__FILE__)+ '/../files/default/lib')",
                "remote_directory \"lib\" do",
                "path libsdir",
                "purge false",
                "end"
        });
    }

    /**
     * Generates and uploads dependency recipe to Chef server
     * The recipe contains the pre-built libraries
     *
     * @param cookbookName       name of the cookbook
     * @param libsPaths          path, where the libraries can found in the disk
     * @param version            version number
     * @param workspaceDir       Chef knife workspace directory
     * @param cookbookDescription Description of the cookbook. It will be set into the metadata.rb file
     * @param buildOffline       don't upload cookbook to Chef server if set to true
     * @param log                logger
     * @return upload output, success message when built offline, or error message
     */
    public static String generateDependencyRecipe(String cookbookName, String[] libsPaths, Integer version, String workspaceDir, String cookbookDescription, boolean buildOffline, Log log) {
        // The trailing separator matters because buildRecipeFilesAndFolders appends the cookbook
        // name directly to this path.
        String cookbooksDir = workspaceDir + OsUtils.getFileSep() + "cookbooks" + OsUtils.getFileSep();
        // A null dependency means metadata.rb gets no depends lines, and every path in libsPaths
        // is copied into files/default/lib.
        buildRecipeFilesAndFolders(cookbooksDir, cookbookName, libsPaths, version, workspaceDir, null, cookbookDescription, "lib", null, null);
        File defaultRecipe = new File(cookbooksDir + cookbookName + "/recipes/default.rb");
        try {
            // If writing default.rb fails, the exception message is returned and no upload is
            // attempted.
            FileServices.writeToFile(downloadLibsRecipe(), defaultRecipe);
        } catch (Exception e) {
            log.error(e.getMessage());
            return e.getMessage();
        }

        if (!buildOffline) {
                return uploadRecipe(cookbookName, cookbooksDir, workspaceDir, log);
        } else {
            return "Cookbook has been successfully built locally";
        }
    }

    /**
     * Generates the attributes file containing
     * - List of available environments
     * - List of default attributes
     * The default values will be copied from the task dictionary
     *
     * @param cookbooksDir          Location where the cookbook will be saved
     * @param cookBookName          Name of the cookbook
     * @param projectName           Name of the Project
     * @param environmentList       List of environment files from <code>projectRoot</code>
     * @param dataDictionaryItemList  dictionary entries in <code>key=value</code> form
     * @return success message, or error message
     */
    public static String generateAttributesFile(String cookbooksDir, String cookBookName, String projectName, List<String> environmentList, List<String> dataDictionaryItemList) {

        // The attributes file is written under <cookbooksDir>/<cookbook>/attributes/<project>.rb;
        // mkdirs creates any missing folders first.
        String attributesDir = cookbooksDir + OsUtils.getFileSep() + cookBookName + OsUtils.getFileSep() + "attributes";
        new File(attributesDir).mkdirs();
        File defaultAttributesFile = new File(attributesDir + OsUtils.getFileSep() + projectName + ".rb");
        try {
            // Converts the key=value entries into defaultAttributes lines with @@name@@ keys
            // wrapped, then writes them after the environment block.
            List<String> chefDefaultAttributes = generateChefAttributes(dataDictionaryItemList, projectName, true);
            FileServices.writeToFile(getAttributesContent(environmentList, chefDefaultAttributes, projectName, true), defaultAttributesFile);
            return "Attributes file has successfully created!";
        } catch (Exception e) {
            log.error(e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Generates the chef recipes based on the project, selected environment, and cookbook version
     * This method uses the generic recipe file, and builds an attribute file containing
     * the environment settings.
     *
     * @param project             RapidDeploy project
     * @param environments        List of environment files
     * @param version             Version number
     * @param chefWorkspaceDir         Knife workspace directory
     * @param dependencyCookbook  Dependency cookbook
     * @param buildOffline        If set to true, then the cookbook does not go to the Chef server
     * @param environmentToExtract    Selected environment to extract dictionary for generation
     * @param log                 Log
     * @return upload output, or success message when built offline
     */
    public static String generateProjectRecipes(Project project,
                                                List<String> environments, Integer version,
                                                String chefWorkspaceDir, String dependencyCookbook,
                                                boolean buildOffline, String environmentToExtract,
                                                String recipeName, String cookbookName, Log log) {
        String projectName = project.getName();
        String projectRootDir = ProjectFilesHelper.getProjectRoot(project);
        String projectDescription = project.getDescription();
        String cookbooksDir = chefWorkspaceDir + OsUtils.getFileSep() + "cookbooks" + OsUtils.getFileSep();
        // A recipe is the default one when the name is blank or equals 'default'; other names
        // produce <name>.rb in the recipes folder.
        boolean isDefaultRecipe = project == null || StringUtils.isBlank(recipeName) || "default".equals(recipeName);
        String orchestrationFileName = project.getOrchestrationFileName();

        String recipeFileName = isDefaultRecipe ? "default.rb" : recipeName + ".rb";

        List<String> parameterNames = new ArrayList<String>();

        // The project root is copied into files/default/<projectName>, which is the confdir that
        // the generated recipe reads. The dependency cookbook becomes a depends line in
        // metadata.rb.
        buildRecipeFilesAndFolders(cookbooksDir, cookbookName, new String[]{projectRootDir}, version, chefWorkspaceDir, dependencyCookbook,
                                   "This cookbook contains a set of tasks exported from RapidDeploy project: " + projectName + " - " + projectDescription, projectName, project, recipeName);

        // With no environment chosen, the first environment in the list is used; an empty list
        // leaves the value as it was.
        if (environments.size() > 0 && StringUtils.isBlank(environmentToExtract)) {
            environmentToExtract = environments.get(0);
        }

        List<String> dataDictionaryItems = new ArrayList<String>();
        DataDictionary dictionary = ProjectFilesHelper.getDictionary(projectRootDir);
        // Only @@-delimited dictionary keys become defaults; each is paired with its own @-wrapped
        // name as the value.
        dataDictionaryItems.addAll(generateRecipeDefaultDict(dictionary, environmentToExtract));
        if (StringUtils.isBlank(recipeName)) {
            recipeName = "default";
        }

        // cookbooksDir is passed as workDir, so the recipe is written to
        // <cookbooksDir>/<cookbook>/recipes/<recipeFileName>.
        writeRecipeFile(projectName, "DefaultServer", "DefaultEnvironment", "DefaultInstance", "DefaultApplication",
                        cookbooksDir, dependencyCookbook, recipeFileName, orchestrationFileName, cookbookName, parameterNames);

        generateAttributesFile(cookbooksDir, cookbookName, projectName, environments, dataDictionaryItems);

        // When not building offline, the result is the knife upload output, or the error message
        // if the upload fails.
        if (!buildOffline) {
            return uploadRecipe(cookbookName, cookbooksDir, chefWorkspaceDir, log);
        } else {
            return "Cookbook has been successfully built locally";
        }
    }

    /**
     * Creates the recipe file, then writes the project recipe lines into it. Returns null on
     * success or the exception message on failure.
     */
    private static String writeRecipeFile(String projectName, String server, String env, String inst, String app, String workDir, String libsCookbook, String recipeFileName, String orchestrationFileName, String cookbookName, List<String> parameterNames) {

        String recipesDir = workDir + OsUtils.getFileSep() + cookbookName + OsUtils.getFileSep() + "recipes";
        File recipeFile = new File(recipesDir + OsUtils.getFileSep() + recipeFileName);
        try {
            FileServices.createFile(recipeFile, "");
            FileServices.writeToFile(getFileDrivenRecipeContent(workDir, libsCookbook, projectName, orchestrationFileName), recipeFile);
        } catch (Exception e) {
            log.error(e.getMessage());
            return e.getMessage();
        }
        return null;
    }

    /**
     * Creates files/default and recipes under the cookbook folder, copies each path in libsPaths
     * into files/default/<recipeLibsDirName>, and writes metadata.rb. Returns null on success or
     * the first exception message, and any paths after a failed copy are not processed.
     */
    private static String buildRecipeFilesAndFolders(String cookbooksDir, String cookbookName, String[] libsPaths, Integer version, String workspaceDir, String dependency, String cookbookDescription, String recipeLibsDirName, Project project, String recipeName) {

        String cookbookDir = cookbooksDir + cookbookName;
        new File(cookbookDir + "/files/default/").mkdirs();
        File remoteDirectory = new File(cookbookDir + "/files/default/" + recipeLibsDirName + "/");
        File metaData = new File(cookbookDir + "/metadata.rb");

        new File(cookbookDir + "/recipes/").mkdirs();

        try {
            for (String libsPath : libsPaths) {
                FileServices.copy(new File(libsPath), remoteDirectory, true);
            }

            FileServices.createFile(metaData, "");
            FileServices.writeToFile(getMetaDataContent(cookbookName, version, dependency, cookbookDescription), metaData);

        } catch (Exception e) {
            log.error(e.getMessage());
            return e.getMessage();
        }

        return null;
    }

    private static String uploadRecipe(String cookbookName, String cookbookPath, String workspaceDir, Log log) {
        // Validation runs before the name is joined into the command string, so a null name or one
        // containing spaces or shell characters is rejected with a message instead of being run.
        if (cookbookName == null || !COOKBOOK_NAME_PATTERN.matcher(cookbookName).matches()) {
            String message = "Invalid cookbook name: " + cookbookName;
            log.error(message);
            return message;
        }
        String knifeCommand = "knife cookbook upload " + cookbookName;
        // The knife command is handed to the platform shell as one argument after the shell
        // switch, and the runner is given the knife workspace directory.
        String[] command = new String[]{OsUtils.getCommandShell(), OsUtils.getCommandShellSwitch(), knifeCommand};
        try {
            return LocalScriptRunner.getInstance(log).run(command, false, null, workspaceDir);
        } catch (Exception e) {
            log.error(e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Zero-pads the number to at least three digits and puts a dot between every pair of digits.
     * For example 7 becomes 007 and then 0.0.7, 12 becomes 0.1.2, and 1234 becomes 1.2.3.4.
     */
    public static String getVersionString(Integer version) {
        String versionString = String.format("%03d", version);
        String retVal = "";
        int i = 0;
        for (char c : versionString.toCharArray()) {
            retVal += c;
            i++;
            // No dot is added after the last character, so the result never ends with a dot.
            if (i != versionString.length()) {
                retVal += '.';
            }
        }
        return retVal;
    }


    /**
     * Turns key=value strings into Chef default attribute lines under defaultAttributes/<project>.
     * Entries without '=' are skipped, and both name and value are trimmed.
     */
    private static List<String> generateChefAttributes(List<String> dataDictionaryEntries, String projectName, boolean itemNameSpecialChars) {
        List<String> attributes = new ArrayList<String>();

        for (String entry : dataDictionaryEntries) {
            if (entry.contains("=")) {
                // A limit of 2 splits only at the first '=', so a=b=c gives the name a and the
                // value b=c.
                String[] splittedEntry = entry.split("=", 2);
                String itemName = splittedEntry[0].trim();
                String itemValue = splittedEntry.length > 1 ? splittedEntry[1].trim() : "";
                // A trailing backslash is doubled so that it does not escape the closing quote in
                // the Ruby line; for example C:\dir\ is written as C:\dir\\.
                if (StringUtils.isNotBlank(itemValue) && itemValue.endsWith("\\")) {
                    itemValue = itemValue.substring(0, itemValue.length() - 1) + "\\\\";

                }
                // Values that contain a single quote are wrapped in double quotes instead; no
                // other escaping is done.
                String quote = itemValue.contains("'") ? "\"" : "'";
                // With the flag set, a name such as @@PORT@@ becomes @@@PORT@@@. Combined with
                // generateRecipeDefaultDict, the dictionary key @@PORT@@ yields ['@@@PORT@@@'] =
                // '@@@PORT@@@'.
                if (itemNameSpecialChars && itemName.startsWith("@@") && itemName.endsWith("@@")) {
                    itemName = "@" + itemName + "@";
                }
                attributes.add("default['defaultAttributes']['" + projectName + "']['" + itemName + "'] = " + quote + itemValue + quote );

            }
        }

        return attributes;
    }

    /**
     * Keeps only dictionary keys that both start and end with @@ and returns them as key=value
     * strings whose value is the key wrapped in one more @ on each side, ready for
     * generateChefAttributes.
     */
    private static List<String> generateRecipeDefaultDict(DataDictionary dictionary, String environmentName) {
        List<String> defaultEntries = new ArrayList<String>();
        for (DictionaryEntry entry : dictionary.getEntries()) {
            String itemName = entry.getKey();
            if (itemName.startsWith("@@") && itemName.endsWith("@@")) {
                String chefItemName = "@" + itemName + "@";
                defaultEntries.add(itemName + "=" + chefItemName);
            }

        }


        return defaultEntries;
    }

}
