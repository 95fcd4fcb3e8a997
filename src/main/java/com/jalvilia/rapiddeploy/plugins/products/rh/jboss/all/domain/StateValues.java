package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;

/**
 * What the steps of a CLI helper share: the server and, for a user, its realm and roles.
 */
public class StateValues {

	private final ServerInfo serverInfo;
	private String realm;
	private String roles;

	public StateValues(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}
}
