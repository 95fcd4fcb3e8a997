/*
 * Changes the owner of files named in a comma-separated list or, when no list is given, of a
 * single directory, through FileServices.changeOwner. newOwner is checked first and must be
 * non-blank. fileList takes priority over directoryName. When neither is set, the same message is
 * logged and then thrown as an exception.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeOwnerTask extends AbstractDeploymentTask{
	private static final Log log = LogFactory.getLog(ChangeOwnerTask.class);
	@Override
	protected Log getLog(){
		return log;
	}
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if(hasRequiredTaskParams()){
			String newOwner = getTaskParameterAsString("newOwner");
			if (StringUtils.isBlank(newOwner)) {
				String message = "newOwner not provided, it is mandatory";
				getLog().error(message);
				throw new Exception(message);
			}
			String fileList = getTaskParameterAsString("fileList");
			if (StringUtils.isBlank(fileList)) {
				String directoryName = getTaskParameterAsString("directoryName");
				if (StringUtils.isBlank(directoryName)) {
					String message = "directoryName not provided, it is mandatory";
					getLog().error(message);
					throw new Exception(message);
				} else {
					File directory = new File(directoryName);
					FileServices.changeOwner(directory, newOwner);
				}
			} else {
				// Splits on commas with no trimming, so "a.txt, b.txt" gives "a.txt" and " b.txt",
				// with the leading space kept in the second name.
				String[] listOfFiles = fileList.split(",");
				FileServices.changeOwner(listOfFiles, newOwner);
			}

		} else {
			String message = "failOnError not provided, it is mandatory";
			getLog().error(message);
			throw new Exception(message);
		}

	}

}
