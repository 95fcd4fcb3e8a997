/*
 * Prepares a deployment's working tree. It reads task parameters, filling in defaults, then gets a
 * working root in one of two ways: it uses a given deploy directory, or it extracts the deployment
 * archive into a uniquely named folder under the server temp directory. It then loads a data
 * dictionary, checks that it defines the current server/environment/application target, and
 * downloads the resources described by serialized .rdlnk files. Last, it replaces every dictionary
 * key with its target value, both inside files and in their paths. runTask drives the steps in
 * this order, and it records hostname, archiveRoot, archiveFile and defaultUser in the shared job
 * parameters.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.sed;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitialisationTask extends AbstractDeploymentTask {

	private final static Log log = LogFactory.getLog(InitialisationTask.class);

	/**
	 * Set by runTask from getServerTmpDir before extraction, and read by extractFromDeployFile, so
	 * that method relies on runTask having run first.
	 */
	private String tmpDir;

	/**
	 * Files whose path ends with this text are skipped by the replacement pass, as is
	 * data-dictionary.xml, so dictionary files are never rewritten with their own values.
	 */
	private static final String DICTIONARY_SUFFIX = "dict";

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Boolean.valueOf(String) yields true only for "true" in any letter case, so an absent or
		// other value means the built-in extractors are used.
		Boolean useAntCompression = Boolean.valueOf(getTaskParameterAsString("useAntCompression"));
		if (useAntCompression == null) useAntCompression = false;

		String checkTmpSizeParam = getTaskParameterAsString("checkTmpSize");
		// Unlike useAntCompression, a missing parameter keeps the free-space check on, while any
		// present value other than "true" turns it off.
		Boolean checkTmpSize = checkTmpSizeParam == null ? null : Boolean.valueOf(checkTmpSizeParam);
		if (checkTmpSize == null) checkTmpSize = true;

		String sizeMultiplier = getTaskParameterAsString("tmpSizeMultiplier");

		// A non-blank value that is not an integer makes Integer.valueOf throw
		// NumberFormatException and stops the task.
		Integer tmpSizeMultiplier = 2; // default
		if (sizeMultiplier != null && !sizeMultiplier.trim().equals("")) {
			tmpSizeMultiplier = Integer.valueOf(sizeMultiplier);
		}
        setCleanOnFail(BooleanUtils.getSafeValue(getTaskParameterAsString("cleanOnFail")));

		String filesetIncludes = getTaskParameterAsString("filesetIncludes");
		String filesetExcludes = getTaskParameterAsString("filesetExcludes");
		String searchReplaceFilesetExcludes = getTaskParameterAsString("searchReplaceFilesetExcludes");
		String defaultUser = getTaskParameterAsString("defaultUser");
		// A non-blank deployDir decides the path below, so that directory is worked on in place
		// and no archive is extracted.
		String deployDir = (String) getJobParams().get("deployDir");

		if (defaultUser != null && !defaultUser.trim().equals("")) {
			// Only a non-blank value is stored, so a blank parameter leaves any existing
			// defaultUser job parameter in place.
			getJobParams().put("defaultUser", defaultUser);
		}

		if (filesetIncludes == null || "".equals(filesetIncludes
                .trim())) {
			filesetIncludes = "**/" + getServer() + "." + getEnvironment() + "." + getApplication() + ".*";
		}

		if (filesetExcludes == null) {
			filesetExcludes = "";
		}

		if (searchReplaceFilesetExcludes == null || searchReplaceFilesetExcludes.trim().equals("")) {
			// When no exclusions are given, binary archives are kept out of the text
			// search/replace, because literal substitution would corrupt them.
			searchReplaceFilesetExcludes =
					"**/*.jar,**/*.ear,**/*.zip,**/*.war,**/*.tar,**/*.tar.Z,**/*.gz,**/*.rar,**/*.bar";
		}

		filesetIncludes = replacePlaceHolders(filesetIncludes);
		filesetExcludes = replacePlaceHolders(filesetExcludes);

		ManifestUtil.listManifestsForClasspath();
		Map<String, String> envMap = System.getenv();

		getLog().info("Passed parameters for this run	: ");
		getLog().info("Property (Server)     		: " + getServer());
		getLog().info("Property (Environment)		: " + getEnvironment());
		getLog().info("Property (Application)		: " + getApplication());

		if (StringUtils.isNotBlank(deployDir)) {
			getLog().info("Property (deployDir) 		: " + deployDir);
		} else {
			getLog().info("Property (deployFile) 		: " + getDeploymentArchiveFile());
		}

        getLog().info("");

		// log the environment variables present. Useful for troubleshoots.
		if (envMap != null && !envMap.isEmpty()) {

			for (String key : envMap.keySet()) {
				getLog().debug("Environment Variable 		: " + key + " = " + envMap.get(key));
			}
		}

		getLog().info("");
		// The server name is published to later tasks as the hostname job parameter.
		getJobParams().put("hostname", getServer());
		tmpDir = getServerTmpDir();
		getCurrentProcessId();

		String archiveRoot;
		// if the properties have a deploy directory, then use this instead of extracting the deployment archive
		if (StringUtils.isNotBlank(deployDir)) {
			archiveRoot = useDeployDir(deployDir);
		} else {
			archiveRoot = extractFromDeployFile(checkTmpSize, tmpSizeMultiplier, useAntCompression);
		}


        File archiveRootFile = new File(archiveRoot);

		DataDictionary dataDictionary = null;

        // An explicit dictionary path wins only if it names an existing, readable regular file;
        // otherwise the dictionary held in the working root is used.
        String dictionary = (String) getJobParams().get("dictionary");

        if (StringUtils.isNotBlank(dictionary)) {
            File dictFile = new File(dictionary);
            if (dictFile.exists() && dictFile.isFile() && dictFile.canRead()) {
                dataDictionary = DataDictionary.load(dictFile.getAbsolutePath());
            }
        }

        if (dataDictionary == null) {
            dataDictionary = ProjectFilesHelper.getDictionary(archiveRoot, true);
        }

		String target = ProjectFilesHelper.constructTargetName(getServer(), getEnvironment(), getApplication());

		// Fails fast with IllegalArgumentException, before any file is changed, when the
		// dictionary has no entry for the server.environment.application target.
		if (!dataDictionary.hasTarget(target))
			throw new IllegalArgumentException("No deployment target exist on data dictionary matching [" + target +
					"]. " + "Please check your project has this target.");

		// The target's properties are added to the environment properties shared with the task
		// base class.
		this.getEnvironmentProperties().addAll(dataDictionary.getProperties(target));
		
		// at this point, we need to lookup the rdlnk files and download them to the locations specified in the link
        getLog().info("Searching for Parameter links files.");
        // Each .rdlnk file holds a serialized IResourceLink, which downloads its resource into the
        // folder containing that link file; a failed download is only logged and the task
        // continues.
        File[] rdlinkFiles = FileServices.listFiles(archiveRootFile, "**/*.rdlnk", null);
        getLog().info("Parameter links files found: " + Arrays.toString(rdlinkFiles));

        for (File rdlinkFile : rdlinkFiles){
            IResourceLink link = (IResourceLink) FileServices.readObject(rdlinkFile);

            getLog().info("Restored Parameter link: " + link);
            File downloadedFile = link.downloadResource(rdlinkFile.getParentFile());
            if (downloadedFile != null && downloadedFile.exists()) {
                getLog().info("Parameter was downloaded successfully.");
            } else {
                getLog().info("Parameter download failed.");
            }
        }

        // Runs after the downloads, so downloaded files inside the working root also have their
        // placeholders replaced.
        doFileAndPathReplacements(archiveRootFile, searchReplaceFilesetExcludes, dataDictionary);

    }

	/*
	  This is an important step and acts as a template engine.
	 */
	private void doFileAndPathReplacements(File archiveRootFile,
										   String searchReplaceFilesetExcludes,
										   DataDictionary dictionary) throws Exception {

		// For each dictionary entry in turn, every listed file gets a literal in-place replacement
		// of the key by the target value, and any path containing the key is renamed. Later
		// entries therefore see the output of earlier ones.
		getLog().info("Doing file and path replacements ...");

		String target = ProjectFilesHelper.constructTargetName(getServer(), getEnvironment(), getApplication());

		if (dictionary != null) {
			dictionary.registerMaskedValues(target);

			// The file list is built once, before the loop, with the binary exclusions applied;
			// renames are reflected back into this array.
			File[] searchFiles = FileServices.listFiles(archiveRootFile, "**/*", searchReplaceFilesetExcludes);

			for (DictionaryEntry entry : dictionary.getEntries()) {

				String key = entry.getKey();
				String value = entry.getPopulatedValue(target);

				if (value == null) {
					// An entry with no value for the target becomes empty, so its key is removed
					// from contents and paths rather than left in place.
					value = new String("");
				}

				// This masked form is what appears in log messages, in place of the real value.
				String logSafeValue = DictionaryEntry.toSafeLog(entry, value, target);

				for (int i = 0; i < searchFiles.length; i++) {
					File file = searchFiles[i];

                    // dictionaries exclusions
                    if (file.getAbsolutePath().endsWith(DICTIONARY_SUFFIX) ||
                            file.getAbsolutePath().endsWith("data-dictionary.xml"))
                        continue;

					if (file.isFile()) {
						try {
							// The file is both source and destination, and the key is matched as
							// plain text, not as a regular expression.
							sed.replaceAllNoRegEx(file, file, key, value, logSafeValue);
						} catch (Exception e) {
							getLog().error("Could not SED replaceAll: " + key + " with: " + logSafeValue
									+ " in: " + file.getAbsolutePath(), e);
							// A failed content replacement also skips the rename for this file and
							// this entry.
							continue;
						}
					}

					// replace each file name with the appropriate key replaced to value path
					if (file.getAbsolutePath().contains(key)) {
						// do the replacement
						String replacementFilePath = null;
						try {
							replacementFilePath = file.getAbsolutePath().replace(key, value);
						} catch (Exception e) {
							getLog().error("Could not replace: " + key + " with: " + logSafeValue
									+ " in: " + file.getAbsolutePath(), e);
							continue;
						}

						boolean result = file.renameTo(new File(replacementFilePath));
						if (!result) {
							getLog().warn("Could not rename: "
									+ file.getAbsolutePath() + " to: " + replacementFilePath);
						} else {
							// The array entry is updated so that later dictionary entries work on
							// the renamed file; after a failed rename the old path is kept.
							searchFiles[i] = new File(replacementFilePath);
						}
					}
				}
			}
		}
	}

	private String extractFromDeployFile(boolean checkTmpSize, Integer tmpSizeMultiplier,
                                         boolean useAntCompression) throws Exception {
		// The archive must be set and must be an existing regular file, or an Exception is thrown
		// before anything is extracted.
		if (getDeploymentArchiveFile() == null) {
			throw new Exception("No deployment archive file entered: " + getDeploymentArchiveFile());
		}

		File deployArchiveFile = new File(getDeploymentArchiveFile());

		if (!deployArchiveFile.isFile()) {
			throw new Exception("Deployment archive file not found: " + getDeploymentArchiveFile());
		}

		getJobParams().put("archiveFile", getDeploymentArchiveFile());

		String deployArchiveFilename = deployArchiveFile.getName();

		// check if the file will fit in the temporary directory
		if (checkTmpSize) {
			// The check requires free space in tmpDir of at least the archive size times the
			// multiplier; with a 100 MB archive and the default 2, that is 200 MB.
			if (!FileServices.isEnoughSpaceFree(new File(tmpDir), deployArchiveFile, tmpSizeMultiplier)) {
				throw new Exception("Deployment cannot proceed due to insufficient free space in: " + tmpDir
						+ " (must be at least file size * " + tmpSizeMultiplier + " present).");
			}
		} else {
			getLog().info("the check for available space in " + tmpDir + " has been bypassed.");
		}

		// retrieve the archive and extract it to the specified temp directory
		String archiveRoot = new String(tmpDir + File.separatorChar + UUID.randomUUID() + "_" + deployArchiveFilename);
		getJobParams().put("archiveRoot", archiveRoot);

		getLog().info("Archive root		: " + archiveRoot);
		File archiveRootFile = new File(archiveRoot);

		// the archive type is taken from the file extension
		ArchiveType type = ArchiveType.valueOf(deployArchiveFilename.substring(
			deployArchiveFilename.lastIndexOf(".") + 1));

		switch (type) {
			case jar:
				if (useAntCompression) {
					CoreTaskHelper.unjarAnt(deployArchiveFile, archiveRootFile);
				} else {
					CoreTaskHelper.unjar(deployArchiveFile, archiveRootFile);
				}
				break;
			case tar:
				if (useAntCompression) {
					CoreTaskHelper.untarAnt(deployArchiveFile, archiveRootFile);
				} else {
					CoreTaskHelper.untar(deployArchiveFile, archiveRootFile);
				}
				break;
			// Zip archives use the same extractors as jar, since a jar is a zip file.
			case zip:
				if (useAntCompression) {
					CoreTaskHelper.unjarAnt(deployArchiveFile, archiveRootFile);
				} else {
					CoreTaskHelper.unjar(deployArchiveFile, archiveRootFile);
				}
				break;
			// This branch handles ArchiveType constants that have no extractor.
			default: {
				getLog().error("The archive type is not supported/recognised: " + type.name());
				throw new Exception("The archive type is not supported/recognised: " + type.name());
			}
		}

        return archiveRoot;
    }

	private String useDeployDir(String deployDir) {
		getLog().info("Using deploy directory as a working directory: " + deployDir);
		// The given directory itself becomes archiveRoot, so the replacement pass rewrites its
		// files and renames in place, with no copy made.
		getJobParams().put("archiveRoot", deployDir);
		getLog().info("Archive root		: " + deployDir);
		return deployDir;
    }
}
