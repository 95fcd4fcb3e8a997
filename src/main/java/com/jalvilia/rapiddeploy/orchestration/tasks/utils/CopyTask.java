/*
 * Copies a source file or directory to a target file or directory through AntBasedCopy, with
 * optional overwrite and Ant include and exclude patterns. The source can be resolved against the
 * archive root. When a copyCounter name is given, the number of matching source files is counted
 * before the copy and stored in the job parameters under that name.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedCopy;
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

public class CopyTask extends AbstractDeploymentTask {

        private static final Log log = LogFactory.getLog(CopyTask.class);

        protected Log getLog() {
                return log;
        }

        public CopyTask() {
                this.getRequiredTaskParams().add("source");
        }

        @Override
        public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
                if (!this.hasRequiredTaskParams()) {
                        // missing required parameters are not enforced here
                }

                String source = this.getTaskParameterAsString("source");
                final String targetFile = this.getTaskParameterAsString("targetFile");
                final String targetDir = this.getTaskParameterAsString("targetDir");
                final Boolean lbooleanRel = Boolean.valueOf(this.getTaskParameterAsString("sourceRelativeToArchiveRoot"));
                final Boolean overwrite = Boolean.valueOf(this.getTaskParameterAsString("overwrite"));

                String filesetIncludes = this.getTaskParameterAsString("filesetIncludes");
                String filesetExcludes = this.getTaskParameterAsString("filesetExcludes");

                final String copyCounter = this.getTaskParameterAsString("copyCounter");

                // Includes that are null or whitespace-only become "", but excludes are replaced
                // only when null, so a whitespace-only exclude pattern is passed on unchanged.
                if (filesetIncludes == null || "".equals(filesetIncludes.trim())) {
                        filesetIncludes = "";
                }
                if (filesetExcludes == null) {
                        filesetExcludes = "";
                }

                // When sourceRelativeToArchiveRoot is true, the source is prefixed with the
                // archive root and File.separatorChar even if it is empty; for example, lib under
                // /opt/app becomes /opt/app/lib on Unix.
                if (lbooleanRel) {
                        source = this.getArchiveRoot() + File.separatorChar + source;
                }

                final AntBasedCopy antBasedCopy = new AntBasedCopy();

                // copy counter
                if (StringUtils.isNotBlank(copyCounter)) {
                        int counter = 0;

                        // The count is the number of files listed under the source minus those
                        // reported as excluded by the patterns, so 12 listed with 4 excluded
                        // stores 8 under the key named by copyCounter.
                        final File sourceFile = new File(source);
                        final Collection<File> allFiles = FileServices.listFiles(sourceFile, null, true);
                        final File[] excludedFiles = FileServices.listExcludedFiles(sourceFile, filesetIncludes, filesetExcludes);

                        counter = CollectionUtils.size(allFiles) - excludedFiles.length;

                        antBasedCopy.doCopy(source, targetFile, targetDir, this.getFailOnError(), overwrite, filesetIncludes, filesetExcludes);

                        this.getJobParams().put(copyCounter, counter);
                        this.getLog().info("copyCounter is >" + counter + "<");
                } else {
                        antBasedCopy.doCopy(source, targetFile, targetDir, this.getFailOnError(), overwrite, filesetIncludes, filesetExcludes);
                }

        }

        /**
         * Reports copyCounter as ignored in replacement; its value is the job-parameter key
         * written in runTask.
         */
        @Override
        public List<String> getParamsIgnoredInReplacement() {
                return Arrays.asList("copyCounter");
        }

}
