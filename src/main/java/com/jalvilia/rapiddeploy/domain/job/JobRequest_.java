/*
 * Metamodel for the JobRequest base entity. Its attributes are shared by the six metamodels in
 * this package that extend JobRequest_: deployment, package creation, pipeline, plugin, promote
 * and system. Queries over any of those roots reach these fields through JobRequest_, since
 * Path.get takes an attribute declared on a supertype. The provider sets the static fields at
 * startup, and the constants beside them hold the same attribute names for string paths.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(JobRequest.class)
public abstract class JobRequest_ {

	public static volatile SingularAttribute<JobRequest, Date> authDate;
	public static volatile SingularAttribute<JobRequest, String> authUserName;
	public static volatile SingularAttribute<JobRequest, String> note;
	/**
	 * jobData is a single JobData value, so it is reached with root.get or root.join, not as a
	 * collection.
	 */
	public static volatile SingularAttribute<JobRequest, JobData> jobData;
	public static volatile SingularAttribute<JobRequest, Date> endDate;
	public static volatile SingularAttribute<JobRequest, String> logfile;
	public static volatile SingularAttribute<JobRequest, Date> scheduledDate;
	/**
	 * The Boolean flags use the wrapper type, so their paths are Path<Boolean>. They can be used
	 * directly as predicates, for example cb.isTrue(root.get(JobRequest_.manualExecution)).
	 */
	public static volatile SingularAttribute<JobRequest, Boolean> continueOnTimeout;
	public static volatile SingularAttribute<JobRequest, String> userName;
	public static volatile SingularAttribute<JobRequest, String> cronValue;
	public static volatile SingularAttribute<JobRequest, Date> cronEndDate;
	public static volatile SingularAttribute<JobRequest, Float> progressValue;
	public static volatile SingularAttribute<JobRequest, Boolean> manualExecution;
	/**
	 * parentJobId is an Integer value, not an association. Finding the children of job 42
	 * therefore means cb.equal(root.get(JobRequest_.parentJobId), 42) rather than a join.
	 */
	public static volatile SingularAttribute<JobRequest, Integer> parentJobId;
	public static volatile SingularAttribute<JobRequest, Date> requestDate;
	public static volatile SingularAttribute<JobRequest, Integer> manualTimeout;
	public static volatile SingularAttribute<JobRequest, Boolean> continueOnFailure;
	public static volatile SingularAttribute<JobRequest, Integer> id;
	public static volatile EntityType<JobRequest> class_;
	public static volatile SingularAttribute<JobRequest, Date> startDate;
	/**
	 * status is an Integer, so filters compare numbers. This class gives no meaning to particular
	 * values.
	 */
	public static volatile SingularAttribute<JobRequest, Integer> status;

	public static final String AUTH_DATE = "authDate";
	public static final String AUTH_USER_NAME = "authUserName";
	public static final String NOTE = "note";
	public static final String JOB_DATA = "jobData";
	public static final String END_DATE = "endDate";
	public static final String LOGFILE = "logfile";
	public static final String SCHEDULED_DATE = "scheduledDate";
	public static final String CONTINUE_ON_TIMEOUT = "continueOnTimeout";
	public static final String USER_NAME = "userName";
	public static final String CRON_VALUE = "cronValue";
	public static final String CRON_END_DATE = "cronEndDate";
	public static final String PROGRESS_VALUE = "progressValue";
	public static final String MANUAL_EXECUTION = "manualExecution";
	public static final String PARENT_JOB_ID = "parentJobId";
	public static final String REQUEST_DATE = "requestDate";
	public static final String MANUAL_TIMEOUT = "manualTimeout";
	public static final String CONTINUE_ON_FAILURE = "continueOnFailure";
	public static final String ID = "id";
	public static final String START_DATE = "startDate";
	public static final String STATUS = "status";

}
