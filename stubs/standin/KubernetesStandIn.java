package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for a Kubernetes API server (Deployments of apps/v1, Services and Pods of core v1 in a
 * namespace), for tries. POST /apis/apps/v1/namespaces/{ns}/deployments (/api/v1/namespaces/{ns}/services,
 * .../pods) with the object's JSON creates it (409 when its name is taken); GET .../{name} returns it
 * as it was given, its status too (no controller runs here); DELETE .../{name} removes it and answers
 * a Status of success. An unknown one answers 404 with a Status body. No authentication.
 * Run: java -cp ... standin.KubernetesStandIn PORT
 */
public class KubernetesStandIn extends StandInServer {

	private static final Pattern RESOURCE = Pattern.compile("/(api/v1|apis/apps/v1)/namespaces/([^/]+)/(deployments|services|pods)(?:/([^/]+))?");

	private final Map<String, JSONObject> resources = new LinkedHashMap<String, JSONObject>();

	public static void main(String[] args) throws IOException {
		new KubernetesStandIn().start(Integer.parseInt(args[0]));
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		String method = exchange.getRequestMethod();
		Matcher matcher = RESOURCE.matcher(exchange.getRequestURI().getPath());
		if (!matcher.matches() || matcher.group(1).startsWith("apis") != "deployments".equals(matcher.group(3))) {
			reply(exchange, 404, status(404, "NotFound", "the server could not find the requested resource", null, null, null).toString());
			return;
		}
		String group = matcher.group(1).startsWith("apis") ? "apps" : "";
		String plural = matcher.group(3);
		String collection = matcher.group(2) + "/" + plural;
		String name = matcher.group(4);
		if ("POST".equals(method) && name == null) {
			JSONObject resource = new JSONObject(body);
			JSONObject metadata = resource.getJSONObject("metadata");
			name = metadata.getString("name");
			if (resources.containsKey(collection + "/" + name)) {
				reply(exchange, 409, status(409, "AlreadyExists", kindName(group, plural) + " \"" + name + "\" already exists", name, group, plural).toString());
				return;
			}
			metadata.put("namespace", matcher.group(2));
			resources.put(collection + "/" + name, resource);
			reply(exchange, 201, resource.toString());
		} else if (name != null && resources.containsKey(collection + "/" + name) && "GET".equals(method)) {
			reply(exchange, 200, resources.get(collection + "/" + name).toString());
		} else if (name != null && resources.containsKey(collection + "/" + name) && "DELETE".equals(method)) {
			resources.remove(collection + "/" + name);
			reply(exchange, 200, status(200, null, null, name, group, plural).put("status", "Success").toString());
		} else if (name != null) {
			reply(exchange, 404, status(404, "NotFound", kindName(group, plural) + " \"" + name + "\" not found", name, group, plural).toString());
		} else {
			reply(exchange, 405, status(405, "MethodNotAllowed", "the server does not allow this method on the requested resource", null, null, null).toString());
		}
	}

	private static String kindName(String group, String plural) {
		return group.isEmpty() ? plural : plural + "." + group;
	}

	private static JSONObject status(int code, String reason, String message, String name, String group, String plural) {
		JSONObject status = new JSONObject().put("kind", "Status").put("apiVersion", "v1").put("metadata", new JSONObject())
				.put("status", "Failure").put("code", code);
		if (reason != null) {
			status.put("reason", reason).put("message", message);
		}
		if (name != null) {
			status.put("details", new JSONObject().put("name", name).put("group", group).put("kind", plural));
		}
		return status;
	}
}
