package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>asysOperSchedTime</code> class contains the information about the Service Time.<br>
 * This class allows you to retrieve the all of the time information about a 
 * Service Object.
 */

public class asysOperSchedTime extends asysApiBase {
	private asysParmBase m_data = null;
	
	private asysWebMsg wMsg = null;

	private String type;

	private String occurs = "1";
	private String dailyFrq = "1";
	private String monthlyoccurs = "1";

	private String schedString;

	private String date;

	private String startdate;
	private String enddate;

	private String starttime = "12:00:00 AM";
	private String endtime = "11:59:59 PM";

	private String time;

	private String frqtime;

	private String everyDaily = "1";
	private String everyWeekly = "1";
	private String everyMonthly1 = "1";
	private String everyMonthly2 = "1";

	private String everyunit = "1";

	private String dayofmonth = "1";
	private String wkofmonth = "1";
	private String dayofweek = "Sun";

	private String hourmin = "1";
	private String durationend = "0";

	private Vector days = new Vector();

	private String triggeringCode = "";
	private String triggeringTaskID = "";

	private String datetimeformat;
	private String timeformat;
	private String dateformat;
		
	public asysOperSchedTime(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg, 
		String datetimeformat, String dateformat, String timeformat) {
		setConnect(c);
		this.m_saveOrg = saveOrg;
		this.wMsg = wMsg;
		this.datetimeformat = datetimeformat;
		this.dateformat = dateformat;
		this.timeformat = timeformat;
		// The formats must be set before init(), because init() formats the defaults with them.
		init();
	}

	/**
	 * The method add a day of the week.
	 * 
	 * @param day contain a three character day of the week 
	 *                        Sun, Mon, Tue, Wed, Thu, Fri, and Sat
	 */
	public void addDayOfWeek(String day) {
		// The check ignores case, so "mon" is not added when "Mon" is already present.
		if (isInDayOfWeekList(day) == false) {
			days.add(day);
		}
	}

	/**
	 * The method clears the list of days of the week.
	 */
	public void clearDayOfWeek() {
		days.clear();
	}

	/**
	 * The method retrieves the every recurring daily frequency.
	 * 
	 * @return frequency string 1 = occurs once a day and 2 = occurs recurring
	 */
	public String getDailyFrequency() {
		return dailyFrq;
	}

	/**
	 * The method retrieves the daily 'Occurs Once At' time string.
	 * 
	 * @return the time string
	 */
	public String getDailyTime() {
		return frqtime;
	}

	/**
	 * The method retrieve the date string.
	 * 
	 * @return the date string.
	 */
	public String getDate() {
		return date;
	}

	/**
	 * The method returns the day of the month when the service 
	 * should run for the every recurring monthly basis.
	 * 
	 * @return day of the month 1 to 31
	 */
	public String getDayOfMonth() {
		return dayofmonth;
	}

	/**
	 * The method returns the day of the week when the service 
	 * should run for the every recurring monthly basis.
	 * 
	 * @return day of the week contains a three character day of the week 
	 *                        Sun, Mon, Tue, Wed, Thu, Fri, and Sat
	 */
	public String getDayOfWeek() {
		return dayofweek;
	}

	/**
	 * The method returns the duration ending.
	 * 
	 * @return ending string 0 = no end date and 1 = end date
	 */
	public String getDurationEnd() {
		return durationend;
	}

	/**
	 * The method retrieve the end date string.
	 * 
	 * @return the date string.
	 */
	public String getEndDate() {
		return enddate;
	}

	/**
	 * The method retrieve the daily recurring end time.
	 * 
	 * @return the time string
	 */
	public String getEndTime() {
		return endtime;
	}

	/**
	 * The method retrieve the recurring every daily value.
	 * 
	 * @return the every value between 1 to 366
	 */
	public String getEveryDaily() {
		return everyDaily;
	}

	/**
	 * The method retrieve the recurring every first monthly value.
	 * 
	 * @return the every value between 1 to 99
	 */
	public String getEveryMonthly1() {
		return everyMonthly1;
	}

	/**
	 * The method retrieve the recurring every second monthly value.
	 * 
	 * @return the every value between 1 to 99
	 */
	public String getEveryMonthly2() {
		return everyMonthly2;
	}

	/**
	 * The method retrieve the recurring daily every units value.
	 * 
	 * @return the every value between 5 to 1440 (minutes) or 1 to 24 (hours)
	 */
	public String getEveryUnit() {
		return everyunit;
	}

	/**
	 * The method retrieve the recurring every weekly value.
	 * 
	 * @return the every value between 1 to 52
	 */
	public String getEveryWeekly() {
		return everyWeekly;
	}

	/**
	 * The method retrieve the hour/minute string.
	 * 
	 * @return the hour/minute string hour = 1 and minute = 2
	 */
	public String getHourMin() {
		return hourmin;
	}

	/**
	 * The method get the monthly occurs string.
	 * 
	 * @return the occurs 1 = every N months and 2 = the (week of month) (day of week) of every N months 
	 */
	public String getMonthlyOccurs() {
		return monthlyoccurs;
	}

	/**
	 * The method get the occurs string.
	 * 
	 * @return the occurs 1 = daily, 2 = weekly and 3 = monthly 
	 */
	public String getOccurs() {
		return occurs;
	}

	/**
	 * The method retrieve the start date string.
	 * 
	 * @return the date string.
	 */
	public String getStartDate() {
		return startdate;
	}

	/**
	 * The method retrieve the daily recurring start time.
	 * 
	 * @return the time string
	 */
	public String getStartTime() {
		return starttime;
	}

	/**
	 * The method retrieve the time.
	 * 
	 * @return the time string.
	 */
	public String getTime() {
		return time;
	}

	/**
	 * The method retrieve the Triggering Code.
	 * 
	 * @return the string of the Triggering Code.
	 */
	public String getTriggeringCode() {
		return triggeringCode;
	}

	/**
	 * The method retrieve the Triggering Task ID.
	 * 
	 * @return the string of the Triggering Task ID.
	 */
	public String getTriggeringTaskID() {
		return triggeringTaskID;
	}

	/**
	 * The method get the schedule type string.
	 * 
	 * @return the type 1 = after another task finished, 2 = one time, and 3 = recurring
	 */
	public String getType() {
		return type;
	}

	/**
	 * The method returns the week of the month when the service 
	 * should run for the every recurring monthly basis.
	 * 
	 * @return week of the month 1 to 5 with 5 = last week
	 */
	public String getWeekOfMonth() {
		return wkofmonth;
	}

	/**
	 * The method initializes the information.
	 */
	public void init() {

		// The hour, minute and second give midnight and 23:59:59 as the default window; only the
		// time part is formatted, so the calendar date does not matter. Month 1 is February
		// because GregorianCalendar months are zero-based.
		GregorianCalendar startnow = new GregorianCalendar(2001, 1, 1, 0, 0, 0);
		GregorianCalendar endnow = new GregorianCalendar(2001, 1, 1, 23, 59, 59);
		GregorianCalendar now = new GregorianCalendar();
		SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
		SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
		type = "2";
		setStartTime(formattertime.format(startnow.getTime()));
		setEndTime(formattertime.format(endnow.getTime()));
		setTime(formattertime.format(now.getTime()));
		setDate(formatterdate.format(now.getTime()));
		setStartDate(formatterdate.format(now.getTime()));
		setEndDate(formatterdate.format(now.getTime()));
		setDailyTime(formattertime.format(now.getTime()));
		
		// init() does not clear days first, so calling it again (for example from parse on an
		// unknown code) appends another "Mon", and the list can hold duplicates.
		days.add(new String("Mon")); // Default the Monday ONLY
	}

	/**
	 * The method validate the day of the week at within the list.
	 * 
	 * @param day value of day the three character day are Sun, Mon, Tue, Wed, Thu, Fri, and Sat.
	 * 
	 * @return true if day exist else false
	 */
	public boolean isInDayOfWeekList(String day) {
		for (int i = 0; i < days.size(); i++) {
			String s = (String) days.get(i);
			if (s.equalsIgnoreCase(day)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The method param the schedule time from the input string.
	 * 
	 * @param schedString contains the schedule information
	 */
	public void set(String schedString) {
		this.schedString = schedString;
		parse();
	}

	/**
	 * The method sets the every recurring daily frequency.
	 * 
	 * @param type frequency value 1 = occurs once a day and 2 = occurs recurring
	 */
	public void setDailyFrequency(String type) {
		dailyFrq = type;
	}

	/**
	 * The method sets the daily recurring time.
	 * 
	 * @param time the time string
	 */
	public void setDailyTime(String time) {
		frqtime = time;
	}

	/**
	 * The method sets the schedule date.
	 * 
	 * @param date is the input date
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * The method sets the day of the month when the service 
	 * should run for the every recurring monthly basis.
	 * 
	 * @param day input day of the month 1 to 31
	 */
	public void setDayOfMonth(String day) {
		dayofmonth = day;
	}

	/**
	 * The method sets the day of the week when the service 
	 * should run for the every recurring monthly basis.
	 * 
	 * @param day input day of the week contains a three character day of the week 
	 *                        Sun, Mon, Tue, Wed, Thu, Fri, and Sat
	 */
	public void setDayOfWeek(String day) {
		dayofweek = day;
	}

	/**
	 * The method sets the duration ending.
	 * 
	 * @param value the ending value 0 = no end date and 1 = end date
	 */
	public void setDurationEnd(String value) {
		durationend = value;
	}

	/**
	 * The method sets the recurring every daily.
	 * 
	 * @param every is the every string
	 */
	public void setEveryDaily(String every) {
		everyDaily = every;
	}

	/**
	 * The method sets the recurring every first monthly.
	 * 
	 * @param every is the every string
	 */
	public void setEveryMonthly1(String every) {
		everyMonthly1 = every;
	}

	/**
	 * The method sets the recurring every second monthly.
	 * 
	 * @param every is the every string
	 */
	public void setEveryMonthly2(String every) {
		everyMonthly2 = every;
	}

	/**
	 * The method sets the recurring every daily units.
	 * 
	 * @param every is the every unit string
	 */
	public void setEveryUnit(String every) {
		everyunit = every;
	}

	/**
	 * The method sets the recurring every weekly.
	 * 
	 * @param every is the every string
	 */
	public void setEveryWeekly(String every) {
		everyWeekly = every;
	}

	/**
	 * The method sets the end date.
	 * 
	 * @param date is the input date
	 */
	public void setEndDate(String date) {
		enddate = date;
	}

	/**
	 * The method sets the daily recurring end time.
	 * 
	 * @param time is the time
	 */
	public void setEndTime(String time) {
		endtime = time;
	}

	/**
	 * The method sets the hour/minute.
	 * 
	 * @param unit is the hour/minute unit string
	 */
	public void setHourMin(String unit) {
		hourmin = unit;
	}

	/**
	 * The method sets the schedule monthly occurrence.
	 * 
	 * @param occurs occurrence values are
	 * 1 = every N months and 2 = the (week of month) (day of week) of every N months
	 */
	public void setMonthlyOccurs(String occurs) {
		monthlyoccurs = occurs;
	}

	/**
	 * The method sets the schedule occurrence.
	 * 
	 * @param occurs occurrence values are 1 = every day, 2 = every week, etc.
	 */
	public void setOccurs(String occurs) {
		this.occurs = occurs;
	}

	/**
	 * The method sets the start date.
	 * 
	 * @param date is the input date
	 */
	public void setStartDate(String date) {
		startdate = date;
	}

	/**
	 * The method sets the daily recurring start time.
	 * 
	 * @param time is the time
	 */
	public void setStartTime(String time) {
		starttime = time;
	}

	/**
	 * The method sets the time.
	 * 
	 * @param time is the input time
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * The method sets the Triggering Code.
	 * 
	 * @param code is the Triggering Code.
	 */
	public void setTriggeringCode(String code) {
		triggeringCode = code;
	}

	/**
	 * The method sets the Triggering Task ID.
	 * 
	 * @param taskid is the Triggering Task ID.
	 */
	public void setTriggeringTaskID(String taskid) {
		triggeringTaskID = taskid;
	}

	/**
	 * The method sets the schedule type.
	 * 
	 * @param type schedule types are 1 = after another task finished, 2 = one time, and 3 = recurring.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 *  The method sets the week of the month when the service 
	 * should run for the every second recurring monthly basis.
	 * 
	 * @param week input week of the month 1 to 5 with 5 = last week
	 */
	public void setWeekOfMonth(String week) {
		wkofmonth = week;
	}
	
	/**
	 * The method converts the schedule to the internal format string.
	 * 
	 * @return the internal format string.
	 */
	public String toInternal() {
		StringBuffer sched = new StringBuffer();
		Date item = null;
		SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
		SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
		SimpleDateFormat iformattertime = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat iformatterdate = new SimpleDateFormat("yyyy-MM-dd");
		if (type.equals("1")) {
			sched.append("60 Triggering Task ID ").append(triggeringTaskID);
			if (triggeringCode != null && triggeringCode.length() > 0) {
				sched.append(" Triggering Code ").append(triggeringCode);
			}
		} else if (type.equals("2")) {
			String idate = "Invalid Date";
			String itime = "Invalid Time";
			try {
				item = formatterdate.parse(getDate());
				idate = iformatterdate.format(item);
			} catch (ParseException pe) {
			}
			try {
				item = formattertime.parse(getTime());
				itime = iformattertime.format(item);
			} catch (ParseException pe) {
			}
			sched.append("10 ").append(idate).append(" at ").append(itime);
		} else if (type.equals("3")) {
			// The leading number encodes the pattern: the tens digit is occurs (2 daily, 3 weekly,
			// 4 and 5 monthly by day or by weekday), and the units digit is dailyFrq (1 once, 2
			// recurring). parse() depends on these exact codes and words.
			if (occurs.equals("1") && dailyFrq.equals("1")) {
				sched.append("21 every ").append(everyDaily).append(" day(s)");
			} else if (occurs.equals("1") && dailyFrq.equals("2")) {
				sched.append("22 every ").append(everyDaily).append(" day(s)");
			} else if (occurs.equals("2")) {
				if (dailyFrq.equals("1")) {
					sched.append("31 every ").append(everyWeekly).append(" week(s) on (");
				} else {
					sched.append("32 every ").append(everyWeekly).append(" week(s) on (");
				}
				for (int i = 0; i < days.size(); i++) {
					String day = (String) days.get(i);
					sched.append(" " + day);
				}
				sched.append(" )");
			} else if (occurs.equals("3") && monthlyoccurs.equals("1") && dailyFrq.equals("1")) {
				sched.append("41 day ")
					.append(dayofmonth)
					.append(" of every ")
					.append(everyMonthly1)
					.append(" month(s)");
			} else if (occurs.equals("3") && monthlyoccurs.equals("1") && dailyFrq.equals("2")) {
				sched.append("42 day ")
					.append(dayofmonth)
					.append(" of every ")
					.append(everyMonthly1)
					.append(" month(s)");
			} else if (occurs.equals("3") && monthlyoccurs.equals("2")) {
				if (dailyFrq.equals("1")) {
					sched.append("51 the ");
				} else {
					sched.append("52 the ");
				}
				// An empty or out-of-range week value writes no ordinal, and parse51 and parse52
				// would then read the day of week as the ordinal.
				if (wkofmonth.equalsIgnoreCase("1")) {
					sched.append(" 1st");
				} else if (wkofmonth.equalsIgnoreCase("2")) {
					sched.append(" 2nd");
				} else if (wkofmonth.equalsIgnoreCase("3")) {
					sched.append(" 3rd");
				} else if (wkofmonth.equalsIgnoreCase("4")) {
					sched.append(" 4th");
				} else if (wkofmonth.equalsIgnoreCase("5")) {
					sched.append(" Last");
				}
				sched.append(" " + dayofweek);
				sched.append(" of every ")
					.append(everyMonthly2)
					.append(" month(s)");
			}
			if (dailyFrq.equals("1")) {
				String itime = "Invalid Time";
				try {
					item = formattertime.parse(frqtime);
					itime = iformattertime.format(item);
				} catch (ParseException pe) {
				}
				sched.append(" at ").append(itime);
			} else if (dailyFrq.equals("2")) {
				String sitime = "Invalid Time";
				String eitime = "Invalid Time";
				try {
					item = formattertime.parse(starttime);
					sitime = iformattertime.format(item);
				} catch (ParseException pe) {
				}
				try {
					item = formattertime.parse(endtime);
					eitime = iformattertime.format(item);
				} catch (ParseException pe) {
				}
				sched.append(" every ").append(everyunit);
				if (hourmin.equalsIgnoreCase("1")) {
					sched.append(" hour(s) from ");
				} else {
					sched.append(" minute(s) from ");
				}
				sched.append(sitime).append(" to ").append(eitime);
			}
			String sidate = "Invalid Date";
			try {
				item = formatterdate.parse(startdate);
				sidate = iformatterdate.format(item);
			} catch (ParseException pe) {
			}
			sched.append(" starting on ").append(sidate);
			// Any value other than "0" writes an end date, while validate() checks the end date
			// only when the value is "1".
			if (durationend.equalsIgnoreCase("0") == false) {
				String eidate = "Invalid Date";
				try {
					item = formatterdate.parse(enddate);
					eidate = iformatterdate.format(item);
				} catch (ParseException pe) {
				}
				sched.append(" ending on ").append(eidate);
			}
		}
		return sched.toString();
	}

	/**
	 * The method returns the schedule as an user friendly string.
	 * 
	 * @return the schedule string.
	 */
	@Override
	public String toString() {
		StringBuffer sched = new StringBuffer();
		if (type.equals("1")) {
			sched.append("60 Triggering Task ID ").append(triggeringTaskID);
			if (triggeringCode != null && triggeringCode.length() > 0) {
				sched.append(" Triggering Code ").append(triggeringCode);
			}
		} else if (type.equals("2")) {
			sched.append("10 ").append(date).append(" at ").append(time);
		} else if (type.equals("3")) {
			if (occurs.equals("1") && dailyFrq.equals("1")) {
				sched.append("21 every ").append(everyDaily).append(" day(s)");
			} else if (occurs.equals("1") && dailyFrq.equals("2")) {
				sched.append("22 every ").append(everyDaily).append(" day(s)");
			} else if (occurs.equals("2")) {
				if (dailyFrq.equals("1")) {
					sched.append("31 every ").append(everyWeekly).append(" week(s) on (");
				} else {
					sched.append("32 every ").append(everyWeekly).append(" week(s) on (");
				}
				for (int i = 0; i < days.size(); i++) {
					String day = (String) days.get(i);
					sched.append(" " + day);
				}
				sched.append(" )");
			} else if (occurs.equals("3") && monthlyoccurs.equals("1") && dailyFrq.equals("1")) {
				sched.append("41 day ")
					.append(dayofmonth)
					.append(" of every ")
					.append(everyMonthly1)
					.append(" month(s)");
			} else if (occurs.equals("3") && monthlyoccurs.equals("1") && dailyFrq.equals("2")) {
				sched.append("42 day ")
					.append(dayofmonth)
					.append(" of every ")
					.append(everyMonthly1)
					.append(" month(s)");
			} else if (occurs.equals("3") && monthlyoccurs.equals("2")) {
				if (dailyFrq.equals("1")) {
					sched.append("51 the ");
				} else {
					sched.append("52 the ");
				}
				if (wkofmonth.equalsIgnoreCase("1")) {
					sched.append(" 1st");
				} else if (wkofmonth.equalsIgnoreCase("2")) {
					sched.append(" 2nd");
				} else if (wkofmonth.equalsIgnoreCase("3")) {
					sched.append(" 3rd");
				} else if (wkofmonth.equalsIgnoreCase("4")) {
					sched.append(" 4th");
				} else if (wkofmonth.equalsIgnoreCase("5")) {
					sched.append(" Last");
				}
				sched.append(" " + dayofweek);
				sched.append(" of every ")
					.append(everyMonthly2)
					.append(" month(s)");
			}
			if (dailyFrq.equals("1")) {
				sched.append(" at ").append(frqtime);
			} else if (dailyFrq.equals("2")) {
				sched.append(" every ").append(everyunit);
				if (hourmin.equalsIgnoreCase("1")) {
					sched.append(" hour(s) from ");
				} else {
					sched.append(" minute(s) from ");
				}
				sched.append(starttime).append(" to ").append(endtime);
			}
			sched.append(" starting on ").append(startdate);
			if (durationend.equalsIgnoreCase("0") == false) {
				sched.append(" ending on ").append(enddate);
			}
		}
		return sched.toString();
	}

	/**
	 * This method validates the schedule information
	 * 
	 * @return int transaction code. 0 no error, other values are errors.
	 */
	public int validate() {
		// Validate the information
		String error = "OK";
		if (type.equalsIgnoreCase("1")) {
			//60 Triggering Task ID 109 Triggering Code 3
			if (triggeringTaskID == null || triggeringTaskID.length() < 1) {
				error = webMsg("scheduler.time","Invalid 'Triggering Task Id' for after another task finished schedule");
			} else {
				if (triggeringCode != null && triggeringCode.length() > 0) {
					try {
						Integer.parseInt(triggeringCode);
					} catch (Exception e) {
						error = webMsg("scheduler.time","Invalid 'Triggering Code' for after another task finished schedule");
						this.setLastError(error);
						return 1;
					}
				}
			}
		} else if (type.equalsIgnoreCase("2")) {
			// 10 2002-03-02 at 23:59:59
			Date item = null;
			SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
			SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
			// Non-lenient parsing rejects values such as month 13 that the lenient parsing in
			// toInternal() would roll over.
			formatterdate.setLenient(false);
			formattertime.setLenient(false);
			try {
				item = formatterdate.parse(getDate());
			} catch (ParseException pe) {
				error = webMsg("scheduler.time","Invalid 'On Date' for one time schedule");
				this.setLastError(error);
				return 1;
			}
			try {
				item = formattertime.parse(getTime());
			} catch (ParseException pe) {
				error = webMsg("scheduler.time","Invalid 'At Time' for one time schedule");
				this.setLastError(error);
				return 1;
			}
		} else if (type.equalsIgnoreCase("3")) {
			// 21 every 11 day(s) at 23:59:59 starting on 2002-02-02
			// 22 every 1 day(s) every 2 hour(s) from 04:00:07 to 14:00:07 starting on 2002-02-02
			// 31 every 2 week(s) on ( Sun Mon Wed Fri ) at 04:00:07 starting on 2002-02-02
			// 32 every 2 week(s) on ( Sun Mon Wed Fri ) every 2 hour(s) from 05:00:07 to 14:00:07 starting on 2002-02-02
			// 41 day 3 of every 22 month(s) at 03:00:01 starting on 2002-02-02
			// 42 day 3 of every 22 month(s) every 3 hour(s) from 05:00:01 to 20:00:01 starting on 2002-02-02
			// 51 the 2nd Mon of every 2 month(s) at 03:00:04 starting on 2002-02-02
			// 52 the 2nd Tue of every 3 month(s) every 3 hour(s) from 04:00:14 to 21:00:14 starting on 2002-02-02
			Date item = null;
			SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
			if (occurs.equalsIgnoreCase("1")) {
				int every = 0;
				// every N day(s)
				try {
					every = Integer.parseInt(everyDaily);
				} catch (Exception e) {
					error = webMsg("scheduler.time","Invalid 'Every' on a daily recurring basis");
					this.setLastError(error);
					return 1;
				}
				// The range is 1 to 366 days; the message is kept but checking continues.
				if (every < 1 || every > 366) {
					error = webMsg("scheduler.time","Invalid 'Every' on a daily recurring basis value range is between 1 and 366 days");
				}
			} else if (occurs.equalsIgnoreCase("2")) {
				// every N week(s) on ( Sun Mon Wed Fri )
				int every = 0;
				try {
					every = Integer.parseInt(everyWeekly);
				} catch (Exception e) {
					error = webMsg("scheduler.time","Invalid 'Every' on a weekly recurring basis");
					this.setLastError(error);
					return 1;
				}
				if (every < 1 || every > 52) {
					error = webMsg("scheduler.time","Invalid 'Every' on a weekly recurring basis value range is between 1 and 52 weeks");
				}
				// An empty day list is an error even if the interval is valid; this message
				// overrides an earlier range message.
				if (days.isEmpty()) {
					error = webMsg("scheduler.time","On a weekly recurring basis, at least one day must be checked");
				}
			} else if (occurs.equalsIgnoreCase("3")) {
				if (monthlyoccurs.equalsIgnoreCase("1")) {
					// day 3 of every 22 month(s)
					int every = 0;
					int day = 0;
					try {
						day = Integer.parseInt(dayofmonth);
					} catch (Exception e) {
						error = webMsg("scheduler.time","Invalid 'Day' on a monthly recurring basis");
						this.setLastError(error);
						return 1;
					}
					// Day 31 is accepted for every month; the range is checked only against 1 to
					// 31.
					if (day < 1 || day > 31) {
						error = webMsg("scheduler.time","Invalid 'Day' on a monthly recurring basis value range is between 1 and 31");
					}
					try {
						every = Integer.parseInt(everyMonthly1);
					} catch (Exception e) {
						error = webMsg("scheduler.time","Invalid 'Every' on a monthly recurring basis");
						this.setLastError(error);
						return 1;
					}
					if (every < 1 || every > 99) {
						error = webMsg("scheduler.time","Invalid 'Every' on a monthly recurring basis value range is between 1 and 99 months");
					}
				} else if (monthlyoccurs.equalsIgnoreCase("2")) {
					// the 2nd Mon of every 2 month(s)
					// week must be 1 to 5 with 1 = 1st week ... 5 = last week
					// day of week can be " Sun Mon Tue Wed Thu Fri Sat"
					int every = 0;
					try {
						every = Integer.parseInt(everyMonthly2);
					} catch (Exception e) {
						error = webMsg("scheduler.time","Invalid 'Every' on a monthly recurring basis");
						this.setLastError(error);
						return 1;
					}
					if (every < 1 || every > 99) {
						error = webMsg("scheduler.time","Invalid 'Every' on a monthly recurring basis value range is between 1 and 99 months");
					}
				}
			}
			if (dailyFrq.equalsIgnoreCase("1")) {
				// at 3:00:01 AM
				SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
				formattertime.setLenient(false);
				try {
					item = formattertime.parse(getDailyTime());
				} catch (ParseException pe) {
					error = webMsg("scheduler.time","Invalid 'Occurs once at' in daily frequency");
					this.setLastError(error);
					return 1;
				}
			} else if (dailyFrq.equalsIgnoreCase("2")) {
				// every 3 hour(s) from 5:00:01 AM to 8:00:01 PM
				// every 180 minute(s) from 5:00:01 AM to 8:00:01 PM
				SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
				int unit = 0;
				if (hourmin.equalsIgnoreCase("1")) {
					// every hour(s)
					try {
						unit = Integer.parseInt(getEveryUnit());
					} catch (Exception e) {
						error = webMsg("scheduler.time","Invalid 'Occurs Every' in daily frequency");
						this.setLastError(error);
						return 1;
					}
					if (unit < 1 || unit > 24) {
						error = webMsg("scheduler.time","Invalid 'Occurs Every' in daily frequency value range is between 1 and 24 hours");
					}
				} else if (hourmin.equalsIgnoreCase("2")) {
					// every minute(s)
					try {
						unit = Integer.parseInt(getEveryUnit());
					} catch (Exception e) {
						error = webMsg("scheduler.time","Invalid 'Occurs Every' in daily frequency");
						this.setLastError(error);
						return 1;
					}
					// The range is 5 to 1440 minutes, while hours are 1 to 24. A hourmin value
					// other than "1" or "2" skips the unit check.
					if (unit < 5 || unit > 1440) {
						error = webMsg("scheduler.time","Invalid 'Occurs Every' in daily frequency value range is between 5 and 1440 minutes");
					}
				}
				// The start and end times are checked only for format; the end time is not
				// compared to the start time.
				formattertime.setLenient(false);
				try {
					item = formattertime.parse(getStartTime());
				} catch (ParseException pe) {
					error = webMsg("scheduler.time","Invalid 'Starting at' in daily frequency");
					this.setLastError(error);
					return 1;
				}
				try {
					item = formattertime.parse(getEndTime());
				} catch (ParseException pe) {
					error = webMsg("scheduler.time","Invalid 'Ending at' in daily frequency");
					this.setLastError(error);
					return 1;
				}
			}
			// starting on <start date> ending on <end date>
			formatterdate.setLenient(false);
			// The time of day is taken from the parsed date only, so the comparison is by calendar
			// date; an end date equal to the start date is allowed.
			GregorianCalendar startDate = new GregorianCalendar();
			GregorianCalendar endDate = new GregorianCalendar();
			try {
				item = formatterdate.parse(getStartDate());
				startDate.setTime(item);
			} catch (ParseException pe) {
				error = webMsg("scheduler.time","Invalid 'Start Date' in Duration");
				this.setLastError(error);
				return 1;
			}
			if (getDurationEnd().equalsIgnoreCase("1")) {
				try {
					item = formatterdate.parse(getEndDate());
					endDate.setTime(item);
				} catch (ParseException pe) {
					error = webMsg("scheduler.time","Invalid 'End Date' in Duration");
					this.setLastError(error);
					return 1;
				}
				if (endDate.before(startDate)) {
					error = webMsg("scheduler.time","In the Duration, the 'End Date' can not be before the 'Start Date'");
					this.setLastError(error);
					return 1;
				}
			}
		}
		if (error.equalsIgnoreCase("OK") == false) {
			this.setLastError(error);
			return 1;
		}
		return 0;
	}

	/**
	 * The method returns the status from the transaction response.
	 * 
	 * @param t the transaction response.
	 * 
	 * @return integer status of the response.
	 */
	@Override
	public int xmitResponse(asysTransact t) {
		// On success the response data replaces m_data, and the raw response is kept only when
		// saveOrg was set in the constructor.
		if (t.m_rCode != 0) {
			this.setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		} else {
			m_data = t.m_data;
			if (this.m_saveOrg) {
				this.m_xmlData = t.m_orgData;
			}
		}
		return t.m_rCode;
	}

	/**
	 * For internal use. The method parses the input schedule string.
	 */
	protected void parse() {
		StringTokenizer st = new StringTokenizer(schedString);
		if (st.hasMoreTokens()) {
			String typestr = st.nextToken();
			// A non-numeric first token throws NumberFormatException out of set(); an unknown
			// number falls to init() instead.
			int i = Integer.parseInt(typestr);
			switch (i) {
				case 10 :
					parse10(st);
					break;
				case 21 :
					parse21(st);
					break;
				case 22 :
					parse22(st);
					break;
				case 31 :
					parse31(st);
					break;
				case 32 :
					parse32(st);
					break;
				case 41 :
					parse41(st);
					break;
				case 42 :
					parse42(st);
					break;
				case 51 :
					parse51(st);
					break;
				case 52 :
					parse52(st);
					break;
				case 60 :
					parse60(st);
					break;
				default :
					// An unknown type code resets the schedule to the one-time defaults, including
					// re-adding "Mon" to the day list.
					init();
					break;
			}
		}
	}
	private void parse10(StringTokenizer st) {
		// 10 2002-03-02 at 23:59:59

		new GregorianCalendar();
		String datestr = "";
		// The literal 'at' must appear between date and time; the tokens are re-joined with single
		// spaces so the format sees "2002-03-02 at 23:59:59".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
		SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
		SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
		Date item = null;
		type = "2";
		while (st.hasMoreTokens()) {
			String str = st.nextToken();
			if (datestr.length() > 0) {
				datestr += " " + str;
			} else {
				datestr = str;
			}
		}
		try {
			item = formatter.parse(datestr);
		} catch (ParseException pe) {
			// A one-time string that does not match "yyyy-MM-dd at HH:mm:ss" resets everything to
			// defaults rather than keeping partial values.
			init();
			return;
		}
		setTime(formattertime.format(item));
		setDate(formatterdate.format(item));
	}
	private void parse21(StringTokenizer st) {
		// 21 every 2 day(s) at 23:59:59 starting on 2002-02-02 ending on 2002-03-02

		type = "3";
		occurs = "1";
		dailyFrq = "1";
		// The end date is reset to off for each parse; only a trailing "ending on" clause turns it
		// back on.
		durationend = "0";
		// To skip 'every'
		if (st.hasMoreTokens())
			st.nextToken();
		if (st.hasMoreTokens()) {
			// Get Everry # days
			everyDaily = st.nextToken();
		}
		// To skip 'day(s)'
		if (st.hasMoreTokens())
			st.nextToken();
		frqtime = parserTime(st);
		startdate = parserDate(st);
		// Any token left after the start date is read as the "ending on" clause and turns the end
		// date on.
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	private void parse22(StringTokenizer st) {
		// 22 every 1 day(s) every 2 hour(s) from 04:00:07 to 14:00:07 starting on 2002-02-02
		long[] values = null;
		type = "3";
		occurs = "1";
		dailyFrq = "2";
		durationend = "0";
		// To skip 'every'
		if (st.hasMoreTokens())
			st.nextToken();
		if (st.hasMoreTokens()) {
			// Get Everry # days
			everyDaily = st.nextToken();
		}
		// To skip 'day(s)'
		if (st.hasMoreTokens())
			st.nextToken();
		parserTimeRecurring(st);
		startdate = parserDate(st);
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	private void parse31(StringTokenizer st) {
		// 31 every 2 week(s) on ( Sun Mon Wed Fri ) at 04:00:07 starting on 2002-02-02
		// 31 every 2 week(s) on ( Tue Wed ) at 04:00:07 starting on 2002-02-02 ending on 2002-03-13
		
		String str = "";
		type = "3";
		occurs = "2"; //weekly
		dailyFrq = "1";
		durationend = "0";
		// To skip 'every'
		if (st.hasMoreTokens())
			str = st.nextToken();
		if (st.hasMoreTokens()) {
			// Get Everry # week(s)
			everyWeekly = st.nextToken();
		}
		// To skip 'week(s) on ('
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		days.clear();
		// Assumes the tokens "week(s)", "on" and "(" were just consumed; the loop reads day names
		// until ")" and throws NoSuchElementException if the string ends first. Day names are
		// added as written, with no check for duplicates or spelling.
		while (str.equalsIgnoreCase(")") == false) {
			str = st.nextToken();
			if (str.equalsIgnoreCase(")") == false) {
				days.add(str);
			}
		}
		// str = ')' already parsed
		frqtime = parserTime(st);
		startdate = parserDate(st);
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	private void parse32(StringTokenizer st) {
		// 32 every 2 week(s) on ( Sun Mon Wed Fri ) every 2 hour(s) from 05:00:07 to 14:00:07 starting on 2002-02-02
		String str = "";
		type = "3";
		occurs = "2"; //weekly
		dailyFrq = "2";
		durationend = "0";
		// To skip 'every'
		if (st.hasMoreTokens())
			str = st.nextToken();
		if (st.hasMoreTokens()) {
			// Get Everry # week(s)
			everyWeekly = st.nextToken();
		}
		// To skip 'week(s) on ('
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		days.clear();
		// Reads day names until ")"; a string with no closing ")" throws NoSuchElementException
		// from nextToken. Days are not de-duplicated here, unlike addDayOfWeek.
		while (str.equalsIgnoreCase(")") == false) {
			str = st.nextToken();
			if (str.equalsIgnoreCase(")") == false) {
				days.add(str);
			}
		}
		// str = ')' already processed
		parserTimeRecurring(st);
		startdate = parserDate(st);
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	private void parse41(StringTokenizer st) {
		// 41 day 3 of every 22 month(s) at 03:00:01 starting on 2002-02-02
		String str = "";
		type = "3";
		occurs = "3";
		monthlyoccurs = "1";
		dailyFrq = "1";
		durationend = "0";
		// To skip 'day'
		if (st.hasMoreTokens())
			str = st.nextToken();
		if (st.hasMoreTokens())
			dayofmonth = st.nextToken();
		// To skip 'of every'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			everyMonthly1 = st.nextToken();
		}
		// To skip 'month(s)'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		frqtime = parserTime(st);
		startdate = parserDate(st);
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	private void parse42(StringTokenizer st) {
		// 42 day 3 of every 22 month(s) every 3 hour(s) from 05:00:01 to 20:00:01 starting on 2002-02-02
		String str = "";
		type = "3";
		occurs = "3";
		monthlyoccurs = "1";
		dailyFrq = "2";
		durationend = "0";
		// To skip 'day'
		if (st.hasMoreTokens())
			str = st.nextToken();
		if (st.hasMoreTokens())
			dayofmonth = st.nextToken();
		// To skip 'of every'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			everyMonthly1 = st.nextToken();
		}
		// To skip 'month(s)'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		parserTimeRecurring(st);
		startdate = parserDate(st);
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	private void parse51(StringTokenizer st) {
		// 51 the 2nd Mon of every 2 month(s) at 03:59:59 starting on 2002-02-02
		String str = "";
		type = "3";
		occurs = "3";
		monthlyoccurs = "2";
		dailyFrq = "1";
		durationend = "0";
		// To skip 'the'
		if (st.hasMoreTokens())
			str = st.nextToken();
		if (st.hasMoreTokens()) {
			str = st.nextToken();
			if (str.equalsIgnoreCase("1st")) {
				wkofmonth = "1";
			} else if (str.equalsIgnoreCase("2nd")) {
				wkofmonth = "2";
			} else if (str.equalsIgnoreCase("3rd")) {
				wkofmonth = "3";
			} else if (str.equalsIgnoreCase("4th")) {
				wkofmonth = "4";
			} else if (str.equalsIgnoreCase("Last")) {
				wkofmonth = "5";
			} else {
				// An unrecognised ordinal falls back to the first week rather than failing.
				wkofmonth = "1";
			}
		}
		// Day of Week
		if (st.hasMoreTokens())
			dayofweek = st.nextToken();
		// To skip 'of every'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			everyMonthly2 = st.nextToken();
		}
		// To skip 'month(s)'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		frqtime = parserTime(st);
		startdate = parserDate(st);
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	private void parse52(StringTokenizer st) {
		// 52 the 2nd Tue of every 3 month(s) every 3 hour(s) from 04:00:14 to 21:00:14 starting on 2002-02-02
		String str = "";
		type = "3";
		occurs = "3";
		monthlyoccurs = "2";
		dailyFrq = "2";
		durationend = "0";
		// To skip 'the'
		if (st.hasMoreTokens())
			str = st.nextToken();
		if (st.hasMoreTokens()) {
			str = st.nextToken();
			if (str.equalsIgnoreCase("1st")) {
				wkofmonth = "1";
			} else if (str.equalsIgnoreCase("2nd")) {
				wkofmonth = "2";
			} else if (str.equalsIgnoreCase("3rd")) {
				wkofmonth = "3";
			} else if (str.equalsIgnoreCase("4th")) {
				wkofmonth = "4";
			} else if (str.equalsIgnoreCase("Last")) {
				wkofmonth = "5";
			} else {
				// An unrecognised ordinal falls back to the first week rather than failing.
				wkofmonth = "1";
			}
		}
		// Day of Week
		if (st.hasMoreTokens())
			dayofweek = st.nextToken();
		// To skip 'of every'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			everyMonthly2 = st.nextToken();
		}
		// To skip 'month(s)'
		if (st.hasMoreTokens()) {
			str = st.nextToken();
		}
		parserTimeRecurring(st);
		startdate = parserDate(st);
		if (st.hasMoreTokens()) {
			durationend = "1";
			enddate = parserDate(st);
		}
	}
	/**
	 * The task ID may have several words; it collects every token up to the word "Triggering",
	 * matched case-insensitively. The code then follows after "Code".
	 */
	private void parse60(StringTokenizer st) {
		//60 Triggering Task ID 109 Triggering Code 3
		triggeringTaskID = "";
		type = "1";
		if (st.hasMoreTokens()) // Triggering
			st.nextToken();
		if (st.hasMoreTokens()) // Task
			st.nextToken();
		if (st.hasMoreTokens()) // ID
			st.nextToken();
		while (st.hasMoreTokens()) {
			String str = st.nextToken();
			if (str.equalsIgnoreCase("triggering")) {
				break;
			} else {
				if (triggeringTaskID.length() > 0) {
					triggeringTaskID += " " + str;
				} else {
					triggeringTaskID = str;
				}

			}
		}
		if (st.hasMoreTokens()) { // Code 
			st.nextToken();
			if (st.hasMoreTokens()) {
				// 3
				triggeringCode = st.nextToken();
			}
		}
	}
	/**
	 * Consumes up to three tokens ("starting"/"ending", "on", date) and converts the internal
	 * yyyy-MM-dd date to the display date format. A missing or bad date yields "Invalid Date"
	 * instead of throwing, which validate() later rejects.
	 */
	private String parserDate(StringTokenizer st) {
		Date item = null;
		SimpleDateFormat formatterdate = new SimpleDateFormat(dateformat);
		SimpleDateFormat iformatterdate = new SimpleDateFormat("yyyy-MM-dd");
		String datestr = "";
		String idate = "Invalid Date";
		if (st.hasMoreTokens()) // 'starting' or 'ending'
			st.nextToken();
		if (st.hasMoreTokens()) // 'on'
			st.nextToken();
		if (st.hasMoreTokens()) { // date
			String str = st.nextToken();
			datestr = str;
			// Internally is yyyy-MM-dd
		}
		try {
			item = iformatterdate.parse(datestr);
			datestr = formatterdate.format(item);
		} catch (ParseException pe) {
			datestr = idate;
		}
		return datestr;
	}
	/**
	 * Consumes the keyword ("at", "from" or "to") and a HH:mm:ss time, then returns it in the
	 * display time format, for example "23:59:59" becomes "11:59:59 PM" under "hh:mm:ss a".
	 * Returns "Invalid Time" on a missing or unparsable value.
	 */
	private String parserTime(StringTokenizer st) {
		Date item = null;
		SimpleDateFormat formattertime = new SimpleDateFormat(timeformat);
		SimpleDateFormat iformattertime = new SimpleDateFormat("HH:mm:ss");
		String datestr = "";
		String itime = "Invalid Time";

		if (st.hasMoreTokens()) // 'at', 'from' or 'to'
			st.nextToken();
		if (st.hasMoreTokens()) { // time
			String str = st.nextToken();
			datestr = str;
			// Internally is HH:mm:ss
		}
		try {
			item = iformattertime.parse(datestr);
			datestr = formattertime.format(item);
		} catch (ParseException pe) {
			datestr = itime;
		}
		return datestr;
	}
	/**
	 * Reads "every N hour(s)|minute(s) from T1 to T2". Any unit word other than "hour(s)" is taken
	 * as minutes.
	 */
	private void parserTimeRecurring(StringTokenizer st) {
		// every 1 hour(s) from 04:00:07 to 14:00:07
		// To skip 'every'
		if (st.hasMoreTokens())
			st.nextToken();
		// Get Everry # units
		if (st.hasMoreTokens()) {
			everyunit = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			// hour(s)/minute(s)
			String str = st.nextToken();
			if (str.equalsIgnoreCase("hour(s)")) {
				hourmin = "1";
			} else {
				hourmin = "2";
			}
		}
		// StartTime
		starttime = parserTime(st);
		// EndTime
		endtime = parserTime(st);
	}
	/**
	 * Without a message source, the English text is returned unchanged.
	 */
	private String webMsg(String webPage, String msg) {
		if (wMsg != null) {
			return wMsg.getMsg(webPage, msg);
		} else {
			return msg;
		}
	}
}
