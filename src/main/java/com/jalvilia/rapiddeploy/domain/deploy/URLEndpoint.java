package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;

/**
 * A WebSphere URL resource definition.
 */
@Entity
@Table(name = "URL_ENDPOINTS")
public class URLEndpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;

	@Transient
	private String name;

	private String jndiName;

	private String url;

	private String description;

	@ManyToOne
	private URLLibrary urlLibrary;

	public String getName() {
		return name;
	}

	public String getJndiName() {
		return jndiName;
	}

	public String getUrl() {
		return url;
	}
}
