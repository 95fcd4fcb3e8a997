/*
 * Expands an archive that lies under the archive root into a directory that is also under the
 * archive root. runTask builds the archive path from zipFilePathRelativeToArchiveRoot and picks
 * the destination through getExpandedFileLocationInArchiveRoot. It creates that directory if it is
 * missing, resolves the archive type and hands the work to FileServices.expandFile. cleanUp sets
 * forceClean to true on the job before the base cleanup runs.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpandFileInArchiveRootTask extends AbstractJalviLiaTask {

    private static final Log log = LogFactory.getLog(ExpandFileInArchiveRootTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        final String compressedFileRelativePath = getValueFromScope("zipFilePathRelativeToArchiveRoot", (String) null, false);
        final String expandArchiveLocation = getValueFromScope("expandPathRelativeToArchiveRoot", (String) null, true);

        // The relative path is joined to the archive root with the OS file separator.
        final File compressedFile = new File(getArchiveRoot() + OsUtils.getFileSep() + compressedFileRelativePath);
        final File tmpArchiveLocation = getExpandedFileLocationInArchiveRoot(expandArchiveLocation, compressedFile);

        // The destination is created first, so expansion always has an existing directory to write
        // into.
        if (!tmpArchiveLocation.exists()) {
            FileServices.createDirectory(tmpArchiveLocation);
        }
        // By default, the archive type is the text after the last dot of the absolute path, so
        // ".../pkg/app.zip" gives "zip". ArchiveType.valueOf needs an exact constant name and
        // throws IllegalArgumentException otherwise, and the match is case-sensitive.
        final String archiveType = getValueFromScope("archiveType", compressedFile.getAbsolutePath().substring(compressedFile.getAbsolutePath().lastIndexOf(".") + 1), true);
        getLog().info("Expanding file : " + compressedFile.getAbsolutePath() + " at archive location: " + tmpArchiveLocation.getAbsolutePath());
        FileServices.expandFile(compressedFile, tmpArchiveLocation, ArchiveType.valueOf(archiveType).toString());
    }

    /**
     * When the given location is blank, the archive's base name is used: for
     * "/srv/root/pkg/app.zip" that is "app", which gives <archiveRoot>/app. Otherwise the location
     * is read again from scope as expandPathRelativeToArchiveRoot, with the default "tmp", and the
     * argument is not used.
     */
    public File getExpandedFileLocationInArchiveRoot(String tempArchiveLocation, File compressedFile) {
        if (StringUtils.isBlank(tempArchiveLocation) && compressedFile.getAbsolutePath().lastIndexOf(File.separatorChar) > 1 && compressedFile.getAbsolutePath().lastIndexOf(".") > 1) {
            tempArchiveLocation = compressedFile.getAbsolutePath().substring(compressedFile.getAbsolutePath().lastIndexOf(File.separatorChar) + 1, compressedFile.getAbsolutePath().lastIndexOf("."));
        } else {
            tempArchiveLocation = getValueFromScope("expandPathRelativeToArchiveRoot", "tmp", true);
        }

        return new File(getArchiveRoot() + OsUtils.getFileSep() + tempArchiveLocation);
    }
    
    @Override
    protected void cleanUp(Map<String, Object> jobParameterMap, Throwable error) {
        // This is set before delegating, so the base cleanUp runs with forceClean already set to
        // "true".
        addJobParameter("forceClean", Boolean.TRUE.toString());
        super.cleanUp(jobParameterMap, error);
    }
 }
