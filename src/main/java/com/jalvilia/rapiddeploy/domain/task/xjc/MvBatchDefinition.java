package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An orchestration: its tasks, the failure branches they can fail into and the notification
 * settings. The server writes the job id and its own URL into the copy it sends with a job.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "batchDefinition", propOrder = { "mvParameters", "mvEmail", "mvTasks", "mvFailureBranches" })
@XmlRootElement(name = "batchDefinition")
public class MvBatchDefinition implements Serializable {

	private static final long serialVersionUID = -1503915232187713398L;

	/** Key of the job parameter that holds the running definition. */
	public static final String ID = "batchDefinition";

	@XmlElement(name = "parameters")
	protected MvParameters mvParameters;

	@XmlElement(name = "email")
	protected MvEmail mvEmail;

	@XmlElement(name = "tasks", required = true)
	protected MvTasks mvTasks;

	@XmlElement(name = "failureBranch")
	protected List<MvFailureBranch> mvFailureBranches;

	@XmlAttribute
	protected String serverUrl;

	@XmlAttribute
	protected Integer jobId;

	public MvParameters getMvParameters() {
		return mvParameters;
	}

	public MvEmail getMvEmail() {
		return mvEmail;
	}

	public void setMvEmail(MvEmail mvEmail) {
		this.mvEmail = mvEmail;
	}

	public MvTasks getMvTasks() {
		return mvTasks;
	}

	public List<MvFailureBranch> getMvFailureBranches() {
		if (mvFailureBranches == null) {
			mvFailureBranches = new ArrayList<MvFailureBranch>();
		}
		return mvFailureBranches;
	}

	public MvFailureBranch getMvFailureBranch(String name) {
		for (MvFailureBranch branch : getMvFailureBranches()) {
			if (branch.getName().equals(name)) {
				return branch;
			}
		}
		return null;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/** 0 when the definition does not run as a job of the server. */
	public Integer getJobId() {
		return jobId == null ? Integer.valueOf(0) : jobId;
	}

	public void setJobId(Integer jobId) {
		this.jobId = jobId;
	}
}
