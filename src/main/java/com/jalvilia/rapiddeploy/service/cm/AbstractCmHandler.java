package com.jalvilia.rapiddeploy.service.cm;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;

/**
 * Base of the SCM plugins: a project's files under a root directory. Plugins that cannot update,
 * commit or resynchronise by hand keep the refusals given here.
 */
public abstract class AbstractCmHandler<T> extends AbstractPluginHandler<T> implements IPluginScm {

	private static final long serialVersionUID = 1L;

	@Override
	public void createDirectories() {
		File root = new File(getRoot());
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new RapidDeployException("Unable to create the project root directory [" + root.getAbsolutePath() + "].");
		}
	}

	/**
	 * The files under the root, as relative paths with forward slashes, without those matched by
	 * the (comma separated, Ant style) meta file excludes.
	 */
	@Override
	public List<String> listSources() {
		Path root = Paths.get(getRoot());
		String[] excludes = StringUtils.split(StringUtils.defaultString(getMetaFilesSetExcludes()), ", ");
		AntPathMatcher matcher = new AntPathMatcher();
		try (Stream<Path> files = Files.walk(root)) {
			return files.filter(Files::isRegularFile)
					.map(file -> FilenameUtils.separatorsToUnix(root.relativize(file).toString()))
					.filter(file -> Stream.of(excludes).noneMatch(exclude -> matcher.match(exclude, file)))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new RapidDeployException("Unable to list the project files under [" + root + "]: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean canCopyProject() {
		return false;
	}

	@Override
	public boolean canDeleteProjectFiles() {
		return false;
	}

	@Override
	public boolean deleteProjectFiles() {
		return false;
	}

	@Override
	public boolean canManuallyUpdateFromScm() {
		return false;
	}

	@Override
	public void updateFromScm() {
		throw new RapidDeployException(getPluginName() + " does not support updating from the SCM.");
	}

	@Override
	public boolean canManuallyCommitToScm() {
		return false;
	}

	@Override
	public void commitToScm() {
		throw new RapidDeployException(getPluginName() + " does not support committing to the SCM.");
	}

	@Override
	public boolean canManuallyResynchronise() {
		return false;
	}

	@Override
	public void resynchronise() {
		throw new RapidDeployException(getPluginName() + " does not support resynchronising with the SCM.");
	}
}
