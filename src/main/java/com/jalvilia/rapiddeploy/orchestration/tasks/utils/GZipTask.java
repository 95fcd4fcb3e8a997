/*
 * Gzip-compresses a single file, or expands a gzip archive, building on WarExpanderTask. runTask
 * reads and logs its parameters and trims the two paths. It can prefix the zip path with the
 * archive root, and for compress operations it checks that the source is a regular file.
 * doZipUnzip then chooses between CoreTaskHelper.compressFile and FileServices.expandFile based on
 * the operation text. The archive type passed in is always gzip.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.orchestration.tasks.WarExpanderTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GZipTask extends WarExpanderTask {
	
    private static final Log log = LogFactory.getLog(GZipTask.class);

    @Override
    protected Log getLog(){
          return log;
    }
    
    /**
     * These three names are the declared required parameters; runTask reads their values directly.
     */
    public GZipTask() {
        getRequiredTaskParams().add("zipFilePath");
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("operation");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // The raw text of the zipFilePathRelativeToArchiveRoot flag is copied into the
        // warFileRelativePath task parameter.
        putTaskParamAsString("warFileRelativePath", getTaskParameterAsString("zipFilePathRelativeToArchiveRoot"));
        // Boolean.valueOf gives true only for "true", ignoring case. Null or any other text gives
        // false, so the path is not prefixed.
        Boolean zipFilePathRelativeToArchiveRoot = Boolean.valueOf(getTaskParameterAsString("zipFilePathRelativeToArchiveRoot"));
        Boolean failOnError = Boolean.valueOf(getTaskParameterAsString("failOnError"));
        String operation = getTaskParameterAsString("operation");
        String zipFilePath = getTaskParameterAsString("zipFilePath");
        String filePath = getTaskParameterAsString("filePath");
        
        getLog().info("Task [ " + getTaskName() + " ]...Initiating ZipUnzip with zipFilePathRelativeToArchiveRoot: " + zipFilePathRelativeToArchiveRoot + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating ZipUnzip with failOnError \t\t              : " + failOnError + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating ZipUnzip with operation                       : " + operation + "...");        
        getLog().info("Task [ " + getTaskName() + " ]...Initiating ZipUnzip with zipFilePath   \t\t          : " + zipFilePath + "...");        
        getLog().info("Task [ " + getTaskName() + " ]...Initiating ZipUnzip with filePath   \t\t          \t  : " + filePath + "...");        
        
        // A missing filePath or zipFilePath fails here with NullPointerException.
        filePath = filePath.trim();
        zipFilePath = zipFilePath.trim();
        
        if (zipFilePathRelativeToArchiveRoot) {
        	// For example, archive root "/deploy/root" and "logs/app.log.gz" give
        	// "/deploy/root/logs/app.log.gz". filePath is never prefixed.
        	zipFilePath = getArchiveRoot() + File.separatorChar + zipFilePath;
        }
        
        File filePathFile = new File(filePath);
        
        // matches requires the whole string, so "gzip" matches but "gzipped" does not, and the
        // match is case-sensitive. Any operation outside the four words skips this check and is
        // treated as an expansion.
        if (operation.matches("(collapse|compress|zip|gzip)") && ! filePathFile.isFile()) {
        	throw new Exception("filePath parameter must represent the path to a valid source file to gzip, which must not be a directory.");        	
        }
        doZipUnzip(ArchiveType.gzip, operation, new File(zipFilePath), filePathFile);
    }
    
    /**
     * In compression, source is read and zipFile is written. In expansion, zipFile is read and
     * source is the destination.
     */
    private void doZipUnzip(ArchiveType type, String operation, File zipFile, File source) throws Exception {
        switch (type) {
        case gzip:
            if (operation.matches("(collapse|compress|zip|gzip)")) {
            	CoreTaskHelper.compressFile(source, zipFile, ArchiveType.gzip.toString());
            } else {
            	// Every operation that is not one of the four compress words ends here, including
            	// typos.
            	FileServices.expandFile(zipFile, source, ArchiveType.gzip.toString());
            }            
            break;
        default:
            // The error is logged before it is thrown.
            getLog().error("The archive type is not supported/recognised: " + type.name());
            throw new Exception("The archive type is not supported/recognised: " + type.name());
        }
    }
}
