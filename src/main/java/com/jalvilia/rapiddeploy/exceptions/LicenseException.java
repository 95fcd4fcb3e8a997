package com.jalvilia.rapiddeploy.exceptions;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Integer code;

	public LicenseException(Integer code) {
		super("License error " + code);
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
