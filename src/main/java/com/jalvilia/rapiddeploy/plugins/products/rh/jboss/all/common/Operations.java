package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common;

import org.jboss.dmr.ModelNode;

/**
 * Management operation requests and the reading of their results.
 */
public final class Operations {

	private Operations() {
	}

	/** The operation on the root resource, e.g. "reload". */
	public static ModelNode createOperation(String operation) {
		ModelNode request = new ModelNode();
		request.get("operation").set(operation);
		request.get("address").setEmptyList();
		return request;
	}

	public static ModelNode createReadAttributeOperation(String attribute) {
		ModelNode request = createOperation("read-attribute");
		request.get("name").set(attribute);
		return request;
	}

	public static boolean successful(ModelNode result) {
		return result.hasDefined("outcome") && "success".equals(result.get("outcome").asString());
	}

	/** The failure description, or null when the result has none. */
	public static String getFailureDescription(ModelNode result) {
		return result.hasDefined("failure-description") ? result.get("failure-description").asString() : null;
	}

	/** The result as text, or null when the result has none. */
	public static String readResultAsString(ModelNode result) {
		return result.hasDefined("result") ? result.get("result").asString() : null;
	}
}
