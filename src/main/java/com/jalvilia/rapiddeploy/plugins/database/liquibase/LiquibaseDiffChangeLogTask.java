/*
 * Deployment task that compares a reference database with the task's own database and writes the
 * differences as a Liquibase change log in xml, json, yaml or string form. runTask reads the
 * parameters, builds the Liquibase instance for the task database through the base class, then
 * hands off to performDiff. performDiff opens a second connection for the reference, computes the
 * diff with getDiffResult and serializes it to the output file. Failures are either rethrown or
 * recorded as "false" under a job parameter, depending on failOnError.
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
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.serializer.ChangeLogSerializer;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.util.FileUtils;

public class LiquibaseDiffChangeLogTask extends AbstractLiquibaseTask {

    /**
     * Job parameter key used when no diffChangeLogResultParam is given; the placeholder text
     * itself is used literally as the key.
     */
    private static final String DEFAULT_UPDATE_PARAM = "${liquibaseDiffChangeLogResult}";
    private static final String OUTPUT_PARAM_NAME = "diffChangeLogResultParam";
    /**
     * Adds to the base class's three connection parameters the reference connection, change log
     * path, output path, object types and output format.
     */
    public LiquibaseDiffChangeLogTask() {
        this.getRequiredTaskParams().add("referenceDatabaseUrl");
        this.getRequiredTaskParams().add("referenceDatabaseUsername");
        this.getRequiredTaskParams().add("referenceDatabasePassword");
        this.getRequiredTaskParams().add("changeLogFilePath");
        this.getRequiredTaskParams().add("diffOutputFilePath");
        this.getRequiredTaskParams().add("diffTypes");
        this.getRequiredTaskParams().add("changeLogFormat");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        final String referenceDatabaseUrl = getTaskParameterAsString("referenceDatabaseUrl");
        final String referenceDatabaseUsername = getTaskParameterAsString("referenceDatabaseUsername");
        final String referenceDatabasePassword = getTaskParameterAsString("referenceDatabasePassword");
        final String changeLogFilePath = getTaskParameterAsString("changeLogFilePath");
        final String outputFilePath = getTaskParameterAsString("diffOutputFilePath");
        final String diffTypes = getTaskParameterAsString("diffTypes");
        final String changeLogFormat = getTaskParameterAsString("changeLogFormat");
        // Optional name of the job parameter that receives the failure flag; a null or blank value
        // falls back to DEFAULT_UPDATE_PARAM.
        String diffOutputParam = getTaskParameterAsString(OUTPUT_PARAM_NAME);
        if (StringUtils.isBlank(diffOutputParam)) {
            diffOutputParam = DEFAULT_UPDATE_PARAM;
        }
        // Built outside the try, so a missing change log file or a failed connection to the task
        // database propagates regardless of failOnError.
        Liquibase liquibase = this.getLiquibaseInstance(this.getLiquibaseDataBase(), changeLogFilePath);
        try {
            this.performDiff(liquibase, outputFilePath, referenceDatabaseUrl, referenceDatabaseUsername, referenceDatabasePassword, diffTypes, changeLogFormat);
        } catch (Exception e) {
            // With failOnError, the new exception keeps only the message text. Without it, the
            // flag is set to "false" and the run continues; a successful diff writes nothing to
            // the job parameters.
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
                               String diffTypes, String changeLogFormat) throws SQLException, LiquibaseException {
        File generatedOutputFile = new File(outputFilePath);
        FileResource outputFile = new FileResource(generatedOutputFile);
        // The serializer is chosen before any connection is made; an unrecognized format yields
        // null, which is passed on to print.
        ChangeLogSerializer changeLogSerializer = getChangeLogSerializerByGivenFormat(outputFile, changeLogFormat);

        PrintStream printStream = null;
        try {
            Database referenceDatabase = getDatabaseByUrlUsernameAndPassword(referenceDatabaseUrl, referenceDatabaseUsername, referenceDatabasePassword);

            // The output file is opened before the diff is computed, so a later failure can leave
            // it created but incomplete; autoflush is on.
            printStream = new PrintStream(outputFile.getOutputStream(), true, getDefaultOutputEncoding());
            DiffResult diffResult = getDiffResult(liquibaseInstance, referenceDatabase, diffTypes);
            // The three true flags keep catalog, schema and tablespace names in the generated
            // changes; no schema comparisons are passed.
            DiffOutputControl diffOutputControl = new DiffOutputControl(true, true, true, null);
            DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffResult, diffOutputControl);
            diffToChangeLog.print(printStream, changeLogSerializer);
        } catch (DatabaseException e) {
            throw new BuildException("Unable to make diff report. " + e.toString(), e);
        } catch (UnsupportedEncodingException e) {
            throw new BuildException("Unable to make diff report. Encoding [" + getDefaultOutputEncoding() + "] is not supported.", e);
        } catch (IOException e) {
            throw new BuildException("Unable to make diff report. Error opening output stream.", e);
        } catch (Exception e) {
            throw new BuildException("Unable to make diff report. " + e.toString(), e);
        } finally {
            // printStream is still null if the reference connection failed; Ant's FileUtils.close
            // ignores null.
            FileUtils.close(printStream);
        }
    }
}
