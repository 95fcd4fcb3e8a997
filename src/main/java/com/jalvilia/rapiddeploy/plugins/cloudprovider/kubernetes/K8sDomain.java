/*
 * Plain JAXB root bean that carries Kubernetes settings: where the kubeconfig lives, the target
 * namespace and service, whether a service should be created, and the YAML file paths for a new
 * service and pod. It has only getters and setters, with no defaults and no validation, so every
 * field stays null until it is set.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class K8sDomain implements Cloneable, Serializable {
	
	private static final long serialVersionUID = -2607480259686177362L;
	private String kubeConfigPath;
	private String namespace;
	private String serviceName;
	/**
	 * Boxed Boolean, so it is null when unset, and unboxing it in a condition would throw
	 * NullPointerException.
	 */
	private Boolean createService;
	private String newServiceYamlPath;
	private String newPodYamlPath;
	
	public String getKubeConfigPath() {
		return kubeConfigPath;
	}
	public void setKubeConfigPath(String kubeConfigPath) {
		this.kubeConfigPath = kubeConfigPath;
	}
	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public Boolean getCreateService() {
		return createService;
	}
	public void setCreateService(Boolean createService) {
		this.createService = createService;
	}
	public String getNewServiceYamlPath() {
		return newServiceYamlPath;
	}
	public void setNewServiceYamlPath(String newServiceYamlPath) {
		this.newServiceYamlPath = newServiceYamlPath;
	}
	public String getNewPodYamlPath() {
		return newPodYamlPath;
	}
	public void setNewPodYamlPath(String newPodYamlPath) {
		this.newPodYamlPath = newPodYamlPath;
	}

}
