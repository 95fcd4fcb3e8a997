/*
 * Serves as the "no SCM" plugin, where project files sit in a plain directory. Each CM call
 * (start, complete, update, checkin, checkout, revision) returns null and does nothing. Delete,
 * create, mkdir and rename go straight to FileServices and either return true or rethrow. init
 * must run first, because it loads the FileSystemDomain settings that getRoot and
 * deleteProjectFiles read.
 */
package com.jalvilia.rapiddeploy.plugins.scm.filesystem;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.cm.AbstractCmHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileSystem extends AbstractCmHandler<FileSystemDomain> implements IPluginScm {

	private static final long serialVersionUID = -532827746172772370L;
	private static final String ROOT_DIRECTORY_FIELD_KEY = "rootDirectory";
	/**
	 * Set by init and null until then, so calling getRoot or deleteProjectFiles before init throws
	 * NullPointerException.
	 */
	private FileSystemDomain fileSystemDomain;

    /**
     * Placeholder that ends FileSystemDomain's default rootDirectory; it is the regex given for
     * that field key.
     */
    private static final String ROOT_DIRECTORY_DEFAULT_REGEX = "MY_PROJECT";

	public String getPluginName() {
		return "FileSystem (No SCM) (v" + getPluginVersion() + ")";
	}

	public PluginType getPluginType() {
		return PluginType.scm;
	}

	public String getPluginVersion() {
		return "5.1.0";
	}

	public void init(Project project) {
		fileSystemDomain = super.init(project, FileSystemDomain.class);
	}

    @Override
    public Map<String, String> getDefaultValuesToOverride() {
        // Holds a single entry, rootDirectory mapped to the current project's name, which pairs
        // with the MY_PROJECT regex below.
        Map<String, String> defaultValuesToOverride = new HashMap<>();
        defaultValuesToOverride.put(ROOT_DIRECTORY_FIELD_KEY, getProject().getName());
        return defaultValuesToOverride;
    }

    @Override
    public String getRegexForDefaultValueByFieldKey(String fieldKey) {
        // A null fieldKey throws NullPointerException, and any key other than rootDirectory gets
        // null.
        return fieldKey.equals(ROOT_DIRECTORY_FIELD_KEY) ? ROOT_DIRECTORY_DEFAULT_REGEX : null;
    }

    /**
     * With no SCM there is nothing to run, so this and the next four CM operations leave target
     * alone and return null.
     */
    public String startCmOperation(File target, String rapidDeployLevel) throws Exception {
		return null;
	}

	public String completeCmOperation(File target, String rapidDeployLevel) throws Exception {
		return null;
	}

	public String updateLocalCopy(File target, String rapidDeployLevel) throws Exception {
		return null;
	}

	public String checkin(File target, String rapidDeployLevel) throws Exception {
		return null;
	}

	public String checkout(File source, String rapidDeployLevel) throws Exception {
		return null;
	}

	public boolean delete(File target, String rapidDeployLevel) throws Exception {
		// Returns true once FileServices finishes and rethrows any exception unchanged, so this
		// and the three methods below never return false.
		try {
			FileServices.delete(target);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean createFile(File target, String rapidDeployLevel) throws Exception {
		try {
			FileServices.createFile(target, true, true, true, false);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean makeDirectory(File target, String rapidDeployLevel) throws Exception {
		try {
			FileServices.createDirectory(target);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean rename(File oldTarget, File newTarget, String rapidDeployLevel) throws Exception {
		try {
			FileServices.renameFile(oldTarget, newTarget);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	public String getRoot() {
		return fileSystemDomain.getRootDirectory();
	}

	public boolean canCopyProject() {
		return true;
	}

	public String getIconResourceName() {
		return "image/scm/filesystem_64.png";
	}

	public String getThumbnailResourceName() {
		return "image/scm/filesystem_24.png";
	}

	public String getMetaFilesSetExcludes() {
		return null;
	}

	public boolean isDefaultSelected() {
		return true;
	}

	public String getRevisionNumber() throws Exception{
		return null;
	}

	public boolean canDeleteProjectFiles() {
		return true;
	}

	public boolean deleteProjectFiles() {
		// Only when the flag is set does this pass the configured root directory itself to
		// FileServices.delete; an unset flag counts as false, so nothing is removed.
		if (fileSystemDomain.isDeleteProjectFiles()){
			FileServices.delete(new File(fileSystemDomain.getRootDirectory()));
			return true;
		}else{
			return false;
		}
	}

}
