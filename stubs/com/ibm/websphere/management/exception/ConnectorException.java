// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.exception;

public class ConnectorException extends AdminException {

	public ConnectorException(String message) {
		super(message);
	}
}
