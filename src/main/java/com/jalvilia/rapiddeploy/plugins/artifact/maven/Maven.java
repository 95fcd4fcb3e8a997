/*
 * Connects the deployment tool to a Maven repository for one configured artifact: it lists that
 * artifact's versions and builds, installs, deploys, resolves, deletes and promotes them. init
 * must run before anything else, because it loads the MavenDomain configuration and fills the
 * two-slot mavenUtils array: slot 0 for the main repository, slot 1 for the promotion repository,
 * or the same instance when promotion is off. Each repository call picks a slot through
 * getMavenUtils. It passes the configured artifact identifier plus a version cut from the package
 * name by getArtifactVersion. Package names take the form artifactId-version, which
 * listDeploymentPackages produces and validateArchiveName checks.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.maven;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.artifactrepository.AbstractArtifactRepositoryHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.aether.version.Version;

/**
 * The generic argument ties the handler to MavenDomain, the configuration class that init asks the
 * superclass to populate.
 */
public class Maven extends AbstractArtifactRepositoryHandler<MavenDomain> {
    /**
     * Defines serial VersionUID.
     */
    private static final long serialVersionUID = 2298026792868306450L;

    /**
     * Defines Maven Version Artifact Pattern.
     */
    private static final String REGEX_ARTIFACT_VERSION = "\\d+\\.\\d+\\.\\d+.*";

    /**
     * Defines Maven Utilities Object.
     */
    private MavenUtils[] mavenUtils = new MavenUtils[2];

    /**
     * Defines instance of the {@link MavenDomain} object.
     */
    MavenDomain mavenDomain;

    /**
     * Builds the display name from getPluginVersion, giving "Maven 2 (v5.1.0)".
     */
    public String getPluginName() {
        return "Maven 2 (v" + this.getPluginVersion() + ")";
    }

    public PluginType getPluginType() {
        return PluginType.artifact;
    }

    public String getPluginVersion() {
        return "5.1.0";
    }

    /**
     * Sets mavenDomain and both mavenUtils slots, which every later method reads, so it must be
     * called first.
     */
    @SuppressWarnings("unchecked")
    public void init(final Project project) {
        // Populate Domain.

        this.mavenDomain = super.init(project, MavenDomain.class);
        if (this.log.isDebugEnabled()) {
            this.log.debug("Domain: " + this.mavenDomain.getMavenArtifactIdentifier());
        }
        // Any exception in setup is logged and not rethrown, so a failure here leaves one or both
        // mavenUtils slots null for the later repository calls.
        try {
            // Create Maven Utilities Object.
            this.mavenUtils[0] = new MavenUtils(this.mavenDomain.getMavenLocalRepository(), this.mavenDomain
                    .getMavenRemoteRepositoryUrl());

            // Store Repository Authentication information.
            if (!StringUtils.isBlank(this.mavenDomain.getMavenUsername())
                    && !StringUtils.isBlank(this.mavenDomain.getMavenPassword())) {
                // Credentials are set only when both the username and the password are non-blank;
                // with either one blank, no authentication is set on this instance.
                this.mavenUtils[0].setRemoteRepositoryAuthentication(this.mavenDomain.getMavenUsername(), this.mavenDomain
                        .getMavenPassword());
            }

            // BooleanUtils.isTrue counts a null promotionEnabled as false, so an unset flag takes
            // the non-promotion branch.
            if (BooleanUtils.isTrue(this.mavenDomain.isPromotionEnabled())) {
                // Create Promotion Maven Utilities Object.
                this.mavenUtils[1] = new MavenUtils(this.mavenDomain.getMavenLocalPromotionRepository(),
                        this.mavenDomain.getMavenRemotePromotionRepositoryUrl());

                // Store Promotion Repository Authentication information.
                if (!StringUtils.isBlank(this.mavenDomain.getMavenPromotionUsername())
                        && !StringUtils.isBlank(this.mavenDomain.getMavenPromotionPassword())) {
                    this.mavenUtils[1].setRemoteRepositoryAuthentication(this.mavenDomain.getMavenPromotionUsername(),
                            this.mavenDomain.getMavenPromotionPassword());
                }
            } else {
                // With promotion off, both slots hold the same instance, so getMavenUtils(true)
                // still returns a usable object that addresses the main repository.
                this.mavenUtils[1] = this.mavenUtils[0];
            }
        } catch (final Exception e) {
            this.log.error("MavenArtifactRepositoryImpl init:", e);
        }
    }

    /**
     * Returns one package per version found in the chosen store, or null (not an empty list) if
     * any step throws.
     */
    public List<DeploymentPackage> listDeploymentPackages(final boolean isFromPromotionStore) {
        if (this.log.isDebugEnabled()) {
            this.log.debug("listDeploymentPackages");
        }

        List<DeploymentPackage> deploymentPackages = null;
        try {
            // The short artifact id becomes the name prefix; the full identifier is what the
            // repository is queried with.
            final String artifactId = MavenUtils.getArtifactId(this.mavenDomain.getMavenArtifactIdentifier());
            final List<Version> versions = this.getMavenUtils(isFromPromotionStore).list(
                    this.mavenDomain.getMavenArtifactIdentifier());
            deploymentPackages = new ArrayList<DeploymentPackage>();
            for (final Version version : versions) {
                if (this.log.isDebugEnabled()) {
                    this.log.debug("Version found: " + version.toString());
                }
                // Names follow artifactId-version, for example "myapp" and version 1.2.3 give
                // "myapp-1.2.3", the form getArtifactVersion and validateArchiveName expect.
                final DeploymentPackage deploymentPackage = new DeploymentPackage(artifactId + "-" + version.toString(),
                        ArchiveType.jar, isFromPromotionStore);
                deploymentPackages.add(deploymentPackage);
            }
            // Inverts the order in which list returned the versions before the superclass adds its
            // stored package information.
            Collections.reverse(deploymentPackages);
            return super.updatePackagesInfo(deploymentPackages, isFromPromotionStore);
        } catch (final Exception e) {
            this.log.error("List deployment packages error: ", e);
        }

        return null;
    }

    /**
     * isLive selects the promotion slot when true; the superclass package record is removed only
     * after the repository delete returns, and any exception yields false with both left as they
     * were.
     */
    public boolean deleteArchive(final DeploymentPackage deploymentPackage) {
        try {
            this.getMavenUtils(deploymentPackage.isLive()).delete(this.mavenDomain.getMavenArtifactIdentifier(),
                    this.getArtifactVersion(deploymentPackage), this.mavenDomain.isUploadToCentral());
            super.deletePackageInfo(deploymentPackage);
            return true;
        } catch (final Exception e) {
            this.log.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean canDeleteArchive() {
        return true;
    }

    public String downloadArchive(final DeploymentPackage deploymentPackage) {
        // Returns the local file path that resolve produces for this package's version in the main
        // or promotion store, chosen by isLive.
        return this.getMavenUtils(deploymentPackage.isLive()).resolve(this.mavenDomain.getMavenArtifactIdentifier(),
                this.getArtifactVersion(deploymentPackage));
    }

    public String getDeploymentPackagePath(final DeploymentPackage deploymentPackage, final boolean isPromotionStore) {
        // Always resolves through the main slot first; the promotion path is then derived from
        // that result rather than resolved separately.
        final String artifactPath = this.getMavenUtils(false).resolve(this.mavenDomain.getMavenArtifactIdentifier(),
                this.getArtifactVersion(deploymentPackage));

        // Only when promotion is asked for and enabled, the resolved path is relativized against
        // the main local repository and appended to the promotion local repository root.
        if (isPromotionStore && BooleanUtils.isTrue(this.mavenDomain.isPromotionEnabled())) {
            return this.mavenDomain.getMavenLocalPromotionRepository()
                    + File.separator
                    + FileServices.relativizeFilePath(this.mavenDomain.getMavenLocalRepository(), artifactPath);
        }
        return artifactPath;
    }

    public File createArchive(final DeploymentPackage deploymentPackage, final UserDetail user,
            final Set<Resource> selectedResources, final List<File> selectedFiles, final String archiveRoot,
            final Collection<String> sourceFiles, final Log creationLog) throws FileExistsException,
            RapidDeployBusinessException {
        // The temporary file name is built from the package name and the archive type as
        // extension, for example "myapp-1.0.0" with ".jar".
        final File destArchive = new File(FileServices.createTempFileName(deploymentPackage.getPackagename(), "."
                + deploymentPackage.getArchiveType().toString()));
        creationLog.info("Package File Path: " + destArchive);
        // Refuses to reuse an existing temporary file rather than overwrite it; this check runs
        // before the try, so such a file is not deleted by the finally block.
        if (destArchive.exists()) {
            throw new FileExistsException(FilenameUtils.separatorsToUnix(destArchive.getAbsolutePath())
                    + " already exists.");
        }
        File mvnArchive = null;
        try {
            final File archiveFile = super.createArchiveFile(deploymentPackage, user, selectedResources, selectedFiles,
                    destArchive, archiveRoot, sourceFiles, creationLog);
            creationLog.info("Installing Archive: " + archiveFile);
            final String artifactVersion = this.getArtifactVersion(deploymentPackage);
            // New packages always go into the main store (false); promotion into the other store
            // happens only through promoteArchive.
            mvnArchive = this.installArchive(artifactVersion, archiveFile, false);
            creationLog.info("Installed Maven Archive: " + mvnArchive);

            // When uploading is enabled, the installed artifact is resolved again and that
            // resolved file is what gets deployed remotely.
            if (this.mavenDomain.isUploadToCentral()) {
                creationLog.info("Resolving to Central Artifact: " + this.mavenDomain.getMavenArtifactIdentifier());
                final String fileLoc = this.getMavenUtils(false).resolve(this.mavenDomain.getMavenArtifactIdentifier(),
                        artifactVersion);
                creationLog.info("Deploying Archive: " + fileLoc);
                this.deployArchive(artifactVersion, new File(fileLoc), false);
            }
        } finally {
            // Runs on success and on failure, so the temporary package file never outlives this
            // call; the Maven copy returned below is separate from it.
            if (destArchive.exists()) {
                creationLog.info("Deleting Package File: " + destArchive);
                FileServices.delete(destArchive, false);
            }
        }
        // Returns the file installed in the local Maven repository, or null if the try block threw
        // before install finished.
        return mvnArchive;
    }

    /**
     * Installs Maven Artifact.
     * 
     * @param artifactVersion
     * @param archiveFile
     * @return {@link File} Artifact installed on Maven repository.
     */
    private File installArchive(final String artifactVersion, final File archiveFile, final boolean isPromotionStore) {
        // install and deploy both take the configured identifier plus an explicit version, so the
        // version from getArtifactVersion must not be null here.
        return this.getMavenUtils(isPromotionStore).install(this.mavenDomain.getMavenArtifactIdentifier(), artifactVersion,
                archiveFile);
    }

    /**
     * Deploys Maven Artifact.
     * 
     * @param artifactVersion
     * @param archiveFile
     */
    private void deployArchive(final String artifactVersion, final File archiveFile, final boolean isPromotionStore) {
        this.getMavenUtils(isPromotionStore).deploy(this.mavenDomain.getMavenArtifactIdentifier(), artifactVersion, archiveFile);
    }

    /**
     * Return the {@link MavenUtils} object instance.
     * 
     * @param isPromotionStore
     */
    private MavenUtils getMavenUtils(final boolean isPromotionStore) {
        // true picks slot 1 (the promotion instance, or the shared main one when promotion is
        // off); false picks slot 0.
        return isPromotionStore ? this.mavenUtils[1] : this.mavenUtils[0];
    }

    /**
     * Create dependent directories.
     * 
     * @throws IOException
     */
    public void mkDirs() throws IOException {
        // Blank paths are skipped, so an unset promotion repository creates no directory.
        if (StringUtils.isNotBlank(this.mavenDomain.getMavenLocalRepository())) {
            FileServices.createDirectory(new File(this.mavenDomain.getMavenLocalRepository()));
        }

        if (StringUtils.isNotBlank(this.mavenDomain.getMavenLocalPromotionRepository())) {
            FileServices.createDirectory(new File(this.mavenDomain.getMavenLocalPromotionRepository()));
        }
    }

    /** {@inheritDoc} */
    public boolean validateArchiveName(final String archiveName) {
        // Matches the whole name: with artifact id "myapp", "myapp-1.2.3-SNAPSHOT" passes, while
        // "myapp-1.2" and "other-1.2.3" fail.
        final Pattern patter = Pattern.compile(this.getArchiveIdentifier() + "-" + REGEX_ARTIFACT_VERSION);
        final Matcher matcher = patter.matcher(archiveName.toString());
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Returns Maven Artifact Version.
     * 
     * @param deploymentPackage
     * @return {@link String} Artifact Version.
     */
    private String getArtifactVersion(final DeploymentPackage deploymentPackage) {
        // find returns the first place three dot-separated numbers start, and the greedy tail
        // takes the rest of the name: "myapp-1.2.3-SNAPSHOT" yields "1.2.3-SNAPSHOT"; a name
        // without such a run yields null.
        final Pattern patter = Pattern.compile(REGEX_ARTIFACT_VERSION);
        final Matcher matcher = patter.matcher(deploymentPackage.getPackagename());
        while (matcher.find()) {
            final String version = matcher.group();
            if (StringUtils.isNotBlank(version)) {
                return version;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public String getLocalRepositoryRoot() {
        return this.mavenDomain.getMavenLocalRepository();
    }

    /** {@inheritDoc} */
    public boolean canPromoteArchive() {
        // Guards against a call before init, when mavenDomain is still null.
        if (this.mavenDomain != null) {
            return BooleanUtils.isTrue(this.mavenDomain.isPromotionEnabled());
        }
        return false;
    }

    /** {@inheritDoc} */
    public void promoteArchive(final DeploymentPackage deploymentPackage) {
        // Promotion requires the flag to be exactly true; null or false raises
        // RapidDeployException.
        if (!BooleanUtils.isTrue(this.mavenDomain.isPromotionEnabled())) {
            throw new RapidDeployException(
                    "Promotion operation was disabled by plugin configuration and it cannot be processed.");
        }

        final File targetFile = new File(this.getDeploymentPackagePath(deploymentPackage, true));
        // An artifact already present in the promotion store is left untouched, so repeated
        // promotion is a no-op.
        if (!targetFile.exists()) {
            // The source is the package's file in the main local repository, which is installed
            // into the promotion slot under the same version.
            final File archiveFile = new File(this.getDeploymentPackagePath(deploymentPackage, false));
            this.log.info("Promoting Archive: " + archiveFile);
            final String artifactVersion = this.getArtifactVersion(deploymentPackage);
            final File mvnArchive = this.installArchive(artifactVersion, archiveFile, true);
            this.log.info("Promoted Naven Archive: " + mvnArchive);

            // Mirrors createArchive: the promoted artifact is resolved from the promotion store
            // and that file is deployed through the promotion instance.
            if (this.mavenDomain.isUploadToCentral()) {
                this.log.info("Resolving to Promotion Artifact: " + this.mavenDomain.getMavenArtifactIdentifier());
                final String fileLoc = this.getMavenUtils(true).resolve(this.mavenDomain.getMavenArtifactIdentifier(),
                        artifactVersion);
                this.log.info("Deploying Promoted Archive: " + fileLoc);
                this.deployArchive(artifactVersion, new File(fileLoc), true);
            }
        }
    }

    /** {@inheritDoc} */
    public String getLocalPromotionStore() {
        // Returns null when promotion is off, so callers can tell that no promotion store exists.
        if (this.mavenDomain.isPromotionEnabled()) {
            return this.mavenDomain.getMavenLocalPromotionRepository();
        }
        return null;
    }

    /** {@inheritDoc} */
    public String getArchiveIdentifier() {
        // Strips the configured identifier down to its artifact id, which prefixes every package
        // name.
        return MavenUtils.getArtifactId(this.mavenDomain.getMavenArtifactIdentifier());
    }

    public void setToPromotionStore() {
        // Points the domain's local repository at the promotion directory, which changes what
        // getLocalRepositoryRoot and getDeploymentPackagePath report; the MavenUtils instances
        // built in init are not rebuilt.
        if (this.mavenDomain.isPromotionEnabled()) {
            this.mavenDomain.setMavenLocalRepository(this.mavenDomain.getMavenLocalPromotionRepository());
        }
    }

    public String getIconResourceName() {
        return "image/artifact/maven2_64.png";
    }

    public String getThumbnailResourceName() {
        return "image/artifact/maven2_24.png";
    }
}
