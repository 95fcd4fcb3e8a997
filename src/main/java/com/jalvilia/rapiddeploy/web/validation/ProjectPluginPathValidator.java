package com.jalvilia.rapiddeploy.web.validation;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.utilities.io.FileDirectoryWritableValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates the paths in {@link PluginData#getFieldValue(String)} in order to verify if the paths exists and are valid.
 * The parent path of each value is checked with a {@link FileDirectoryWritableValidator}.<br>
 *
 * @see FileDirectoryWritableValidator
 */
public class ProjectPluginPathValidator {

	/** The error messages. */
	private List<String> errorMessages = new ArrayList<String>();

	/** The project plugin data. */
	private PluginData projectPluginData;

	/** The file directory writable validator. */
	private FileDirectoryWritableValidator fileDirectoryWritableValidator;

	/**
	 * Instantiates a new project plugin path validator.
	 */
	public ProjectPluginPathValidator() {}
	/**
	 * Instantiates a new project plugin path validator passing the specified plugin and
	 * sets a new {@link FileDirectoryWritableValidator} to {@link FileDirectoryWritableValidator#validate(String)} plugin paths to validate.
	 *
	 * @param pluginData the specified instance of scmPluginData
	 */
	public ProjectPluginPathValidator(PluginData pluginData) {
		// Validation runs in the constructor, so the plugin data must be complete before
		// construction.
		this.projectPluginData = pluginData;
		this.fileDirectoryWritableValidator = new FileDirectoryWritableValidator();
		// Calls the overridable getFieldsToValidate before any subclass constructor body has run.
		this.errorMessages = validateProjectPaths();
	}

	/**
	 * Instantiates a new project plugin path validator passing the specified plugin and validator to be used to
	 * {@link FileDirectoryWritableValidator#validate(String)} plugin paths.
	 *
	 * @param scmPluginData the specified instance of scmPluginData
	 * @param writableValidator the specified writable validator to {@link FileDirectoryWritableValidator#validate(String)} paths
	 */
	public ProjectPluginPathValidator(PluginData scmPluginData, FileDirectoryWritableValidator writableValidator) {
		// This constructor leaves errorMessages empty; it runs no validation.
		this.projectPluginData = scmPluginData;
		this.fileDirectoryWritableValidator = writableValidator;
	}

	/**
	 * Validate all the plugin data paths of the fields returned by {@link #getFieldsToValidate()}.
	 *
	 * @return the error messages of the encountered invalid paths
	 * @see #validatePath(String)
	 */
	protected List<String> validateProjectPaths() {
		// Returns messages only for fields with a non-blank value; blank fields are never
		// reported.
		boolean pluginDataValid = true;
		// The validation result messages
		List<String> msgs = new ArrayList<String>();
		// Entries where invalid path has been found. Key is the field, value is the parent path
		Map<String, String> invalidFieldsAndPaths = new HashMap<>();
		// With no plugin data there is nothing to check and the list is empty.
		if(projectPluginData == null) {
			return msgs;
		}
		for (String field : getFieldsToValidate()) {
			if(StringUtils.isNotBlank(projectPluginData.getFieldValue(field))) {
				String rootDirectoryPath = projectPluginData.getFieldValue(field);
				String parentFolderPath = null;
				boolean fieldValid = false;
				if(StringUtils.isNotBlank(rootDirectoryPath)) {
					// Only the parent must exist and be writable, so the target directory itself
					// may be created later.
					parentFolderPath = getDirectoryParentPath(rootDirectoryPath);
					if(StringUtils.isNotBlank(parentFolderPath) && validatePath(parentFolderPath)) {
						fieldValid = true;
					} 
				}
				if(!fieldValid) {
					// A null parent is stored for paths with no parent, e.g. "Dev", which the
					// message step reports as INVALID.
					invalidFieldsAndPaths.put(field, parentFolderPath);
					pluginDataValid = false;
				}	
			}
		}
		// Messages are built only when at least one field failed.
		if(!pluginDataValid) {
			msgs.addAll(getErrorMessages(invalidFieldsAndPaths));
		}
		return msgs;
	}

	// Any failure of the writable check counts as an invalid path
	protected boolean validatePath(String parentPath) {
		try {
			return fileDirectoryWritableValidator.validate(parentPath);
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Extracts the parent path of the specified path, if exists.
	 *
	 * @param pathToCheck the path to check
	 * @return The parent path or null if blank or no parent
	 */
	protected String getDirectoryParentPath(String pathToCheck) {
		if(StringUtils.isNotBlank(pathToCheck)) {
			// Uses java.io.File, e.g. "/home/example/repo" gives "/home/example"; a bare name
			// gives null.
			return new File(pathToCheck).getParent();
		}
		return null;
	}

	/**
	 * Sets the file directory writable validator used to {@link FileDirectoryWritableValidator#validate(String)} paths.
	 *
	 * @param fileDirectoryWritableValidator the new file directory writable validator
	 */
	public void setFileDirectoryWritableValidator(FileDirectoryWritableValidator fileDirectoryWritableValidator) {
		this.fileDirectoryWritableValidator = fileDirectoryWritableValidator;
	}

	/**
	 * Translates a map with invalid paths into a list of error messages to display to the user.
	 *
	 * @return The list of error message
	 */
	protected List<String> getErrorMessages(Map<String, String> invalidFieldsAndPaths) {
		List<String> msgs = new ArrayList<String>();
		// HashMap iteration, so message order does not follow the field list order.
		for (String field : invalidFieldsAndPaths.keySet()) {
			StringBuilder errorMsg = new StringBuilder("ERROR: field [" + projectPluginData.getFieldLabel(field) + "] ");
			String path = invalidFieldsAndPaths.get(field);
			// A non-blank path here is the parent that failed the writable check.
			if (StringUtils.isNotBlank(path)) {
				errorMsg.append("path [").append(path).append("] does not exit or cannot be written.");
			} else {
				// No parent was found, so the original field value is reported instead.
				String value = projectPluginData.getFieldValue(field);
				if (StringUtils.isBlank(value)) {
					errorMsg.append(" path is EMPTY.");
				} else {
					errorMsg.append(" path [" + value + "] is INVALID.");
				}
			}
			msgs.add(errorMsg.toString());
		}
		return msgs;
	}

	/**
	 * Gets the error messages from project plugin paths validation.
	 *
	 * @return the error messages
	 */
	public List<String> getErrorMessages() {
		// Returns the list computed at construction; it is not recomputed.
		return errorMessages;
	}

	/**
	 * Gets the fields to validate on validation, this method should override it if sets custom fields to use on validation.
	 *
	 * @return the fields to validate
	 */
	public List<String> getFieldsToValidate() {
		// The base class checks no fields, so it reports no errors.
		return new ArrayList<String>();
	};
}
