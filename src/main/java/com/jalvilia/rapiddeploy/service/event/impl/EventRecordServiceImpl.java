package com.jalvilia.rapiddeploy.service.event.impl;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.service.event.EventRecordService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * The event log over the event repository's criteria queries. The table's filters, by field name, make
 * the criteria: projectName, username, status and type match exactly, requestDate (a date or
 * "yyyy-MM-dd") selects that day, or the days since then when the description filter is "ALL". A page
 * is sorted by the sort field, newest first.
 */
@Named("eventRecordService")
public class EventRecordServiceImpl implements EventRecordService {

	@Inject
	private EventRecordRepository eventRecordRepository;

	@Override
	public void removeEvent(EventRecord eventRecord) {
		eventRecordRepository.deleteById(eventRecord.getId());
	}

	@Override
	public List<EventRecord> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		JpaSelectHelper helper = new JpaSelectHelper();
		helper.setOffset(first);
		helper.setMaxResults(pageSize);
		helper.setOrderBy(sortField);
		return eventRecordRepository.listEventsByCriteria(toCriteria(filters), helper);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return eventRecordRepository.countEventsByCriteria(toCriteria(filters), new JpaSelectHelper()).longValue();
	}

	@Override
	public EventRecord fetchEntry(Integer id) {
		return eventRecordRepository.findById(id);
	}

	private EventRecord toCriteria(Map<String, Object> filters) {
		EventRecord criteria = new EventRecord();
		criteria.setProjectName(filter(filters, "projectName"));
		criteria.setUsername(filter(filters, "username"));
		criteria.setDescription(filter(filters, "description"));
		if (filter(filters, "status") != null) {
			criteria.setStatus(EventRecord.Status.valueOf(filter(filters, "status")));
		}
		if (filter(filters, "type") != null) {
			criteria.setType(EventRecord.Type.valueOf(filter(filters, "type")));
		}
		Object requestDate = filters.get("requestDate");
		if (requestDate instanceof Date) {
			criteria.setRequestDate((Date) requestDate);
		} else if (filter(filters, "requestDate") != null) {
			try {
				criteria.setRequestDate(DateUtils.parseDate(filter(filters, "requestDate"), "yyyy-MM-dd"));
			} catch (ParseException e) {
				throw new RapidDeployException("Not a date (yyyy-MM-dd): " + requestDate, e);
			}
		}
		return criteria;
	}

	private static String filter(Map<String, Object> filters, String name) {
		Object value = filters.get(name);
		return value == null ? null : StringUtils.trimToNull(value.toString());
	}
}
