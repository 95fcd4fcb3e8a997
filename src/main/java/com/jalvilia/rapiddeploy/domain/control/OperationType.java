package com.jalvilia.rapiddeploy.domain.control;

/**
 * The kind of operation requested: a JMX operation invoked on a managed bean, or a plugin upload or download.
 */
public enum OperationType {
	invoke, upload, download
}
