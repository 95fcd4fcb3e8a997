package com.jalvilia.rapiddeploy.exceptions;

public class CommandInvocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandInvocationException(String message) {
		super(message);
	}

	public CommandInvocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
