package com.jalvilia.rapiddeploy.domain.security;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Request body of the REST password change: the user's current and new password.
 */
@XmlRootElement(name = "passwordChange")
@XmlAccessorType(XmlAccessType.FIELD)
public class PasswordChange implements Serializable {
	private static final long serialVersionUID = 1L;

	private String oldPassword;
	private String newPassword;

	public String getOldPassword() {
		return oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}
}
