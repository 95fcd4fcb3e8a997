package com.jalvilia.rapiddeploy.exceptions;

public class PackageNoFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public PackageNoFoundException(String message) {
		super(message);
	}
}
