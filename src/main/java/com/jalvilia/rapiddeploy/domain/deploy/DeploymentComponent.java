package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A project target: the project's application (deployable component) on one environment.
 */
@Entity
@Table(name = "DEPLOYMENT_COMPONENT")
public class DeploymentComponent extends SelectableNode implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "deployment_component_sequence")
	@SequenceGenerator(name = "deployment_component_sequence", sequenceName = "deployment_component_sequence", allocationSize = 1)
	private Integer id;

	@ManyToOne
	@JoinColumn(name = "ENVIRONMENT_ID")
	private Environment environment;

	@ManyToOne
	@JoinColumn(name = "DEPLOYABLE_COMPONENT_ID")
	private DeployableComponent deployableComponent;

	@ManyToOne
	@JoinColumn(name = "PROJECT_ID")
	private Project project;

	/**
	 * An application as a node of the targets tree is named by its deployable component and hangs
	 * under its environment, unless a name or parent was set.
	 */
	@Override
	public String getSelectableNodeName() {
		return super.getSelectableNodeName() != null || deployableComponent == null ? super.getSelectableNodeName() : deployableComponent.getName();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends SelectableNode> T getParent() {
		return super.getParent() != null ? super.getParent() : (T) environment;
	}

	/**
	 * The application part of a target name "server.environment.application".
	 */
	public static String parseName(String targetName) {
		return StringUtils.split(targetName, '.')[2];
	}

	public String getEnvironmentName() {
		return getParent() != null ? getParent().getSelectableNodeName() : null;
	}

	public String getServerName() {
		return getParent() != null && getParent().getParent() != null ? getParent().getParent().getSelectableNodeName() : null;
	}

	public Integer getId() {
		return id;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public DeployableComponent getDeployableComponent() {
		return deployableComponent;
	}

	public void setDeployableComponent(DeployableComponent deployableComponent) {
		this.deployableComponent = deployableComponent;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
