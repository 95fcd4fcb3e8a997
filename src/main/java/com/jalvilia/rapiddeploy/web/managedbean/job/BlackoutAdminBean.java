/*
 * View-scoped backing bean for the blackout admin page. The constructor picks the start tab from
 * the request and builds a lazy schedule model and a lazy entry-list model once per view instance.
 * All the add, select, edit and move handlers share a single BlackoutBean. Each handler resets it,
 * then fills it from the event, gated by the view-map flags "canAddBlackout" and
 * "canEditBlackout". Saving and deleting go through the blackout service: a false result from
 * convertMessagesAndReturn marks the request as failed validation, and the entry list is reloaded
 * either way.
 */
package com.jalvilia.rapiddeploy.web.managedbean.job;

import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.BlackoutBean;
import com.jalvilia.rapiddeploy.web.model.BlackoutLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.BlackoutLazyScheduleModel;
import com.jalvilia.rapiddeploy.web.model.RapidDeployScheduleEvent;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;

import java.text.NumberFormat;
import java.time.LocalDateTime;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.schedule.ScheduleEntryMoveEvent;
import org.primefaces.model.LazyScheduleModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The Class BlackoutAdminBean
 * 
 */
@Component("blackoutAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BlackoutAdminBean extends AbstractBackingBean {

	private static final long serialVersionUID = -1875002657133651074L;

	/** The log. */
	private static final Log log = LogFactory.getLog(BlackoutAdminBean.class);

	/** The lazy schedule model. */
	private LazyScheduleModel lazyScheduleModel;

	/** The lazy property model. */
	private BlackoutLazyDataModel lazyPropertyModel;

	/** The selected tab index. */
	protected Integer selectedTabIndex = null;

	/** The Blackout bean. */
	private BlackoutBean blackoutBean = null;

	/**
	 * Instantiates a new blackout admin bean.
	 */
	public BlackoutAdminBean() {
		// Sets view mode as default mode if not set
		if (getPageMode() == null) {
			// A page mode already present when the bean is built is kept; only a missing mode
			// defaults to view.
			setPageMode(MODE.VIEW);
		}

		// A missing or unparsable "tabIndex" falls back to the first tab. NumberFormat.parse reads
		// only a leading number in the default locale, so text such as "2x" yields tab 2.
		try {
			// Sets tab index provided in parameters
			setSelectedTabIndex(NumberFormat.getInstance().parse(FacesUtils.getParameterString("tabIndex"))
					.intValue());
		} catch (Exception e) {
			setSelectedTabIndex(0);
		}

		FacesUtils.restoreFacesMessages();
		// Both models live as long as the view; the handlers below call reload on the entry model
		// rather than replacing it.
		setLazyScheduleModel(new BlackoutLazyScheduleModel());
		setLazyPropertyModel(new BlackoutLazyDataModel("blackout-admin-blackout-entries"));

	}

	/**
	 * No initialization required.
	 */
	@Override
	protected void init() {
	}

	/**
	 * Sets the selected tab index.
	 * 
	 * @param selectedTabIndex the new selected tab index
	 */
	public void setSelectedTabIndex(Integer selectedTabIndex) {
		this.selectedTabIndex = selectedTabIndex;
	}


	/**
	 * Gets the selected tab index.
	 * 
	 * @return the selected tab index
	 */
	public Integer getSelectedTabIndex() {
		return selectedTabIndex;
	}


	/**
	 * Sets the lazy schedule model.
	 * 
	 * @param lazyScheduleModel the new lazy schedule model
	 */
	public void setLazyScheduleModel(LazyScheduleModel lazyScheduleModel) {
		this.lazyScheduleModel = lazyScheduleModel;
	}


	/**
	 * Gets the lazy schedule model.
	 * 
	 * @return the lazy schedule model
	 */
	public LazyScheduleModel getLazyScheduleModel() {
		return lazyScheduleModel;
	}

	/**
	 * Gets the lazy property model.
	 * 
	 * @return the lazy property model
	 */
	public BlackoutLazyDataModel getLazyPropertyModel() {
		return lazyPropertyModel;
	}

	/**
	 * Sets the lazy property model.
	 * 
	 * @param lazyPropertyModel the new lazy property model
	 */
	public void setLazyPropertyModel(BlackoutLazyDataModel lazyPropertyModel) {
		this.lazyPropertyModel = lazyPropertyModel;
	}

	/**
	 * Gets the blackout bean.
	 * 
	 * @return the blackout bean
	 */
	public BlackoutBean getBlackoutBean() {
		// Created on first use and cached, so every handler in this view works on the same
		// instance. That is why each handler calls reset before filling it.
		if (blackoutBean == null) {
			blackoutBean = new BlackoutBean() {

				private static final long serialVersionUID = -4514548375171529004L;

				@Override
				public void onSaveEntry(ActionEvent ae) {
					if (BlackoutAdminBean.log.isDebugEnabled()) {
						BlackoutAdminBean.log.debug("onSaveEntry");
					}

					// Dates are converted from LocalDateTime before the call. The outer bean's
					// convertMessagesAndReturn turns the service result into faces messages, and a
					// false return flags validation failure.
					if (!BlackoutAdminBean.this.convertMessagesAndReturn(getBlackoutService().saveEntry(getEntryName(),
							DateHelper.toDate(getStartDate()), DateHelper.toDate(getEndDate()), getSelectedRepeatValue(), DateHelper.toDate(getRepeatEndDate()), getProjectGroupName(), getEnvTypeName(), isEnabled()))) {
						FacesContext.getCurrentInstance().validationFailed();
					}
					// Reloads after both success and failure, so the list always shows the stored
					// state.
					BlackoutAdminBean.this.getLazyPropertyModel().reload();
				}

				@Override
				public void onDeleteEntry(ActionEvent ae) {
					if (BlackoutAdminBean.log.isDebugEnabled()) {
						BlackoutAdminBean.log.debug("onDeleteEntry");
					}

					// Deletion is keyed by entry name alone.
					if (!BlackoutAdminBean.this.convertMessagesAndReturn(getBlackoutService().deleteEntry(getEntryName()))) {
						FacesContext.getCurrentInstance().validationFailed();
					}
					BlackoutAdminBean.this.getLazyPropertyModel().reload();
				}

			};
		}
		return blackoutBean;

	}

	/**
	 * On add entry.
	 * 
	 * @param event the action event
	 */
	public void onAddEntry(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onAddEntry");
		}

		// The reset happens even without permission. A user lacking "canAddBlackout" still gets a
		// cleared bean, but its mode and dates are not set.
		getBlackoutBean().reset();

		// BooleanUtils.isTrue treats an absent flag (null) as false.
		if (BooleanUtils.isTrue((Boolean) getViewMap().get("canAddBlackout"))) {
			getBlackoutBean().setPageMode(MODE.CREATE);
			getBlackoutBean().setStartDate(LocalDateTime.now());
			// The default window is thirty minutes from now, so a 10:00 start gives a 10:30 end.
			getBlackoutBean().setEndDate(getBlackoutBean().getStartDate().plusMinutes(30));
		}

	}


	/**
	 * On select entry.
	 * 
	 * @param selectEvent the select event
	 */
	public void onSelectEntry(SelectEvent<RapidDeployScheduleEvent<BlackoutPeriod>> selectEvent) {
		if (log.isDebugEnabled()) {
			log.debug("onSelectEntry");
		}

		if (log.isDebugEnabled()) {
			log.debug("onEventSelect");
		}

		// A null event or a null selected object leaves the bean untouched, without even a reset.
		if (selectEvent != null && selectEvent.getObject() != null) {
			RapidDeployScheduleEvent<BlackoutPeriod> event = selectEvent.getObject();

			getBlackoutBean().reset();

			// Without edit permission the bean keeps its reset mode but still receives the
			// selected period below.
			if (BooleanUtils.isTrue((Boolean) getViewMap().get("canEditBlackout"))) {
				getBlackoutBean().setPageMode(MODE.EDIT);
			}

			if (event.getData() != null) {
				getBlackoutBean().setSelectedBlackoutPeriod(event.getData());
			}
		}

	}
	

	/**
	 * On edit entry.
	 * 
	 * @param event the event
	 */
	public void onEditEntry(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onSelectEntry");
		}

		getBlackoutBean().reset();

		// The entry travels as a component attribute. Anything that is not a BlackoutEntry,
		// including null, leaves the bean just reset with no mode change.
		Object obj = event.getComponent().getAttributes().get("selectedEntry");

		if (obj instanceof BlackoutEntry) {

			BlackoutEntry entry = (BlackoutEntry) obj;

			getBlackoutBean().setEntryName(entry.getName());
			getBlackoutBean().setProjectGroupName(entry.getProjectGroup());
			getBlackoutBean().setEnvTypeName(entry.getEnvType());
			getBlackoutBean().setEnabled(entry.isEnabled());

			getBlackoutBean().setStartDate(DateHelper.toLocalDateTime(entry.getStartDate()));
			getBlackoutBean().setEndDate(DateHelper.toLocalDateTime(entry.getEndDate()));

			// JobCron derives the repeat settings from the entry, and they are copied field by
			// field into the bean.
			JobCron cron = new JobCron(entry);

			getBlackoutBean().setRepeatType(cron.getRepeatType());
			getBlackoutBean().setRepeatRecurrence(cron.getRepeatRecurrence());
			getBlackoutBean().setRepeatsOn(cron.getRepeatsOn());
			getBlackoutBean().setRepeatByWeek(cron.isRepeatByWeek());
			getBlackoutBean().setRepeatEndDate(DateHelper.toLocalDateTime(cron.getEndsOnDate()));

			// Edit mode is set here without the "canEditBlackout" check that onSelectEntry
			// applies.
			getBlackoutBean().setPageMode(MODE.EDIT);
		}
	}


	/**
	 * On move entry.
	 * 
	 * @param moveEvent the move event
	 */
	public void onMoveEntry(ScheduleEntryMoveEvent moveEvent) {
		if (log.isDebugEnabled()) {
			log.debug("onMoveEntry");
		}

		// Zero day and minute deltas mean the entry did not move, so nothing is saved.
		if (moveEvent == null || (moveEvent.getDayDelta() == 0 && moveEvent.getMinuteDelta() == 0)) {
			return;
		}

		if (moveEvent.getScheduleEvent() instanceof RapidDeployScheduleEvent) {

			RapidDeployScheduleEvent<?> event = (RapidDeployScheduleEvent<?>) moveEvent.getScheduleEvent();

			if (event.getData() instanceof BlackoutPeriod) {

				getBlackoutBean().reset();

				BlackoutPeriod period = (BlackoutPeriod) event.getData();

				getBlackoutBean().setSelectedBlackoutPeriod(period);

				// The moved event's dates replace any dates the selected period supplied just
				// above.
				getBlackoutBean().setStartDate(event.getStartDate(true));
				getBlackoutBean().setEndDate(event.getEndDate(true));

				// Keeps the repeat end from falling before the new end. For example, a repeat end
				// of 12:00 with a moved end of 14:00 becomes 14:00, while a null repeat end is
				// left as is.
				if (getBlackoutBean().getRepeatEndDate() != null
						&& getBlackoutBean().getRepeatEndDate().compareTo(getBlackoutBean().getEndDate()) < 0) {
					getBlackoutBean().setRepeatEndDate(getBlackoutBean().getEndDate());
				}

				// A move is saved at once, taking project group, environment type and enabled flag
				// from the period itself rather than from bean fields.
				if (!convertMessagesAndReturn(getBlackoutService().saveEntry(getBlackoutBean().getEntryName(),
						DateHelper.toDate(getBlackoutBean().getStartDate()),
						DateHelper.toDate(getBlackoutBean().getEndDate()),
						getBlackoutBean().getSelectedRepeatValue(),
						DateHelper.toDate(getBlackoutBean().getRepeatEndDate()), period.getProjectGroup(), period.getEnvType(),
						period.isEnabled()))) {
					FacesContext.getCurrentInstance().validationFailed();
				}
				// The list is reloaded whether or not the save succeeded.
				getLazyPropertyModel().reload();
			}
		}
	}

}
