package com.jalvilia.rapiddeploy.service.report;

import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public interface ChartService {

	Double getPercentageOfSuccessProjectJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Double>> getSuccessProjectJobTimes(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getTop10UsersActivity(Calendar calendar);

	String getDeployerNameOfTheWeek(ChartFilter filter);

	List<Map.Entry<String, Long>> getCountOfFinishedJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getTop10ProjectActivity(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getBottom10ProjectActivity(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getHourlyCountOfProjectJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getDailyCountOfProjectJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getMonthlyCountOfProjectJobs(Calendar calendar, ChartFilter filter);

	long getCountOfApprovedJobs(Calendar calendar, ChartFilter filter);

	long getCountOfRejectedJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getHourlyApprovedCountOfJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getDailyApprovedCountOfJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Long>> getMonthlyApprovedCountOfJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Double>> getHourlyAverageTimeOfCompletedProjectJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Double>> getDailyAverageTimeOfCompletedProjectJobs(Calendar calendar, ChartFilter filter);

	List<Map.Entry<String, Double>> getMonthlyAverageTimeOfCompletedProjectJobs(Calendar calendar, ChartFilter filter);
}
