package com.jalvilia.rapiddeploy.exceptions;

public class CommandTerminationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandTerminationException(String message) {
		super(message);
	}
}
