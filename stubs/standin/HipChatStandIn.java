package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the HipChat REST API v2 (rooms and room notifications), for tries and tests. Every
 * call needs a Bearer token. The rooms are the names given on start; GET /v2/room lists them, GET
 * /v2/room/{id or name} returns one with the notifications it has received, POST
 * /v2/room/{id or name}/notification {"message":...,"color":...,"notify":...} adds one (204).
 * Run: java -cp ... standin.HipChatStandIn PORT ROOM...
 */
public class HipChatStandIn extends StandInServer {

	private static final Pattern ROOM = Pattern.compile("/v2/room/([^/]+)(/notification)?");

	private final Map<String, JSONObject> rooms = new LinkedHashMap<String, JSONObject>();

	public HipChatStandIn(String... names) {
		for (String name : names) {
			rooms.put(name, new JSONObject().put("id", rooms.size() + 1).put("name", name).put("topic", name)
					.put("notifications", new JSONArray()));
		}
	}

	public static void main(String[] args) throws IOException {
		String[] names = new String[args.length - 1];
		System.arraycopy(args, 1, names, 0, names.length);
		new HipChatStandIn(names).start(Integer.parseInt(args[0]));
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
			reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Authenticated requests only.\"}}");
			return;
		}
		String path = exchange.getRequestURI().getRawPath();
		Matcher matcher = ROOM.matcher(path);
		JSONObject room = matcher.matches() ? find(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8)) : null;
		if ("/v2/room".equals(path)) {
			JSONArray items = new JSONArray();
			for (JSONObject each : rooms.values()) {
				items.put(new JSONObject().put("id", each.get("id")).put("name", each.get("name")));
			}
			reply(exchange, 200, new JSONObject().put("items", items).toString());
		} else if (room == null) {
			reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Room not found\"}}");
		} else if (matcher.group(2) != null && "POST".equals(exchange.getRequestMethod())) {
			room.getJSONArray("notifications").put(new JSONObject(body));
			System.out.println("HipChatStandIn: " + room.getString("name") + " <- " + body);
			reply(exchange, 204, "");
		} else {
			reply(exchange, 200, room.toString());
		}
	}

	private JSONObject find(String idOrName) {
		for (JSONObject room : rooms.values()) {
			if (room.getString("name").equals(idOrName) || String.valueOf(room.get("id")).equals(idOrName)) {
				return room;
			}
		}
		return null;
	}
}
