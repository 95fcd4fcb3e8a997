package com.jalvilia.rapiddeploy.domain.security;

import com.jalvilia.rapiddeploy.domain.security.xml.Security;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Version;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user of the server, with its groups and its screen preferences; user names are unique without
 * regard to case.
 */
@Entity
@Table(name = "USERS")
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserDetail implements UserDetails, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * The user recorded for work done without a logged-in user.
	 */
	public static final UserDetail SYSTEM_USER = new UserDetail("system", null, true, SourceType.RD, null);

	@Id
	private String username;

	@XmlJavaTypeAdapter(PasswordAdapter.class)
	private String password;

	private String firstname;

	private String lastname;

	private String email;

	@Column(length = 2000)
	private String description;

	private Boolean enabled = Boolean.TRUE;

	@Enumerated(EnumType.STRING)
	private SourceType sourceType = SourceType.RD;

	@XmlElement(name = "group")
	@ManyToMany(mappedBy = "users")
	private Set<Group> groups = new HashSet<Group>();

	private String dateFormat;

	private Integer pageSize;

	private Integer tableFilterDelay;

	private String locale;

	private String layoutName;

	private String themeName;

	private String fieldsetWidth;

	private String fieldsetPosition;

	private String autoRefreshInterval;

	private String tutorialVersion;

	@Version
	private Integer optlock;

	private transient String rawPassword;
	private transient String confPassword;
	private transient Security security;
	private transient Integer activeNodes;
	private transient Integer growlLife;
	private transient boolean autoRefreshEnabled = true;
	private transient boolean tutorialNotificationShown;

	public UserDetail() {
	}

	public UserDetail(String username, String password, boolean enabled, SourceType sourceType, Set<Group> groups) {
		this.username = username;
		this.password = password;
		this.enabled = enabled;
		this.sourceType = sourceType;
		if (groups != null) {
			this.groups = groups;
		}
	}

	public static UserDetail createRDUserFromSpringUser(UserDetails user) {
		return new UserDetail(user.getUsername(), user.getPassword(), user.isEnabled(), SourceType.RD, null);
	}

	/**
	 * A new enabled user for a name asserted by a single sign-on provider; it has no password here.
	 */
	public static UserDetail createUserDetailFromSSONameID(String nameId) {
		return new UserDetail(nameId, null, true, SourceType.RD, null);
	}

	/**
	 * The roles of the user's enabled groups.
	 */
	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		for (Group group : groups) {
			if (group.isEnabled()) {
				for (GroupRole role : group.getRoles()) {
					authorities.add(new SimpleGrantedAuthority(role.getRoleName()));
				}
			}
		}
		return authorities;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public Set<Group> getGroups() {
		return groups;
	}

	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getTableFilterDelay() {
		return tableFilterDelay;
	}

	public void setTableFilterDelay(Integer tableFilterDelay) {
		this.tableFilterDelay = tableFilterDelay;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getFieldsetWidth() {
		return fieldsetWidth;
	}

	public void setFieldsetWidth(String fieldsetWidth) {
		this.fieldsetWidth = fieldsetWidth;
	}

	public String getFieldsetPosition() {
		return fieldsetPosition;
	}

	public void setFieldsetPosition(String fieldsetPosition) {
		this.fieldsetPosition = fieldsetPosition;
	}

	public String getAutoRefreshInterval() {
		return autoRefreshInterval;
	}

	public void setAutoRefreshInterval(String autoRefreshInterval) {
		this.autoRefreshInterval = autoRefreshInterval;
	}

	public String getTutorialVersion() {
		return tutorialVersion;
	}

	public void setTutorialVersion(String tutorialVersion) {
		this.tutorialVersion = tutorialVersion;
	}

	public String getRawPassword() {
		return rawPassword;
	}

	public void setRawPassword(String rawPassword) {
		this.rawPassword = rawPassword;
	}

	public String getConfPassword() {
		return confPassword;
	}

	public void setConfPassword(String confPassword) {
		this.confPassword = confPassword;
	}

	public Security getSecurity() {
		return security;
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

	public Integer getActiveNodes() {
		return activeNodes;
	}

	public void setActiveNodes(Integer activeNodes) {
		this.activeNodes = activeNodes;
	}

	public Integer getGrowlLife() {
		return growlLife;
	}

	public void setGrowlLife(Integer growlLife) {
		this.growlLife = growlLife;
	}

	public boolean isAutoRefreshEnabled() {
		return autoRefreshEnabled;
	}

	public void setAutoRefreshEnabled(boolean autoRefreshEnabled) {
		this.autoRefreshEnabled = autoRefreshEnabled;
	}

	public boolean isTutorialNotificationShown() {
		return tutorialNotificationShown;
	}

	public void setTutorialNotificationShown(boolean tutorialNotificationShown) {
		this.tutorialNotificationShown = tutorialNotificationShown;
	}

	@Override
	public UserDetail clone() {
		try {
			return (UserDetail) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UserDetail && username != null && username.equalsIgnoreCase(((UserDetail) obj).username);
	}

	@Override
	public int hashCode() {
		return username != null ? username.toLowerCase().hashCode() : 0;
	}

	@Override
	public String toString() {
		return "UserDetail [" + username + "]";
	}

	/**
	 * The password is read from a user's XML or JSON but never written into it.
	 */
	public static class PasswordAdapter extends XmlAdapter<String, String> {

		@Override
		public String unmarshal(String password) {
			return password;
		}

		@Override
		public String marshal(String password) {
			return null;
		}
	}
}
