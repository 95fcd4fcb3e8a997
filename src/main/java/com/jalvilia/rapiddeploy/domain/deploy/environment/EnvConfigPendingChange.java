package com.jalvilia.rapiddeploy.domain.deploy.environment;

import com.jalvilia.rapiddeploy.domain.RapidDeployObject;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A target configuration change (edit or promotion) waiting for approval; the environment
 * configuration travels as XML of the class named in envClass.
 */
@Entity
@Table(name = "ENV_CONFIG_PENDING_CHANGE")
@SequenceGenerator(name = "rdo_sequence", sequenceName = "env_config_pending_change_seq", allocationSize = 1)
public class EnvConfigPendingChange extends RapidDeployObject {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "REQUESTER")
	private UserDetail requester;

	@Column(length = 2000)
	private String note;

	@ManyToOne
	@JoinColumn(name = "ENVIRONMENT_ID")
	private Environment environment;

	@ManyToOne
	@JoinColumn(name = "DEPLOYMENT_COMPONENT_ID")
	private DeploymentComponent deploymentComponent;

	@Temporal(TemporalType.TIMESTAMP)
	private Date requestDate;

	@ManyToOne
	@JoinColumn(name = "PROJECT_ID")
	private Project project;

	private String envClass;

	@Lob
	private String envConfig;

	@Enumerated(EnumType.STRING)
	private EnvConfigPendingChangeType envConfigPendingChangeType;

	private transient Approval approval;

	public UserDetail getRequester() {
		return requester;
	}

	public void setRequester(UserDetail requester) {
		this.requester = requester;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public DeploymentComponent getDeploymentComponent() {
		return deploymentComponent;
	}

	public void setDeploymentComponent(DeploymentComponent deploymentComponent) {
		this.deploymentComponent = deploymentComponent;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public String getEnvironmentClass() {
		return envClass;
	}

	public void setEnvironmentClass(String envClass) {
		this.envClass = envClass;
	}

	public String getEnvironmentConfiguration() {
		return envConfig;
	}

	public void setEnvironmentConfiguration(String envConfig) {
		this.envConfig = envConfig;
	}

	public EnvConfigPendingChangeType getEnvConfigPendingChangeType() {
		return envConfigPendingChangeType;
	}

	public void setEnvConfigPendingChangeType(EnvConfigPendingChangeType envConfigPendingChangeType) {
		this.envConfigPendingChangeType = envConfigPendingChangeType;
	}

	public Approval getApproval() {
		return approval;
	}

	public void setApproval(Approval approval) {
		this.approval = approval;
	}
}
