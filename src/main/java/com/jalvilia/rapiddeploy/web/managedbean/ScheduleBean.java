/*
 * Gives schedule dialogs a base that edits a JobCron through bean properties, converting its Date
 * fields to and from LocalDateTime with DateHelper. Every accessor goes through getJobCron, which
 * recreates the JobCron if it was set to null, and reset swaps in a fresh one. Subclasses supply
 * what happens when the schedule is accepted or cancelled.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;

import jakarta.faces.event.ActionEvent;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.List;
import java.util.TimeZone;

public abstract class ScheduleBean implements Serializable {

    private static final long serialVersionUID = -5051913075352731598L;

    private JobCron jobCron = new JobCron();

    /**
     * Never returns null: a null passed to setJobCron is replaced with a new JobCron on the next
     * read.
     */
    public JobCron getJobCron() {
        if (jobCron == null) {
            jobCron = new JobCron();
        }
        return jobCron;
    }

    public void setJobCron(JobCron jobCron) {
        this.jobCron = jobCron;
    }

    public LocalDateTime getStartsOnDate() {
        return DateHelper.toLocalDateTime(getJobCron().getStartsOnDate());
    }

    public void setStartsOnDate(LocalDateTime startsOnDate) {
        getJobCron().setStartsOnDate(DateHelper.toDate(startsOnDate));
    }

    public LocalDateTime getEndsOnDate() {
        return DateHelper.toLocalDateTime(getJobCron().getEndsOnDate());
    }

    public void setEndsOnDate(LocalDateTime endsOnDate) {
        getJobCron().setEndsOnDate(DateHelper.toDate(endsOnDate));
    }

    public int getRepeatType() {
        return getJobCron().getRepeatType();
    }

    public void setRepeatType(int repeatType) {
        getJobCron().setRepeatType(repeatType);
    }

    public int getRepeatRecurrence() {
        return getJobCron().getRepeatRecurrence();
    }

    public void setRepeatRecurrence(int repeatRecurrence) {
        getJobCron().setRepeatRecurrence(repeatRecurrence);
    }

    public List<String> getRepeatsOn() {
        return getJobCron().getRepeatsOn();
    }

    public void setRepeatsOn(List<String> repeatsOn) {
        getJobCron().setRepeatsOn(repeatsOn);
    }

    public boolean isRepeatByWeek() {
        return getJobCron().isRepeatByWeek();
    }

    public void setRepeatByWeek(boolean repeatByWeek) {
        getJobCron().setRepeatByWeek(repeatByWeek);
    }

    public void reset() {
        setJobCron(new JobCron());
    }

    /**
     * Passes the current time to DateHelper.convertDateTimeZone together with the client's time
     * zone from FacesUtils and the JVM default zone.
     */
    public LocalDateTime getMinDate() {
        return getMinDate(LocalDateTime.now());
    }

    public LocalDateTime getMinDate(LocalDateTime date) {
        return DateHelper.convertDateTimeZone(date, FacesUtils.getClientTz(), TimeZone.getDefault());
    }

    /**
     * Puts the recurrence fields back to their defaults when the repeat type changes: a recurrence
     * of 1, no weekdays, not by week and no end date. getRepeatsOn must return a modifiable list,
     * because it is cleared and added to in place.
     */
    public void onRepeatTypeChange() {
        setRepeatRecurrence(1);
        getRepeatsOn().clear();
        setRepeatByWeek(false);
        setEndsOnDate(null);
        // Repeat type 5: preselect the weekday of the start date
        if (getRepeatType() == 5 && getStartsOnDate() != null && getStartsOnDate().getDayOfWeek() != null) {
            // For example, a start date on a Wednesday leaves repeatsOn as [WED]; each weekday
            // maps to a three-letter upper-case code.
            DayOfWeek dayOfWeek = getStartsOnDate().getDayOfWeek();
            if (dayOfWeek.equals(DayOfWeek.SUNDAY)) {
                getJobCron().getRepeatsOn().add("SUN");
            } else if (dayOfWeek.equals(DayOfWeek.MONDAY)) {
                getJobCron().getRepeatsOn().add("MON");
            } else if (dayOfWeek.equals(DayOfWeek.TUESDAY)) {
                getJobCron().getRepeatsOn().add("TUE");
            } else if (dayOfWeek.equals(DayOfWeek.WEDNESDAY)) {
                getJobCron().getRepeatsOn().add("WED");
            } else if (dayOfWeek.equals(DayOfWeek.THURSDAY)) {
                getJobCron().getRepeatsOn().add("THU");
            } else if (dayOfWeek.equals(DayOfWeek.FRIDAY)) {
                getJobCron().getRepeatsOn().add("FRI");
            } else if (dayOfWeek.equals(DayOfWeek.SATURDAY)) {
                getJobCron().getRepeatsOn().add("SAT");
            }
        }
    }

    /**
     * Implemented by subclasses to act on the edited schedule when the user accepts it.
     */
    public abstract void onAcceptSchedule(ActionEvent event);

    public abstract void onCancelSchedule(ActionEvent event);

}
