package com.jalvilia.rapiddeploy.domain.user;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The screen preferences of a user, read from the user's own row.
 */
@Entity
@Table(name = "USERS")
public class UserContext implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "USERNAME")
	private String userName;

	@OneToOne
	@JoinColumn(name = "USERNAME", insertable = false, updatable = false)
	private UserDetail userDetail;

	private String dateFormat;

	private String locale;

	private String layoutName;

	private String themeName;

	private String fieldsetWidth;

	private String fieldsetPosition;

	private String autoRefreshInterval;

	private String tutorialVersion;

	public String getUserName() {
		return userName;
	}

	public UserDetail getUserDetail() {
		return userDetail;
	}
}
