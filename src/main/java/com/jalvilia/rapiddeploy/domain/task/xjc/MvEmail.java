package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * The SMTP settings and recipients of the orchestration's notification e-mails. The credentials are
 * written user:password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "email")
public class MvEmail implements Serializable {

	private static final long serialVersionUID = -4591735009472232437L;

	protected MvNotifications notifications;

	@XmlAttribute
	protected String emailHost;

	@XmlAttribute
	protected String emailPort;

	@XmlAttribute
	protected String emailTls;

	@XmlAttribute
	protected String emailSender;

	@XmlAttribute
	protected String emailCredentials;

	public MvNotifications getNotifications() {
		return notifications;
	}

	public void setNotifications(MvNotifications notifications) {
		this.notifications = notifications;
	}

	public String getEmailHost() {
		return emailHost;
	}

	public void setEmailHost(String emailHost) {
		this.emailHost = emailHost;
	}

	public String getEmailPort() {
		return emailPort;
	}

	public void setEmailPort(String emailPort) {
		this.emailPort = emailPort;
	}

	public String getEmailTls() {
		return emailTls;
	}

	public void setEmailTls(String emailTls) {
		this.emailTls = emailTls;
	}

	public String getEmailSender() {
		return emailSender;
	}

	public void setEmailSender(String emailSender) {
		this.emailSender = emailSender;
	}

	public String getEmailCredentials() {
		return emailCredentials;
	}

	public void setEmailCredentials(String emailCredentials) {
		this.emailCredentials = emailCredentials;
	}
}
