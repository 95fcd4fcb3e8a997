/*
 * Applies a snapshot of WebSphere configuration properties to a running cell through the
 * ConfigService of an AdminClient, creating config objects that are missing and updating those
 * whose values differ. putConfiguration sorts the properties top-down, and for each property whose
 * path starts at a Cell, processProperty parses the value, walks the path with findAttributeList
 * to find the server object, then calls createNewObject or updateObject. When the server rejects
 * attributes, handleConfigServiceException and its helpers remove them from the list and retry the
 * create or update. The lookup state (matched parent, its attributes and key, the chain of matched
 * ancestors) lives in instance fields that each walk resets and later steps read, and two caches
 * of resolved names and attribute lists last for one putConfiguration run. Changes are saved once,
 * only when no property failed, and the session is discarded at the end in every case.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigDataId;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.SystemAttributes;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.exception.InvalidAttributeNameException;
import com.ibm.websphere.management.exception.InvalidAttributeValException;
import com.ibm.websphere.management.exception.InvalidConfigDataTypeException;
import com.ibm.websphere.management.exception.ReadOnlyAttributeException;
import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * Many members used here (session creation, path parsing, metadata maps, templates, key
 * derivation, save and sync) are not declared in this class and come from its superclass chain.
 */
public class WebSphereJmxImport extends AbstractWebSphereJmx {

    private static final Log log = LogFactory.getLog(WebSphereJmxImport.class);

    /**
     * Deepest config object matched so far by the current path walk; set by setParent, reset at
     * the start of each walk, used as the parent for creation and as the target of updates.
     */
    private ObjectName parent = null;
    /**
     * Attributes of the object last examined by setParent, whether or not its key matched; after
     * findAttributeList it holds the filtered server attributes of the found object, or null.
     */
    private AttributeList svrAttrList = null;
    /**
     * Key derived for the object last examined by setParent; findAttributeList compares it with
     * the final path key to decide whether the object exists.
     */
    private String svrKey = null;
    /**
     * Ancestors matched along the current path, in walk order; handleError searches under them
     * when a direct lookup by name fails.
     */
    private List<ObjectName> objectNameFamily = null;
    /**
     * Cache of resolved objects per type name, created fresh for each putConfiguration run.
     */
    private Map<String, ObjectName[]> typeMap = null;
    /**
     * Cache of each object's full attribute list, created fresh for each run so walks over shared
     * ancestors do not read the same object from the server twice.
     */
    private Map<ObjectName, AttributeList> attrMap = null;

    /**
     * Builds an AdminClient from the connection and SSL settings and delegates; returns without
     * doing anything when the data, hostname, port, username or password is null. userName is
     * passed on as the session user, separate from the connection username.
     */
    public void putConfiguration(String userName, String hostname, Integer port, String username, String password,
            ConfigurationData configurationData, String keystore, String truststore, String keystorePassword, String truststorePassword) throws InstanceNotFoundException, ConnectorException,
            Exception {

        if (configurationData == null || hostname == null || username == null || password == null || port == null) {
            return;
        }

        AdminClient adminClient = WebSphereJmxHelper
                .getAdminClient(hostname, port, username, password, keystore, truststore, keystorePassword, truststorePassword);

        putConfiguration(userName, adminClient, configurationData);
    }

    /**
     * Applies every Cell-rooted property in one config session, collecting per-property failures
     * instead of stopping at the first, so every bad property is logged before the run is
     * rejected.
     */
    public void putConfiguration(String userName, AdminClient adminClient, ConfigurationData configurationData)
            throws InstanceNotFoundException, ConnectorException,
            Exception {
        // Start time for the debug timing logged at the end.
        DateTime start = new DateTime();

        List<EnvironmentProperty> errorProps = new ArrayList<EnvironmentProperty>();

        if (configurationData != null) {

            ConfigService configService = WebSphereJmxHelper.getConfigService(adminClient);
            // create session
            com.ibm.websphere.management.Session session = getSession(userName);

            try {
                // sort list into top level "/Cell/Dmgr01:" type at the top and
                // then bottom level "/Cell/Dmgr01:/.../ApplicationServer:server1/ThreadPool:MessageLogger"
                List<EnvironmentProperty> props = sortList(configurationData.getConfigurationList());
                // Both caches are replaced for each run so lookups never reuse objects or
                // attributes read through an earlier session.
                typeMap = new HashMap<String, ObjectName[]>();
                attrMap = new HashMap<ObjectName, AttributeList>();
                for (EnvironmentProperty environmentProperty : props) {
                    try {
                        // The first element of the first path segment names the root type; only
                        // Cell-rooted paths are applied, others are logged at debug level and
                        // skipped.
                        String type = getPathList(environmentProperty).get(0).get(0);
                        if ("Cell".equals(type)) {
                            processProperty(adminClient, configService, session, environmentProperty);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Ignoring type [" + type + "], key " + environmentProperty.getKey());
                            }
                        }
                    } catch (Exception e) {

                        log.error("Unable to process snapshot data, key [" + environmentProperty.getKey()
                                + "], value [" + environmentProperty.getValue() + "]", e);

                        // Collect the error and continue so every failing property gets logged.
                        errorProps.add(environmentProperty);
                    }
                }

                // Any single failure rejects the whole snapshot: nothing is saved, and the finally
                // block discards the session, so the cell keeps its prior state.
                if (errorProps.isEmpty() == false) {
                    log.error("Errors where raised by the following data from the WebSphere XML snapshot.");
                    for (EnvironmentProperty prop : errorProps) {
                        log.error("Error in property key  : " + prop.getKey());
                        log.error("Error in property value: " + prop.getValue());
                    }
                    throw new RapidDeployException(
                            "There were previous errors deploying this snapshot configuration.  "
                                    + "All configuration changes have been discarded to maintain the existing state "
                                    + "of the CELL, CLUSTER or SERVER.");
                } else {
                    log.info("No Errors importing WebSphere XML snapshot.");

                    // Only save and sync once, after all properties have been processed.
                    if (checkChanges(adminClient, configService, session)) {
                        saveAndSync(adminClient, configService, session);
                    }
                }
            } finally {
                // Runs whether the run saved, threw or found nothing to change, so the session is
                // always released.
                configService.discard(session);
            }
        }

        if (log.isDebugEnabled()) {
            // The period reports minutes and seconds as separate fields; a run of 95 seconds logs
            // 1:35.
            Period period = new Interval(start, new DateTime()).toPeriod();
            log.debug("Time taken: " + period.getMinutes() + ":" + period.getSeconds() + " mins:secs");
        }
    }

    /**
     * Parses one property using the attribute metadata for its type, finds the matching server
     * object, and creates it when absent or updates it only when the parsed values differ from the
     * server's.
     */
    private void processProperty(AdminClient adminClient, ConfigService configService, Session session,
            EnvironmentProperty prop) throws MalformedObjectNameException, NullPointerException, ConnectorException,
            ConfigServiceException {
        String type = getType(prop);
        // Metadata for this type is populated before allAttrs.get(type) is read to drive the parse
        // below.
        populateMetaMaps(configService, session, type);
        AttributeList xmlAttrList = WebSphereJmxHelper.jythonStringToAttributeList(prop.getValue(),
                allAttrs.get(type));

        // Besides the attribute list, the walk leaves parent at the deepest matched object, which
        // the create or update below relies on.
        svrAttrList = findAttributeList(configService, session, prop);

        if (log.isInfoEnabled()) {
            log.info("Processing XML, key: " + prop.getKey() + ", value: " + xmlAttrList.toString());
        }

        // NULL means the object wasn't found
        if (svrAttrList == null) {
            createNewObject(configService, session, prop, parent, xmlAttrList);
        } else {
            // Check to see if there is anything in the xml attribute list that is not in the existing server list.
            if (WebSphereJmxHelper.isDifferenceInValues(svrAttrList, xmlAttrList)) {

                // Identical values lead to no write at all, so an unchanged property leaves the
                // session untouched.
                updateObject(configService, session, prop, parent, xmlAttrList);
            }
        }
    }

    /**
     * Will walk the XML, lookup the parent objects and compare values from the WebSphere Server vs
     * the XML.
     * 
     * If not found, will return null so that the attributes can be created.
     */
    private AttributeList findAttributeList(ConfigService configService, Session session,
            EnvironmentProperty prop)
            throws ConfigServiceException, ConnectorException {

        String type = null;
        String key = null;
        boolean isRelation = false;
        String relOrAttrName = null;

        // Per-walk state is cleared so results from the previous property cannot carry into this
        // lookup.
        parent = null;
        svrAttrList = null;
        svrKey = null;
        objectNameFamily = new ArrayList<ObjectName>();

        // generate key based on the path value not from what is in the server.
        for (List<String> list : getPathList(prop)) {
            // Each segment yields whether it is reached by relationship or by attribute, that
            // name, the type and the key the matching object must have.
            isRelation = isRelation(list);
            relOrAttrName = getRelOrAttrName(list);
            type = getType(list);
            // After the loop key holds the final segment's key, and the result is non-null only if
            // svrKey equals it, meaning the last setParent call matched. Example: a path ending in
            // key server1 whose last candidate has key server2 returns null, so the object is
            // created under parent.
            key = getKey(list);

            // The Cell is resolved from the root, since parent is still null at this step, and
            // chosen by key among all cells.
            if ("Cell".equals(type)) {
                // Top Level
                ObjectName[] children = getNamesFromMap(configService, session, typeMap, parent, type);
                for (ObjectName child : children) {
                    if (setParent(configService, session, attrMap, key, objectNameFamily, child)) {
                        break;
                    }
                }
            } else {
                Object obj = null;

                // A null result means nothing exists at this step, so the whole path is reported
                // as not found and parent stays at the last matched node.
                if (isRelation) {
                    try {
                        obj = configService.getRelationship(session, parent, relOrAttrName);

                        if (obj != null) {
                            setParent(configService, session, attrMap, key, objectNameFamily, obj);
                        } else {
                            return null;
                        }
                    } catch (InvalidAttributeNameException e) {
                        // An unknown name on this parent is recovered by resolving the type under
                        // each ancestor already matched.
                        handleError(configService, session, attrMap, type, key, objectNameFamily);
                    }
                } else {
                    try {
                        obj = configService.getAttribute(session, parent, relOrAttrName, false);

                        if (obj != null) {
                            setParent(configService, session, attrMap, key, objectNameFamily, obj);
                        } else {
                            return null;
                        }
                    } catch (InvalidAttributeNameException e) {
                        handleError(configService, session, attrMap, type, key, objectNameFamily);
                    }
                }
            }
        }

        // null when the object was not found
        return key.equals(svrKey) ? removeAttrs(svrAttrList) : null;
    }

    /**
     * Creates the property's object under the parent found by the walk, first completing any
     * missing intermediate path, and uses a default template for Server objects when one matches
     * the serverType attribute. A ConfigServiceException leads to removing the offending attribute
     * and retrying creation through handleSaveOrUpdateException.
     */
    private void createNewObject(ConfigService configService, Session session,
            EnvironmentProperty prop, ObjectName oName, AttributeList xmlAttrList)
            throws ConnectorException, ConfigServiceException {
        String relOrAttPathName = getRelOrAttrName(prop);
        String type = getType(prop);

        try {
            // The oName argument is replaced by the checked parent, so each retry rechecks the
            // path.
            oName = checkFullPath(configService, session, prop, typeMap, attrMap);

            ObjectName template = null;
            
            if ("Server".equals(type)) {
                try {
                    // serverType picks the template; when it is absent this is logged and creation
                    // goes ahead without a template.
                    template = getDefaultServerTemplate((String)ConfigServiceHelper.getAttributeValue(xmlAttrList, "serverType"));
                } catch (AttributeNotFoundException e) {
                    log.info("ServerType not specified.");
                }
            }

            // serverType is removed for every type, because it is used here only to choose a
            // template and must not reach the create calls as an attribute.
            ConfigServiceHelper.removeAttribute(xmlAttrList, "serverType");
            
            if (template != null) {
                try {
                    log.info("About to create new object using a template in the server, parent ["
                            + oName.getCanonicalName()
                            + "], type ["
                            + type
                            + "], template = ["
                            + template.getCanonicalName()
                            + "], relationship/attribute name ["
                            + relOrAttPathName
                            + "], attribute list ["
                            + xmlAttrList.toString() + "].");
                    
                    ObjectName newOName = configService.createConfigDataByTemplate(session, oName, relOrAttPathName, xmlAttrList, template);

                    log.info("Successfully created new object in the server using a template. New object name ["
                            + newOName.getCanonicalName() + "].");
                } catch(ConfigServiceException e) {
                    // A command validation failure whose message starts with the matching-template
                    // text is logged with an extra hint about the profile template directory;
                    // every template failure is rethrown as RapidDeployException.
                    if (e.getMessage().startsWith("com.ibm.websphere.management.cmdframework.CommandValidationException: ADMG0253E: Matching template ")) {
                        log.error(e.getMessage() + ".  Please check this profile was created with the correct profile template directory.");
                    } else {
                        log.error(e.getMessage());
                    }
                    throw new RapidDeployException(e.getMessage());
                }
            } else {
                log.info("About to create new object in the server, parent [" + oName.getCanonicalName()
                        + "], type [" + type + "], relationship/attribute name [" + relOrAttPathName
                        + "], attribute list [" + xmlAttrList.toString() + "].");

                // Without a template the type from the path is passed explicitly.
                ObjectName newOName = configService.createConfigData(session, oName, relOrAttPathName, type,
                        xmlAttrList);

                log.info("Successfully created new object in the server. New object name ["
                        + newOName.getCanonicalName() + "].");
            }

        } catch (ConfigServiceException e) {
            // Handles missing elements that are required for creation
            // but are not expressed in the configuration xml.
            log.error("Failed to create a new object in the server. " + e.getMessage());
            
            // isSave true makes each retry call createNewObject again rather than updateObject.
            handleSaveOrUpdateException(configService, session, prop, oName, xmlAttrList, relOrAttPathName, type, e, true);
        }
    }
    
    /**
     * Reads defaultServerTemplates as adjacent pairs of server type and template name; for the
     * first entry equal to serverType, the following name is sought among Server templates whose
     * location servertype matches and whose display name equals it. Example: with {A, tA, B, tB}
     * and serverType B, i=2 matches and tB is sought. Returns null for a blank type, empty arrays
     * or no match.
     */
    private ObjectName getDefaultServerTemplate(String serverType) {
        if (StringUtils.isNotBlank(serverType) && !ArrayUtils.isEmpty(defaultServerTemplates)) {
                        
            // Stopping one short of the end keeps i + 1 inside the array.
            for (int i = 0; i < defaultServerTemplates.length - 1; i++) {
                
                String defaultServerType = defaultServerTemplates[i];
                
                if (defaultServerType.equals(serverType)) {
                    
                    String defaultTemplateName = defaultServerTemplates[i + 1];
                    
                    log.debug("ServerType: " + serverType 
                                + ", looking for default template name: " + defaultTemplateName);
                    
                    ObjectName[] serverTemplates = allTemplates.get("Server");
                    
                    if (!ArrayUtils.isEmpty(serverTemplates)) {
                        
                        for (ObjectName objectName : serverTemplates) {
                            
                            ConfigDataId configDataId = ConfigServiceHelper.getConfigDataId(objectName);
                            String contextUri = configDataId.getContextUri();
                            // The template's context URI is split into location parts; its
                            // servertype entry must equal the requested type.
                            Map<?, ?> locMap = getObjectLocation(contextUri);
                            String sType = (String) locMap.get("servertype");
                            
                            if (StringUtils.isNotBlank(sType) && serverType.equals(sType)) {
                                
                                String displayName = ConfigServiceHelper.getDisplayName(objectName);
                                
                                if (defaultTemplateName.equals(displayName)) { 
                                    log.debug("Selected Template: " + objectName.getCanonicalName());
                                    return objectName;
                                }
                            }
                        }
                    }        
                }
            }
        }
        
        // Can't find requested template name
        return null;
    }

    /**
     * Checks that the walk reached the immediate parent of the target by comparing parent's config
     * type with the type of the second-to-last segment, read at index 0 for a top-level segment
     * and index 2 for deeper ones. Example: path Cell, Node, Server with parent a Cell means the
     * Node step was not found, so the tree is walked again, creating missing attributes.
     */
    private ObjectName checkFullPath(ConfigService configService, Session session,
            EnvironmentProperty prop, Map<String, ObjectName[]> typeMap,
            Map<ObjectName, AttributeList> attrMap) throws ConfigServiceException,
            ConnectorException {
        String shouldBeType = null;

        if (getPathList(prop).size() == 2) {
            shouldBeType = getPathList(prop).get(getPathList(prop).size() - 2).get(0);
        } else {
            shouldBeType = getPathList(prop).get(getPathList(prop).size() - 2).get(2);
        }

        if (!ConfigServiceHelper.getConfigDataType(parent).equals(shouldBeType)) {
            if (log.isDebugEnabled()) {
                log.debug("full path not created");
            }
            return traversePathTreeAndCreateAttributes(configService, session, prop, typeMap, attrMap);
        }
        return parent;
    }

    /**
     * Repeats the path walk from the root, but where an attribute step finds nothing it adds an
     * empty list attribute of that name to the previous node, writes it and reads the new object
     * back, so the walk reaches the end; returns the deepest matched object, which becomes the
     * creation parent.
     */
    private ObjectName traversePathTreeAndCreateAttributes(ConfigService configService,
            Session session, EnvironmentProperty prop, Map<String, ObjectName[]> typeMap,
            Map<ObjectName, AttributeList> attrMap) throws ConfigServiceException,
            ConnectorException {
        String type = null;
        String key = null;
        boolean isRelation = false;
        String relOrAttrName = null;

        parent = null;
        objectNameFamily = new ArrayList<ObjectName>();

        List<List<String>> paths = getPathList(prop);
        // Holds the node matched by the prior segment, which is the same object parent holds when
        // each segment begins.
        ObjectName previousParent = null;

        for (List<String> list : paths) {
            isRelation = isRelation(list);
            relOrAttrName = getRelOrAttrName(list);
            type = getType(list);
            key = getKey(list);

            if (log.isDebugEnabled()) {
                if (isRelation) {
                    log.debug("Now looking for type [" + type + "], relationship name [" + relOrAttrName
                            + "], key [" + key + "], parent [" + parent.getCanonicalName() + "]");
                } else if (list.size() == 2) {
                    log.debug("Now looking for top level type [" + type + "], key [" + key + "]");
                } else {
                    log.debug("Now looking for type [" + type + "], attribute name [" + relOrAttrName
                            + "], key [" + key + "], parent [" + parent.getCanonicalName() + "]");
                }
            }

            if ("Cell".equals(type)) {
                // Top Level
                ObjectName[] children = getNamesFromMap(configService, session, typeMap, parent, type);
                for (ObjectName child : children) {
                    if (setParent(configService, session, attrMap, key, objectNameFamily, child)) {
                        break;
                    }
                }
            } else {
                Object obj = null;

                if (isRelation) {
                    try {
                        obj = configService.getRelationship(session, parent, relOrAttrName);

                        // A null relationship result matches nothing in setParent, so parent stays
                        // at the previous node.
                        setParent(configService, session, attrMap, key, objectNameFamily, obj);
                    } catch (InvalidAttributeNameException e) {
                        handleError(configService, session, attrMap, type, key, objectNameFamily);
                    }
                } else {
                    AttributeList aList = null;
                    try {
                        obj = configService.getAttribute(session, parent, relOrAttrName, false);

                        // A missing intermediate attribute is created as an empty AttributeList on
                        // the previous node and read back, so the walk continues from the new
                        // object.
                        if (obj == null) {
                            aList = configService.getAttributes(session, previousParent, null, false);
                            aList.add(new Attribute(relOrAttrName, new AttributeList()));

                            configService.setAttributes(session, previousParent, aList);
                            obj = configService.getAttribute(session, previousParent, relOrAttrName, false);
                        }

                        setParent(configService, session, attrMap, key, objectNameFamily, obj);
                    } catch (ConfigServiceException e) {
                        // Handles missing elements that are required for creation
                        // but are not expressed in the configuration xml.
                        handleSaveOrUpdateException(configService, session, prop, previousParent, aList,
                                relOrAttrName, type, e, false);

                        // After recovery the attribute is read again from parent and matched by
                        // key so the walk can continue to the next segment.
                        obj = configService.getAttribute(session, parent, relOrAttrName, false);
                        setParent(configService, session, attrMap, key, objectNameFamily, obj);
                    }
                }
            }
            // Recorded so the next attribute step can add a missing child to this node.
            previousParent = parent;
        }
        return parent;
    }

    /**
     * Writes the parsed attributes to the object held in parent, found by findAttributeList; when
     * the server rejects them, handleSaveOrUpdateException strips the offending attribute and
     * retries with isSave false.
     */
    private void updateObject(ConfigService configService, Session session, EnvironmentProperty prop,
            ObjectName oName, AttributeList xmlAttrList)
            throws ConfigServiceException, ConnectorException {
        String relOrAttPathName = getRelOrAttrName(prop);
        String type = getType(prop);

        try {
            log.info("About to update existing object in the server, parent ["
                    + parent.getCanonicalName() + "], type [" + type
                    + "], relationship/attribute name [" + relOrAttPathName + "].");

            log.info("Original server value: " + svrAttrList.toString());
            log.info("New xml value:         " + xmlAttrList.toString());

            configService.setAttributes(session, parent, xmlAttrList);
            
            log.info("Successfully updated object");
            
        } catch (ConfigServiceException e) {
            // Handles attributes the server rejects by removing them and retrying.
            log.error("Failed to update object. " + e.getMessage());
            
            handleSaveOrUpdateException(configService, session, prop, parent, xmlAttrList, relOrAttPathName, type,
                    e, false);
        }
    }

    /**
     * Unwraps one level: when the cause is itself a ConfigServiceException, the cause is handled
     * instead, because its subtype carries the attribute path or type the recovery needs.
     */
    private void handleSaveOrUpdateException(ConfigService configService, Session session,
            EnvironmentProperty prop, ObjectName oName, AttributeList xmlAttrList,
            String relOrAttPathName, String type, ConfigServiceException e, boolean isSave)
            throws ConfigServiceException, ConnectorException {
        if (e.getCause() instanceof ConfigServiceException) {
            handleConfigServiceException(configService, session, relOrAttPathName, oName, xmlAttrList,
                    (ConfigServiceException) e.getCause(), prop, isSave);
        } else {
            handleConfigServiceException(configService, session, relOrAttPathName, oName, xmlAttrList, e, prop,
                    isSave);
        }
    }

    /**
     * Chooses how to shrink the attribute list by exception subtype: read-only and unknown names
     * remove the reported path, a rejected data type removes the attribute holding objects of that
     * type, and rejected values remove the path, or the paths recursively for messages starting
     * ADMG0013E. Any other failure ends the property with a RapidDeployException.
     */
    private void handleConfigServiceException(ConfigService configService, Session session,
            String relOrAttrName, ObjectName oName, AttributeList xmlAttrList, ConfigServiceException e,
            EnvironmentProperty prop, boolean isSave) throws ConfigServiceException, ConnectorException {
        if (e instanceof ReadOnlyAttributeException) {
            // remove attribute and try again
            String[] paths = ((ReadOnlyAttributeException) e).getAttributePath();
            removePathAttribute(configService, session, relOrAttrName, oName, xmlAttrList, e, prop, paths,
                    isSave);

        } else if (e instanceof InvalidAttributeNameException) {
            // remove attribute and try again
            String[] paths = ((InvalidAttributeNameException) e).getAttributePath();
            removePathAttribute(configService, session, relOrAttrName, oName, xmlAttrList, e, prop, paths,
                    isSave);

        } else if (e instanceof InvalidConfigDataTypeException) {
            String type = ((InvalidConfigDataTypeException) e).getType();
            removeAttributeType(configService, session, relOrAttrName, oName, xmlAttrList, type, prop, isSave);

        } else if (e instanceof InvalidAttributeValException) {

            // ADMG0013E: remove the offending attribute paths recursively
            if (e.getMessage().startsWith("ADMG0013E")) {

                String[] paths = ((InvalidAttributeValException) e).getAttributePath();
                recursivePathRemoval(0, paths, xmlAttrList, isSave);
            } else {

                String[] paths = ((InvalidAttributeValException) e).getAttributePath();
                removePathAttribute(configService, session, relOrAttrName, oName, xmlAttrList, e, prop, paths,
                        isSave);
            }

        } else {
            throw new RapidDeployException("Unable to process snapshot data, key [" + prop.getKey()
                    + "], value [" + prop.getValue() + "]", e);
        }

    }

    /**
     * When the reported path names a sub-attribute, that attribute is removed; when the path is
     * empty or names the object itself, the first attribute with a blank value is removed instead.
     * Example: paths {ssl} with relOrAttrName threadPool removes ssl, while paths {threadPool}
     * removes the first blank attribute. If no blank attribute exists the property fails.
     */
    private void removePathAttribute(ConfigService configService, Session session, String relOrAttrName,
            ObjectName oName, AttributeList xmlAttrList, ConfigServiceException e, EnvironmentProperty prop,
            String[] paths, boolean isSave) throws ConfigServiceException, ConnectorException {
        if (paths.length > 0 && !(paths[0].toString().equals(relOrAttrName.toString()))) {
            removeAttribute(configService, session, relOrAttrName, oName, xmlAttrList, paths[0], prop, isSave);
        } else {
            String path = null;

            if (xmlAttrList != null) {
                for (Object object : xmlAttrList) {
                    Attribute attr = (Attribute) object;

                    // A null value, or one whose string form is empty, counts as blank; only the
                    // first such attribute is removed on each pass.
                    if (attr.getValue() == null || "".equals(attr.getValue().toString())) {
                        path = attr.getName();
                        break;
                    }
                }
            }

            if (path == null) {
                throw new RapidDeployException("Unable to process snapshot data, key [" + prop.getKey()
                        + "], value [" + prop.getValue() + "]", e);
            } else {
                removeAttribute(configService, session, relOrAttrName, oName, xmlAttrList, path, prop, isSave);
            }
        }
    }

    /**
     * Removes the named attribute and retries the create or update with what remains. Every retry
     * follows a removal that shrank the list, so the cycle ends when a removal finds nothing, the
     * server accepts, or the list becomes empty, in which case the property finishes with no write
     * and no error.
     */
    private void removeAttribute(ConfigService configService, Session session, String relOrAttrName,
            ObjectName oName, AttributeList xmlAttrList, String attributeNameToRemove, EnvironmentProperty prop,
            boolean isSave) throws ConfigServiceException, ConnectorException {
        // A blank name is ignored, leaving the list and the session unchanged.
        if (attributeNameToRemove != null && !"".equals(attributeNameToRemove.trim())) {
            try {
                // Size is taken before removal so a name that matched nothing can be detected.
                int sizeBefore = xmlAttrList.size();
                ConfigServiceHelper.removeAttribute(xmlAttrList, attributeNameToRemove);
                xmlAttrList.trimToSize();

                // Nothing was removed, so retrying would fail the same way.
                if (xmlAttrList.size() == sizeBefore) {
                    throw new RapidDeployException("Unable to process snapshot data, key [" + prop.getKey()
                            + "], value [" + prop.getValue() + "]");
                }

                // Wont be able to update with an empty list
                if (!xmlAttrList.isEmpty()) {
                    if (isSave) {
                        createNewObject(configService, session, prop, oName, xmlAttrList);
                    } else {
                        updateObject(configService, session, prop, oName, xmlAttrList);
                    }
                }
            } catch (ConfigServiceException ex) {
                // A further rejection from the retry goes back through the same dispatch, which
                // removes another attribute.
                handleConfigServiceException(configService, session, relOrAttrName, oName, xmlAttrList, ex, prop,
                        isSave);
            }
        }
    }

    /**
     * Turns a rejected config data type back into an attribute name so removeAttribute can strip
     * that attribute and retry.
     */
    private void removeAttributeType(ConfigService configService, Session session, String relOrAttrName,
            ObjectName oName1, AttributeList xmlAttrList, String attributeTypeToRemove,
            EnvironmentProperty prop, boolean isSave) throws ConfigServiceException, ConnectorException {
        if (attributeTypeToRemove != null && !"".equals(attributeTypeToRemove.trim())) {

            String attributeNameToRemove = null;

            // Finds the first attribute whose value, or any element of its list value, is a config
            // object of the rejected type. If none matches, the property cannot be applied and an
            // error is raised.
            for (Object object : xmlAttrList) {
                Attribute attr = (Attribute) object;

                if (attr.getValue() instanceof ObjectName) {
                    String type = ConfigServiceHelper.getConfigDataType((ObjectName) attr.getValue());
                    if (type.equals(attributeTypeToRemove)) {
                        attributeNameToRemove = attr.getName();
                        break;
                    }
                } else if (attr.getValue() instanceof List) {
                    List<Object> list = (List<Object>) attr.getValue();
                    boolean isMatch = false;

                    for (Object object2 : list) {
                        ObjectName oName = (ObjectName) object2;
                        String type = ConfigServiceHelper.getConfigDataType(oName);

                        if (type.equals(attributeTypeToRemove)) {
                            attributeNameToRemove = attr.getName();
                            isMatch = true;
                            break;
                        }
                    }

                    // Ends the outer scan once an inner match is found, so the first matching
                    // attribute is the one removed.
                    if (isMatch) {
                        break;
                    }
                }
            }

            if (attributeNameToRemove == null) {
                throw new RapidDeployException("Unable to process snapshot data, key [" + prop.getKey()
                        + "], value [" + prop.getValue() + "]");
            }

            removeAttribute(configService, session, relOrAttrName, oName1, xmlAttrList, attributeNameToRemove,
                    prop, isSave);

        }
    }

    /**
     * Recovers from an unknown relationship or attribute name by resolving objects of the wanted
     * type under each ancestor already matched, in order, and taking the first whose key matches;
     * with no match parent is left unchanged.
     */
    private void handleError(ConfigService configService, Session session,
            Map<ObjectName, AttributeList> attrMap, String type, String key,
            List<ObjectName> objectNameFamily) throws ConfigServiceException,
            ConnectorException {
        // the original parent may have been incorrect, so try children now
        for (int j = 0; j < objectNameFamily.size(); j++) {
            // setParent appends to the list being scanned, but the loop breaks right after a
            // match, so the appended entry is never scanned.
            ObjectName[] oNames = configService.resolve(session, objectNameFamily.get(j), type);
            boolean found = false;
            for (ObjectName objectName : oNames) {
                if (setParent(configService, session, attrMap, key, objectNameFamily, objectName)) {
                    found = true;
                    break;
                }
            }
            if (found)
                break;
        }
    }

    /**
     * Accepts whatever getRelationship or getAttribute returned, a single name, an array or a
     * list, and stops at the first element whose key matches. Any other value, null included,
     * leaves parent unchanged.
     */
    private void setParent(ConfigService configService, Session session,
            Map<ObjectName, AttributeList> attrMap, String key, List<ObjectName> objectNameFamily,
            Object obj) throws ConfigServiceException, ConnectorException {
        if (obj instanceof ObjectName) {
            setParent(configService, session, attrMap, key, objectNameFamily, (ObjectName) obj);
        } else if (obj instanceof ObjectName[]) {
            for (ObjectName oName : (ObjectName[]) obj) {
                if (setParent(configService, session, attrMap, key, objectNameFamily, oName)) {
                    break;
                }
            }
        } else if (obj instanceof List) {
            for (Object oParent : (List) obj) {
                if (setParent(configService, session, attrMap, key, objectNameFamily, (ObjectName) oParent)) {
                    break;
                }
            }
        }
    }

    /**
     * Reads or reuses the object's attributes and derives its key; svrAttrList and svrKey are
     * overwritten even on a mismatch, so after a failed scan they describe the last candidate. On
     * a match the object becomes parent and joins objectNameFamily.
     */
    private boolean setParent(ConfigService configService, Session session,
            Map<ObjectName, AttributeList> attrMap, String key, List<ObjectName> objectNameFamily,
            ObjectName oName) throws ConfigServiceException, ConnectorException {
        svrAttrList = getListFromMap(configService, session, attrMap, oName);
        svrKey = getKeyForList(session, configService, oName, svrAttrList);

        if (svrKey.equals(key)) {
            parent = oName;
            objectNameFamily.add(parent);
            return true;
        }

        return false;
    }

    /**
     * Caches by type name only, so a later call for the same type returns the cached array
     * whatever parent is passed; both callers use it just for Cell lookups from a null parent.
     */
    private ObjectName[] getNamesFromMap(ConfigService configService, Session session,
            Map<String, ObjectName[]> typeMap, ObjectName parent, String type)
            throws ConfigServiceException,
            ConnectorException {
        if (typeMap.containsKey(type)) {
            return typeMap.get(type);
        }

        ObjectName[] children = configService.resolve(session, parent, type);
        typeMap.put(type, children);

        return children;
    }

    /**
     * Reads all attributes of an object once per run and serves later lookups from attrMap; the
     * returned list is the cached instance itself.
     */
    private AttributeList getListFromMap(ConfigService configService, Session session,
            Map<ObjectName, AttributeList> attrMap, ObjectName oName)
            throws ConfigServiceException,
            ConnectorException {
        if (attrMap.containsKey(oName)) {
            return attrMap.get(oName);
        }

        AttributeList list = configService.getAttributes(session, oName, null, false);
        attrMap.put(oName, list);

        return list;
    }

    /**
     * Builds a comparison copy of the server attributes that keeps only plain values: null values,
     * system attributes, ObjectName and ConfigDataId references, and lists holding any ObjectName
     * are dropped, other lists are kept. Example: {a=x, b=null, c=[ObjectName], d=[p]} yields
     * {a=x, d=[p]}.
     */
    private AttributeList removeAttrs(AttributeList svrAttrList) {

        AttributeList list = new AttributeList();

        for (Object object : svrAttrList) {
            Attribute attr = (Attribute) object;

            // Skip null values & system attributes.
            if (attr.getValue() == null || SystemAttributes.isSystemAttribute(attr.getName())) {
                continue;
            }

            // Skip Lists of ObjectNames - for which there is nothing to compare.
            if (attr.getValue() instanceof List) {
                boolean isObjectNameList = false;
                // One ObjectName anywhere in the list marks the whole list as references.
                for (Object object2 : (List) attr.getValue()) {
                    if (object2 instanceof ObjectName) {
                        isObjectNameList = true;
                        break;
                    }
                }

                if (isObjectNameList) {
                    continue;
                }

                // Lists of plain values stay, so their contents take part in the comparison.
                list.add(attr);
                continue;
            }

            // Skip ObjectNames or ConfigDataId Objects - for which there is nothing to compare.
            if (attr.getValue() instanceof ObjectName || attr.getValue() instanceof ConfigDataId) {
                continue;
            }

            list.add(attr);
        }

        list.trimToSize();
        return list;
    }
}
