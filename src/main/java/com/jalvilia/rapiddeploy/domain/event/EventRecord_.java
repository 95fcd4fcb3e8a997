/*
 * Metamodel for EventRecord, giving typed Criteria access to its attributes and string constants
 * for the same names. The provider fills the attribute fields at startup, and they are null until
 * then.
 */
package com.jalvilia.rapiddeploy.domain.event;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(EventRecord.class)
public abstract class EventRecord_ {

	public static volatile SingularAttribute<EventRecord, String> logfile;
	public static volatile SingularAttribute<EventRecord, Date> requestDate;
	public static volatile SingularAttribute<EventRecord, String> description;
	public static volatile SingularAttribute<EventRecord, Integer> id;
	public static volatile SingularAttribute<EventRecord, String> projectName;
	/**
	 * type and status are typed by EventRecord's nested Type and Status, so
	 * root.get(EventRecord_.status) is a Path<EventRecord.Status>. Comparisons on it take that
	 * type, not a string.
	 */
	public static volatile SingularAttribute<EventRecord, EventRecord.Type> type;
	public static volatile EntityType<EventRecord> class_;
	/**
	 * username and projectName are stored as strings rather than associations, so filtering by
	 * them compares text and cannot be done with a join.
	 */
	public static volatile SingularAttribute<EventRecord, String> username;
	public static volatile SingularAttribute<EventRecord, EventRecord.Status> status;

	public static final String LOGFILE = "logfile";
	public static final String REQUEST_DATE = "requestDate";
	public static final String DESCRIPTION = "description";
	public static final String ID = "id";
	public static final String PROJECT_NAME = "projectName";
	public static final String TYPE = "type";
	public static final String USERNAME = "username";
	public static final String STATUS = "status";

}
