/*
 * Static JPA metamodel for UserDetail, listing the user's profile, display settings and group
 * membership as typed attributes for criteria queries. The JPA provider assigns the volatile
 * fields when the persistence unit starts, and the string constants name the same attributes for
 * code that works with names.
 */
package com.jalvilia.rapiddeploy.domain.security;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserDetail.class)
public abstract class UserDetail_ {

	public static volatile SingularAttribute<UserDetail, String> firstname;
	public static volatile SingularAttribute<UserDetail, String> dateFormat;
	/**
	 * tableFilterDelay and pageSize are typed Integer, while autoRefreshInterval and fieldsetWidth
	 * are held as Strings.
	 */
	public static volatile SingularAttribute<UserDetail, Integer> tableFilterDelay;
	/**
	 * groups is the only collection here; as a SetAttribute to Group, a criteria join on it
	 * produces one row per group of the user.
	 */
	public static volatile SetAttribute<UserDetail, Group> groups;
	public static volatile SingularAttribute<UserDetail, String> description;
	public static volatile SingularAttribute<UserDetail, Integer> pageSize;
	public static volatile SingularAttribute<UserDetail, String> locale;
	/**
	 * enabled is a Boolean wrapper, so its value can be null as well as true or false.
	 */
	public static volatile SingularAttribute<UserDetail, Boolean> enabled;
	public static volatile SingularAttribute<UserDetail, String> lastname;
	public static volatile SingularAttribute<UserDetail, String> layoutName;
	public static volatile SingularAttribute<UserDetail, String> password;
	public static volatile SingularAttribute<UserDetail, String> fieldsetWidth;
	public static volatile SingularAttribute<UserDetail, String> themeName;
	/**
	 * sourceType is typed by the SourceType class from the same package rather than by a String.
	 */
	public static volatile SingularAttribute<UserDetail, SourceType> sourceType;
	public static volatile SingularAttribute<UserDetail, Integer> optlock;
	public static volatile SingularAttribute<UserDetail, String> tutorialVersion;
	public static volatile SingularAttribute<UserDetail, String> autoRefreshInterval;
	public static volatile EntityType<UserDetail> class_;
	public static volatile SingularAttribute<UserDetail, String> email;
	public static volatile SingularAttribute<UserDetail, String> username;
	public static volatile SingularAttribute<UserDetail, String> fieldsetPosition;

	/**
	 * There is one constant per attribute except class_, and each matches its field name exactly,
	 * so renaming an entity field means changing both.
	 */
	public static final String FIRSTNAME = "firstname";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String TABLE_FILTER_DELAY = "tableFilterDelay";
	public static final String GROUPS = "groups";
	public static final String DESCRIPTION = "description";
	public static final String PAGE_SIZE = "pageSize";
	public static final String LOCALE = "locale";
	public static final String ENABLED = "enabled";
	public static final String LASTNAME = "lastname";
	public static final String LAYOUT_NAME = "layoutName";
	public static final String PASSWORD = "password";
	public static final String FIELDSET_WIDTH = "fieldsetWidth";
	public static final String THEME_NAME = "themeName";
	public static final String SOURCE_TYPE = "sourceType";
	public static final String OPTLOCK = "optlock";
	public static final String TUTORIAL_VERSION = "tutorialVersion";
	public static final String AUTO_REFRESH_INTERVAL = "autoRefreshInterval";
	public static final String EMAIL = "email";
	public static final String USERNAME = "username";
	public static final String FIELDSET_POSITION = "fieldsetPosition";

}
