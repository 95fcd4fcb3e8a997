package com.jalvilia.rapiddeploy.domain.wmq;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.SortedSet;

/**
 * A folder of MQSC files under the root folder of a queue manager; its files are found on the file system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WMQFolder {

	private String name;
	private String queueManager;
	@XmlTransient
	private SortedSet<MqscFile> mqscFiles;

	public WMQFolder() {
	}

	public WMQFolder(String name, String queueManager) {
		this.name = name;
		this.queueManager = queueManager;
	}

	public String getName() {
		return name;
	}

	public SortedSet<MqscFile> getMqscFiles() {
		return mqscFiles;
	}

	public void setMqscFiles(SortedSet<MqscFile> mqscFiles) {
		this.mqscFiles = mqscFiles;
	}
}
