package com.jalvilia.rapiddeploy.exceptions;

public class RapidDeployBusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	public RapidDeployBusinessException(String message) {
		super(message);
	}
}
