package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The WebSphere topic connection factory library of a Topic.
 */
@Entity
@Table(name = "TCF_JMS_LIBRARIES")
public class TCF_JMSLibrary implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
}
