package com.jalvilia.rapiddeploy.exceptions;

public class CloudProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudProviderException() {
		super();
	}

	public CloudProviderException(String message) {
		super(message);
	}

	public CloudProviderException(Throwable cause) {
		super(cause);
	}

	public CloudProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
