package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Azure (Entra ID token service and Azure Resource Manager), for tries. The Azure
 * SDK reaches it as its HTTPS proxy (HTTPS_PROXY=http://127.0.0.1:PORT): each CONNECT tunnel is
 * answered with TLS under the certificate of the key store given (its names: management.azure.com,
 * login.microsoftonline.com; the client JVM trusts it through javax.net.ssl.trustStore), and the
 * requests are served from memory:
 * - token service: instance discovery, OpenID configuration, client-credential tokens;
 * - ARM: PUT of any resource stores it (state Succeeded, ids for named child items; a VM gets a
 *   vmId and a managed OS disk and is running), GET
 *   returns it or lists the resources one level below a collection path (at subscription scope
 *   across the resource groups; image catalog lists as bare arrays), DELETE removes it with what
 *   lies below, POST start/restart/powerOff/deallocate sets the power state of a VM, GET
 *   instanceView reports it, POST listKeys answers two keys for a storage account.
 * Resources are seeded with PUT (e.g. curl through the proxy).
 * Run: java -cp ... standin.AzureStandIn PORT KEYSTORE.p12 PASSWORD
 */
public class AzureStandIn extends StandInServer {

	private final Map<String, JSONObject> resources = new TreeMap<String, JSONObject>();

	public static void main(String[] args) throws Exception {
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, java.net.InetAddress.getLoopbackAddress());
		AzureStandIn arm = new AzureStandIn();
		arm.start(0);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, args[2].toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, args[2].toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, tls, arm.getPort())).start();
		}
	}

	/** Answers a CONNECT, ends TLS here and passes the plain requests to the ARM server. */
	private static void tunnel(Socket client, SSLContext tls, int armPort) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				head.append((char) c);
			}
			String target = head.toString().split(" ")[1];
			if (!head.toString().startsWith("CONNECT ")) {
				socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, target.split(":")[0], 443, false);
			secure.setUseClientMode(false);
			try (Socket arm = new Socket(java.net.InetAddress.getLoopbackAddress(), armPort)) {
				Thread back = new Thread(() -> pump(arm, secure));
				back.start();
				pump(secure, arm);
				back.join();
			}
		} catch (Exception e) {
			System.out.println("AzureStandIn: tunnel closed: " + e);
		}
	}

	private static void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed the connection
		}
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String body) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		if (host != null && host.startsWith("login.")) {
			token(exchange, path, host.split(":")[0]);
			return;
		}
		String key = path.toLowerCase().replaceAll("/+$", "");
		String method = exchange.getRequestMethod();
		if ("PUT".equals(method)) {
			JSONObject resource = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			boolean created = !resources.containsKey(key);
			resource.put("id", path);
			resource.put("name", path.substring(path.lastIndexOf('/') + 1));
			resource.put("type", type(path));
			JSONObject properties = resource.optJSONObject("properties") == null ? new JSONObject() : resource.getJSONObject("properties");
			properties.put("provisioningState", "Succeeded");
			for (String name : properties.keySet()) {
				JSONArray children = properties.optJSONArray(name);
				for (int i = 0; children != null && i < children.length(); i++) {
					JSONObject child = children.optJSONObject(i);
					if (child != null && child.has("name") && !child.has("id")) {
						child.put("id", path + "/" + name + "/" + child.getString("name"));
					}
				}
			}
			if (key.contains("/microsoft.compute/virtualmachines/")) {
				properties.put("vmId", created ? UUID.randomUUID().toString() : resources.get(key).getJSONObject("properties").getString("vmId"));
				resource.put("powerState", created ? "running" : resources.get(key).optString("powerState", "running"));
				attachOsDisk(resource, properties, path);
			}
			resource.put("properties", properties);
			resources.put(key, resource);
			reply(exchange, created ? 201 : 200, visible(resource).toString());
		} else if ("DELETE".equals(method)) {
			resources.keySet().removeIf(id -> id.equals(key) || id.startsWith(key + "/"));
			reply(exchange, 200, "");
		} else if ("POST".equals(method) && key.matches(".*/virtualmachines/[^/]+/(start|restart|poweroff|deallocate)")) {
			JSONObject vm = resources.get(key.substring(0, key.lastIndexOf('/')));
			if (vm == null) {
				reply(exchange, 404, notFound(path));
				return;
			}
			String action = key.substring(key.lastIndexOf('/') + 1);
			vm.put("powerState", action.equals("poweroff") ? "stopped" : action.equals("deallocate") ? "deallocated" : "running");
			reply(exchange, 200, "");
		} else if ("POST".equals(method) && key.matches(".*/storageaccounts/[^/]+/listkeys")) {
			JSONArray keys = new JSONArray();
			for (String name : new String[] { "key1", "key2" }) {
				keys.put(new JSONObject().put("keyName", name).put("permissions", "FULL")
						.put("value", java.util.Base64.getEncoder().encodeToString((key + name).getBytes(StandardCharsets.UTF_8))));
			}
			reply(exchange, 200, new JSONObject().put("keys", keys).toString());
		} else if ("GET".equals(method) && key.endsWith("/instanceview") && resources.containsKey(key.substring(0, key.lastIndexOf('/')))) {
			reply(exchange, 200, instanceView(resources.get(key.substring(0, key.lastIndexOf('/'))).getString("powerState")).toString());
		} else if ("GET".equals(method) && resources.containsKey(key)) {
			reply(exchange, 200, visible(resources.get(key)).toString());
		} else if ("GET".equals(method)) {
			JSONArray values = new JSONArray();
			String below = "(" + key.replace(".", "\\.") + "|" + key.replace(".", "\\.").replaceFirst("^(/subscriptions/[^/]+)(?=/providers/)", "$1/resourcegroups/[^/]+") + ")/[^/]+";
			for (Map.Entry<String, JSONObject> resource : resources.entrySet()) {
				if (resource.getKey().matches(below)) {
					values.put(visible(resource.getValue()));
				}
			}
			boolean catalog = key.matches(".*/locations/[^/]+/publishers(/.*/(offers|skus|versions))?");
			reply(exchange, 200, catalog ? values.toString() : new JSONObject().put("value", values).toString());
		} else {
			reply(exchange, 404, notFound(path));
		}
	}

	/** Gives the OS disk of a new VM its managed disk, as the platform creates it. */
	private void attachOsDisk(JSONObject vm, JSONObject properties, String path) {
		JSONObject osDisk = properties.has("storageProfile") ? properties.getJSONObject("storageProfile").optJSONObject("osDisk") : null;
		if (osDisk == null || osDisk.has("name")) {
			return;
		}
		String name = vm.getString("name") + "_OsDisk_1";
		String id = path.substring(0, path.indexOf("/providers/")) + "/providers/Microsoft.Compute/disks/" + name;
		osDisk.put("name", name);
		if (!osDisk.has("managedDisk")) {
			osDisk.put("managedDisk", new JSONObject());
		}
		osDisk.getJSONObject("managedDisk").put("id", id);
		resources.put(id.toLowerCase(), new JSONObject().put("id", id).put("name", name).put("type", "Microsoft.Compute/disks")
				.put("location", vm.optString("location")).put("properties", new JSONObject().put("provisioningState", "Succeeded")));
	}

	/** The resource as ARM shows it; a VM with its instance view (the $expand=instanceView form). */
	private static JSONObject visible(JSONObject resource) {
		JSONObject copy = new JSONObject(resource.toString());
		Object power = copy.remove("powerState");
		if (power != null) {
			copy.getJSONObject("properties").put("instanceView", instanceView((String) power));
		}
		return copy;
	}

	private static JSONObject instanceView(String power) {
		return new JSONObject().put("statuses", new JSONArray().put(new JSONObject().put("code", "ProvisioningState/succeeded"))
				.put(new JSONObject().put("code", "PowerState/" + power)));
	}

	private static String notFound(String path) {
		return new JSONObject().put("error", new JSONObject().put("code", "ResourceNotFound")
				.put("message", "The resource '" + path + "' was not found.")).toString();
	}

	/** The resource type of an ARM path: the provider namespace and the type segments after it. */
	private static String type(String path) {
		String[] segments = path.split("/");
		for (int i = 0; i < segments.length; i++) {
			if ("providers".equalsIgnoreCase(segments[i]) && i + 1 < segments.length) {
				StringBuilder type = new StringBuilder(segments[i + 1]);
				for (int j = i + 2; j < segments.length - 1; j += 2) {
					type.append('/').append(segments[j]);
				}
				return type.toString();
			}
		}
		return "Microsoft.Resources/resourceGroups";
	}

	private static void token(HttpExchange exchange, String path, String host) throws IOException {
		String tenant = path.split("/").length > 1 ? path.split("/")[1] : "common";
		String base = "https://" + host + "/" + tenant;
		if (path.endsWith("/discovery/instance")) {
			reply(exchange, 200, new JSONObject().put("tenant_discovery_endpoint", base + "/v2.0/.well-known/openid-configuration")
					.put("api-version", "1.1").put("metadata", new JSONArray().put(new JSONObject().put("preferred_network", host)
							.put("preferred_cache", host).put("aliases", new JSONArray().put(host)))).toString());
		} else if (path.endsWith("/.well-known/openid-configuration")) {
			reply(exchange, 200, new JSONObject().put("token_endpoint", base + "/oauth2/v2.0/token")
					.put("authorization_endpoint", base + "/oauth2/v2.0/authorize").put("issuer", base + "/v2.0")
					.put("device_authorization_endpoint", base + "/oauth2/v2.0/devicecode").toString());
		} else if (path.endsWith("/oauth2/v2.0/token")) {
			reply(exchange, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3599).put("ext_expires_in", 3599)
					.put("access_token", UUID.randomUUID().toString()).toString());
		} else {
			reply(exchange, 404, "");
		}
	}
}
