package com.jalvilia.rapiddeploy.domain.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * REST response holding a list of current jobs.
 */
@XmlRootElement(name = "queuedJobs")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueuedJobs {

	@XmlElement(name = "job")
	private List<QueuedJob> jobs;

	QueuedJobs() {
	}

	public QueuedJobs(List<QueuedJob> jobs) {
		this.jobs = jobs;
	}

	public List<QueuedJob> getJobs() {
		return jobs;
	}
}
