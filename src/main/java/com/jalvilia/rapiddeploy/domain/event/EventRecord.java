package com.jalvilia.rapiddeploy.domain.event;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * An audit row: who created, updated or deleted what, and when.
 */
@Entity
@Table(name = "EVENT_RECORDS")
public class EventRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		CREATE, UPDATE, DELETE, UNKNOWN;

		public static List<Type> getAll() {
			return Arrays.asList(values());
		}

		public String getValue() {
			return name();
		}
	}

	public enum Status {
		COMPLETED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "event_records_sequence")
	@SequenceGenerator(name = "event_records_sequence", sequenceName = "event_records_sequence", allocationSize = 1)
	private Integer id;

	private String logfile;

	@Temporal(TemporalType.TIMESTAMP)
	private Date requestDate;

	@Column(length = 2000)
	private String description;

	private String projectName;

	@Enumerated(EnumType.STRING)
	private Type type = Type.UNKNOWN;

	private String username;

	@Enumerated(EnumType.STRING)
	private Status status;

	public void setUser(UserDetail user) {
		this.username = user.getUsername();
	}

	public Integer getId() {
		return id;
	}

	public String getLogfile() {
		return logfile;
	}

	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "EventRecord [" + type + " " + description + "]";
	}
}
