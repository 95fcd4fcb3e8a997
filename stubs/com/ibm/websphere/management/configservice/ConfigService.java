// Stand-in for the WebSphere admin client API (not on Maven Central); ConfigServiceProxy implements it on the in-memory cell (StandInCell).
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

public interface ConfigService {

	ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException, ConnectorException;

	ObjectName[] resolve(Session session, ObjectName scope, String containmentPath) throws ConfigServiceException, ConnectorException;

	Object getAttribute(Session session, ObjectName object, String attrName) throws ConfigServiceException, ConnectorException;

	Object getAttribute(Session session, ObjectName object, String attrName, boolean flag) throws ConfigServiceException, ConnectorException;

	AttributeList getAttributes(Session session, ObjectName object, String[] attrNames, boolean flag) throws ConfigServiceException, ConnectorException;

	void setAttributes(Session session, ObjectName object, AttributeList attrList) throws ConfigServiceException, ConnectorException;

	ObjectName createConfigData(Session session, ObjectName parent, String attrName, String type, AttributeList attrList) throws ConfigServiceException, ConnectorException;

	ObjectName createConfigDataByTemplate(Session session, ObjectName parent, String attrName, AttributeList attrList, ObjectName template) throws ConfigServiceException, ConnectorException;

	ObjectName[] queryTemplates(Session session, String type) throws ConfigServiceException, ConnectorException;

	ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) throws ConfigServiceException, ConnectorException;

	ObjectName[] getRelationship(Session session, ObjectName object, String relName) throws ConfigServiceException, ConnectorException;

	AttributeList getRelationships(Session session, ObjectName object, String[] relNames) throws ConfigServiceException, ConnectorException;

	AttributeList getAttributesMetaInfo(String type) throws ConfigServiceException, ConnectorException;

	AttributeList getRelationshipsMetaInfo(String type) throws ConfigServiceException, ConnectorException;

	String[] getUnsavedChanges(Session session) throws ConfigServiceException, ConnectorException;

	void save(Session session, boolean flag) throws ConfigServiceException, ConnectorException;

	void discard(Session session) throws ConfigServiceException, ConnectorException;
}
