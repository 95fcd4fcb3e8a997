/*
 * Schedule event that stores its start and end in the JVM default zone, converting the given dates
 * from the client zone taken from FacesUtils when the event is built; the one-argument getters
 * convert back on request.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;

import java.time.LocalDateTime;
import java.util.TimeZone;

import org.primefaces.model.DefaultScheduleEvent;

public class RapidDeployScheduleEvent<T> extends DefaultScheduleEvent<T> {
	private static final long serialVersionUID = 1L;
	private final TimeZone servetTz = TimeZone.getDefault();
	private final TimeZone clientTz = FacesUtils.getClientTz();

	public RapidDeployScheduleEvent() {
		super();
	}

	public RapidDeployScheduleEvent(final String title, final LocalDateTime startDate, final LocalDateTime endDate,
			final T data) {
		this();
		setTitle(title);
		setStartDate(DateHelper.convertDateTimeZone(startDate, clientTz, servetTz));
		setEndDate(DateHelper.convertDateTimeZone(endDate, clientTz, servetTz));
		setData(data);
	}

	/**
	 * True converts the stored value back to client time; false or a null date returns it
	 * unchanged. The parameter hides the field, hence this.clientTz.
	 */
	public LocalDateTime getStartDate(final boolean clientTz) {
		final LocalDateTime startDate = super.getStartDate();
		return (startDate != null && clientTz)
				? DateHelper.convertDateTimeZone(startDate, this.servetTz, this.clientTz)
				: startDate;
	}

	public LocalDateTime getEndDate(final boolean clientTz) {
		final LocalDateTime endDate = super.getEndDate();
		return (endDate != null && clientTz) ? DateHelper.convertDateTimeZone(endDate, this.servetTz, this.clientTz)
				: endDate;
	}
}
