/*
 * Expands an archive file into a destination directory, creating that directory first when it is
 * absent. The archive format comes from the file-name extension through ArchiveType and is handed
 * to FileServices.expandFile as text. When the required parameters are not all present, the task
 * returns without doing anything and without error.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveExpanderToTargetTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(ArchiveExpanderToTargetTask.class);
	
	@Override
	protected Log getLog(){
		return log;
	}

	public ArchiveExpanderToTargetTask(){
		getRequiredTaskParams().add("archiveFilePath");
		getRequiredTaskParams().add("destinationPath");
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if( hasRequiredTaskParams() ){
			String archiveLocation = this.getTaskParameterAsString("archiveFilePath");
			String destination = this.getTaskParameterAsString("destinationPath");
			File compressedFile = new File(archiveLocation);
			File destinationFile = new File(destination);
			if(false == destinationFile.exists()){
				FileServices.createDirectory(destinationFile);
			}
			// Only the text after the last dot is used. For example, /tmp/app.zip yields zip, and
			// bundle.tar.gz yields gz rather than tar.gz.
			ArchiveType type = ArchiveType.getType(FilenameUtils.getExtension(compressedFile.getName()));
			FileServices.expandFile(compressedFile, destinationFile, type.toString());
		}
	}
	

}
