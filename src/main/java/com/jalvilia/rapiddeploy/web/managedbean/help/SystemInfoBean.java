/*
 * Backs the system information and administration page: it builds system, admin and database
 * property lists and holds the message of the day. It runs garbage collection, server backup and
 * restore, and database maintenance through DatabaseManager. Restore and download each take a
 * database backup first and keep an extra copy named with a timestamp. The database server is
 * started again in a finally block after both the restore and the download, whether they succeed
 * or fail, and every result is shown as faces messages.
 */
package com.jalvilia.rapiddeploy.web.managedbean.help;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseManager;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered in view scope, so the cached admin and database lists, the server path and the
 * uploaded file are kept per view; motd is static and shared by all users.
 */
@Component("systemInfoBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SystemInfoBean extends AbstractBackingBean {

    private static final long serialVersionUID = -6402604369818407102L;
    private static final Log log = LogFactory.getLog(SystemInfoBean.class);

    /**
     * Static, so a change from any view replaces the message for every user of this JVM.
     */
    private static String motd = "<font size=\"4\">Messages: </font> <font size=\"4\" color=\"#006600\">There are no current messages.</font>";
    private List<EnvironmentProperty> adminInfoList = null;
    private List<EnvironmentProperty> databaseInfoList = null;

    /**
     * Default backup folder under the application home, which the user can change before a server
     * backup or restore.
     */
    private String serverPath = OsUtils.getMvHome() + File.separator + "backups";

    private UploadedFile databaseFile;

    public SystemInfoBean() {

    }

    /**
     * Rebuilt on every call; the release date is included only when release notifications are
     * enabled, and the active session count is always the last entry.
     */
    public List<EnvironmentProperty> getSystemInfoList() {
        List<EnvironmentProperty> systemInfoList = new ArrayList<EnvironmentProperty>();
        ServletContext sc = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
        Map<String, String> manifestDetails = ManifestUtil.getManifestDetails(sc.getResourceAsStream("/META-INF/MANIFEST.MF"));
        String projectStage = FacesContext.getCurrentInstance().getApplication().getProjectStage().toString();
        if (getGlobalConfig().isReleasesNotificationEnabled()) {
            // Include the release date of the current application
            systemInfoList.addAll(getSecurityService().getSystemInfo(manifestDetails, projectStage, getReleaseDate(manifestDetails)));
        } else {
            systemInfoList.addAll(getSecurityService().getSystemInfo(manifestDetails, projectStage));
        }
        systemInfoList.add(new EnvironmentProperty("Active Session count", String.valueOf(ActiveSessionCounter.getActiveSessions())));
        return systemInfoList;
    }

    /**
     * Cached for the life of the view after the first call.
     */
    public List<EnvironmentProperty> getAdminInfoList() {
        if (adminInfoList == null) {
            adminInfoList = new ArrayList<EnvironmentProperty>();
            adminInfoList.addAll(getSecurityService().getRapidDeployProperties());
        }
        return adminInfoList;
    }

    /**
     * Stays an empty list, still cached, when the database server is disabled.
     */
    public List<EnvironmentProperty> getDatabaseInfoList() {
        if (databaseInfoList == null) {
            databaseInfoList = new ArrayList<EnvironmentProperty>();
            if (getGlobalConfig().isHSQLDBServerEnabled()) {
                databaseInfoList.addAll(DatabaseManager.getInstance().getDatabaseInfo());
            }
        }
        return databaseInfoList;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        SystemInfoBean.motd = motd;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public UploadedFile getDatabaseFile() {
        return databaseFile;
    }

    public void setDatabaseFile(UploadedFile databaseFile) {
        this.databaseFile = databaseFile;
    }

    public void setMotdActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("setMotdActionListener");
        }
    }

    /**
     * Only logs; the action makes the page render again, which rebuilds the uncached system list,
     * while the admin and database lists stay cached.
     */
    public void refreshSysInfoListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("refreshSysInfoListener");
        }
    }

    public void runGarbageCollectorListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("runGarbageCollectorListener");
        }
        OsUtils.gc();
    }

    public void backupActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("backupActionListener");
        }
        // The forward to the running jobs view happens only when convertMessagesAndReturn reports
        // true for the backup messages; the messages are saved before the forward.
        if (convertMessagesAndReturn(getSecurityService().doBackup(getCurrentUser(), getServerPath()))) {
            FacesUtils.saveFacesMessages();
            forward(null, "/secured/job/view-running-jobs", true);
        }
    }

    public void restoreActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("restoreActionListener");
        }
        // Same flow as backup, but for restoring from the server path.
        if (convertMessagesAndReturn(getSecurityService().doRestore(getCurrentUser(), getServerPath()))) {
            FacesUtils.saveFacesMessages();
            forward(null, "/secured/job/view-running-jobs", true);
        }
    }

    @Override
    protected void init() {
    }

    /**
     * Uses the same flag that decides whether the database list has any entries.
     */
    public boolean canAdminDatabase() {
        return getGlobalConfig().isHSQLDBServerEnabled();
    }

    public void restoreDatabase() {
        if (log.isDebugEnabled()) {
            log.debug("restoreDatabase");
        }
        // Needs an upload with a non-blank name and a non-zero size; anything else falls through
        // to the empty-file error.
        if ((getDatabaseFile() != null) && !StringUtils.isBlank(getDatabaseFile().getFileName()) && (getDatabaseFile().getSize() != 0)) {
            // make sure if file is database backup file.
            List<Message> msgs = new ArrayList<Message>();
            // Keeps only the last path element, dropping any folders included in the uploaded
            // name.
            String fileName = new File(getDatabaseFile().getFileName().trim()).getName();
            String fileExtension = FilenameUtils.getExtension(fileName);
            // Case-insensitive match on the last extension only: "db.BKP" passes, while
            // "db.bkp.zip" yields "zip" and is rejected.
            if (!fileExtension.matches("(?i)(bkp)")) {
                addErrorMessage("Restore Database:", "Only bkp file extension is supported.");
                return;
            }
            DatabaseManager manager = DatabaseManager.getInstance();
            File backupFile = manager.getDatabaseBackupFile();
            // Replaces the backup file's extension with a timestamp, so "db.bkp" becomes "db."
            // followed by the date, kept beside the original.
            String newBkpFilePath = backupFile.getAbsolutePath().substring(0, backupFile.getAbsolutePath().lastIndexOf('.'))
                    + "." + getGlobalConfig().createDateForLogName();
            File newBkpFile = new File(newBkpFilePath);
            try {
                // Shutdown db server
                msgs.addAll(manager.shutdown());
                // Take on-the-fly backup
                msgs.addAll(manager.backup());
                // The upload is written over the backup path only after shutdown and the fresh
                // backup report no errors, so a failed step leaves the current backup untouched.
                if (!hasAnyErrorMessage(msgs)) {
                    // Move the backup file aside under a timestamped name, as
                    // the original gets overwritten on restore.
                    FileUtils.moveFile(backupFile, newBkpFile);
                    // Copy uploaded file
                    InputStream is = getDatabaseFile().getInputStream();
                    // The upload replaces the backup file at the same path, which is the file
                    // restore() reads.
                    FileOutputStream os = new FileOutputStream(backupFile);
                    try {
                        IOUtils.copy(is, os);
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(os);
                    }
                    msgs.addAll(manager.restore());
                    msgs.add(new Message(Severity.INFO, "Backup DB", "Previous data backup file [" + newBkpFile + "]"));
                    // When the restore reports errors, the file that was moved aside is copied
                    // back over the uploaded one.
                    if (hasAnyErrorMessage(msgs) && newBkpFile.exists()) {
                        // if no success with restore put back the previous
                        // backup file.
                        backupFile.delete();
                        FileUtils.copyFile(newBkpFile, backupFile);
                    }
                }
                convertMessages(msgs);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                addErrorMessage("Upload Project", "ERROR: " + ex.getMessage());
            } finally {
                // Runs on every path, including failures during shutdown, and always removes the
                // uploaded temporary file.
                convertMessages(manager.start());
                try {
                    getDatabaseFile().delete();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        } else {
            addErrorMessage("Restore Database:", "Uploaded file is empty!!");
        }
    }

    /**
     * Takes a backup without stopping the server, keeps a timestamped copy, and streams the backup
     * file under a dated name, for example "db.bkp" downloads as "db." followed by the date and
     * ".bkp".
     */
    public StreamedContent getBackupDatabase() {
        if (log.isDebugEnabled()) {
            log.debug("getBackupDatabase");
        }
        List<Message> msgs = new ArrayList<Message>();
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            msgs.addAll(manager.backup());
            if (!hasAnyErrorMessage(msgs)) {
                File backupFile = manager.getDatabaseBackupFile();
                String newBkpFilePath = backupFile.getAbsolutePath().substring(0, backupFile.getAbsolutePath().lastIndexOf('.'))
                        + "." + getGlobalConfig().createDateForLogName();
                File newBkpFile = new File(newBkpFilePath);
                // Keep a copy of the backup file under a timestamped name
                FileUtils.copyFile(backupFile, newBkpFile);
                msgs.add(new Message(Severity.INFO, "Backup DB", "Backup file [" + newBkpFile + "]"));
                // return Stream content to download
                String fileName = FilenameUtils.getBaseName(backupFile.getName()) + "."
                        + getGlobalConfig().createDateForLogName() + "." + FilenameUtils.getExtension(backupFile.getName());
                // The stream is opened here and read only later, when the download is written out.
                final InputStream is = new FileInputStream(backupFile);
                return DefaultStreamedContent.builder()
                        .contentType("application/octet-stream")
                        .name(fileName)
                        .stream(() -> is)
                        .build();
            } else {
                convertMessages(msgs);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            addErrorMessage("Backup Database", "ERROR: " + ex.getMessage());
        } finally {
            // Restarts the server on every path, including just before a successful return.
            convertMessages(manager.start());
        }
        // Reached only on error, so the page gets no download.
        return null;
    }

    public void restartDatabaseListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("restartDatabaseListener");
        }
        DatabaseManager manager = DatabaseManager.getInstance();
        List<Message> msgs = new ArrayList<Message>();
        // Shuts down only a running server, so a stopped server is just started; a shutdown error
        // prevents the start.
        if (manager.isStarted()) {
            msgs.addAll(manager.shutdown());
        }
        if (!hasAnyErrorMessage(msgs)) {
            msgs.addAll(manager.start());
        }
        convertMessages(msgs);
    }

    public void compactDatabaseListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("compactDatabaseListener");
        }
        convertMessages(DatabaseManager.getInstance().compact());
    }

    public void clearDatabaseListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("clearDatabaseListener");
        }
        // Runs the manager's install step and shows the messages it returns.
        convertMessages(DatabaseManager.getInstance().install());
    }
}
