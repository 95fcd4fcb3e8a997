/*
 * Extends the WAR expander to EAR files by copying earFileRelativePath into warFileRelativePath so
 * the inherited runTask works on the EAR. It also handles the nested archives inside the EAR. On
 * collapse, every matching directory in the operation directory is first packed back into an
 * archive of the same name, and then the parent collapses the EAR. On any other operation, the
 * parent runs first and each matching nested archive file is then expanded into a directory of its
 * own name. filesetIncludes defaults to *.war in both paths.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;

public class GenericEarExpanderTask extends WarExpanderTask {
	private static final Log log = LogFactory.getLog(GenericEarExpanderTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public GenericEarExpanderTask() {
		getRequiredTaskParams().add("earFileRelativePath");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Must precede both super.runTask calls, which read warFileRelativePath.
		this.putTaskParamAsString("warFileRelativePath", this.getTaskParameterAsString("earFileRelativePath"));
		String operationToPerform = this.getTaskParameterAsString("operation");
		String filesetIncludes = this.getTaskParameterAsString("filesetIncludes");
		String filesetExcludes = this.getTaskParameterAsString("filesetExcludes");
		this.getLog().debug("operation = " + operationToPerform);

		if (operationToPerform.equals("collapse")) {
			// operationDir is the inherited field and is null before this instance has run. In
			// that case, the directory recorded by an earlier expand is used.
			if (null == operationDir) {
				operationDir = getExpandedWarOrEar();
			}
			this.getLog().debug("operationDir = " + operationDir);
			if (StringUtils.isBlank(filesetIncludes)) {
				filesetIncludes = "*.war";
			}
			DirSet antFileset = FileServices.createDirSet(new File(operationDir), filesetIncludes, filesetExcludes);
			for (@SuppressWarnings("rawtypes")
			Iterator it = antFileset.iterator(); it.hasNext();) {
				FileResource fileResource = (FileResource) it.next();
				File file = fileResource.getFile();
				this.getLog().debug("Directory found: " + file.getAbsolutePath());
				// For example, directory web.war is moved to web.war_tmp, compressed into a file
				// at the original web.war path, and the temporary directory is deleted. The move
				// frees the name for the archive.
				File tmpFile = new File(file.getCanonicalPath() + "_tmp");
				FileServices.moveDirectory(file, tmpFile);
				FileServices.compressFile(tmpFile, file);
				FileServices.delete(tmpFile);
			}
			// The parent collapse runs only after every nested directory has become an archive
			// file again, so the EAR packs them in compressed form.
			super.runTask(jobParameterMap);
		} else {
			// The parent sets operationDir during its run, so it must come before the nested scan
			// that reads it.
			super.runTask(jobParameterMap);
			this.getLog().debug("operationDir = " + operationDir);
			if (StringUtils.isBlank(filesetIncludes)) {
				filesetIncludes = "*.war";
			}
			FileSet antFileset = FileServices.createFileSet(new File(operationDir), filesetIncludes, filesetExcludes);
			for (@SuppressWarnings("rawtypes")
			Iterator it = antFileset.iterator(); it.hasNext();) {
				FileResource fileResource = (FileResource) it.next();
				File file = fileResource.getFile();
				this.getLog().debug("File found: " + file.getAbsolutePath());
				File tmpFile = new File(file.getCanonicalPath() + "_tmp");
				// This reverses the collapse step. The archive moves aside to name_tmp, a
				// directory is created at its old name, and the archive is expanded into it before
				// the temporary file is removed.
				FileServices.moveFile(file, tmpFile);
				FileServices.createDirectory(file);
				FileServices.expandFile(tmpFile, file);
				FileServices.delete(tmpFile);
			}
		}

	}
}
