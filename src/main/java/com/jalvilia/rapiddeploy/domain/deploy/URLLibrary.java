package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The WebSphere URL provider of a URLEndpoint.
 */
@Entity
@Table(name = "URL_LIBRARIES")
public class URLLibrary implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
}
