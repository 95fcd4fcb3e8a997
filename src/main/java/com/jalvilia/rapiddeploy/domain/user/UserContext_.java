/*
 * Static JPA metamodel for UserContext, whose display settings repeat several UserDetail_
 * attribute names and which holds a reference to UserDetail. The provider fills the volatile
 * fields at startup.
 */
package com.jalvilia.rapiddeploy.domain.user;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserContext.class)
public abstract class UserContext_ {

	public static volatile SingularAttribute<UserContext, String> fieldsetWidth;
	public static volatile SingularAttribute<UserContext, String> themeName;
	public static volatile SingularAttribute<UserContext, String> dateFormat;
	/**
	 * userDetail is a single-valued link to the UserDetail entity from the security package.
	 */
	public static volatile SingularAttribute<UserContext, UserDetail> userDetail;
	public static volatile SingularAttribute<UserContext, String> tutorialVersion;
	public static volatile SingularAttribute<UserContext, String> autoRefreshInterval;
	/**
	 * The name here is userName with a capital N, while UserDetail_ declares username, so their
	 * string constants differ and cannot be swapped.
	 */
	public static volatile SingularAttribute<UserContext, String> userName;
	public static volatile SingularAttribute<UserContext, String> locale;
	public static volatile EntityType<UserContext> class_;
	public static volatile SingularAttribute<UserContext, String> fieldsetPosition;
	public static volatile SingularAttribute<UserContext, String> layoutName;

	/**
	 * Each constant repeats its field name exactly; class_ has no constant.
	 */
	public static final String FIELDSET_WIDTH = "fieldsetWidth";
	public static final String THEME_NAME = "themeName";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String USER_DETAIL = "userDetail";
	public static final String TUTORIAL_VERSION = "tutorialVersion";
	public static final String AUTO_REFRESH_INTERVAL = "autoRefreshInterval";
	public static final String USER_NAME = "userName";
	public static final String LOCALE = "locale";
	public static final String FIELDSET_POSITION = "fieldsetPosition";
	public static final String LAYOUT_NAME = "layoutName";

}
