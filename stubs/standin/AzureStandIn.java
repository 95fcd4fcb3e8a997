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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
 *   vmId and a managed OS disk (sku, size, the Hyper-V generation of its image) and is running; a
 *   storage account its blob endpoint), GET returns it (404 when missing) or lists the resources
 *   one level below a collection path (at subscription scope
 *   across the resource groups; image catalog lists as bare arrays), DELETE removes it with what
 *   lies below, POST start/restart/powerOff/deallocate sets the power state of a VM, GET
 *   instanceView reports it, POST listKeys answers two keys for a storage account, POST
 *   beginGetAccess gives a disk a SAS address (endGetAccess takes it back);
 * - blob service (ACCOUNT.blob.core.windows.net): containers are created with PUT; a PUT with
 *   x-ms-copy-source of a disk's SAS address copies that disk into a page blob (at once), HEAD
 *   answers the blob's properties (copy source, status, length), DELETE removes it, PUT
 *   comp=metadata sets its metadata. The shared-key signature is not checked.
 * Resources are seeded with PUT (e.g. curl through the proxy).
 * Run: java -cp ... standin.AzureStandIn PORT KEYSTORE.p12 PASSWORD
 */
public class AzureStandIn extends StandInServer {

	private final Map<String, JSONObject> resources = new TreeMap<String, JSONObject>();

	/** The access SAS addresses of disks given by beginGetAccess, to the disk's key. */
	private final Map<String, String> grants = new HashMap<String, String>();

	private final Set<String> containers = new HashSet<String>();

	private final Map<String, JSONObject> blobs = new HashMap<String, JSONObject>();

	public static void main(String[] args) throws Exception {
		serve(args, new AzureStandIn());
	}

	/** Starts the server and answers as the HTTPS proxy on PORT with the key store given (args: PORT KEYSTORE PASSWORD). */
	protected static void serve(String[] args, AzureStandIn arm) throws Exception {
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, java.net.InetAddress.getLoopbackAddress());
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
		if (host != null && host.split(":")[0].endsWith(".blob.core.windows.net")) {
			blob(exchange, host.substring(0, host.indexOf('.')), path);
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
			if (key.matches(".*/microsoft\\.storage/storageaccounts/[^/]+") && !properties.has("primaryEndpoints")) {
				properties.put("primaryEndpoints", new JSONObject().put("blob", "https://" + resource.getString("name") + ".blob.core.windows.net/"));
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
		} else if ("POST".equals(method) && key.matches(".*/disks/[^/]+/(begingetaccess|endgetaccess)")) {
			String disk = key.substring(0, key.lastIndexOf('/'));
			if (!resources.containsKey(disk)) {
				reply(exchange, 404, notFound(path));
				return;
			}
			grants.values().removeIf(disk::equals);
			if (key.endsWith("/begingetaccess")) {
				String sas = "https://md-" + UUID.randomUUID().toString().replace("-", "") + ".blob.core.windows.net/"
						+ resources.get(disk).getString("name") + "/abcd?sv=2018-03-28&sr=b&si=" + UUID.randomUUID()
						+ "&sig=" + UUID.randomUUID().toString().replace("-", "");
				grants.put(sas, disk);
				reply(exchange, 200, new JSONObject().put("accessSAS", sas).toString());
			} else {
				reply(exchange, 200, "");
			}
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
		} else if ("GET".equals(method) && key.split("/").length % 2 == 0) {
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
		JSONObject image = properties.getJSONObject("storageProfile").optJSONObject("imageReference");
		image = image == null ? null : resources.get(image.optString("id").toLowerCase());
		String generation = image == null ? "V1" : image.getJSONObject("properties").optString("hyperVGeneration", "V1");
		resources.put(id.toLowerCase(), new JSONObject().put("id", id).put("name", name).put("type", "Microsoft.Compute/disks")
				.put("location", vm.optString("location"))
				.put("sku", new JSONObject().put("name", osDisk.getJSONObject("managedDisk").optString("storageAccountType", "Standard_LRS")))
				.put("properties", new JSONObject().put("provisioningState", "Succeeded").put("osType", osDisk.optString("osType"))
						.put("diskSizeGB", osDisk.optInt("diskSizeGB", 30)).put("hyperVGeneration", generation)));
	}

	/** The blob service of a storage account: containers, and blobs copied from the access SAS of a disk. */
	private void blob(HttpExchange exchange, String account, String path) throws IOException {
		String method = exchange.getRequestMethod();
		String name = account + path;
		Map<String, String> query = query(exchange);
		if ("container".equals(query.get("restype"))) {
			if (containers.add(name)) {
				reply(exchange, 201, "");
			} else {
				blobError(exchange, 409, "ContainerAlreadyExists");
			}
			return;
		}
		if (!containers.contains(name.substring(0, name.lastIndexOf('/')))) {
			blobError(exchange, 404, "ContainerNotFound");
			return;
		}
		JSONObject blob = blobs.get(name);
		String source = exchange.getRequestHeaders().getFirst("x-ms-copy-source");
		if ("PUT".equals(method) && source != null) {
			JSONObject disk = grants.containsKey(source) ? resources.get(grants.get(source)) : null;
			if (disk == null) {
				blobError(exchange, 404, "CannotVerifyCopySource");
				return;
			}
			long length = disk.getJSONObject("properties").getLong("diskSizeGB") << 30;
			blob = new JSONObject().put("x-ms-copy-id", UUID.randomUUID().toString()).put("x-ms-copy-status", "success")
					.put("x-ms-copy-source", source).put("x-ms-copy-progress", length + "/" + length).put("x-ms-blob-type", "PageBlob")
					.put("Content-Length", String.valueOf(length)).put("ETag", "\"" + UUID.randomUUID() + "\"")
					.put("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
			blob.put("x-ms-copy-completion-time", blob.getString("Last-Modified"));
			blobs.put(name, blob);
			for (String header : new String[] { "x-ms-copy-id", "x-ms-copy-status", "ETag", "Last-Modified" }) {
				exchange.getResponseHeaders().set(header, blob.getString(header));
			}
			reply(exchange, 202, "");
		} else if (blob == null) {
			blobError(exchange, 404, "BlobNotFound");
		} else if ("PUT".equals(method) && "metadata".equals(query.get("comp"))) {
			blob.keySet().removeIf(header -> header.startsWith("x-ms-meta-"));
			for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
				if (header.getKey().toLowerCase().startsWith("x-ms-meta-")) {
					blob.put(header.getKey().toLowerCase(), header.getValue().get(0));
				}
			}
			reply(exchange, 200, "");
		} else if ("DELETE".equals(method)) {
			blobs.remove(name);
			reply(exchange, 202, "");
		} else {
			for (String header : blob.keySet()) {
				exchange.getResponseHeaders().set(header, blob.getString(header));
			}
			reply(exchange, 200, "");
		}
	}

	private static void blobError(HttpExchange exchange, int status, String code) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>")
				.getBytes(StandardCharsets.UTF_8);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.getResponseHeaders().set("x-ms-error-code", code);
		exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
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
