package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class K8sTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The fake API echoes every created object and finds nothing on a GET, so each readiness wait
	 * fails at its first check. The first deployment creates only a pod, the second only a service.
	 */
	@Test
	public void aFailedReadinessWaitRemovesThePodOrServiceItCreated() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/", exchange -> {
			byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			requests.add(method + " " + exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			if (!"POST".equals(method)) {
				body = ("{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"code\":" + ("GET".equals(method) ? "404}" : "200}")).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders("POST".equals(method) ? 201 : "GET".equals(method) ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		api.start();
		File kubeconfig = tmp.newFile("kubeconfig");
		FileUtils.write(kubeconfig, "apiVersion: v1\nkind: Config\nclusters:\n- cluster: {server: \"http://127.0.0.1:" + api.getAddress().getPort()
				+ "\"}\n  name: c\ncontexts:\n- context: {cluster: c, user: u}\n  name: c\ncurrent-context: c\nusers:\n- name: u\n  user: {token: t28}\n",
				StandardCharsets.UTF_8);
		File svcYaml = tmp.newFile("svc.yaml");
		FileUtils.write(svcYaml, "apiVersion: v1\nkind: Service\nmetadata:\n  name: shop\n  namespace: default\n", StandardCharsets.UTF_8);
		File podYaml = tmp.newFile("pod.yaml");
		FileUtils.write(podYaml, "apiVersion: v1\nkind: Pod\nmetadata:\n  name: shop-pod\n  namespace: default\n", StandardCharsets.UTF_8);
		K8s k8s = new K8s();
		k8s.init(new Server("web01"));
		Map<String, String> values = new HashMap<String, String>();
		values.put(K8s.PLUGINDATAFIELD_CONFIG_PATH, kubeconfig.getPath());
		values.put(K8s.PLUGINDATAFIELD_NAMESPACE, "default");
		values.put(K8s.PLUGINDATAFIELD_NEW_SVC_YAML_PATH, svcYaml.getPath());
		try {
			for (String podYamlPath : new String[] { podYaml.getPath(), "" }) {
				values.put(K8s.PLUGINDATAFIELD_NEW_POD_YAML_PATH, podYamlPath);
				k8s.getPluginData().setPluginDataValues(values, true);
				k8s.setPluginData(k8s.getPluginData());
				try {
					k8s.createNewInstanceOnDeployment("web01");
					fail("the readiness wait did not fail");
				} catch (CloudProviderException expected) {
				}
			}
		} finally {
			api.stop(0);
		}
		assertTrue(requests.toString(), requests.contains("DELETE /api/v1/namespaces/default/pods/shop-pod"));
		assertTrue(requests.toString(), requests.contains("DELETE /api/v1/namespaces/default/services/shop"));
	}
}
