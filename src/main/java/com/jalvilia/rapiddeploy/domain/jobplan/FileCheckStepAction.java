package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that polls a file on a server until its date, size or content changes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileCheckStepAction extends AbstractServerStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String fullPath;

	@XmlAttribute
	private boolean checkDateChange;

	@XmlAttribute
	private boolean checkSizeChange;

	@XmlAttribute
	private boolean checkContentChange;

	@XmlElement
	private Integer numberOfTries;

	@XmlElement
	private Integer pollingInterval;

	@XmlElement
	private String pollingIntervalMode;

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public boolean isCheckDateChange() {
		return checkDateChange;
	}

	public void setCheckDateChange(boolean checkDateChange) {
		this.checkDateChange = checkDateChange;
	}

	public boolean isCheckSizeChange() {
		return checkSizeChange;
	}

	public void setCheckSizeChange(boolean checkSizeChange) {
		this.checkSizeChange = checkSizeChange;
	}

	public boolean isCheckContentChange() {
		return checkContentChange;
	}

	public void setCheckContentChange(boolean checkContentChange) {
		this.checkContentChange = checkContentChange;
	}

	public Integer getNumberOfTries() {
		return numberOfTries;
	}

	public void setNumberOfTries(Integer numberOfTries) {
		this.numberOfTries = numberOfTries;
	}

	public Integer getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(Integer pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public String getPollingIntervalMode() {
		return pollingIntervalMode;
	}

	public void setPollingIntervalMode(String pollingIntervalMode) {
		this.pollingIntervalMode = pollingIntervalMode;
	}
}
