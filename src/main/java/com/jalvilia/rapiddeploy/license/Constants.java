/*
 * Shared constants for the license package: XML element names that LicensedModule and Person read
 * with getNodeText, a timestamp pattern, path pieces that LicenseManager joins into its registry
 * file location, limit codes with their fixed node counts, and Integer codes passed to
 * LicenseException. Interface fields are implicitly public static final, so LicensedModule and
 * Person use them unqualified through their Base superclass.
 */
package com.jalvilia.rapiddeploy.license;

public interface Constants {
	/**
	 * Element names; the LicensedModule and Person constructors pass many of these to getNodeText
	 * to read the text of child elements.
	 */
	String JALVILIA				= "JalviLia";
	String LICENSED_MODULES			= "LicensedModules";
	String END_USERS				= "EndUsers";
	String CONTACTS					= "Contacts";
	String LICENSED_MODULE			= "LicensedModule";
	String END_USER					= "EndUser";
	String CONTACT					= "Contact";
	String LIMIT_CODE				= "LimitCode";
	String LICENSE_TYPE				= "LicenseType";
	String ALLOWED_NODES			= "AllowedNodes";
	String MAINTENANCE_EXPIRATION	= "MaintenanceExpiration";
	String LICENSE_EXPIRATION		= "LicenseExpiration";
	String END_USER_INFO			= "EndUserInfo";
	String CONTACT_INFO				= "ContactInfo";
	String COMPANY_NAME				= "CompanyName";
	String PHONE					= "Phone";
	String EMAIL					= "Email";
	String POST_CODE				= "PostCode";
	String COUNTRY					= "Country";
	String CITY						= "City";
	String ADDRESS					= "Address";
	String SUBJECT_NAME				= "SubjectName";
	String SOURCE					= "Source";
	String SERIAL					= "Serial";
	String TIMESTAMP				= "Timestamp";
	String VERSION					= "Version";
	
	/**
	 * SimpleDateFormat-style pattern for a 24-hour date and time, to the second.
	 */
	String TIMESTAMP_FMT			= "yyyy-MM-dd HH:mm:ss";

	/**
	 * LicenseManager builds the registry path as mvHome/users/userName/.mv-reg.rdl from USERS,
	 * MV_REG and RDL_EXT.
	 */
	String USERS					= "users";
	String RDL_EXT					= ".rdl";

	String MV_REG					= ".mv-reg";
	String CE_REG					= "ce-reg";
	/**
	 * Limit codes are compared with LicensedModule.getLimitCode; of these, only COMMUNITY_CODE and
	 * JALVILIA_CLOUD_CODE get special handling in the shown code (fixed node counts, and a
	 * submission date in longInfo).
	 */
	String PLATINUM_CODE 			= "303030";
	String STANDARD_CODE 			= "202020";
	String ENTERPRISE_CODE 			= "101010";
	String COMMUNITY_CODE 			= "000000";
	/**
	 * Returned by getAllowedNodes for COMMUNITY_CODE and later read with Integer.parseInt in
	 * LicenseManager.check, so it must stay a decimal integer string.
	 */
	String COMMUNITY_ALLOWED_NODES	= "10";
	/**
	 * Classpath resource that LicenseManager loads when neither the registry file nor the cloud
	 * marker file can be read.
	 */
	String COMMUNITY_LICENSE		= "community/license";
	
	String JALVILIA_CLOUD_CODE				= "010101";
	String JALVILIA_CLOUD_ALLOWED_NODES	= "100";
	/**
	 * Classpath resource loaded instead of the community one when the marker file named by
	 * JALVILIA_CLOUD_FILE is readable under mvHome/users.
	 */
	String JALVILIA_CLOUD_LICENSE			= "mvcloud/license";
	String JALVILIA_CLOUD_FILE				= ".mvcloud";

	/**
	 * Shown by shortInfo and longInfo when no node limit applies.
	 */
	String UNLIMITED				= "Unlimited";
	
	/**
	 * Error codes for LicenseException: LicenseManager throws MC01 to MC03 from submit and MV01 to
	 * MV06 from check.
	 */
	public static final Integer MC01 = 101;
	public static final Integer MC02 = 102;
	public static final Integer MC03 = 103;
	public static final Integer MV01 = 111;
	public static final Integer MV02 = 112;
	public static final Integer MV03 = 113;
	public static final Integer MV04 = 114;
	public static final Integer MV05 = 115;
	public static final Integer MV06 = 116;
	public static final Integer LC01 = 201;
	public static final Integer LC02 = 202;
	public static final Integer LC03 = 203;
	public static final Integer LC04 = 204;
	public static final Integer LC05 = 205;
	public static final Integer LT01 = 301;
	public static final Integer LT02 = 302;
	public static final Integer LT03 = 303;
	public static final Integer LT04 = 304;
	public static final Integer LT05 = 305;
	public static final Integer LT06 = 306;
	public static final Integer LT07 = 307;
	public static final Integer LT08 = 308;
	public static final Integer LT09 = 309;
	public static final Integer LE01 = 401;
	public static final Integer LE02 = 402;
	public static final Integer LE03 = 403;
	public static final Integer LE04 = 404;
	public static final Integer LE05 = 405;
	public static final Integer LE06 = 406;
	public static final Integer LE07 = 407;
	public static final Integer LE08 = 408;
	public static final Integer LE09 = 409;
	public static final Integer LL01 = 501;
	public static final Integer LL02 = 502;
	public static final Integer LL03 = 503;
	public static final Integer LL04 = 504;
	public static final Integer LL05 = 505;
	public static final Integer LL06 = 506;
	public static final Integer LL07 = 507;
	public static final Integer LL08 = 508;
	public static final Integer LL09 = 509;
}
