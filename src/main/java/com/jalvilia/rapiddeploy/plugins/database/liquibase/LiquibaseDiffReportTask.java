/*
 * Deployment task that compares a reference database with the task's own database and writes a
 * plain-text Liquibase diff report instead of a change log. runTask gathers the parameters and
 * builds the Liquibase instance through the base class. performDiff then opens the reference
 * connection, computes the differences with getDiffResult and prints them with DiffToReport. There
 * is no format parameter, since the report has a single form.
 */
package com.jalvilia.rapiddeploy.plugins.database.liquibase;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Map;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.output.report.DiffToReport;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.util.FileUtils;

public class LiquibaseDiffReportTask extends AbstractLiquibaseTask {

    /**
     * Default job parameter key for the failure flag when diffReportResultParam is null or blank.
     */
    private static final String DEFAULT_UPDATE_PARAM = "${liquibaseDiffReportResult}";
    private static final String OUTPUT_PARAM_NAME = "diffReportResultParam";
    /**
     * Requires the reference connection, change log path, output path and object types on top of
     * the base class's connection parameters.
     */
    public LiquibaseDiffReportTask() {
        this.getRequiredTaskParams().add("referenceDatabaseUrl");
        this.getRequiredTaskParams().add("referenceDatabaseUsername");
        this.getRequiredTaskParams().add("referenceDatabasePassword");
        this.getRequiredTaskParams().add("changeLogFilePath");
        this.getRequiredTaskParams().add("diffOutputFilePath");
        this.getRequiredTaskParams().add("diffTypes");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        final String referenceDatabaseUrl = getTaskParameterAsString("referenceDatabaseUrl");
        final String referenceDatabaseUsername = getTaskParameterAsString("referenceDatabaseUsername");
        final String referenceDatabasePassword = getTaskParameterAsString("referenceDatabasePassword");
        final String changeLogFilePath = getTaskParameterAsString("changeLogFilePath");
        final String outputFilePath = getTaskParameterAsString("diffOutputFilePath");
        final String diffTypes = getTaskParameterAsString("diffTypes");
        String diffOutputParam = getTaskParameterAsString(OUTPUT_PARAM_NAME);
        if (StringUtils.isBlank(diffOutputParam)) {
            diffOutputParam = DEFAULT_UPDATE_PARAM;
        }
        // Created before the try, so a missing change log or an unreachable task database escapes
        // even when failOnError is false.
        Liquibase liquibase = this.getLiquibaseInstance(this.getLiquibaseDataBase(), changeLogFilePath);
        try {
            this.performDiff(liquibase, outputFilePath, referenceDatabaseUrl, referenceDatabaseUsername, referenceDatabasePassword, diffTypes);
        } catch (Exception e) {
            // failOnError turns any diff failure into a RapidDeployException holding just the
            // message; otherwise "false" is stored under the result key. Success stores nothing.
            if (getFailOnError()) {
                throw new RapidDeployException("Liquibase diff failed with following exception: " + e.getMessage());
            } else {
                getJobParams().put(diffOutputParam, String.valueOf(false));
                getLog().info("Liquibase update failed with following exception: " + e.getMessage());
            }
        }
    }

    public void performDiff(Liquibase liquibaseInstance, String outputFilePath,
                               String referenceDatabaseUrl, String referenceDatabaseUsername, String referenceDatabasePassword,
                               String diffTypes) throws SQLException, LiquibaseException {
        File generatedOutputFile = new File(outputFilePath);
        FileResource outputFile = new FileResource(generatedOutputFile);

        PrintStream printStream = null;
        try {
            // This connection, built from the reference parameters, goes to getDiffResult as its
            // reference database; the Liquibase instance supplies the target.
            Database targetDatabase = getDatabaseByUrlUsernameAndPassword(referenceDatabaseUrl, referenceDatabaseUsername, referenceDatabasePassword);

            // Opening the stream creates or truncates the output file before the diff runs, and
            // autoflush pushes each line through as it is printed.
            printStream = new PrintStream(outputFile.getOutputStream(), true, getDefaultOutputEncoding());
            DiffResult diffResult = getDiffResult(liquibaseInstance, targetDatabase, diffTypes);
            // DiffToReport renders the DiffResult as human-readable text on the given stream.
            DiffToReport diffReport = new DiffToReport(diffResult, printStream);
            diffReport.print();
        } catch (DatabaseException e) {
            throw new BuildException("Unable to make diff report. " + e.toString(), e);
        } catch (UnsupportedEncodingException e) {
            // Listed before IOException because it is a subclass. The final Exception clause wraps
            // everything else, including connection failures, so the body only ever throws
            // BuildException.
            throw new BuildException("Unable to make diff report. Encoding [" + getDefaultOutputEncoding() + "] is not supported.", e);
        } catch (IOException e) {
            throw new BuildException("Unable to make diff report. Error opening output stream.", e);
        } catch (Exception e) {
            throw new BuildException("Unable to make diff report. " + e.toString(), e);
        } finally {
            // FileUtils.close accepts null, which is what printStream holds when the reference
            // connection failed before the stream opened.
            FileUtils.close(printStream);
        }
    }
}
