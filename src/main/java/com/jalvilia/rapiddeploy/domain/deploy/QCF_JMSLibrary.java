package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The WebSphere queue connection factory library of a Queue.
 */
@Entity
@Table(name = "QCF_JMS_LIBRARIES")
public class QCF_JMSLibrary implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
}
