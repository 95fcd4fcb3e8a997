/*
 * Applies pending Liquibase changesets from a change log. runTask checks that the change log
 * exists on disk before it creates the Liquibase instance. It then either runs the update against
 * the database or, when updateScriptPath resolves to an output file, writes the update through a
 * writer. Success or failure is stored as "true" or "false" in the job parameters, under the
 * updateResultParam name or its default.
 */
package com.jalvilia.rapiddeploy.plugins.database.liquibase;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.Writer;
import java.util.Map;

import liquibase.Contexts;
import liquibase.Liquibase;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.types.resources.FileResource;

public class LiquibaseUpdateTask extends AbstractLiquibaseTask {

    private static final String DEFAULT_UPDATE_PARAM = "${liquibaseUpdateResult}";
    private static final String OUTPUT_PARAM_NAME = "updateResultParam";

    public LiquibaseUpdateTask() {
        // Required params
        getRequiredTaskParams().add("changeLogFilePath");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        String changeLogFilePath = getTaskParameterAsString("changeLogFilePath");
        String contexts = getTaskParameterAsString("contexts");
        String updateScriptPath = getTaskParameterAsString("updateScriptPath");
        String updateOutputParam = getTaskParameterAsString(OUTPUT_PARAM_NAME);

        // Whitespace-only or missing values fall back to the default result key.
        if (StringUtils.isBlank(updateOutputParam)) {
            updateOutputParam = DEFAULT_UPDATE_PARAM;
        }

        // The check sits outside the try, so a missing change log always throws, even when
        // failOnError is off.
        File changeLogFile = new File(changeLogFilePath);
        if (!changeLogFile.exists()){
            throw new RapidDeployException("ERROR: RapidDeploy could not find change log file");
        }

        try {
            Liquibase liquibase = getLiquibaseInstance(getLiquibaseDataBase(), changeLogFilePath);
            // The script path doubles as the output location for the update; a blank path becomes
            // null.
            String updateScript = StringUtils.isBlank(updateScriptPath) ? null : updateScriptPath;
            FileResource outputFile = getOutputFile(updateScript);

            if (outputFile != null) {
                Writer writer = getOutputFileWriter(outputFile);
                liquibase.update(new Contexts(contexts), writer);
            } else {
                liquibase.update(new Contexts(contexts));
            }

            getJobParams().put(updateOutputParam, String.valueOf(true));
        } catch (Exception e) {
            // Without failOnError, the exception is logged at info level and only the "false" flag
            // records it.
            if (getFailOnError()) {
                throw new RapidDeployException("Liquibase update failed with following exception: " + e.getMessage());
            } else {
                getJobParams().put(updateOutputParam, String.valueOf(false));

                getLog().info("Liquibase update failed with following exception: " + e.getMessage());
            }
        }
    }

}
