/*
 * Deletes a target file or the files under a target directory through AntBasedDelete, filtered by
 * Ant include and exclude patterns and an optional date selector. runTask reads the target
 * locations and options, normalises the patterns and builds the selector, then deletes. When a
 * deleteCounter name is given, the number of matching files is worked out before deletion and
 * stored in the job parameters under that name.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedDelete;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.types.TimeComparison;
import org.apache.tools.ant.types.selectors.DateSelector;

public class AntDeleteTask extends AbstractDeploymentTask {

        private static final Log log = LogFactory.getLog(AntDeleteTask.class);

        protected Log getLog() {
                return log;
        }

        @Override
        public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
                if (!this.hasRequiredTaskParams()) {
                        // missing required parameters are not enforced here
                }

                // Target locations come from getValueFromScope, while every other option is read
                // with getTaskParameterAsString.
                final String targetFile = this.getValueFromScope("targetFile");
                final String targetDir = this.getValueFromScope("targetDirectory");
                String filesetIncludes = this.getTaskParameterAsString("filesetIncludes");
                String filesetExcludes = this.getTaskParameterAsString("filesetExcludes");

                final String dateSelector = this.getTaskParameterAsString("dateSelector");
                final String timeComparison = this.getTaskParameterAsString("timeComparison");
                // Boolean.valueOf gives true only for the text true in any case, so a missing or
                // misspelled compareDirectories, removeEmptyDirs or verbose flag means false.
                final Boolean compareDirectories = Boolean.valueOf(this.getTaskParameterAsString("compareDirectories"));

                final Boolean removeEmptyDirs = Boolean.valueOf(this.getTaskParameterAsString("removeEmptyDirs"));
                final Boolean verbose = Boolean.valueOf(this.getTaskParameterAsString("verbose"));
                final String deleteCounter = this.getTaskParameterAsString("deleteCounter");

                // if filesetIncludes null make ""
                // if filesetExcludes null make ""
                if (StringUtils.isEmpty(filesetIncludes)) {
                        filesetIncludes = "";
                }
                if (StringUtils.isEmpty(filesetExcludes)) {
                        filesetExcludes = "";
                }

                // The selector stays null unless dateSelector and timeComparison are both
                // non-blank, and in that case null is passed to doDelete.
                DateSelector selector = null;
                if (!StringUtils.isBlank(dateSelector) && !StringUtils.isBlank(timeComparison)) {
                        this.getLog().info("Task [ " + this.getTaskName() + " ]...Setting date selectors...");
                        // EQUAL is the default and changes only for AFTER or BEFORE in any case,
                        // so "after" gives AFTER while other text such as "newer" gives EQUAL.
                        TimeComparison timeCompareResult = TimeComparison.EQUAL;
                        if (timeComparison.equalsIgnoreCase("AFTER")) {
                                timeCompareResult = TimeComparison.AFTER;
                        }
                        if (timeComparison.equalsIgnoreCase("BEFORE")) {
                                timeCompareResult = TimeComparison.BEFORE;
                        }
                        selector = FileServices.createDateSelector(timeCompareResult, dateSelector, compareDirectories);
                }

                final AntBasedDelete antBasedDelete = new AntBasedDelete();

                // delete counter
                if (StringUtils.isNotBlank(deleteCounter)) {
                        int counter = 0;

                        // The count is taken before doDelete runs, while the files still exist:
                        // every file listed under targetDir minus those reported as excluded by
                        // the patterns, so 10 listed with 3 excluded gives 7.
                        final File targetDirFile = new File(targetDir);
                        final Collection<File> allFiles = FileServices.listFiles(targetDirFile, null, true);
                        final File[] excludedFiles = FileServices.listExcludedFiles(targetDirFile, filesetIncludes, filesetExcludes);

                        counter = CollectionUtils.size(allFiles) - excludedFiles.length;

                        antBasedDelete.doDelete(targetDir, targetFile, this.getFailOnError(), filesetIncludes, filesetExcludes, selector, removeEmptyDirs, verbose);

                        // The deleteCounter value is the key, not the count; with deleteCounter
                        // set to removedFiles, the job parameters gain removedFiles = 7.
                        this.getJobParams().put(deleteCounter, counter);
                        this.getLog().info("deleteCounter is >" + counter + "<");
                } else {
                        antBasedDelete.doDelete(targetDir, targetFile, this.getFailOnError(), filesetIncludes, filesetExcludes, selector, removeEmptyDirs, verbose);
                }
        }

        /**
         * Reports deleteCounter as ignored in replacement; its value is the job-parameter key
         * written in runTask.
         */
        @Override
        public List<String> getParamsIgnoredInReplacement() {
                return Arrays.asList("deleteCounter");
        }

}
