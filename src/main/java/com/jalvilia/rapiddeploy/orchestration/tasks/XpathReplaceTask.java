package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.xpath.XmlUpdater;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XpathReplaceTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(XpathReplaceTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	/*
	 * public no-arg constructor
	 */
	public XpathReplaceTask() {
		super();
		// use the following to enforce presence of a required field
		getRequiredTaskParams().add("directoryToSearch");

	}

	/*
	 * Runs the task: applies the configured xpath replacements to the files
	 * found under the directory to search.
	 */
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (hasRequiredTaskParams()) {
			String directoryToSearch = this.getTaskParameterAsString("directoryToSearch");
			Map<String, String> keyValuePairs = this.getTaskEntries(TYPE_XPATH);
			// extract our custom parameters

			String directoryRelativePath = getTaskParameterAsString("directoryRelativePath");

			// we support wild card includes/ excludes so the glob isn't just
			// set to one with a wild card for multiple files

			String filesetIncludes = getTaskParameterAsString("filesetIncludes");
			String filesetExcludes = getTaskParameterAsString("filesetExcludes");

			// The literal value "operationDir" stands for the expanded WAR or EAR rather than a
			// path.
			if (directoryToSearch.equals("operationDir")) {
				getLog().debug("directoryToSearch is: " + directoryToSearch);
				directoryToSearch = getExpandedWarOrEar();

				getLog().debug("directoryToSearch set to: " + directoryToSearch);

			}

			/*
			 * check if directoryRelativePath is present and reset directory to
			 * search to include the directory relative path
			 */
			if (directoryRelativePath != null && !"".equals(directoryRelativePath.trim())) {
				// A blank relative path is ignored. Otherwise it is appended with the platform
				// separator, e.g. "/app" plus "conf" gives "/app/conf".
				directoryToSearch = directoryToSearch + File.separatorChar + directoryRelativePath;
			}

			File root = new File(directoryToSearch);
			// canRead is also false when the directory does not exist, so a missing directory is
			// handled by this same failOnError branch.
			if (!root.canRead()) {
				// need to check to see if we are expected to fail on error etc

				if (getFailOnError()) {
					throw new Exception("Cannot read directoryToSearch: " + directoryToSearch);
				} else {
					getLog().error("Cannot read directoryToSearch: " + directoryToSearch);
					getLog().info("Continuing as failOnError: " + getFailOnError());
					return;
				}
			}

			Properties properties = new Properties();

			// Only XPATH-type entries are copied. Each key is an XPath expression and each value
			// is the replacement for it.
			if (keyValuePairs != null && false == keyValuePairs.isEmpty()) {

				for (String keyValuePair : keyValuePairs.keySet()) {
					properties.put(keyValuePair, keyValuePairs.get(keyValuePair));
				}

			}

			/*
			 * the xpath updater will process all the entries in all the files..
			 * no need to check for XPATHS not being in a specific file, they
			 * just won't get picked up for updates if not present
			 */
			if (properties == null || properties.isEmpty()) {
				// no point in continuing without any xpath replacements
				if (getFailOnError()) {
					getLog().error("Task [ " + this.getTaskName() + " ]...FAILED...");
					throw new Exception("Xpath replacement ending - no properties specified");

				} else {
					getLog().warn("Xpath replacement ending - no properties specified");
					return; // skip to end of job run
				}
			}

			XmlUpdater xmlUpdater = new XmlUpdater(properties, directoryToSearch, filesetIncludes, filesetExcludes);

			xmlUpdater.update();

		}
	}
}
