/*
 * Connects the platform's plugin form data to a GitLibraryDomain and runs GitUtils against the
 * configured remote. The two conversion methods map fields by key, but only inside the
 * "resourceSettings" section. getGitDomain and getUtils return the injected instances when set,
 * and otherwise build new ones from the plugin data on every call. getResourceFile re-clones the
 * working directory before returning it. getResourceLink serialises a link into the temp
 * directory, and checkResource checks the local parent directory first and then the remote branch.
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

import org.apache.commons.lang.BooleanUtils;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;

/**
 * Resource handler for remote GIT repository
 * 
 * @see GitUtils
 *
 */
public class GitLibrary extends AbstractResourceHandler<GitLibraryDomain> implements IPluginResource {

    /** Serializable version UID */
    private static final long serialVersionUID = 5524447249596709333L;

    /** The name of this plugin */
    private static final String PLUGIN_NAME = "Git Repository";

    /**
     * Section and field keys are matched with equals in both conversion methods, so each must
     * equal the template's key exactly; a key the template lacks is never filled or read.
     */
    private static final String RESOURCE_SETTINGS = "resourceSettings";
    private static final String GIT_USERNAME = "gitUsername";
    private static final String GIT_PASSWORD = "gitPassword";
    private static final String GIT_REPOSITORY_URL = "gitRepositoryUrl";
    private static final String BRANCH = "branch";
    private static final String GIT_WORKING_DIRECTORY = "gitWorkingDirectory";
    private static final String DOWNLOAD_ON_TARGET = "downloadOnTarget";

    /** GitUtils object for processing this resource */
    private GitUtils gitUtils;

    /** The GitLibraryDomain object associated with this handler */
    private GitLibraryDomain gitDomain;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPluginName() {
        // For example, this yields "Git Repository (v5.1.0)".
        return getSimpleName() + " (v" + this.getPluginVersion() + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPluginVersion() {
        return "5.1.0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconResourceName() {
        return "image/library/git_64.png";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThumbnailResourceName() {
        return "image/library/git_24.png";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<GitLibraryDomain> getDomainClass() {
        return GitLibraryDomain.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginData convertObjectToPluginData(Object object) {
        if (object instanceof GitLibraryDomain) {
            GitLibraryDomain domain = (GitLibraryDomain) object;
            // Values are written onto the object returned by DeepCopy.copy, not onto the handler's
            // own plugin data. Only fields already present in that copy receive values.
            PluginData pluginData = (PluginData) DeepCopy.copy(this.getPluginData());

            // Set values
            pluginData.setName(domain.getName());
            pluginData.setDisplayName(domain.getDisplayName());
            pluginData.setDescription(domain.getDescription());
            pluginData.setVersion(domain.getVersion());

            // Fields in other sections keep their template values. A field whose key matches none
            // of the six constants is left untouched.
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
                            // The flag is stored as text, such as "true". The reverse conversion
                            // reads it back with Boolean.valueOf.
                            field.setFieldValue(String.valueOf(domain.getDownloadOnTarget()));
                        }
                    }
                }
            }
            return pluginData;
        }
        // Any other type, including null, gives null rather than an exception.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException {
        GitLibraryDomain domain = new GitLibraryDomain();
        domain.setName(pluginData.getName());
        domain.setDisplayName(pluginData.getDisplayName());
        domain.setDescription(pluginData.getDescription());
        domain.setVersion(pluginData.getVersion());

        // Each matching field overwrites the domain value. If a key appears twice, the last field
        // wins.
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
                        // Boolean.valueOf is true only for "true" in any letter case. Any other
                        // text, or null, gives false.
                        domain.setDownloadOnTarget(Boolean.valueOf(field.getFieldValue()));
                    }
                }
            }
        }
        return domain;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported(ResourceFormat format) {
        // A null format gives false instead of a NullPointerException.
        return format != null && format.equals(ResourceFormat.Library);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceManager<?> getResourceManager() {
        return new LibraryFileManager(this);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean isDownloadOnTarget() {
        // BooleanUtils.isTrue treats a null flag as false, so an unset option means the resource
        // is not downloaded on the target.
        return BooleanUtils.isTrue(this.getGitDomain().getDownloadOnTarget());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getResourcePath() {
        return this.getGitDomain().getGitWorkingDirectory();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected File getResourceFile() {
        // Every call deletes the working directory's contents and clones the configured branch
        // again, retrying up to the domain's retry count. Only then is the directory returned. If
        // every attempt fails, resynchronise throws RapidDeployException, so no File is returned.
        this.getUtils().resynchronise();
        return new File(this.getGitDomain().getGitWorkingDirectory());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected File getResourceLink() {
        try {
            // The copy's working directory is moved under the temp directory without changing the
            // handler's domain. For example, with working directory /data/repo and a temp
            // directory of /tmp, the link's domain points to /tmp/repo and the link is written to
            // /tmp/repo.rdlnk.
            GitLibraryDomain domainCopy = (GitLibraryDomain) DeepCopy.copy(getGitDomain());
            domainCopy.setGitWorkingDirectory(
                    OsUtils.getTmpDir() + File.separator + new File(getGitDomain().getGitWorkingDirectory()).getName());
            File linkFile = new File(OsUtils.getTmpDir() + File.separator
                    + new File(getGitDomain().getGitWorkingDirectory()).getName() + ".rdlnk");
            IResourceLink link = new GitResourceLink(domainCopy);
            FileServices.writeObject(linkFile, link);
            return linkFile;
        } catch (RapidDeployException rde) {
            // RapidDeployException passes through unchanged. Any other failure, such as a
            // serialisation error, is wrapped with its message and cause.
            throw rde;
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<Message> checkResource() {
        List<Message> msgs = new ArrayList<Message>();

        // Check local directory existence
        File file = new File(getGitDomain().getGitWorkingDirectory());

        // Each failed local check returns a single ERROR message at once, so the remote is only
        // contacted when the parent directory exists and is writable.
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

        // Check remote repository access
        GitUtils gitUtils = getUtils();
        try {
            // lsRemote runs git init on the working directory before listing refs, so this check
            // creates a repository there. That is why the parent directory checks come first.
            List<String> lsRemoteResult = gitUtils.lsRemote();
            boolean branchRefExists = false;
            for (String branchRef : lsRemoteResult) {
                // The branch must name the whole ref, either as given or under refs/heads/ or
                // refs/tags/ (a clone takes a tag name as well).
                branchRefExists = branchRefExists || branchRef.equals(getGitDomain().getBranch())
                        || branchRef.equals("refs/heads/" + getGitDomain().getBranch())
                        || branchRef.equals("refs/tags/" + getGitDomain().getBranch());
            }
            // If the branch matches none of the listed refs, the method returns one ERROR naming
            // the branch and URL, with no INFO message.
            if (!branchRefExists) {
                msgs.add(new Message(Severity.ERROR, "Looks like specified branch " + getGitDomain().getBranch()
                        + " doesn't exist in " + getGitDomain().getGitRepositoryUrl()));
                return msgs;
            }
            if (msgs.isEmpty()) {
                msgs.add(new Message(Severity.INFO, getSimpleName(), "INFO: Resource [" + file.getAbsolutePath() + "] is valid."));
            }

        } catch (InvalidRemoteException invalidRemoteException) {
            // InvalidRemoteException and TransportException each get a specific message and must
            // be caught before the general Exception catch. Any other failure falls through to the
            // generic message.
            msgs.add(new Message(Severity.ERROR, "Remote repository you specified is invalid. Please check your configuration!"));
        } catch (TransportException transportException) {
            msgs.add(new Message(Severity.ERROR,
                    "Can not connect to remote repository. Please check repository URL and make sure credentials are correct!"));
        } catch (Exception e) {
            msgs.add(new Message(Severity.ERROR, "It was not possible to connect to repository! ERROR: " + e.getCause()));
        }
        return msgs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSimpleName() {
        return PLUGIN_NAME;
    }

    /**
     * Returns the utils to work for this handler
     * 
     * @return the GitUtils object for this resource
     */
    protected GitUtils getUtils() {
        // When no GitUtils was injected, a new one is built from the current domain on every call
        // and is not stored.
        if (gitUtils == null) {
            GitLibraryDomain domain = getGitDomain();
            return new GitUtils(domain);
        }
        return gitUtils;
    }

    /**
     * Sets the utils to work for this resource
     * 
     * @param gitUtils The GitUtils object.
     */
    protected void setUtils(GitUtils gitUtils) {
        this.gitUtils = gitUtils;
    }

    /**
     * Returns the domain being used for this handler
     *
     * @return the GitLibraryDomain object being handled by this handler
     */
    protected GitLibraryDomain getGitDomain() {
        // When no domain was injected, the plugin data is converted again on every call, so each
        // call returns a separate object. Changes made to one returned object are not seen by
        // later calls.
        if (gitDomain == null) {
            return (GitLibraryDomain) this.convertPluginDataToObject();
        }
        return this.gitDomain;
    }

    /**
     * Sets the domain to work for this resource
     *
     * @param gitDomain the GitLibraryDomain to use for this handler
     */
    protected void setDomain(GitLibraryDomain gitDomain) {
        // Once set, getGitDomain returns this instance instead of converting plugin data. GitUtils
        // instances built afterwards by getUtils then use it.
        this.gitDomain = gitDomain;
    }
}
