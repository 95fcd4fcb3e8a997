package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks.StopAwsInstanceTask;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

public class AwsTasksTest {

	private HttpServer ec2;
	private final List<String> requests = new ArrayList<String>();

	@After
	public void stop() {
		System.clearProperty("aws.endpointUrl");
		if (ec2 != null) {
			ec2.stop(0);
		}
	}

	/** An EC2 endpoint on 127.0.0.1 that records the requests and answers StopInstances. */
	private void startEc2() throws Exception {
		ec2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ec2.createContext("/", exchange -> {
			String request = URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			requests.add(request);
			String id = request.replaceAll(".*InstanceId\\.1=([^&]*).*", "$1");
			byte[] answer = ("<StopInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>1</requestId>"
					+ "<instancesSet><item><instanceId>" + id + "</instanceId><currentState><code>64</code><name>stopping</name></currentState>"
					+ "<previousState><code>16</code><name>running</name></previousState></item></instancesSet></StopInstancesResponse>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		ec2.start();
		System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + ec2.getAddress().getPort());
	}

	private static StopAwsInstanceTask stopTask(String secretKey, String instanceId) {
		StopAwsInstanceTask task = new StopAwsInstanceTask();
		task.putTaskParamAsString("awsAccessKey", "AKID");
		task.putTaskParamAsString("awsSecretKey", secretKey);
		task.putTaskParamAsString("awsRegion", "EU (Ireland)");
		task.putTaskParamAsString("instanceId", instanceId);
		return task;
	}

	@Test
	public void stopsTheInstanceOfADisplayNameThroughTheEndpointSetting() throws Throwable {
		startEc2();
		Map<String, Object> jobParams = new HashMap<String, Object>();
		StopAwsInstanceTask task = stopTask("secret", "i-0abc [web]");
		task.initTask(jobParams);
		task.runTask(jobParams);

		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("Action=StopInstances&") && requests.get(0).contains("InstanceId.1=i-0abc"));
	}

	@Test
	public void aMissingSecretKeyIsAnsweredBeforeAnyCall() throws Throwable {
		Map<String, Object> jobParams = new HashMap<String, Object>();
		StopAwsInstanceTask task = stopTask("", "i-0abc");
		task.initTask(jobParams);
		try {
			task.runTask(jobParams);
			fail("stopped without a secret key");
		} catch (CloudProviderException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Unable to initialise the AWS EC2 client, missing the Secret Key."));
		}
	}

	@Test
	public void securityGroupsAreSelectedByTheirWholeNames() throws Exception {
		ec2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ec2.createContext("/", exchange -> {
			StringBuilder groups = new StringBuilder();
			for (String name : new String[] { "web", "webadmin", "db" }) {
				groups.append("<item><groupId>sg-" + name + "</groupId><groupName>" + name + "</groupName></item>");
			}
			byte[] answer = ("<DescribeSecurityGroupsResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>1</requestId>"
					+ "<securityGroupInfo>" + groups + "</securityGroupInfo></DescribeSecurityGroupsResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		ec2.start();
		System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + ec2.getAddress().getPort());

		assertEquals(List.of("sg-webadmin", "sg-db"), AWSUtils.listSecurityGroupIdsByNames("AKID", "secret", "EU (Ireland)", "", "WebAdmin, DB"));
	}

	@Test
	public void numberedInstancesOfOneNameAreListedAsOneCluster() {
		Map<String, String> instances = new LinkedHashMap<String, String>();
		instances.put("web-1", "i-1");
		instances.put("db", "i-3");
		instances.put("web-a", "i-4");
		List<String> names = AWSUtils.listInstancesDisplayNames(instances);
		instances.put("web-2", "i-2");
		List<String> withCluster = AWSUtils.listInstancesDisplayNames(instances);

		assertTrue(names.toString(), names.contains("i-1 [web]") && names.contains("i-3 [db]") && names.contains("i-4 [web-a]"));
		assertTrue(withCluster.toString(), withCluster.contains("i-1;i-2 [web]") || withCluster.contains("i-2;i-1 [web]"));
		assertEquals("i-1;i-2", AWSUtils.getIdFromDisplayName("i-1;i-2 [web]"));
		assertEquals("subnet-0ab", AWSUtils.extractSubnetIdFromSubnetLabel("subnet-0ab [eu-west-1a] [vpc-12]"));
		assertEquals("vpc-12", AWSUtils.extractVpcIdFromSubnetLabel("subnet-0ab [eu-west-1a] [vpc-12]"));
		assertEquals("eu-west-1", AWSUtils.getRegionIdByName("EU (Ireland) Region"));
	}
}
