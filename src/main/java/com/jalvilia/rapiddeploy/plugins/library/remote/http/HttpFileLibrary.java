/*
 * Treats a file fetched over HTTP as a library resource. It maps between a PluginData template,
 * whose keyed fields sit in a "resourceSettings" section and a "proxySettings" section, and an
 * HttpFileDomain. Each resource operation first rebuilds that domain from the current plugin data
 * through getDomain. The local file name is the configured name, or else the last segment of the
 * URL path, joined to the download directory. getResourceFile downloads the file with wget,
 * getResourceLink writes a WGetResourceLink to a temporary file instead, and checkResource reports
 * problems as messages rather than throwing.
 */
package com.jalvilia.rapiddeploy.plugins.library.remote.http;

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
import com.jalvilia.rapiddeploy.orchestration.link.WGetResourceLink;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.UrlHelper;
import com.jalvilia.rapiddeploy.utilities.io.wget;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.FileNotFoundException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A resource handler typed to HttpFileDomain, so the inherited machinery works with this plugin's
 * domain class returned by getDomainClass.
 */
public class HttpFileLibrary
		extends
			AbstractResourceHandler<HttpFileDomain>
		implements
			IPluginResource {

	private static final long	serialVersionUID				= 7197562506411470277L;
	/**
	 * Field keys looked up in the "proxySettings" section; they must match the template's
	 * DynamicField keys exactly, because matching uses equals.
	 */
	private static final String	PROXY_PASSWORD					= "proxyPassword";
	private static final String	PROXY_USERNAME					= "proxyUsername";
	private static final String	PROXY_PORT						= "proxyPort";
	private static final String	PROXY_HOSTNAME					= "proxyHostname";
	private static final String	PROXY_SETTINGS					= "proxySettings";

	/**
	 * Field keys looked up in the "resourceSettings" section; a template field whose key matches
	 * none of these is left untouched in both conversions.
	 */
	private static final String	HTTP_FILE_URL					= "httpFileUrl";
	private static final String	DOWNLOAD_DIRECTORY				= "downloadDirectory";
	private static final String	FILE_NAME						= "fileName";
	private static final String	HTTP_USERNAME					= "httpUsername";
	private static final String	HTTP_PASSWORD					= "httpPassword";
	private static final String	RESOURCE_SETTINGS				= "resourceSettings";
	private static final String	DOWNLOAD_ON_TARGET				= "downloadOnTarget";

	private static final String	PLUGIN_NAME						= "HTTP File Library";

	@Override
	public String getPluginName() {
		// Combines the simple name and the version, for example "HTTP File Library (v5.1.0)".
		return getSimpleName() + " (v" + getPluginVersion() + ")";
	}

	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}

	@Override
	public String getIconResourceName() {
		return "image/library/http_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/library/http_24.png";
	}

	@Override
	protected Class<HttpFileDomain> getDomainClass() {
		return HttpFileDomain.class;
	}

	@Override
	protected String getSimpleName() {
		return PLUGIN_NAME;
	}

	/**
	 * Converts an HttpFileDomain into a copy of the default PluginData template
	 * 
	 * @param pluginObject
	 *            The HttpFileDomain object
	 * @return A PluginData instance, or null if the object is not an HttpFileDomain
	 */
	public PluginData convertObjectToPluginData(Object pluginObject) {
		// Any other type, including null (instanceof is false for null), falls through to the null
		// return at the end.
		if (pluginObject instanceof HttpFileDomain) {
			HttpFileDomain httpFileDomain = (HttpFileDomain) pluginObject;
			// Field values are written into the result of DeepCopy.copy, not into the object
			// returned by getPluginData.
			PluginData pluginData = DeepCopy.copy(getPluginData());
			pluginData.setName(httpFileDomain.getName());
			pluginData.setDisplayName(httpFileDomain.getDisplayName());
			pluginData.setDescription(httpFileDomain.getDescription());
			pluginData.setVersion(httpFileDomain.getVersion());
			// Sections are matched by key, so a template lacking a section or a field simply
			// leaves that value unset in the result.
			for (PluginTemplateSection pluginSection : pluginData.getSections()) {
				if (pluginSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
					for (DynamicField pluginField : pluginSection.getFields()) {
						if (pluginField.getFieldKey().equals(HTTP_FILE_URL)) {
							pluginField.setFieldValue(httpFileDomain.getHttpFileUrl());
						}
						if (pluginField.getFieldKey().equals(DOWNLOAD_DIRECTORY)) {
							pluginField.setFieldValue(httpFileDomain.getDownloadDirectory());
						}
						if (pluginField.getFieldKey().equals(FILE_NAME)) {
							pluginField.setFieldValue(httpFileDomain.getFileName());
						}
						if (pluginField.getFieldKey().equals(HTTP_USERNAME)) {
							pluginField.setFieldValue(httpFileDomain.getHttpUsername());
						}
						if (pluginField.getFieldKey().equals(HTTP_PASSWORD)) {
							pluginField.setFieldValue(httpFileDomain.getHttpPassword());
						}
						if (pluginField.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
							// A null flag is written as "false", so the field never holds null; a
							// later Boolean.valueOf turns it back into false.
							pluginField.setFieldValue(httpFileDomain.getDownloadOnTarget() != null ? httpFileDomain.getDownloadOnTarget().toString() : Boolean.FALSE.toString());
						}
					}
				}
				if (pluginSection.getSectionKey().equals(PROXY_SETTINGS)) {
					for (DynamicField pluginField : pluginSection.getFields()) {
						if (pluginField.getFieldKey().equals(PROXY_HOSTNAME)) {
							pluginField.setFieldValue(httpFileDomain.getProxyHostname());
						}
						if (pluginField.getFieldKey().equals(PROXY_PORT)) {
							// The proxy port stays a string here; it is only checked for digits
							// when a proxy is built.
							pluginField.setFieldValue(httpFileDomain.getProxyPort());
						}
						if (pluginField.getFieldKey().equals(PROXY_USERNAME)) {
							pluginField.setFieldValue(httpFileDomain.getProxyUsername());
						}
						if (pluginField.getFieldKey().equals(PROXY_PASSWORD)) {
							pluginField.setFieldValue(httpFileDomain.getProxyPassword());
						}
					}
				}
			}
			return pluginData;
		}
		return null;
	}

	/**
	 * Converts a PluginData instance into an HttpFileDomain domain object
	 * 
	 * @param pluginData
	 *            The PluginData object
	 * @return HttpFileDomain object
	 */
	public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException {
		// Domain properties whose fields are absent from the plugin data keep whatever value a new
		// HttpFileDomain starts with.
		HttpFileDomain httpFileDomain = new HttpFileDomain();
		httpFileDomain.setName(pluginData.getName());
		httpFileDomain.setDisplayName(pluginData.getDisplayName());
		httpFileDomain.setDescription(pluginData.getDescription());
		httpFileDomain.setVersion(pluginData.getVersion());
		for (PluginTemplateSection pluginSection : pluginData.getSections()) {
			if (pluginSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
				for (DynamicField pluginField : pluginSection.getFields()) {
					if (pluginField.getFieldKey().equals(HTTP_FILE_URL)) {
						httpFileDomain.setHttpFileUrl(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(DOWNLOAD_DIRECTORY)) {
						httpFileDomain.setDownloadDirectory(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(FILE_NAME)) {
						httpFileDomain.setFileName(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(HTTP_USERNAME)) {
						httpFileDomain.setHttpUsername(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(HTTP_PASSWORD)) {
						httpFileDomain.setHttpPassword(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
						// Boolean.valueOf(String) yields true only for "true" in any letter case;
						// null, blank or any other text gives false.
						httpFileDomain.setDownloadOnTarget(Boolean.valueOf(pluginField.getFieldValue()));
					}
				}
			}
			if (pluginSection.getSectionKey().equals(PROXY_SETTINGS)) {
				for (DynamicField pluginField : pluginSection.getFields()) {
					if (pluginField.getFieldKey().equals(PROXY_HOSTNAME)) {
						httpFileDomain.setProxyHostname(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(PROXY_PORT)) {
						httpFileDomain.setProxyPort(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(PROXY_USERNAME)) {
						httpFileDomain.setProxyUsername(pluginField.getFieldValue());
					}
					if (pluginField.getFieldKey().equals(PROXY_PASSWORD)) {
						httpFileDomain.setProxyPassword(pluginField.getFieldValue());
					}
				}
			}
		}
		return httpFileDomain;
	}

	@Override
	public boolean isSupported(ResourceFormat resourceFormat) {
		// Only the Library format is accepted; a null format is rejected without calling equals.
		return resourceFormat != null && resourceFormat.equals(ResourceFormat.Library);
	}

	@Override
	public ResourceManager<?> getResourceManager() {
		return new LibraryFileManager(this);
	}

	@Override
	protected boolean isDownloadOnTarget() {
		// BooleanUtils.isTrue treats a null flag as false.
		return BooleanUtils.isTrue(getDomain().getDownloadOnTarget());
	}

	@Override
	protected String getResourcePath() {
		try {
			HttpFileDomain httpFileLibrary = getDomain();
			URL srcURL = new URL(httpFileLibrary.getHttpFileUrl());
			String fileName = StringUtils.isNotBlank(httpFileLibrary.getFileName()) ? FilenameUtils.getName(httpFileLibrary.getFileName()) : srcURL.getPath().substring(srcURL.getPath().lastIndexOf('/') + 1);
			return httpFileLibrary.getDownloadDirectory() + File.separator + fileName;
		} catch (Exception ex) {
			// A null or malformed URL raises MalformedURLException from the URL constructor, and
			// it is rethrown wrapped in a RapidDeployException.
			throw new RapidDeployException(ex.getMessage(), ex);
		}
	}

	@Override
	protected File getResourceFile() {
		try {
			HttpFileDomain httpFileLibrary = getDomain();
			// With no URL configured there is nothing to download, so the method returns null
			// before building the URL.
			if (StringUtils.isBlank(httpFileLibrary.getHttpFileUrl()))
				return null;
			URL srcURL = new URL(httpFileLibrary.getHttpFileUrl());
			String fileName = StringUtils.isNotBlank(httpFileLibrary.getFileName()) ? FilenameUtils.getName(httpFileLibrary.getFileName()) : srcURL.getPath().substring(srcURL.getPath().lastIndexOf('/') + 1);
			File destFile = new File(httpFileLibrary.getDownloadDirectory() + File.separator + fileName);
			Proxy proxy = null;
			// A proxy is used only when the host is non-blank and the port is all digits. For
			// example, port "8080" builds a proxy, while "80a" leaves proxy null, yet the proxy
			// credentials are still passed to wget.
			if (StringUtils.isNotBlank(httpFileLibrary.getProxyHostname()) && StringUtils.isNotBlank(httpFileLibrary.getProxyPort()) && StringUtils.isNumeric(httpFileLibrary.getProxyPort()))
				proxy = UrlHelper.getProxy(httpFileLibrary.getProxyHostname(), Integer.valueOf(httpFileLibrary.getProxyPort()));
			// Passes true for both boolean flags, whereas checkResource passes false for both and
			// adds a trailing true argument. The returned File is built from the same name given
			// to wget here.
			wget.get(httpFileLibrary.getDownloadDirectory(), httpFileLibrary.getHttpFileUrl(), true, true, httpFileLibrary.getHttpUsername(), httpFileLibrary.getHttpPassword(), fileName, proxy, httpFileLibrary.getProxyUsername(), httpFileLibrary.getProxyPassword());
			return destFile;
		} catch (RapidDeployException rde) {
			throw rde;
		} catch (Exception ex) {
			throw new RapidDeployException(ex.getMessage(), ex);
		}
	}

	@Override
	protected File getResourceLink() {
		try {
			HttpFileDomain httpFileLibrary = getDomain();
			URL srcURL = new URL(httpFileLibrary.getHttpFileUrl());
			// Derives the name the same way as getResourcePath, so the link carries the name the
			// file would get under the download directory.
			String fileName = StringUtils.isNotBlank(httpFileLibrary.getFileName()) ? FilenameUtils.getName(httpFileLibrary.getFileName()) : srcURL.getPath().substring(srcURL.getPath().lastIndexOf('/') + 1);
			// A temporary file will be created for the link that will be sent
			// from the server
			File linkFile = new File(OsUtils.getTmpDir() + File.separator + fileName + ".rdlnk");
			// The link holds the URL, the name, and the HTTP and proxy settings as raw strings,
			// written to "<name>.rdlnk" in the OS temp directory (for example app.zip.rdlnk).
			// Unlike getResourceFile, the proxy port is not checked for digits here.
			FileServices.writeObject(linkFile, new WGetResourceLink(httpFileLibrary.getHttpFileUrl(), //
					fileName, //
					httpFileLibrary.getHttpUsername(), //
					httpFileLibrary.getHttpPassword(), //
					httpFileLibrary.getProxyHostname(), //
					httpFileLibrary.getProxyPort(), //
					httpFileLibrary.getProxyUsername(), //
					httpFileLibrary.getProxyPassword()));
			return linkFile;
		} catch (RapidDeployException rde) {
			throw rde;
		} catch (Exception ex) {
			throw new RapidDeployException(ex.getMessage(), ex);
		}
	}

	@Override
	protected List<Message> checkResource() {
		List<Message> msgs = new ArrayList<Message>();
		try {
			HttpFileDomain httpFileLibrary = getDomain();
			URL srcURL = new URL(httpFileLibrary.getHttpFileUrl());
			// Unlike the other methods, a configured file name is not reduced with
			// FilenameUtils.getName here, so a value such as "sub/app.jar" reaches wget and the
			// messages as written.
			String fileName = StringUtils.isNotBlank(httpFileLibrary.getFileName()) ? httpFileLibrary.getFileName() : srcURL.getPath().substring(srcURL.getPath().lastIndexOf('/') + 1);
			File downloadDirectory = new File(httpFileLibrary.getDownloadDirectory());
			// A missing or read-only download directory returns a single ERROR message at once,
			// without any HTTP request.
			if (!downloadDirectory.exists()) {
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Download directory [" + downloadDirectory.getAbsolutePath() + "] does not exist."));
				return msgs;
			} else if (!downloadDirectory.canWrite()) {
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Download directory [" + downloadDirectory.getAbsolutePath() + "] cannot be written."));
				return msgs;
			}
			Proxy proxy = null;
			if (StringUtils.isNotBlank(httpFileLibrary.getProxyHostname()) && StringUtils.isNotBlank(httpFileLibrary.getProxyPort()) && StringUtils.isNumeric(httpFileLibrary.getProxyPort()))
				proxy = UrlHelper.getProxy(httpFileLibrary.getProxyHostname(), Integer.valueOf(httpFileLibrary.getProxyPort()));
			// Any exception thrown by this call is turned into an ERROR message by the catch
			// blocks below instead of leaving the method.
			wget.get(httpFileLibrary.getDownloadDirectory(), //
					httpFileLibrary.getHttpFileUrl(), //
					false, //
					false, //
					httpFileLibrary.getHttpUsername(), //
					httpFileLibrary.getHttpPassword(), //
					fileName, //
					proxy, //
					httpFileLibrary.getProxyUsername(), //
					httpFileLibrary.getProxyPassword(), //
					true);
			// The list is still empty at this point, since both directory errors returned early,
			// so a normal return from wget always adds the INFO message.
			if (msgs.isEmpty()) {
				msgs.add(new Message(Severity.INFO, getSimpleName(), "INFO: HTTP Resource [" + fileName + "] is valid."));
			}
		} catch (FileNotFoundException fnfex) {
			// Caught ahead of the generic handler so a missing file gets its own wording, with the
			// exception's message as the detail.
			msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: File not found [" + fnfex.getMessage() + "]", fnfex));
		} catch (Exception ex) {
			// Also covers a null or malformed URL and a null download directory, which fail before
			// any download starts.
			msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: " + ex.getMessage(), ex));
		}
		return msgs;
	}

	private HttpFileDomain getDomain() {
		// Casts the result of the inherited no-argument convertPluginDataToObject; each resource
		// method above obtains its domain through this call.
		return (HttpFileDomain) convertPluginDataToObject();
	}

	@Override
	public String toString() {
		// Any failure while building the domain or reading its URL falls back to the superclass's
		// toString, so toString does not throw for a bad configuration.
		try {
			HttpFileDomain domain = getDomain();
			return getSimpleName() + " [" + domain.getHttpFileUrl() + "]";
		} catch (Exception ex) {
			return super.toString();
		}
	}
}
