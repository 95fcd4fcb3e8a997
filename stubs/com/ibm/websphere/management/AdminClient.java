// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

public interface AdminClient {

	String CONNECTOR_TYPE_SOAP = "SOAP";
	String CONNECTOR_HOST = "host";
	String CONNECTOR_PORT = "port";
	String USERNAME = "username";
	String PASSWORD = "password";

	ObjectName getServerMBean() throws ConnectorException;

	Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws ConnectorException;

	Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws ConnectorException;

	Object getAttribute(ObjectName name, String attribute) throws ConnectorException;

	void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, ConnectorException;

	void removeNotificationListener(ObjectName name, NotificationListener listener)
			throws InstanceNotFoundException, ListenerNotFoundException, ConnectorException;
}
