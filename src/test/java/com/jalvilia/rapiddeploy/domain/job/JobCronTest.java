package com.jalvilia.rapiddeploy.domain.job;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class JobCronTest {

	private static Date at(int month, int day, int hour) {
		return Date.from(LocalDateTime.of(2024, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant());
	}

	@Test
	public void storedScheduleRepeatsOnTheChosenDaysEveryOtherWeekUntilItsEnd() {
		JobCron cron = new JobCron();
		cron.setStartsOnDate(at(1, 1, 10));
		cron.setRepeatType(5);
		cron.setRepeatRecurrence(2);
		cron.setRepeatsOn(new ArrayList<>(Arrays.asList("MON", "THU")));
		cron.setEndsOnDate(at(1, 31, 0));
		JobRequest job = new JobRequest();
		job.setScheduledDate(cron.getStartsOnDate());
		job.setCronValue(cron.getCronValue());
		job.setCronEndDate(cron.getEndsOnDate());

		List<JobCronEvent> events = new JobCron(job).getEvents(at(1, 1, 0), at(2, 29, 0), 120, 12);

		List<Date> starts = new ArrayList<>();
		for (JobCronEvent event : events) {
			starts.add(event.getStartDate());
		}
		assertEquals(Arrays.asList(at(1, 1, 10), at(1, 4, 10), at(1, 15, 10), at(1, 18, 10), at(1, 29, 10)), starts);
		assertEquals(12 * 60000L, events.get(0).getEndDate().getTime() - events.get(0).getStartDate().getTime());
	}
}
