/*
 * Assembles the argument list for a docker image build from the environment domain. It fails early
 * with RapidDeployException when settings conflict or a Dockerfile cannot be found. The Dockerfile
 * comes from one of three sources: the default 'Dockerfile' in the build root, a named file
 * relative to that root, or inline text. For inline text, collectDockerInput writes the file into
 * the root before the arguments are returned, so getArguments then has a file-system side effect.
 * parse scans command output for a version-like token, and getEnvironmentVariables can point the
 * client at a configured daemon.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.command.ParseableCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BuildCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * This is the only constructor you should call to make the domain available to the commands
     *
     * @param configurationProvider : used to provide configuration data for the commands
     */
    public BuildCommand(DockerEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    @Override
    public ArgumentListBuilder getArguments() {
        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("build");
        // Name and inline text are mutually exclusive; this check runs before any file is touched,
        // so a conflicting setup never writes the generated Dockerfile.
        if (StringUtils.isNotBlank(getConfig().getDockerFileName()) && StringUtils.isNotBlank(getConfig().getDockerFileText())) {
            throw new RapidDeployException("Only one of dockerFileName or dockerFileText can be set.");
        }
        if (StringUtils.isNotBlank(getConfig().getImageName())) {
            args.add("-t");
            args.add(getConfig().getImageName());
        }

        // Every branch below needs the root: as the folder searched for the default file, as the
        // base of a named file, and as the folder where inline text is written and used as build
        // context.
        if (StringUtils.isBlank(getConfig().getDockerBuildRootPath())) {
            throw new RapidDeployException("The 'buildRootPath' must be set and contain a 'Dockerfile'.");
        }


        // With neither alternative set and image 'app', the result is 'build -t app .'; the '.'
        // context resolves against the working directory of the process that runs the command, not
        // against the build root.
        if (StringUtils.isBlank(getConfig().getDockerFileName()) && StringUtils.isBlank(getConfig().getDockerFileText())) {
            File file = new File(getConfig().getDockerBuildRootPath() + OsUtils.getFileSep() + "Dockerfile");
            if (!file.exists()) {
                throw new RapidDeployException("No file named 'Dockerfile' in: " + getConfig().getDockerBuildRootPath() + " and not using an alternative name or dockerFileText");
            }

            // Use the default path and name.
            args.add(".");

        }

        // The context is the parent of the resolved file, so name 'sub/Dockerfile.dev' under root
        // '/b' gives '-f /b/sub/Dockerfile.dev /b/sub'.
        if (StringUtils.isNotBlank(getConfig().getDockerFileName())) {
            File path = new File(getConfig().getDockerBuildRootPath()+OsUtils.getFileSep()+getConfig().getDockerFileName());
            if (!path.exists()) {
                throw new RapidDeployException("The Dockerfile at path: " + path.getAbsolutePath() + "Could not be found");
            } else {
                args.add("-f");
                args.add(path.getAbsolutePath());
                args.add(path.getParent());
            }
        }

        // Any failure while writing the generated file, including the RapidDeployException thrown
        // by collectDockerInput, is rewrapped with a generic message and the original as cause.
        if (StringUtils.isNotBlank(getConfig().getDockerFileText())) {
            try {
                File dockerFile = collectDockerInput(getConfig().getDockerFileText());
                args.add("-f");
                args.add(dockerFile.getAbsolutePath());
                args.add(getConfig().getDockerBuildRootPath());
            } catch (Exception e) {
                throw new RapidDeployException("Could not create file for Dockerfile.", e);
            }
        }

        return args;
    }

    @Override
    public String parse(BufferedReader reader) throws ParseException, IOException {
        String line;
        String version = null;
        Pattern pattern = Pattern.compile(".*(\\d\\.\\d\\.\\d)\\..*");
        while ((line = reader.readLine()) != null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                version = matcher.group(1);
                break;
            }
        }
        return version;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        Map<String, String> environmentVariables = super.getEnvironmentVariables();

        // DOCKER_HOST is only added when a host is configured; otherwise the superclass map is
        // returned as it came.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }
        return environmentVariables;
    }

    /**
     * Creates the file, then fills it with the text; the existence check afterwards turns a silent
     * failure into an exception.
     */
    private File collectDockerInput(String antScriptText) throws IOException {
        File lscriptFile = createEmptyDockerFile(generateFileName(), getConfig().getDockerBuildRootPath());
        File scriptFile = createDockerFileWithGivenContent(lscriptFile, antScriptText);

        if (!scriptFile.exists()) {
            throw new RapidDeployException("ERRROR: Dockerfile with given content has not been created");
        }

        return scriptFile;
    }

    private File createDockerFileWithGivenContent(File scriptFile, String contents) throws FileNotFoundException, IOException {
        FileServices.setContents(scriptFile, contents);
        return scriptFile;
    }

    private File createEmptyDockerFile(String fileName, String scriptLocation) throws IOException {
        File scriptFile = new File(scriptLocation, fileName);
        // The boolean result is ignored, so a generated file left by an earlier run is reused and
        // handed to the content step.
        scriptFile.createNewFile();
        return scriptFile;
    }

    /**
     * Always the same name, so every inline-text build writes to Dockerfile-GenRD in the build
     * root.
     */
    private String generateFileName() {
        StringBuilder fileNameBuilder = new StringBuilder("Dockerfile-GenRD");
        return fileNameBuilder.toString();
    }

}
