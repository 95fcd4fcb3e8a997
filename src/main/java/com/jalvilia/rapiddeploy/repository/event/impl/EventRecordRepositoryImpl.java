/*
 * Stores, counts, lists and purges EventRecord rows and summarises per-user activity, as a named
 * injectable bean over the JpaBaseImpl helpers. Criteria searches go through the private
 * createQuery, which builds JPQL text, a map of named parameters and an ORDER BY clause. It writes
 * these into the caller's JpaSelectHelper. countEventsByCriteria and listEventsByCriteria then
 * adjust that shared helper before running it, and the count restores the order field afterwards.
 * Purging deletes by a date cut-off. Activity reporting groups by username, excludes the system
 * user and turns the rows into name/count entries.
 */
package com.jalvilia.rapiddeploy.repository.event.impl;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.event.EventRecord_;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;

import jakarta.inject.Named;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("eventRecordRepository")
public class EventRecordRepositoryImpl extends JpaBaseImpl<EventRecord> implements EventRecordRepository {
    private static final long serialVersionUID = 1635046660456782794L;

    private static final Log log = LogFactory.getLog(EventRecordRepositoryImpl.class);

    @Override
    public EventRecord insert(EventRecord eventRecord) {
        if (log.isDebugEnabled()) {
            log.debug("insert: " + eventRecord.toString());
        }
        // Persisting makes the passed object the managed instance, so the same reference is
        // returned instead of a copy.
        getJpaTemplate().persist(eventRecord);
        return eventRecord;
    }

    @Override
    public Long countAll() {
        CriteriaBuilder builder = this.getCriteriaBuilder();
        CriteriaQuery<Long> countCriteria = builder.createQuery(Long.class);
        Root<EventRecord> eventRecordRoot = countCriteria.from(EventRecord.class);

        // Every stored record has an id, so this condition counts all rows.
        Predicate condition = builder.isNotNull(eventRecordRoot.get(EventRecord_.id));

        countCriteria.select(builder.count(eventRecordRoot)).where(condition);
        Long stat = doInJpaGetSingleResult(countCriteria);

        if (log.isDebugEnabled()) {
            log.debug("Event Records in DB: " + stat);
        }

        return stat;
    }

    /**
     * Filters are added only for criteria fields that are set, and each one binds a named
     * parameter into params. The helper passed in is mutated and returned, so the caller sees the
     * new query string and parameters on its own object.
     */
    private JpaSelectHelper createQuery(String select, EventRecord criteria, JpaSelectHelper helper) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        StringBuffer queryWhere = new StringBuffer();
        queryWhere.append(select);

        // This always-true base condition lets every optional filter below start with AND,
        // whichever of them apply.
        queryWhere.append(" WHERE e.id IS NOT NULL ");

        if (criteria.getProjectName() != null) {
            queryWhere.append(" AND e.projectName = :projectName");
            params.put("projectName", criteria.getProjectName());
        }

        if (criteria.getUsername() != null) {
            queryWhere.append(" AND e.username = :user");
            params.put("user", criteria.getUsername());
        }

        if (criteria.getRequestDate() != null) {
            if (log.isDebugEnabled()) {
                log.debug("Request date found: " + criteria.getRequestDate());
            }
            // The description "ALL" turns the request date into an open window: from that instant
            // up to the moment the query is built.
            if ("ALL".equals(criteria.getDescription())) {
                if (log.isDebugEnabled()) {
                    log.debug("Earliest date found: " + criteria.getRequestDate());
                }
                Calendar criteriaCal1 = Calendar.getInstance();
                criteriaCal1.setTime(criteria.getRequestDate());
                Date requestDate1 = criteriaCal1.getTime();

                // from the request date up to now
                Date requestDate2 = Calendar.getInstance().getTime();

                // JPQL BETWEEN includes both ends, so records stamped exactly at the start or at
                // now are included.
                queryWhere.append(" AND e.requestDate between :requestDate1 and :requestDate2");
                params.put("requestDate1", requestDate1);
                params.put("requestDate2", requestDate2);
            }
            else {
                Calendar criteriaCal = Calendar.getInstance();
                criteriaCal.setTime(criteria.getRequestDate());
                Date requestDate1 = criteriaCal.getTime();

                // one day starting at the request date
                criteriaCal.add(Calendar.DAY_OF_MONTH, 1);
                Date requestDate2 = criteriaCal.getTime();

                queryWhere.append(" AND e.requestDate between :requestDate1 and :requestDate2");
                params.put("requestDate1", requestDate1);
                params.put("requestDate2", requestDate2);
            }
        }

        if (criteria.getStatus() != null) {
            queryWhere.append(" AND e.status = :status");
            params.put("status", criteria.getStatus());
        }

        // The criteria type must not be null, since equals is called on it; UNKNOWN means no type
        // filter.
        if (!criteria.getType().equals(EventRecord.Type.UNKNOWN)) {
            queryWhere.append(" AND e.type = :type");
            params.put("type", criteria.getType());
        }

        // only plain property paths are put into the query
        if (helper.getOrderBy() != null && helper.getOrderBy().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            // Only an order field made of letters, digits, underscores and dots, starting with a
            // letter or underscore, is appended, always descending; anything else falls back to
            // the newest request date first.
            queryWhere.append(" ORDER BY e.").append(helper.getOrderBy()).append(" DESC");
        }
        else {
            queryWhere.append(" ORDER BY e.requestDate DESC");
        }

        String query = queryWhere.toString();

        if (log.isDebugEnabled()) {
            log.debug("Query formed: " + query);
        }

        // The parameter map replaces whatever the helper held before, so earlier parameters do not
        // carry over between calls.
        helper.setQueryString(query);
        helper.setParameters(params);

        return helper;
    }

    @Override
    public Integer countEventsByCriteria(EventRecord criteria, JpaSelectHelper helper) {
        // The same filters are reused with a count select, so the count and the list stay
        // consistent for one criteria object.
        String selectClause = "SELECT count(e) FROM " + EventRecord.class.getSimpleName() + " e";
        helper = createQuery(selectClause, criteria, helper);
        // A count has no order: the ORDER BY that createQuery ends with is cut off, and the order
        // field is cleared so that the full query does not append it again, then set back afterwards.
        helper.setQueryString(StringUtils.substringBeforeLast(helper.getQueryString(), " ORDER BY "));
        String orderBy = helper.getOrderBy();
        // The order field is kept so it can be restored at the end, leaving the caller's helper as
        // it was passed in except for the query text and parameters.
        helper.setOrderBy(null);
        Integer stat = 0;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Query formed: " + helper.getFullQuery());
            }
            TypedQuery<Long> query = createLongQuery(helper.getFullQuery(), helper.getParameters());
            // The count is a single row, so it is always read from the first row.
            if (helper.getOffset() >= 0) {
                query.setFirstResult(0);
            }
            // A positive page size is still applied to the count query, which returns one row.
            if (helper.getMaxResults() > 0) {
                query.setMaxResults(helper.getMaxResults());
            }
            // A null result leaves the count at 0; the Long is narrowed with intValue.
            Long statAsLong = super.doInJpaForLongSingleResult(query);
            if (statAsLong != null)
                stat = statAsLong.intValue();

            log.debug("Records: " + stat);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers get 0 rather than an exception.
            log.error(e.getMessage(), e);
        }
        if (log.isDebugEnabled()) {
            log.debug("After query run: " + helper.getFullQuery());
        }
        // Restoring here also runs after a caught exception, since the catch block does not
        // return.
        helper.setOrderBy(orderBy);
        return stat;
    }

    @Override
    public List<EventRecord> listEventsByCriteria(EventRecord criteria, JpaSelectHelper helper) {
        String selectClause = "SELECT e FROM " + EventRecord.class.getSimpleName() + " e";
        helper = createQuery(selectClause, criteria, helper);
        // The order field is in the query text now; cleared, the full query does not append it again.
        helper.setOrderBy(null);
        // Paging and execution are left to the inherited find, using the offset and limits already
        // on the helper.
        return super.find(helper);
    }

    /**
     * Removes archived records older than the given date
     * 
     * @param pastDate the past date of eventrecords to remove
     */
    @Override
    public void purgeEvents(Date pastDate) {
        log.debug("Removing archive records older than: " + pastDate);
        // The comparison is strict, so records stamped exactly at pastDate are kept.
        String query = "DELETE FROM "+ EventRecord.class.getSimpleName() +" er WHERE er.requestDate < ?1";
        int deleted = doInJpaExecuteUpdate(createQuery(query, pastDate));
        log.debug("Removed: " + deleted + " records");
    }

    @Override
    public List<EventRecord> findAll() {
        CriteriaBuilder builder = this.getCriteriaBuilder();
        CriteriaQuery<EventRecord> query = builder.createQuery(EventRecord.class);
        Root<EventRecord> eventRecord = query.from(EventRecord.class);
        // This lists all records oldest first, the reverse of the criteria searches, which default
        // to newest first.
        Order order = builder.asc(eventRecord.get(EventRecord_.requestDate));

        return super.doInJpaForList(query.select(eventRecord).orderBy(order));
    }

    /**
     * Insert an event record
     *
     * @param message The object the event is recorded for
     * @param type The type of event
     * @param status The status of the event
     */
    @Override
    public void insertEventRecord(Object message, EventRecord.Type type, EventRecord.Status status) {
        // The record is built and stored by the inherited saveEventRecord.
        super.saveEventRecord(message, type, status);
    }

    /**
     * Returns the user activity after the given date
     * 
     * @param date   Only events after this date are counted
     * @return List of username and event count entries, highest count first
     */
    @Override
    public List<Map.Entry<String, Long>> queryUserActivity(Date date) {
        // Setup query
        StringBuilder query = new StringBuilder();

        // SELECT e.username, count(e.username)
        query.append("SELECT e.username, COUNT(e.username)");
        // FROM EventRecord e WHERE e.requestDate > ?1 AND e.username != <system user> GROUP BY e.username ORDER BY COUNT(e.username) DESC
        query.append(" FROM ").append(EventRecord.class.getSimpleName()).append(" e").append(" WHERE e.requestDate > ?1 AND e.username != '")
                .append(UserDetail.SYSTEM_USER.getUsername()).append("'").append(" GROUP BY e.username").append(" ORDER BY COUNT(e.username) DESC");

        // Each row is a two-element array of username and count, bound with the cut-off date as
        // ?1, which the comparison excludes.
        List<Object[]> result = doInJpaForObjectList(createQuery(query.toString(), date));

        // Parse results into entries
        List<Map.Entry<String, Long>> userActivityList = new ArrayList<Map.Entry<String, Long>>();
        if (CollectionUtils.isNotEmpty(result)) {
            for (Object[] row : result) {
                // Short rows and rows with a null username or count are skipped. The count is read
                // through Number, so a row such as ["deployer", 12] becomes the entry deployer=12
                // whatever numeric type the provider returns.
                if (row != null && row.length > 1 && row[0] != null && row[1] != null) {
                    userActivityList.add(new AbstractMap.SimpleEntry<String, Long>(row[0].toString(), ((Number) row[1]).longValue()));
                }
            }
        }

        // The entries keep the query's order, highest count first; an empty or null result gives
        // an empty list.
        return userActivityList;
    }
}
