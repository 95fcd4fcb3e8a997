package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for a Jira server's REST API v2 (issues only), for tries and tests. It needs a Basic
 * authorization header. POST /rest/api/2/issue {"fields":{"project":{"key":"P"},"summary":...,
 * "status":{"name":...}}} creates P-n (status "To Do" when none is given); PUT
 * /rest/api/2/issue/{key} {"fields":{"status":{"name":...}}} changes it; GET
 * /rest/api/2/issue/{key}[?fields=status] returns it.
 * Run: java -cp ... standin.JiraStandIn PORT
 */
public class JiraStandIn extends StandInServer {

	private static final Pattern ISSUE = Pattern.compile("/rest/api/2/issue/([^/?]+)");

	private final Map<String, JSONObject> issues = new LinkedHashMap<String, JSONObject>();

	public static void main(String[] args) throws IOException {
		new JiraStandIn().start(Integer.parseInt(args[0]));
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		if (basicUser(exchange) == null) {
			reply(exchange, 401, "{\"errorMessages\":[\"You are not authenticated.\"]}");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Matcher matcher = ISSUE.matcher(path);
		if ("POST".equals(method) && "/rest/api/2/issue".equals(path)) {
			JSONObject fields = new JSONObject(body).getJSONObject("fields");
			String key = fields.getJSONObject("project").getString("key") + "-" + (issues.size() + 1);
			if (!fields.has("status")) {
				fields.put("status", new JSONObject().put("name", "To Do"));
			}
			issues.put(key, new JSONObject().put("id", String.valueOf(issues.size() + 10000)).put("key", key).put("fields", fields));
			reply(exchange, 201, new JSONObject().put("id", issues.get(key).getString("id")).put("key", key).toString());
		} else if (matcher.matches() && issues.containsKey(matcher.group(1))) {
			JSONObject issue = issues.get(matcher.group(1));
			if ("PUT".equals(method)) {
				JSONObject fields = new JSONObject(body).getJSONObject("fields");
				for (String name : fields.keySet()) {
					issue.getJSONObject("fields").put(name, fields.get(name));
				}
				reply(exchange, 204, "");
			} else {
				reply(exchange, 200, issue.toString());
			}
		} else {
			reply(exchange, 404, "{\"errorMessages\":[\"Issue does not exist or you do not have permission to see it.\"]}");
		}
	}
}
