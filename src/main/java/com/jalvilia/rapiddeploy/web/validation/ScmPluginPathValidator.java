package com.jalvilia.rapiddeploy.web.validation;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.utilities.io.FileDirectoryWritableValidator;

import java.util.Arrays;
import java.util.List;

/**
 * Validates the paths in {@link PluginData#getFieldValue(String)} in order to verify if the paths exists and are valid.
 * The parent path of each value is checked with a {@link FileDirectoryWritableValidator}.<br>
 * <br>
 * {@link PluginData#getFieldLabel(String)} Is used to print the error message with the field label the user easily identify the invalid field.<br>
 * <br>
 * Sample error message:
 * <pre>
 * ERROR: field [Root Directory]  path [Dev] is INVALID.
 * ERROR: field [GIT Working Directory] path [/home/example] does not exit or cannot be written.
 * </pre>
 *
 * @see ProjectPluginPathValidator#validateProjectPaths()
 */
public class ScmPluginPathValidator extends ProjectPluginPathValidator {

	/**
	 * Instantiates a new scm plugin path validator passing the specified plugin and
	 * sets a new {@link FileDirectoryWritableValidator} to {@link FileDirectoryWritableValidator#validate(String)} plugin paths to validate.
	 *
	 * @param scmPluginData the specified instance of scmPluginData
	 */
	public ScmPluginPathValidator(PluginData scmPluginData) {
		// Validation runs during this call using the SCM field list below.
		super(scmPluginData);
	}

	/**
	 * Instantiates a new scm plugin path validator passing the specified plugin and validator to be used to
	 * {@link FileDirectoryWritableValidator#validate(String)} plugin paths.
	 *
	 * @param scmPluginData the specified instance of scmPluginData
	 * @param writableValidator the specified writable validator to {@link FileDirectoryWritableValidator#validate(String)} paths
	 */
	public ScmPluginPathValidator(PluginData scmPluginData, FileDirectoryWritableValidator writableValidator) {
		// No validation runs here, so getErrorMessages returns an empty list.
		super(scmPluginData, writableValidator);
	}

	/**
	 * @see com.jalvilia.rapiddeploy.web.validation.ProjectPluginPathValidator#getFieldsToValidate()
	 */
	@Override
	public List<String> getFieldsToValidate() {
		// Root, Git and SVN working directory keys; each non-blank value needs a writable parent
		// directory.
		return Arrays.asList("rootDirectory", "gitWorkingDirectory", "svnWorkingDirectory");
	}
}
