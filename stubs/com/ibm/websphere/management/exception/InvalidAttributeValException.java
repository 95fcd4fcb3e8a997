// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.exception;

public abstract class InvalidAttributeValException extends ConfigServiceException {

	protected InvalidAttributeValException(String message) {
		super(message);
	}

	public abstract String[] getAttributePath();
}
