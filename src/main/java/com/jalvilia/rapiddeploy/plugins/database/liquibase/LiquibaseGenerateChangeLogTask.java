/*
 * Deployment task that snapshots the task database's default catalog and schema and writes a
 * Liquibase change log describing it, in the format named by changeLogFormat. runTask builds the
 * Liquibase instance through the base class, calls generateChangeLogFile, then records "true" or
 * "false" under a job parameter. Unlike the diff tasks, it has no reference database and records
 * success as well as failure.
 */
package com.jalvilia.rapiddeploy.plugins.database.liquibase;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.CatalogAndSchema;
import liquibase.Liquibase;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.serializer.ChangeLogSerializer;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.util.FileUtils;

public class LiquibaseGenerateChangeLogTask extends AbstractLiquibaseTask {

    /**
     * Default key for the result flag when generateChangeLogResultParam is null or blank.
     */
    private static final String DEFAULT_UPDATE_PARAM = "${liquibaseGenerateChangeLogResult}";
    private static final String OUTPUT_PARAM_NAME = "generateChangeLogResultParam";
    /**
     * The change log path is required because the base class refuses to build a Liquibase instance
     * for a file that does not exist.
     */
    public LiquibaseGenerateChangeLogTask() {
        this.getRequiredTaskParams().add("changeLogFilePath");
        this.getRequiredTaskParams().add("generatedChangeLogPath");
        this.getRequiredTaskParams().add("changeLogFormat");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        final String changeLogFilePath = getTaskParameterAsString("changeLogFilePath");
        final String outputFilePath = getTaskParameterAsString("generatedChangeLogPath");
        final String changeLogFormat = getTaskParameterAsString("changeLogFormat");
        String diffOutputParam = getTaskParameterAsString(OUTPUT_PARAM_NAME);
        if (StringUtils.isBlank(diffOutputParam)) {
            diffOutputParam = DEFAULT_UPDATE_PARAM;
        }
        // Built before the try, so its failures propagate whatever failOnError says.
        Liquibase liquibase = this.getLiquibaseInstance(this.getLiquibaseDataBase(), changeLogFilePath);
        try {
            this.generateChangeLogFile(liquibase, outputFilePath, changeLogFormat);
            // Set only after generateChangeLogFile returns, so "true" means generation finished
            // without an exception.
            getJobParams().put(diffOutputParam, String.valueOf(true));
        } catch (Exception e) {
            if (getFailOnError()) {
                // Rethrows the original exception unchanged, unlike the diff tasks, which wrap its
                // message in a RapidDeployException.
                throw e;
            } else {
                getJobParams().put(diffOutputParam, String.valueOf(false));
                getLog().info("Liquibase update failed with following exception: " + e.getMessage());
            }
        }
    }

    public void generateChangeLogFile(Liquibase liquibase, String generatedChangeLogPath, String changeLogFormat) throws LiquibaseException {
        // The snapshot covers the connected database's default catalog and schema. The comparison
        // maps CatalogAndSchema.DEFAULT onto itself and, with the three true flags, shapes how
        // catalog, schema and tablespace names appear in the output.
        final CatalogAndSchema catalogAndSchema = buildCatalogAndSchema(liquibase.getDatabase());
        CompareControl.SchemaComparison[] schemaComparisons = new CompareControl.SchemaComparison[]{ new CompareControl.SchemaComparison(CatalogAndSchema.DEFAULT, CatalogAndSchema.DEFAULT) };
        DiffOutputControl diffOutputControl = new DiffOutputControl(true, true, true, schemaComparisons);
        // Created without a DiffResult; Liquibase's generateChangeLog fills it in from the
        // snapshot it takes.
        DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffOutputControl);
        File generatedChangeLogFile = new File(generatedChangeLogPath);
        FileResource outputFile = new FileResource(generatedChangeLogFile);
        PrintStream printStream = null;
        try {
            // An unrecognized format gives a null serializer, which is passed straight to
            // generateChangeLog.
            ChangeLogSerializer changeLogSerializer = getChangeLogSerializerByGivenFormat(outputFile, changeLogFormat);
            // Opening the stream creates or truncates the generated file before the snapshot is
            // taken.
            printStream = new PrintStream(outputFile.getOutputStream(), true, getDefaultOutputEncoding());
            // The empty snapshot-type array leaves the choice of object types to Liquibase.
            liquibase.generateChangeLog(catalogAndSchema, diffToChangeLog, printStream, changeLogSerializer, new Class[0]);
        } catch (UnsupportedEncodingException e) {
            throw new BuildException("Unable to generate a change log. Encoding [" + getDefaultOutputEncoding() + "] is not supported.", e);
        } catch (IOException e) {
            throw new BuildException("Unable to generate a change log. Error creating output stream.", e);
        } catch (DatabaseException | ParserConfigurationException e) {
            throw new BuildException("Unable to generate a change log. " + e.toString(), e);
        } finally {
            // Closes the stream on every path; it is null only if opening the output stream
            // failed.
            FileUtils.close(printStream);
        }
    }

}
