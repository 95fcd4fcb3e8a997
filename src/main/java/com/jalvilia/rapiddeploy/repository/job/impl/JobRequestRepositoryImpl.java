/*
 * Stores and queries job request records on top of the inherited JpaBaseImpl helpers. Lookups by
 * status, parent job, schedule or latest target use the typed Criteria API. Searches driven by an
 * example JobRequest and the reporting queries build JPQL text with named or positional
 * parameters. The private createQuery(JobRequest, JpaSelectHelper) turns an example into a where
 * fragment starting with " AND", so listByCriteria, countByCriteria and getStatusByProject each
 * prepend a base statement that already ends in a WHERE clause. The reporting methods share the
 * add...Criteria helpers, which append a clause to a StringBuilder and its values to a parameter
 * list in step, and then fold the returned Object[] rows into lists of map entries.
 */
package com.jalvilia.rapiddeploy.repository.job.impl;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.ProjectDeploymentStatus;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest_;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest_;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.jpa.JpaCallback;

import jakarta.inject.Named;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaBuilder.In;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SortOrder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends JpaBaseImpl parameterised with JobRequest; queries read JobRequest, its
 * DeploymentJobRequest subtype, or the subtype named by a Class argument.
 */
@Named("jobRequestRepository")
public class JobRequestRepositoryImpl extends JpaBaseImpl<JobRequest>
		implements JobRequestRepository {
	private static final Log log = // NOPMD
			LogFactory.getLog(JobRequestRepositoryImpl.class);

	/**
	 * Base statements for listByCriteria and countByCriteria; the id test is always true and
	 * exists so the " AND" fragments from createQuery can be appended straight after WHERE.
	 */
	private static final String DEF_SELECT_ALL_WHERE_ID_NOT_NULL = "SELECT r FROM JobRequest r WHERE r.id IS NOT NULL ";
	private static final String DEFINE_COUNT_ALL_WHERE_ID_NOT_NULL = "SELECT count(r) FROM JobRequest r WHERE r.id IS NOT NULL ";
	/**
	 * Bulk JPQL delete whose only parameter is the cutoff date; rows with a null endDate never
	 * satisfy the comparison and are kept.
	 */
	private static final String DEFINE_PURGE_QUERY = "DELETE FROM JobRequest sr WHERE sr.endDate < ?1";

	/**
	 * Constructor expression building one ProjectDeploymentStatus from project name and row count;
	 * callers must append their clauses and a GROUP BY r.projectName for the aggregate to be
	 * valid.
	 */
	private static final String DEF_LIST_PROJECTS_BY_STATUS = "SELECT NEW com.jalvilia.rapiddeploy.domain.deploy.pojo.ProjectDeploymentStatus(r.projectName, COUNT(r.status)) FROM JobRequest r WHERE r.id is NOT NULL ";

	private static final long serialVersionUID = 6052109746216930046L;

	/** {@inheritDoc} */
	@Override
	public Collection<JobRequest> findAllByStatus(JobStatus... statuses) {
		// Builds an IN over the numeric status column, adding each requested JobStatus by its
		// integer value, so COMPLETED and FAILED become status IN (their two values); the query
		// runs through the inherited doInJpaForSet.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<JobRequest> query = builder.createQuery(JobRequest.class);
		Root<JobRequest> jobRequest = query.from(JobRequest.class);

		In<Integer> statusClause = builder.in(jobRequest
				.get(JobRequest_.status));
		if (statuses != null) {
			for (JobStatus status : statuses) {
				statusClause = statusClause.value(status.getValue());
			}
		}

		return doInJpaForSet(query.where(statusClause));
	}

	/**
	 * Matches jobs whose parentJobId column equals the argument, i.e. the jobs that name the given
	 * id as their parent.
	 */
	@Override
	public Collection<JobRequest> findParentJobs(Integer parentJobId) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<JobRequest> query = builder.createQuery(JobRequest.class);
		Root<JobRequest> jobRequest = query.from(JobRequest.class);
		Predicate previousJobClause = builder.equal(
				jobRequest.get(JobRequest_.parentJobId), parentJobId);
		return doInJpaForSet(query.where(previousJobClause));
	}

	/** {@inheritDoc} */
	@Override
	public Collection<JobRequest> findAllDeploymentsByStatus(
			String projectName, String serverDisplayname, String serverHostname,
			String envName, String appName, JobStatus... statuses) {
		// Queries the DeploymentJobRequest subtype so project, node, environment and application
		// can be filtered; each filter is added only when its argument is not blank, and all
		// present filters are joined with AND.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<DeploymentJobRequest> query = builder
				.createQuery(DeploymentJobRequest.class);
		Root<DeploymentJobRequest> jobRequest = query
				.from(DeploymentJobRequest.class);

		List<Predicate> andClauses = new ArrayList<Predicate>();
		if (StringUtils.isNotBlank(projectName)) {
			andClauses.add(builder.equal(jobRequest
					.get(DeploymentJobRequest_.projectName), projectName));
		}
		// The node filter is keyed on the display name alone: when it is not blank, nodeName is
		// compared with what JobRequest.createNodeName builds from display name and host name
		// together, so a host name given with a blank display name has no effect.
		if (StringUtils.isNotBlank(serverDisplayname)) {
			andClauses
					.add(builder.equal(jobRequest
							.get(DeploymentJobRequest_.nodeName), JobRequest
							.createNodeName(serverDisplayname, serverHostname)));
		}
		if (StringUtils.isNotBlank(envName)) {
			andClauses.add(builder.equal(jobRequest
					.get(DeploymentJobRequest_.environmentName), envName));
		}
		if (StringUtils.isNotBlank(appName)) {
			andClauses.add(builder.equal(jobRequest
					.get(DeploymentJobRequest_.applicationName), appName));
		}

		// Status values are added as integers because the status attribute is an Integer; with
		// COMPLETED and FAILED the clause reads status IN (both values).
		In<Integer> statusClause = null;
		if (statuses != null) {
			statusClause = builder.in(jobRequest.get(JobRequest_.status));
			for (JobStatus status : statuses) {
				statusClause = statusClause.value(status.getValue());
			}
		}
		// With no attribute filters the status clause is the whole where; otherwise it becomes the
		// last AND term.
		if (andClauses.isEmpty()) {
			query.where(statusClause);
		} else {
			andClauses.add(statusClause);
			query.where(builder.and(andClauses
					.toArray(new Predicate[andClauses.size()])));
		}
		// Runs the criteria query with the EntityManager handed to the callback, collects the rows
		// into a HashSet and copies them into a HashSet of JobRequest to fit the return type; rows
		// equal under equals collapse and no order is kept.
		return new HashSet<JobRequest>(
				getJpaTemplate()
						.execute(
								new JpaCallback<Set<DeploymentJobRequest>>() {
									@Override
									public Set<DeploymentJobRequest> doInJpa(
											EntityManager em)
											throws PersistenceException {
										return new HashSet<DeploymentJobRequest>(
												em.createQuery(query)
														.getResultList());
									}
								}, true));
	}

	/** {@inheritDoc} */
	@Override
	public Long countByStatus(JobStatus jobStatus) {
		// Counts rows whose status column equals jobStatus's integer value; jobStatus must not be
		// null because getValue is called on it.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Long> countCriteria = builder.createQuery(Long.class);

		Root<JobRequest> entityRoot = countCriteria.from(JobRequest.class);
		Predicate where = builder.equal(
				entityRoot.get(JobRequest_.status), jobStatus.getValue());

		countCriteria.select(builder.count(entityRoot)).where(where);

		return doInJpaGetSingleResult(countCriteria);
	}

	/** {@inheritDoc} */
	@Override
	public Long countByCriteria(JobRequest criteria,
			JpaSelectHelper helper) {
		// createQuery merges the helper's existing parameters with those from the example and
		// stores a fragment starting with " AND", which is why it can follow the count statement
		// directly.
		helper = createQuery(criteria, helper);
		helper.setQueryString(DEFINE_COUNT_ALL_WHERE_ID_NOT_NULL
				+ helper.getQueryString());
		// Cleaning the order by for the count statement, then setting it back for the caller's list
		String orderBy = helper.getOrderBy();
		helper.setOrderBy(null); // NOPMD
		TypedQuery<Long> query = createLongQuery(
				helper.getFullQuery(), helper.getParameters());
		helper.setOrderBy(orderBy);
		return super.doInJpaForLongSingleResult(query);
	}

	/** {@inheritDoc} */
	@Override
	public List<JobRequest> listByCriteria(JobRequest criteria,
			JpaSelectHelper helper) {
		// Same fragment and parameters as countByCriteria, prefixed with the select statement;
		// ordering held in the helper is left to the inherited find.
		helper = createQuery(criteria, helper);
		helper.setQueryString(DEF_SELECT_ALL_WHERE_ID_NOT_NULL
				+ helper.getQueryString());
		return super.find(helper);
	}

	/** {@inheritDoc} */
	@Override
	public void purgeRequests(Date date) {
		// Deletes in one bulk update; the affected row count is only logged, not returned.
		log.debug("Removing archive records older than: " + date);
		Query query = createQuery(DEFINE_PURGE_QUERY, date);
		int deleted = super.doInJpaExecuteUpdate(query);
		log.debug("Removed: " + deleted + " records");
	}

	/**
	 * Produces per-project counts in three groups appended in order: completed jobs, failed jobs,
	 * then all jobs with a null status. A project with 5 completed and 2 failed among 9 requests
	 * gives (project, 5, COMPLETED), (project, 2, FAILED) and (project, 9, null).
	 */
	@Override
	public List<ProjectDeploymentStatus> getStatusByProject(JobRequest criteria) {
		// The example's filters become a fragment of " AND" clauses ending with the entity class
		// test, which each query below places before its GROUP BY.
		JpaSelectHelper helper = createQuery(criteria, new JpaSelectHelper()); // Creates the
																// query ...

		List<ProjectDeploymentStatus> result = new ArrayList<ProjectDeploymentStatus>();

		Integer[] statuses = { JobStatus.COMPLETED.getValue(),
				JobStatus.FAILED.getValue() };

		for (int in : statuses) {

			// A fresh map per status keeps one pass's :status value from leaking into the next;
			// helper parameters are copied first and status is put last, so it replaces any status
			// value taken from the example.
			Map<String, Object> params = new HashMap<>();
			List<ProjectDeploymentStatus> qresult = new ArrayList<>();

			String queryWhere = new String();

			// The status test follows the base WHERE, then the example fragment, then the
			// grouping, yielding one row per project for that status.
			queryWhere = DEF_LIST_PROJECTS_BY_STATUS
					+ " AND r.status = :status" + helper.getQueryString()
					+ " GROUP BY r.projectName ";
			params.putAll(helper.getParameters());
			params.put("status", in);

			if (log.isDebugEnabled()) {
				log.debug("Query formed: from int: " + in + " " + queryWhere);
			}

			qresult = super.getJpaTemplate().findByNamedParams(queryWhere,
					params);

			for (ProjectDeploymentStatus pds : qresult) {
				log.debug("Project: " + pds.getProjectName() + " "
						+ pds.getCount());
				// The query returns only name and count, so the status is set from the loop value,
				// converted back from its integer.
				pds.setStatus(JobStatus.getStatus(in));
				result.add(pds); // assigns to the outgoing list
			}

		}

		// Counts across all statuses, reported with a null status
		{
			// Binds the helper's parameters as they are, since this statement has no :status
			// placeholder.
			String queryWhere = new String();

			queryWhere = DEF_LIST_PROJECTS_BY_STATUS
					+ helper.getQueryString() + " GROUP BY r.projectName ";

			if (log.isDebugEnabled()) {
				log.debug("Query formed: from int: null " + queryWhere);
			}
			List<ProjectDeploymentStatus> qresult = new ArrayList<>();
			qresult = super.getJpaTemplate().findByNamedParams(queryWhere,
					helper.getParameters());
			for (ProjectDeploymentStatus pds : qresult) {
				log.debug("Project: " + pds.getProjectName() + " "
						+ pds.getCount());
				pds.setStatus(null);
				result.add(pds); // assigns to the outgoing list
			}

		}
		if (log.isDebugEnabled()) {
			log.debug("Unique Deployment status counts in DB: " + result.size());
			for (ProjectDeploymentStatus pds : result) {
				log.debug(pds.toString());
				log.debug("Project: " + pds.getProjectName() + " "
						+ pds.getCount() + " " + pds.getStatus());
			}
		}

		return result;
	}

	/**
	 * Turns a non-null example JobRequest into a JPQL fragment over alias r plus named parameters,
	 * stores both in the helper and returns that same helper. Existing helper parameters are
	 * copied first, so entries added here replace same-named ones.
	 */
	private JpaSelectHelper createQuery(JobRequest criteria,
			JpaSelectHelper helper) {
		Map<String, Object> params = new HashMap<>();
		if (helper.getParameters() != null) {
			params.putAll(helper.getParameters());
		}

		StringBuffer query = new StringBuffer();
		// Deployment attributes exist only on DeploymentJobRequest; they are tested for null
		// rather than blankness, so an empty string still adds a clause.
		if (criteria instanceof DeploymentJobRequest) {
			DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) criteria;
			if (deploymentJobRequest.getProjectName() != null) {
				query.append(" AND r.projectName = :projectName");
				params.put("projectName", deploymentJobRequest.getProjectName());
			}
			if (deploymentJobRequest.getNodeName() != null) {
				query.append(" AND r.nodeName = :nodeName");
				params.put("nodeName", deploymentJobRequest.getNodeName());
			}
			if (deploymentJobRequest.getEnvironmentName() != null) {
				query.append(" AND r.environmentName = :environmentName");
				params.put("environmentName",
						deploymentJobRequest.getEnvironmentName());
			}
			if (deploymentJobRequest.getApplicationName() != null) {
				query.append(" AND r.applicationName = :applicationName");
				params.put("applicationName",
						deploymentJobRequest.getApplicationName());
			}
			if (deploymentJobRequest.getVersion() != null) {
				// Version is a substring match: version 1.2 binds %1.2% and matches 1.2, 11.2.0
				// and 1.2-RC.
				query.append(" AND r.version LIKE :version");
				params.put("version", "%" + deploymentJobRequest.getVersion()
						+ "%");
			}
		}
		// User names are skipped when blank, unlike the deployment attributes above.
		if (StringUtils.isNotBlank(criteria.getAuthUserName())) {
			query.append(" AND r.authUserName = :authUserName");
			params.put("authUserName", criteria.getAuthUserName());
		}
		if (StringUtils.isNotBlank(criteria.getUserName())) {
			query.append(" AND r.userName = :userName");
			params.put("userName", criteria.getUserName());
		}

		if (criteria.getRequestDate() != null) {
			if (log.isDebugEnabled()) {
				log.debug("Request date found: "
						+ criteria.getRequestDate());
			}
			// The request date filter spans from the given instant to the same clock time one
			// calendar day later, both ends inclusive under BETWEEN; an example at midnight
			// selects that whole day plus rows stamped exactly at the next midnight.
			Calendar criteriaCal = Calendar.getInstance();
			criteriaCal.setTime(criteria.getRequestDate());
			Date requestDate1 = criteriaCal.getTime();
			criteriaCal.add(Calendar.DATE, 1);
			Date requestDate2 = criteriaCal.getTime();
			query.append(" AND r.requestDate between :requestDate1 and :requestDate2");
			params.put("requestDate1", requestDate1);
			params.put("requestDate2", requestDate2);
		}
		if (criteria.getStartDate() != null) {
			if (log.isDebugEnabled()) {
				log.debug("Start date found: "
						+ criteria.getStartDate());
			}
			Calendar criteriaCal = Calendar.getInstance();
			criteriaCal.setTime(criteria.getStartDate());
			Date startDate1 = criteriaCal.getTime();
			// With an end date too, startDate must lie between the two values inclusive; without
			// one it only has to be at or after the start. The example's end date bounds the
			// startDate column here, and an end date without a start date adds nothing.
			if (criteria.getEndDate() != null) {
				criteriaCal.setTime(criteria.getEndDate());
				Date startDate2 = criteriaCal.getTime();
				query.append(" AND r.startDate between :startDate1 and :startDate2");
				params.put("startDate2", startDate2);
			} else {
				query.append(" AND r.startDate >= :startDate1");
			}
			params.put("startDate1", startDate1);
		}
		// SUBMITTED is treated as no status filter, so an example in that state matches jobs of
		// every status.
		if (criteria.getStatus() != null
				&& !JobStatus.SUBMITTED.equals(criteria.getStatus())) {
			query.append(" AND r.status = :status");
			params.put("status", criteria.getStatus().getValue());
		}
		if (criteria.getParentJobId() != null) {
			query.append(" AND r.parentJobId = :parentJobId");
			params.put("parentJobId", criteria.getParentJobId());
		}


		// Always appends a test on the example's runtime class, so a JobRequest example and a
		// DeploymentJobRequest example select different rows; the fully qualified class name is
		// inserted as text, not as a parameter.
		query.append(" AND r.class = " + criteria.getClass().getName());
		if (log.isDebugEnabled()) {
			log.debug("Query formed: " + query.toString());
		}
		helper.setQueryString(query.toString());
		helper.setParameters(params);
		return helper;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<JobRequest> findScheduledJobs(Date fromDate, Date toDate) {
		// Selects jobs whose scheduledDate lies in the inclusive range fromDate to toDate and
		// whose status is one of JobStatus.getAllForScheduledJobs, returned as a list.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<JobRequest> query = builder.createQuery(JobRequest.class);
		Root<JobRequest> jobRequest = query.from(JobRequest.class);

		In<Integer> statusClause = null;
		statusClause = builder.in(jobRequest.get(JobRequest_.status));
		for (JobStatus status : JobStatus.getAllForScheduledJobs()) {
			statusClause = statusClause.value(status.getValue());
		}

		query.where(builder.and(builder.between(
				jobRequest.get(JobRequest_.scheduledDate), fromDate, toDate),
				statusClause));

		return doInJpaForList(query);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<JobRequest> findAllScheduledJobs() {
		// Same status set as findScheduledJobs but without a date range: any job with a
		// scheduledDate qualifies.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<JobRequest> query = builder.createQuery(JobRequest.class);
		Root<JobRequest> jobRequest = query.from(JobRequest.class);

		In<Integer> statusClause = null;
		statusClause = builder.in(jobRequest.get(JobRequest_.status));
		for (JobStatus status : JobStatus.getAllForScheduledJobs()) {
			statusClause = statusClause.value(status.getValue());
		}

		query.where(builder.and(builder.isNotNull(jobRequest.get(JobRequest_.scheduledDate)),
				statusClause));

		return doInJpaForList(query);
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Double>> queryExecutionTimes(
			Class<? extends JobRequest> clazz,
			Date fromDate, JobStatus status,
			List<String> projectNames,
			List<String> envTypeNames) {

		// The entity name comes from clazz.getSimpleName, so clazz must be a mapped type whose
		// JPQL name is its simple class name. status takes ?1 and must not be null; the helpers
		// below number their placeholders from ?2 by reading the list size after each add.
		StringBuilder query = new StringBuilder();
		query.append("SELECT r.endDate, r.startDate")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r")
				.append(" WHERE r.status = ?1");

		List<Object> params = new ArrayList<Object>();
		params.add(status.getValue());
		// The cutoff here applies to endDate, so only jobs finished after fromDate are measured,
		// while the other reports filter on requestDate.
		addEndDateGreaterThanCriteria(" AND", fromDate, query, params);
		addProjectEqualsThanCriteria(" AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		// Durations are end minus start in seconds; rows with a missing date are skipped and not
		// counted.
		double max = 0.0;
		double min = 0.0;
		double acc = 0.0;
		long count = 0L;
		if (CollectionUtils.isNotEmpty(result)) {
			double time;
			for (Object[] row : result) {
				if (row != null && row.length > 1 && row[0] != null
						&& row[1] != null) {
					time = (((Date) row[0]).getTime() - ((Date) row[1])
							.getTime()) / 1000.0;
					max = Math.max(max, time);
					// min uses 0 as its unset marker, so the first duration becomes the minimum
					// and later ones lower it. Durations 40, 25 and 60 give Max 60.0, Min 25.0 and
					// Avg 41.67.
					min = min > 0 ? Math.min(min, time) : time;
					acc += time;
					count++;
				}
			}
		}

		// Entries come back in the fixed order Max, Min, Avg; with no usable rows all three are
		// 0.0.
		List<Map.Entry<String, Double>> timeList = new ArrayList<Map.Entry<String, Double>>();
		timeList.add(new AbstractMap.SimpleEntry<String, Double>("Max",
				Double.valueOf(max)));
		timeList.add(new AbstractMap.SimpleEntry<String, Double>("Min",
				Double.valueOf(min)));
		timeList.add(new AbstractMap.SimpleEntry<String, Double>("Avg",
				Double.valueOf(count > 0L ? acc / count : 0.0)));

		return timeList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<JobStatus, Long>> queryAllStatusCount(
			Date fromDate, List<String> projectNames,
			List<String> envTypeNames) {
		// Counts JobRequest rows, subtypes included, grouped by status. WHERE goes on whichever
		// filter comes first: request date, else the project list, else environment types, with
		// later filters joined by AND.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append("SELECT r.status, COUNT(r.status)")
				.append(" FROM ").append(JobRequest.class.getSimpleName())
				.append(" r");
		if (fromDate != null) {
			addRequestDateGreaterThanCriteria(" WHERE", fromDate, query,
					params);
			addProjectEqualsThanCriteria(" AND", projectNames, query, params);
			addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);
		} else if (CollectionUtils.isNotEmpty(projectNames)) {
			addProjectEqualsThanCriteria(" WHERE", projectNames, query, params);
			addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);
		} else {
			addEnvTypeEqualsThanCriteria(" WHERE", envTypeNames, query, params);
		}
		query.append(" GROUP BY r.status");

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<JobStatus, Long>> statusCountList = new ArrayList<Map.Entry<JobStatus, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			for (Object[] row : result) {
				if (row != null && row.length > 1 && row[0] != null
						&& row[1] != null) {
					// Status integers are mapped back through JobStatus.getStatus, and both
					// columns are read through Number so any numeric wrapper the provider returns
					// is accepted.
					statusCountList.add(new AbstractMap.SimpleEntry<JobStatus, Long>(
							JobStatus.getStatus(((Number) row[0]).intValue()),
							Long.valueOf(((Number) row[1]).longValue())));
				}
			}
		}
		return statusCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryCountByHour(
			Class<? extends JobRequest> clazz,
			Date fromDate, List<String> projectNames,
			List<String> envTypeNames) {
		// Counts requests per calendar hour with the JPQL YEAR, MONTH, DAY and HOUR functions,
		// ordered chronologically.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append(
				"SELECT YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), HOUR(r.requestDate), COUNT(r.requestDate)")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r");
		// WHERE or AND is chosen from the parameter list, which is empty only while no filter has
		// been added. With no fromDate and projects a and b, the project clause becomes WHERE
		// r.projectName IN (?1,?2) and the environment clause follows with AND and ?3 onward.
		addRequestDateGreaterThanCriteria(" WHERE", fromDate, query, params);
		addProjectEqualsThanCriteria(params.isEmpty() ? " WHERE" : " AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(params.isEmpty() ? " WHERE" : " AND", envTypeNames, query, params);
		query.append(
				" GROUP BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), HOUR(r.requestDate)")
				.append(" ORDER BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), HOUR(r.requestDate)");

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> jobsCountList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			DecimalFormat fourDigitsFormat = new DecimalFormat("0000");
			DecimalFormat twoDigitsFormat = new DecimalFormat("00");
			for (Object[] row : result) {
				if (row != null && row.length > 4 && row[0] != null
						&& row[1] != null && row[2] != null
						&& row[3] != null && row[4] != null) {
					// Keys are zero-padded so text order equals time order: month 3, day 7 and
					// hour 9 give the suffix -03-07-09 after the four-digit year.
					String key = fourDigitsFormat.format(row[0]) + "-"
							+ twoDigitsFormat.format(row[1]) + "-"
							+ twoDigitsFormat.format(row[2]) + "-"
							+ twoDigitsFormat.format(row[3]);
					long value = ((Number) row[4]).longValue();
					jobsCountList.add(new AbstractMap.SimpleEntry<String, Long>(
							key, Long.valueOf(value)));
				}
			}
		}

		return jobsCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryCountByDate(
			Class<? extends JobRequest> clazz,
			Date fromDate, List<String> projectNames,
			List<String> envTypeNames) {
		// Daily form of queryCountByHour: grouping and key stop at the day, so the count sits in
		// row[3] and keys read year-MM-dd.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append(
				"SELECT YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), COUNT(r.requestDate)")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r");
		addRequestDateGreaterThanCriteria(" WHERE", fromDate, query, params);
		addProjectEqualsThanCriteria(params.isEmpty() ? " WHERE" : " AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(params.isEmpty() ? " WHERE" : " AND", envTypeNames, query, params);
		query.append(
				" GROUP BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate)")
				.append(" ORDER BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate)");

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> jobsCountList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			DecimalFormat fourDigitsFormat = new DecimalFormat("0000");
			DecimalFormat twoDigitsFormat = new DecimalFormat("00");
			for (Object[] row : result) {
				if (row != null && row.length > 3 && row[0] != null
						&& row[1] != null && row[2] != null && row[3] != null) {
					String key = fourDigitsFormat.format(row[0]) + "-"
							+ twoDigitsFormat.format(row[1]) + "-"
							+ twoDigitsFormat.format(row[2]);
					long value = ((Number) row[3]).longValue();
					jobsCountList.add(new AbstractMap.SimpleEntry<String, Long>(
							key, Long.valueOf(value)));
				}
			}
		}

		return jobsCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryCountByMonth(
			Class<? extends JobRequest> clazz,
			Date fromDate, List<String> projectNames,
			List<String> envTypeNames) {

		// Monthly form: groups by year and month only, so the count sits in row[2] and keys read
		// year-MM.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append(
				"SELECT YEAR(r.requestDate), MONTH(r.requestDate), COUNT(r.requestDate)")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r");
		addRequestDateGreaterThanCriteria(" WHERE", fromDate, query, params);
		addProjectEqualsThanCriteria(params.isEmpty() ? " WHERE" : " AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(params.isEmpty() ? " WHERE" : " AND", envTypeNames, query, params);
		query.append(" GROUP BY YEAR(r.requestDate), MONTH(r.requestDate)")
				.append(" ORDER BY YEAR(r.requestDate), MONTH(r.requestDate)");

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> jobsCountList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			DecimalFormat fourDigitsFormat = new DecimalFormat("0000");
			DecimalFormat twoDigitsFormat = new DecimalFormat("00");
			for (Object[] row : result) {
				if (row != null && row.length > 2 && row[0] != null
						&& row[1] != null && row[2] != null) {
					String key = fourDigitsFormat.format(row[0]) + "-"
							+ twoDigitsFormat.format(row[1]);
					long value = ((Number) row[2]).longValue();
					jobsCountList.add(new AbstractMap.SimpleEntry<String, Long>(
							key, Long.valueOf(value)));
				}
			}
		}

		return jobsCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryApprovedCountByHour(
			Class<? extends JobRequest> clazz,
			Date fromDate, List<String> projectNames,
			List<String> envTypeNames) {
		// Hourly count like queryCountByHour, restricted to rows with a non-null authUserName;
		// since that fixed test already opens the WHERE, every filter is joined with AND.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append(
				"SELECT YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), HOUR(r.requestDate), COUNT(r.requestDate)")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r")
				.append(" WHERE r.authUserName IS NOT NULL");
		addRequestDateGreaterThanCriteria(" AND", fromDate, query, params);
		addProjectEqualsThanCriteria(" AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);
		query.append(
				" GROUP BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), HOUR(r.requestDate)")
				.append(" ORDER BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), HOUR(r.requestDate)");

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> jobsCountList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			DecimalFormat fourDigitsFormat = new DecimalFormat("0000");
			DecimalFormat twoDigitsFormat = new DecimalFormat("00");
			for (Object[] row : result) {
				if (row != null && row.length > 4 && row[0] != null
						&& row[1] != null && row[2] != null
						&& row[3] != null && row[4] != null) {
					String key = fourDigitsFormat.format(row[0]) + "-"
							+ twoDigitsFormat.format(row[1]) + "-"
							+ twoDigitsFormat.format(row[2]) + "-"
							+ twoDigitsFormat.format(row[3]);
					long value = ((Number) row[4]).longValue();
					jobsCountList.add(new AbstractMap.SimpleEntry<String, Long>(
							key, Long.valueOf(value)));
				}
			}
		}

		return jobsCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryApprovedCountByDate(
			Class<? extends JobRequest> clazz,
			Date fromDate, List<String> projectNames,
			List<String> envTypeNames) {
		// Daily form of the approved count, with keys year-MM-dd.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append(
				"SELECT YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate), COUNT(r.requestDate)")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r")
				.append(" WHERE r.authUserName IS NOT NULL");
		addRequestDateGreaterThanCriteria(" AND", fromDate, query, params);
		addProjectEqualsThanCriteria(" AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);
		query.append(
				" GROUP BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate)")
				.append(" ORDER BY YEAR(r.requestDate), MONTH(r.requestDate), DAY(r.requestDate)");

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> jobsCountList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			DecimalFormat fourDigitsFormat = new DecimalFormat("0000");
			DecimalFormat twoDigitsFormat = new DecimalFormat("00");
			for (Object[] row : result) {
				if (row != null && row.length > 3 && row[0] != null
						&& row[1] != null && row[2] != null && row[3] != null) {
					String key = fourDigitsFormat.format(row[0]) + "-"
							+ twoDigitsFormat.format(row[1]) + "-"
							+ twoDigitsFormat.format(row[2]);
					long value = ((Number) row[3]).longValue();
					jobsCountList.add(new AbstractMap.SimpleEntry<String, Long>(
							key, Long.valueOf(value)));
				}
			}
		}

		return jobsCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryApprovedCountByMonth(
			Class<? extends JobRequest> clazz,
			Date fromDate, List<String> projectNames,
			List<String> envTypeNames) {

		// Monthly form of the approved count, with keys year-MM.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append(
				"SELECT YEAR(r.requestDate), MONTH(r.requestDate), COUNT(r.requestDate)")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r")
				.append(" WHERE r.authUserName IS NOT NULL");
		addRequestDateGreaterThanCriteria(" AND", fromDate, query, params);
		addProjectEqualsThanCriteria(" AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);
		query.append(" GROUP BY YEAR(r.requestDate), MONTH(r.requestDate)")
				.append(" ORDER BY YEAR(r.requestDate), MONTH(r.requestDate)");

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> approvedCountList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			DecimalFormat fourDigitsFormat = new DecimalFormat("0000");
			DecimalFormat twoDigitsFormat = new DecimalFormat("00");
			for (Object[] row : result) {
				if (row != null && row.length > 2 && row[0] != null
						&& row[1] != null && row[2] != null) {
					String key = fourDigitsFormat.format(row[0]) + "-"
							+ twoDigitsFormat.format(row[1]);
					long value = ((Number) row[2]).longValue();
					approvedCountList
							.add(new AbstractMap.SimpleEntry<String, Long>(key,
									Long.valueOf(value)));
				}
			}
		}

		return approvedCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Double>> queryAverageExecutionTimeByHour(
			Class<? extends JobRequest> clazz,
			Date fromDate, JobStatus status,
			List<String> projectNames,
			List<String> envTypeNames) {
		// Hourly buckets come from the SimpleDateFormat pattern passed to
		// queryAverageExecutionTime, not from database date functions.
		return queryAverageExecutionTime(clazz, fromDate, status,
				"yyyy-MM-dd-HH", projectNames, envTypeNames);
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Double>> queryAverageExecutionTimeByDate(
			Class<? extends JobRequest> clazz,
			Date fromDate, JobStatus status,
			List<String> projectNames,
			List<String> envTypeNames) {
		return queryAverageExecutionTime(clazz, fromDate, status, "yyyy-MM-dd",
				projectNames, envTypeNames);
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Double>> queryAverageExecutionTimeByMonth(
			Class<? extends JobRequest> clazz,
			Date fromDate, JobStatus status,
			List<String> projectNames,
			List<String> envTypeNames) {
		return queryAverageExecutionTime(clazz, fromDate, status, "yyyy-MM",
				projectNames, envTypeNames);
	}

	/**
	 * Bucketing happens in Java: each row's requestDate is formatted with datePattern to form the
	 * key, so buckets follow the JVM default time zone. status takes ?1 and must not be null.
	 */
	private List<Map.Entry<String, Double>> queryAverageExecutionTime(
			Class<? extends JobRequest> clazz,
			Date fromDate, JobStatus status, String datePattern,
			List<String> projectNames,
			List<String> envTypeNames) {

		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append("SELECT r.requestDate, r.endDate, r.startDate")
				.append(" FROM ").append(clazz.getSimpleName()).append(" r")
				.append(" WHERE r.status = ?1");
		params.add(status.getValue());
		addRequestDateGreaterThanCriteria(" AND", fromDate, query, params);
		addProjectEqualsThanCriteria(" AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Double>> jobsAvgTimeList = new ArrayList<Map.Entry<String, Double>>();
		// The TreeMap keeps buckets sorted by key, and because the patterns run from year down in
		// fixed-width fields, text order is time order. Each value holds the running sum of
		// seconds at index 0 and the row count at index 1.
		Map<String, Number[]> jobsAvgTimeMap = new TreeMap<String, Number[]>();
		if (CollectionUtils.isNotEmpty(result)) {
			SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
			for (Object[] row : result) {
				if (row != null && row.length > 2 && row[0] != null
						&& row[1] != null && row[2] != null) {
					String key = sdf.format(row[0]);
					Number[] values = jobsAvgTimeMap.get(key);
					if (values == null) {
						values = new Number[] { Double.valueOf(0.0), Long.valueOf(
								0L) };
						jobsAvgTimeMap.put(key, values);
					}
					// Adds endDate minus startDate in seconds to the bucket's sum; two jobs in one
					// bucket taking 30 and 90 seconds give an average of 60.0.
					values[0] = values[0].doubleValue()
							+ (((Date) row[1]).getTime() - ((Date) row[2])
									.getTime()) / 1000.0;
					values[1] = Long.valueOf(values[1].longValue() + 1L);
				}
			}

			// The output follows the TreeMap's key order; an empty result gives an empty list.
			for (Map.Entry<String, Number[]> entry : jobsAvgTimeMap.entrySet()) {
				jobsAvgTimeList
						.add(new AbstractMap.SimpleEntry<String, Double>(entry
								.getKey(), Double.valueOf(entry.getValue()[1]
								.longValue() > 0L ? entry.getValue()[0]
								.doubleValue()
								/ entry.getValue()[1].doubleValue() : 0.0)));
			}
		}

		return jobsAvgTimeList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryProjectActivity(
			Date fromDate, JobStatus status,
			List<String> envTypeNames, SortOrder sortOrder) {

		// Counts DeploymentJobRequest rows per project for one status; the entity is fixed because
		// projectName is a deployment attribute, and only request date and environment types can
		// narrow it.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append("SELECT r.projectName, COUNT(r.projectName)")
				.append(" FROM ")
				.append(DeploymentJobRequest.class.getSimpleName())
				.append(" r").append(" WHERE r.status = ?1");
		params.add(status.getValue());
		addRequestDateGreaterThanCriteria(" AND", fromDate, query, params);
		addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);
		query.append(" GROUP BY r.projectName");
		// ASCENDING and DESCENDING sort by the count; null or any other SortOrder adds no ORDER
		// BY, leaving row order to the database.
		if (sortOrder != null && sortOrder.equals(SortOrder.ASCENDING)) {
			query.append(" ORDER BY COUNT(r.projectName) ASC");
		} else if (sortOrder != null && sortOrder.equals(SortOrder.DESCENDING)) {
			query.append(" ORDER BY COUNT(r.projectName) DESC");
		}

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> jobsCountList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			for (Object[] row : result) {
				if (row != null && row.length > 1 && row[0] != null
						&& row[1] != null) {
					String key = row[0].toString();
					long value = ((Number) row[1]).longValue();
					jobsCountList.add(new AbstractMap.SimpleEntry<String, Long>(
							key, Long.valueOf(value)));
				}
			}
		}

		return jobsCountList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map.Entry<String, Long>> queryDeployersActivity(
			Class<? extends JobRequest> clazz,
			Date fromDate, JobStatus status,
			List<String> projectNames,
			List<String> envTypeNames, SortOrder sortOrder) {
		// Same shape as queryProjectActivity but grouped by userName over the entity named by
		// clazz, with an optional project filter; a group with a null user name is dropped by the
		// row check below.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		query.append("SELECT r.userName, COUNT(r.userName)").append(" FROM ")
				.append(clazz.getSimpleName()).append(" r")
				.append(" WHERE r.status = ?1");
		params.add(status.getValue());
		addRequestDateGreaterThanCriteria(" AND", fromDate, query, params);
		addProjectEqualsThanCriteria(" AND", projectNames, query, params);
		addEnvTypeEqualsThanCriteria(" AND", envTypeNames, query, params);
		query.append(" GROUP BY r.userName");
		if (sortOrder != null && sortOrder.equals(SortOrder.ASCENDING)) {
			query.append(" ORDER BY COUNT(r.userName) ASC");
		} else if (sortOrder != null && sortOrder.equals(SortOrder.DESCENDING)) {
			query.append(" ORDER BY COUNT(r.userName) DESC");
		}

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Map.Entry<String, Long>> deployerList = new ArrayList<Map.Entry<String, Long>>();
		if (CollectionUtils.isNotEmpty(result)) {
			for (Object[] row : result) {
				if (row != null && row.length > 1 && row[0] != null
						&& row[1] != null) {
					String key = row[0].toString();
					long value = ((Number) row[1]).longValue();
					deployerList
							.add(new AbstractMap.SimpleEntry<String, Long>(key,
									Long.valueOf(value)));
				}
			}
		}
		return deployerList;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<JobRequest> listLatestDeployedTargetJobsByProject(
			String projectName, JobStatus status) {
		// The subquery picks, per node, environment and application of the project, the highest id
		// among jobs with the given status and all three names set; the outer query loads those
		// rows. With ids 4, 9 and 12 for one target, only job 12 is returned.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<DeploymentJobRequest> query = builder
				.createQuery(DeploymentJobRequest.class);
		Root<DeploymentJobRequest> root = query.from(DeploymentJobRequest.class);
		Subquery<Integer> subquery = query.subquery(Integer.class);
		Root<DeploymentJobRequest> subRoot = subquery
				.from(DeploymentJobRequest.class);
		subquery.select(
				builder.max(subRoot.get(DeploymentJobRequest_.id)))
				.where(builder.and(
						builder.equal(
								subRoot.get(DeploymentJobRequest_.projectName),
								projectName),
						builder.equal(
								subRoot.get(DeploymentJobRequest_.status),
								status.getValue()),
						builder.isNotNull(subRoot
								.get(DeploymentJobRequest_.nodeName)),
						builder.isNotNull(subRoot
								.get(DeploymentJobRequest_.environmentName)),
						builder.isNotNull(subRoot
								.get(DeploymentJobRequest_.applicationName))))
				.groupBy(
						subRoot.get(DeploymentJobRequest_.nodeName),
						subRoot.get(DeploymentJobRequest_.environmentName),
						subRoot.get(DeploymentJobRequest_.applicationName));
		// Case-insensitive ordering, except on DB2
		query.select(root)
				.where(builder.in(root.get(DeploymentJobRequest_.id)).value(
						subquery))
				.orderBy(
						builder.asc(!isDB2() ? builder.lower(root
								.get(DeploymentJobRequest_.nodeName)) : root
								.get(DeploymentJobRequest_.nodeName)),
						builder.asc(!isDB2() ? builder.lower(root
								.get(DeploymentJobRequest_.environmentName))
								: root.get(DeploymentJobRequest_.environmentName)),
						builder.asc(!isDB2() ? builder.lower(root
								.get(DeploymentJobRequest_.applicationName))
								: root.get(DeploymentJobRequest_.applicationName)));
		// Copying into an ArrayList keeps the order set by the query.
		return new ArrayList<JobRequest>(
				getJpaTemplate()
						.execute(
								new JpaCallback<List<DeploymentJobRequest>>() {
									@Override
									public List<DeploymentJobRequest> doInJpa(
											EntityManager em)
											throws PersistenceException {
										return em.createQuery(query)
												.getResultList();
									}
								}, true));
	}

	/** {@inheritDoc} */
	@Override
	public Collection<JobRequest> listAllLatestDeployedTargetJobs(
			JobStatus status) {
		// Same as listLatestDeployedTargetJobsByProject but across all projects: project name
		// joins the grouping, the non-null checks and the leading sort key.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<DeploymentJobRequest> query = builder
				.createQuery(DeploymentJobRequest.class);
		Root<DeploymentJobRequest> root = query.from(DeploymentJobRequest.class);
		Subquery<Integer> subquery = query.subquery(Integer.class);
		Root<DeploymentJobRequest> subRoot = subquery
				.from(DeploymentJobRequest.class);
		subquery.select(
				builder.max(subRoot.get(DeploymentJobRequest_.id)))
				.where(builder
						.and(builder.equal(
								subRoot.get(DeploymentJobRequest_.status),
								status.getValue()), builder
								.isNotNull(subRoot
										.get(DeploymentJobRequest_.projectName)),
								builder.isNotNull(subRoot
										.get(DeploymentJobRequest_.nodeName)),
								builder.isNotNull(subRoot
										.get(DeploymentJobRequest_.environmentName)),
								builder.isNotNull(subRoot
										.get(DeploymentJobRequest_.applicationName))))
				.groupBy(
						subRoot.get(DeploymentJobRequest_.projectName),
						subRoot.get(DeploymentJobRequest_.nodeName),
						subRoot.get(DeploymentJobRequest_.environmentName),
						subRoot.get(DeploymentJobRequest_.applicationName));
		query.select(root)
				.where(builder.in(root.get(DeploymentJobRequest_.id)).value(
						subquery))
				.orderBy(
						builder.asc(!isDB2() ? builder.lower(root
								.get(DeploymentJobRequest_.projectName)) : root
								.get(DeploymentJobRequest_.projectName)),
						builder.asc(!isDB2() ? builder.lower(root
								.get(DeploymentJobRequest_.nodeName)) : root
								.get(DeploymentJobRequest_.nodeName)),
						builder.asc(!isDB2() ? builder.lower(root
								.get(DeploymentJobRequest_.environmentName))
								: root.get(DeploymentJobRequest_.environmentName)),
						builder.asc(!isDB2() ? builder.lower(root
								.get(DeploymentJobRequest_.applicationName))
								: root.get(DeploymentJobRequest_.applicationName)));

		return new ArrayList<JobRequest>(
				getJpaTemplate()
						.execute(
								new JpaCallback<List<DeploymentJobRequest>>() {
									@Override
									public List<DeploymentJobRequest> doInJpa(
											EntityManager em)
											throws PersistenceException {
										return em.createQuery(query)
												.getResultList();
									}
								}, true));
	}

	/**
	 * Picks the inherited overload by whether any parameters exist; values are passed as an array
	 * in list order, so list index 0 binds ?1.
	 */
	private Query createQuery(String sql, List<Object> params) {
		if (CollectionUtils.isNotEmpty(params)) {
			return createQuery(sql, params.toArray(new Object[params.size()]));
		}
		return createQuery(sql);
	}

	/**
	 * Appends the clause and its value in step: the placeholder number is the list size after the
	 * add, so it matches the value's 1-based position. A null date adds nothing.
	 */
	private void addRequestDateGreaterThanCriteria(String prefix,
			Date requestDate, StringBuilder query, List<Object> params) {
		if (requestDate != null) {
			params.add(requestDate);
			query.append(prefix).append(" r.requestDate > ?" + params.size());
		}
	}

	/**
	 * Same numbering scheme as the request date helper, applied to the endDate column.
	 */
	private void addEndDateGreaterThanCriteria(String prefix, Date endDate,
			StringBuilder query, List<Object> params) {
		if (endDate != null) {
			params.add(endDate);
			query.append(prefix).append(" r.endDate > ?" + params.size());
		}
	}

	/**
	 * Writes one positional placeholder per name: with one value already in params, two names
	 * produce IN (?2,?3). A null or empty list adds no clause.
	 */
	private void addProjectEqualsThanCriteria(String prefix,
			List<String> projectNames, StringBuilder query, List<Object> params) {
		if (CollectionUtils.isNotEmpty(projectNames)) {
			query.append(prefix).append(" r.projectName IN (");
			String separator = "";
			for (int index = 0; index < projectNames.size(); index++) {
				params.add(projectNames.get(index));
				query.append(separator).append("?" + params.size());
				separator = ",";
			}
			query.append(")");
		}
	}

	/**
	 * Environment counterpart of the project helper, filtering the envTypeName column.
	 */
	private void addEnvTypeEqualsThanCriteria(String prefix,
			List<String> envTypeNames, StringBuilder query, List<Object> params) {
		if (CollectionUtils.isNotEmpty(envTypeNames)) {
			query.append(prefix).append(" r.envTypeName IN (");
			String separator = "";
			for (int index = 0; index < envTypeNames.size(); index++) {
				params.add(envTypeNames.get(index));
				query.append(separator).append("?" + params.size());
				separator = ",";
			}
			query.append(")");
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<Integer> querySuccessfulDeployedJobIds(String projectName,
			String targetName, SortOrder sortOrder) {

		// Lists ids of completed deployments to one target, keeping only the first id of each run
		// of consecutive rows with the same version; the target name is split into server,
		// environment and component parts by their parse methods.
		StringBuilder query = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		String order;
		// Only DESCENDING reverses the order; null or any other value sorts ascending by id.
		if (sortOrder != null && sortOrder.equals(SortOrder.DESCENDING)) {
			order = "DESC";
		} else {
			order = "ASC";
		}
		query.append("SELECT p1.id, p1.version")
				.append(" FROM ")
				.append(DeploymentJobRequest.class.getSimpleName())
				.append(" p1").append(" WHERE p1.projectName = ?1")
				.append(" AND p1.nodeName like ?2")
				.append(" AND p1.environmentName = ?3")
				.append(" AND p1.applicationName = ?4")
				.append(" AND p1.status = ")
				.append(JobStatus.COMPLETED.getValue()).append(" ORDER BY p1.id ")
				.append(order);

		params.add(projectName);
		// The server part is a prefix match through LIKE with a trailing %, while environment and
		// component must match exactly.
		params.add(Server.parseDisplayName(targetName) + "%");
		params.add(Environment.parseName(targetName));
		params.add(DeploymentComponent.parseName(targetName));

		List<Object[]> result = doInJpaForObjectList(createQuery(
				query.toString(), params));

		List<Integer> successfulDeployedJobIds = new ArrayList<Integer>();
		String lastVersion = null;
		if (CollectionUtils.isNotEmpty(result)) {
			for (Object[] row : result) {
				if (row != null && row.length > 1 && row[0] != null
						&& row[1] != null) {
					// Compares each version with the last one kept, case-sensitively: versions A,
					// A, B, A on ids 1 to 4 in ascending order give ids 1, 3 and 4, so a version
					// deployed again later appears again.
					if (lastVersion == null
							|| !Strings.CS.equals(lastVersion, row[1]
									.toString())) {
						lastVersion = row[1].toString();
						successfulDeployedJobIds
								.add(Integer.valueOf(((Number) row[0])
										.intValue()));
					}
				}
			}
		}

		return successfulDeployedJobIds;
	}

	/** {@inheritDoc} */
	@Override
	public JobStatus findJobStatus(Integer id) {
		// Reads only the status column of the row with the given id and maps its integer to a
		// JobStatus through JobStatus.getStatus.
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Integer> query = builder.createQuery(Integer.class);
		Root<JobRequest> jobRequest = query.from(JobRequest.class);
		Predicate condition = builder
				.equal(jobRequest.get(JobRequest_.id), id);
		query.select(jobRequest.get(JobRequest_.status)).where(condition);

		return JobStatus
				.getStatus(doInJpaForIntegerSingleResult(query));
	}
}
