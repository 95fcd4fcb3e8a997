package com.jalvilia.rapiddeploy.domain.transport;

import java.io.Serializable;

/**
 * The login a transport uses on a target: a user with a password, or with a key file and its
 * passphrase.
 */
public class TransportCredentials implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String userName;
	private String password;
	private final String keyFilePath;
	private String keyFilePassPhrase;

	public TransportCredentials(String userName, String password, String keyFilePath, String keyFilePassPhrase) {
		this.userName = userName;
		this.password = password;
		this.keyFilePath = keyFilePath;
		this.keyFilePassPhrase = keyFilePassPhrase;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getKeyFilePath() {
		return keyFilePath;
	}

	public String getKeyFilePassPhrase() {
		return keyFilePassPhrase;
	}

	public void setKeyFilePassPhrase(String keyFilePassPhrase) {
		this.keyFilePassPhrase = keyFilePassPhrase;
	}
}
