package com.jalvilia.rapiddeploy.web.context;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * One-time, best-effort re-encryption pass for the late properties stored in job plans.
 *
 * <p>For every {@link OrchestrationJob} stored in a plan, each late property whose stored value is not blank
 * and not yet encrypted (does not start with {@link EncryptionUtils#PREFIX_ENC} or
 * {@link EncryptionUtils#PREFIX_PWD}) is checked against the {@link EnvironmentProperty.ValueFormat} declared
 * for its key in the project / target data dictionary:
 * <ul>
 *   <li>the key <b>is</b> declared with a format other than plain text — the declared format is recorded and
 *       the stored value set again, and the plan is re-persisted;
 *   <li>the key <b>is</b> declared as <b>plain text</b> — left in the clear;
 *   <li>the key is <b>not</b> declared in the data dictionary — its declared format cannot be determined, so
 *       the value is left untouched and reported under a warning.
 * </ul>
 *
 * <p>This is best-effort and idempotent: a marker file under MV_HOME records a schema revision, and values
 * that are already encrypted are not re-written. The {@code ran} {@link AtomicBoolean} deduplicates
 * duplicate fires of the refresh event, and the marker short-circuits on every subsequent boot once a pass
 * completed without failures.
 */
@Component
@DependsOn("sequenceCalibrator")
@Order(LatePropertyEncryptionMigrator.ORDER)
public class LatePropertyEncryptionMigrator implements ApplicationListener<ContextRefreshedEvent> {

    /** Spring {@code @Order} of this listener; runs after {@link PluginDataUpgrader} (order 100). */
    public static final int ORDER = 200;

    private static final Log log = LogFactory.getLog(LatePropertyEncryptionMigrator.class);

    private static final String USERS_DIR = "users";
    /** Hidden marker file in {@code $MV_HOME/users/$USER}; "no marker" means "needs to run". */
    private static final String MARKER_FILE_NAME = ".late-property-encryption";
    /** Marker key recording the applied migration schema revision. */
    private static final String VERSION_KEY = "late.property.encryption.version";
    /** Bump this when the encryption logic changes so the migration re-runs on next startup. */
    private static final String MIGRATION_REVISION = "1";

    /** Root element of the serialized job-plan XML. */
    private static final String JOB_PLAN_DATA_ROOT = "JobPlanData";

    private final JobPlanService jobPlanService;
    private final ProjectService projectService;
    private final AtomicBoolean ran = new AtomicBoolean(false);

    /** Per-run tally used to render a single summary at INFO (and a clear warning for anything blocked). */
    private static final class Stats {
        /** Plans whose job-plan data was rewritten. */
        private int changedPlans;
        /** Individual late properties whose value was set again with the declared format. */
        private int encryptedValues;
        /** Late properties whose {@code key} is no longer declared on the data dictionary — left in clear text. */
        private int unresolvedKeys;
        /** Plans whose migration threw — counted so the marker is not advanced and they retry next startup. */
        private int failedPlans;
        /** Names of plans with at least one unresolved key (for the operator-facing warning). */
        private final Set<String> unresolvedPlans = new TreeSet<>();
    }

    @Inject
    public LatePropertyEncryptionMigrator(JobPlanService jobPlanService, ProjectService projectService) {
        this.jobPlanService = jobPlanService;
        this.projectService = projectService;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The first caller flips the flag; every later refresh event on this bean, including one
        // from a child context, returns here without running the pass again.
        if (!ran.compareAndSet(false, true)) {
            return;   // guard against duplicate fires on the same context
        }
        // Any escaping exception is logged and swallowed so a migration problem never stops the
        // application from starting.
        try {
            migrateIfRequired();
        } catch (Exception e) {
            log.error("Job-plan late-property re-encryption failed; the app will still start. It will be retried "
                    + "on the next startup. Cause: " + e.getMessage(), e);
        }
    }

    private void migrateIfRequired() {
        // Without MV_HOME there is nowhere to keep the marker, so the pass is skipped rather than
        // run on every boot.
        String mvHome = OsUtils.getMvHome();
        if (mvHome == null) {
            log.warn("MV_HOME is not set; skipping job-plan late-property re-encryption.");
            return;
        }

        // The marker is per OS user, so running under a different account makes the pass run again
        // for that account.
        File marker = new File(mvHome + File.separator + USERS_DIR + File.separator
                + OsUtils.getUserName() + File.separator + MARKER_FILE_NAME);
        String storedRevision = readStoredRevision(marker);
        // Any value other than the current revision, including a missing marker, triggers a full
        // pass; lowering MIGRATION_REVISION also re-runs it.
        if (MIGRATION_REVISION.equals(storedRevision)) {
            if (log.isDebugEnabled()) {
                log.debug("Job-plan late properties already re-encrypted (revision " + MIGRATION_REVISION + "); nothing to do.");
            }
            return;
        }

        log.info("Checking job plans for late-property values stored in clear text...");
        Stats stats = new Stats();
        // Data-dictionary lookups are cached per (project, target) so a plan with many of their
        // late properties does not re-query the dictionary.
        Map<java.util.List<String>, Map<String, EnvironmentProperty.ValueFormat>> dictionaryCache = new HashMap<>();
        // Each plan is handled on its own so one failure does not stop the rest; the failure is
        // only counted.
        for (JobPlan jobPlan : jobPlanService.retrievedAllPlans()) {
            try {
                migratePlan(jobPlan, dictionaryCache, stats);
            } catch (Exception e) {
                // Never fail the boot over one bad plan; record it and let the plan retry next startup.
                stats.failedPlans++;
                log.error("Could not re-encrypt late properties for job plan [" + jobPlan.getName()
                        + "] (id " + jobPlan.getId() + "); it will be retried on the next startup. Cause: "
                        + e.getMessage(), e);
            }
        }

        // An unchanged plan and a plan with no late properties look the same here, so both count
        // as "nothing needed".
        if (stats.encryptedValues == 0 && stats.unresolvedKeys == 0 && stats.failedPlans == 0) {
            log.info("No job-plan late properties needed re-encryption.");
        } else {
            log.info("Job-plan late-property re-encryption: re-encrypted " + stats.encryptedValues
                    + " value(s) across " + stats.changedPlans + " plan(s).");
        }
        // Anything the pass could not clear on its own is reported clearly so the operator
        // knows to act (the remaining value stays in clear text).
        if (stats.unresolvedKeys > 0) {
            log.warn("Job-plan late-property re-encryption left " + stats.unresolvedKeys
                    + " value(s) in clear text because their project no longer declares the key. "
                    + "Affected plan(s): " + StringUtils.join(stats.unresolvedPlans, ", ") + ". "
                    + "Re-save or delete these plans, or re-add the keys to the project's data "
                    + "dictionary, to clear the remaining clear-text values.");
        }
        // Unresolved keys alone do not block the marker, so those values stay in clear text and
        // are not retried; only thrown failures cause a retry.
        if (stats.failedPlans > 0) {
            log.error("Job-plan late-property re-encryption completed with " + stats.failedPlans
                    + " failure(s); marker NOT advanced so it will retry on the next startup.");
            return;
        }

        // The marker is written only after a pass with no failed plans.
        writeStoredRevision(marker, MIGRATION_REVISION);
    }

    /**
     * Re-encrypts the late properties on every orchestration job of a single plan and persists the plan
     * once if anything changed. Exceptions propagate so {@link #migrateIfRequired()} counts the plan as
     * failed and it retries next boot.
     */
    private void migratePlan(JobPlan jobPlan, Map<java.util.List<String>, Map<String, EnvironmentProperty.ValueFormat>> dictionaryCache,
                             Stats stats) {
        // A plan without data carries no jobs, so there is nothing to migrate.
        if (StringUtils.isBlank(jobPlan.getPlanData())) {
            return;
        }
        // Only a job-plan XML payload can carry orchestration jobs; skip anything else.
        if (!StringUtils.contains(jobPlan.getPlanData(), "<" + JOB_PLAN_DATA_ROOT)) {
            return;
        }
        JobPlanData jobPlanData = XMLFileToObjectReader.xmlToObject(JobPlanData.class, jobPlan.getPlanData());
        if (jobPlanData == null || CollectionUtils.isEmpty(jobPlanData.getPipelines())) {
            return;
        }

        boolean changed = false;
        for (Pipeline pipeline : jobPlanData.getPipelines()) {
            if (CollectionUtils.isEmpty(pipeline.getSteps())) {
                continue;
            }
            for (PipelineStep step : pipeline.getSteps()) {
                for (AbstractJob job : step.getAllJobs()) {
                    if (job instanceof OrchestrationJob) {
                        // The |= keeps changed true once any job in the plan has changed, so the
                        // plan is saved at most once.
                        changed |= migrateJob((OrchestrationJob) job, jobPlan, dictionaryCache, stats);
                    }
                }
            }
        }

        if (changed) {
            // The edited object tree has to be attached back onto the plan before updatePlan,
            // otherwise the stored XML stays as it was.
            jobPlanService.attachJobPlanData(jobPlan, jobPlanData);
            jobPlanService.updatePlan(jobPlan);
            stats.changedPlans++;
        }
    }

    /**
     * Applies the declared data-dictionary {@link EnvironmentProperty.ValueFormat} to a single
     * OrchestrationJob's clear-text late-property values and sets each value again. Returns {@code true}
     * if anything changed.
     *
     * <p>A value already prefixed {@code ##ENC##}/{@code ##PWD##} is left untouched, as is a key declared
     * as plain text. A key not declared in the dictionary is left in clear text and counted as unresolved.
     */
    private boolean migrateJob(OrchestrationJob job, JobPlan jobPlan,
                               Map<java.util.List<String>, Map<String, EnvironmentProperty.ValueFormat>> dictionaryCache,
                               Stats stats) {
        List<EnvironmentProperty> lateProperties = job.getLateProperties();
        if (CollectionUtils.isEmpty(lateProperties)) {
            return false;
        }
        boolean changed = false;
        // The key's authoritative format comes from the project data dictionary; resolved lazily
        // (only once a value actually needs encrypting) and cached per (project, target).
        Map<String, EnvironmentProperty.ValueFormat> dictionary = null;
        for (EnvironmentProperty lateProperty : lateProperties) {
            String rawValue = lateProperty.getRawValue();
            if (StringUtils.isBlank(rawValue)) {
                continue;                         // nothing stored yet
            }
            // This skip makes repeated passes harmless: a value written by an earlier pass is
            // never processed twice.
            if (isAlreadyEncrypted(rawValue)) {
                continue;                         // already encrypted (idempotent)
            }
            // The dictionary is loaded lazily, so a job whose values are all blank or already
            // encrypted never triggers a lookup.
            if (dictionary == null) {
                dictionary = declaredFormats(job, dictionaryCache);
            }
            EnvironmentProperty.ValueFormat declaredFormat = dictionary.get(lateProperty.getKey());
            if (declaredFormat == null) {
                // Not in the dictionary: declared format unknown — leave the value as it is
                // (never dropped) and report it under a warning for the operator.
                stats.unresolvedKeys++;
                stats.unresolvedPlans.add(jobPlan.getName());
                continue;
            }
            // An explicit plain-text declaration is not counted as unresolved, so it raises no
            // warning.
            if (declaredFormat == EnvironmentProperty.ValueFormat.PLAIN_TEXT) {
                // Declared plain text: left in the clear.
                continue;
            }
            // Record the declared format and set the stored value again under it.
            lateProperty.setValueFormat(declaredFormat);
            // The value is set again after its format changes, so it is stored under the declared
            // format; setting it before the format would keep the old one.
            lateProperty.setValue(rawValue);
            stats.encryptedValues++;
            changed = true;
        }
        return changed;
    }

    /**
     * Resolves the declared data-dictionary {@link EnvironmentProperty.ValueFormat} for every late
     * property key of the given job from the project data dictionary, caching per (project, target)
     * so a plan with many of their late properties does not re-query the dictionary. Returns an
     * empty map when the project/target is blank or the dictionary cannot be read — each key then
     * reads as undeclared and its value is left in place under the unresolved warning.
     */
    private Map<String, EnvironmentProperty.ValueFormat> declaredFormats(OrchestrationJob job,
                                                                         Map<java.util.List<String>, Map<String, EnvironmentProperty.ValueFormat>> dictionaryCache) {
        // A null name becomes "" here, which keeps the key valid for List.of (nulls are rejected)
        // and groups every null or empty pair under one entry.
        java.util.List<String> cacheKey = java.util.List.of(
                StringUtils.defaultString(job.getProjectName()),
                StringUtils.defaultString(job.getTargetName()));
        Map<String, EnvironmentProperty.ValueFormat> cached = dictionaryCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Map<String, EnvironmentProperty.ValueFormat> formats = new HashMap<>();
        // A blank project or target gets an empty map; every key then reads as undeclared and is
        // reported as unresolved.
        if (StringUtils.isNotBlank(job.getProjectName()) && StringUtils.isNotBlank(job.getTargetName())) {
            try {
                List<EnvironmentProperty> declared =
                        projectService.loadLateProperties(job.getProjectName(), job.getTargetName());
                if (declared != null) {
                    for (EnvironmentProperty property : declared) {
                        formats.put(property.getKey(), property.getValueFormat());
                    }
                }
            } catch (Exception e) {
                // Dictionary unavailable — leave keys undeclared so their values are skipped + reported;
                // do not fail the pass.
                log.warn("Could not read the data dictionary for project [" + job.getProjectName()
                        + "], target [" + job.getTargetName()
                        + "] while re-encrypting late properties: " + e.getMessage());
            }
        }
        // An empty or failed lookup is cached as well, so a broken dictionary is queried only once
        // per pass.
        dictionaryCache.put(cacheKey, formats);
        return formats;
    }

    /** {@code true} if the raw stored value is already in an encrypted ({@code ##ENC##}/{@code ##PWD##}) format. */
    private boolean isAlreadyEncrypted(String rawValue) {
        // Leading whitespace is trimmed so a padded value that starts with a prefix still counts
        // as encrypted.
        String value = rawValue.trim();
        // The blank checks stop an empty prefix from matching everything, since every string
        // starts with "".
        return (StringUtils.isNotBlank(EncryptionUtils.PREFIX_ENC) && value.startsWith(EncryptionUtils.PREFIX_ENC))
                || (StringUtils.isNotBlank(EncryptionUtils.PREFIX_PWD) && value.startsWith(EncryptionUtils.PREFIX_PWD));
    }

    // ----- marker file helpers ---------------------------------------------------------------

    /** @return the recorded migration revision, or {@code null} if no marker exists yet. */
    private String readStoredRevision(File marker) {
        // A missing marker gives null, which never equals the revision, so the pass runs.
        if (!marker.exists()) {
            return null;
        }
        Properties props = PropertyUtils.loadFile(marker);
        return props.getProperty(VERSION_KEY);
    }

    /** Writes the marker file, creating its parent directory if needed. */
    private void writeStoredRevision(File marker, String revision) {
        File parent = marker.getParentFile();
        // If the directory cannot be created, the marker is not written and the whole pass repeats
        // on the next boot.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            log.warn("Could not create directory " + parent + " for the late-property migration marker; "
                    + "the migration ran but will run again on the next startup.");
            return;
        }
        Properties props = new Properties();
        props.setProperty(VERSION_KEY, revision);
        PropertyUtils.saveFile(marker, props, "RapidDeploy job-plan late-property re-encryption marker");
    }
}
