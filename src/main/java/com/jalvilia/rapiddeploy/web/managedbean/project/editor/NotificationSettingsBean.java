/*
 * Binds the notification editor to the current project: the log level comes from the project
 * service, while email settings are read from and written into the batch definition's MvEmail and
 * MvParameters objects. Each getter re-reads the model on every call and copies the value into its
 * field, so the fields only echo the last value seen. The address, sender and credentials getters
 * create a default MvEmail when none exists. The host, port and TLS getters and all setters only
 * act on an existing one, so one of those three getters must run before writes reach the model.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEmail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvNotificationEmail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvNotifications;
import com.jalvilia.rapiddeploy.service.admin.impl.ProjectServiceImpl;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("notificationSettingsBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NotificationSettingsBean extends AbstractProjectEditorBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null means the level has not been read yet for this view.
	 */
	private String log4jLevel;
	
	private String emailNotificationAddress;
	private boolean emailEnabled;
	private String emailHost;
	private String emailPort;
	private Boolean emailTls;
	private String emailSender;
	private String emailCredentials;
	
	/**
	 * Nothing is prepared up front; every property is resolved on demand from the project.
	 */
	@Override
	protected void init() {
		
	}
	
	/**
	 * The first read loads the level from the service. Later calls return the cached value,
	 * including one stored by the setter, without reloading.
	 */
	public String getLog4jLevel() {
		if(log4jLevel == null){
			log4jLevel = getProjectService().readProjectLogLevel(getProject());
		}
		return log4jLevel;
	}

	public void setLog4jLevel(String log4jLevel) {
		this.log4jLevel = log4jLevel;
	}
	
	public String[] getSupportedLogLevels(){
		// Hands back ProjectServiceImpl's static array itself, not a copy.
		return ProjectServiceImpl.supportedLogLevels;
	}
 
	/**
	 * Null when no project is loaded; every property method checks this before touching the model.
	 */
	private Orchestration getOrchestration() {
		if(getProject() != null){
			return getProject().getOrchestration();
		}
		return null;
	}
	
	public String getEmailNotificationAddress() {
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null) {
			// Ensures getMvEmail() below is non-null.
			checkEmailExists();
			MvNotifications notifications = getOrchestration().getBatchDefinition().getMvEmail().getNotifications();
			// Returns "" rather than null when the model holds no notification list.
			if (notifications == null || notifications.getEmail() == null) {
				return "";
			}
			List<MvNotificationEmail> emailList = notifications.getEmail();
			emailNotificationAddress = "";
			// Joins trimmed, non-blank addresses with "; ". For example, entries "a@x", " " and
			// "b@y " build "a@x; b@y; ", which the trim below turns into "a@x; b@y".
			for (MvNotificationEmail email : emailList) {
				if(!"".equals(email.getValue().trim())){
					emailNotificationAddress += email.getValue().trim() + "; ";
				}
			}
			// Drops the separator after the last address; if no address was kept, the string is
			// empty and stays so.
			if (emailNotificationAddress.endsWith("; ")) {
				emailNotificationAddress = emailNotificationAddress.substring(0, emailNotificationAddress.length() - 2);
			}
			return emailNotificationAddress;
		}
		return "";
	}
	
	/**
	 * Precondition: orchestration and batch definition are non-null. Only a missing MvEmail is
	 * replaced, with defaults of empty host, sender and credentials, port "25", TLS "false" and an
	 * empty notification holder; an existing one is left untouched.
	 */
	private void checkEmailExists(){
		if (getOrchestration().getBatchDefinition().getMvEmail() == null) {
			MvEmail mvEmail = new MvEmail();
			mvEmail.setNotifications(new MvNotifications());
			mvEmail.setEmailHost("");
			mvEmail.setEmailPort("25");
			mvEmail.setEmailTls(Boolean.FALSE.toString());
			mvEmail.setEmailSender("");
			mvEmail.setEmailCredentials("");
			getOrchestration().getBatchDefinition().setMvEmail(mvEmail);
		}
	}

	/**
	 * Supports ; or space delimting tokens.
	 * @param emailAddresses
	 */
	public void setEmailNotificationAddress(String emailAddresses) {
		emailNotificationAddress = emailAddresses;
		// The model changes only when the whole chain down to the email list exists; otherwise
		// only the field is updated.
		if (getOrchestration()!= null && getOrchestration().getBatchDefinition() != null && 
				getOrchestration().getBatchDefinition().getMvEmail() != null && 
				getOrchestration().getBatchDefinition().getMvEmail().getNotifications() != null &&
				getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail() != null) {
			List<MvNotificationEmail> emailList = getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail();
			// Clearing first means the input replaces every stored address, and blank input
			// removes them all.
			emailList.clear();
			if (StringUtils.isNotBlank(emailNotificationAddress)) {
				// Splits on a semicolon with any following whitespace, or on a run of whitespace.
				// "a@x ; b@y" gives "a@x", "" and "b@y", because the space and the "; " are two
				// separate matches; the blank check below drops the empty token.
				for (String emailAddress : emailNotificationAddress.split("(;\\s*|\\s+)")) {
					if (StringUtils.isNotBlank(emailAddress)) {
						MvNotificationEmail email = new MvNotificationEmail();
						email.setValue(emailAddress.trim());
						emailList.add(email);
					}
					
				}
			}
		}
	}
	
	/**
	 * "Y" in any letter case means enabled, and any other stored value means disabled. When the
	 * parameters or the flag are absent, the previous field value is returned, false at first.
	 */
	public boolean isEmailEnabled() {
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null && 
				getOrchestration().getBatchDefinition().getMvParameters() != null &&
				getOrchestration().getBatchDefinition().getMvParameters().getEnableEmail() != null){
			emailEnabled = getOrchestration().getBatchDefinition().getMvParameters().getEnableEmail().equalsIgnoreCase("Y") ? true : false;
		}
		return emailEnabled;
	}

	/**
	 * Writes "Y" or "N". Without MvParameters only the field changes, and isEmailEnabled then
	 * returns that field value.
	 */
	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null &&
				getOrchestration().getBatchDefinition().getMvParameters() != null) {
			if (this.emailEnabled) {
				getOrchestration().getBatchDefinition().getMvParameters().
					setEnableEmail("Y");
			} else {
				getOrchestration().getBatchDefinition().getMvParameters().
					setEnableEmail("N");
			}
		}
	}

	/**
	 * Returns "" when no MvEmail exists. It never creates one, because checkEmailExists is reached
	 * only when MvEmail is already present.
	 */
	public String getEmailHost() {
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null) {
			if (getOrchestration().getBatchDefinition().getMvEmail() != null) {
				checkEmailExists();
				emailHost = getOrchestration().getBatchDefinition().getMvEmail().getEmailHost();
				return emailHost;
			}
		}
		return "";
	}

	public void setEmailHost(String emailHost) {
		this.emailHost = emailHost;
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null &&
				getOrchestration().getBatchDefinition().getMvEmail() != null) {
			getOrchestration().getBatchDefinition().getMvEmail().setEmailHost(this.emailHost);
		}
	}

	/**
	 * The port is kept as text; a default MvEmail carries "25".
	 */
	public String getEmailPort() {
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null) {
			if (getOrchestration().getBatchDefinition().getMvEmail() != null) {
				checkEmailExists();
				emailPort = getOrchestration().getBatchDefinition().getMvEmail().getEmailPort();
				return emailPort;
			}
		}
		return "";
	}

	public void setEmailPort(String emailPort) {
		this.emailPort = emailPort;
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null &&
				getOrchestration().getBatchDefinition().getMvEmail() != null) {
			getOrchestration().getBatchDefinition().getMvEmail().setEmailPort(this.emailPort);
		}
	}

	/**
	 * BooleanUtils maps text such as "true", "yes" or "on" to TRUE and unrecognised text to null,
	 * which isTrue turns into false, so the result is never null.
	 */
	public Boolean getEmailTls() {
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null) {
			if (getOrchestration().getBatchDefinition().getMvEmail() != null) {
				checkEmailExists();
				emailTls = BooleanUtils.toBooleanObject(getOrchestration().getBatchDefinition().getMvEmail().getEmailTls());
				return BooleanUtils.isTrue(emailTls);
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Stores "true" or "false"; a null argument is stored as "false".
	 */
	public void setEmailTls(Boolean emailTls) {
		this.emailTls = emailTls;
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null &&
				getOrchestration().getBatchDefinition().getMvEmail() != null) {
			getOrchestration().getBatchDefinition().getMvEmail().setEmailTls(
					String.valueOf(BooleanUtils.isTrue(this.emailTls)));
		}
	}

	/**
	 * Unlike the host, port and TLS getters, this one creates the default MvEmail when it is
	 * missing, so it returns the stored sender whenever a batch definition exists.
	 */
	public String getEmailSender() {
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null) {
			checkEmailExists();
			emailSender = getOrchestration().getBatchDefinition().getMvEmail().getEmailSender();
			return emailSender;
		}
		return "";
	}

	public void setEmailSender(String emailSender) {
		this.emailSender = emailSender;
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null &&
				getOrchestration().getBatchDefinition().getMvEmail() != null) {
			getOrchestration().getBatchDefinition().getMvEmail().setEmailSender(this.emailSender);
		}
	}

	/**
	 * Also creates the default MvEmail when it is missing, then returns the stored credentials
	 * text as is.
	 */
	public String getEmailCredentials() {
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null) {
			checkEmailExists();
			emailCredentials = getOrchestration().getBatchDefinition().getMvEmail().getEmailCredentials();
			return emailCredentials;
		}
		return "";
	}

	public void setEmailCredentials(String emailCredentials) {
		this.emailCredentials = emailCredentials;
		if (getOrchestration() != null && getOrchestration().getBatchDefinition() != null &&
				getOrchestration().getBatchDefinition().getMvEmail() != null) {
			getOrchestration().getBatchDefinition().getMvEmail().setEmailCredentials(this.emailCredentials);
		}
	}
	
}
