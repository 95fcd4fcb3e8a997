package com.jalvilia.rapiddeploy.utilities.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP connections, through a proxy when one is configured.
 */
public class UrlHelper {

	/** The HTTP proxy at host:port, or no proxy when the host is blank. */
	public static Proxy getProxy(String host, Integer port) {
		if (StringUtils.isBlank(host)) {
			return Proxy.NO_PROXY;
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port != null ? port : 80));
	}

	/** Opens a connection to the URL through the proxy, authenticating to the proxy when a user is given. */
	public static HttpURLConnection getConnection(Proxy proxy, URL url, String proxyUser, String proxyPassword)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy != null ? proxy : Proxy.NO_PROXY);
		if (proxy != null && proxy.type() != Proxy.Type.DIRECT && StringUtils.isNotBlank(proxyUser)) {
			connection.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword));
		}
		return connection;
	}

	static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + StringUtils.defaultString(password)).getBytes(StandardCharsets.UTF_8));
	}
}
