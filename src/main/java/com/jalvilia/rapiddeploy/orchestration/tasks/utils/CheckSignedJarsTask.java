/*
 * Verifies the signatures of jar files through AntBasedVerifyJar, for a single target file or for
 * the files under a target directory. Include and exclude patterns come from scope and default to
 * every jar. Targets can be made relative to the archive root before they are handed, with the
 * failOnError setting, to doVerify.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedVerifyJar;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckSignedJarsTask extends AbstractJalviLiaTask {

        private static final Log log = LogFactory.getLog(CheckSignedJarsTask.class);

        protected Log getLog() {
                return log;
        }

        @Override
        public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
                if (!this.hasRequiredTaskParams()) {
                        // missing required parameters are not enforced here
                }

                String targetFile = this.getValueFromScope("targetFile");
                String targetDir = this.getValueFromScope("targetDirectory");

                final Boolean lbooleanRel = Boolean.valueOf(this.getTaskParameterAsString("targetRelativeToArchiveRoot"));
                String filesetIncludes = this.getValueFromScope("filesetIncludes", "**/*.jar", true);
                String filesetExcludes = this.getValueFromScope("filesetExcludes", "", true);

                if (StringUtils.isEmpty(filesetIncludes)) {
                        filesetIncludes = "";
                }

                if (StringUtils.isEmpty(filesetExcludes)) {
                        filesetExcludes = "";
                }
                // Each non-empty target is prefixed with the archive root and the OsUtils file
                // separator, so targetDir lib under archive root /opt/app becomes /opt/app/lib on
                // a system using /; empty values stay unchanged.
                if (lbooleanRel) {
                        if (!StringUtils.isEmpty(targetDir)) {
                                targetDir = this.getArchiveRoot() + OsUtils.getFileSep() + targetDir;
                        }
                        if (!StringUtils.isEmpty(targetFile)) {
                                targetFile = this.getArchiveRoot() + OsUtils.getFileSep() + targetFile;
                        }
                }
                final AntBasedVerifyJar antBasedVerifyJar = new AntBasedVerifyJar();

                antBasedVerifyJar.doVerify(targetDir, targetFile, this.getFailOnError(), filesetIncludes, filesetExcludes);

        }

}
