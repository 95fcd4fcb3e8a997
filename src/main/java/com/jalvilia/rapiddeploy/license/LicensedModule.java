/*
 * Holds a license module's terms read from an XML node: contact and end-user info, expiration
 * strings, license type, limit code and node count. Expirations stay strings and are parsed on
 * demand with the inherited fmt. getAllowedNodes replaces the stored count for the community and
 * cloud limit codes. equals compares every field after Base's comparison.
 */
package com.jalvilia.rapiddeploy.license;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Node;

final class LicensedModule extends Base {
	private static final long serialVersionUID = 5318098530183897290L;

	private String contactInfo;
	private String endUserInfo;
	private String licenseExpiration;
	private String maintenanceExpiration;
	private String licenseType;
	private String limitCode;
	private String allowedNodes;

	/**
	 * Each field is the text of the child element named by the matching constant; what comes back
	 * for a missing element is up to Base.getNodeText.
	 */
	LicensedModule(Node node) {
		super(node);
		this.setContactInfo(this.getNodeText(node, CONTACT_INFO));
		this.setEndUserInfo(this.getNodeText(node, END_USER_INFO));
		this.setLicenseExpiration(this.getNodeText(node, LICENSE_EXPIRATION));
		this.setMaintenanceExpiration(this.getNodeText(node, MAINTENANCE_EXPIRATION));
		this.setLicenseType(this.getNodeText(node, LICENSE_TYPE));
		this.setLimitCode(this.getNodeText(node, LIMIT_CODE));
		this.setAllowedNodes(this.getNodeText(node, ALLOWED_NODES));
	}

	public String getContactInfo() {
		return contactInfo;
	}

	private void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public String getEndUserInfo() {
		return endUserInfo;
	}

	private void setEndUserInfo(String endUserInfo) {
		this.endUserInfo = endUserInfo;
	}

	public String getLicenseExpiration() {
		return licenseExpiration;
	}

	/**
	 * Parses on every call and throws ParseException if the text doesn't match fmt.
	 */
	public Date getLicenseExpirationDate() throws ParseException {
		return fmt.parse(this.getLicenseExpiration());
	}

	private void setLicenseExpiration(String licenseExpiration) {
		this.licenseExpiration = licenseExpiration;
	}

	public String getMaintenanceExpiration() {
		return maintenanceExpiration;
	}

	/**
	 * Same parsing as the license expiration, applied to the maintenance expiration text.
	 */
	public Date getMaintenanceExpirationDate() throws ParseException {
		return fmt.parse(this.getMaintenanceExpiration());
	}

	private void setMaintenanceExpiration(String maintenanceExpiration) {
		this.maintenanceExpiration = maintenanceExpiration;
	}

	public String getLicenseType() {
		return licenseType;
	}

	private void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getLimitCode() {
		return limitCode;
	}

	private void setLimitCode(String limitCode) {
		this.limitCode = limitCode;
	}

	/**
	 * Example: with limit code COMMUNITY_CODE and XML value 50, this returns 10. It also
	 * overwrites the field, so equals and the serialized form see the replaced value after the
	 * first call.
	 */
	public String getAllowedNodes() {
		if(this.getLimitCode().equals(COMMUNITY_CODE)) {
			allowedNodes	= COMMUNITY_ALLOWED_NODES;
		}else if(this.getLimitCode().equals(JALVILIA_CLOUD_CODE)) {
			allowedNodes	= JALVILIA_CLOUD_ALLOWED_NODES;
		}
		return allowedNodes;
	}

	/**
	 * Public, unlike the other setters, but for the two special limit codes the next get overrides
	 * whatever was set.
	 */
	public void setAllowedNodes(String allowedNodes) {
		this.allowedNodes = allowedNodes;
	}

	/**
	 * If building the string throws, only Base's form is returned.
	 */
	@Override
	public String toString() {
		try {
			return super.toString()
					+ ", contactInfo=" 			+ this.getContactInfo()
					+ ", endUserInfo=" 			+ this.getEndUserInfo()
					+ ", licenseExpiration=" 	+ this.getLicenseExpiration()
					+ ", maintenanceExpiration="+ this.getMaintenanceExpiration()
					+ ", licenseType=" 			+ this.getLicenseType()
					+ ", limitCode=" 			+ this.getLimitCode()
					+ ", allowedNodes=" 		+ this.getAllowedNodes();

		} catch (Exception e) {
			return super.toString();
		}
	}

	/**
	 * A null field makes its equals call throw; the catch then returns Base's equality alone.
	 */
	@Override
	public boolean equals(Object obj) {
		try {
			if (!(obj instanceof LicensedModule)) {
				return false;
			}
			LicensedModule m	= (LicensedModule) obj;
			return super.equals(obj)
					&& contactInfo.equals(m.contactInfo)
					&& endUserInfo.equals(m.endUserInfo)
					&& licenseExpiration.equals(m.licenseExpiration)
					&& maintenanceExpiration.equals(m.maintenanceExpiration)
					&& licenseType.equals(m.licenseType)
					&& limitCode.equals(m.limitCode)
					&& allowedNodes.equals(m.allowedNodes);

		} catch (Exception e) {
			return super.equals(obj);
		}
	}

}
