/*
 * Rolls back Liquibase changesets as a deployment task. runTask reads the task parameters, builds
 * a Liquibase instance for the change log and converts the count and date strings, then hands off
 * to rollback. rollback picks count, tag or date in that order and either applies the rollback or
 * writes it through an output writer. The outcome is stored in the job parameters as the string
 * "true" or "false" under a configurable name; with failOnError set, a failure is raised as
 * RapidDeployException instead.
 */
package com.jalvilia.rapiddeploy.plugins.database.liquibase;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.exception.LiquibaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.util.FileUtils;

public class LiquibaseRollbackTask extends AbstractLiquibaseTask {

    /**
     * Job-parameter key that receives the result flag when rollbackResultParam is blank.
     */
    private static final String DEFAULT_UPDATE_PARAM = "${liquibaseRollbackResult}";
    private static final String OUTPUT_PARAM_NAME = "rollbackResultParam";

    /**
     * Only changeLogFilePath is registered as required; every other parameter read in runTask may
     * come back blank or null.
     */
    public LiquibaseRollbackTask() {
        // Required params
        getRequiredTaskParams().add("changeLogFilePath");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        String changeLogFilePath = getTaskParameterAsString("changeLogFilePath");
        String contexts = getTaskParameterAsString("contexts");
        String labels = getTaskParameterAsString("labels");
        String outputFilePath = getTaskParameterAsString("outputFilePath");
        String rollbackScriptPath = getTaskParameterAsString("rollbackScriptPath");
        String rollbackCountAsString = getTaskParameterAsString("numberOfChangeSets");
        String rollbackTag = getTaskParameterAsString("rollbackTag");
        String rollbackDateAsString = getTaskParameterAsString("dateToRollbackTo");
        String rollbackOutputParam = getTaskParameterAsString(OUTPUT_PARAM_NAME);

        // Blank covers null, empty and whitespace-only values, so "  " also falls back to the
        // default key.
        if (StringUtils.isBlank(rollbackOutputParam)) {
            rollbackOutputParam = DEFAULT_UPDATE_PARAM;
        }

        try {
            Liquibase liquibase = getLiquibaseInstance(getLiquibaseDataBase(), changeLogFilePath);
            Date rollbackDate = retrieveRollbackDate(rollbackDateAsString);
            // A blank script path is turned into null before it is passed to Liquibase.
            String rollbackScript = StringUtils.isBlank(rollbackScriptPath) ? null : rollbackScriptPath;
            Integer rollbackCount = getRollbackCount(rollbackCountAsString);

            // Any exception raised here lands in the catch below, including the
            // RapidDeployException that rollback throws when no count, tag or date is set.
            rollback(liquibase, outputFilePath, rollbackCount, rollbackTag, rollbackDate, rollbackScript, contexts, labels);

            // Reached only when rollback returned normally.
            getJobParams().put(rollbackOutputParam, String.valueOf(true));
        } catch (Exception e) {
            // With failOnError off, the error is logged and swallowed, so the "false" flag is the
            // only signal left for later tasks.
            if (getFailOnError()) {
                throw new RapidDeployException("Liquibase update failed with following exception: " + e.getMessage() + e.toString());
            } else {
                getJobParams().put(rollbackOutputParam, String.valueOf(false));

                getLog().info("Liquibase update failed with following exception: " + e.getMessage());
            }
        }
    }

    /**
     * Chooses one rollback target by priority: a non-null count wins, then a non-blank tag, then a
     * non-null date. For example, count 2 together with tag "v1" rolls back two changesets and
     * ignores the tag. In each branch, an output file that resolves gets the SQL written through a
     * writer; otherwise the rollback is applied to the database.
     */
    public void rollback(Liquibase liquibase, String outputFilePath, Integer rollbackCount, String rollbackTag, Date rollbackDate, String rollbackScript, String contexts, String labels) {
        // Stays null on the branches that apply the rollback directly, so in those cases the
        // finally block has nothing to close.
        Writer writer = null;

        try {
            FileResource outputFile = getOutputFile(outputFilePath);
            if (rollbackCount != null) {
                if (outputFile != null) {
                    writer = getOutputFileWriter(outputFile);
                    liquibase.rollback(rollbackCount, rollbackScript, new Contexts(contexts), writer);
                } else {
                    liquibase.rollback(rollbackCount, rollbackScript, new Contexts(contexts), getLabels(labels));
                }
            } else if (StringUtils.isNotBlank(rollbackTag)) {
                if (outputFile != null) {
                    writer = getOutputFileWriter(outputFile);
                    liquibase.rollback(rollbackTag, rollbackScript, new Contexts(contexts), writer);
                } else {
                    liquibase.rollback(rollbackTag, rollbackScript, new Contexts(contexts), getLabels(labels));
                }
            } else if (rollbackDate != null) {
                if (outputFile != null) {
                    writer = getOutputFileWriter(outputFile);
                    liquibase.rollback(rollbackDate, rollbackScript, new Contexts(contexts), getLabels(labels), writer);
                } else {
                    liquibase.rollback(rollbackDate, rollbackScript, new Contexts(contexts), getLabels(labels));
                }
            } else {
                throw new RapidDeployException("Unable to rollback database. No count, tag, or date set.");
            }

        } catch (LiquibaseException e) {
            // The Liquibase failure is rewrapped with its cause attached, so the original stack
            // trace is kept.
            throw new RapidDeployException("Unable to rollback database. " + e.toString(), e);
        } catch (UnsupportedEncodingException e) {
            throw new RapidDeployException("Unable to generate rollback SQL. Encoding [" + getDefaultOutputEncoding() + "] is not supported.", e);
        } catch (IOException e) {
            throw new RapidDeployException("Unable to generate rollback SQL. Error creating output writer.", e);
        } finally {
            // Runs on success and on failure alike, releasing the output file when one was opened.
            FileUtils.close(writer);
        }

    }

    /**
     * Converts the count text to an Integer. Null or non-numeric input such as "abc" returns null,
     * so rollback falls through to the tag or date; "3" yields 3.
     */
    private Integer getRollbackCount(String rollbackCount) {
        try {
            return Integer.valueOf(rollbackCount);
        } catch (Exception e) {
            return null;
        }
    }

    private LabelExpression getLabels(String labels) {
        return new LabelExpression(labels);
    }

    /**
     * Parses the date text with the pattern below. Blank input yields null, while non-blank text
     * that fails to parse raises RapidDeployException rather than returning null.
     */
    protected Date retrieveRollbackDate(String dateToRollBackResource) {

        Date dateToRollbackTo = null;
        if (StringUtils.isNotBlank(dateToRollBackResource)) {
            try {
                SimpleDateFormat dt = new SimpleDateFormat("yyyyy-MM-dd HH:mm:ss");
                dateToRollbackTo = dt.parse(dateToRollBackResource);
            } catch (Exception e) {
                throw new RapidDeployException("Date format is incorrect");
            }
        }

        return dateToRollbackTo;
    }

}
