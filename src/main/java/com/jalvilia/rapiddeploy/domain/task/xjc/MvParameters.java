package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameters")
public class MvParameters implements Serializable {

	private static final long serialVersionUID = 3329781563620227853L;

	/** "Y" when the notification e-mails are sent. */
	@XmlAttribute
	protected String enableEmail;

	public String getEnableEmail() {
		return enableEmail;
	}

	public void setEnableEmail(String enableEmail) {
		this.enableEmail = enableEmail;
	}
}
