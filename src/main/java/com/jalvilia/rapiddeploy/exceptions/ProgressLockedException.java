package com.jalvilia.rapiddeploy.exceptions;

public class ProgressLockedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProgressLockedException(String message) {
		super(message);
	}
}
