package com.jalvilia.rapiddeploy.service.blackout.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobCronEvent;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.xml.blackout.Blackout;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The blackout entries of the server, kept in $MV_HOME/blackout.xml, and the periods they give. A
 * period of an enabled entry keeps deployments out of the environments of the entry's type for the
 * projects of its project group (a blank type or group stands for all).
 */
@Named("blackoutService")
public class BlackoutServiceImpl implements BlackoutService {

	private static final Log log = LogFactory.getLog(BlackoutServiceImpl.class);

	private static final String BLACKOUT_FILE = "blackout.xml";
	private static final String SUMMARY = "Blackout";
	private static final int MAX_PERIODS = 1000;

	@Inject
	private SecurityRepository securityRepository;

	@Override
	public synchronized Collection<BlackoutEntry> retrieveAllEntries() {
		return load().getEntries();
	}

	@Override
	public synchronized Collection<BlackoutPeriod> retrieveAllPeriods(Date rangeStart, Date rangeEnd, boolean enabledOnly) {
		List<BlackoutPeriod> periods = new ArrayList<>();
		for (BlackoutEntry entry : load().getEntries()) {
			if (enabledOnly && !entry.isEnabled()) {
				continue;
			}
			for (JobCronEvent event : new JobCron(entry).getEvents(rangeStart, rangeEnd, MAX_PERIODS, 0)) {
				periods.add(new BlackoutPeriod(entry, event.getStartDate(), event.getEndDate()));
			}
		}
		return periods;
	}

	@Override
	public BlackoutPeriod findBlackoutPeriod(String projectName, String envTypeName, Date date) {
		for (BlackoutPeriod period : retrieveAllPeriods(date, date, true)) {
			if (period.getStartDate().after(date) || !period.getEndDate().after(date)) {
				continue;
			}
			if (StringUtils.isNotBlank(period.getEnvType()) && !period.getEnvType().equals(envTypeName)) {
				continue;
			}
			if (StringUtils.isNotBlank(period.getProjectGroup())) {
				ProjectGroup projectGroup = securityRepository.loadProjGroup(period.getProjectGroup());
				if (projectGroup == null || !projectGroup.getProjects().contains(projectName)) {
					continue;
				}
			}
			return period;
		}
		return null;
	}

	@Override
	public synchronized List<Message> saveEntry(String entryName, Date startDate, Date endDate, String repeatValue, Date repeatEndDate,
			String projectGroup, String envType, boolean enabled) {
		List<Message> msgs = new ArrayList<>();
		if (StringUtils.isBlank(entryName) || startDate == null || endDate == null) {
			msgs.add(new Message(Severity.ERROR, SUMMARY, "ERROR: A blackout entry needs a name, a start and an end date."));
			return msgs;
		}
		if (!endDate.after(startDate)) {
			msgs.add(new Message(Severity.ERROR, SUMMARY, "ERROR: The end of blackout entry [" + entryName + "] must come after its start."));
			return msgs;
		}
		Blackout blackout = load();
		BlackoutEntry entry = find(blackout, entryName);
		if (entry == null) {
			entry = new BlackoutEntry();
			entry.setName(entryName);
			blackout.getEntries().add(entry);
		}
		entry.setStartDate(startDate);
		entry.setEndDate(endDate);
		entry.setCronValue(repeatValue);
		entry.setCronEndDate(repeatEndDate);
		entry.setProjectGroup(StringUtils.trimToNull(projectGroup));
		entry.setEnvType(StringUtils.trimToNull(envType));
		entry.setEnabled(enabled);
		write(blackout);
		msgs.add(new Message(Severity.INFO, SUMMARY, "Blackout entry [" + entryName + "] saved."));
		return msgs;
	}

	@Override
	public synchronized List<Message> deleteEntry(String entryName) {
		List<Message> msgs = new ArrayList<>();
		Blackout blackout = load();
		BlackoutEntry entry = find(blackout, entryName);
		if (entry == null) {
			msgs.add(new Message(Severity.ERROR, SUMMARY, "ERROR: Blackout entry [" + entryName + "] not found."));
			return msgs;
		}
		blackout.getEntries().remove(entry);
		write(blackout);
		msgs.add(new Message(Severity.INFO, SUMMARY, "Blackout entry [" + entryName + "] deleted."));
		return msgs;
	}

	@Override
	public synchronized boolean validatebyName(String entryName) {
		return find(load(), entryName) != null;
	}

	private static BlackoutEntry find(Blackout blackout, String entryName) {
		for (BlackoutEntry entry : blackout.getEntries()) {
			if (StringUtils.equals(entry.getName(), entryName)) {
				return entry;
			}
		}
		return null;
	}

	private static File getFile() {
		return new File(OsUtils.getMvHome(), BLACKOUT_FILE);
	}

	private static Blackout load() {
		File file = getFile();
		if (!file.exists()) {
			return new Blackout();
		}
		try {
			return XMLFileToObjectReader.xmlToObject(Blackout.class, file);
		} catch (Exception e) {
			throw new RapidDeployException("Cannot read the blackout file [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		}
	}

	private static void write(Blackout blackout) {
		ObjectToXMLFileWriter.objectToXml(blackout, getFile());
		if (log.isDebugEnabled()) {
			log.debug("Blackout file written: " + getFile().getAbsolutePath());
		}
	}
}
