package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for a Redmine server's REST API (issues only), for tries and tests. Every call needs
 * the API key (key=... or the X-Redmine-API-Key header). POST /issues.json {"issue":{"subject":...,
 * "status":{"name":...}}} creates an issue (status "New" when none is given); PUT
 * /issues/{id}.json {"issue":{"status":{"name":...}}} changes it; GET /issues/{id}.json returns it.
 * Run: java -cp ... standin.RedmineStandIn PORT
 */
public class RedmineStandIn extends StandInServer {

	private static final Pattern ISSUE = Pattern.compile("/issues/(\\d+)\\.json");

	private final Map<String, JSONObject> issues = new LinkedHashMap<String, JSONObject>();

	public static void main(String[] args) throws IOException {
		new RedmineStandIn().start(Integer.parseInt(args[0]));
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		if (!query(exchange).containsKey("key") && exchange.getRequestHeaders().getFirst("X-Redmine-API-Key") == null) {
			reply(exchange, 401, "");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Matcher matcher = ISSUE.matcher(path);
		if ("POST".equals(method) && "/issues.json".equals(path)) {
			JSONObject issue = new JSONObject(body).getJSONObject("issue");
			String id = String.valueOf(issues.size() + 1);
			issue.put("id", Integer.parseInt(id));
			if (!issue.has("status")) {
				issue.put("status", new JSONObject().put("name", "New"));
			}
			issues.put(id, issue);
			reply(exchange, 201, new JSONObject().put("issue", issue).toString());
		} else if (matcher.matches() && issues.containsKey(matcher.group(1))) {
			JSONObject issue = issues.get(matcher.group(1));
			if ("PUT".equals(method)) {
				JSONObject changes = new JSONObject(body).getJSONObject("issue");
				for (String name : changes.keySet()) {
					issue.put(name, changes.get(name));
				}
				reply(exchange, 204, "");
			} else {
				reply(exchange, 200, new JSONObject().put("issue", issue).toString());
			}
		} else {
			reply(exchange, 404, "");
		}
	}
}
