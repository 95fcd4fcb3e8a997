package com.jalvilia.rapiddeploy.connector;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client of the server's REST API for tasks that run jobs on a server: it requests a deployment or
 * a job plan run, then polls the job's details and log. Every call carries the authentication
 * token in the Authorization header; the answers are the server's message pages, from which the
 * job id ("Job [12] ...") and status ("Job Status: COMPLETED") are read.
 */
public final class RapidDeployConnector {

	private static final Log log = LogFactory.getLog(RapidDeployConnector.class);

	private static final Pattern JOB_ID = Pattern.compile("Job \\[(\\d+)\\]");
	private static final Pattern JOB_STATUS = Pattern.compile("Job Status: ([A-Z_]+)");

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private RapidDeployConnector() {
	}

	/**
	 * Requests the deployment of the package to the target "server.installation.configuration" and
	 * returns the server's answer. Dictionary keys are sent as given (@@KEY@@) with their values.
	 */
	public static String invokeRapidDeployDeploymentPollOutput(String authenticationToken, String serverUrl, String projectName,
			String target, String packageName, boolean returnLogFile, String userName, String passwordEncrypted, String keyFilePath,
			String keyPassPhraseEncrypted, String encryptionKey, boolean logEnabled, boolean allowFailedPkg, Map<String, String> dataDictionary) {
		String application = StringUtils.substringAfterLast(target, ".");
		String serverAndEnvironment = StringUtils.substringBeforeLast(target, ".");
		StringBuilder path = new StringBuilder("/ws/deployment/").append(encode(projectName)).append("/runjob/deploy/")
				.append(encode(StringUtils.substringBeforeLast(serverAndEnvironment, "."))).append('/')
				.append(encode(StringUtils.substringAfterLast(serverAndEnvironment, "."))).append('/').append(encode(application))
				.append("?returnLogFile=").append(returnLogFile).append("&allowFailedPkg=").append(allowFailedPkg);
		appendParameter(path, "packageName", packageName);
		appendParameter(path, "userName", userName);
		appendParameter(path, "passwordEncrypted", passwordEncrypted);
		appendParameter(path, "keyFilePath", keyFilePath);
		appendParameter(path, "keyPassPhraseEncrypted", keyPassPhraseEncrypted);
		appendParameter(path, "encryptionKey", encryptionKey);
		if (dataDictionary != null) {
			for (Map.Entry<String, String> item : dataDictionary.entrySet()) {
				appendParameter(path, "dictionaryItem", item.getKey() + "=" + item.getValue());
			}
		}
		return call("PUT", authenticationToken, serverUrl, path.toString(), logEnabled);
	}

	public static String invokeRapidDeployJobPlanPollOutput(String authenticationToken, String serverUrl, String jobPlanId, boolean logEnabled) {
		return call("PUT", authenticationToken, serverUrl, "/ws/deployment/jobPlan/run/" + encode(jobPlanId), logEnabled);
	}

	public static String pollRapidDeployJobDetails(String authenticationToken, String serverUrl, String jobId) {
		return call("GET", authenticationToken, serverUrl, "/ws/deployment/display/job/" + encode(jobId), false);
	}

	public static String pollRapidDeployJobLog(String authenticationToken, String serverUrl, String jobId) {
		return call("GET", authenticationToken, serverUrl, "/ws/streamer/job/log/" + encode(jobId), false);
	}

	/**
	 * The id of the first job the answer names, or null.
	 */
	public static String extractJobId(String output) {
		Matcher matcher = JOB_ID.matcher(StringUtils.defaultString(output));
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The job's status as the tasks name it (TIMEDOUT for a timed out job), UNKNOWN when the answer
	 * gives none.
	 */
	public static String extractJobStatus(String jobDetails) {
		Matcher matcher = JOB_STATUS.matcher(StringUtils.defaultString(jobDetails));
		if (!matcher.find()) {
			return "UNKNOWN";
		}
		return "TIMED_OUT".equals(matcher.group(1)) ? "TIMEDOUT" : matcher.group(1);
	}

	private static void appendParameter(StringBuilder path, String name, String value) {
		if (value != null) {
			path.append('&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
	}

	private static String encode(String pathSegment) {
		return URLEncoder.encode(StringUtils.defaultString(pathSegment), StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The body of the answer; an answer other than 2xx fails with its status and body.
	 */
	private static String call(String method, String authenticationToken, String serverUrl, String path, boolean logEnabled) {
		URI uri = URI.create(StringUtils.removeEnd(serverUrl, "/") + path);
		if (logEnabled) {
			log.info("Calling RapidDeploy: " + method + " " + uri);
		}
		HttpRequest request = HttpRequest.newBuilder(uri).header("Authorization", authenticationToken)
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		try {
			HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (logEnabled) {
				log.info("RapidDeploy answered " + response.statusCode() + ": " + response.body());
			}
			if (response.statusCode() / 100 != 2) {
				throw new RapidDeployException("RapidDeploy call " + method + " " + uri + " answered " + response.statusCode() + ": " + response.body());
			}
			return response.body();
		} catch (IOException e) {
			throw new RapidDeployException("RapidDeploy call " + method + " " + uri + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RapidDeployException("RapidDeploy call " + method + " " + uri + " interrupted.", e);
		}
	}
}
