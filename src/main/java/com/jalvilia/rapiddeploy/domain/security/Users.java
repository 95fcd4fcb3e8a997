package com.jalvilia.rapiddeploy.domain.security;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * REST response holding a list of users.
 */
@XmlRootElement(name = "users")
@XmlAccessorType(XmlAccessType.FIELD)
public class Users {

	@XmlElement(name = "user")
	private List<UserDetail> users;

	Users() {
	}

	public Users(List<UserDetail> users) {
		this.users = users;
	}

	public List<UserDetail> getUsers() {
		return users;
	}
}
