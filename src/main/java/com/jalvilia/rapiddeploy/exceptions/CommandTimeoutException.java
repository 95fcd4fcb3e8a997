package com.jalvilia.rapiddeploy.exceptions;

public class CommandTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandTimeoutException(String message) {
		super(message);
	}
}
