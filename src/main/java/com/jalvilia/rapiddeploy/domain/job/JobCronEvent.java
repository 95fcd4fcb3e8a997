package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;
import java.util.Date;

/**
 * One occurrence of a schedule.
 */
public class JobCronEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Date startDate;
	private final Date endDate;

	JobCronEvent(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
