/*
 * Serializable link that carries the repository settings to wherever the resource is needed. When
 * downloadResource is called, it re-points the working directory under the given path,
 * resynchronises there, and returns that directory.
 */
package com.jalvilia.rapiddeploy.plugins.library.subversion;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;

public class SubversionResourceLink implements IResourceLink {
  private static final long serialVersionUID = 2142790609945100561L;

  private SubversionLibraryDomain subversionLibraryDomain;

  public SubversionResourceLink(SubversionLibraryDomain subversionLibraryDomain) {
    this.subversionLibraryDomain = subversionLibraryDomain;
  }

  public File downloadResource(File path) throws RapidDeployException {
    SubversionUtils subversionUtils = new SubversionUtils(subversionLibraryDomain);

    File targetWorkingDirectory = new File(subversionLibraryDomain.getSvnWorkingDirectory());

    // The held domain is changed in place, keeping only the last segment of the stored directory.
    // For example, <tmp>/app with path /opt/deploy becomes /opt/deploy/app.
    subversionLibraryDomain.setSvnWorkingDirectory(path.getAbsolutePath() + File.separator + targetWorkingDirectory.getName());

    subversionUtils.resynchronise();

    return new File(path.getAbsolutePath() + File.separator + targetWorkingDirectory.getName());
  }

  public File checksumResource(File path) throws RapidDeployException {
    return null;
  }
}
