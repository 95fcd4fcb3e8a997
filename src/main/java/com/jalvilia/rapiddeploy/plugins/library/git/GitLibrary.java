/*
 * Exposes a Git repository to the resource framework as a library resource. It converts in both
 * directions between the plugin's form fields in the "resourceSettings" section and a
 * GitLibraryDomain. The base-class hooks then read that domain to supply the working directory
 * path, a resynchronised local File, a serialized .rdlnk link file in the temp directory, and
 * validation messages built from a remote ref listing. getGitDomain and getUtils return the
 * instances injected through setDomain and setUtils; without them, each call builds a fresh one
 * from the plugin data.
 */
package com.jalvilia.rapiddeploy.plugins.library.git;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.plugins.library.git.utils.GitUtils;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;

public class GitLibrary extends AbstractResourceHandler<GitLibraryDomain> implements IPluginResource {

	private static final long serialVersionUID = 5524447249596709333L;

	// Name displayed for this library plugin
	private static final String PLUGIN_NAME = "Git Repository";

	/**
	 * Only fields inside the section with this key are copied to or from the domain; all other
	 * sections pass through unchanged.
	 */
	private static final String RESOURCE_SETTINGS = "resourceSettings";

	private static final String GIT_USERNAME = "gitUsername";
	private static final String GIT_PASSWORD = "gitPassword";
	private static final String GIT_REPOSITORY_URL = "gitRepositoryUrl";
	private static final String BRANCH = "branch";
	private static final String GIT_WORKING_DIRECTORY = "gitWorkingDirectory";

	/**
	 * Stored in the form as text and read back with Boolean.valueOf, which gives true only for
	 * "true" in any letter case.
	 */
	private static final String DOWNLOAD_ON_TARGET = "downloadOnTarget";

	// Use this object as a wrapper to use Git methods.
	private GitUtils gitUtils;

	// Domain used to inject values in git utils
	private GitLibraryDomain gitDomain;

	@Override
	public String getPluginName() {
		// Produces, for example, "Git Repository (v5.1.0)".
		return getSimpleName() + " (v" + getPluginVersion() + ")";
	}

	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}

	@Override
	public String getIconResourceName() {
		return "image/library/git_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/library/git_24.png";
	}

	@Override
	protected Class<GitLibraryDomain> getDomainClass() {
		return GitLibraryDomain.class;
	}

	@Override
	public PluginData convertObjectToPluginData(Object object) {
		if (object instanceof GitLibraryDomain) {
			GitLibraryDomain domain = (GitLibraryDomain) object;
			// The template data is deep-copied so that filling in values never changes the shared
			// template. Fields whose keys match none of the constants keep their template values.
			PluginData pluginData = DeepCopy.copy(getPluginData());
			pluginData.setName(domain.getName());
			pluginData.setDisplayName(domain.getDisplayName());
			pluginData.setDescription(domain.getDescription());
			pluginData.setVersion(domain.getVersion());

			for (PluginTemplateSection section : pluginData.getSections()) {
				if (section.getSectionKey().equals(RESOURCE_SETTINGS)) {

					for (DynamicField field : section.getFields()) {
						if (field.getFieldKey().equals(GIT_USERNAME)) {
							field.setFieldValue(domain.getGitUsername());
						}

						if (field.getFieldKey().equals(GIT_PASSWORD)) {
							field.setFieldValue(domain.getGitPassword());
						}

						if (field.getFieldKey().equals(GIT_REPOSITORY_URL)) {
							field.setFieldValue(domain.getGitRepositoryUrl());
						}

						if (field.getFieldKey().equals(BRANCH)) {
							field.setFieldValue(domain.getBranch());
						}

						if (field.getFieldKey().equals(GIT_WORKING_DIRECTORY)) {
							field.setFieldValue(domain.getGitWorkingDirectory());
						}

						if (field.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
							field.setFieldValue(String.valueOf(domain.getDownloadOnTarget()));
						}

					}
				}
			}
			return pluginData;
		}
		// Any object that is not a GitLibraryDomain, including null, yields null.
		return null;
	}

	@Override
	public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException {

		// Settings with no matching field keep whatever value a new GitLibraryDomain starts with.
		GitLibraryDomain domain = new GitLibraryDomain();
		domain.setName(pluginData.getName());
		domain.setDisplayName(pluginData.getDisplayName());
		domain.setDescription(pluginData.getDescription());
		domain.setVersion(pluginData.getVersion());

		for (PluginTemplateSection section : pluginData.getSections()) {
			if (section.getSectionKey().equals(RESOURCE_SETTINGS)) {

				for (DynamicField field : section.getFields()) {
					if (field.getFieldKey().equals(GIT_USERNAME)) {
						domain.setGitUsername(field.getFieldValue());
					}

					if (field.getFieldKey().equals(GIT_PASSWORD)) {
						domain.setGitPassword(field.getFieldValue());
					}

					if (field.getFieldKey().equals(GIT_REPOSITORY_URL)) {
						domain.setGitRepositoryUrl(field.getFieldValue());
					}

					if (field.getFieldKey().equals(BRANCH)) {
						domain.setBranch(field.getFieldValue());
					}

					if (field.getFieldKey().equals(GIT_WORKING_DIRECTORY)) {
						domain.setGitWorkingDirectory(field.getFieldValue());
					}

					if (field.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
						domain.setDownloadOnTarget(Boolean.valueOf(field.getFieldValue()));
					}
				}
			}
		}

		return domain;
	}

	@Override
	public boolean isSupported(ResourceFormat format) {
		// A null format yields false instead of throwing.
		return format != null && format.equals(ResourceFormat.Library);
	}

	@Override
	public ResourceManager<?> getResourceManager() {
    	return (ResourceManager<?>) new LibraryFileManager(this);
	}

	@Override
	protected boolean isDownloadOnTarget() {
		// isTrue treats a null setting as false.
		return BooleanUtils.isTrue(getGitDomain().getDownloadOnTarget());
	}

	@Override
	protected String getResourcePath() {
		return getGitDomain().getGitWorkingDirectory();
	}

	@Override
	protected File getResourceFile() {
		// Each time getResourceFile is called from upper layer, reconnect to repo to get latest changes
		getUtils().resynchronise();
		// The repository is resynchronised before the path is returned, so callers get the working
		// directory with the latest remote changes.
		return new File(getGitDomain().getGitWorkingDirectory());
	}

	@Override
	protected File getResourceLink() {
		GitLibraryDomain domainCopy;
		try {
			// A copy is changed so that pointing the working directory at the temp directory
			// leaves this plugin's own domain as it is. The link file sits next to that temp
			// directory, named after the working directory with ".rdlnk" added.
			domainCopy = DeepCopy.copy(getGitDomain());
			// Point the working directory of the copy to the temp directory
			domainCopy.setGitWorkingDirectory(
					OsUtils.getTmpDir() + File.separator + new File(getGitDomain().getGitWorkingDirectory()).getName());

			File linkFile = new File(
					OsUtils.getTmpDir() + File.separator + new File(getGitDomain().getGitWorkingDirectory()).getName()
							+ ".rdlnk");
			IResourceLink link = new GitResourceLink(domainCopy);

			FileServices.writeObject(linkFile, link);

			return linkFile;

		} catch (RapidDeployException e) {
			// The method declares no checked exceptions, so RapidDeployException must be
			// unchecked. It is rethrown as is, and every other exception is wrapped with its
			// message and cause.
			throw e;
		} catch (Exception e) {
			throw new RapidDeployException(e.getMessage(), e);
		}

	}

	@Override
	protected List<Message> checkResource() {
		List<Message> msgs = new ArrayList<Message>();
		// A bare name is resolved to an absolute path first so that it has a parent.
		File file = new File(new File(getGitDomain().getGitWorkingDirectory()).getAbsolutePath());

		// Each check returns on its first error, so at most one error message comes back and the
		// remote is contacted only when the local parent directory is usable.
		if (!file.getParentFile().exists()) {
			msgs.add(new Message(Severity.ERROR, getSimpleName(),
					"ERROR: Parent file of [" + file.getAbsolutePath() + "] does not exist."));
			return msgs;
		}

		if (!file.getParentFile().canWrite()) {
			msgs.add(new Message(Severity.ERROR, getSimpleName(),
					"ERROR: It will not be possible to create [" + file.getAbsolutePath() + "]"));
			return msgs;
		}

		GitUtils gitUtils = getUtils();
		// lsRemote throws exception if it's not possible to connect remote repository
		try {
			List<String> lsRemoteResult = gitUtils.lsRemote();
			boolean branchRefExists = false;
			// The loop has no break and keeps OR-ing over every ref. With branch "develop", the
			// ref "refs/heads/develop" or "refs/tags/develop" matches, while "heads/develop" does
			// not.
			for (String branchRef : lsRemoteResult) {
				// The branch must name the whole ref, either as given or under refs/heads/ or
				// refs/tags/ (a clone takes a tag name as well).
				branchRefExists = branchRefExists || branchRef.equals(getGitDomain().getBranch())
						|| branchRef.equals("refs/heads/" + getGitDomain().getBranch())
						|| branchRef.equals("refs/tags/" + getGitDomain().getBranch());
			}
			// Check if specific branch exists in repo
			if (!branchRefExists) {
				msgs.add(new Message(Severity.ERROR, "Looks like specified branch " + getGitDomain().getBranch()
						+ " doesn't exist in " + getGitDomain().getGitRepositoryUrl()));
				return msgs;
			}

			if (msgs.isEmpty()) {
				msgs.add(new Message(Severity.INFO, getSimpleName(),
						"INFO: Resource [" + file.getAbsolutePath() + "] is valid."));
			}

		} catch (InvalidRemoteException e) {
			// JGit's specific exceptions are caught before the general Exception, so
			// invalid-remote and connection failures each get their own message.
			msgs.add(new Message(Severity.ERROR,
					"Remote repository you specified is invalid. Please check your configuration!"));
		} catch (TransportException e) {
			msgs.add(new Message(Severity.ERROR,
					"Can not connect to remote repository. Please check repository URL and make sure credentials are correct!"));
		} catch (Exception e) {
			// Only the cause is reported; if the exception has no cause, the text reads "null".
			msgs.add(new Message(Severity.ERROR, "It was not possible to connect to repository! ERROR: " + e.getCause()));
		}
		return msgs;
	}

	@Override
	protected String getSimpleName() {
		return PLUGIN_NAME;
	}


	protected GitUtils getUtils() {

		// Without an injected instance, a new GitUtils is built on every call and never stored.
		// getResourceFile and checkResource therefore each work with a separate instance.
		if (gitUtils == null) {
			GitLibraryDomain domain = getGitDomain();
			return new GitUtils(domain);
		} else {
			return gitUtils;
		}

	}

	protected void setUtils(GitUtils gitUtils) {
		this.gitUtils = gitUtils;
	}

	protected GitLibraryDomain getGitDomain() {
		if (gitDomain == null) {
			// Without an injected domain, the plugin data is converted again on every call.
			// checkResource calls this several times, so each call reads the current field values.
			return (GitLibraryDomain) this.convertPluginDataToObject();
		} else {
			return gitDomain;
		}
	}

	/**
	 * Injecting a domain here stops the repeated conversion in getGitDomain. It also fixes the
	 * domain that getUtils builds new GitUtils instances from.
	 */
	protected void setDomain(GitLibraryDomain gitDomain) {
		this.gitDomain = gitDomain;
	}

}
