/*
 * Reads WebSphere configuration metadata through a ConfigService and caches it per config type,
 * working out a readable identifying key for any config object, saving a session and then
 * refreshing node-agent repositories. It also parses EnvironmentProperty keys into a URI column
 * and a typed path column, and orders properties by the regular expressions in patterns.
 * populateMetaMaps must run for a type before that type's entries exist in allAttrs, allRels or
 * allTemplates. Those caches, sessionUserName and patterns are instance state shared by all
 * methods, so one instance carries metadata across calls. Key derivation recurses: getKeyForList
 * and getUniqueNameForType call each other whenever an identifying attribute points at another
 * config object.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.exception.InvalidConfigDataTypeException;
import com.jalvilia.rapiddeploy.domain.control.WasJmxAttribute;
import com.jalvilia.rapiddeploy.domain.control.WasJmxRelationship;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a utility class for WebSphere deployments. It performs various tasks such as:
 * - retrieve all attributes and relationships for a given type of object;
 * - retrieve the unique identifier (Key) for a given object
 * - save a configuration change and sync the node agents in the cell
 */
public abstract class AbstractWebSphereJmx {
    private static final Log log = LogFactory.getLog(AbstractWebSphereJmx.class);

    /**
     * Relationship metadata cache: outer key is the config type, inner key is the relationship
     * name; filled only by populateMetaMaps and never cleared here.
     */
    protected Map<String, Map<String, WasJmxRelationship>> allRels = new HashMap<String, Map<String, WasJmxRelationship>>();
    /**
     * Attribute metadata cache keyed by config type, then attribute name; an entry is added only
     * when getAttributes returned a non-empty map.
     */
    protected Map<String, Map<String, WasJmxAttribute>> allAttrs = new HashMap<String, Map<String, WasJmxAttribute>>();
    /**
     * Template object names cached per type; populateMetaMaps only ever fills this for the type
     * "Server".
     */
    protected Map<String, ObjectName[]> allTemplates = new HashMap<String, ObjectName[]>();
    /**
     * Holds the name of the last session built by getSession; it is rewritten on every getSession
     * call, so it reflects only the most recent caller.
     */
    private String sessionUserName = "RD";

    /**
     * Regular expressions matched against property URIs by getUriPatternIndex; the array position
     * of the first full match decides the group a property is sorted into.
     */
    protected String[] patterns;
    protected String[] ignores;
    protected String[] defaultServerTemplates;
    /**
     * This method will populate internal tables with meta information for the various types of objects
     * found in the WebSphere configuration management model.
     * @param configService WebSphere Config Service
     * @param session the WebSphere session to be used
     * @param type the type of the WebSphere config object
     * @return a flag indicating success of populating
     * @throws com.ibm.websphere.management.exception.ConfigServiceException
     *
     */
    public boolean populateMetaMaps(ConfigService configService, Session session, String type) throws ConfigServiceException, ConnectorException {
        // Becomes true only when this call newly caches attributes or relationships; template
        // caching does not affect it, so a repeat call for an already cached type returns false.
        boolean returnVal = false;

        // Guard against re-querying: once a type has an attribute map, later calls skip the remote
        // metadata lookup entirely.
        if(!allAttrs.containsKey(type)) {
            Map<String, WasJmxAttribute> attrMap = getAttributes(configService, type);
            // getAttributes returns an empty map rather than null when the type is unknown, so the
            // isEmpty check is what keeps such a type out of the cache.
            if(attrMap != null && !attrMap.isEmpty()) {
                allAttrs.put(type, attrMap);
                returnVal = true;
                // The table below is built only at debug level, so the string formatting costs
                // nothing in normal runs.
                if(log.isDebugEnabled()) {

                    String s = " " + type + " Attributes ";
                    log.debug("=================================================================================================" +
                                    s +
                                    "=========================================================================================================");
                    // Each header label is left-padded to a fixed width (35 or 20 characters) so
                    // the columns line up with the rows printed from each attribute's toString.
                    String nm = String.format("%1$-35s", "Name");
                    String tp = String.format("%1$-35s", "Type");
                    String dv = String.format("%1$-20s", "Default");
                    String obj = String.format("%1$-20s", "Object");
                    String cl = String.format("%1$-20s", "Collection");
                    String rq = String.format("%1$-20s", "Required");
                    String rf = String.format("%1$-20s", "Reference");
                    String stp = String.format("%1$-20s", "Sub-types");
                    String en = String.format("%1$-20s", "ENUM");
                    log.debug(String.format("|%1$-1s|%2$-1s|%3$-1s|%4$-1s|%5$-1s|%6$-1s|%7$-1s|%8$-1s|%9$-1s|", nm, tp, dv, obj, cl, rq, rf, stp, en));
                    // The closing rule is a fixed run of '=' plus one more per character of the
                    // title string s, so a longer type name gives a longer rule.
                    StringBuffer buff = new StringBuffer("==========================================================================================================================================================================================================");
                    for(int i=0;i<s.length();i++) {
                        buff.append("=");
                    }

                    log.debug(buff.toString());
                    for(String attrName : attrMap.keySet()) {
                        log.debug(attrMap.get(attrName));
                    }
                    log.debug(buff.toString());
                }
            }
        }

        // Unlike getAttributes, getRelationships returns null when the type has no relationship
        // metadata, so both null and empty are checked.
        if(!allRels.containsKey(type)) {
            Map<String, WasJmxRelationship> relMap = getRelationships(configService, type);
            if(relMap != null && !relMap.isEmpty()) {
                allRels.put(type, relMap);
                returnVal = true;
                if(log.isDebugEnabled()) {

                    String s = " " + type + " Relationships ";
                    log.debug("================================================" +
                                    s +
                                    "================================================");
                    String nm = String.format("%1$-35s", "Rel Name");
                    String stp = String.format("%1$-35s", "Type");
                    String cl = String.format("%1$-20s", "Collection");
                    String tp = String.format("%1$-20s", "Rel types");
                    // The header passes the padded labels in the order name, type, "Rel types",
                    // "Collection".
                    log.debug(String.format("|%1$-1s|%2$-1s|%3$-1s|%4$-1s|", nm, stp, tp, cl));
                    StringBuffer buff = new StringBuffer("================================================================================================");
                    for(int i=0;i<s.length();i++) {
                        buff.append("=");
                    }

                    log.debug(buff.toString());
                    for(String relName : relMap.keySet()) {
                        log.debug(relMap.get(relName));
                    }
                    log.debug(buff.toString());
                }
            }
        }

        // Templates are fetched only for "Server", and only once per instance, because the
        // containsKey test runs first.
        if(!allTemplates.containsKey(type) && "Server".equals(type)) {
            ObjectName[] templates = configService.queryTemplates(session, type);
            // A null or empty template array is not cached, so the query is repeated on a later
            // call for "Server".
            if(templates != null && templates.length > 0) {
                allTemplates.put(type, templates);
                if(log.isDebugEnabled()) {

                    String s = " " + type + " Templates ";
                    log.debug("================================================" +
                                    s +
                                    "================================================");
                    String nm = String.format("%1$-50s", "Display Name");
                    String id = String.format("%1$-50s", "ID (URI)");
                    log.debug(String.format("|%1$-1s|%2$-1s|", nm, id));
                    StringBuffer buff = new StringBuffer("================================================================================================");
                    for(int i=0;i<s.length();i++) {
                        buff.append("=");
                    }

                    log.debug(buff.toString());
                    for(ObjectName objectName : templates) {
                        String name = ConfigServiceHelper.getDisplayName(objectName);
                        // The ID column shows the context URI of the template's config data id,
                        // not its display name.
                        String idUri = ConfigServiceHelper.getConfigDataId(objectName).getContextUri();

                        // Null display names or URIs are printed as the text "null" so the
                        // fixed-width formatting still produces aligned columns.
                        String nm1 = String.format("%1$-50s", name == null ? "null" : name);
                        String id1 = String.format("%1$-50s", idUri == null ? "null" : idUri);
                        log.debug(String.format("|%1$-1s|%2$-1s|", nm1, id1));

                    }
                    log.debug(buff.toString());
                }
            }
        }
        return returnVal;
    }

    /**
     * For a given type of WebSphere configuration object, this method will return a map of relationships.
     * @param configService the WebSphere config service
     * @param supportedType the WebSphere config type
     * @return the map of Relationships
     * @throws ConfigServiceException
     * @throws com.ibm.websphere.management.exception.ConnectorException
     */

    private Map<String, WasJmxRelationship> getRelationships(ConfigService configService, String supportedType) throws ConfigServiceException, ConnectorException {
        // Each element of the returned list is expected to be an Attribute whose value is itself
        // an AttributeList of meta-info name/value pairs; other shapes are skipped by the
        // instanceof test below.
        AttributeList relMetaInfos = configService.getRelationshipsMetaInfo(supportedType);
        if(relMetaInfos != null && !relMetaInfos.isEmpty()) {
            Map<String, WasJmxRelationship> relationshipMap = new HashMap<String, WasJmxRelationship>();
            Iterator iterator = relMetaInfos.iterator();
            while(iterator.hasNext()) {
                Attribute relMetaInfo = (Attribute) iterator.next();
                if(relMetaInfo.getValue() instanceof AttributeList) {
                    WasJmxRelationship relationship = new WasJmxRelationship();
                    relationship.setSupportedType(supportedType);
                    // One relationship is assembled from the nested pairs: name, collection flag
                    // and one or more target types.
                    AttributeList attrList = (AttributeList) relMetaInfo.getValue();
                    Iterator attrIterator = attrList.iterator();
                    while(attrIterator.hasNext()) {
                        Attribute attr = (Attribute) attrIterator.next();
                        if(attr.getName().equals("_Attribute_MetaInfo_Name")) {
                            relationship.setName((String) attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Is_Collection")) {
                            relationship.setIsCollection((Boolean) attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Type")) {
                            // The type meta-info may arrive either as a List of type names or as a
                            // single String; both end up as entries added through addType.
                            if(attr.getValue() instanceof List) {
                                for(String type : (List<String>) attr.getValue()) {
                                    relationship.addType(type);
                                }
                            } else if(attr.getValue() instanceof String) {
                                relationship.addType((String) attr.getValue());
                            }
                        } else {
                            // Unrecognised meta-info names are logged and otherwise ignored, so a
                            // new key from the server does not stop the map from being built.
                            log.error("Cannot find attribute name: " + attr.getName());
                        }
                    }

                    // When two entries share a name, the first one read is kept and later
                    // duplicates are dropped.
                    if(!relationshipMap.containsKey(relationship.getName())) {
                        relationshipMap.put(relationship.getName(), relationship);
                    }
                }
            }
            return relationshipMap;
        }
        // Null, not an empty map, signals "no relationship metadata" to populateMetaMaps.
        return null;
    }

    /**
     * For a given type of WebSphere configuration object, this method will return a map of attributes.
     * @param configService the WebSphere config service
     * @param supportedType the WebSphere config type
     * @return the map of Attributes
     * @throws com.ibm.websphere.management.exception.ConfigServiceException
     *
     * @throws com.ibm.websphere.management.exception.ConnectorException
     *
     */

    private Map<String, WasJmxAttribute> getAttributes(ConfigService configService, String supportedType) throws ConfigServiceException, ConnectorException {

        // The map is created up front so every path, including an unknown type, returns a non-null
        // (possibly empty) map.
        Map<String, WasJmxAttribute> attributeMap = new HashMap<String, WasJmxAttribute>();

        AttributeList attrMetaInfos = null;
        try {
            // An unknown type raises InvalidConfigDataTypeException; it is logged at debug level
            // only and treated as "no attributes", leaving the map empty.
            attrMetaInfos = configService.getAttributesMetaInfo(supportedType);
        } catch(InvalidConfigDataTypeException e) {
            log.debug(supportedType + " " + e.getMessage());
        }

        if(attrMetaInfos != null && !attrMetaInfos.isEmpty()) {
            Iterator iterator = attrMetaInfos.iterator();
            while(iterator.hasNext()) {
                Attribute relMetaInfo = (Attribute) iterator.next();
                if(relMetaInfo.getValue() instanceof AttributeList) {
                    WasJmxAttribute attribute = new WasJmxAttribute();
                    attribute.setSupportedType(supportedType);
                    AttributeList attrList = (AttributeList) relMetaInfo.getValue();
                    Iterator attrIterator = attrList.iterator();
                    while(attrIterator.hasNext()) {
                        Attribute attr = (Attribute) attrIterator.next();
                        if(attr.getName().equals("_Attribute_MetaInfo_Name")) {
                            attribute.setName((String) attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Default_Value")) {
                            // The default value is stored as the raw object from the server,
                            // without any cast, since its class depends on the attribute's type.
                            attribute.setDefaultValue(attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Is_Collection")) {
                            attribute.setIsCollection((Boolean) attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Type")) {
                            // The type meta-info is cast straight to String here, unlike
                            // relationships where a List is also accepted.
                            String type = (String) attr.getValue();
                            attribute.setType(type);
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Is_Object")) {
                            attribute.setIsObject((Boolean) attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Is_Required")) {
                            attribute.setIsRequired((Boolean) attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Is_Reference")) {
                            attribute.setIsReference((Boolean) attr.getValue());
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Subtypes")) {
                            // Subtypes accept the same two shapes as relationship types: a List of
                            // names or a single String.
                            if(attr.getValue() instanceof List) {
                                for(String type : (List<String>) attr.getValue()) {
                                    attribute.addSubType(type);
                                }
                            } else if(attr.getValue() instanceof String) {
                                attribute.addSubType((String) attr.getValue());
                            }
                        } else if(attr.getName().equals("_Attribute_MetaInfo_Enum_Info")) {
                            // Enum info may be an AttributeList of Attribute items or a single
                            // Attribute; each item is passed to addEnumInfo as an Attribute.
                            if(attr.getValue() instanceof AttributeList) {
                                for(Object item : (AttributeList) attr.getValue()) {
                                    attribute.addEnumInfo((Attribute) item);
                                }
                            } else if(attr.getValue() instanceof Attribute) {
                                attribute.addEnumInfo((Attribute) attr.getValue());
                            }
                        } else {
                            log.error("Cannot find attribute name: " + attr.getName());
                        }
                    }
                    // Attributes named "deploymentDescriptor" are excluded from the map, and for
                    // duplicate names the first one read is kept.
                    if(!attributeMap.containsKey(attribute.getName()) && !attribute.getName().equals("deploymentDescriptor")) {
                        attributeMap.put(attribute.getName(), attribute);
                    }
                }
            }
        }

        return attributeMap;
    }

    /**
     * This method will check unsaved changes in the configuration
     * @param adminClient the Admin client
     * @param configService the WebSphere config service
     * @param session WebSphere session
     * @return a flag indicating if there are any unsaved changes
     * @throws com.ibm.websphere.management.exception.ConfigServiceException
     *
     * @throws com.ibm.websphere.management.exception.ConnectorException
     *
     */

    protected boolean checkChanges(AdminClient adminClient, ConfigService configService, Session session) throws ConfigServiceException, ConnectorException {

        // The session's unsaved changes are returned as an array of strings, each logged below as
        // a changed file.
        String[] changes = configService.getUnsavedChanges(session);

        // Any non-empty array counts as pending changes; a null or empty array logs a single info
        // line and reports false.
        if(changes != null && changes.length > 0) {
            for(String change : changes) {
                if(log.isInfoEnabled()) {
                    log.info("Unsaved change in file: " + change);
                }
            }
            return true;
        }

        log.info("No WAS configuration changes to save.");
        return false;
    }

    /**
     * This method will save a configuration change and sync the node agents in the cell
     * @param adminClient the Admin client
     * @param configService the WebSphere config service
     * @param session the WebSphere session to be used
     * @throws Exception
     */

    protected void saveAndSync(AdminClient adminClient, ConfigService configService, Session session) throws Exception {

        try {
            // Session id and user name are logged before saving so a failed save can be matched to
            // the session that attempted it.
            log.info("About to save session, id [" + session.getSessionId() + "], username [" + session.getUserName() + "]");

            configService.save(session, false);

            log.info("Successfully saved session.");

            // The wildcard pattern matches every ConfigRepository MBean running in a node-agent
            // process, whatever its cell or node.
            ObjectName oName = new ObjectName("WebSphere:*,type=ConfigRepository,process=nodeagent");

            // No query expression is passed, so every MBean matching the name pattern is returned;
            // with no node agents the loop below does nothing and the method still completes.
            Set<ObjectName> nodeAgents = adminClient.queryNames(oName, null);
            String opName = "refreshRepositoryEpoch";
            // Null parameters and signature invoke the no-argument refreshRepositoryEpoch
            // operation on each node agent, one at a time in set order.
            String[] signature = null;
            Object[] params = null;

            for(ObjectName nodeAgent : nodeAgents) {
                log.info("About to refresh repository epoch for node: " + nodeAgent.getCanonicalName());

                adminClient.invoke(nodeAgent, opName, params, signature);

                log.info("Successfully refreshed repository epoch.");
            }

        } catch(Exception e) {
            log.error("Error saving attribute changes to server", e);
            throw e;
        }

        log.info("Save and sync complete. Please re-login to admin console to view the changes.");
    }

    /**
     * Retrieve a valid session to be used for configuration change
     * @return a valid session
     */

    protected Session getSession(String userName) {
        // Resetting to the base name first keeps suffixes from piling up across calls: "deployer"
        // gives "RD-deployer", and a later call with null or "" gives plain "RD".
        sessionUserName = "RD";
        if(userName != null && !"".equals(userName)) {
            sessionUserName = sessionUserName + "-" + userName;
        }
        // The second constructor argument is passed as false for every session built here.
        return new Session(sessionUserName, false);
    }

    /**
     * Retrieve the unique identifier (Key) for a given WebSphere config object
     * @param session the WebSphere session to be used
     * @param configService the WebSphere config service
     * @param newOName the WebSphere config object name
     * @param svrAttrList a list of WebSphere common attributes
     * @return the unique identifier
     * @throws ConfigServiceException
     * @throws com.ibm.websphere.management.exception.ConnectorException
     *
     */

    protected String getKeyForList(Session session, ConfigService configService, ObjectName newOName, AttributeList svrAttrList) throws ConfigServiceException, ConnectorException {
        // The config type read from the object name selects which attributes form the key; each
        // branch names one attribute, or several that are joined with commas.
        String type = ConfigServiceHelper.getConfigDataType(newOName);
        String name = "";
        // Each branch returns as soon as a name is found; when the listed attributes are all
        // absent or null, control falls through to the display-name fallback at the end.
        if("ServerEntry".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "serverName");
            if(name != null) {
                return name;
            }
        } else if("CoreGroupServer".equals(type)) {
            // For multi-attribute keys the parts are joined in array order, e.g. serverName "s1"
            // and nodeName "n1" give "s1,n1"; an absent part is omitted rather than left blank, so
            // only "s1" would remain.
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"serverName","nodeName" });
            if(name != null) {
                return name;
            }
        }else if("ClusterMember".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "memberName");
            if(name != null) {
                return name;
            }
        } else if("AdminObjectTemplateProps".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "adminObject");
            if(name != null) {
                return name;
            }
        } else if("AdminObject".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "adminObjectClass");
            if(name != null) {
                return name;
            }
        } else if("ConnectionDefTemplateProps".equals(type)) {
            // When the identifying attribute holds an ObjectName, getUniqueNameForType fetches
            // that object's attributes and derives its key recursively, so the key of the
            // referenced object becomes this object's key.
            name = getUniqueNameForType(session, configService, svrAttrList, type, "ConnectionDefinition");
            if(name != null) {
                return name;
            }
        } else if("ConnectionDefinition".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"connectionImplClass", "managedConnectionFactoryClass", "connectionFactoryImplClass"});
            if(name != null) {
                return name;
            }
        } else if("ActivationSpecTemplateProps".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "activationSpec");
            if(name != null) {
                return name;
            }
        } else if("ActivationSpec".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "activationSpecClass");
            if(name != null) {
                return name;
            }
        } else if("IconType".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "smallIcon");
            if(name != null) {
                return name;
            }
        } else if("ProtocolProvider".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "protocol");
            if(name != null) {
                return name;
            }
        } else if("VariableSubstitutionEntry".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "symbolicName");
            if(name != null) {
                return name;
            }
        } else if("NamedEndPoint".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "endPointName");
            if(name != null) {
                return name;
            }
        } else if("PMIModule".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "moduleName");
            if(name != null) {
                return name;
            }
        } else if("MimeEntry".equals(type) || "PMIRMFilter".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "type");
            if(name != null) {
                return name;
            }
        } else if("PMIRMFilterValue".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "value");
            if(name != null) {
                return name;
            }
        } else if("TAInterceptor".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "interceptorClassName");
            if(name != null) {
                return name;
            }
        }
        else if("KeyReference".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "keyAlias");
            if(name != null) {
                return name;
            }
        }
        else if("JAASLoginModule".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "moduleClassName");
            if(name != null) {
                return name;
            }
        }
        else if("JAASConfigurationEntry".equals(type) || "Certificate".equals(type) || "JAASAuthData".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "alias");
            if(name != null) {
                return name;
            }
        }
        else if("SSLConfig".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"alias","managementScope"});
            if(name != null) {
                return name;
            }
        }
        else if("SSLConfigGroup".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"name","managementScope","direction"});
            if(name != null) {
                return name;
            }
        }
        else if("ManagementScope".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "scopeName");
            if(name != null) {
                return name;
            }
        }
        else if("RoleAssignmentExt".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "role");
            if(name != null) {
                return name;
            }
        }
        else if("SecurityRoleExt".equals(type) || "EveryoneExt".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "roleName");
            if(name != null) {
                return name;
            }
        } else if("NodeGroupMember".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "nodeName");
            if(name != null) {
                return name;
            }
        }
        else if("WebModuleDeployment".equals(type) || "EJBModuleDeployment".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "uri");
            if(name != null) {
                return name;
            }
        }

        else if("HostAlias".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"hostname", "port"});
            if(name != null) {
                return name;
            }
        } else if("DisplayName".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"value", "lang"});
            if(name != null) {
                return name;
            }
        } else if("HealthAction".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "actionType");
            if(name != null) {
                return name;
            }
        } else if("CustomHealthAction".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"actionType","actionName","targetNode","targetServer"});
            if(name != null) {
                return name;
            }
        }else if("KeyStore".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"name","location"});
            if(name != null) {
                return name;
            }
        }else if("BridgeInterface".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"node","server","chain"});
            if(name != null) {
                return name;
            }
        }else if("WorkClassModule".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"id","moduleName"});
            if(name != null) {
                return name;
            }
        } else if("DeploymentTargetMapping".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, "target");
            if(name != null) {
                return name;
            }
        } else if("TrustManager".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"name","managementScope"});
            if(name != null) {
                return name;
            }
        } else if("KeyManager".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"name","managementScope"});
            if(name != null) {
                return name;
            }
        } else if("SecureSocketLayer".equals(type)) {
            name = getUniqueNameForType(session, configService, svrAttrList, type, new String[]{"keyManager","trustManager"});
            if(name != null) {
                return name;
            }
        }
        else {
            // Any type not listed above is identified by its "name" attribute.
            name = getUniqueNameForType(session, configService, svrAttrList, type, "name");
            if(name != null) {
                return name;
            }
        }
        // Fallback order is display name, then the bare type string, so this method never returns
        // null.
        String displayName = ConfigServiceHelper.getDisplayName(newOName);
        if(displayName != null && !"".equals(displayName)) {
            return displayName;
        }

        return type;
    }

    /**
     * Scans the list for the first Attribute with the given name and a non-null value; entries
     * that are not Attribute instances, or that have a null value, are skipped, and null means no
     * usable match.
     */
    private String getUniqueNameForType(Session session, ConfigService configService, AttributeList svrAttrList, String type, String attributeName) throws ConfigServiceException, ConnectorException {
        for(Object svrValue : svrAttrList) {
            Attribute attr;
            if(svrValue instanceof Attribute) {
                attr = (Attribute) svrValue;
                if(attr.getName().equals(attributeName)) {

                    if(attr.getValue() != null) {
                        // A single reference is resolved by reading all of the referenced object's
                        // attributes and recursing into getKeyForList, which may in turn resolve
                        // further references.
                        if(attr.getValue() instanceof ObjectName) {
                            AttributeList list = configService.getAttributes(session, (ObjectName) attr.getValue(), null, false);
                            return getKeyForList(session, configService, (ObjectName) attr.getValue(), list);
                        } else if(attr.getValue() instanceof ObjectName[]) {
                            ObjectName[] list = (ObjectName[]) attr.getValue();
                            StringBuffer key = new StringBuffer();
                            for(Object object : list) {
                                AttributeList aList = configService.getAttributes(session, (ObjectName) object, null, false);
                                key.append(getKeyForList(session, configService, (ObjectName) object, aList)).append(",");
                            }
                            // Only the trailing comma left by the loop is cut off; separators
                            // between entries are kept.
                            if(key.toString().endsWith(",")) {
                                return key.toString().substring(0, key.toString().length() - 1);
                            }
                            return key.toString();
                        } else if(attr.getValue() instanceof List) {
                            // Elements of a List value are each cast to ObjectName and resolved
                            // the same way as the array case.
                            List<Object> list = (List<Object>) attr.getValue();
                            StringBuffer key = new StringBuffer();
                            for(Object object : list) {
                                AttributeList aList = configService.getAttributes(session, (ObjectName) object, null, false);
                                key.append(getKeyForList(session, configService, (ObjectName) object, aList)).append(",");
                            }
                            if(key.toString().endsWith(",")) {
                                return key.toString().substring(0, key.toString().length() - 1);
                            }
                            return key.toString();
                        } else {
                            // Any other value, such as a String, Integer or Boolean, contributes
                            // its toString form directly.
                            return attr.getValue().toString();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds a composite key from several identifying attributes in the given order, leaving out
     * any that resolve to null.
     */
    private String getUniqueNameForType(Session session, ConfigService configService, AttributeList svrAttrList, String type, String[] attributeNames) throws ConfigServiceException, ConnectorException {
        StringBuffer buff = new StringBuffer();
        for(String attributeName : attributeNames) {
            String id = getUniqueNameForType(session, configService, svrAttrList, type, attributeName);
            if(id != null) {
                buff.append(id).append(",");
            }
        }

        // Returns null only when no attribute produced a value, which lets getKeyForList fall back
        // to the display name.
        if(buff.length() > 0) {
            if(buff.toString().endsWith(",")) {
                return buff.toString().substring(0, buff.toString().length() - 1);
            }
            return buff.toString();
        }

        return null;
    }

    /**
     * This is an auxiliary method used to set/unset attributes
     * @param attrNameFamily
     * @return a unique path
     */

    protected String getAttributePath(List<String> attrNameFamily) {
        // An empty list yields "" here; without this guard the substring below would get a
        // negative end index.
        if(attrNameFamily.isEmpty()) {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        for(String attrPath : attrNameFamily) {
            // Elements are joined with "//", the same separator getPath splits on, e.g. ["a","b"]
            // becomes "a//b".
            buff.append(attrPath.toString()).append("//");
        }
        return buff.toString().substring(0, buff.length() - 2);
    }

    /**
     * This is an auxiliary method used to set/unset attributes
     * @param objectNameFamily
     * @return a unique path
     */

    protected String getTypePath(List<String> objectNameFamily) {
        // Callers must pass a non-empty list: with no elements the buffer stays empty and
        // substring(0, -2) would throw.
        StringBuffer buff = new StringBuffer();
        for(String key : objectNameFamily) {
            buff.append(key).append("//");
        }
        return buff.toString().substring(0, buff.length() - 2);
    }

    /**
     * Retrieve the Scope for a given WebSphere config object
     * @param currentOName the WebSphere config object name
     * @return the scope
     */

    protected String getScope(ObjectName currentOName) {
        String uri = "";
        String href = "";
        try {
            // A failure from either lookup is swallowed: whichever of uri and href were read
            // before it keep their values and the rest stay "".
            uri = ConfigServiceHelper.getConfigDataId(currentOName).getContextUri();
            href = ConfigServiceHelper.getConfigDataId(currentOName).getHref();
        } catch(Exception e) {
        }

        // Only the part of the href before '#' is kept, e.g. "resources.xml#Entry_1" becomes
        // "resources.xml".
        if(href.contains("#")) {
            href = href.split("#")[0];
        }
        // An object with no context URI has scope ""; otherwise the result is "uri|hrefFile", e.g.
        // "cells/c1/nodes/n1|resources.xml".
        return "".equals(uri) ? "" : uri + "|" + href;
    }

    /**
     * This is an auxiliary method used to set/unset attributes
     * @param index
     * @param attributePaths
     * @param svrAttrList the WebSphere attribute list
     * @param isSave a flag indicating we are doing a save
     * @return the index after removal
     */

    protected int recursivePathRemoval(int index, String[] attributePaths, AttributeList svrAttrList, boolean isSave) {
        try {
            // The value at the current path segment is expected to be a List of nested
            // AttributeLists; a missing segment raises AttributeNotFoundException, which is caught
            // below so the removal becomes a no-op.
            List<Object> list = (List) ConfigServiceHelper.getAttributeValue(svrAttrList, attributePaths[index]);
            // An empty list at this level means nothing is nested here, so the attribute itself is
            // removed and the list compacted.
            if(list.isEmpty()) {
                ConfigServiceHelper.removeAttribute(svrAttrList, attributePaths[index]);
                svrAttrList.trimToSize();
            } else {
                Iterator iterator = list.iterator();
                while(iterator.hasNext()) {
                    AttributeList attrList = (AttributeList) iterator.next();
                    // When the next segment is the last one, that attribute is removed from each
                    // nested list; e.g. paths ["a","b"] at index 0 removes "b" from every element
                    // under "a".
                    if(attributePaths.length == index + 2) {
                        ConfigServiceHelper.removeAttribute(attrList, attributePaths[index + 1]);
                        attrList.trimToSize();
                    } else {
                        // For deeper paths the index is advanced and the recursion's returned
                        // index is used from then on, so the next element of this loop continues
                        // from whatever index the recursive call handed back.
                        index++;
                        index = recursivePathRemoval(index, attributePaths, attrList, isSave);
                    }
                }
            }
        } catch(AttributeNotFoundException e) {
            //ignore
        }
        // Each return steps the index back by one, so a call that entered at index 0 returns -1.
        index = index - 1;
        return index;
    }

    /**
     * Retrieve object location for a given config URI
     * @param uri the config URI
     * @return the object location
     */

    public static Properties getObjectLocation(String uri) {
        Properties result = new Properties();
        // The URI is split on "/" with empty segments dropped, so leading or doubled slashes do
        // not produce empty tokens.
        StringTokenizer tokenizer = new StringTokenizer(uri, "/");
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            String key = null;
            // Each known collection word is mapped to a singular key, and the token right after it
            // becomes that key's value; e.g. "cells/c1/nodes/n1/servers/s1" gives cell=c1,
            // node=n1, server=s1.
            if(token.equals("cells")) {
                key = "cell";
            } else if(token.equals("nodes")) {
                key = "node";
            } else if(token.equals("servers")) {
                key = "server";
            } else if(token.equals("clusters")) {
                key = "cluster";
            } else if(token.equals("applications")) {
                key = "application";
            } else if(token.equals("versions")) {
                key = "version";
            } else if(token.equals("servertypes")) {
                key = "servertype";
            } else if(token.equals("deployments")) {
                key = "deployment";
            }

            // Consuming the value token here stops a value that happens to equal a keyword, such
            // as a server named "nodes", from being read as a keyword; a trailing keyword with no
            // value is ignored, and a repeated keyword keeps the last value.
            if((key != null) && tokenizer.hasMoreTokens()) {
                result.setProperty(key, tokenizer.nextToken());
            }
        }
        return result;
    }

    /**
     * Retrieve the Cell Name for a given object location
     * @param props the object location
     * @return the Cell Name
     */

    public static String getCellName(Properties props) {
        // Returns null when the URI had no "cells" segment; the other getters below behave the
        // same way for their own keys.
        return props.getProperty("cell");
    }
    /**
     * Retrieve the Node Name for a given object location
     * @param props the object location
     * @return the Node Name
     */

    public static String getNodeName(Properties props) {
        return props.getProperty("node");
    }

    /**
     * Retrieve the Server Name for a given object location
     * @param props the object location
     * @return the Server Name
     */
    public static String getServerName(Properties props) {
        return props.getProperty("server");
    }

    /**
     * Retrieve the Cluster Name for a given object location
     * @param props the object location
     * @return the Cluster Name
     */
    public static String getClusterName(Properties props) {
        return props.getProperty("cluster");
    }

    /**
     * Retrieve the Application Name for a given object location
     * @param props the object location
     * @return the Application Name
     */
    public static String getApplicationName(Properties props) {
        return props.getProperty("application");
    }

    /**
     * Retrieve the Version for a given object location
     * @param props the object location
     * @return the Version
     */
    public static String getVersion(Properties props) {
        return props.getProperty("version");
    }

    /**
     * Retrieve the Server Type for a given object location
     * @param props the object location
     * @return the Server Type
     */
    public static String getServerType(Properties props) {
        return props.getProperty("servertype");
    }


    /**
     * Retrieve the Deployment Name for a given object location
     * @param props the object location
     * @return the Deployment Name
     */
    public static String getDeploymentName(Properties props) {
        return props.getProperty("deployment");
    }

    /**
     * Column 0 of the bracketed property key is the config URI used by sortList for pattern
     * matching.
     */
    public static String getURI(EnvironmentProperty ep) {
        return getColumn(ep, 0);
    }

    /**
     * Column 1 holds the type path, which getPath splits into segments and their parts.
     */
    public List<List<String>> getPathList(EnvironmentProperty ep) {
        return getPath(getColumn(ep, 1));
    }

    /**
     * Expects a key shaped like "[col0][col1]..."; the first character and everything from the
     * last ']' are dropped, then the text is split on "][", e.g. "[u][p]" gives ["u","p"].
     */
    protected static String getColumn(EnvironmentProperty ep, int index) {
        String key = ep.getKey();
        key = key.substring(1, key.lastIndexOf("]"));
        String[] keyParts = key.split("]\\[");
        return keyParts[index];
    }

    private List<List<String>> getPath(String typePath) {
        List<List<String>> path = new ArrayList<List<String>>();
        // Segments are separated by "//" and parts within a segment by "||"; e.g.
        // "Server||s1//A||port||Endpoint||e1" gives [[Server,s1],[A,port,Endpoint,e1]].
        for(String segment : typePath.split("\\/\\/")) {
            List<String> subPath = new ArrayList<String>();
            for(String item : segment.split("\\|\\|")) {
                subPath.add(item);
            }
            path.add(subPath);
        }

        return path;
    }

    /**
     * A two-part segment is a plain type/key pair and never a relation; longer segments count as
     * relations only when their first part is "R".
     */
    protected boolean isRelation(List<String> path) {

        return (path.size() == 2) ? false : "R".equals(path.get(0));
    }

    /**
     * Two-part segments carry no relationship or attribute name, so null is returned for them.
     */
    protected String getRelOrAttrName(List<String> path) {

        return (path.size() == 2) ? null : path.get(1);
    }

    /**
     * The type sits at position 0 in a two-part segment and at position 2 in longer ones.
     */
    protected String getType(List<String> path) {

        return (path.size() == 2) ? path.get(0) : path.get(2);
    }

    /**
     * The key is position 1 for two parts and position 3 for four parts; any other length yields
     * "", not null.
     */
    protected String getKey(List<String> path) {

        return (path.size() == 2) ? path.get(1) : ((path.size() == 4) ? path.get(3) : "");
    }

    /**
     * These property-level helpers all read the last segment of the type path, which describes the
     * innermost object; the path is parsed twice per call.
     */
    protected String getType(EnvironmentProperty prop) {

        return getType(getPathList(prop).get(getPathList(prop).size() - 1));
    }

    protected String getKey(EnvironmentProperty prop) {

        return getKey(getPathList(prop).get(getPathList(prop).size() - 1));
    }

    protected String getRelOrAttrName(EnvironmentProperty prop) {

        return getRelOrAttrName(getPathList(prop).get(getPathList(prop).size() - 1));
    }

    /**
     * Sort a list of environment properties
     *
     * @param props - a list of environment properties
     * @return a sorted list of environment properties
     */

    public List<EnvironmentProperty> sortList(List<EnvironmentProperty> props) {
        // Properties are grouped by the index of the first URI pattern they match; keys records
        // each distinct index once, in first-seen order, before being sorted.
        Map<Integer, List<EnvironmentProperty>> map = new HashMap<Integer, List<EnvironmentProperty>>();
        List<Integer> keys = new ArrayList<Integer>();

        for(EnvironmentProperty environmentProperty : props) {
            // A URI that matches no pattern gets index 0, so it shares a group with URIs matching
            // patterns[0].
            Integer index = getUriPatternIndex(getURI(environmentProperty));
            if(map.containsKey(index)) {
                map.get(index).add(environmentProperty);
            } else {
                keys.add(index);
                List<EnvironmentProperty> list = new ArrayList<EnvironmentProperty>();
                list.add(environmentProperty);
                map.put(index, list);
            }
        }
        // Groups are emitted in ascending pattern index, so properties whose URIs match earlier
        // patterns come first; an empty input gives an empty list.
        Collections.sort(keys);
        List<EnvironmentProperty> finalProps = new ArrayList<EnvironmentProperty>();

        for(Integer key : keys) {
            List<EnvironmentProperty> list = map.get(key);
            // Within a group the order comes from WebSphereEnvironmentPropertyComparator;
            // Collections.sort is stable, so properties the comparator ranks equal keep their
            // input order.
            Collections.sort(list, new WebSphereEnvironmentPropertyComparator());
            finalProps.addAll(list);
        }
        return finalProps;
    }

    /**
     * Each pattern is compiled on every call and must match the whole URI, since matches() is used
     * rather than find().
     */
    private Integer getUriPatternIndex(String uri) {
        Integer returnVal = 0;
        // With patterns unset or empty every URI maps to 0, so sortList orders all properties as a
        // single group using the comparator alone.
        if(patterns != null && patterns.length > 0) {
            for(int i = 0;i < patterns.length;i++) {
                if(Pattern.compile(patterns[i]).matcher(uri).matches()) {
                    return i;
                }
            }
        }
        return returnVal;
    }


}
