package com.jalvilia.rapiddeploy.exceptions;

public class RapidDeployException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RapidDeployException() {
		super();
	}

	public RapidDeployException(String message) {
		super(message);
	}

	public RapidDeployException(Throwable cause) {
		super(cause);
	}

	public RapidDeployException(String message, Throwable cause) {
		super(message, cause);
	}
}
