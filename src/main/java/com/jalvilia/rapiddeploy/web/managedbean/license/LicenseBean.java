/*
 * Session-scoped JSF backing bean for a two-step license flow: a submission page fills serial,
 * token and signature, then submit or switchToCommunity records the chosen mode and redirects to
 * the agreement page. There, accept either passes the three values to the security service or
 * destroys the current license, depending on that mode. back returns to the submission page and
 * clear resets everything; all state lives in the user's session between the two pages.
 */
package com.jalvilia.rapiddeploy.web.managedbean.license;

import com.jalvilia.rapiddeploy.exceptions.LicenseException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.faces.event.ActionEvent;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@SuppressWarnings("serial")
@Component("licenseBean")
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseBean extends AbstractBackingBean {

	private static final String LICENSE_AGREEMENT_PAGE = "/license/agreement?faces-redirect=true";
	private static final long serialVersionUID = 7183456492530264075L;
	private static final Log log = LogFactory.getLog(LicenseBean.class);

	private String serial = "";
	private String token = "";
	private String signature = "";
	/**
	 * Set by whichever action led to the agreement page and read by accept, so the same agreement
	 * page serves both paths.
	 */
	private boolean switchToCommunity = false;

	public LicenseBean() {
	}

	public String submit() {
		switchToCommunity = false;
		return LICENSE_AGREEMENT_PAGE;
	}

	public String switchToCommunity() {
		switchToCommunity = true;
		return LICENSE_AGREEMENT_PAGE;
	}

	public void clear(ActionEvent event) {
		serial = "";
		token = "";
		signature = "";
		switchToCommunity = false;
	}

	/**
	 * On success the fields are reset and the user is redirected to the welcome page; on any
	 * exception it returns null, so JSF stays on the current view and shows the added error
	 * message. A LicenseException's own message is shown as is, while other failures get a generic
	 * message and are logged.
	 */
	public String accept() {
		try {
			if (switchToCommunity) {
				getSecurityService().destroyLicense();
			} else {
				getSecurityService().submitLicense(serial, token, signature);
			}
			// Reset only after the service call succeeds, so a failed attempt keeps the entered
			// values for correction.
			serial = "";
			token = "";
			signature = "";
			switchToCommunity = false;
			return "/public/welcome?faces-redirect=true";
		} catch (LicenseException e) {
			addErrorMessage("License Submission", e.getMessage());
		} catch (Exception e) {
			addErrorMessage("License Submission", "Invalid Software License. Please contact the software provider.");
			log.error(e.getMessage(), e);
		}
		return null;
	}

	public String back() {
		switchToCommunity = false;
		return "/license/submission?faces-redirect=true";
	}

	@Override
	protected void init() {
		// NOOP
	}

	public void onload() {
		FacesUtils.restoreFacesMessages();
	}

	/**
	 * Reads the EULA text from the classpath on every call; an IOException is logged and turned
	 * into an error string, so the page still renders.
	 */
	public String getJalviLiaEULA() {
		try {
			return IOUtils.toString(getClass().getClassLoader().getResourceAsStream("JalviLia-EULA-subscription"), Charset.defaultCharset());
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return "EULA data loading failed, ERROR: " + e.getMessage();
		}
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
