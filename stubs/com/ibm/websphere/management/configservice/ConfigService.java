// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

public interface ConfigService {

	default ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default ObjectName[] resolve(Session session, ObjectName scope, String containmentPath) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default Object getAttribute(Session session, ObjectName object, String attrName) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default Object getAttribute(Session session, ObjectName object, String attrName, boolean flag) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default AttributeList getAttributes(Session session, ObjectName object, String[] attrNames, boolean flag) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default void setAttributes(Session session, ObjectName object, AttributeList attrList) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default ObjectName createConfigData(Session session, ObjectName parent, String attrName, String type, AttributeList attrList) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default ObjectName createConfigDataByTemplate(Session session, ObjectName parent, String attrName, AttributeList attrList, ObjectName template) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default ObjectName[] queryTemplates(Session session, String type) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default ObjectName[] getRelationship(Session session, ObjectName object, String relName) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default AttributeList getRelationships(Session session, ObjectName object, String[] relNames) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default AttributeList getAttributesMetaInfo(String type) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default AttributeList getRelationshipsMetaInfo(String type) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default String[] getUnsavedChanges(Session session) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default void save(Session session, boolean flag) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	default void discard(Session session) throws ConfigServiceException, ConnectorException {
		throw new ConnectorException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}
}
