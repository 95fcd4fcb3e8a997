// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

	public AdminException(String message) {
		super(message);
	}

	public AdminException(Throwable cause) {
		super(cause);
	}
}
