/*
 * Backs a dashboard page of charts, where each chart model is a string built by ChartJsBuilder
 * from chart-service data narrowed by the applied ChartFilter. Each chart getter first caches a
 * zero-valued placeholder and queues a client script named after the matching update listener, and
 * that listener later overwrites the cached string with real data. Drill-down dialogs compute four
 * period variants once and keep them until the charts are reset. The project-group and
 * environment-type selections are restored from and saved to the session under DASHBOARD_FILTER,
 * and applying or clearing them nulls every cached chart so the next render starts the placeholder
 * cycle again. A print action assembles a table of chart descriptions into the session.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.web.managedbean.print.ChartNodeItem;
import com.jalvilia.rapiddeploy.web.managedbean.print.ChartTO;
import com.jalvilia.rapiddeploy.web.managedbean.print.ChartsPrintingHelper;
import com.jalvilia.rapiddeploy.web.model.ChartJsBuilder;

import jakarta.faces.event.ActionEvent;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered in a scope named "view" behind a class-based proxy, so every cached chart string and
 * drill-down list below lives as long as that scope instance and is rebuilt only after
 * resetCharts.
 */
@Component("dashboardBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DashboardBean extends AbstractBackingBean implements Serializable {

	private static final long serialVersionUID = -6217323545714319921L;

	private static final Log log = LogFactory.getLog(DashboardBean.class);

	/**
	 * Session key under which the applied filter survives between views; init reads it,
	 * onApplyFiltersButton writes it and onClearFiltersButton removes it.
	 */
	private static final String DASHBOARD_FILTER = "DASHBOARD_FILTER";

	/**
	 * Each String model field below caches one chart and is null until its getter first runs; null
	 * means "build placeholder and queue the refresh script" on the next read.
	 */
	private String projectJobsPercentageModel;

	private String projectJobsAverageTimeModel;

	/**
	 * Drill-down caches hold one entry per period label, in the order Last Day, Week, Month, Year
	 * (or a 2-week slot), and stay null until the matching show method runs.
	 */
	private List<Map.Entry<String, List<String>>> projectJobsDrillDownList;

	private String top10UsersActivityModel;

	private List<Map.Entry<String, String>> activityDrillDownList;

	private String allTimeJobsPercentageModel;

	private List<Map.Entry<String, String>> jobsByStatusDrillDownList;

	private String top10ProjectJobsModel;

	private String bottom10ProjectJobsModel;

	private List<Map.Entry<String, List<String>>> projectActivityDrillDownList;

	private String dailyProjectJobsCountModel;

	private List<Map.Entry<String, String>> projectJobs2DrillDownList;

	private String approvedRejectedJobsModel;

	private List<Map.Entry<String, String>> approvedRejectedJobsDrillDownList;

	private String monthlyApprovedJobsModel;

	private List<Map.Entry<String, String>> approvedJobsDrillDownList;

	private String allTimeApprovedRejectedModel;

	private List<Map.Entry<String, String>> approvedRejectedJobs2DrillDownList;

	private String monthlyProjectJobsCountModel;

	private String monthlyProjectJobsAverageTimeModel;

	private List<Map.Entry<String, String>> projectJobsAverageTimeDrillDownList;

	/**
	 * Tab to open, taken from the tabIndex request parameter or chosen from pending approvals in
	 * the constructor.
	 */
	private Integer selectedTabIndex;

	private String deployerOfTheWeek;

	/**
	 * Starts as an empty filter and is replaced by the session copy in init when one exists; every
	 * chart-service call except the users-activity one receives it.
	 */
	private ChartFilter appliedFilter = new ChartFilter();

	/**
	 * Lazily loaded by getProjectGroups and reused for the rest of the bean's life; resetCharts
	 * does not clear it.
	 */
	private List<ProjectGroup> projectGroups;

	private List<String> selectedProjectGroupNames;

	private List<String> envTypeNames;

	/**
	 * After init or onClearFiltersButton this is the same list instance as the filter's env-type
	 * list, so edits to one show in the other.
	 */
	private List<String> selectedEnvTypeNames;

	/**
	 * Picks the initial tab before any filter is restored, then restores saved faces messages.
	 */
	public DashboardBean() {
		try {
			// NumberFormat.parse reads the leading number of the parameter, so "2" gives 2 and
			// "1.7" gives 1 after intValue; a missing or non-numeric parameter throws and falls to
			// the catch.
			selectedTabIndex = NumberFormat.getInstance().parse(FacesUtils.getParameterString("tabIndex")).intValue();
		} catch (Exception e) {
			// Any failure above lands here: tab 1 is chosen when the current user has pending
			// approvals, else tab 0.
			if (new TemplateBean().hasCurrentUserPendingApprovals()) {
				selectedTabIndex = 1;
			} else {
				selectedTabIndex = 0;
			}
		}

		FacesUtils.restoreFacesMessages();
	}

	@Override
	protected void init() {
		// Only a ChartFilter under the session key is used; anything else, including no entry,
		// keeps the default empty filter and leaves both selection lists null.
		Object object = FacesUtils.getObjectFromSession(DASHBOARD_FILTER);
		if (object instanceof ChartFilter) {
			setAppliedFilter((ChartFilter) object);

			List<String> selectedProjectGroupNames = new ArrayList<>();

			List<ProjectGroup> projectGroups = getProjectGroups();

			// Walks the saved group names with an explicit iterator so stale names can be removed
			// from the filter's own list while iterating.
			Iterator<String> iterator = getAppliedFilter().getProjectGroupNames().iterator();
			while (iterator.hasNext()) {
				String projectGroupName = iterator.next();
				ProjectGroup found = null;
				for (ProjectGroup projectGroup : projectGroups) {
					// Case-sensitive match against the currently loaded groups; a linear scan per
					// saved name.
					if (Strings.CS.equals(projectGroupName, projectGroup.getName())) {
						found = projectGroup;
						break;
					}
				}

				if (found != null) {
					selectedProjectGroupNames.add(found.getName());
				} else {
					// Drop project group names that no longer exist
					iterator.remove();
				}
			}

			// The selection list is a fresh list holding only names still present, in the saved
			// order.
			setSelectedProjectGroupNames(selectedProjectGroupNames);

			// Drop environment type names that no longer exist
			getAppliedFilter().getEnvTypeNames().retainAll(getEnvTypeNames());
			// Shares the pruned filter list itself with the selection, rather than a copy.
			setSelectedEnvTypeNames(getAppliedFilter().getEnvTypeNames());
		}
	}

	public Integer getSelectedTabIndex() {
		return selectedTabIndex;
	}

	public void setSelectedTabIndex(Integer selectedTabIndex) {
		this.selectedTabIndex = selectedTabIndex;
	}

	// Project Jobs Percentage ---------------------------------------------------------

	public String getProjectJobsPercentageModel() {
		// First read only: shows a 0% gauge at once, then queues the script that triggers the real
		// load.
		if (projectJobsPercentageModel == null) {
			projectJobsPercentageModel = getProjectJobsPercentageModel(0);
			PrimeFaces.current().executeScript("updateProjectJobsPercentageChart();");
		}
		return projectJobsPercentageModel;
	}

	/**
	 * Real load for the summary gauge covers the last week, counted back from the current time.
	 */
	public void updateProjectJobsPercentageChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		projectJobsPercentageModel = getProjectJobsPercentageModel(cal);
	}

	private String getProjectJobsPercentageModel(Calendar cal) {
		return getProjectJobsPercentageModel(getChartService().getPercentageOfSuccessProjectJobs(cal, getAppliedFilter()));
	}

	/**
	 * Null from the service shows as 0; DecimalFormat("##") rounds to a whole number, so 72.6
	 * becomes "73%". The three thresholds 33, 66 and 100 pair in order with the three
	 * comma-separated colours.
	 */
	private String getProjectJobsPercentageModel(Number value) {
		double percentage = value == null ? 0 : value.doubleValue();

		return ChartJsBuilder.gauge("Successful Execution",
				new DecimalFormat("##").format(new Double(percentage)) + "%", percentage, new double[] { 33, 66, 100 },
				"cc6666,E7E658,66cc66");
	}

	// Project Jobs Average Time -------------------------------------------------------

	public String getProjectJobsAverageTimeModel() {
		// Placeholder uses max, min and average of zero, which yields "0.0 Seconds" and a 0%
		// needle.
		if (projectJobsAverageTimeModel == null) {
			projectJobsAverageTimeModel = getProjectJobsAverageTimeModel(0.0, 0.0, 0.0);
			PrimeFaces.current().executeScript("updateProjectJobsAverageTimeChart();");
		}

		return projectJobsAverageTimeModel;
	}

	public void updateProjectJobsAverageTimeChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		projectJobsAverageTimeModel = getProjectJobsAverageTimeModel(cal);
	}

	private String getProjectJobsAverageTimeModel(Calendar cal) {
		// The service list is read by position: index 0 is passed as the maximum, 1 as the
		// minimum, 2 as the average, so it must hold at least three entries.
		List<Map.Entry<String, Double>> times = getChartService().getSuccessProjectJobTimes(cal, getAppliedFilter());
		return getProjectJobsAverageTimeModel(times.get(0).getValue(), times.get(1).getValue(), times.get(2).getValue());
	}

	/**
	 * Times are treated as seconds; the average picks the largest unit it reaches, so 5400 falls
	 * in the hours branch and shows as "1.5 Hours".
	 */
	private String getProjectJobsAverageTimeModel(Double maxTime, Double minTime, Double avgTime) {
		double value = 0;
		String label = "";

		if (avgTime < 60) {
			value = avgTime;
			label = " Seconds";
		} else if (avgTime < 3600) {
			value = avgTime / 60;
			label = " Minutes";
		} else if (avgTime < 86400) {
			value = avgTime / 3600;
			label = " Hours";
		} else {
			value = avgTime / 86400;
			label = " Days";
		}

		// Get Normalized Percentage
		double percentage = (maxTime - minTime) > 0 ?
				(((avgTime - minTime) / (maxTime - minTime)) * 100) : (avgTime > 0 ? 100 : 0);

		// The shown text keeps one to two decimals via "0.0#", while the needle uses the
		// normalized percentage, not the displayed value.
		return ChartJsBuilder.gauge("Execution Average Time",
				new DecimalFormat("0.0#").format(new Double(value)) + label, percentage, new double[] { 25, 50, 75, 100 },
				"045FB4,0080FF,58ACFA,A9D0F5");
	}

	// Project Jobs Drill Down ---------------------------------------------------------

	public void showProjectJobsDrillDownDialog(ActionEvent event) {
		// Built once per reset; later dialog openings reuse the cached list, so the periods stay
		// anchored to the time of first opening.
		if (projectJobsDrillDownList == null) {
			projectJobsDrillDownList = new ArrayList<>();

			List<String> charts = null;
			Calendar cal = null;

			// Last Day
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			// Each period entry holds two charts, the success gauge first and the average-time
			// gauge second.
			charts = new ArrayList<>();
			charts.add(getProjectJobsPercentageModel(cal));
			charts.add(getProjectJobsAverageTimeModel(cal));
			projectJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", charts));

			// Last Week
			cal = Calendar.getInstance();
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			charts = new ArrayList<>();
			charts.add(getProjectJobsPercentageModel(cal));
			charts.add(getProjectJobsAverageTimeModel(cal));
			projectJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", charts));

			// Last Month
			cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			charts = new ArrayList<>();
			charts.add(getProjectJobsPercentageModel(cal));
			charts.add(getProjectJobsAverageTimeModel(cal));
			projectJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Month", charts));

			// Last Year
			cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			charts = new ArrayList<>();
			charts.add(getProjectJobsPercentageModel(cal));
			charts.add(getProjectJobsAverageTimeModel(cal));
			projectJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", charts));
		}
	}

	public List<Map.Entry<String, List<String>>> getProjectJobsDrillDownList() {
		return projectJobsDrillDownList;
	}

	// Top 10 Users Activity Chart -----------------------------------------------------

	public String getTop10UsersActivityModel() {
		// Placeholder passes an empty list, which the builder pads to ten "[ - ]" bars of zero.
		if (top10UsersActivityModel == null) {
			top10UsersActivityModel = getTop10UsersActivityModel(new ArrayList<>(), false);
			PrimeFaces.current().executeScript("updateTop10UsersActivityChart();");
		}

		return top10UsersActivityModel;
	}

	/**
	 * Users-activity data covers the last month.
	 */
	public void updateTop10UsersActivityChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		top10UsersActivityModel = getTop10UsersActivityModel(cal, true);
	}

	private String getTop10UsersActivityModel(Calendar cal, boolean animate) {
		// The chart service is called without the applied filter here, so project-group and
		// environment selections do not narrow this chart.
		return getTop10UsersActivityModel(getChartService().getTop10UsersActivity(cal), animate);
	}

	/**
	 * Padding comes first so real entries end at the right: with 7 entries the labels run "1 [ -
	 * ]" to "3 [ - ]", then "4 [name]" to "10 [name]". More than 10 entries are all kept, giving
	 * more than ten bars.
	 */
	private String getTop10UsersActivityModel(List<Map.Entry<String, Long>> entries, boolean animate) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		int pos = 0;

		if (entries.size() < 10) {
			for (int i = 0; i < (10 - entries.size()); i++) {
				++pos;
				labels.add("" + pos + " [ - ]");
				values.add(0);
			}
		}

		for (Map.Entry<String, Long> entry : entries) {
			++pos;
			// Names longer than 20 characters are shortened by StringUtils.abbreviate to 17
			// characters plus "...".
			labels.add("" + pos + " [" + StringUtils.abbreviate(entry.getKey(), 20) + "]");
			values.add(entry.getValue());
		}

		return ChartJsBuilder.bar("Top 10 Users", labels, values, "FF8000", true, animate);
	}

	// Top 10 Users Activity Chart Drill Down ------------------------------------------

	public void showActivityDrillDownDialog(ActionEvent event) {
		// Four users-activity bar charts, one per period, built once and without animation.
		if (activityDrillDownList == null) {
			activityDrillDownList = new ArrayList<>();

			Calendar cal = null;

			// Last Day
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			activityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", getTop10UsersActivityModel(cal, false)));

			// Last Week
			cal = Calendar.getInstance();
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			activityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", getTop10UsersActivityModel(cal, false)));

			// Last Month
			cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			activityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Month", getTop10UsersActivityModel(cal, false)));

			// Last Year
			cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			activityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", getTop10UsersActivityModel(cal, false)));
		}
	}

	public List<Map.Entry<String, String>> getActivityDrillDownList() {
		return activityDrillDownList;
	}

	// Deployer of the Week Text Chart -------------------------------------------------

	public String getDeployerOfTheWeek() {
		// "-" is shown until the refresh script's update call replaces it with the service's
		// deployer name.
		if (deployerOfTheWeek == null) {
			deployerOfTheWeek = "-";
			PrimeFaces.current().executeScript("updateDeployerOfTheWeekText();");
		}

		return deployerOfTheWeek;
	}

	public void updateDeployerOfTheWeekText(ActionEvent event) {
		deployerOfTheWeek = getChartService().getDeployerNameOfTheWeek(getAppliedFilter());
	}

	// All Time Jobs Percentage Chart -------------------------------------------------------

	public String getAllTimeJobsPercentageModel() {
		// Placeholder pie has one zero slice per status from getAllForPreviousJobs, labelled with
		// its display text, so the legend appears before data arrives.
		if (allTimeJobsPercentageModel == null) {
			ArrayList<Map.Entry<String, Long>> entries = new ArrayList<>();

			List<JobStatus> previousJobStatusList = Arrays.asList(JobStatus.getAllForPreviousJobs());
			for (JobStatus status : previousJobStatusList) {
				entries.add(new AbstractMap.SimpleEntry<>(JobStatus.getDisplayText(status), (long) 0));
			}

			allTimeJobsPercentageModel = getJobsPercentageModel(entries);
			PrimeFaces.current().executeScript("updateAllTimeJobsPercentageChart();");
		}

		return allTimeJobsPercentageModel;
	}

	public void updateAllTimeJobsPercentageChart(ActionEvent event) {
		// A null Calendar is passed in place of a start date for the all-time variant.
		allTimeJobsPercentageModel = getJobsPercentageModel((Calendar) null);
	}

	private String getJobsPercentageModel(Calendar cal) {
		return getJobsPercentageModel(getChartService().getCountOfFinishedJobs(cal, getAppliedFilter()));
	}

	/**
	 * Entries become slices in service order; key is the label, value the count.
	 */
	private String getJobsPercentageModel(List<Map.Entry<String, Long>> entries) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Long> entry : entries) {
			labels.add(entry.getKey());
			values.add(entry.getValue());
		}

		return ChartJsBuilder.pie("", labels, values, null, "e", true);
	}

	// All Time Jobs Percentage Chart Drill Down ---------------------------------------

	public void showJobsByStatusDrillDownDialog(ActionEvent event) {
		// Four status pies for fixed periods, each a separate service query, cached until reset.
		if (jobsByStatusDrillDownList == null) {
			jobsByStatusDrillDownList = new ArrayList<>();

			Calendar cal = null;

			// Last Day
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			jobsByStatusDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", getJobsPercentageModel(cal)));

			// Last Week
			cal = Calendar.getInstance();
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			jobsByStatusDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", getJobsPercentageModel(cal)));

			// Last Month
			cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			jobsByStatusDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Month", getJobsPercentageModel(cal)));

			// Last Year
			cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			jobsByStatusDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", getJobsPercentageModel(cal)));
		}
	}

	public List<Map.Entry<String, String>> getJobsByStatusDrillDownList() {
		return jobsByStatusDrillDownList;
	}

	// Top 10 Completed Jobs Chart -----------------------------------------------------

	public String getTop10ProjectJobsModel() {
		// Placeholder is ten zero bars built without animation.
		if (top10ProjectJobsModel == null) {
			top10ProjectJobsModel = getTop10ProjectJobsModel(new ArrayList<>(), false);
			PrimeFaces.current().executeScript("updateTop10ProjectJobsChart();");
		}

		return top10ProjectJobsModel;
	}

	/**
	 * Both top and bottom project charts load the last two weeks.
	 */
	public void updateTop10ProjectJobsChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -2);
		top10ProjectJobsModel = getTop10ProjectJobsModel(cal, true);
	}

	private String getTop10ProjectJobsModel(Calendar cal, boolean animate) {
		return getTop10ProjectJobsModel(getChartService().getTop10ProjectActivity(cal, getAppliedFilter()), animate);
	}

	/**
	 * Ranks count down from 10: padding takes the highest numbers first, so with 7 entries the
	 * pads are 10, 9, 8 and the entries run 7 down to 1. With more than 10 entries the ranks
	 * continue to 0 and below.
	 */
	private String getTop10ProjectJobsModel(List<Map.Entry<String, Long>> entries, boolean animate) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		int pos = 10;

		if (entries.size() < 10) {
			for (int i = 0; i < (10 - entries.size()); i++) {
				labels.add("" + pos-- + " [ - ]");
				values.add(0);
			}
		}

		for (Map.Entry<String, Long> entry : entries) {
			// Project names are cut to 15 characters with abbreviate, so longer ones end in "...".
			labels.add("" + pos-- + " [" + StringUtils.abbreviate(entry.getKey(), 15) + "]");
			values.add(entry.getValue());
		}

		return ChartJsBuilder.bar("Top 10 Completed Jobs", labels, values, "AEB404", true, animate);
	}

	// Bottom 10 Completed Jobs Chart -----------------------------------------------------

	public String getBottom10ProjectJobsModel() {
		if (bottom10ProjectJobsModel == null) {
			bottom10ProjectJobsModel = getBottom10ProjectJobsModel(new ArrayList<>(), true);
			PrimeFaces.current().executeScript("updateBottom10ProjectJobsChart();");
		}

		return bottom10ProjectJobsModel;
	}

	public void updateBottom10ProjectJobsChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -2);
		bottom10ProjectJobsModel = getBottom10ProjectJobsModel(cal, true);
	}

	private String getBottom10ProjectJobsModel(Calendar cal, boolean animate) {
		return getBottom10ProjectJobsModel(getChartService().getBottom10ProjectActivity(cal, getAppliedFilter()), animate);
	}

	/**
	 * Unlike the top chart, entries come first with ascending ranks and padding follows: 7 entries
	 * give "1 [name]" to "7 [name]", then "8 [ - ]" to "10 [ - ]".
	 */
	private String getBottom10ProjectJobsModel(List<Map.Entry<String, Long>> entries, boolean animate) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		int pos = 0;

		for (Map.Entry<String, Long> entry : entries) {
			++pos;
			labels.add("" + pos + " [" + StringUtils.abbreviate(entry.getKey(), 15) + "]");
			values.add(entry.getValue());
		}

		if (entries.size() < 10) {
			for (int i = 0; i < (10 - entries.size()); i++) {
				++pos;
				labels.add("" + pos + " [ - ]");
				values.add(0);
			}
		}

		return ChartJsBuilder.bar("Bottom 10 Completed Jobs", labels, values, "01DFD7", true, animate);
	}

	// Top/Bottom 10 Completed Jobs Chart Drill Down -----------------------------------

	public void showProjectActivityDrillDown(ActionEvent event) {
		// Each period entry holds the top chart first and the bottom chart second, both
		// unanimated.
		if (projectActivityDrillDownList == null) {
			projectActivityDrillDownList = new ArrayList<>();

			Calendar cal = null;
			List<String> charts = null;

			// Last Day
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			charts = new ArrayList<>();
			charts.add(getTop10ProjectJobsModel(cal, false));
			charts.add(getBottom10ProjectJobsModel(cal, false));
			projectActivityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", charts));

			// Last Week
			cal = Calendar.getInstance();
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			charts = new ArrayList<>();
			charts.add(getTop10ProjectJobsModel(cal, false));
			charts.add(getBottom10ProjectJobsModel(cal, false));
			projectActivityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", charts));

			// Last Month
			cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			charts = new ArrayList<>();
			charts.add(getTop10ProjectJobsModel(cal, false));
			charts.add(getBottom10ProjectJobsModel(cal, false));
			projectActivityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Month", charts));

			// Last Year
			cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			charts = new ArrayList<>();
			charts.add(getTop10ProjectJobsModel(cal, false));
			charts.add(getBottom10ProjectJobsModel(cal, false));
			projectActivityDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", charts));
		}
	}

	public List<Map.Entry<String, List<String>>> getProjectActivityDrillDownList() {
		return projectActivityDrillDownList;
	}

	// Last 14 Days Project Jobs Chart -------------------------------------------------

	public String getDailyProjectJobsCountModel() {
		// Placeholder spans 14 days: the first key is 14 days ago and the last is yesterday, each
		// with a zero count, so the axis appears before data arrives.
		if (dailyProjectJobsCountModel == null) {
			ArrayList<Map.Entry<String, Long>> entries = new ArrayList<>();
			// Keys use yyyy-MM-dd because getLast2WeeksProjectJobsModel strips everything up to
			// the first hyphen, leaving MM-dd labels.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -14);
			for (int i = 0; i < 14; i++) {
				entries.add(new AbstractMap.SimpleEntry<>(sdf.format(cal.getTime()), (long) 0));
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

			dailyProjectJobsCountModel = getLast2WeeksProjectJobsModel(entries, false);
			PrimeFaces.current().executeScript("updateDailyProjectJobsCountChart();");
		}

		return dailyProjectJobsCountModel;
	}

	public void updateDailyProjectJobsCountChart(ActionEvent event) {
		// Real load queries daily counts from two weeks ago, animated.
		dailyProjectJobsCountModel = getLast2WeeksProjectJobsModel(true);
	}

	// Last 14 Days Project Jobs Chart Drill Down --------------------------------------

	public void showProjectJobs2DrillDownDialog(ActionEvent event) {
		// Period granularities differ: hourly pairs for a day, AM/PM halves for a week, days for
		// two weeks and months for a year.
		if (projectJobs2DrillDownList == null) {
			projectJobs2DrillDownList = new ArrayList<>();

			// Last Day
			projectJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", getLastDayProjectJobsModel()));

			// Last Week
			projectJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", getLastWeekProjectJobsModel()));

			// Last 2 Weeks
			projectJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last 2 Weeks", getLast2WeeksProjectJobsModel(false)));

			// Last Year
			projectJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", getLastYearProjectJobsModel()));
		}
	}

	/**
	 * Merges consecutive hourly entries into two-hour points; the label joins the text after the
	 * last hyphen of each key, so hours 08 and 09 with 3 and 4 jobs become "08-09" with 7. An odd
	 * final entry has no partner and is left out.
	 */
	private String getLastDayProjectJobsModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1);

		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		Map.Entry<String, Long> lastEntry = null;
		for (Map.Entry<String, Long> entry : getChartService().getHourlyCountOfProjectJobs(cal, getAppliedFilter())) {
			if (lastEntry == null) {
				lastEntry = entry;
			} else {
				labels.add(lastEntry.getKey().substring(lastEntry.getKey().lastIndexOf("-") + 1) + "-"
						+ entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1));

				values.add(lastEntry.getValue() + entry.getValue());

				// Resetting to null makes the next entry start a new pair.
				lastEntry = null;
			}
		}

		return ChartJsBuilder.line("Jobs by Hour", labels, values, false);
	}

	/**
	 * Collapses hourly counts into one point per day half, summing counts that share a key.
	 */
	private String getLastWeekProjectJobsModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -1);

		Map<String, Long> data = new LinkedHashMap<>();
		for (Map.Entry<String, Long> entry : getChartService().getHourlyCountOfProjectJobs(cal, getAppliedFilter())) {
			// Group by AM/PM
			int hourIndex = entry.getKey().lastIndexOf("-") + 1;
			int dayIndex = entry.getKey().substring(0, hourIndex - 1).lastIndexOf("-") + 1;
			int hour = Integer.parseInt(entry.getKey().substring(hourIndex));
			// Hour 12 and later count as PM, so that example key becomes "05-PM".
			String key = entry.getKey().substring(dayIndex, hourIndex) + (hour >= 12 ? "PM" : "AM");
			Long value = data.get(key);
			data.put(key, value == null ? entry.getValue() : value + entry.getValue());
		}

		// LinkedHashMap keeps the order in which each day half first appeared in the service list.
		return ChartJsBuilder.line("Jobs by AM/PM", new ArrayList<>(data.keySet()), new ArrayList<>(data.values()), false);
	}

	private String getLast2WeeksProjectJobsModel(boolean animate) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -2);

		return getLast2WeeksProjectJobsModel(getChartService().getDailyCountOfProjectJobs(cal, getAppliedFilter()), animate);
	}

	/**
	 * Shared by placeholder and real data: labels drop the text up to the first hyphen, and values
	 * pass through unchanged.
	 */
	private String getLast2WeeksProjectJobsModel(List<Map.Entry<String, Long>> entries, boolean animate) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Long> entry : entries) {
			labels.add(entry.getKey().substring(entry.getKey().indexOf("-") + 1));
			values.add(entry.getValue());
		}

		return ChartJsBuilder.line("Jobs by Day", labels, values, animate);
	}

	/**
	 * Keys are used whole here, unlike the monthly count chart, which drops the year part.
	 */
	private String getLastYearProjectJobsModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -1);

		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Long> entry : getChartService().getMonthlyCountOfProjectJobs(cal, getAppliedFilter())) {
			labels.add(entry.getKey());
			values.add(entry.getValue());
		}

		return ChartJsBuilder.line("Jobs by Month", labels, values, false);
	}

	public List<Map.Entry<String, String>> getProjectJobs2DrillDownList() {
		return projectJobs2DrillDownList;
	}

	// Approved/Rejected Jobs Chart ----------------------------------------------------

	public String getApprovedRejectedJobsModel() {
		if (approvedRejectedJobsModel == null) {
			// Placeholder bars are both zero and unanimated.
			approvedRejectedJobsModel = getApprovedRejectedJobsBarModel(0, 0, false);
			PrimeFaces.current().executeScript("updateApprovedRejectedJobsChart();");
		}

		return approvedRejectedJobsModel;
	}

	/**
	 * Approved and rejected counts for the main bar chart cover the last two weeks.
	 */
	public void updateApprovedRejectedJobsChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -2);
		approvedRejectedJobsModel = getApprovedRejectedJobsBarModel(cal, true);
	}

	private String getApprovedRejectedJobsBarModel(Calendar cal, boolean animate) {
		// Two separate service queries over the same period and filter.
		return getApprovedRejectedJobsBarModel(getChartService().getCountOfApprovedJobs(cal, getAppliedFilter()),
				getChartService().getCountOfRejectedJobs(cal, getAppliedFilter()), animate);
	}

	private String getApprovedRejectedJobsBarModel(long approvedJobs, long rejectedJobs, boolean animate) {
		// Each series is non-zero only at its own category, so the "Approved" bar carries only the
		// approved count and the "Rejected" bar only the rejected count in its own colour.
		return ChartJsBuilder.stackedBar("", Arrays.asList("Approved", "Rejected"), Arrays.asList("Approved", "Rejected"),
				Arrays.asList(Arrays.asList(approvedJobs, 0L), Arrays.asList(0L, rejectedJobs)), "66cc66,cc6666", animate);
	}

	// Approved/Rejected Jobs Drill Down -----------------------------------------------

	public void showApprovedRejectedJobsDrillDownDialog(ActionEvent event) {
		// Four bar charts for fixed periods, unanimated, cached until reset.
		if (approvedRejectedJobsDrillDownList == null) {
			approvedRejectedJobsDrillDownList = new ArrayList<>();

			Calendar cal = null;

			// Last Day
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			approvedRejectedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", getApprovedRejectedJobsBarModel(cal, false)));

			// Last Week
			cal = Calendar.getInstance();
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			approvedRejectedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", getApprovedRejectedJobsBarModel(cal, false)));

			// Last Month
			cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			approvedRejectedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Month", getApprovedRejectedJobsBarModel(cal, false)));

			// Last Year
			cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			approvedRejectedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", getApprovedRejectedJobsBarModel(cal, false)));
		}
	}

	public List<Map.Entry<String, String>> getApprovedRejectedJobsDrillDownList() {
		return approvedRejectedJobsDrillDownList;
	}

	// Monthly Approved Jobs Chart -----------------------------------------------------

	public String getMonthlyApprovedJobsModel() {
		// Placeholder months run from six months back: 14 keys in yyyy-MM, the first six before
		// the current month and the last seven after it.
		if (monthlyApprovedJobsModel == null) {
			ArrayList<Map.Entry<String, Long>> entries = new ArrayList<>();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -6);
			for (int i = 0; i < 14; i++) {
				entries.add(new AbstractMap.SimpleEntry<>(sdf.format(cal.getTime()), (long) 0));
				cal.add(Calendar.MONTH, 1);
			}

			monthlyApprovedJobsModel = getMonthlyApprovedJobsModel(entries, false);
			PrimeFaces.current().executeScript("updateMonthlyApprovedJobsChart();");
		}

		return monthlyApprovedJobsModel;
	}

	public void updateMonthlyApprovedJobsChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		// Real load asks the service for monthly approval counts starting six months back.
		cal.add(Calendar.MONTH, -6);
		monthlyApprovedJobsModel = getMonthlyApprovedJobsModel(cal, true);
	}

	private String getMonthlyApprovedJobsModel(Calendar cal, boolean animate) {
		return getMonthlyApprovedJobsModel(getChartService().getMonthlyApprovedCountOfJobs(cal, getAppliedFilter()), animate);
	}

	/**
	 * Labels keep only the text after the first hyphen, so a yyyy-MM key shows as its month
	 * number.
	 */
	private String getMonthlyApprovedJobsModel(List<Map.Entry<String, Long>> entries, boolean animate) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Long> entry : entries) {
			labels.add(entry.getKey().substring(entry.getKey().indexOf("-") + 1));
			values.add(entry.getValue());
		}

		return ChartJsBuilder.line("Jobs that Requested Approval by Month", labels, values, animate);
	}

	// Monthly Approved Jobs Chart Drill Down ------------------------------------------

	public void showApprovedJobsDrillDownDialog(ActionEvent event) {
		// Last Year reuses the monthly builder with a one-year start; the other three use hourly
		// and daily service queries.
		if (approvedJobsDrillDownList == null) {
			approvedJobsDrillDownList = new ArrayList<>();

			// Last Day
			approvedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", getLastDayApprovedJobsModel()));

			// Last Week
			approvedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", getLastWeekApprovedJobsModel()));

			// Last 2 Week
			approvedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last 2 Week", getLast2WeeksApprovedJobsModel()));

			// Last Year
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			approvedJobsDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", getMonthlyApprovedJobsModel(cal, false)));
		}
	}

	/**
	 * Same two-hour pairing as getLastDayProjectJobsModel, applied to approval-request counts; an
	 * unpaired last hour is dropped.
	 */
	private String getLastDayApprovedJobsModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1);

		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		Map.Entry<String, Long> lastEntry = null;
		for (Map.Entry<String, Long> entry : getChartService().getHourlyApprovedCountOfJobs(cal, getAppliedFilter())) {
			if (lastEntry == null) {
				lastEntry = entry;
			} else {
				labels.add(lastEntry.getKey().substring(lastEntry.getKey().lastIndexOf("-") + 1) + "-"
						+ entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1));

				values.add(lastEntry.getValue() + entry.getValue());

				lastEntry = null;
			}
		}

		return ChartJsBuilder.line("Jobs that Requested Approval by Hour", labels, values, false);
	}

	/**
	 * Same AM/PM grouping as the project-jobs week chart, summing approval-request counts per day
	 * half.
	 */
	private String getLastWeekApprovedJobsModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -1);

		Map<String, Long> data = new LinkedHashMap<>();
		for (Map.Entry<String, Long> entry : getChartService().getHourlyApprovedCountOfJobs(cal, getAppliedFilter())) {
			// Group by AM/PM
			int hourIndex = entry.getKey().lastIndexOf("-") + 1;
			int dayIndex = entry.getKey().substring(0, hourIndex - 1).lastIndexOf("-") + 1;
			int hour = Integer.parseInt(entry.getKey().substring(hourIndex));
			String key = entry.getKey().substring(dayIndex, hourIndex) + (hour >= 12 ? "PM" : "AM");
			Long value = data.get(key);
			data.put(key, value == null ? entry.getValue() : value + entry.getValue());
		}

		return ChartJsBuilder.line("Jobs that Requested Approval by AM/PM", new ArrayList<>(data.keySet()), new ArrayList<>(data.values()), false);
	}

	/**
	 * Daily approval-request counts from two weeks ago, labelled without the year part.
	 */
	private String getLast2WeeksApprovedJobsModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -2);

		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Long> entry : getChartService().getDailyApprovedCountOfJobs(cal, getAppliedFilter())) {
			labels.add(entry.getKey().substring(entry.getKey().indexOf("-") + 1));
			values.add(entry.getValue());
		}

		return ChartJsBuilder.line("Jobs that Requested Approval by Day", labels, values, false);
	}

	public List<Map.Entry<String, String>> getApprovedJobsDrillDownList() {
		return approvedJobsDrillDownList;
	}

	// Approved/Rejected Jobs Chart (Pie) ----------------------------------------------

	public String getAllTimeApprovedRejectedModel() {
		if (allTimeApprovedRejectedModel == null) {
			// Zero placeholder pie for approved against rejected.
			allTimeApprovedRejectedModel = getApprovedRejectedPieModel(0, 0);
			PrimeFaces.current().executeScript("updateAllTimeApprovedRejectedChart();");
		}

		return allTimeApprovedRejectedModel;
	}

	public void updateAllTimeApprovedRejectedChart(ActionEvent event) {
		// A null Calendar is passed in place of a start date for this all-time pie.
		allTimeApprovedRejectedModel = getApprovedRejectedPieModel((Calendar) null);
	}

	private String getApprovedRejectedPieModel(Calendar cal) {
		return getApprovedRejectedPieModel(getChartService().getCountOfApprovedJobs(cal, getAppliedFilter()),
				getChartService().getCountOfRejectedJobs(cal, getAppliedFilter()));
	}

	/**
	 * The slice order Approved then Rejected matches the two comma-separated colours.
	 */
	private String getApprovedRejectedPieModel(long approvedJobs, long rejectedJobs) {
		return ChartJsBuilder.pie("", Arrays.asList("Approved", "Rejected"), Arrays.asList(approvedJobs, rejectedJobs),
				"66cc66,cc6666", "n", true);
	}

	// Approved/Rejected Jobs Chart (Pie) Drill Down -----------------------------------

	public void showApprovedRejectedJobs2DrillDownDialog(ActionEvent event) {
		// Four pies for fixed periods, each making two service queries.
		if (approvedRejectedJobs2DrillDownList == null) {
			approvedRejectedJobs2DrillDownList = new ArrayList<>();

			Calendar cal = null;

			// Last Day
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			approvedRejectedJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", getApprovedRejectedPieModel(cal)));

			// Last Week
			cal = Calendar.getInstance();
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			approvedRejectedJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", getApprovedRejectedPieModel(cal)));

			// Last Month
			cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			approvedRejectedJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last Month", getApprovedRejectedPieModel(cal)));

			// Last Year
			cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			approvedRejectedJobs2DrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", getApprovedRejectedPieModel(cal)));
		}
	}

	public List<Map.Entry<String, String>> getApprovedRejectedJobs2DrillDownList() {
		return approvedRejectedJobs2DrillDownList;
	}

	// Monthly Project Jobs Count Chart ------------------------------------------------

	public String getMonthlyProjectJobsCountModel() {
		// Same 14-month placeholder window as the monthly approved chart, starting six months
		// back.
		if (monthlyProjectJobsCountModel == null) {
			ArrayList<Map.Entry<String, Long>> entries = new ArrayList<>();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -6);
			for (int i = 0; i < 14; i++) {
				entries.add(new AbstractMap.SimpleEntry<>(sdf.format(cal.getTime()), (long) 0));
				cal.add(Calendar.MONTH, 1);
			}

			monthlyProjectJobsCountModel = getMonthlyProjectJobsCountModel(entries, false);
			PrimeFaces.current().executeScript("updateMonthlyProjectJobsCountChart();");
		}

		return monthlyProjectJobsCountModel;
	}

	/**
	 * Real monthly counts are queried from six months back.
	 */
	public void updateMonthlyProjectJobsCountChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -6);
		monthlyProjectJobsCountModel = getMonthlyProjectJobsCountModel(cal, true);
	}

	private String getMonthlyProjectJobsCountModel(Calendar cal, boolean animate) {
		return getMonthlyProjectJobsCountModel(getChartService().getMonthlyCountOfProjectJobs(cal, getAppliedFilter()), animate);
	}

	private String getMonthlyProjectJobsCountModel(List<Map.Entry<String, Long>> entries, boolean animate) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Long> entry : entries) {
			labels.add(entry.getKey().substring(entry.getKey().indexOf("-") + 1));
			values.add(entry.getValue());
		}

		return ChartJsBuilder.line("Jobs by Month", labels, values, animate);
	}

	// Monthly Project Jobs Average Time Chart -----------------------------------------

	public String getMonthlyProjectJobsAverageTimeModel() {
		// Same 14-month placeholder window, with zero averages as Double values.
		if (monthlyProjectJobsAverageTimeModel == null) {
			ArrayList<Map.Entry<String, Double>> entries = new ArrayList<>();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -6);
			for (int i = 0; i < 14; i++) {
				entries.add(new AbstractMap.SimpleEntry<>(sdf.format(cal.getTime()), 0.0));
				cal.add(Calendar.MONTH, 1);
			}

			monthlyProjectJobsAverageTimeModel = getMonthlyProjectJobsAverageTimeModel(entries, false);
			PrimeFaces.current().executeScript("updateMonthlyProjectJobsAverageTimeChart();");
		}

		return monthlyProjectJobsAverageTimeModel;
	}

	/**
	 * Monthly average completion times are queried from six months back.
	 */
	public void updateMonthlyProjectJobsAverageTimeChart(ActionEvent event) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -6);
		monthlyProjectJobsAverageTimeModel = getMonthlyProjectJobsAverageTimeModel(cal, true);
	}

	private String getMonthlyProjectJobsAverageTimeModel(Calendar cal, boolean animate) {
		return getMonthlyProjectJobsAverageTimeModel(getChartService().getMonthlyAverageTimeOfCompletedProjectJobs(cal, getAppliedFilter()), animate);
	}

	/**
	 * Averages pass to the chart unscaled, in whatever unit the service returns.
	 */
	private String getMonthlyProjectJobsAverageTimeModel(List<Map.Entry<String, Double>> entries, boolean animate) {
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Double> entry : entries) {
			labels.add(entry.getKey().substring(entry.getKey().indexOf("-") + 1));
			values.add(entry.getValue());
		}

		return ChartJsBuilder.line("Average Time by Month", labels, values, animate);
	}

	// Monthly Project Jobs Average Time Chart Drill Down ------------------------------

	public void showProjectJobsAverageTimeDrillDownDialog(ActionEvent event) {
		// Last Year reuses the monthly average builder with a one-year start; the rest come from
		// hourly and daily average queries.
		if (projectJobsAverageTimeDrillDownList == null) {
			projectJobsAverageTimeDrillDownList = new ArrayList<>();

			// Last Day
			projectJobsAverageTimeDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Day", getLastDayProjectJobsAverageTimeModel()));

			// Last Week
			projectJobsAverageTimeDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Week", getLastWeekProjectJobsAverageTimeModel()));

			// Last 2 Weeks
			projectJobsAverageTimeDrillDownList.add(new AbstractMap.SimpleEntry<>("Last 2 Weeks", getLast2WeeksProjectJobsAverageTimeModel()));

			// Last Year
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			projectJobsAverageTimeDrillDownList.add(new AbstractMap.SimpleEntry<>("Last Year", getMonthlyProjectJobsAverageTimeModel(cal, false)));
		}
	}

	/**
	 * Pairs consecutive hourly averages into two-hour points, ignoring non-positive hours in the
	 * divisor.
	 */
	private String getLastDayProjectJobsAverageTimeModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		Map.Entry<String, Double> lastEntry = null;
		for (Map.Entry<String, Double> entry : getChartService().getHourlyAverageTimeOfCompletedProjectJobs(cal, getAppliedFilter())) {
			if (lastEntry == null) {
				lastEntry = entry;
			} else {
				Double value = lastEntry.getValue() + entry.getValue();
				// Dividing by 2 only when both hours are positive: 120 and 180 give 150, while 120
				// and 0 give 120 instead of 60.
				int counter = (lastEntry.getValue() > 0 && entry.getValue() > 0) ? 2 : 1;

				labels.add(lastEntry.getKey().substring(lastEntry.getKey().lastIndexOf("-") + 1) + "-"
						+ entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1));

				values.add(value / counter);

				lastEntry = null;
			}
		}

		return ChartJsBuilder.line("Average Time by Hour", labels, values, false);
	}

	/**
	 * Averages hourly averages per day half, counting only hours with a positive value.
	 */
	private String getLastWeekProjectJobsAverageTimeModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -1);

		// TreeMap orders keys as text, so labels come out sorted, with AM before PM for the same
		// day part.
		Map<String, Map.Entry<Integer, Double>> avgEntryMap = new TreeMap<>();
		for (Map.Entry<String, Double> entry : getChartService().getHourlyAverageTimeOfCompletedProjectJobs(cal, getAppliedFilter())) {
			// Group by AM/PM
			int hourIndex = entry.getKey().lastIndexOf("-") + 1;
			int dayIndex = entry.getKey().substring(0, hourIndex - 1).lastIndexOf("-") + 1;
			int hour = Integer.parseInt(entry.getKey().substring(hourIndex));
			String key = entry.getKey().substring(dayIndex, hourIndex) + (hour >= 12 ? "PM" : "AM");

			Map.Entry<Integer, Double> avgEntry = avgEntryMap.get(key);
			// The first hour seen for a key seeds the pair (count, sum); a non-positive value
			// seeds count 0 so it does not weigh in the average.
			if (avgEntry == null) {
				if (entry.getValue() > 0) {
					avgEntryMap.put(key, new AbstractMap.SimpleEntry<>(1, entry.getValue()));
				} else {
					avgEntryMap.put(key, new AbstractMap.SimpleEntry<>(0, entry.getValue()));
				}
			} else {
				// Later non-positive hours are skipped entirely; positive ones add one to the
				// count and their value to the sum.
				if (entry.getValue() > 0) {
					avgEntryMap.put(key, new AbstractMap.SimpleEntry<>(avgEntry.getKey() + 1, avgEntry.getValue() + entry.getValue()));
				}
			}
		}

		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Map.Entry<Integer, Double>> avgEntry : avgEntryMap.entrySet()) {
			labels.add(avgEntry.getKey());
			// AM hours valued 0, 60 and 120 end as count 2 and sum 180, giving 90; a key with
			// count 0 shows 0.
			if (avgEntry.getValue().getKey() > 0) {
				values.add(avgEntry.getValue().getValue() / avgEntry.getValue().getKey());
			} else {
				values.add(0);
			}
		}

		return ChartJsBuilder.line("Average Time by AM/PM", labels, values, false);
	}

	/**
	 * Daily averages from two weeks ago, labelled without the year part.
	 */
	private String getLast2WeeksProjectJobsAverageTimeModel() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -2);

		List<String> labels = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (Map.Entry<String, Double> entry : getChartService().getDailyAverageTimeOfCompletedProjectJobs(cal, getAppliedFilter())) {
			labels.add(entry.getKey().substring(entry.getKey().indexOf("-") + 1));
			values.add(entry.getValue());
		}

		return ChartJsBuilder.line("Average Time by Day", labels, values, false);
	}

	public ChartFilter getAppliedFilter() {
		return appliedFilter;
	}

	public void setAppliedFilter(ChartFilter appliedFilter) {
		this.appliedFilter = appliedFilter;
	}

	public List<Map.Entry<String, String>> getProjectJobsAverageTimeDrillDownList() {
		return projectJobsAverageTimeDrillDownList;
	}

	public List<String> getSelectedProjectGroupNames() {
		return selectedProjectGroupNames;
	}

	public void setSelectedProjectGroupNames(List<String> selectedProjectGroupNames) {
		this.selectedProjectGroupNames = selectedProjectGroupNames;
	}

	/**
	 * Loaded once from the security service; a null or empty result leaves an empty list, which
	 * makes init drop every saved group name.
	 */
	public List<ProjectGroup> getProjectGroups() {
		if (projectGroups == null) {
			projectGroups = new ArrayList<>();

			Collection<ProjectGroup> loadedProjectGroups = getSecurityService().findAllProjectGroups(true);
			if (CollectionUtils.isNotEmpty(loadedProjectGroups)) {
				projectGroups.addAll(loadedProjectGroups);
			}
		}

		return projectGroups;
	}

	public List<String> getSelectedEnvTypeNames() {
		return selectedEnvTypeNames;
	}

	public void setSelectedEnvTypeNames(List<String> selectedEnvTypeNames) {
		this.selectedEnvTypeNames = selectedEnvTypeNames;
	}

	/**
	 * Names only, in the order the security service returns them; init prunes saved environment
	 * names against this list.
	 */
	public List<String> getEnvTypeNames() {
		if (envTypeNames == null) {
			envTypeNames = new ArrayList<>();

			Collection<EnvType> envTypes = getSecurityService().findAllEnvTypes(true);
			if (CollectionUtils.isNotEmpty(envTypes)) {
				for (EnvType envType : envTypes) {
					envTypeNames.add(envType.getName());
				}
			}
		}

		return envTypeNames;
	}

	/**
	 * The filter stores the selection list instances themselves, then every cache is cleared so
	 * the next render rebuilds placeholders and queues fresh loads under the new filter.
	 */
	public void onApplyFiltersButton(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onApplyFiltersButton");
		}

		getAppliedFilter().setProjectGroupNames(getSelectedProjectGroupNames());
		getAppliedFilter().setEnvTypeNames(getSelectedEnvTypeNames());

		resetCharts();

		// Saved after the reset so a later view's init can restore it.
		FacesUtils.putObjectOnSession(DASHBOARD_FILTER, getAppliedFilter());
	}

	/**
	 * Clears both selections and the filter, sharing one new empty env-type list between them,
	 * then drops the session copy so a later view starts unfiltered.
	 */
	public void onClearFiltersButton(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onClearFiltersButton");
		}

		setSelectedProjectGroupNames(new ArrayList<>());
		setSelectedEnvTypeNames(new ArrayList<>());

		getAppliedFilter().setProjectGroupNames(new ArrayList<>());
		getAppliedFilter().setEnvTypeNames(getSelectedEnvTypeNames());

		resetCharts();

		FacesUtils.removeObjectFromSession(DASHBOARD_FILTER);
	}

	/**
	 * Nulls every cached chart model and drill-down list; selectedTabIndex, the filter and the
	 * loaded groups and env types are kept. A new chart field must be added here or it keeps data
	 * from the old filter.
	 */
	private void resetCharts() {
		this.projectJobsPercentageModel = null;
		this.projectJobsAverageTimeModel = null;
		this.projectJobsDrillDownList = null;
		this.top10UsersActivityModel = null;
		this.activityDrillDownList = null;
		this.deployerOfTheWeek = null;
		this.allTimeJobsPercentageModel = null;
		this.jobsByStatusDrillDownList = null;
		this.top10ProjectJobsModel = null;
		this.bottom10ProjectJobsModel = null;
		this.projectActivityDrillDownList = null;
		this.dailyProjectJobsCountModel = null;
		this.projectJobs2DrillDownList = null;
		this.approvedRejectedJobsModel = null;
		this.approvedRejectedJobsDrillDownList = null;
		this.monthlyApprovedJobsModel = null;
		this.approvedJobsDrillDownList = null;
		this.allTimeApprovedRejectedModel = null;
		this.approvedRejectedJobs2DrillDownList = null;
		this.monthlyProjectJobsCountModel = null;
		this.monthlyProjectJobsAverageTimeModel = null;
		this.projectJobsAverageTimeDrillDownList = null;
	}

	/**
	 * Builds a table, rows, columns and charts tree from what ChartsPrintingHelper reads from the
	 * event, storing it in the session only when every chart is built.
	 */
	public void onPrintChart(ActionEvent event) {
		try {
			// Removing the old entry first means a failure below leaves no table in the session
			// rather than the previous one.
			getSessionMap().remove("Data4ChartsPrintingBean");

			ChartNodeItem table = new ChartNodeItem();
			table.setTitle(ChartsPrintingHelper.getTitle(event));

			for (int i = 0; i < ChartsPrintingHelper.getTableRows(event); i++) {
				ChartNodeItem row = new ChartNodeItem();
				row.setTitle(ChartsPrintingHelper.getTitle(event, i));

				for (int j = 0; j < ChartsPrintingHelper.getTableCols(event); j++) {
					ChartNodeItem col = new ChartNodeItem();
					col.setTitle(ChartsPrintingHelper.getTitle(event, i, j));

					for (int k = 0; k < ChartsPrintingHelper.getTableCharts(event); k++) {
						String type = ChartsPrintingHelper.getType(event, i, j, k);

						// A blank type marks an empty chart slot in that cell and is skipped; the
						// column is still added.
						if (StringUtils.isNotBlank(type)) {
							ChartTO chart = new ChartTO();
							chart.setType(type);
							chart.setModel(ChartsPrintingHelper.getModel(event, i, j, k));
							chart.setWidth(ChartsPrintingHelper.getWidth(event, i, j, k));
							chart.setHeight(ChartsPrintingHelper.getHeight(event, i, j, k));
							// A throw from validate or any helper call abandons the whole table
							// and lands in the catch.
							chart.validate();

							col.getItems().add(chart);
						}
					}

					row.getItems().add(col);
				}

				table.getItems().add(row);
			}

			getSessionMap().put("Data4ChartsPrintingBean", table);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Print Chart", e);
			// Messages are saved so they can be restored, as the constructor does with
			// restoreFacesMessages.
			FacesUtils.saveFacesMessages();
		}
	}
}
