package com.jalvilia.rapiddeploy.utilities.date;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Conversions between Date, Calendar and LocalDateTime (in this machine's time zone), and between time
 * zones.
 */
public class DateHelper {

	public static Date toDate(LocalDateTime dateTime) {
		return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	public static LocalDateTime toLocalDateTime(Date date) {
		return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	public static LocalDateTime toLocalDateTime(Calendar calendar) {
		return calendar == null ? null : LocalDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId());
	}

	/** The wall-clock time in the zone to that is the same instant as dateTime in the zone from. */
	public static LocalDateTime convertDateTimeZone(LocalDateTime dateTime, TimeZone from, TimeZone to) {
		return dateTime == null ? null : dateTime.atZone(from.toZoneId()).withZoneSameInstant(to.toZoneId()).toLocalDateTime();
	}

	/** The date shifted by the difference between the wall clocks of the two zones. */
	public static Date convertDateTimeZone(Date date, TimeZone from, TimeZone to) {
		return date == null ? null : toDate(convertDateTimeZone(toLocalDateTime(date), from, to));
	}

	/**
	 * The zone of a browser from its JavaScript Date.getTimezoneOffset(): minutes behind UTC (e.g. -60
	 * for UTC+01:00).
	 */
	public static TimeZone getTimeZone(int offsetMinutes) {
		return TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(-offsetMinutes * 60));
	}
}
