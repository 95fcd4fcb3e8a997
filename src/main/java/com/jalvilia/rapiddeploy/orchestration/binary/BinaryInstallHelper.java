package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds the one binaries entry in an archive root by regex and expands it if it is zipped or
 * tarred.
 */
public class BinaryInstallHelper {
    private final static Log log = LogFactory.getLog(BinaryInstallHelper.class);

    public static final String BINARIES_NOT_FOUND_MESSAGE = "There are no files matching given expression in your package. ";

    public static final String TOO_MANY_MATCHING_FILES = "There are more than one matching files. Please reorganise your package or make the regular expression more specific";

    public static final String WRONG_FORMAT_OF_BINARIES = "File matching given expression has wrong format. Supported file extensions are [zip,tar]";

    public static final String INAPPROPRIATE_BINARIES_STRUCTURE = "Zipped file with binaries has inappropriate structure. BinaryInstallTask expects the structure (example): [file.zip/httpd/bin]";

    /*
     * Find appropriate file in the archive root; throws exception if there are no files matching
     * regular expression or if there are too many files meeting specified criteria
     */
    protected File findBinariesDirectory(String archiveRoot, String filterRegex) {
        File archiveRootDirectory = new File(archiveRoot);
        File[] listOfMatchingFiles = FileServices.listFilesOrDirsAsArray(archiveRootDirectory,
            new FileListFilter(filterRegex, true), true);
        // Exactly one match is required; none or several both throw RuntimeException, with
        // FileNotFoundException as the cause.
        if (((listOfMatchingFiles == null) || (listOfMatchingFiles.length == 0))) {
            log.error(BINARIES_NOT_FOUND_MESSAGE);
            throw new RuntimeException(BINARIES_NOT_FOUND_MESSAGE, new FileNotFoundException(
                BINARIES_NOT_FOUND_MESSAGE));
        } else if (listOfMatchingFiles.length > 1) {
            log.error(TOO_MANY_MATCHING_FILES);
            StringBuffer errorDetailedMessage = new StringBuffer();
            errorDetailedMessage.append("Found following files: ");
            for (File f : listOfMatchingFiles) {
                errorDetailedMessage.append(f.getName());
                errorDetailedMessage.append(", ");
            }
            log.error(errorDetailedMessage.toString());
            throw new RuntimeException(TOO_MANY_MATCHING_FILES, new FileNotFoundException(
                TOO_MANY_MATCHING_FILES));
        } else {
            File binariesFile = listOfMatchingFiles[0];
            // Directories pass as they are; a file passes only with a zip or tar extension,
            // checked by exact match.
            if ((!binariesFile.isDirectory())
                && (!FilenameUtils.isExtension(binariesFile.getName(),
                    Arrays.asList(new String[] { "zip", "tar" })))) {
                log.error(WRONG_FORMAT_OF_BINARIES);
                log.error("Following file has been found: " + binariesFile.getName());
                throw new RuntimeException(WRONG_FORMAT_OF_BINARIES);
            } else {
                return binariesFile;
            }
        }
    }

    /*
     * Sends back directory with expanded binaries
     */
    public File getExpandedBinariesDirectory(String archiveRoot, File binariesFile, String sep) {
        // Expand file to the folder [archive root (added path)]/[name of file with binaries, without its extension]
        File expandDir = new File(archiveRoot + sep + FilenameUtils.getBaseName(binariesFile.getName()));
        // Find extension of file with binaries
        String type = (FilenameUtils.isExtension(binariesFile.getName(), "tar") ? "tar" : "zip");
        // Expand file to the agreed directory
        FileServices.expandFile(binariesFile, expandDir, type);
        // Get content of the expand file
        File[] contentsOfExpandedFile = expandDir.listFiles();
        // Find directory with binaries
        if ((contentsOfExpandedFile == null) || (contentsOfExpandedFile.length == 0)) {
            log.error(INAPPROPRIATE_BINARIES_STRUCTURE);
            throw new RuntimeException(INAPPROPRIATE_BINARIES_STRUCTURE);
        } else {
            File expandedBinaries = null;
            // If several directories are found the last one listed wins, and listing order is not
            // defined; no directory at all returns null.
            for (File f : contentsOfExpandedFile) {
                if (f.isDirectory()) {
                    expandedBinaries = f;
                }
            }
            return expandedBinaries;
        }
    }

    public File getInstallationDirectoryPath(String archiveRoot, String filterRegex, String sep)
        throws IOException {
        // Binary file with content (it can be already expanded or zipped)
        File fileWithBinaries = findBinariesDirectory(archiveRoot, filterRegex);

        // Actual directory where binaries are placed
        File installationBinariesDir = null;
        // An already expanded directory is used in place, with nothing copied.
        if (fileWithBinaries.isDirectory()) {
            // Binaries are already expanded
            log.info("Task [ BinaryInstall ]...Working area (added path): "
                + fileWithBinaries.getCanonicalPath());
            installationBinariesDir = fileWithBinaries;
        } else {
            // Binaries are archived, so expand them first
            installationBinariesDir = getExpandedBinariesDirectory(archiveRoot, fileWithBinaries,
                sep);
        }

        return installationBinariesDir;
    }

}
