package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Bitbucket REST API 2.0 (branches and pull requests of repositories), for tries
 * and tests. The base URL is http://127.0.0.1:PORT/2.0 and every call needs a Basic authorization
 * header. POST .../repositories/{user}/{repo}/refs/branches {"name":...} creates a branch, GET lists
 * them; POST .../pullrequests {"title":...,"source":{"branch":{"name":...}},"destination":{...}}
 * opens a pull request authored by the caller, GET .../pullrequests[?state=OPEN] lists them, GET
 * .../pullrequests/{id} returns one, POST .../pullrequests/{id}/{approve|decline|merge} acts on it.
 * Run: java -cp ... standin.BitbucketStandIn PORT
 */
public class BitbucketStandIn extends StandInServer {

	private static final Pattern REPO = Pattern.compile("/2\\.0/repositories/([^/]+/[^/]+)/(refs/branches|pullrequests)(?:/(\\d+)(?:/(\\w+))?)?/?");

	private final Map<String, List<JSONObject>> branches = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<JSONObject>> pullRequests = new HashMap<String, List<JSONObject>>();

	public static void main(String[] args) throws IOException {
		new BitbucketStandIn().start(Integer.parseInt(args[0]));
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		String user = basicUser(exchange);
		if (user == null) {
			reply(exchange, 401, "");
			return;
		}
		Matcher matcher = REPO.matcher(exchange.getRequestURI().getPath());
		if (!matcher.matches()) {
			reply(exchange, 404, "{\"type\":\"error\",\"error\":{\"message\":\"Resource not found\"}}");
			return;
		}
		String method = exchange.getRequestMethod();
		String repo = matcher.group(1);
		if ("refs/branches".equals(matcher.group(2))) {
			List<JSONObject> list = branches.computeIfAbsent(repo, k -> new ArrayList<JSONObject>());
			if ("POST".equals(method)) {
				JSONObject branch = new JSONObject().put("name", new JSONObject(body).getString("name")).put("type", "branch");
				list.add(branch);
				reply(exchange, 201, branch.toString());
			} else {
				reply(exchange, 200, page(list, null));
			}
			return;
		}
		List<JSONObject> list = pullRequests.computeIfAbsent(repo, k -> new ArrayList<JSONObject>());
		if (matcher.group(3) == null) {
			if ("POST".equals(method)) {
				JSONObject request = new JSONObject(body);
				JSONObject pullRequest = new JSONObject().put("id", list.size() + 1).put("title", request.getString("title"))
						.put("state", "OPEN").put("author", new JSONObject().put("username", user))
						.put("source", request.getJSONObject("source")).put("destination", request.getJSONObject("destination"));
				list.add(pullRequest);
				reply(exchange, 201, pullRequest.toString());
			} else {
				reply(exchange, 200, page(list, query(exchange).get("state")));
			}
			return;
		}
		int id = Integer.parseInt(matcher.group(3));
		if (id < 1 || id > list.size()) {
			reply(exchange, 404, "{\"type\":\"error\",\"error\":{\"message\":\"Pull request not found\"}}");
			return;
		}
		JSONObject pullRequest = list.get(id - 1);
		String action = matcher.group(4);
		if ("POST".equals(method) && "decline".equals(action)) {
			pullRequest.put("state", "DECLINED");
		} else if ("POST".equals(method) && "merge".equals(action)) {
			pullRequest.put("state", "MERGED");
		} else if ("POST".equals(method) && "approve".equals(action)) {
			pullRequest.append("participants", new JSONObject().put("user", new JSONObject().put("username", user)).put("approved", true));
		} else if (action != null) {
			reply(exchange, 404, "");
			return;
		}
		reply(exchange, 200, pullRequest.toString());
	}

	private static String page(List<JSONObject> items, String state) {
		JSONArray values = new JSONArray();
		for (JSONObject item : items) {
			if (state == null || state.equals(item.optString("state"))) {
				values.put(item);
			}
		}
		return new JSONObject().put("values", values).put("size", values.length()).toString();
	}
}
