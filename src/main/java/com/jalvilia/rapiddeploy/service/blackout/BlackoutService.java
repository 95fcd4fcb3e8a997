package com.jalvilia.rapiddeploy.service.blackout;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface BlackoutService {

	Collection<BlackoutEntry> retrieveAllEntries();

	Collection<BlackoutPeriod> retrieveAllPeriods(Date rangeStart, Date rangeEnd, boolean enabledOnly);

	List<Message> saveEntry(String entryName, Date startDate, Date endDate, String repeatValue, Date repeatEndDate,
			String projectGroup, String envType, boolean enabled);

	List<Message> deleteEntry(String entryName);

	/**
	 * The enabled blackout period that covers the date for the project on an environment of the
	 * type, or null; the job services refuse deployments in it.
	 */
	BlackoutPeriod findBlackoutPeriod(String projectName, String envTypeName, Date date);

	/** True when an entry of this name exists already. */
	boolean validatebyName(String entryName);
}
