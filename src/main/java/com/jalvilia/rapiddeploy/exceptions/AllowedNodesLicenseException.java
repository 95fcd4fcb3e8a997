package com.jalvilia.rapiddeploy.exceptions;

public class AllowedNodesLicenseException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public AllowedNodesLicenseException(Integer code) {
		super(code);
	}
}
