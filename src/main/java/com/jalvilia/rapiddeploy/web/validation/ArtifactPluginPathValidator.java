package com.jalvilia.rapiddeploy.web.validation;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.utilities.io.FileDirectoryWritableValidator;

import java.util.Arrays;
import java.util.List;

/**
 * Validates the build store, promotion store and local Maven repository paths of an artifact
 * plugin; only the field list differs from the base class.
 */
public class ArtifactPluginPathValidator extends ProjectPluginPathValidator {

	/**
	 * Instantiates a new artifact plugin path validator passing the specified plugin and
	 * sets a new {@link FileDirectoryWritableValidator} to {@link FileDirectoryWritableValidator#validate(String)} plugin paths to validate.
	 *
	 * @param artifactPluginData the specified instance of artifactPluginData
	 */
	public ArtifactPluginPathValidator(PluginData artifactPluginData) {
		// The base constructor runs validation at once, calling this class's getFieldsToValidate,
		// so the field list must not depend on instance state set here.
		super(artifactPluginData);
	}

	/**
	 * Instantiates a new artifact plugin path validator passing the specified plugin and validator to be used to
	 * {@link FileDirectoryWritableValidator#validate(String)} plugin paths.
	 *
	 * @param artifactPluginData the specified instance of artifactPluginData
	 * @param writableValidator the specified writable validator to {@link FileDirectoryWritableValidator#validate(String)} paths
	 */
	public ArtifactPluginPathValidator(PluginData artifactPluginData, FileDirectoryWritableValidator writableValidator) {
		// This path runs no validation, so getErrorMessages stays empty.
		super(artifactPluginData, writableValidator);
	}

	/**
	 * @see com.jalvilia.rapiddeploy.web.validation.ProjectPluginPathValidator#getFieldsToValidate()
	 */
	@Override
	public List<String> getFieldsToValidate() {
		// Keys passed to PluginData.getFieldValue; blank values are skipped by the base
		// validation.
		return Arrays.asList("buildStore", "promotionStore", "mavenLocalRepository");
	}

}
