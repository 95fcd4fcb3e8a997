package com.jalvilia.rapiddeploy.exceptions;

public class CommandExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandExecutionException(String message) {
		super(message);
	}

	public CommandExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getErrorDescription() {
		return getCause() == null ? getMessage() : getMessage() + ": " + getCause();
	}
}
