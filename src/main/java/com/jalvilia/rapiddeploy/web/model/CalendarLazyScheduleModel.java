/*
 * Fills a calendar schedule for a date range with two kinds of event. Scheduled jobs come first:
 * each job's cron-like timing is expanded into one event per occurrence. Blackout periods for the
 * range are added after them. Every event carries its source object, which is a job request or a
 * blackout period, and a style class that marks its kind.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobCronEvent;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;

import java.util.Collection;
import java.util.Date;

import org.primefaces.model.DefaultScheduleEvent;

public class CalendarLazyScheduleModel extends AbstractLazyScheduleModel {

	private static final long serialVersionUID = -7168134606871906557L;

	public CalendarLazyScheduleModel() {
		super();
	}

	@Override
	public void loadRapidDeployEvents(Date rangeStart, Date rangeEnd) {
		loadJobsEvents(rangeStart, rangeEnd);
		loadBlackoutEvents(rangeStart, rangeEnd);
	}

	private void loadJobsEvents(Date rangeStart, Date rangeEnd) {
		// All scheduled jobs are listed here whatever the range; the range only limits which
		// occurrences JobCron produces below.
		Collection<JobRequest> scheduledJobs = getJobService()
				.listAllScheduledJobs();
		for (JobRequest jobRequest : scheduledJobs) {
			StringBuilder eventTitle = new StringBuilder();
			// The title starts with the job number, so job 42 begins "Job #42\n"; a null id would
			// appear as "Job #null".
			eventTitle.append("Job #" + String.valueOf(jobRequest.getId())).append("\n");
			if (jobRequest instanceof DeploymentJobRequest) {
				eventTitle.append("Scheduled Project Job").append("\n");
			}
			JobCron jobCron = new JobCron(jobRequest);
			String description = jobRequest.getDescription();
			// Each part of the job description after a whitespace-dash-whitespace separator gets
			// its own title line, after the job header lines.
			String[] eventDesc = description.split("\\s-\\s");
			for (String part : eventDesc) {
				eventTitle.append(part.trim()).append("\n");
			}
			// Every occurrence of a job shares the same title text and job request; only the start
			// and end dates differ.
			for (JobCronEvent jobCronEvent : jobCron.getEvents(rangeStart,
					rangeEnd, 120, 12)) {
				DefaultScheduleEvent event = createEvent(eventTitle.toString(),
						jobCronEvent.getStartDate(), jobCronEvent.getEndDate(),
						jobRequest);
				// Style class by repeat type
				if (jobCron.getRepeatType() != 0) {
					event.setStyleClass("repeat-schedule-event");
				} else {
					event.setStyleClass("single-schedule-event");
				}
				addEvent(event);
			}
		}
	}

	/**
	 * Uses the same title, date-copy and style logic as the blackout-only schedule model, so both
	 * views render blackouts alike.
	 */
	public void loadBlackoutEvents(Date rangeStart, Date rangeEnd) {
		Collection<BlackoutPeriod> blackoutPeriods = getBlackoutService()
				.retrieveAllPeriods(rangeStart, rangeEnd, false);
		for (BlackoutPeriod period : blackoutPeriods) {
			// The dates are cloned so that editing an event does not change the period's dates.
			Date eventStart = (Date) period.getStartDate().clone();
			Date eventEnd = (Date) period.getEndDate().clone();
			StringBuilder eventTitle = new StringBuilder();
			String description = period.getDescription();
			String[] eventDesc = description.split("\\s-\\s");
			for (String part : eventDesc) {
				eventTitle.append(part.trim()).append("\n");
			}
			DefaultScheduleEvent event = createEvent(eventTitle.toString(),
					eventStart, eventEnd, period);
			if (period.isEnabled()) {
				event.setStyleClass("blackout-event-enabled"); 
			} else {
				event.setStyleClass("blackout-event-disabled");
			}
			addEvent(event);
		}
	}
}
