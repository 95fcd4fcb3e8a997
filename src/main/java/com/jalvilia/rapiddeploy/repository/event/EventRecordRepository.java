package com.jalvilia.rapiddeploy.repository.event;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * Exceptions do not roll back the transaction, so event writes survive a failure in the
 * surrounding work.
 */
@Transactional(noRollbackFor = {Exception.class})
public interface EventRecordRepository extends JpaBase<EventRecord> {

    @Override
    EventRecord insert(EventRecord eventRecord);

    // The criteria and helper mean the same here as in the list method, so a count and a page stay
    // in step.
    Integer countEventsByCriteria(EventRecord criteria, JpaSelectHelper helper);

    List<EventRecord> listEventsByCriteria(EventRecord criteria, JpaSelectHelper helper);

    // Deletes every event whose request date is strictly before the given date.
    void purgeEvents(Date date);

    /**
     * Insert an event record
     *
     * @param message The object the event is recorded for
     * @param type The type of event
     * @param status The status of the event
     */
    void insertEventRecord(Object message, EventRecord.Type type, EventRecord.Status status);

    /**
     * Returns the user activity after the given date
     *
     * @param date   Only events after this date are counted
     * @return List of username and event count entries, highest count first
     */
    List<Map.Entry<String, Long>> queryUserActivity(Date date);
}
