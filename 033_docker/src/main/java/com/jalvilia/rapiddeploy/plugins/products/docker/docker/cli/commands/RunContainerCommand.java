package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.command.ParseableCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the argument list for "docker run" from a DockerEnvironmentDomain and reads a version
 * string from the command output.
 */
public class RunContainerCommand extends AbstractCommand<DockerEnvironmentDomain>
		implements ParseableCommand<String> {

	public RunContainerCommand(DockerEnvironmentDomain configurationProvider) {
		super(configurationProvider);
	}

	// docker run [OPTIONS] IMAGE [COMMAND] [ARG...]
	// -t enable tty
	// -d run the container detached
	// -P publish all exposed ports to random ports on the host interfaces
	// -p publish a container's port(s) to the host
	// -v create a bind mount: [host-dir:]container-dir[:<options>]
	// -e set environment variables (VAR_NAME=VALUE)
	// -m memory limit with unit suffix b, k, m or g
	// --name name of the container
	// --link add link to another container in the form name:alias
	// IMAGE is given as REPOSITORY:TAG

	// Maps the configured memory unit to the suffix used by -m
	private final Map<String, String> map = new HashMap<String, String>() {
		{
			put("Byte", "b");
			put("KByte", "k");
			put("MByte", "m");
			put("GByte", "g");
		}

	};

	@Override
	public ArgumentListBuilder getArguments() {

		// The order matters: docker reads options only before IMAGE, so every flag must be added
		// before the image at the end.
		ArgumentListBuilder args = new ArgumentListBuilder();

		args.add("run");
		
		// isTtyMode and the other Boolean getters are unboxed here, so each of these fields must
		// be set to true or false before this method runs.
		if (getConfig().isTtyMode()) {
			args.add("-t");
		}

		if (getConfig().isDetachedMode()) {
			args.add("-d");
		}

		if (getConfig().isPublishAllHostPorts()) {
			args.add("-P");
		}

		// A comma-separated value becomes one -p pair per entry, with whitespace trimmed. For
		// example, "80:80, 443:443" becomes -p 80:80 -p 443:443.
		if (StringUtils.isNotBlank(getConfig().getPublishContainerPort())) {
			String[] ports = getConfig().getPublishContainerPort().split(",");

			for (String port : ports) {
				args.add("-p");
				args.add(port.trim());
			}
		}

		// Each comma-separated volume becomes its own -v argument. Trimming lets users put spaces
		// after the commas.
		if (StringUtils.isNotBlank(getConfig().getBindVolume())) {
			String[] bindVolumes = getConfig().getBindVolume().split(",");

			for (String bindVolume : bindVolumes) {
				args.add("-v");
				args.add(bindVolume.trim());
			}
		}

		// Each comma-separated VAR_NAME=VALUE entry becomes its own -e argument. Because the split
		// is on commas, a value cannot itself contain a comma.
		if (StringUtils.isNotBlank(getConfig().getEnvironmentVariable())) {
			String[] environmentVariables = getConfig().getEnvironmentVariable().split(",");

			for (String environmentVariable : environmentVariables) {
				args.add("-e");
				args.add(environmentVariable.trim());
			}
		}

		// The size and unit suffix are joined with no separator. For example, size "512" with unit
		// "MByte" gives -m 512m. Size is only added when it is non-blank, and the unit must be one
		// of the four keys in map.
		if (StringUtils.isNotBlank(getConfig().getContainerMemorySize())) {
			args.add("-m");
			args.add(getConfig().getContainerMemorySize() + map.get(getConfig().getContainerMemoryUnit()));

		}

		if (StringUtils.isNotBlank(getConfig().getContainerName())) {
			args.add("--name");
			args.add(getConfig().getContainerName());
		}

		// Links are split on commas but not trimmed. With or without a comma, each link produces
		// one --link pair.
		if (StringUtils.isNotBlank(getConfig().getLinkedContainers())) {

			if (getConfig().getLinkedContainers().contains(",")) {
				String[] links = getConfig().getLinkedContainers().split(",");
				for (String link : links) {
					args.add("--link");
					args.add(link);
				}
			} else {
				args.add("--link");
				args.add(getConfig().getLinkedContainers());
			}

		}

		// IMAGE must come last among the arguments. If it is blank, no image is passed to docker.
		if (StringUtils.isNotBlank(getConfig().getRepositoryImage())) {
			args.add(getConfig().getRepositoryImage());
		}

		return args;

	}

	@Override
	public String parse(BufferedReader reader) throws ParseException, IOException {
		String version = null;
		Pattern pattern = Pattern.compile(".*(\\d\\.\\d\\.\\d)\\..*");

		String line;
		while ((line = reader.readLine()) != null) {
			Matcher matcher = pattern.matcher(line);
			if (matcher.matches()) {
				version = matcher.group(1);
				// Reading stops at the first match, so later lines are left unread.
				break;
			}
		}
		return version;
	}

	@Override
	public Map<String, String> getEnvironmentVariables() {
		Map<String, String> environmentVariables = super.getEnvironmentVariables();
		if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
			environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
		}
		return environmentVariables;
	}
}
