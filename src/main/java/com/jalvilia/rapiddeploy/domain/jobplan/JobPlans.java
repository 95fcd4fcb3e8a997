package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collection;

/**
 * REST response holding a list of job plans.
 */
@XmlRootElement(name = "jobPlans")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobPlans {

	@XmlElement(name = "jobPlan")
	private Collection<JobPlan> jobPlans;

	JobPlans() {
	}

	public JobPlans(Collection<JobPlan> jobPlans) {
		this.jobPlans = jobPlans;
	}

	public Collection<JobPlan> getJobPlans() {
		return jobPlans;
	}
}
