package com.jalvilia.rapiddeploy.utilities.cloud;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Facts about the cloud instance this program runs on.
 */
public class CloudUtils {

	/** The EC2 instance metadata service (IMDSv2), reachable from inside an instance only. */
	private static final String AWS_METADATA_URL = "http://169.254.169.254/latest/";

	/** The public host name of this EC2 instance, or its private one when it has none. */
	public static String getAWSHostByUrl() {
		try {
			String token = request("PUT", AWS_METADATA_URL + "api/token", null);
			String host = request("GET", AWS_METADATA_URL + "meta-data/public-hostname", token);
			return StringUtils.isNotBlank(host) ? host.trim() : request("GET", AWS_METADATA_URL + "meta-data/local-hostname", token).trim();
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read the host name from the EC2 instance metadata: " + e.getMessage(), e);
		}
	}

	private static String request(String method, String url, String token) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setRequestMethod(method);
		if (token == null) {
			connection.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "60");
		} else {
			connection.setRequestProperty("X-aws-ec2-metadata-token", token);
		}
		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			return "";
		}
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
