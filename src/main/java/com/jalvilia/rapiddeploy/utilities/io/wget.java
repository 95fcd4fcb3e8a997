package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloads a file over HTTP(S) into a directory, as the wget command does.
 */
public class wget {

	private static final Log log = LogFactory.getLog(wget.class);

	/**
	 * Downloads url into directory, as fileName or else under the last part of the URL path. With
	 * onlyIfNewer an existing file is only replaced when the server has a newer one. A user is sent with
	 * basic authentication, as is the proxy user to the proxy. A missing remote file throws
	 * FileNotFoundException.
	 */
	public static void get(String directory, String url, boolean onlyIfNewer, boolean verbose, String user, String password,
			String fileName, Proxy proxy, String proxyUser, String proxyPassword) throws IOException {
		get(directory, url, onlyIfNewer, verbose, user, password, fileName, proxy, proxyUser, proxyPassword, false);
	}

	/** As get; with checkOnly the server is only asked whether it has the file, nothing is downloaded. */
	public static void get(String directory, String url, boolean onlyIfNewer, boolean verbose, String user, String password,
			String fileName, Proxy proxy, String proxyUser, String proxyPassword, boolean checkOnly) throws IOException {
		File target = new File(directory, StringUtils.isNotBlank(fileName) ? fileName
				: FilenameUtils.getName(StringUtils.substringBefore(url, "?")));
		HttpURLConnection connection = UrlHelper.getConnection(proxy, new URL(url), proxyUser, proxyPassword);
		if (StringUtils.isNotBlank(user)) {
			connection.setRequestProperty("Authorization", UrlHelper.basic(user, password));
		}
		if (checkOnly) {
			connection.setRequestMethod("HEAD");
		} else if (onlyIfNewer && target.exists()) {
			connection.setIfModifiedSince(target.lastModified());
		}
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
			throw new FileNotFoundException(url);
		}
		if (status >= 400) {
			throw new RapidDeployException("Download of " + url + " failed: HTTP " + status + " " + connection.getResponseMessage());
		}
		if (checkOnly) {
			log.info("Found " + url);
			return;
		}
		if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
			log.info("Not modified, keeping: " + target);
			return;
		}
		if (verbose) {
			log.info("Downloading " + url + " (" + connection.getContentLengthLong() + " bytes) to " + target);
		}
		try (InputStream in = connection.getInputStream()) {
			FileUtils.copyInputStreamToFile(in, target);
		}
		if (connection.getLastModified() > 0) {
			target.setLastModified(connection.getLastModified());
		}
		if (verbose) {
			log.info("Downloaded " + target + " (" + target.length() + " bytes)");
		}
	}
}
