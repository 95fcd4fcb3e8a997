// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.exception;

public class InvalidAttributeNameException extends ConfigServiceException {

	private final String[] attributePath;

	public InvalidAttributeNameException(String message, String... attributePath) {
		super(message);
		this.attributePath = attributePath;
	}

	public String[] getAttributePath() {
		return attributePath;
	}
}
