/*
 * Base for lazy calendar models. The PrimeFaces callback loadEvents is final: it converts the
 * requested range from the client's time zone to the server default, then passes Dates to
 * loadRapidDeployEvents, which subclasses implement to add events built with createEvent.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.primefaces.model.DefaultScheduleEvent;
import org.primefaces.model.LazyScheduleModel;

/**
 * This Abstract Class extends {@link LazyScheduleModel} This is the base class for all lazy schedule models in the app.
 * 
 */
public abstract class AbstractLazyScheduleModel extends LazyScheduleModel {

	private static final long serialVersionUID = -4827040532493592760L;

	public AbstractLazyScheduleModel() {
		super();
	}

	/**
	 * Converts the requested range from the client time zone to the server time zone before loading the events.
	 */
	public final void loadEvents(LocalDateTime start, LocalDateTime end) {
		TimeZone clientTz = FacesUtils.getClientTz();
		// The server zone is the JVM default zone, read on each call.
		TimeZone servetTz = TimeZone.getDefault();
		loadRapidDeployEvents(DateHelper.convertDateTimeZone(DateHelper.toDate(start), clientTz, servetTz),
		        DateHelper.convertDateTimeZone(DateHelper.toDate(end), clientTz, servetTz));
	}

	protected abstract void loadRapidDeployEvents(Date startDate, Date endDate);

	/**
	 * Both overloads build a RapidDeployScheduleEvent; this one first converts the Dates back to
	 * LocalDateTime.
	 */
	protected <T> DefaultScheduleEvent<T> createEvent(String title, Date startDate, Date endDate, T data) {
		return new RapidDeployScheduleEvent<T>(title, DateHelper.toLocalDateTime(startDate),
		        DateHelper.toLocalDateTime(endDate), data);
	}

	protected <T> DefaultScheduleEvent<T> createEvent(String title, LocalDateTime startDate, LocalDateTime endDate, T data) {
		return new RapidDeployScheduleEvent<T>(title, startDate, endDate, data);
	}

	/**
	 * Looked up by bean name on each call, like the service getters of the table model base class.
	 */
	protected JobService getJobService() {
		return AppContext.get().getBean("jobService", JobService.class);
	}

	protected BlackoutService getBlackoutService() {
		return AppContext.get().getBean("blackoutService", BlackoutService.class);
	}
}
