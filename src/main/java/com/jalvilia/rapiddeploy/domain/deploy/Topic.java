package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A WebSphere JMS topic definition.
 */
@Entity
@Table(name = "TOPICS")
public class Topic implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;

	private String name;

	private String baseName;

	private String managerName;

	private String brokerDurSubQ;

	private String brokerCCDSubQ;

	private String ccsid;

	private String decimalEncoding;

	private String expiry;

	private Integer specifiedExpiry;

	private String priority;

	private Integer specifiedPriority;

	private String persistence;

	private String targetClient;

	@ManyToOne
	private TCF_JMSLibrary jmsLibrary;
}
