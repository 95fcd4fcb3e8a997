package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Jenkins server's remote API as the Jenkins client calls it (the client adds
 * /api/json to every path), for tries. GET /crumbIssuer gives a crumb that every POST must carry in
 * its Jenkins-Crumb header (else 403). POST /createItem?name=J with a config.xml body creates job J;
 * GET and POST /job/J/config.xml read and replace its config.xml; POST /job/J/build and
 * /job/J/buildWithParameters?p=v&... add the next build of J with those parameters, finished at once
 * (nothing runs it: result SUCCESS, its console text lists its parameters); GET /job/J and /job/J/N
 * give the job's and the build's JSON, /job/J/N/logText/progressiveText the console text. An unknown
 * job or build answers 404. No authentication.
 * Run: java -cp ... standin.JenkinsStandIn PORT
 */
public class JenkinsStandIn extends StandInServer {

	private static final Pattern JOB = Pattern.compile("/job/([^/]+)(/config\\.xml|/build|/buildWithParameters|/(\\d+)(/logText/progressiveText)?)?");

	private final String crumb = UUID.randomUUID().toString();
	private final Map<String, String> configs = new LinkedHashMap<String, String>();
	private final Map<String, JSONArray> builds = new LinkedHashMap<String, JSONArray>();

	public static void main(String[] args) throws IOException {
		new JenkinsStandIn().start(Integer.parseInt(args[0]));
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		while (path.endsWith("/api/json") || path.endsWith("/")) {
			path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path.substring(0, path.length() - "/api/json".length());
		}
		String method = exchange.getRequestMethod();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Matcher matcher = JOB.matcher(path);
		if ("GET".equals(method) && "/crumbIssuer".equals(path)) {
			reply(exchange, 200, new JSONObject().put("crumbRequestField", "Jenkins-Crumb").put("crumb", crumb).toString());
		} else if ("POST".equals(method) && !crumb.equals(exchange.getRequestHeaders().getFirst("Jenkins-Crumb"))) {
			reply(exchange, 403, "No valid crumb was included in the request");
		} else if ("POST".equals(method) && "/createItem".equals(path)) {
			String name = query(exchange).get("name");
			if (configs.containsKey(name)) {
				reply(exchange, 400, "A job already exists with the name " + name);
				return;
			}
			configs.put(name, body);
			builds.put(name, new JSONArray());
			reply(exchange, 200, "");
		} else if (!matcher.matches() || !configs.containsKey(matcher.group(1))) {
			reply(exchange, 404, "");
		} else {
			String name = matcher.group(1);
			String part = matcher.group(2) == null ? "" : matcher.group(2);
			JSONArray jobBuilds = builds.get(name);
			if ("/config.xml".equals(part)) {
				if ("POST".equals(method)) {
					configs.put(name, body);
				}
				text(exchange, 200, "application/xml", "POST".equals(method) ? "" : configs.get(name));
			} else if ("POST".equals(method) && part.startsWith("/build")) {
				int number = jobBuilds.length() + 1;
				JSONArray parameters = new JSONArray();
				StringBuilder console = new StringBuilder();
				for (Map.Entry<String, String> parameter : query(exchange).entrySet()) {
					parameters.put(new JSONObject().put("name", parameter.getKey()).put("value", parameter.getValue()));
					console.append(parameter.getKey()).append('=').append(parameter.getValue()).append('\n');
				}
				jobBuilds.put(new JSONObject().put("number", number).put("id", String.valueOf(number)).put("displayName", "#" + number)
						.put("fullDisplayName", name + " #" + number).put("timestamp", System.currentTimeMillis()).put("duration", 0)
						.put("building", false).put("result", "SUCCESS").put("console", console.append("Finished: SUCCESS\n").toString())
						.put("actions", new JSONArray().put(new JSONObject().put("_class", "hudson.model.ParametersAction").put("parameters", parameters))));
				exchange.getResponseHeaders().set("Location", base + "/queue/item/" + number + "/");
				reply(exchange, 201, "");
			} else if ("GET".equals(method) && part.isEmpty()) {
				JSONArray list = new JSONArray();
				for (int i = jobBuilds.length(); i > 0; i--) {
					list.put(buildRef(base, name, i));
				}
				reply(exchange, 200, new JSONObject().put("_class", "hudson.model.FreeStyleProject").put("name", name).put("fullName", name)
						.put("displayName", name).put("url", base + "/job/" + name + "/").put("buildable", true).put("inQueue", false)
						.put("builds", list).put("firstBuild", list.isEmpty() ? JSONObject.NULL : buildRef(base, name, 1))
						.put("lastBuild", list.isEmpty() ? JSONObject.NULL : buildRef(base, name, jobBuilds.length()))
						.put("nextBuildNumber", jobBuilds.length() + 1).toString());
			} else if ("GET".equals(method) && matcher.group(3) != null && Integer.parseInt(matcher.group(3)) >= 1
					&& Integer.parseInt(matcher.group(3)) <= jobBuilds.length()) {
				JSONObject build = new JSONObject(jobBuilds.getJSONObject(Integer.parseInt(matcher.group(3)) - 1).toMap());
				if (matcher.group(4) != null) {
					text(exchange, 200, "text/plain", build.getString("console"));
				} else {
					build.remove("console");
					reply(exchange, 200, build.put("url", base + "/job/" + name + "/" + build.getInt("number") + "/").toString());
				}
			} else {
				reply(exchange, 404, "");
			}
		}
	}

	private static JSONObject buildRef(String base, String name, int number) {
		return new JSONObject().put("_class", "hudson.model.FreeStyleBuild").put("number", number).put("url", base + "/job/" + name + "/" + number + "/");
	}

	private static void text(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
