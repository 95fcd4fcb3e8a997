package com.jalvilia.rapiddeploy.utilities.config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The server-wide settings, read from {@link PropertyCache}.
 */
public class GlobalConfig {

	public String getProxyHost() {
		return StringUtils.trimToNull(PropertyCache.getProperty("rapiddeploy.proxy.host"));
	}

	public Integer getProxyPort() {
		String port = StringUtils.trimToNull(PropertyCache.getProperty("rapiddeploy.proxy.port"));
		return port == null ? null : Integer.valueOf(port);
	}

	public String getProxyNonProxyHost() {
		return StringUtils.trimToNull(PropertyCache.getProperty("rapiddeploy.proxy.non.proxy.hosts"));
	}

	public String getProxyUser() {
		return StringUtils.trimToNull(PropertyCache.getProperty("rapiddeploy.proxy.user"));
	}

	public String getProxyPassword() {
		return PropertyCache.getProperty("rapiddeploy.proxy.password");
	}

	public String getSuperUserName() {
		return StringUtils.defaultIfBlank(PropertyCache.getProperty("rapiddeploy.super.user.name"), "admin");
	}

	public String getAuthenticationProviderClass() {
		return PropertyCache.getProperty("rapiddeploy.authentication.provider.class");
	}

	public boolean isAuthenticationAddNewUser() {
		return Boolean.parseBoolean(PropertyCache.getProperty("rapiddeploy.authentication.add.new.user"));
	}

	/** The pattern whose match is the user name within an authenticated principal (e.g. without its realm). */
	public String getAuthenticationUsernameRegex() {
		return StringUtils.defaultIfBlank(PropertyCache.getProperty("rapiddeploy.authentication.username.regex"), "^[^@]+");
	}

	public boolean isTelemetryEnabled() {
		return Boolean.parseBoolean(PropertyCache.getProperty("rapiddeploy.telemetry.enabled"));
	}

	public boolean isReleasesNotificationEnabled() {
		return Boolean.parseBoolean(PropertyCache.getProperty("rapiddeploy.releases.notification.enabled"));
	}

	public String getReleaseDownloadURL() {
		return PropertyCache.getProperty("rapiddeploy.release.download.url");
	}

	public boolean isHSQLDBServerEnabled() {
		return Boolean.parseBoolean(PropertyCache.getProperty("rapiddeploy.built.in.hsqldb.server.enabled"));
	}

	public boolean isRapidDeployClustered() {
		return Boolean.parseBoolean(PropertyCache.getProperty("rapiddeploy.clustered"));
	}

	public String getMailHost() {
		return PropertyCache.getProperty("rapiddeploy.mail.smtp.host");
	}

	public int getMailPort() {
		return Integer.parseInt(StringUtils.defaultIfBlank(PropertyCache.getProperty("rapiddeploy.mail.smtp.port"), "25").trim());
	}

	public boolean isMailStartTls() {
		return Boolean.parseBoolean(PropertyCache.getProperty("rapiddeploy.mail.smtp.starttls"));
	}

	/** The SMTP login; blank when the server takes mail without one. */
	public String getMailUser() {
		return StringUtils.trimToNull(PropertyCache.getProperty("rapiddeploy.mail.smtp.user"));
	}

	public String getMailPassword() {
		return PropertyCache.getProperty("rapiddeploy.mail.smtp.password");
	}

	public String getMailSender() {
		return PropertyCache.getProperty("rapiddeploy.mail.sender");
	}

	public String getFeedbackRecipient() {
		return PropertyCache.getProperty("rapiddeploy.mail.feedback.recipient");
	}

	public String getSnapshotDirectory() {
		return getDirectory("rapiddeploy.snapshot.directory", "snapshots");
	}

	public String getBuildStoreDirectory() {
		return getDirectory("rapiddeploy.buildstore.directory", "buildstore");
	}

	private String getDirectory(String key, String underMvHome) {
		String dir = PropertyCache.getProperty(key);
		return StringUtils.isNotBlank(dir) ? dir : System.getProperty("MV_HOME") + File.separator + underMvHome;
	}

	/** Editor modes by label, from "label=mode" pairs separated by commas. */
	public Map<String, String> getCodeMirrorModes() {
		Map<String, String> modes = new LinkedHashMap<String, String>();
		for (String pair : StringUtils.split(StringUtils.defaultString(PropertyCache.getProperty("rapiddeploy.codemirror.modes")), ',')) {
			modes.put(StringUtils.substringBefore(pair, "=").trim(), StringUtils.substringAfter(pair, "=").trim());
		}
		return modes;
	}

	public String createDateForLogName() {
		return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	}
}
