/*
 * Fills a calendar with scheduled jobs for a date range: the job list comes from the service
 * according to the model type. Each job's occurrences between start and end are expanded through
 * JobCron and added as events styled as repeating or single.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobCronEvent;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel.JobModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.primefaces.model.DefaultScheduleEvent;

public class JobRequestLazyScheduleModel extends AbstractLazyScheduleModel {

	private static final long serialVersionUID = -7168134606871906557L;

	private JobModelType jobModelType = JobModelType.FUTURE_DEPLOY_JOBS;

	public JobRequestLazyScheduleModel(JobModelType jobModelType) {
		super();
		this.jobModelType = jobModelType;
	}


	/**
	 * Loads the scheduled jobs from the job service and adds their events within the given range to the current schedule model.
	 */
	@Override
	public void loadRapidDeployEvents(Date start, Date end){
		
		Collection<JobRequest> jobRequests = new ArrayList<JobRequest>();
		// FUTURE_PIPELINE_JOBS selects the pipeline list; any type other than the two deploy and
		// pipeline ones falls through to the other-jobs list.
		if (jobModelType.equals(JobModelType.FUTURE_DEPLOY_JOBS)){
			jobRequests.addAll(getJobService().listAllDeploymentScheduledJobs());
		}else if (jobModelType.equals(JobModelType.FUTURE_PIPELINE_JOBS)){
			jobRequests.addAll(getJobService().listAllPipelineScheduledJobs());
		}else{
			jobRequests.addAll(getJobService().listAllOtherScheduledJobs());
		}
		
		for (JobRequest jobRequest : jobRequests){
			
			StringBuilder title = new StringBuilder();
			title.append("Job #" + String.valueOf(jobRequest.getId())).append("\n");
			JobCron jobCron = new JobCron(jobRequest);
			
			// The description is split on " - " so each part gets its own title line, e.g. job 7
			// described as "A - B" gets the title "Job #7\nA\nB\n".
			for (String part : jobRequest.getDescription().split("\\s-\\s")){
				
				title.append(part.trim()).append("\n");
			}
			
			
			for (JobCronEvent jobCronEvent : jobCron.getEvents(start, end, 120, 12)){
				
				// Every occurrence of a job shares the same title and carries the JobRequest as
				// its data.
				DefaultScheduleEvent<JobRequest> event = createEvent(title.toString(), jobCronEvent.getStartDate(), jobCronEvent.getEndDate(), jobRequest);
				// a repeat type of 0 marks a single, non-repeating schedule
				if (jobCron.getRepeatType() != 0){
					event.setStyleClass("repeat-schedule-event");
				}else{
					event.setStyleClass("single-schedule-event");
				}
				addEvent(event);
			}
			
			
		}
		
		
		
	}
	
	

}
