/*
 * Lets a library resource describe a Maven artifact by identifier and turn it into a local file.
 * It converts in both directions between template-based PluginData and MavenArtifactDomain,
 * matching fields by the key constants inside the repoSettings and proxySettings sections.
 * getResourcePath, getResourceFile and checkResource each resolve the artifact through
 * resolveArtifact, with authentication and proxy configured first. getResourceLink instead writes
 * a link file holding the identifier and connection details. getDomain re-converts the current
 * plugin data on every call, so each method sees the latest field values and each resolution runs
 * anew.
 */
package com.jalvilia.rapiddeploy.plugins.library.maven;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.orchestration.link.ArtifactResourceLink;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.aether.artifact.DefaultArtifact;

/**
 * <p>
 * Maven Artifact Library type.
 * 
 */
public class MavenArtifactLibrary extends AbstractResourceHandler<MavenArtifactDomain> implements IPluginResource
{
	/** Serial version UID. */
	private static final long serialVersionUID = 8909661010379342807L;

	/** Maven artifact library section keys. */
	private static final String PROXY_PASSWORD = "proxyPassword";
	private static final String PROXY_USERNAME = "proxyUsername";
	private static final String PROXY_PORT = "proxyPort";
	private static final String PROXY_HOSTNAME = "proxyHostname";
	/**
	 * The two section keys come first; the field keys above and below are matched only inside the
	 * section they belong to.
	 */
	private static final String PROXY_SETTINGS = "proxySettings";
	private static final String REPO_PASSWORD = "repoPassword";
	private static final String REPO_USERNAME = "repoUsername";
	private static final String REMOTE_REPOSITORY_URL = "remoteRepositoryUrl";
	private static final String LOCAL_REPOSITORY = "localRepository";
	private static final String ARTIFACT_IDENTIFIER = "artifactIdentifier";
	private static final String REPO_SETTINGS = "repoSettings";
	private static final String DOWNLOAD_ON_TARGET = "downloadOnTarget";
	/**
	 * Shown through getSimpleName, so getPluginName yields "Maven Artifact Library (v5.1.0)".
	 */
	private static final String PLUGIN_NAME = "Maven Artifact Library";
	
    /**
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#getPluginName()
     */
	@Override
    public String getPluginName()
	{
		return getSimpleName() + " (v" + getPluginVersion() + ")";
	}

    /**
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#getPluginVersion()
     */
	@Override
    public String getPluginVersion()
	{
		return "5.1.0"; // Used for versioning of plugins.
	}

    /**
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#getIconResourceName()
     */
	@Override
    public String getIconResourceName()
	{
		return "image/library/maven2_64.png";
	}

    /**
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#getThumbnailResourceName()
     */
	@Override
    public String getThumbnailResourceName()
	{
		return "image/library/maven2_24.png";
	}

    /**
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#convertObjectToPluginData(java.lang.Object)
     */
	@Override
    public PluginData convertObjectToPluginData(Object object)
	{
		// A null or non-domain argument fails instanceof and falls through to return null.
		if (object instanceof MavenArtifactDomain)
		{
			MavenArtifactDomain domain = (MavenArtifactDomain) object;
			// Field values are filled on the object returned by DeepCopy.copy, not on
			// getPluginData() itself.
			PluginData pluginData = DeepCopy.copy(getPluginData());
			pluginData.setName(domain.getName());
			pluginData.setDisplayName(domain.getDisplayName());
			pluginData.setDescription(domain.getDescription());
			pluginData.setVersion(domain.getVersion());
			// Sections with other keys are left as they are, and fields whose key matches no
			// constant keep their template value.
			for (PluginTemplateSection section : pluginData.getSections())
			{
				if (section.getSectionKey().equals(REPO_SETTINGS))
				{
					for (DynamicField field : section.getFields())
					{
						if (field.getFieldKey().equals(ARTIFACT_IDENTIFIER))
						{
							field.setFieldValue(domain.getArtifactIdentifier());
						}
						if (field.getFieldKey().equals(LOCAL_REPOSITORY))
						{
							field.setFieldValue(domain.getLocalRepository());
						}
						if (field.getFieldKey().equals(REMOTE_REPOSITORY_URL))
						{
							field.setFieldValue(domain.getRemoteRepositoryUrl());
						}
						if (field.getFieldKey().equals(REPO_USERNAME))
						{
							field.setFieldValue(domain.getRepoUsername());
						}
						if (field.getFieldKey().equals(REPO_PASSWORD))
						{
							field.setFieldValue(domain.getRepoPassword());
						}
						if (field.getFieldKey().equals(DOWNLOAD_ON_TARGET))
						{
							// A null flag is stored as "false", so a round trip through
							// convertPluginDataToObject yields Boolean.FALSE rather than null.
							field.setFieldValue(domain.getDownloadOnTarget() != null ? domain.getDownloadOnTarget().toString() : Boolean.FALSE.toString());
						}
					}
				}
				if (section.getSectionKey().equals(PROXY_SETTINGS))
				{
					for (DynamicField field : section.getFields())
					{
						if (field.getFieldKey().equals(PROXY_HOSTNAME))
						{
							field.setFieldValue(domain.getProxyHostname());
						}
						if (field.getFieldKey().equals(PROXY_PORT))
						{
							// The port stays a string here; resolveArtifact checks that it is
							// numeric before using it.
							field.setFieldValue(domain.getProxyPort());
						}
						if (field.getFieldKey().equals(PROXY_USERNAME))
						{
							field.setFieldValue(domain.getProxyUsername());
						}
						if (field.getFieldKey().equals(PROXY_PASSWORD))
						{
							field.setFieldValue(domain.getProxyPassword());
						}
					}
				}
			}
			return pluginData;
		}
		return null;
	}

    /**
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#convertPluginDataToObject(com.jalvilia.rapiddeploy.domain.plugin.PluginData)
     */
	@Override
    public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException
	{
		// A field key that does not appear in pluginData leaves the matching setter uncalled on
		// the new domain.
		MavenArtifactDomain domain = new MavenArtifactDomain();
		domain.setName(pluginData.getName());
		domain.setDisplayName(pluginData.getDisplayName());
		domain.setDescription(pluginData.getDescription());
		domain.setVersion(pluginData.getVersion());

		for (PluginTemplateSection section : pluginData.getSections())
		{
			if (section.getSectionKey().equals(REPO_SETTINGS))
			{
				for (DynamicField field : section.getFields())
				{
					if (field.getFieldKey().equals(ARTIFACT_IDENTIFIER))
					{
						domain.setArtifactIdentifier(field.getFieldValue());
					}
					if (field.getFieldKey().equals(LOCAL_REPOSITORY))
					{
						domain.setLocalRepository(field.getFieldValue());
					}
					if (field.getFieldKey().equals(REMOTE_REPOSITORY_URL))
					{
						domain.setRemoteRepositoryUrl(field.getFieldValue());
					}
					if (field.getFieldKey().equals(REPO_USERNAME))
					{
						domain.setRepoUsername(field.getFieldValue());
					}
					if (field.getFieldKey().equals(REPO_PASSWORD))
					{
						domain.setRepoPassword(field.getFieldValue());
					}
					if (field.getFieldKey().equals(DOWNLOAD_ON_TARGET))
					{
						// Any text other than "true" in any case, including null, becomes
						// Boolean.FALSE.
						domain.setDownloadOnTarget(Boolean.valueOf(field.getFieldValue()));
					}
				}
			}
			if (section.getSectionKey().equals(PROXY_SETTINGS))
			{
				for (DynamicField field : section.getFields())
				{
					if (field.getFieldKey().equals(PROXY_HOSTNAME))
					{
						domain.setProxyHostname(field.getFieldValue());
					}
					if (field.getFieldKey().equals(PROXY_PORT))
					{
						domain.setProxyPort(field.getFieldValue());
					}
					if (field.getFieldKey().equals(PROXY_USERNAME))
					{
						domain.setProxyUsername(field.getFieldValue());
					}
					if (field.getFieldKey().equals(PROXY_PASSWORD))
					{
						domain.setProxyPassword(field.getFieldValue());
					}
				}
			}
		}
		return domain;
	}

    /**
     * Overrides parent class to test the resource format.
     * 
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#isSupported(com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat)
     */
	@Override
    public boolean isSupported(ResourceFormat format)
	{
		// Only the Library format is accepted; a null format gives false instead of throwing.
		return format != null && format.equals(ResourceFormat.Library);
	}
	
    /**
     * @see com.jalvilia.rapiddeploy.domain.plugin.IPluginResource#getResourceManager()
     */
	@Override
    public ResourceManager<?> getResourceManager()
	{
		// Each call builds a new LibraryFileManager bound to this handler.
		return new LibraryFileManager(this);
	}

	@Override
	protected boolean isDownloadOnTarget()
	{
		// BooleanUtils.isTrue treats a null flag as false.
		return BooleanUtils.isTrue(getDomain().getDownloadOnTarget());
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler#getResourcePath()
	 */
	@Override
	protected String getResourcePath()
	{
		// Resolves the artifact on each call, which may download it, and returns the local path
		// from MavenUtils.
		return resolveArtifact(getDomain());
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler#getResourceFile()
	 */
	@Override
	protected File getResourceFile()
	{
		return new File(resolveArtifact(getDomain()));
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler#getResourceLink()
	 */
	@Override
	protected File getResourceLink()
	{
		// Writes the identifier and connection details to a link file instead of resolving the
		// artifact here. DefaultArtifact parses
		// groupId:artifactId[:extension[:classifier]]:version, with the extension defaulting to
		// jar. For example, "org.example:app:war:1.2" gives the temp directory plus
		// "app-1.2.war.rdlnk".
		try
		{
			MavenArtifactDomain domain = getDomain();
			DefaultArtifact artifact = new DefaultArtifact(domain.getArtifactIdentifier());
			File linkFile = new File(OsUtils.getTmpDir() + File.separator + artifact.getArtifactId() + "-" + artifact.getVersion() + "."
					+ artifact.getExtension() + ".rdlnk");
			FileServices.writeObject(linkFile, new ArtifactResourceLink(domain.getArtifactIdentifier(), domain.getRemoteRepositoryUrl(),
					domain.getRepoUsername(), domain.getRepoPassword(), domain.getProxyHostname(), domain.getProxyPort(), domain.getProxyUsername(),
					domain.getProxyPassword()));
			return linkFile;
		}
		catch (RapidDeployException e)
		{
			// A RapidDeployException is rethrown unchanged so it is not wrapped twice. Any other
			// failure, such as IllegalArgumentException from an identifier DefaultArtifact cannot
			// parse, is wrapped with its message and cause.
			throw e;
		}
		catch (Exception e)
		{
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler#getSimpleName()
	 */
	@Override
	protected String getSimpleName()
	{
		return PLUGIN_NAME;
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler#getDomainClass()
	 */
	@Override
	protected Class<MavenArtifactDomain> getDomainClass()
	{
		return MavenArtifactDomain.class;
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler#toString()
	 */
	@Override
	public String toString()
	{
		try
		{
			MavenArtifactDomain domain = getDomain();
			return getSimpleName() + " [" + domain.getArtifactIdentifier() + "]";
		}
		catch (Exception e)
		{
			// Falls back to the inherited text when the domain cannot be built or read.
			return super.toString();
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler#checkResource()
	 */
	@Override
	protected List<Message> checkResource()
	{
		// Result list.
		List<Message> msgs = new ArrayList<Message>();

		try
		{
			// Download and validate.
			File file = null;
			MavenArtifactDomain domain = getDomain();
			// The local repository must exist and be writable. Each of these failures returns one
			// ERROR message straight away, before any resolution is tried.
			File downloadDirectory = new File(domain.getLocalRepository());
			if (!downloadDirectory.exists())
			{
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Local Repository [" + downloadDirectory.getAbsolutePath()
						+ "] does not exist."));
				return msgs;
			}
			if (!downloadDirectory.canWrite())
			{
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Local Repository [" + downloadDirectory.getAbsolutePath()
						+ "] cannot be written."));
				return msgs;
			}

			// Resolution failures surface as exceptions and become an ERROR message below, with
			// the exception attached.
			file = new File(resolveArtifact(domain));

			if (msgs.isEmpty())
			{
				// When resolution returns, the result is a single INFO message naming the resolved
				// path.
				msgs.add(new Message(Severity.INFO, getSimpleName(), "INFO: Resource [" + file.getAbsolutePath() + "] is valid."));
			}
		}
		catch (Exception e)
		{
			// Any exception thrown in the try block, including one from getDomain, is reported
			// here as a message instead of leaving checkResource.
			msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}

    /**
     * Gets artifact local path.
     */
    private String resolveArtifact(MavenArtifactDomain domain)
    {
		// Authentication applies only when both username and password are non-blank.
		MavenUtils mavenUtils = new MavenUtils(domain.getLocalRepository(), domain.getRemoteRepositoryUrl());
		if (StringUtils.isNotBlank(domain.getRepoUsername()) && StringUtils.isNotBlank(domain.getRepoPassword()))
		{
			mavenUtils.setRemoteRepositoryAuthentication(domain.getRepoUsername(), domain.getRepoPassword());
		}
		// Unlike DownloadFromMavenTask, the port must also be all digits, so a value such as "80a"
		// silently skips the proxy. A digit string too large for an int, such as "99999999999",
		// still makes Integer.valueOf throw NumberFormatException.
		if (StringUtils.isNotBlank(domain.getProxyHostname()) && StringUtils.isNotBlank(domain.getProxyPort())
				&& StringUtils.isNumeric(domain.getProxyPort()))
		{
			mavenUtils.setProxy(domain.getProxyHostname(), Integer.valueOf(domain.getProxyPort()), domain.getProxyUsername(),
					domain.getProxyPassword());
		}
		// Passes the whole identifier to the single-argument resolve, rather than a separate
		// artifact id and version.
		return mavenUtils.resolve(domain.getArtifactIdentifier());
    }

	/**
	 * Converts the current plugin data to the Maven artifact domain object.
	 */
	private MavenArtifactDomain getDomain()
	{
		// Casts the result of the inherited no-argument conversion, which reads the handler's
		// current plugin data on every call.
		return (MavenArtifactDomain) convertPluginDataToObject();
	}
}
