/*
 * Holds the form state of a blackout period editor: name, project group, environment type, enabled
 * flag, start and end times, and the repeat settings. JSF binds the fields through the getters and
 * setters. The validators and Ajax listeners check the dates and keep the end and repeat end in
 * step with the start. The autocomplete methods serve project group and environment type names,
 * which are loaded once from the security service. setSelectedBlackoutPeriod fills the fields from
 * a stored period by decoding its repeat rule through JobCron, and getSelectedRepeatValue encodes
 * the fields back into a cron value; subclasses supply saving and deleting.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean.MODE;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.AjaxBehaviorEvent;
import jakarta.faces.validator.ValidatorException;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.SelectEvent;

/**
 * This is the blackout period backing bean.
 */
public abstract class BlackoutBean implements Serializable {

    private static final Log log = LogFactory.getLog(BlackoutBean.class);

    private static final long serialVersionUID = -8356961819914574534L;

    /**
     * Starts in VIEW, and reset also puts it back to VIEW.
     */
    private MODE pageMode = MODE.VIEW;

    // custom components data-binding
    private String entryName;
    private String projectGroupName;
    private String envTypeName;
    private boolean enabled;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    /**
     * reset restores type 0, while onRepeatTypeChange keeps the chosen type but sets the
     * recurrence back to 1.
     */
    private int repeatType = 0;
    private int repeatRecurrence = 1;
    /**
     * Holds day codes from SUN to SAT; onRepeatTypeChange clears this list in place, so any list
     * set here must be mutable.
     */
    private List<String> repeatsOn = new ArrayList<>();
    private boolean repeatByWeek = false;
    private LocalDateTime repeatEndDate = null;

    // autocomplete collections
    private List<String> allProjectGroupNames = null;
    private List<String> allEnvTypeNames = null;

    public void setPageMode(MODE pageMode) {
	this.pageMode = pageMode;
    }

    public MODE getPageMode() {
	return this.pageMode;
    }

    public boolean isEditMode() {
	// A null mode gives false instead of reaching compareTo, and a compareTo result of 0 means
	// both are the same constant.
	return getPageMode() == null ? false : MODE.EDIT.compareTo(getPageMode()) == 0;
    }

    public boolean isViewMode() {
	return getPageMode() == null ? false : MODE.VIEW.compareTo(getPageMode()) == 0;
    }

    public boolean isCreateMode() {
	return getPageMode() == null ? false : MODE.CREATE.compareTo(getPageMode()) == 0;
    }

    // Data-Binding Getters / Setters

    public String getEntryName() {
	return entryName;
    }

    public void setEntryName(String entryName) {
	this.entryName = entryName;
    }

    public String getProjectGroupName() {
	return projectGroupName;
    }

    public void setProjectGroupName(String projectGroupName) {
	this.projectGroupName = projectGroupName;
    }

    public String getEnvTypeName() {
	return envTypeName;
    }

    public void setEnvTypeName(String envTypeName) {
	this.envTypeName = envTypeName;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    public LocalDateTime getStartDate() {
	return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
	this.startDate = startDate;
    }

    public LocalDateTime getEndDate() {
	return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
	this.endDate = endDate;
    }

    public int getRepeatType() {
	return repeatType;
    }

    public void setRepeatType(int repeatType) {
	this.repeatType = repeatType;
    }

    public int getRepeatRecurrence() {
	return repeatRecurrence;
    }

    public void setRepeatRecurrence(int repeatRecurrence) {
	this.repeatRecurrence = repeatRecurrence;
    }

    public List<String> getRepeatsOn() {
	return repeatsOn;
    }

    public void setRepeatsOn(List<String> repeatsOn) {
	this.repeatsOn = repeatsOn;
    }

    public boolean isRepeatByWeek() {
	return repeatByWeek;
    }

    public void setRepeatByWeek(boolean repeatByWeek) {
	this.repeatByWeek = repeatByWeek;
    }

    public LocalDateTime getRepeatEndDate() {
	return repeatEndDate;
    }

    public void setRepeatEndDate(LocalDateTime repeatEndDate) {
	this.repeatEndDate = repeatEndDate;
    }

    // Logic Methods

    public void reset() {
	// Returns every field to a blank new-entry state. enabled becomes true although the field
	// starts false, and repeatsOn gets a new list instead of being cleared, so a list taken from a
	// JobCron is not altered.
	setPageMode(MODE.VIEW);
	setEntryName(null);
	setProjectGroupName(null);
	setEnvTypeName(null);
	setEnabled(true);
	setStartDate(null);
	setEndDate(null);
	setRepeatType(0);
	setRepeatRecurrence(1);
	setRepeatsOn(new ArrayList<String>());
	setRepeatByWeek(false);
	setRepeatEndDate(null);
    }

    /**
     * Runs as a JSF validator: a null value passes, and the text is rejected with an error message
     * when the blackout service's validatebyName returns true for it.
     */
    public void validateName(FacesContext context, UIComponent component, Object value) throws ValidatorException {
	if (log.isDebugEnabled()) {
	    log.debug("validateName");
	}
	if (value == null) {
	    return;
	}
	if (getBlackoutService().validatebyName(value.toString())) {
	    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Entry name already exist!"));
	}
    }

    /**
     * Rejects an end strictly before the bound start date; equal times pass, as do null values,
     * values that are not LocalDateTime, and a missing start.
     */
    public void validateEndDate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
	if (log.isDebugEnabled()) {
	    log.debug("validateEndDate");
	}
	if (value == null) {
	    return;
	}
	if (value instanceof LocalDateTime) {
	    LocalDateTime newEndDate = (LocalDateTime) value;
	    if (getStartDate() != null && getStartDate().isAfter(newEndDate)) {
		throw new ValidatorException(
		    new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Invalid value, Start date is after this date!"));
	    }
	}
    }

    /**
     * Checks the repeat end against the start date, with the same pass and fail rules as
     * validateEndDate.
     */
    public void validateRepeatEndDate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
	if (log.isDebugEnabled()) {
	    log.debug("validateRepeatEndDate");
	}
	if (value == null) {
	    return;
	}
	if (value instanceof LocalDateTime) {
	    LocalDateTime newRepeatEndDate = (LocalDateTime) value;
	    if (getStartDate() != null && getStartDate().isAfter(newRepeatEndDate)) {
		throw new ValidatorException(
		    new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Invalid value, Start date is after this date!"));
	    }
	}
    }

    /**
     * Copies the cached names into a new list before filtering, because CollectionUtils.filter
     * removes non-matching items in place and would otherwise shrink the cache. A blank or null
     * query returns every name, and an empty cache gives an empty list.
     */
    public List<String> completeProjectGroupName(String query) {
	if (log.isDebugEnabled()) {
	    log.debug("completeProjectGroupName -> query: " + query);
	}
	List<String> result = new ArrayList<>();
	if (CollectionUtils.isNotEmpty(getAllProjectGroupNames())) {
	    result.addAll(getAllProjectGroupNames());
	    if (StringUtils.isNotBlank(query)) {
		CollectionUtils.filter(result, new StartWithPredicate(query));
	    }
	}
	return result;
    }

    /**
     * Loads the names from findAllProjectGroups(true) on the first call and reuses the same list
     * afterwards.
     */
    private List<String> getAllProjectGroupNames() {
	if (allProjectGroupNames == null) {
	    allProjectGroupNames = new ArrayList<>();
	    for (ProjectGroup projectGroup : getSecurityService().findAllProjectGroups(true)) {
		allProjectGroupNames.add(projectGroup.getName());
	    }
	}
	return allProjectGroupNames;
    }

    /**
     * Works like completeProjectGroupName, but over environment type names.
     */
    public List<String> completeEnvTypeName(String query) {
	if (log.isDebugEnabled()) {
	    log.debug("completeEnvTypeName -> query: " + query);
	}
	List<String> result = new ArrayList<>();
	if (CollectionUtils.isNotEmpty(getAllEnvTypeNames())) {
	    result.addAll(getAllEnvTypeNames());
	    if (StringUtils.isNotBlank(query)) {
		CollectionUtils.filter(result, new StartWithPredicate(query));
	    }
	}
	return result;
    }

    /**
     * Loads the names from findAllEnvTypes(true) on the first call and reuses the same list
     * afterwards.
     */
    private List<String> getAllEnvTypeNames() {
	if (allEnvTypeNames == null) {
	    allEnvTypeNames = new ArrayList<>();
	    for (EnvType envType : getSecurityService().findAllEnvTypes(true)) {
		allEnvTypeNames.add(envType.getName());
	    }
	}
	return allEnvTypeNames;
    }

    /**
     * Ajax listener for the start picker; a null selection changes nothing. The held start is
     * replaced only when it is null. The end is then placed relative to the selected start, or one
     * hour after it when there is no end, so selecting 09:30 with no end gives 10:30.
     */
    public void onStartDateSelect(SelectEvent<LocalDateTime> event) {
	if (log.isDebugEnabled()) {
	    log.debug("onStartDateSelect");
	}
	if (event.getObject() != null) {
	    if (getStartDate() == null) {
		setStartDate(event.getObject());
	    }
	    Date startDate = DateHelper.toDate(event.getObject());
	    Calendar endDateCal = Calendar.getInstance();
	    endDateCal.setTime(startDate);
	    if (getEndDate() != null) {
		// The end keeps its distance from the held start; for example start 10:00 and end 12:00
		// with a new start of 11:00 give end 13:00.
		endDateCal.setTimeInMillis(startDate.getTime() + (DateHelper.toDate(getEndDate()).getTime() - DateHelper.toDate(getStartDate()).getTime()));
	    } else {
		endDateCal.add(Calendar.HOUR, 1);
	    }
	    setEndDate(DateHelper.toLocalDateTime(endDateCal));
	    // Keeps the repeat end no earlier than the new end: a repeat end of 12:00 with an end of
	    // 13:00 becomes 13:00, and a null repeat end stays null.
	    if (getRepeatEndDate() != null && getRepeatEndDate().compareTo(getEndDate()) < 0) {
		setRepeatEndDate(getEndDate());
	    }
	}
    }

    /**
     * Stores the chosen end and applies the same repeat-end clamp as onStartDateSelect; a null
     * selection changes nothing.
     */
    public void onEndDateSelect(SelectEvent<LocalDateTime> event) {
	if (log.isDebugEnabled()) {
	    log.debug("onEndDateSelect");
	}
	if (event.getObject() != null) {
	    setEndDate(event.getObject());
	    if (getRepeatEndDate() != null && getRepeatEndDate().compareTo(getEndDate()) < 0) {
		setRepeatEndDate(getEndDate());
	    }
	}
    }

    /**
     * Changing the repeat type clears the recurrence, the day list, the week flag and the repeat
     * end, so no settings from the previous type carry over.
     */
    public void onRepeatTypeChange(AjaxBehaviorEvent event) {
	if (log.isDebugEnabled()) {
	    log.debug("onRepeatTypeChange");
	}

	setRepeatRecurrence(1);
	getRepeatsOn().clear();
	setRepeatByWeek(false);
	setRepeatEndDate(null);

	// For repeat type 5 with a start date, preselects the start's weekday, so a start on a
	// Wednesday adds WED.
	if (getRepeatType() == 5 && getStartDate() != null && getStartDate().getDayOfWeek() != null) {
	    DayOfWeek dayOfWeek = getStartDate().getDayOfWeek();
	    if (dayOfWeek.equals(DayOfWeek.SUNDAY)) {
		getRepeatsOn().add("SUN");
	    } else if (dayOfWeek.equals(DayOfWeek.MONDAY)) {
		getRepeatsOn().add("MON");
	    } else if (dayOfWeek.equals(DayOfWeek.TUESDAY)) {
		getRepeatsOn().add("TUE");
	    } else if (dayOfWeek.equals(DayOfWeek.WEDNESDAY)) {
		getRepeatsOn().add("WED");
	    } else if (dayOfWeek.equals(DayOfWeek.THURSDAY)) {
		getRepeatsOn().add("THU");
	    } else if (dayOfWeek.equals(DayOfWeek.FRIDAY)) {
		getRepeatsOn().add("FRI");
	    } else if (dayOfWeek.equals(DayOfWeek.SATURDAY)) {
		getRepeatsOn().add("SAT");
	    }
	}
    }

    /**
     * Loads a stored period into the form, converting its dates from Date to LocalDateTime. The
     * repeat fields are decoded by a JobCron built from the period's entry parent, and the page
     * mode is left unchanged.
     */
    public void setSelectedBlackoutPeriod(BlackoutPeriod period) {
	setEntryName(period.getName());
	setProjectGroupName(period.getProjectGroup());
	setEnvTypeName(period.getEnvType());
	setEnabled(period.isEnabled());
	setStartDate(DateHelper.toLocalDateTime(period.getStartDate()));
	setEndDate(DateHelper.toLocalDateTime(period.getEndDate()));
	JobCron cron = new JobCron(period.getEntryParent());
	setRepeatType(cron.getRepeatType());
	setRepeatRecurrence(cron.getRepeatRecurrence());
	setRepeatsOn(cron.getRepeatsOn());
	setRepeatByWeek(cron.isRepeatByWeek());
	setRepeatEndDate(DateHelper.toLocalDateTime(cron.getEndsOnDate()));
    }

    /**
     * Does the reverse of setSelectedBlackoutPeriod: builds a JobCron from the start date and the
     * repeat fields and returns its cron value, which the save paths pass to the blackout service.
     */
    public String getSelectedRepeatValue() {
	JobCron cron = new JobCron();
	cron.setStartsOnDate(DateHelper.toDate(getStartDate()));
	cron.setRepeatType(getRepeatType());
	cron.setRepeatRecurrence(getRepeatRecurrence());
	cron.setRepeatsOn(getRepeatsOn());
	cron.setRepeatByWeek(isRepeatByWeek());
	cron.setEndsOnDate(DateHelper.toDate(getRepeatEndDate()));
	return cron.getCronValue();
    }

    // Abstract Method(s)

    public abstract void onSaveEntry(ActionEvent event);

    /**
     * Subclasses supply the save and delete actions for the bound entry.
     */
    public abstract void onDeleteEntry(ActionEvent event);

    // Protected Method(s)

    protected SecurityService getSecurityService() {
	// Looks the service up by bean name in the application context on each call instead of keeping
	// it in a field.
	return AppContext.get().getBean("securityService", SecurityService.class);
    }

    protected BlackoutService getBlackoutService() {
	return AppContext.get().getBean("blackoutService", BlackoutService.class);
    }
}
