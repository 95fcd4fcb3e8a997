package com.jalvilia.rapiddeploy.domain.file;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A properties file of a project target, with the checksum of its last read content and the
 * properties read from it.
 */
@Entity
@Table(name = "PROPERTY_FILES")
public class PropertyFile implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "property_files_seq")
	@SequenceGenerator(name = "property_files_seq", sequenceName = "property_files_seq", allocationSize = 1)
	private Integer id;

	private String filePath;

	private String checkSum;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChanged;

	@ManyToOne
	@JoinColumn(name = "PROJECT_ID")
	private Project project;

	private String serverName;

	private String environmentName;

	private String applicationName;

	@OneToMany(mappedBy = "propertyFile", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();

	public Integer getId() {
		return id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public Date getLastChanged() {
		return lastChanged;
	}

	public void setLastChanged(Date lastChanged) {
		this.lastChanged = lastChanged;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getEnvironmentName() {
		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public List<EnvironmentProperty> getEnvironmentProperties() {
		return environmentProperties;
	}
}
