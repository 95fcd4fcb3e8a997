/*
 * Mutable settings bean for a VMware deployment: the service endpoint and credentials, the target
 * host, datastore, resource pool and template, and the flags and counts for the instances to
 * create or start. Plain getters and setters hold all state, so fields stay null until set. The
 * hash code is computed by reflection over the fields, the text form leaves out the password, and
 * the XML form is produced by a shared writer.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.vmware;

import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Marks the class as a JAXB root element so an instance can be marshalled as a whole document.
 */
@XmlRootElement
public class VMwareDomain implements Cloneable, Serializable {

	/**
	 * A fixed id keeps serialized instances readable after recompiling, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 8216583204426195344L;
	
	private String vmwareServiceUrl;
    private String username;
    private String password;
    /**
     * This field and the server count are kept as text, with no parsing or range check in this
     * class.
     */
    private String virtualMachines;
    /**
     * The wrapper type lets these flags be null, which is distinct from false, when they were
     * never set.
     */
    private Boolean startInstance;
    private Boolean createInstance;
    private String instanceName;
    private String numberOfServers;
    private String templateName;
    private String host;
    private String datastore;
    private String resourcePool;

    public String getVmwareServiceUrl() {
        return vmwareServiceUrl;
    }

    public void setVmwareServiceUrl(String vmwareServiceUrl) {
        this.vmwareServiceUrl = vmwareServiceUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualMachines() {
        return virtualMachines;
    }

    public void setVirtualMachines(String virtualMachines) {
        this.virtualMachines = virtualMachines;
    }

	public Boolean getStartInstance() {
		return startInstance;
	}

	public void setStartInstance(Boolean startInstance) {
		this.startInstance = startInstance;
	}

	public Boolean getCreateInstance() {
		return createInstance;
	}

	public void setCreateInstance(Boolean createInstance) {
		this.createInstance = createInstance;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getNumberOfServers() {
		return numberOfServers;
	}

	public void setNumberOfServers(String numberOfServers) {
		this.numberOfServers = numberOfServers;
	}

	public void setDatastore(String datastore) {
		this.datastore = datastore;
	}

	public String getDatastore() {
		return datastore;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public String getResourcePool() {
		return resourcePool;
	}

	public void setResourcePool(String resourcePool) {
		this.resourcePool = resourcePool;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	@Override
	public int hashCode() {
		// The reflective hash covers every non-static, non-transient field, password included, so
		// changing any setting changes the hash of an instance already stored in a hash-based
		// collection.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		// Reflection prints every field except the password, so this output does not carry the
		// credential wherever it is logged.
		return new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
				.setExcludeFieldNames("password").toString();
	}

	/**
	 * The XML text comes from the shared object-to-XML writer, with the class's JAXB root
	 * annotation marking it as a root element.
	 */
	public String toXML() {
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}
}
