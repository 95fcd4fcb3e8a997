// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.exception;

public class InvalidConfigDataTypeException extends ConfigServiceException {

	private final String type;

	public InvalidConfigDataTypeException(String message, String type) {
		super(message);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
