package com.jalvilia.rapiddeploy.exceptions;

public class ApprovalException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApprovalException(String message) {
		super(message);
	}
}
