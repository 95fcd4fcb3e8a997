// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.exception;

public class ConfigServiceException extends AdminException {

	public ConfigServiceException(String message) {
		super(message);
	}
}
