package com.melrelix.agents.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The schedule strings the operator classes build (asysOperSchedTime.toInternal) and the due time
 * the scheduler takes from them: the first time after now, within the start and end dates.
 */
public class AgentsTimeSchedTest
{
	/**
	 * SimpleDateFormat is not thread-safe, so sharing one instance holds only while these tests
	 * run on one thread. It also keeps the default time zone from when the class loaded.
	 */
	private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Test
	public void dueTimesOfRecurringSchedules() throws Exception
	{
		GregorianCalendar today = new GregorianCalendar();
		// Next year, so every start date below lies ahead of today and the first run falls on or
		// after the start date.
		String y = Integer.toString(today.get(Calendar.YEAR) + 1);

		// starting in the future: the first run is on the start date (a day-of-week match for weekly)
		assertEquals(y + "-03-01 06:30:00", next("21 every 2 day(s) at 06:30:00 starting on " + y + "-03-01"));
		assertEquals(y + "-03-01 04:00:00", next("22 every 1 day(s) every 3 hour(s) from 04:00:00 to 10:00:00 starting on " + y + "-03-01"));
		// The expected date is found by walking forward from the start date to the first
		// Wednesday, not hard-coded, since weekdays shift from year to year.
		GregorianCalendar c = date(y + "-03-01 00:00:00");
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) c.add(Calendar.DATE, 1);
		assertEquals(F.format(c.getTime()).substring(0, 10) + " 08:00:00",
			next("31 every 1 week(s) on ( Wed Fri ) at 08:00:00 starting on " + y + "-03-01"));
		// day 31 of a 30-day month runs on its last day; "Last Mon" is the last Monday of the month
		assertEquals(y + "-04-30 01:00:00", next("41 day 31 of every 1 month(s) at 01:00:00 starting on " + y + "-04-01"));
		// Walks back from the 31st to the last Monday of May.
		c = date(y + "-05-31 00:00:00");
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE, -1);
		assertEquals(F.format(c.getTime()).substring(0, 10) + " 02:00:00",
			next("51 the Last Mon of every 1 month(s) at 02:00:00 starting on " + y + "-05-01"));
		// every 2 months from March: May is the next month with a run after an April start
		assertEquals(y + "-05-03 05:00:00", next("42 day 3 of every 2 month(s) every 1 hour(s) from 05:00:00 to 06:00:00 starting on " + y + "-03-04"));

		// started long ago, every day: the next run is after now, within a day
		long n = new asysTimeSched("21 every 1 day(s) at 00:00:01 starting on 2001-01-01").get().getTimeInMillis() - System.currentTimeMillis();
		// A daily run at 00:00:01 is at most 24 h away and must be strictly after now. The message
		// shows n on failure.
		assertTrue(n > 0 && n <= 86400000L, Long.toString(n));
		// ended: no due time at all
		assertNull(new asysTimeSched("21 every 1 day(s) at 00:00:01 starting on 2001-01-01 ending on 2001-02-01").get());
	}

	@Test
	public void dueTimeOnDaylightSavingDay() throws Exception
	{
		TimeZone tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		// The default zone is JVM-wide, so it is put back even when the assertion fails; otherwise
		// later tests would run in Berlin time.
		try
		{
			// the last Sunday of March, when clocks go forward at 02:00
			GregorianCalendar c = new GregorianCalendar(new GregorianCalendar().get(Calendar.YEAR) + 1, Calendar.MARCH, 31);
			while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) c.add(Calendar.DATE, -1);
			String d = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			GregorianCalendar due = new asysTimeSched("21 every 1 day(s) at 06:30:00 starting on " + d).get();
			// A new format and not F: F took the default zone when the class loaded, before it was
			// set to Berlin.
			assertEquals(d + " 06:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(due.getTime()));
		}
		finally
		{
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void onceChainedAndBadStrings() throws Exception
	{
		asysTimeSched s = new asysTimeSched("10 2030-01-02 at 03:04:05");
		assertEquals(10, s.getType());
		assertEquals("2030-01-02 at 03:04:05", s.toString());

		s = new asysTimeSched("60 Triggering Task ID Nightly Load Triggering Code 3");
		assertEquals(60, s.getType());
		assertEquals("Nightly Load", s.getTriggeringTaskID());
		assertEquals(3, s.getTriggeringCode());
		assertNull(s.get());
		assertEquals(-1, new asysTimeSched("60 Triggering Task ID T1").getTriggeringCode());

		String[] bad = {"", "99 every 1 day(s) at 01:00:00 starting on 2030-01-01", "10 2030-13-02 at 03:04:05",
			"21 every 1 day(s) at 25:00:00 starting on 2030-01-01", "21 every 0 day(s) at 01:00:00 starting on 2030-01-01",
			"31 every 1 week(s) on ( ) at 01:00:00 starting on 2030-01-01", "22 every 1 day(s) every 0 hour(s) from 01:00:00 to 02:00:00 starting on 2030-01-01",
			"51 the 5th Mon of every 1 month(s) at 01:00:00 starting on 2030-01-01", "60 Triggering Task ID"};
		for (int i = 0; i < bad.length; i++)
		{
			final String b = bad[i];
			// The lambda needs a final copy; i changes on each pass.
			assertThrows(asysTimeSchedException.class, () -> new asysTimeSched(b), b);
		}
	}

	private static String next(String sched) throws Exception
	{
		return F.format(new asysTimeSched(sched).get().getTime());
	}

	private static GregorianCalendar date(String s) throws Exception
	{
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(F.parse(s));
		return c;
	}
}
