/*
 * Compresses a directory into an archive, or expands an archive into a directory, depending on
 * operation and archiveType. runTask resolves the parameters, optionally prefixes the archive path
 * with the inherited archive root, and defaults the type to zip. It then hands off to doZipUnzip,
 * which picks FileServices or CoreTaskHelper by type. The relative-path flag is also copied into
 * the inherited warFileRelativePath parameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.orchestration.tasks.GenericEarExpanderTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.WarExpanderTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipTask extends WarExpanderTask {
    private static final Log log = LogFactory.getLog(GenericEarExpanderTask.class);

    protected Log getLog() {
        return log;
    }

    public ZipTask() {
        getRequiredTaskParams().add("zipFilePath");
        getRequiredTaskParams().add("operation");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // The flag text is stored as-is under warFileRelativePath before it is parsed below.
        putTaskParamAsString("warFileRelativePath", getTaskParameterAsString("zipFilePathRelativeToArchiveRoot"));
        // Only the text true, in any case, gives true; a missing value gives false and leaves
        // zipFilePath as given.
        Boolean zipFilePathRelativeToArchiveRoot = Boolean.valueOf(getTaskParameterAsString("zipFilePathRelativeToArchiveRoot"));
        String operation = getTaskParameterAsString("operation");
        String archiveType = getTaskParameterAsString("archiveType");
        String zipFilePath = getTaskParameterAsString("zipFilePath");
        String directory = this.getValueFromScope("directory");

        getLog().info("Task [ " + this.getTaskName() + " ]...Initiating ZipUnzip with zipFilePathRelativeToArchiveRoot: " + zipFilePathRelativeToArchiveRoot + "...");
        getLog().info("Task [ " + this.getTaskName() + " ]...Initiating ZipUnzip with directory        \t\t          : " + directory + "...");
        getLog().info("Task [ " + this.getTaskName() + " ]...Initiating ZipUnzip with failOnError \t\t              : " + this.getFailOnError() + "...");
        getLog().info("Task [ " + this.getTaskName() + " ]...Initiating ZipUnzip with operation                       : " + operation + "...");
        getLog().info("Task [ " + this.getTaskName() + " ]...Initiating ZipUnzip with zipFilePath   \t\t          : " + zipFilePath + "...");
        getLog().info("Task [ " + this.getTaskName() + " ]...Initiating ZipUnzip with archiveType                     : " + archiveType + "...");

        if (zipFilePathRelativeToArchiveRoot){ // Resolve the zip file path against the archive root
            // For example, archive root /opt/arc and zipFilePath app.zip give /opt/arc/app.zip on
            // a system whose separator is /.
            zipFilePath = this.getArchiveRoot() + File.separatorChar + zipFilePath;
        }
        // This check runs after the logging, so the logged values are visible even when it throws.
        if(directory == null){
            throw new Exception("directory cannot be null.");
        }
        // An unset archiveType means zip; any other value must match an ArchiveType constant name
        // exactly, or valueOf throws.
        if(archiveType == null){
            archiveType = "zip";
        }

        doZipUnzip(ArchiveType.valueOf(archiveType), operation, new File(zipFilePath), new File(directory));
    }

    /**
     * matches tests the whole operation string against the five words, so compress packs the
     * directory into zipFile, while any other operation, such as expand or unzip, extracts zipFile
     * into the directory.
     */
    private void doZipUnzip(ArchiveType type, String operation, File zipFile, File directory) throws  Exception {
        switch(type){
            // jar, zip, ear and war share one path that calls FileServices without a type
            // argument.
            case jar:
            case zip:
            case ear:
            case war:
                if(operation.matches("(collapse|compress|zip|jar|tar)")){
                    FileServices.compressFile(directory, zipFile);
                } else{
                        FileServices.expandFile(zipFile, directory);
                }
                break;
            case tar:
                if(operation.matches("(collapse|compress|zip|jar|tar)")){
                    // tar compression goes through CoreTaskHelper, whereas tar expansion uses
                    // FileServices with the type name.
                    CoreTaskHelper.compressFile(directory, zipFile, ArchiveType.tar.toString());
                } else {
                    FileServices.expandFile(zipFile, directory, ArchiveType.tar.toString());
                }
                break;
            // Any other ArchiveType constant is logged as an error and rejected.
            default:
                getLog().error("The archive type is not supported/recognised: " + type.name());
                throw new Exception("The archive type is not supported/recognised: " + type.name());
        }
    }
}
