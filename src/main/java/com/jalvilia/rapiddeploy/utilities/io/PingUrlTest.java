package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a URL answers.
 */
public class PingUrlTest {

	/** Throws unless the URL answers with a status below 400. */
	public static void pingWithErrors(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			int status = connection.getResponseCode();
			connection.disconnect();
			if (status >= 400) {
				throw new RapidDeployException("The URL " + url + " answered with HTTP " + status);
			}
		} catch (IOException e) {
			throw new RapidDeployException("The URL " + url + " cannot be reached: " + e.getMessage(), e);
		}
	}
}
