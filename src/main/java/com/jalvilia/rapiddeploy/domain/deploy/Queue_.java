/*
 * Declares the JPA static metamodel for the Queue entity, which the provider populates when the
 * persistence unit starts. Typed Criteria queries use the SingularAttribute fields, and
 * string-based APIs use the constants with the same names. Each entry must keep matching a Queue
 * property in name and type.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Queue.class)
public abstract class Queue_ {

	public static volatile SingularAttribute<Queue, String> baseQueueName;
	public static volatile SingularAttribute<Queue, String> priority;
	public static volatile SingularAttribute<Queue, String> baseQueueManagerName;
	public static volatile SingularAttribute<Queue, String> decimalEncoding;
	public static volatile SingularAttribute<Queue, String> ccsid;
	public static volatile SingularAttribute<Queue, Integer> specifiedExpiry;
	public static volatile SingularAttribute<Queue, Integer> specifiedPriority;
	/**
	 * This attribute is typed as QCF_JMSLibrary, so a criteria path through it reaches that type's
	 * attributes instead of a plain value.
	 */
	public static volatile SingularAttribute<Queue, QCF_JMSLibrary> jmsLibrary;
	public static volatile SingularAttribute<Queue, String> name;
	public static volatile SingularAttribute<Queue, String> persistence;
	public static volatile SingularAttribute<Queue, String> targetClient;
	public static volatile SingularAttribute<Queue, Integer> id;
	public static volatile SingularAttribute<Queue, String> expiry;

	/**
	 * Each constant's value equals the matching field's name, for example BASE_QUEUE_NAME is
	 * "baseQueueName", and a renamed property needs both updated.
	 */
	public static final String BASE_QUEUE_NAME = "baseQueueName";
	public static final String PRIORITY = "priority";
	public static final String BASE_QUEUE_MANAGER_NAME = "baseQueueManagerName";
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

}
