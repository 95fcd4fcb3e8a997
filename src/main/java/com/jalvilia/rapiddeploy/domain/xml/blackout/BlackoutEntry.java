package com.jalvilia.rapiddeploy.domain.xml.blackout;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.Date;

/**
 * A blackout: while one of its periods lasts, no deployment runs on the environments of its type
 * for the projects of its group. The first period is from the start to the end date; the cron
 * value (see JobCron) repeats it until the cron end date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BlackoutEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	private String name;
	@XmlAttribute
	private boolean enabled;
	@XmlElement
	private String projectGroup;
	@XmlElement
	private String envType;
	@XmlElement
	private Date startDate;
	@XmlElement
	private Date endDate;
	@XmlElement
	private String cronValue;
	@XmlElement
	private Date cronEndDate;

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getProjectGroup() {
		return projectGroup;
	}

	public String getEnvType() {
		return envType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getCronValue() {
		return cronValue;
	}

	public Date getCronEndDate() {
		return cronEndDate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setProjectGroup(String projectGroup) {
		this.projectGroup = projectGroup;
	}

	public void setEnvType(String envType) {
		this.envType = envType;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setCronValue(String cronValue) {
		this.cronValue = cronValue;
	}

	public void setCronEndDate(Date cronEndDate) {
		this.cronEndDate = cronEndDate;
	}
}
