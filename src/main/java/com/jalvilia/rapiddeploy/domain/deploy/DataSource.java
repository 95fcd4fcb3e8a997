package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A WebSphere JDBC data source definition.
 */
@Entity
@Table(name = "DATASOURCES")
public class DataSource implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;

	private String dsname;

	private String jndiName;

	private String description;

	private String dbUrl;

	private String username;

	private String password;

	private String jaasAlias;

	private String helperClass;

	private String cmpConnectionFactoryName;

	private String attributes;

	private String purgePolicy;

	private Integer statementCacheSize;

	private Integer connectionPoolMin;

	private Integer connectionPoolMax;

	private Integer connectionTimeout;

	private Integer agedTimeout;

	private Integer unusedTimeout;

	private Integer reapTime;

	private Integer stuckTime;

	private Integer stuckTimerTime;

	private Integer stuckThreshold;

	@ManyToOne
	private DatabaseProvider databaseProvider;

	public String getDsname() {
		return dsname;
	}

	public String getJndiName() {
		return jndiName;
	}

	public String getDbUrl() {
		return dbUrl;
	}
}
