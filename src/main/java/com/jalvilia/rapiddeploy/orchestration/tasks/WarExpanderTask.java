/*
 * Expands an archive named by warFileRelativePath under the archive root into an operation
 * directory, or collapses that directory back into the archive. On expand, the directory is the
 * destination parameter or else a fresh temp path, and it is recorded with setExpandedWarOrEar so
 * a later collapse can find it. Any other operation uses destination or the recorded directory.
 * deleteSrcAfterOperation removes the archive after expanding, or the directory after collapsing.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WarExpanderTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(WarExpanderTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	/**
	 * Shared with subclasses, which may set it before calling runTask and read it afterwards. It
	 * is overwritten from destination at the start of each run.
	 */
	protected String operationDir = null;
	
	public WarExpanderTask() {
		getRequiredTaskParams().add("operation");
		getRequiredTaskParams().add("warFileRelativePath");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (hasRequiredTaskParams()) {
			String operationToPerform = this.getTaskParameterAsString("operation");
			String warFileRelativePath = this.getTaskParameterAsString("warFileRelativePath");
			Boolean deleteSrc = Boolean.valueOf(this.getTaskParameterAsString("deleteSrcAfterOperation"));
			operationDir = this.getTaskParameterAsString("destination");

			this.getLog().info("Performing operation: " + operationToPerform + " On: " + warFileRelativePath);

			if (operationToPerform.equals("expand")) {
				// Generate an operation directory which will be unique for each application deployment.
				if(StringUtils.isBlank(operationDir)){
					// Only the part after the last "/" is kept, and no separator is inserted after
					// getTmpDir. For example, tmp dir /tmp/ and path apps/shop.war give
					// /tmp/<random UUID>_shop.war.
					operationDir = this.getTmpDir() + UUID.randomUUID() + "_" + warFileRelativePath.substring(warFileRelativePath.lastIndexOf("/") + 1);
				}
				setExpandedWarOrEar(operationDir);
			} else {
				if(StringUtils.isBlank(operationDir)){
					operationDir = getExpandedWarOrEar();
				} 
			}
			File warFile = new File(this.getArchiveRoot() + File.separatorChar + warFileRelativePath);
			// An operation that is neither expand nor collapse reaches the expanding branch below,
			// using the recorded directory.
			if (operationToPerform.equals("collapse")) {
				if (StringUtils.isBlank(operationDir)) {
					throw new RapidDeployException("No expanded directory recorded to collapse into: " + warFile.getAbsolutePath());
				}
				this.getLog().info("Delete FILE: " + warFile.getAbsolutePath());
				// The new archive is compressed into a fresh file so it does not mix with stale
				// content, and only then replaces the old archive.
				File newWarFile = new File(warFile.getAbsoluteFile().getParentFile(), UUID.randomUUID() + "_" + warFile.getName());
				FileServices.compressFile(new File(operationDir), newWarFile);
				// Checked before deleting the old archive, so a compress that produced no file
				// leaves the original archive in place.
				if (!newWarFile.isFile()) {
					throw new RapidDeployException("Nothing was compressed from " + operationDir + " into " + warFile.getAbsolutePath());
				}
				FileServices.delete(warFile);
				// The new file sits in the archive's own directory, so this is a rename within one
				// folder into the freed name.
				if (!newWarFile.renameTo(warFile)) {
					throw new IOException("Could not move " + newWarFile.getAbsolutePath() + " to " + warFile.getAbsolutePath());
				}
				if (deleteSrc) {
					FileServices.delete(new File(operationDir));
				}
			} else {
				// This branch serves expand and every operation other than collapse.
				FileServices.expandFile(warFile, new File(operationDir));
				if (deleteSrc) {
					FileServices.delete(warFile);
				}
			}
		}
	}
}
