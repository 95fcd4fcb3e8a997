/*
 * Declares the JPA static metamodel for the Topic entity, which the provider fills when the
 * persistence unit starts. It has the same attributes as Queue_ except the base queue and queue
 * manager names, and adds managerName, baseName and two broker fields. Typed Criteria queries use
 * the fields, and string-based APIs use the matching constants.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Topic.class)
public abstract class Topic_ {

	public static volatile SingularAttribute<Topic, String> managerName;
	public static volatile SingularAttribute<Topic, String> priority;
	public static volatile SingularAttribute<Topic, String> decimalEncoding;
	public static volatile SingularAttribute<Topic, String> ccsid;
	public static volatile SingularAttribute<Topic, Integer> specifiedExpiry;
	public static volatile SingularAttribute<Topic, Integer> specifiedPriority;
	/**
	 * Topics reference TCF_JMSLibrary, whereas queues reference QCF_JMSLibrary, so criteria paths
	 * through jmsLibrary reach different types in the two metamodels.
	 */
	public static volatile SingularAttribute<Topic, TCF_JMSLibrary> jmsLibrary;
	public static volatile SingularAttribute<Topic, String> name;
	public static volatile SingularAttribute<Topic, String> persistence;
	public static volatile SingularAttribute<Topic, String> targetClient;
	public static volatile SingularAttribute<Topic, Integer> id;
	public static volatile SingularAttribute<Topic, String> expiry;
	public static volatile SingularAttribute<Topic, String> brokerDurSubQ;
	public static volatile SingularAttribute<Topic, String> baseName;
	public static volatile SingularAttribute<Topic, String> brokerCCDSubQ;

	public static final String MANAGER_NAME = "managerName";
	public static final String PRIORITY = "priority";
	public static final String DECIMAL_ENCODING = "decimalEncoding";
	public static final String CCSID = "ccsid";
	public static final String SPECIFIED_EXPIRY = "specifiedExpiry";
	public static final String SPECIFIED_PRIORITY = "specifiedPriority";
	public static final String JMS_LIBRARY = "jmsLibrary";
	public static final String NAME = "name";
	public static final String PERSISTENCE = "persistence";
	public static final String TARGET_CLIENT = "targetClient";
	public static final String ID = "id";
	public static final String EXPIRY = "expiry";
	public static final String BROKER_DUR_SUB_Q = "brokerDurSubQ";
	public static final String BASE_NAME = "baseName";
	/**
	 * The constant name breaks the words differently from the field, but its value "brokerCCDSubQ"
	 * matches the attribute name exactly, and the value is what queries use.
	 */
	public static final String BROKER_CC_DSUB_Q = "brokerCCDSubQ";

}
