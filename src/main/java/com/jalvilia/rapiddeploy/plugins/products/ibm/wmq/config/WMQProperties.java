/*
 * Holds the property keys and values shared by the WMQ deployment code. Per-queue-manager keys are
 * assembled from PROPERTY_QMGR_START, a configured name and one of the "_END" suffixes.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.config;

public class WMQProperties {

    public static final String OVERRIDE_SCOPE_LOCAL = "local";
    public static final String OVERRIDE_SCOPE_PROJECT = "project";
    public static final String OVERRIDE_SCOPE_GLOBAL = "global";

    /**
     * These properties can be use to provide MQSC source replacement tokens as specified in the properties file
     */
    public static final String PROPERTY_OVERRIDE_FILE_LOCATION = "wmq.overrides.file.location";

    public static final String PROPERTY_PREVIEW_MODE = "wmq.qmgr.previewmode";
    public static final String PROPERTY_MQSC_CLIENT = "wmq.qmgr.mqsc.client";

    // Directory of the RapidDeploy properties file
    public static final String PROPERTY_RAPPIDEPLOY_PROPERTIES_DIR = "wmq.qmgr.rappideploy.properties.dir";

    // Location of the mqsc files to deploy
    public static final String PROPERTY_MQSC_FILE_LOCATIONS = "wmq.mqsc.file.locations";

    public static final String PROPERTY_XML_CONFIG_FILE = "PROPERTY_XML_CONFIG_FILE";
    public static final String PROPERTY_XML_CONFIG_STRING = "PROPERTY_XML_CONFIG_STRING";

    // General properties
    public static final String PROPERTY_QMGR_START = "wmq.qmgr.";
    /**
     * With the shared prefix this is "wmq.qmgr.names", the list that decides which per-name keys
     * are read.
     */
    public static final String PROPERTY_QMGR_NAMES = PROPERTY_QMGR_START + "names";
    /**
     * This key is built on the shared prefix but has no queue manager name, so it is a single
     * setting for all queue managers.
     */
    public static final String PROPERTY_DEPLOYMENT_TIMEOUT = PROPERTY_QMGR_START + "deployment.timeoutsecs";

    // Property end strings
    public static final String PROPERTY_VERSION_END = ".version";
    public static final String PROPERTY_CONNECTION_END = ".connection";
    public static final String PROPERTY_FOLDERSTOINCLUDE_END = ".folderstoinclude";
    public static final String PROPERTY_OS_END = ".os";
    public static final String PROPERTY_NAME_END = ".name";
    public static final String PROPERTY_ROOTFOLDER_END = ".rootfolder";
    /**
     * Despite its place among the suffixes, this is a complete key with no prefix, and its value
     * is read as a set of override objects, not as text.
     */
    public static final String PROPERTY_OVERRIDES = "override.properties";
    public static final String PROPERTY_DEPLOYMENT_MODE_END = ".deploymentmode";

}
