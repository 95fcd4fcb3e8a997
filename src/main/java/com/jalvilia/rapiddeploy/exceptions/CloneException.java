package com.jalvilia.rapiddeploy.exceptions;

public class CloneException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloneException(String message) {
		super(message);
	}
}
