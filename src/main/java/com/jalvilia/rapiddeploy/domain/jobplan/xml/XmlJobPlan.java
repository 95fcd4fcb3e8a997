package com.jalvilia.rapiddeploy.domain.jobplan.xml;

import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A job plan as the REST API returns it: its identity and its content.
 */
@XmlRootElement(name = "jobPlan")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlJobPlan {

	@XmlAttribute
	private Integer id;
	@XmlAttribute
	private String name;
	@XmlElement
	private String description;
	@XmlAttribute
	private String securityName;
	@XmlElement(name = "JobPlanData")
	private JobPlanData planData;

	XmlJobPlan() {
	}

	public XmlJobPlan(JobPlan jobPlan, JobPlanData planData) {
		this.id = jobPlan.getId();
		this.name = jobPlan.getName();
		this.description = jobPlan.getDescription();
		this.securityName = jobPlan.getSecurityName();
		this.planData = planData;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getSecurityName() {
		return securityName;
	}

	public JobPlanData getPlanData() {
		return planData;
	}
}
