/*
 * Adapts a Subversion repository as a library resource for the plugin framework. It converts
 * between the generic PluginData form and a typed domain object, using the "resourceSettings"
 * section, which holds the repository URL, credentials, working directory and retry settings. Each
 * resource operation first rebuilds the domain from the current plugin data. It then does one of
 * three things: resynchronises the local working copy, writes a serialized link that is used later
 * to fetch the copy elsewhere, or checks that the working directory can be created and the
 * repository reached.
 */
package com.jalvilia.rapiddeploy.plugins.library.subversion;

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
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class SubversionLibrary extends AbstractResourceHandler<SubversionLibraryDomain> implements IPluginResource {
  private static final long serialVersionUID = 3313258805664139040L;
  private static final String PLUGIN_NAME = "SVN Repository";
  private static final String RESOURCE_SETTINGS = "resourceSettings";
  private static final String SVN_USERNAME = "svnUsername";
  private static final String SVN_PASSWORD = "svnPassword";
  private static final String SVN_REPOSITORY_URL = "svnRepositoryUrl";
  private static final String SVN_WORKING_DIRECTORY = "svnWorkingDirectory";
  private static final String DOWNLOAD_ON_TARGET = "downloadOnTarget";
  private static final String RETRY_COUNT = "retryCount";
  private static final String RETRY_INTERVAL = "retryInterval";

  public String getPluginName() {
    // With getSimpleName overridden below, this yields "SVN Repository (v5.1.0)".
    return getSimpleName() + " (v" + getPluginVersion() + ")";
  }

  public String getPluginVersion() {
    return "5.1.0";
  }

  public String getIconResourceName() {
    return "image/scm/svn_64.png";
  }

  public String getThumbnailResourceName() {
    return "image/scm/svn_24.png";
  }

  public PluginData convertObjectToPluginData(Object object) {
    if (object instanceof SubversionLibraryDomain) {
      SubversionLibraryDomain domain = (SubversionLibraryDomain) object;
      // Values are written into the object returned by DeepCopy.copy rather than into the object
      // from getPluginData() itself.
      PluginData pluginData = DeepCopy.copy(getPluginData());
      pluginData.setName(domain.getName());
      pluginData.setDisplayName(domain.getDisplayName());
      pluginData.setDescription(domain.getDescription());
      pluginData.setVersion(domain.getVersion());

      // Only fields inside the "resourceSettings" section are filled. Each field key is compared
      // against every known constant, and a field matching none keeps its template value.
      for (PluginTemplateSection section : pluginData.getSections()) {
        if (section.getSectionKey().equals(RESOURCE_SETTINGS)) {
          for (DynamicField field : section.getFields()) {
            if (field.getFieldKey().equals(SVN_USERNAME)) {
              field.setFieldValue(domain.getSvnUsername());
            }
            if (field.getFieldKey().equals(SVN_PASSWORD)) {
              field.setFieldValue(domain.getSvnPassword());
            }
            if (field.getFieldKey().equals(SVN_REPOSITORY_URL)) {
              field.setFieldValue(domain.getSvnRepositoryUrl());
            }
            if (field.getFieldKey().equals(SVN_WORKING_DIRECTORY)) {
              field.setFieldValue(domain.getSvnWorkingDirectory());
            }
            if (field.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
              field.setFieldValue(String.valueOf(domain.getDownloadOnTarget()));
            }
            if (field.getFieldKey().equals(RETRY_COUNT)) {
              field.setFieldValue(String.valueOf(domain.getRetryCount()));
            }
            if (field.getFieldKey().equals(RETRY_INTERVAL)) {
              field.setFieldValue(String.valueOf(domain.getRetryInterval()));
            }
          }
        }
      }

      return pluginData;
    }
    // Any other object, including null, gives null instead of plugin data.
    return null;
  }

  public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException {
    // A new domain is built on each call, and settings whose keys are absent from the section keep
    // whatever the domain starts with.
    SubversionLibraryDomain domain = new SubversionLibraryDomain();

    domain.setName(pluginData.getName());
    domain.setDisplayName(pluginData.getDisplayName());
    domain.setDescription(pluginData.getDescription());
    domain.setVersion(pluginData.getVersion());

    for (PluginTemplateSection section : pluginData.getSections()) {
      if (section.getSectionKey().equals(RESOURCE_SETTINGS)) {
        for (DynamicField field : section.getFields()) {
          if (field.getFieldKey().equals(SVN_USERNAME)) {
            domain.setSvnUsername(field.getFieldValue());
          }
          if (field.getFieldKey().equals(SVN_PASSWORD)) {
            domain.setSvnPassword(field.getFieldValue());
          }
          if (field.getFieldKey().equals(SVN_REPOSITORY_URL)) {
            domain.setSvnRepositoryUrl(field.getFieldValue());
          }
          if (field.getFieldKey().equals(SVN_WORKING_DIRECTORY)) {
            domain.setSvnWorkingDirectory(field.getFieldValue());
          }
          if (field.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, or
            // null, gives false.
            domain.setDownloadOnTarget(Boolean.valueOf(field.getFieldValue()));
          }
          if (field.getFieldKey().equals(RETRY_COUNT)) {
            // Integer.valueOf throws NumberFormatException for null or non-numeric text, and that
            // unchecked exception is not turned into a ValidationException here.
            domain.setRetryCount(Integer.valueOf(field.getFieldValue()));
          }
          if (field.getFieldKey().equals(RETRY_INTERVAL)) {
            domain.setRetryInterval(Integer.valueOf(field.getFieldValue()));
          }
        }
      }
    }
    return domain;
  }

  public boolean isSupported(ResourceFormat format) {
    // The explicit null check means a null format is rejected without calling equals on it.
    return format != null && format.equals(ResourceFormat.Library);
  }

  public ResourceManager<?> getResourceManager() {
    return (ResourceManager) new LibraryFileManager(this);
  }

  protected boolean isDownloadOnTarget() {
    // BooleanUtils.isTrue treats a null flag as false, so downloading on the target happens only
    // when the setting is explicitly true.
    return BooleanUtils.isTrue(getDomain().getDownloadOnTarget());
  }

  protected String getResourcePath() {
    return getDomain().getSvnWorkingDirectory();
  }

  protected File getResourceFile() {
    SubversionLibraryDomain domain = getDomain();
    SubversionUtils utils = new SubversionUtils(domain);
    // The working copy is resynchronised before the directory is returned, so callers receive it
    // only after that call completes.
    utils.resynchronise();
    return new File(domain.getSvnWorkingDirectory());
  }

  protected File getResourceLink() {
    try {
      SubversionLibraryDomain domain = getDomain();
      // The copy is edited so that the domain read from the plugin data keeps its own working
      // directory.
      SubversionLibraryDomain domainCopy = DeepCopy.copy(domain);
      // Only the last path segment is kept. For example, a working directory /data/svn/app gives
      // the link a working directory of <tmp>/app and a link file of <tmp>/app.rdlnk.
      domainCopy.setSvnWorkingDirectory(OsUtils.getTmpDir() + File.separator + new File(domain.getSvnWorkingDirectory()).getName());
      File linkFile = new File(OsUtils.getTmpDir() + File.separator + new File(domain.getSvnWorkingDirectory()).getName() + ".rdlnk");
      IResourceLink link = new SubversionResourceLink(domainCopy);
      FileServices.writeObject(linkFile, link);
      return linkFile;
    } catch (RapidDeployException e) {
      // RapidDeployException passes through unchanged, while any other exception is wrapped with
      // its message and cause.
      throw e;
    } catch (Exception e) {
      throw new RapidDeployException(e.getMessage(), e);
    }
  }

  protected List<Message> checkResource() {
    // Exactly one message comes back: the first filesystem error, a connection error, or, when
    // neither occurs, a single INFO message.
    List<Message> msgs = new ArrayList<Message>();
    SubversionLibraryDomain domain = getDomain();
    SubversionUtils utils = new SubversionUtils(domain);
    File file = new File(new File(domain.getSvnWorkingDirectory()).getAbsolutePath());
    // Only the parent has to exist and be writable; the working directory itself can be created
    // later. A bare name is resolved to an absolute path first so that it has a parent.
    if (!file.getParentFile().exists()) {
      msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Parent file of [" + file.getAbsolutePath() + "] does not exist."));
      return msgs;
    }

    if (!file.getParentFile().canWrite()) {
      msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: It will not be possible to create [" + file.getAbsolutePath() + "]"));
      return msgs;
    }

    try {
      // The connection is tested only after both filesystem checks pass. A failure is recorded as
      // an error rather than stopping the method.
      utils.testConnection();
    } catch (Exception e) {
      // Unlike the other messages, this one is built without the plugin name.
      msgs.add(new Message(Severity.ERROR, "Can not connect to remote repository. Please check repository URL and make sure credentials are correct!"));
    }

    // An empty list at this point means the connection test succeeded.
    if (msgs.isEmpty()) {
      msgs.add(new Message(Severity.INFO, getSimpleName(), "INFO: Resource [" + file.getAbsolutePath() + "] is valid."));
    }

    return msgs;
  }

  @Override
  protected String getSimpleName() {
    return PLUGIN_NAME;
  }

  @Override
  protected Class<SubversionLibraryDomain> getDomainClass() {
    return SubversionLibraryDomain.class;
  }

  private SubversionLibraryDomain getDomain() {
    // The domain is rebuilt from the current plugin data on each call, so each operation above
    // fetches it once and works on that one instance.
    return (SubversionLibraryDomain) convertPluginDataToObject();
  }
}
