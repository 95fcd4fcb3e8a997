package com.jalvilia.rapiddeploy.exceptions;

public class UniqueNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public UniqueNameException(String message) {
		super(message);
	}
}
