/*
 * Updates the modification time of every file under a directory whose extension is in a list,
 * using commons-io FileUtils.touch. directoryToSearch may be the literal word operationDir, which
 * is replaced by the directory recorded by an earlier expansion. A non-empty fileExtensions
 * replaces the built-in list of descriptor and configuration extensions. An unreadable directory
 * throws only when failOnError is set. A failure while touching is logged without being rethrown.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TouchTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(TouchTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public TouchTask() {
		getRequiredTaskParams().add("directoryToSearch");
		getRequiredTaskParams().add("fileExtensions");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (hasRequiredTaskParams()) {
			// Get directoryToSearch task param and verify validity.
			String directoryToSearch = this.getTaskParameterAsString("directoryToSearch");
			String fileExtensions = this.getTaskParameterAsString("fileExtensions");

			// The comparison is exact and case-sensitive, so "OperationDir" is treated as an
			// ordinary path.
			if (directoryToSearch.equals("operationDir")) {
				this.getLog().debug("directoryToSearch is: " + directoryToSearch);
				directoryToSearch = getExpandedWarOrEar();
				this.getLog().debug("directoryToSearch set to: " + getExpandedWarOrEar());
			}

			File root = new File(directoryToSearch);
			// With failOnError off, execution continues past this check into the file listing
			// below.
			if (!root.canRead()) {
				if (this.getFailOnError()) {
					throw new Exception("Cannot read directoryToSearch: " + directoryToSearch);
				} else {
					this.getLog().error("Cannot read directoryToSearch: " + directoryToSearch);
					this.getLog().info("Continuing as failOnError: " + this.getFailOnError());
				}
			}

			// Set up file extensions.
			String[] extensions = { "MF", "xml", "xslt", "dat", "conf", "xmi", "jsp", "props", "properties", "tld", "dtd" };
			if (null != fileExtensions && !fileExtensions.isEmpty()) {
				// Dots are stripped and commas split the list, so ".xml,.jsp" becomes
				// {"xml","jsp"}. Spaces are not trimmed, so ".xml, .jsp" gives " jsp", which
				// matches no ordinary .jsp file.
				extensions = fileExtensions.replace(".", "").split(",");
			}
			this.getLog().debug("Search files with extensions: " + Arrays.toString(extensions));

			// Get all the files based on the file extensions provided.
			boolean recursive = true;
			Collection<File> files = FileUtils.listFiles(root, extensions, recursive);

			try {
				// Loop through all the returned files.
				for (File file : files) {
					FileUtils.touch(file);
				}
			} catch (Exception e1) {
				this.getLog().error("Processing Exception:", e1);
			}

		}
	}
}
