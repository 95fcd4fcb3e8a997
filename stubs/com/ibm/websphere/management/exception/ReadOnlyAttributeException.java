// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.exception;

public abstract class ReadOnlyAttributeException extends ConfigServiceException {

	protected ReadOnlyAttributeException(String message) {
		super(message);
	}

	public abstract String[] getAttributePath();
}
