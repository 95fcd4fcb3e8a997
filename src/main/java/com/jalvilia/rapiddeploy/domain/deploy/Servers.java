package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * REST response holding a list of servers.
 */
@XmlRootElement(name = "servers")
@XmlAccessorType(XmlAccessType.FIELD)
public class Servers {

	@XmlElement(name = "server")
	private List<Server> servers;

	Servers() {
	}

	public Servers(List<Server> servers) {
		this.servers = servers;
	}

	public List<Server> getServers() {
		return servers;
	}
}
