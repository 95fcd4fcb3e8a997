package com.jalvilia.rapiddeploy.exceptions;

public class XMLToObjectException extends RapidDeployBusinessException {

	private static final long serialVersionUID = 1L;

	public XMLToObjectException(String message) {
		super(message);
	}

	public XMLToObjectException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
