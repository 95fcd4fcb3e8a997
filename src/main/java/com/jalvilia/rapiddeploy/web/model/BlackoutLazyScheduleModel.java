/*
 * Fills a schedule view with one event for each blackout period that the blackout service returns
 * for the visible date range.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;

import java.util.Collection;
import java.util.Date;

import org.primefaces.model.DefaultScheduleEvent;

public class BlackoutLazyScheduleModel extends AbstractLazyScheduleModel {

	private static final long serialVersionUID = -7168134606871906557L;

	public BlackoutLazyScheduleModel() {
		super();
	}

	@Override
	public void loadRapidDeployEvents(Date rangeStart, Date rangeEnd) {
		Collection<BlackoutPeriod> blackoutPeriods = getBlackoutService()
				.retrieveAllPeriods(rangeStart, rangeEnd, false);
		for (BlackoutPeriod period : blackoutPeriods) {
			// Copies of the dates are used so that changes to an event's dates do not reach the
			// period's own Date objects.
			Date eventStart = (Date) period.getStartDate().clone();
			Date eventEnd = (Date) period.getEndDate().clone();
			StringBuilder eventTitle = new StringBuilder();
			String description = period.getDescription();
			// The description is split on a dash that has whitespace on both sides, and each part
			// becomes a title line; "Freeze - Release window" becomes "Freeze\nRelease window\n".
			String[] eventDesc = description.split("\\s-\\s");
			for (String part : eventDesc) {
				eventTitle.append(part.trim()).append("\n");
			}
			DefaultScheduleEvent event = createEvent(eventTitle.toString(),
					eventStart, eventEnd, period);
			// The style class lets the page show enabled and disabled blackouts in different ways.
			if (period.isEnabled()) {
				event.setStyleClass("blackout-event-enabled"); 
			} else {
				event.setStyleClass("blackout-event-disabled");
			}
			addEvent(event);
		}
	}
}
