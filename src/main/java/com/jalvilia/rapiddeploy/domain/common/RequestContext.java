package com.jalvilia.rapiddeploy.domain.common;

/**
 * The user the current thread works for; audited entities are stamped with it. Creating a context
 * makes it the current one of the thread.
 */
public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private final String user;

	public RequestContext(String user) {
		this.user = user;
		CURRENT.set(this);
	}

	public static RequestContext getCurrent() {
		return CURRENT.get();
	}

	public String getUser() {
		return user;
	}
}
