package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * The schedule of a job or blackout: a start, how it repeats, and when the repeating ends. The
 * repeat types are 0 none, 1 daily, 2 every weekday, 3 Monday, Wednesday and Friday, 4 Tuesday and
 * Thursday, 5 weekly on the chosen days, 6 monthly (by day of month, or by weekday with
 * repeatByWeek), 7 yearly; the recurrence repeats every that many days, weeks, months or years.
 * The cron value holds "type recurrence repeatByWeek [days]", for example "5 2 false MON,THU";
 * a schedule that does not repeat has none.
 */
public class JobCron implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final int NONE = 0;
	private static final int DAILY = 1;
	private static final int WEEKDAYS = 2;
	private static final int MON_WED_FRI = 3;
	private static final int TUE_THU = 4;
	private static final int WEEKLY = 5;
	private static final int MONTHLY = 6;
	private static final int YEARLY = 7;

	private Date startsOnDate;
	private Date endsOnDate;
	private int repeatType = NONE;
	private int repeatRecurrence = 1;
	private List<String> repeatsOn = new ArrayList<>();
	private boolean repeatByWeek;
	/** How long each occurrence lasts; 0 when the schedule starts a job rather than a period. */
	private long durationMillis;

	public JobCron() {
	}

	public JobCron(JobRequest jobRequest) {
		this.startsOnDate = jobRequest.getScheduledDate();
		this.endsOnDate = jobRequest.getCronEndDate();
		parse(jobRequest.getCronValue());
	}

	public JobCron(BlackoutEntry entry) {
		this.startsOnDate = entry.getStartDate();
		this.endsOnDate = entry.getCronEndDate();
		this.durationMillis = entry.getEndDate().getTime() - entry.getStartDate().getTime();
		parse(entry.getCronValue());
	}

	private void parse(String cronValue) {
		String[] fields = StringUtils.split(cronValue);
		if (fields == null || fields.length < 3) {
			return;
		}
		repeatType = Integer.parseInt(fields[0]);
		repeatRecurrence = Integer.parseInt(fields[1]);
		repeatByWeek = Boolean.parseBoolean(fields[2]);
		if (fields.length > 3) {
			for (String day : StringUtils.split(fields[3], ',')) {
				repeatsOn.add(day);
			}
		}
	}

	public String getCronValue() {
		if (repeatType == NONE) {
			return null;
		}
		String value = repeatType + " " + repeatRecurrence + " " + repeatByWeek;
		return repeatsOn.isEmpty() ? value : value + " " + StringUtils.join(repeatsOn, ',');
	}

	/**
	 * The occurrences that overlap the range, at most maxEvents of them. An occurrence lasts as long
	 * as the blackout period the schedule was made from, or eventMinutes for a job.
	 */
	public List<JobCronEvent> getEvents(Date from, Date to, int maxEvents, int eventMinutes) {
		List<JobCronEvent> events = new ArrayList<>();
		if (startsOnDate == null) {
			return events;
		}
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime start = LocalDateTime.ofInstant(startsOnDate.toInstant(), zone);
		long length = durationMillis > 0 ? durationMillis : eventMinutes * DateUtils.MILLIS_PER_MINUTE;
		LocalDate first = start.toLocalDate();
		LocalDate day = LocalDateTime.ofInstant(from.toInstant(), zone).toLocalDate().minusDays(length / DateUtils.MILLIS_PER_DAY + 1);
		if (day.isBefore(first)) {
			day = first;
		}
		LocalDate last = LocalDateTime.ofInstant(to.toInstant(), zone).toLocalDate();
		for (; !day.isAfter(last) && events.size() < maxEvents; day = day.plusDays(1)) {
			if (occursOn(day, first)) {
				Date eventStart = Date.from(day.atTime(start.toLocalTime()).atZone(zone).toInstant());
				Date eventEnd = new Date(eventStart.getTime() + length);
				if (endsOnDate != null && eventStart.after(endsOnDate)) {
					break;
				}
				if (!eventStart.after(to) && eventEnd.after(from)) {
					events.add(new JobCronEvent(eventStart, eventEnd));
				}
			}
		}
		return events;
	}

	private boolean occursOn(LocalDate day, LocalDate first) {
		DayOfWeek dayOfWeek = day.getDayOfWeek();
		switch (repeatType) {
		case DAILY:
			return ChronoUnit.DAYS.between(first, day) % repeatRecurrence == 0;
		case WEEKDAYS:
			return dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY;
		case MON_WED_FRI:
			return dayOfWeek == DayOfWeek.MONDAY || dayOfWeek == DayOfWeek.WEDNESDAY || dayOfWeek == DayOfWeek.FRIDAY;
		case TUE_THU:
			return dayOfWeek == DayOfWeek.TUESDAY || dayOfWeek == DayOfWeek.THURSDAY;
		case WEEKLY:
			long weeks = ChronoUnit.WEEKS.between(first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
					day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
			List<String> days = repeatsOn.isEmpty() ? List.of(dayCode(first.getDayOfWeek())) : repeatsOn;
			return weeks % repeatRecurrence == 0 && days.contains(dayCode(dayOfWeek));
		case MONTHLY:
			if (ChronoUnit.MONTHS.between(YearMonth.from(first), YearMonth.from(day)) % repeatRecurrence != 0) {
				return false;
			}
			if (repeatByWeek) {
				return dayOfWeek == first.getDayOfWeek() && (day.getDayOfMonth() - 1) / 7 == (first.getDayOfMonth() - 1) / 7;
			}
			return day.getDayOfMonth() == first.getDayOfMonth();
		case YEARLY:
			return ChronoUnit.YEARS.between(YearMonth.from(first), YearMonth.from(day)) % repeatRecurrence == 0
					&& day.getMonth() == first.getMonth() && day.getDayOfMonth() == first.getDayOfMonth();
		default:
			return day.equals(first);
		}
	}

	/** The three-letter code of a day, as in repeatsOn: "MON", "TUE", ... */
	private static String dayCode(DayOfWeek dayOfWeek) {
		return dayOfWeek.name().substring(0, 3);
	}

	public Date getStartsOnDate() {
		return startsOnDate;
	}

	public void setStartsOnDate(Date startsOnDate) {
		this.startsOnDate = startsOnDate;
	}

	public Date getEndsOnDate() {
		return endsOnDate;
	}

	public void setEndsOnDate(Date endsOnDate) {
		this.endsOnDate = endsOnDate;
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
}
