package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Microsoft Teams as Microsoft Graph v1.0 serves it (graph.microsoft.com), for tries of
 * the Teams tasks. It is reached as the HTTPS proxy, as AzureStandIn is (whose token service it
 * keeps; its key store also names graph.microsoft.com), and serves from memory:
 * - users: POST /v1.0/users creates one (an id is given), GET lists them or one;
 * - teams: POST /v1.0/teams creates the team, its group of the same id and its General channel,
 *   and answers 202; "@microsoft.graph.teamCreationMode": "migration" leaves the team and its
 *   General channel in migration mode;
 * - channels: POST creates one ("@microsoft.graph.channelCreationMode": "migration" as above);
 * - messages: POST stores one; a message that names its sender ("from") is taken only while the
 *   team and the channel are in migration mode;
 * - completeMigration: POST ends the migration mode of a channel or team (400 when not in it);
 * - members: POST adds the user bound by "user@odata.bind" with its roles (404 for an unknown
 *   user, 400 while the team is in migration mode).
 * GET of a collection lists what lies one level below it, with $filter "property eq 'value'";
 * GET of an item answers it, or 404.
 * Run: java -cp ... standin.TeamsStandIn PORT KEYSTORE.p12 PASSWORD
 */
public class TeamsStandIn extends AzureStandIn {

	private static final Pattern FILTER = Pattern.compile("(\\w+) eq '((?:[^']|'')*)'");

	private static final Pattern BOUND_USER = Pattern.compile(".*/users\\('([^']+)'\\)");

	private final Map<String, JSONObject> items = new TreeMap<String, JSONObject>();

	/** The paths of the teams and channels in migration mode. */
	private final Set<String> migrating = new HashSet<String>();

	public static void main(String[] args) throws Exception {
		serve(args, new TeamsStandIn());
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null || !host.startsWith("graph.")) {
			super.handle(exchange, body);
			return;
		}
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		String method = exchange.getRequestMethod();
		JSONObject given = body.isEmpty() ? new JSONObject() : new JSONObject(body);
		String parent = path.substring(0, path.lastIndexOf('/'));
		if ("POST".equals(method) && path.matches(".*/(microsoft\\.graph\\.)?completeMigration")) {
			if (!migrating.remove(parent)) {
				boolean known = items.containsKey(parent);
				reply(exchange, known ? 400 : 404, error(known ? "BadRequest" : "NotFound", parent + (known ? " is not in migration mode." : " was not found.")));
				return;
			}
			reply(exchange, 204, "");
		} else if ("POST".equals(method) && path.equals("/v1.0/teams")) {
			String id = UUID.randomUUID().toString();
			JSONObject team = plain(given).put("id", id);
			items.put("/v1.0/groups/" + id, new JSONObject().put("id", id).put("displayName", team.optString("displayName"))
					.put("description", team.optString("description")).put("resourceProvisioningOptions", new JSONArray().put("Team")));
			items.put(path + "/" + id, team);
			String channel = path + "/" + id + "/channels/" + channelId();
			items.put(channel, new JSONObject().put("id", channel.substring(channel.lastIndexOf('/') + 1)).put("displayName", "General")
					.put("membershipType", "standard"));
			if ("migration".equals(given.optString("@microsoft.graph.teamCreationMode"))) {
				migrating.add(path + "/" + id);
				migrating.add(channel);
			}
			exchange.getResponseHeaders().set("Location", "/teams('" + id + "')/operations('" + UUID.randomUUID() + "')");
			exchange.getResponseHeaders().set("Content-Location", "/teams('" + id + "')");
			reply(exchange, 202, "");
		} else if ("POST".equals(method)) {
			if (!path.equals("/v1.0/users") && !items.containsKey(parent)) {
				reply(exchange, 404, error("NotFound", parent + " was not found."));
				return;
			}
			String id = path.endsWith("/channels") ? channelId() : path.endsWith("/messages") ? String.valueOf(System.currentTimeMillis())
					: UUID.randomUUID().toString();
			JSONObject item = plain(given).put("id", id);
			if (path.endsWith("/messages") && item.has("from") && !(migrating.contains(parent) && migrating.contains(team(parent)))) {
				reply(exchange, 400, error("BadRequest", "A message with a sender is taken only in migration mode."));
				return;
			}
			if (path.endsWith("/members")) {
				Matcher bound = BOUND_USER.matcher(given.optString("user@odata.bind"));
				JSONObject user = bound.matches() ? items.get("/v1.0/users/" + bound.group(1)) : null;
				if (user == null) {
					reply(exchange, 404, error("NotFound", "User " + given.optString("user@odata.bind") + " was not found."));
					return;
				}
				if (migrating.contains(parent)) {
					reply(exchange, 400, error("BadRequest", parent + " is in migration mode."));
					return;
				}
				item.put("userId", user.getString("id")).put("displayName", user.optString("displayName"))
						.put("@odata.type", given.optString("@odata.type"));
			}
			if ("migration".equals(given.optString("@microsoft.graph.channelCreationMode"))) {
				migrating.add(path + "/" + id);
			}
			items.put(path + "/" + id, item);
			reply(exchange, 201, item.toString());
		} else if ("GET".equals(method) && items.containsKey(path)) {
			reply(exchange, 200, items.get(path).toString());
		} else if ("GET".equals(method) && path.split("/").length % 2 == 1) {
			Matcher filter = FILTER.matcher(query(exchange).getOrDefault("$filter", ""));
			boolean filtered = filter.matches();
			JSONArray values = new JSONArray();
			for (Map.Entry<String, JSONObject> item : items.entrySet()) {
				if (item.getKey().matches(Pattern.quote(path) + "/[^/]+")
						&& (!filtered || filter.group(2).replace("''", "'").equals(item.getValue().optString(filter.group(1))))) {
					values.put(item.getValue());
				}
			}
			reply(exchange, 200, new JSONObject().put("value", values).toString());
		} else {
			reply(exchange, 404, error("NotFound", path + " was not found."));
		}
	}

	/** The team path of a path below it. */
	private static String team(String path) {
		Matcher team = Pattern.compile("/v1\\.0/teams/[^/]+").matcher(path);
		return team.lookingAt() ? team.group() : path;
	}

	private static String channelId() {
		return "19:" + UUID.randomUUID().toString().replace("-", "") + "@thread.tacv2";
	}

	/** The fields given, without the instance annotations and bindings. */
	private static JSONObject plain(JSONObject given) {
		JSONObject item = new JSONObject(given.toString());
		item.keySet().removeIf(name -> name.contains("@"));
		return item;
	}

	private static String error(String code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
	}
}
