// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.application.client;

import com.ibm.websphere.management.exception.AdminException;

public class AppDeploymentException extends AdminException {

	public AppDeploymentException(String message) {
		super(message);
	}
}
