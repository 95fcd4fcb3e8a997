/*
 * Declares what a platform-specific installable product must report and do: its current and
 * installable versions and a comparison of the two, checks that installation paths exist and are
 * empty, response file creation, ownership changes, and access to the installer path.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import java.io.IOException;

public interface PlatformInstallable {

    public String getCurrentVersion();

    public String getInstallableVersion();

    public void setInstallableVersion(String version);

    public boolean installationExists(String installationPath) throws IOException;

    public boolean isInstallableVersionNewer(String currentVersion, String installableVersion);

    public boolean checkInstallationPathsExist(String[] paths);

    public boolean checkInstallationPathsAreEmpty(String[] paths) throws IOException;

    public boolean createResponseFile(String responseFilePath);

    public void changeOwner(String owner, String[] paths, String temp) throws Exception;

    public String getInstallerPath();

    public void setInstallerPath(String path);
}
