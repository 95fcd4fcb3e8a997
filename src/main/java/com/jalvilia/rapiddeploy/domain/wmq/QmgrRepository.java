package com.jalvilia.rapiddeploy.domain.wmq;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue managers of an IBM MQ configuration (XML root element qmgrRepository).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class QmgrRepository {

	@XmlElement(name = "queueManager")
	private List<QueueManager> qmgrs = new ArrayList<QueueManager>();

	public void addQmgr(QueueManager qmgr) {
		qmgrs.add(qmgr);
	}

	public List<QueueManager> getQmgrs() {
		return qmgrs;
	}

	public QueueManager getFirstQmgr() {
		return qmgrs.get(0);
	}
}
