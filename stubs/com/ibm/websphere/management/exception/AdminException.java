// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

	public AdminException(String message) {
		super(message);
	}

	public AdminException(Throwable cause) {
		super(cause);
	}
}
