/*
 * Backs a calendar page whose schedule events carry either a JobRequest or a BlackoutPeriod.
 * Selecting an event prepares the matching nested bean and opens its dialog through a PrimeFaces
 * script, while dragging an event reschedules the job or saves the blackout at once. The
 * permission flags canEditBlackout, canRescheduleJob and canAddBlackout are read from the view
 * map, and a missing flag counts as false. The nested ScheduleBean and BlackoutBean are anonymous
 * subclasses created on first use; each failed service result marks the faces context's validation
 * as failed.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;
import com.jalvilia.rapiddeploy.web.model.CalendarLazyScheduleModel;
import com.jalvilia.rapiddeploy.web.model.RapidDeployScheduleEvent;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.schedule.ScheduleEntryMoveEvent;
import org.primefaces.model.LazyScheduleModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Spring bean named calendarBean, with one instance per JSF view, reached through a class-based
 * scoped proxy.
 */
@Component("calendarBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CalendarBean extends AbstractBackingBean implements Serializable {

    private static final long serialVersionUID = -6217323545714319921L;

    private static final Log log = LogFactory.getLog(CalendarBean.class);

    // controls data-binding
    private LazyScheduleModel lazyScheduleModel;
    /**
     * Both nested beans stay null until their getter first runs, then live as long as this bean.
     */
    private ScheduleBean scheduleBean = null;
    private BlackoutBean blackoutBean = null;

    /**
     * Holds the job request last selected or moved, which the nested schedule actions read.
     */
    private JobRequest selectedJobRequest;

    /**
     * Installs a CalendarLazyScheduleModel at construction, so the model is never null unless the
     * setter replaces it.
     */
    public CalendarBean() {
	setLazyScheduleModel(new CalendarLazyScheduleModel());
    }

    @Override
    protected void init() {
    }

    public LazyScheduleModel getLazyScheduleModel() {
	return lazyScheduleModel;
    }

    public void setLazyScheduleModel(LazyScheduleModel lazyScheduleModel) {
	this.lazyScheduleModel = lazyScheduleModel;
    }

    public JobRequest getSelectedJobRequest() {
	return selectedJobRequest;
    }

    public void setSelectedJobRequest(JobRequest selectedJobRequest) {
	this.selectedJobRequest = selectedJobRequest;
    }

    /**
     * A job event stores the request and loads its JobCron into the schedule bean before showing
     * the job dialog. A blackout event switches the blackout bean to EDIT only when
     * canEditBlackout is true; otherwise its earlier mode is kept.
     */
    public void onEventSelect(SelectEvent<RapidDeployScheduleEvent<?>> selectEvent) {
	if (log.isDebugEnabled()) {
	    log.debug("onEventSelect");
	}
	if (selectEvent != null && selectEvent.getObject() != null) {
	    RapidDeployScheduleEvent<?> event = selectEvent.getObject();
	    if (event.getData() instanceof JobRequest) {
		setSelectedJobRequest((JobRequest) event.getData());
		getScheduleBean().setJobCron(new JobCron(getSelectedJobRequest()));
		PrimeFaces.current().executeScript("PF('jobDialog_widget').show()");
	    } else if (event.getData() instanceof BlackoutPeriod) {
		if (BooleanUtils.isTrue((Boolean) getViewMap().get("canEditBlackout"))) {
		    getBlackoutBean().setPageMode(MODE.EDIT);
		}
		getBlackoutBean().setSelectedBlackoutPeriod((BlackoutPeriod) event.getData());
		PrimeFaces.current().executeScript("PF('blackoutDialog_widget').show()");
	    }
	}
    }

    public void onEventMove(ScheduleEntryMoveEvent moveEvent) {
	if (log.isDebugEnabled()) {
	    log.debug("onMoveEntry");
	}
	// A drop with no day change and no minute change does nothing.
	if (moveEvent == null || (moveEvent.getDayDelta() == 0 && moveEvent.getMinuteDelta() == 0)) {
	    return;
	}
	if (moveEvent.getScheduleEvent() instanceof RapidDeployScheduleEvent) {
	    RapidDeployScheduleEvent<?> event = (RapidDeployScheduleEvent<?>) moveEvent.getScheduleEvent();
	    if (event.getData() instanceof JobRequest) {
		if (BooleanUtils.isTrue((Boolean) getViewMap().get("canRescheduleJob"))) {
		    setSelectedJobRequest((JobRequest) event.getData());
		    getScheduleBean().setJobCron(new JobCron(getSelectedJobRequest()));
		    JobCron jobCron = getScheduleBean().getJobCron();
		    // The moved start replaces the cron start. The cron end is moved only when the job
		    // already had one, so a job without an end stays without one.
		    jobCron.setStartsOnDate(DateHelper.toDate(event.getStartDate(true)));
		    if (jobCron.getEndsOnDate() != null) {
			jobCron.setEndsOnDate(DateHelper.toDate(event.getEndDate(true)));
		    }
		    List<Message> msgs;
		    // Pipelines go through the job plan service, and other requests go through the job
		    // service.
		    if (getSelectedJobRequest() instanceof PipelineJobRequest) {
			msgs = getJobPlanService().reschedulePipeline(getSelectedJobRequest().getId(), jobCron);
		    } else {
			msgs = getJobService().rescheduleJob(getSelectedJobRequest().getId(), jobCron);
		    }
		    // The in-memory request gets the new dates only on success, so a failed move leaves it
		    // as it was.
		    if (convertMessagesAndReturn(msgs)) {
			getSelectedJobRequest().setScheduledDate(DateHelper.toDate(event.getStartDate(true)));
			if (jobCron.getEndsOnDate() != null) {
			    getSelectedJobRequest().setCronEndDate(DateHelper.toDate(event.getEndDate(true)));
			}
		    } else {
			FacesContext.getCurrentInstance().validationFailed();
		    }
		} else {
		    addErrorMessage("Reschedule Job", "User is not allowed for this operation.");
		    FacesContext.getCurrentInstance().validationFailed();
		}
	    } else if (event.getData() instanceof BlackoutPeriod) {
		if (BooleanUtils.isTrue((Boolean) getViewMap().get("canEditBlackout"))) {
		    // reset runs first so no state from an earlier dialog mixes in, and it also sets the
		    // mode back to VIEW. The stored period then fills the form, and the moved times
		    // overwrite its start and end.
		    getBlackoutBean().reset();
		    BlackoutPeriod period = (BlackoutPeriod) event.getData();
		    getBlackoutBean().setSelectedBlackoutPeriod(period);
		    getBlackoutBean().setStartDate(event.getStartDate(true));
		    getBlackoutBean().setEndDate(event.getEndDate(true));
		    // Applies the same clamp as the date listeners: a repeat end earlier than the moved
		    // end is raised to that end.
		    if (getBlackoutBean().getRepeatEndDate() != null
			&& getBlackoutBean().getRepeatEndDate().compareTo(getBlackoutBean().getEndDate()) < 0) {
			getBlackoutBean().setRepeatEndDate(getBlackoutBean().getEndDate());
		    }
		    // The project group, environment type and enabled flag come from the period itself,
		    // while the repeat value is rebuilt from the form fields.
		    if (!convertMessagesAndReturn(getBlackoutService().saveEntry(getBlackoutBean().getEntryName(),
			DateHelper.toDate(getBlackoutBean().getStartDate()), DateHelper.toDate(getBlackoutBean().getEndDate()),
			getBlackoutBean().getSelectedRepeatValue(), DateHelper.toDate(getBlackoutBean().getRepeatEndDate()),
			period.getProjectGroup(), period.getEnvType(), period.isEnabled()))) {
			FacesContext.getCurrentInstance().validationFailed();
		    }
		} else {
		    addErrorMessage("Edit Blackout", "User is not allowed for this operation.");
		    FacesContext.getCurrentInstance().validationFailed();
		}
	    }
	}
    }

    public ScheduleBean getScheduleBean() {
	if (scheduleBean == null) {
	    // Anonymous ScheduleBean: accept reschedules the selected request with this bean's
	    // JobCron, and cancel cancels it under the current username. Both do nothing when no
	    // request is selected.
	    scheduleBean = new ScheduleBean() {
		private static final long serialVersionUID = 187992794442701221L;

		@Override
		public void onAcceptSchedule(ActionEvent event) {
		    if (log.isDebugEnabled()) {
			log.debug("onAcceptSchedule");
		    }
		    JobRequest jobRequest = getSelectedJobRequest();
		    if (jobRequest != null) {
			List<Message> msgs;
			if (jobRequest instanceof PipelineJobRequest) {
			    msgs = getJobPlanService().reschedulePipeline(jobRequest.getId(), getJobCron());
			} else {
			    msgs = getJobService().rescheduleJob(jobRequest.getId(), getJobCron());
			}
			if (!convertMessagesAndReturn(msgs)) {
			    FacesContext.getCurrentInstance().validationFailed();
			}
		    }
		}

		@Override
		public void onCancelSchedule(ActionEvent event) {
		    if (log.isDebugEnabled()) {
			log.debug("onCancelSchedule");
		    }
		    JobRequest jobRequest = getSelectedJobRequest();
		    if (jobRequest != null && !convertMessagesAndReturn(getJobService().cancelJob(getCurrentUsername(), jobRequest.getId()))) {
			FacesContext.getCurrentInstance().validationFailed();
		    }
		}
	    };
	}
	return scheduleBean;
    }

    public BlackoutBean getBlackoutBean() {
	if (blackoutBean == null) {
	    // Anonymous BlackoutBean that saves the bound form fields, including the encoded repeat
	    // value, and deletes by entry name.
	    blackoutBean = new BlackoutBean() {
		private static final long serialVersionUID = -4514548375171529004L;

		@Override
		public void onSaveEntry(ActionEvent event) {
		    if (log.isDebugEnabled()) {
			log.debug("onSaveEntry");
		    }
		    if (!convertMessagesAndReturn(
			getBlackoutService().saveEntry(getEntryName(), DateHelper.toDate(getStartDate()), DateHelper.toDate(getEndDate()),
			    getSelectedRepeatValue(), DateHelper.toDate(getRepeatEndDate()), getProjectGroupName(), getEnvTypeName(),
			    isEnabled()))) {
			FacesContext.getCurrentInstance().validationFailed();
		    }
		}

		@Override
		public void onDeleteEntry(ActionEvent event) {
		    if (log.isDebugEnabled()) {
			log.debug("onDeleteEntry");
		    }
		    if (!convertMessagesAndReturn(getBlackoutService().deleteEntry(getEntryName()))) {
			FacesContext.getCurrentInstance().validationFailed();
		    }
		}
	    };
	}
	return blackoutBean;
    }

    /**
     * Always resets the blackout form, which leaves it in VIEW. Only with canAddBlackout does it
     * switch to CREATE and default the period to start now and end 30 minutes later, for example
     * 14:10 to 14:40.
     */
    public void onAddBlackoutEntry(ActionEvent event) {
	if (log.isDebugEnabled()) {
	    log.debug("onAddBlackoutEntry");
	}
	getBlackoutBean().reset();
	if (BooleanUtils.isTrue((Boolean) getViewMap().get("canAddBlackout"))) {
	    getBlackoutBean().setPageMode(MODE.CREATE);
	    getBlackoutBean().setStartDate(LocalDateTime.now());
	    getBlackoutBean().setEndDate(getBlackoutBean().getStartDate().plusMinutes(30));
	}
    }
}
