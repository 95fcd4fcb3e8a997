package com.jalvilia.rapiddeploy.domain.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.Date;

/**
 * A current job as the REST API lists it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QueuedJob {

	private Integer id;
	private String description;
	private JobStatus status;
	private String userName;
	private Date requestDate;
	private Date startDate;

	QueuedJob() {
	}

	public QueuedJob(JobRequest jobRequest) {
		this.id = jobRequest.getId();
		this.description = jobRequest.getDescription();
		this.status = jobRequest.getStatus();
		this.userName = jobRequest.getUserName();
		this.requestDate = jobRequest.getRequestDate();
		this.startDate = jobRequest.getStartDate();
	}

	public Integer getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public JobStatus getStatus() {
		return status;
	}

	public String getUserName() {
		return userName;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public Date getStartDate() {
		return startDate;
	}
}
