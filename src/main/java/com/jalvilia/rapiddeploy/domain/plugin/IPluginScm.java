package com.jalvilia.rapiddeploy.domain.plugin;

import java.io.File;
import java.util.List;

/**
 * Where a project's files are kept and versioned.
 */
public interface IPluginScm extends IPluginFunction {

	String getRoot();

	String getMetaFilesSetExcludes();

	/**
	 * The project files under the root, as paths relative to it, without the SCM's own files.
	 */
	List<String> listSources();

	void createDirectories();

	String getRevisionNumber() throws Exception;

	boolean canCopyProject();

	boolean canDeleteProjectFiles();

	/**
	 * Deletes the project's files when the plugin's data asks for it; false when they are kept.
	 */
	boolean deleteProjectFiles();

	boolean canManuallyUpdateFromScm();

	void updateFromScm();

	boolean canManuallyCommitToScm();

	void commitToScm();

	boolean canManuallyResynchronise();

	void resynchronise();

	String startCmOperation(File file, String comment) throws Exception;

	String completeCmOperation(File file, String comment) throws Exception;

	String updateLocalCopy(File file, String comment) throws Exception;

	String checkin(File file, String comment) throws Exception;

	String checkout(File file, String comment) throws Exception;

	boolean delete(File file, String comment) throws Exception;

	boolean createFile(File file, String comment) throws Exception;

	boolean makeDirectory(File dir, String comment) throws Exception;

	boolean rename(File oldFile, File newFile, String comment) throws Exception;
}
