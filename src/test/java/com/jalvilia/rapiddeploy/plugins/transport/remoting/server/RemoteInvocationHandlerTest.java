package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jboss.remoting.callback.InvokerCallbackHandler;
import org.junit.Test;

public class RemoteInvocationHandlerTest {

	private final List<String> callbacks = new ArrayList<String>();

	private final InvokerCallbackHandler client = callback -> callbacks.add(String.valueOf(callback.getCallbackObject()));

	@Test
	public void commandWithADefinitionRunsTheOrchestration() {
		List<String> runs = new ArrayList<String>();
		RemoteInvocationHandler handler = new RemoteInvocationHandler(client, new String[] { "definition=job.xml", "log4j=log4j.properties", "name=job" });
		handler.setBatch(new JobRunner() {
			@Override
			public int main(String[] args) {
				runs.add(String.join(" ", args));
				return 0;
			}
		});
		handler.start();
		assertEquals("[definition=job.xml log4j=log4j.properties name=job]", runs.toString());
		assertEquals(" Completed RapidDeploy Deployment Request", callbacks.get(callbacks.size() - 1));
	}

	@Test
	public void otherCommandRunsAsAProgramAndItsOutputComesBack() {
		new RemoteInvocationHandler(client, new String[] { "echo", "from-the-agent" }).start();
		assertTrue(String.join("", callbacks).contains("from-the-agent"));
		assertEquals(" Completed RapidDeploy Deployment Request", callbacks.get(callbacks.size() - 1));
	}

	@Test
	public void failingCommandSendsItsOutputAndReasonThenTheFailedLine() {
		new RemoteInvocationHandler(client, new String[] { "ls", "/no-such-folder-25" }).start();
		String sent = String.join("", callbacks);
		assertTrue(sent, sent.contains("/no-such-folder-25") && sent.contains("returned exit code"));
		assertEquals(" Failed RapidDeploy Deployment Request Code: 200", callbacks.get(callbacks.size() - 1));
	}
}
