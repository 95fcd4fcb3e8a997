package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.Operation;
import org.jboss.dmr.ModelNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The requests that the server's operations send, to a management client that records them and
 * answers as a running server with the deployments given.
 */
public class JBossServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> requests = new ArrayList<String>();
	private final List<String> deployments = new ArrayList<String>();

	@Test
	public void commandsRunAsOneCompositeInBatchModeAndOneByOneOtherwise() throws Exception {
		JBossServer server = server();
		List<Message> batch = server.executeCommands(true, null, new ArrayList<String>(Arrays.asList(
				"# logging", ":read-attribute(name=running-mode)", "", "/subsystem=logging:read-resource")));
		assertEquals("[composite read-attribute,read-resource]", requests.get(1));
		assertEquals("[JBoss CLI Success: JBoss CLI Commands  successful, :read-attribute(name=running-mode): read-attribute-result, "
				+ "/subsystem=logging:read-resource: read-resource-result]", text(batch));

		requests.clear();
		List<Message> oneByOne = server.executeCommands(false, null, new ArrayList<String>(Arrays.asList(
				":read-attribute(name=running-mode)", ":no-such-operation")));
		assertEquals("[read-attribute, no-such-operation]", requests.subList(1, 3).toString());
		assertEquals("[:read-attribute(name=running-mode): success, :no-such-operation: unknown operation]", text(oneByOne));
		assertTrue(oneByOne.get(1).isError());
	}

	@Test
	public void deploymentsAreAddedReplacedOrRemovedByName() throws Exception {
		JBossServer server = server();
		File war = tmp.newFile("shop.war");
		server.deployApplication(war, false);
		assertEquals("[composite add,deploy+1 file]", requests.get(2));

		deployments.add("shop.war");
		requests.clear();
		server.deployApplication(war, true);
		assertEquals("[full-replace-deployment+1 file]", requests.get(2));

		requests.clear();
		server.undeployApplication("shop.war", false);
		assertEquals("[composite undeploy,remove]", requests.get(2));

		deployments.clear();
		requests.clear();
		server.undeployApplication("shop.war", true);
		assertEquals("[read-attribute, read-children-names]", requests.toString());
		try {
			server.undeployApplication("shop.war", false);
			fail();
		} catch (RapidDeployException e) {
			assertEquals("Deployment 'shop.war' does not exist.", e.getCause().getMessage());
		}
	}

	/** Shutting the domain controller's own host closes the connection, so the other hosts go first. */
	@Test
	public void aDomainShutsItsControllerHostDownLast() throws Exception {
		final List<String> shutdown = new ArrayList<String>();
		final ModelControllerClient client = (ModelControllerClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ModelControllerClient.class }, (proxy, method, args) -> {
					if (shutdown.contains("master")) {
						throw new IOException("Channel closed");
					}
					ModelNode request = args[0] instanceof Operation ? ((Operation) args[0]).getOperation() : (ModelNode) args[0];
					ModelNode answer = new ModelNode();
					answer.get("outcome").set("success");
					if (request.get("operation").asString().equals("read-children-names")) {
						answer.get("result").add("master").add("slave");
					} else if (request.get("operation").asString().equals("read-attribute")) {
						answer.get("result").set("master");
					} else {
						shutdown.add(request.get("address").asPropertyList().get(0).getValue().asString());
					}
					return answer;
				});
		DomainServer server = new DomainServer(null);
		Field field = DomainServer.class.getDeclaredField("client");
		field.setAccessible(true);
		field.set(server, client);
		server.stopServer();
		assertEquals("[slave, master]", shutdown.toString());
	}

	private static String text(List<Message> messages) {
		List<String> text = new ArrayList<String>();
		for (Message message : messages) {
			text.add(message.getSummary() + ": " + message.getDetail());
		}
		return text.toString();
	}

	private JBossServer server() throws Exception {
		final ModelControllerClient client = (ModelControllerClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ModelControllerClient.class }, (proxy, method, args) -> {
					if (!method.getName().equals("execute")) {
						return null;
					}
					ModelNode request = args[0] instanceof Operation ? ((Operation) args[0]).getOperation() : (ModelNode) args[0];
					int files = args[0] instanceof Operation ? ((Operation) args[0]).getInputStreams().size() : 0;
					return answer(request, files);
				});
		ServerInfo info = new ServerInfo(false, null, tmp.getRoot().getPath(), true, "127.0.0.1", "9990", null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null);
		return new StandaloneServer(info) {
			@Override
			protected void init() {
			}

			@Override
			public ModelControllerClient getClient() {
				return client;
			}
		};
	}

	private ModelNode answer(ModelNode request, int files) {
		String operation = request.get("operation").asString();
		ModelNode answer = new ModelNode();
		if (operation.equals("composite")) {
			List<String> steps = new ArrayList<String>();
			int i = 1;
			for (ModelNode step : request.get("steps").asList()) {
				steps.add(step.get("operation").asString());
				answer.get("result", "step-" + i++, "result").set(step.get("operation").asString() + "-result");
			}
			requests.add("[composite " + String.join(",", steps) + (files > 0 ? "+" + files + " file" : "") + "]");
		} else {
			requests.add(files > 0 ? "[" + operation + "+" + files + " file]" : operation);
		}
		if (operation.equals("no-such-operation")) {
			answer.get("outcome").set("failed");
			answer.get("failure-description").set("unknown operation");
			return answer;
		}
		answer.get("outcome").set("success");
		if (operation.equals("read-attribute") && request.get("name").asString().equals("server-state")) {
			answer.get("result").set("running");
		} else if (operation.equals("read-children-names")) {
			answer.get("result").setEmptyList();
			deployments.forEach(name -> answer.get("result").add(name));
		}
		return answer;
	}
}
