/*
 * Shared base for the Liquibase deployment tasks. It turns task parameters into a connected
 * Liquibase Database, wraps a change log file in a Liquibase instance, compares two databases and
 * picks a change log serializer. Subclasses usually call getLiquibaseDataBase and pass the result
 * to getLiquibaseInstance. They then feed that instance to getDiffResult or to Liquibase directly,
 * writing output in the encoding from getDefaultOutputEncoding. Connection failures surface as
 * RapidDeployException, while snapshot and diff failures surface as Ant BuildException.
 */
package com.jalvilia.rapiddeploy.plugins.database.liquibase;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;

import liquibase.CatalogAndSchema;
import liquibase.Liquibase;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.LiquibaseException;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.core.json.JsonChangeLogSerializer;
import liquibase.serializer.core.string.StringChangeLogSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;
import liquibase.serializer.core.yaml.YamlChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.resources.FileResource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;

public abstract class AbstractLiquibaseTask extends AbstractDeploymentTask {

    /**
     * Filled by the setters, or overwritten from task parameters each time getLiquibaseDataBase
     * runs.
     */
    private String databaseUrl;
    private String username;
    private String password;

    /**
     * Registers the three connection parameters as required; subclass constructors append their
     * own names to the same list after this runs.
     */
    public AbstractLiquibaseTask() {
        this.getRequiredTaskParams().add("databaseUrl");
        this.getRequiredTaskParams().add("username");
        this.getRequiredTaskParams().add("password");
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Reads the connection settings from the task parameters rather than from the setters and
     * stores them in the fields, so a value set earlier through a setter is replaced before
     * connecting.
     */
    protected Database getLiquibaseDataBase() {
        databaseUrl = getTaskParameterAsString("databaseUrl");
        username = getTaskParameterAsString("username");
        password = getTaskParameterAsString("password");

        return getDatabaseByUrlUsernameAndPassword(databaseUrl, username, password);
    }

    /**
     * Flyway is used only to build a DataSource from the URL and credentials. The JDBC connection
     * it opens is wrapped and handed to Liquibase's DatabaseFactory, which picks the Database
     * implementation matching that connection. The connection stays open inside the returned
     * Database and is not closed here.
     */
    protected Database getDatabaseByUrlUsernameAndPassword(String databaseUrl, String username, String password) {
        try {
            Flyway flyway = new Flyway();

            flyway.setDataSource(databaseUrl, username, password);

            Connection conn = flyway.getDataSource().getConnection();

            return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
        } catch (FlywayException e) {
            throw new RapidDeployException("ERROR: It was not possible to connect to database. Make sure that you added jar with driver class to lib folder. Read the documentation to get more knowledge.");
        } catch (Exception e) {
            throw new RapidDeployException("ERROR: It was not possible to connect to database. Make sure your credentials and database url are correct.");
        }
    }

    protected Liquibase getLiquibaseInstance(Database database, String changeLogFilePath) throws LiquibaseException {
        File changeLogFile = new File(changeLogFilePath);
        // Checked before the try, so this exception reaches the caller as is instead of being
        // wrapped by the catch below.
        if (!changeLogFile.exists()) {
            throw new RapidDeployException("ERROR: RapidDeploy could not find change log file");
        }
        try {
            // The accessor is rooted at the change log's directory and Liquibase gets only the
            // bare file name, so /opt/db/changelog.xml is read as changelog.xml under /opt/db. For
            // a path with no directory part, getParentFile returns null.
            final FileSystemResourceAccessor fileSystemResourceAccessor = new FileSystemResourceAccessor(changeLogFile.getParentFile());
            return new Liquibase(changeLogFile.getName(), fileSystemResourceAccessor, database);
        } catch (Exception ex) {
            throw new RapidDeployException(ex);
        }
    }

    /**
     * Reads the output encoding from Liquibase's global configuration; every output stream the
     * subclasses open uses it.
     */
    protected String getDefaultOutputEncoding() {
        LiquibaseConfiguration liquibaseConfiguration = LiquibaseConfiguration.getInstance();
        GlobalConfiguration globalConfiguration = liquibaseConfiguration.getConfiguration(GlobalConfiguration.class);
        return globalConfiguration.getOutputEncoding();
    }

    protected Writer getOutputFileWriter(FileResource outputFile) throws IOException {
        return new OutputStreamWriter(outputFile.getOutputStream(), getDefaultOutputEncoding());
    }

    /**
     * Returns null for a null, empty or whitespace-only path, so callers must check before using
     * the result.
     */
    protected FileResource getOutputFile(String outputFilePath) {
        if (StringUtils.isBlank(outputFilePath)){
            return null;
        }
        File outputFile = new File(outputFilePath);
        return new FileResource(outputFile);
    }

    /**
     * Takes the connection's default catalog and schema, so any comparison built from it covers
     * only those.
     */
    protected CatalogAndSchema buildCatalogAndSchema(Database database) {
        return new CatalogAndSchema(database.getDefaultCatalogName(), database.getDefaultSchemaName());
    }

    /**
     * Compares referenceDatabase against the database held by the Liquibase instance, which acts
     * as the target. The single schema comparison maps the reference's default catalog and schema
     * onto the target's.
     */
    protected DiffResult getDiffResult(Liquibase liquibase, Database referenceDatabase, String diffTypes) {
        Database targetDatabase = liquibase.getDatabase();
        CatalogAndSchema targetCatalogAndSchema = buildCatalogAndSchema(targetDatabase);
        CatalogAndSchema referenceCatalogAndSchema = buildCatalogAndSchema(referenceDatabase);
        CompareControl.SchemaComparison[] schemaComparisons = new CompareControl.SchemaComparison[]{
                new CompareControl.SchemaComparison(referenceCatalogAndSchema, targetCatalogAndSchema)
        };
        SnapshotGeneratorFactory snapshotGeneratorFactory = SnapshotGeneratorFactory.getInstance();
        DatabaseSnapshot referenceSnapshot;
        try {
            // The reference is snapshotted with a SnapshotControl parsed from diffTypes; for
            // example, "tables,columns" limits it to those two object types.
            referenceSnapshot = snapshotGeneratorFactory.createSnapshot(
                    referenceDatabase.getDefaultSchema(), referenceDatabase,
                    new SnapshotControl(referenceDatabase, diffTypes));
        } catch (LiquibaseException e) {
            // Liquibase's checked exception becomes an unchecked Ant BuildException, with the
            // original kept as cause.
            throw new BuildException("Unable to create a DatabaseSnapshot. " + e.toString(), e);
        }
        // Reuses the types the snapshot settled on, so the comparison looks at exactly the objects
        // that were captured.
        final CompareControl compareControl = new CompareControl(schemaComparisons,
                referenceSnapshot.getSnapshotControl().getTypesToInclude());
        try {
            return liquibase.diff(referenceDatabase, targetDatabase, compareControl);
        } catch (LiquibaseException e) {
            throw new BuildException("Unable to diff databases. " + e.toString(), e);
        }
    }

    /**
     * Matches format exactly and case-sensitively; any other value, such as "XML", returns null,
     * and a null format makes the switch throw NullPointerException.
     */
    protected ChangeLogSerializer getChangeLogSerializerByGivenFormat(FileResource outputFile, String format) {
        switch (format) {
            case "xml": {
                return new XMLChangeLogSerializer();
            }
            case "json": {
                return new JsonChangeLogSerializer();
            }
            case "yaml": {
                return new YamlChangeLogSerializer();
            }
            case "string": {
                return new StringChangeLogSerializer();
            }
            default: {
                return null;
            }
        }
    }
}
