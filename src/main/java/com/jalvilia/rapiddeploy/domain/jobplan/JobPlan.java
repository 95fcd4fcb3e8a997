package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored job plan: its pipelines are kept as XML in planData; securityName is the user or group
 * the plan belongs to.
 */
@Entity
@Table(name = "DEPLOYMENT_PLAN")
@XmlRootElement(name = "jobPlan")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "deployment_plan_sequence")
	@SequenceGenerator(name = "deployment_plan_sequence", sequenceName = "deployment_plan_sequence", allocationSize = 1)
	private Integer id;

	private String name;

	@Column(length = 2000)
	private String description;

	private String securityName;

	@Lob
	private String planData;

	/** When the plan was stored; plans stored before a date are purged. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date collectionDate;

	public JobPlan() {
	}

	public JobPlan(String name, String description, String planData, String securityName) {
		this.name = name;
		this.description = description;
		this.planData = planData;
		this.securityName = securityName;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public String getPlanData() {
		return planData;
	}

	public void setPlanData(String planData) {
		this.planData = planData;
	}

	public Date getCollectionDate() {
		return collectionDate;
	}

	public void setCollectionDate(Date collectionDate) {
		this.collectionDate = collectionDate;
	}

	@Override
	public String toString() {
		return "JobPlan [" + id + " " + name + "]";
	}
}
