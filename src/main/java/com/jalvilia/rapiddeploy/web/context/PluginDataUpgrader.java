package com.jalvilia.rapiddeploy.web.context;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Runs {@link MigrationService#upgradeAllPlugins(boolean)} on startup, but only when the recorded
 * plugin-data version differs from the running product version.
 *
 * <h2>Version semantics</h2>
 * The gate-comparison version is the <b>running product version</b>, read off
 * {@link ServletContext#getResourceAsStream(String)} of
 * {@code /META-INF/MANIFEST.MF} via {@link ManifestUtil#getManifestDetails}
 * and its {@code Implementation-Version} attribute. If the manifest is
 * unreadable, the fixed release version "5.2" is used instead.
 *
 * <h2>Marker file format</h2>
 * Stored in {@code $MV_HOME/users/$USER/.plugin-data-version} as a single-key Java
 * properties file:
 * <pre>
 *   plugin.data.version=5.2
 * </pre>
 * <p>The gate's semantic is "if stored marker differs from running product version,
 * run the upgrade and then advance the marker". The marker is only advanced when the
 * upgrade completes without errors.
 *
 * <h2>Lifecycle</h2>
 * An {@link AtomicBoolean} CAS deduplicates duplicate fires of the refresh event.
 * On exception the failure is logged and the app still starts; the upgrade can be
 * re-run from the Plugin Manager.
 */
@Component
@DependsOn("sequenceCalibrator")
@Order(PluginDataUpgrader.ORDER)
public class PluginDataUpgrader implements ApplicationListener<ContextRefreshedEvent>, ServletContextAware {

    /**
     * Lower than LatePropertyEncryptionMigrator's 200, so this listener runs first among the
     * ordered listeners.
     */
    public static final int ORDER = 100;

    private static final Log log = LogFactory.getLog(PluginDataUpgrader.class);

    private static final String USERS_DIR = "users";
    private static final String MARKER_FILE_NAME = ".plugin-data-version";
    private static final String VERSION_KEY = "plugin.data.version";

    private final MigrationService migrationService;
    private final AtomicBoolean ran = new AtomicBoolean(false);

    /**
     * Injected via {@link ServletContextAware#setServletContext}; may be null, in which
     * case the fallback version is used.
     */
    private ServletContext servletContext;

    @Inject
    public PluginDataUpgrader(MigrationService migrationService) {
        this.migrationService = migrationService;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // One-shot per boot; compareAndSet guards against duplicate fires on the same context.
        if (!ran.compareAndSet(false, true)) {
            return;
        }
        try {
            upgradeIfRequired();
        } catch (Exception e) {
            // Never fail the boot from a plugin-data upgrade.
            log.error("Automatic plugin-data upgrade failed; the app will still start. "
                    + "Run 'Update Plugin Data' from the Plugin Manager to retry. "
                    + "Cause: " + e.getMessage(), e);
        }
    }

    private void upgradeIfRequired() {
        String mvHome = OsUtils.getMvHome();
        if (mvHome == null) {
            log.warn("MV_HOME is not set; skipping automatic plugin-data upgrade.");
            return;
        }

        // The version is resolved before the marker is read, so both sides of the comparison come
        // from the same boot.
        String currentVersion = resolveProductVersion();
        File marker = new File(mvHome + File.separator + USERS_DIR + File.separator
                + OsUtils.getUserName() + File.separator + MARKER_FILE_NAME);

        String storedVersion = readStoredVersion(marker);
        // The test is plain string equality, not an ordering: moving to an older version also
        // triggers an upgrade, and "5.2" does not equal "5.2.0".
        if (currentVersion.equals(storedVersion)) {
            log.info("Plugin data is already at version " + currentVersion + "; no upgrade required.");
            return;
        }

        log.info("Plugin data version is [" + storedVersion + "], product is [" + currentVersion
                + "]; running automatic plugin-data upgrade.");

        // The argument passed here is true.
        List<Message> result = migrationService.upgradeAllPlugins(true);
        // Only Message errors stop the marker; an exception thrown here goes to onApplicationEvent
        // and also leaves the marker unwritten.
        if (Message.hasAnyError(result)) {
            // Log each error, then a summary; leave the marker unwritten so the next startup retries.
            for (Message msg : result) {
                if (msg.isError()) {
                    log.error("Plugin-data upgrade error: " + msg.getSummary()
                            + (msg.getDetail() != null ? " - " + msg.getDetail() : ""));
                }
            }
            log.error("Automatic plugin-data upgrade completed with errors; marker NOT advanced "
                    + "so it will retry on next startup. "
                    + "Review the errors above or run 'Update Plugin Data' from the Plugin Manager.");
            return;
        }

        // The marker is advanced only after a run with no errors.
        writeStoredVersion(marker, currentVersion);
        log.info("Automatic plugin-data upgrade completed cleanly; marker advanced to version "
                + currentVersion + ".");
    }

    /**
     * Resolves the <em>running product</em> version used as the upgrade-gate
     * comparison version from {@code MANIFEST.MF}'s
     * {@code Implementation-Version} attribute, read off
     * {@link ServletContext#getResourceAsStream(String)}.
     *
     * <p>Falls back to the fixed release version "5.2" when there is no servlet
     * context or the attribute is blank.
     */
    private String resolveProductVersion() {
        if (servletContext != null) {
            // When the manifest is missing or has no Implementation-Version, the code falls
            // through to the fallback below.
            String version = ManifestUtil.getManifestDetails(
                    servletContext.getResourceAsStream("/META-INF/MANIFEST.MF")).get("Implementation-Version");
            if (StringUtils.isNotBlank(version)) {
                // The version is trimmed so that whitespace in the manifest does not cause an
                // upgrade on every boot.
                return version.trim();
            }
        }
        log.warn("Could not read product version from the WAR manifest; falling back to "
                + "RELEASE_VERSION '5.2' for the plugin-data upgrade gate.");
        // If the manifest stays unreadable, every boot compares against "5.2"; a marker written
        // from a real manifest version will then keep triggering upgrades.
        return "5.2";
    }

    /** @return the recorded plugin-data version, or {@code null} if no marker yet. */
    private String readStoredVersion(File marker) {
        if (!marker.exists()) {
            return null;
        }
        Properties props = PropertyUtils.loadFile(marker);
        return props.getProperty(VERSION_KEY);
    }

    /** Writes the marker file, creating the parent directory if needed. */
    private void writeStoredVersion(File marker, String version) {
        File parent = marker.getParentFile();
        // If the marker cannot be written, the upgrade runs again on the next startup.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            log.warn("Could not create directory " + parent + " for the plugin-data marker; the "
                    + "upgrade ran but its version will not be recorded.");
            return;
        }
        Properties props = new Properties();
        props.setProperty(VERSION_KEY, version);
        PropertyUtils.saveFile(marker, props, "RapidDeploy plugin-data upgrade marker");
    }
}
