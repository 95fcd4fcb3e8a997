/*
 * Backs up the file at backupPath through FileServices.backup, passing the retainedCopies count,
 * and skips the backup when any check fails.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackupTask extends AbstractDeploymentTask {

        private static final Log log = LogFactory.getLog(BackupTask.class);

        protected Log getLog() {
                return log;
        }

        public BackupTask() {
                this.getRequiredTaskParams().add("backupPath");
        }

        @Override
        public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
                if (!this.hasRequiredTaskParams()) {
                        // missing required parameters are not enforced here
                }

                final String backupPath = this.getTaskParameterAsString("backupPath");
                // retainedCopies defaults to 0, and Integer.valueOf throws NumberFormatException
                // for null or non-numeric text, which leaves it at 0 and so skips the backup.
                Integer backups = 0;
                try {
                        backups = Integer.valueOf(this.getTaskParameterAsString("retainedCopies"));
                } catch (final NumberFormatException nfe) {
                        // no valid number of copies means no backup
                }

                // Runs only when the count is non-zero, the path is non-blank and File.isFile
                // finds an existing regular file; for example, retainedCopies 3 on an existing
                // file calls backup with 3.
                if (!backups.equals(0) && !StringUtils.isBlank(backupPath) && new File(backupPath).isFile()) {
                        FileServices.backup(new File(backupPath), backups);
                }

        }

}
