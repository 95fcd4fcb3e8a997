// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.exception;

public class ConfigServiceException extends AdminException {

	public ConfigServiceException(String message) {
		super(message);
	}
}
