package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The WebSphere JDBC provider of a DataSource.
 */
@Entity
@Table(name = "DATABASE_PROVIDERS")
public class DatabaseProvider implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
}
