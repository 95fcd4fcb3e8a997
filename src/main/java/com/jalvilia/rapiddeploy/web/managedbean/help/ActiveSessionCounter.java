package com.jalvilia.rapiddeploy.web.managedbean.help;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the open HTTP sessions of the web application (a listener of web.xml).
 */
public class ActiveSessionCounter implements HttpSessionListener {

	private static final AtomicInteger activeSessions = new AtomicInteger();

	public static int getActiveSessions() {
		return activeSessions.get();
	}

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		activeSessions.incrementAndGet();
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		activeSessions.decrementAndGet();
	}
}
