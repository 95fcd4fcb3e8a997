package com.jalvilia.rapiddeploy.repository.job;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.ProjectDeploymentStatus;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;

import javax.swing.SortOrder;

import org.springframework.transaction.annotation.Transactional;

/**
 * Exceptions do not trigger rollback for any method of this repository.
 */
@Transactional(noRollbackFor = {Exception.class})
public interface JobRequestRepository extends JpaBase<JobRequest>
{
	// Varargs allow one or many statuses in a single call.
	Collection<JobRequest> findAllByStatus(JobStatus... statuses);

    // Both dates bound the scheduling window used to pick jobs that fall due.
    Collection<JobRequest> findScheduledJobs( Date fromDate, Date toDate );

    Collection<JobRequest> findAllScheduledJobs();

	// Looks up the jobs linked to the given parent job id.
	Collection<JobRequest> findParentJobs( Integer parentJobId );

    // The name arguments narrow the deployment search; statuses are given as varargs.
    public Collection<JobRequest> findAllDeploymentsByStatus( String projectName, String serverDisplayname,
            String serverHostname, String envName, String appName, JobStatus... statuses );

    Long countByStatus( JobStatus status );
	
	/**
	 * Count the number of Job Requests for the given criteria. 
	 * @param deployRequest The JobRequest containing criteria for the Query.
	 * @param jobSelectHelper A JpaSelectHelper containing the criteria for the query.
	 * @return A Long signifying the record count for the query.
	 */
	Long countByCriteria( JobRequest deployRequest, JpaSelectHelper jobSelectHelper );
	
    /**
     * Compile a list of JobRequest for the given criteria.
     * @param deployRequest The JobRequest containing criteria for the Query.
     * @param jobSelectHelper A JpaSelectHelper containing the criteria for the query.
     * @return A List of JobRequests matching the criteria.
     */
    List<JobRequest> listByCriteria( JobRequest deployRequest, JpaSelectHelper jobSelectHelper );
    
	// Removes job requests older than the retention date.
	void purgeRequests( Date retentionDate );
	
	/**
	 * Query the status with its project and battleplan.
	 * @param deployRequest with projectId, targetName and packageName, if any field is null, it means this field
	 * will not be checked.
	 * @return A List of ProjectDeploymentStatus 
	 */
	List<ProjectDeploymentStatus> getStatusByProject (JobRequest deployRequest);

    // Returns name and value pairs for charting, limited to jobs of the given class, from the
    // start date on, optionally filtered by projects and environment types.
    List<Entry<String, Double>> queryExecutionTimes( Class<? extends JobRequest> clazz, Date fromDate, JobStatus status,
            List<String> projectNames, List<String> envTypeNames );

    // Status counts from the given date on, one entry per job status.
    List<Entry<JobStatus, Long>> queryAllStatusCount( Date fromDate, List<String> projectNames, List<String> envTypeNames );

    // The by-hour, by-date and by-month variants group the same filter at different time
    // granularity, with the bucket label as the key.
    List<Entry<String, Long>> queryCountByHour( Class<? extends JobRequest> clazz, Date fromDate,
            List<String> projectNames, List<String> envTypeNames );

    List<Entry<String, Long>> queryCountByDate( Class<? extends JobRequest> clazz, Date fromDate,
            List<String> projectNames, List<String> envTypeNames );

    List<Entry<String, Long>> queryCountByMonth( Class<? extends JobRequest> clazz, Date fromDate,
            List<String> projectNames, List<String> envTypeNames );

    // The approved variants count only approved jobs, with the same filters and grouping as the
    // plain counts.
    List<Entry<String, Long>> queryApprovedCountByHour( Class<? extends JobRequest> clazz, Date fromDate,
            List<String> projectNames, List<String> envTypeNames );

    List<Entry<String, Long>> queryApprovedCountByDate( Class<? extends JobRequest> clazz, Date fromDate,
            List<String> projectNames, List<String> envTypeNames );

    List<Entry<String, Long>> queryApprovedCountByMonth( Class<? extends JobRequest> clazz, Date fromDate,
            List<String> projectNames, List<String> envTypeNames );

    // Averages use only jobs in the given status.
    List<Entry<String, Double>> queryAverageExecutionTimeByHour( Class<? extends JobRequest> clazz, Date fromDate,
            JobStatus status, List<String> projectNames, List<String> envTypeNames );

    List<Entry<String, Double>> queryAverageExecutionTimeByDate( Class<? extends JobRequest> clazz, Date fromDate,
            JobStatus status, List<String> projectNames, List<String> envTypeNames );

    List<Entry<String, Double>> queryAverageExecutionTimeByMonth( Class<? extends JobRequest> clazz, Date fromDate,
            JobStatus status, List<String> projectNames, List<String> envTypeNames );

    // Counts per project, in the requested sort order.
    List<Entry<String, Long>> queryProjectActivity( Date fromDate, JobStatus status,
            List<String> envTypeNames, SortOrder sortOrder );

    // Counts per deployer, in the requested sort order.
    List<Entry<String, Long>> queryDeployersActivity( Class<? extends JobRequest> clazz, Date fromDate,
            JobStatus status, List<String> projectNames, List<String> envTypeNames, SortOrder sortOrder );

    // Latest job per deployed target in the given status.
    Collection<JobRequest> listLatestDeployedTargetJobsByProject( String projectName, JobStatus status );

    Collection<JobRequest> listAllLatestDeployedTargetJobs( JobStatus status );

    // Ids of successful jobs for a project and target, in the requested sort order.
    List<Integer> querySuccessfulDeployedJobIds( String projectName, String targetName, SortOrder sortOrder );

    JobStatus findJobStatus( Integer deployRequestId );
}
