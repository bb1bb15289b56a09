package com.melrelix.agents.scheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/*************************************************************************
* The schedule of a task, parsed from its schedule string (as the operator
* classes build it, apis.oper.asysOperSchedTime.toInternal):
*   10 2002-03-02 at 23:59:59                                   run once
*   21 every N day(s) at T starting on D [ending on E]
*   22 every N day(s) every U hour(s)|minute(s) from T1 to T2 starting on D [ending on E]
*   31|32 every N week(s) on ( Sun Mon ... ) <time part> starting on D [ending on E]
*   41|42 day M of every N month(s) <time part> starting on D [ending on E]
*   51|52 the 1st|2nd|3rd|4th|Last Dow of every N month(s) <time part> starting on D [ending on E]
*   60 Triggering Task ID id [Triggering Code n]                after another task
* get() gives the due time: the fixed time of type 10, else the first time
* after this object was built; null when no time is left (and for type 60).
*************************************************************************/
public class asysTimeSched
{
    /**
     * The order must stay Sunday first, because day() returns index + 1 and that equals the
     * Calendar.DAY_OF_WEEK value (SUNDAY = 1 to SATURDAY = 7).
     */
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private int type = 0;
    private GregorianCalendar next = null;
    private String triggeringTaskID = "";
    private int triggeringCode = -1;

    // recurring schedules
    private int every = 1;
    private boolean[] weekDays = new boolean[7];
    private int dayOfMonth = 1;
    private int weekOfMonth = 1;
    private int dayOfWeek = Calendar.SUNDAY;
    /**
     * These are in ascending order, because they are built upward from the "from" time. findNext
     * relies on this to return the earliest time after now.
     */
    private int[] times = null;          // seconds of the day
    private GregorianCalendar startDate = null;
    private GregorianCalendar endDate = null;

    public asysTimeSched(String schedule)
        throws asysTimeSchedException
    {
        if (schedule == null){
            throw new asysTimeSchedException("No schedule");
        }
        StringTokenizer st = new StringTokenizer(schedule);
        try{
            type = Integer.parseInt(st.nextToken());
            switch (type){
                case 10:
                    String d10 = st.nextToken();
                    skip(st, "at");
                    next = new GregorianCalendar();
                    // This time is not compared with now, so get() can return a time that is
                    // already past.
                    next.setTime(parse("yyyy-MM-dd HH:mm:ss", d10 + " " + st.nextToken()));
                    break;
                case 21:
                case 22:
                    skip(st, "every");
                    every = number(st.nextToken());
                    skip(st, "day(s)");
                    break;
                case 31:
                case 32:
                    skip(st, "every");
                    every = number(st.nextToken());
                    skip(st, "week(s)");
                    skip(st, "on");
                    skip(st, "(");
                    boolean any = false;
                    // Days are read up to ")". A repeated day is simply set again. A missing ")"
                    // runs out of tokens, which is reported as "Bad schedule".
                    for (String d = st.nextToken(); !d.equals(")"); d = st.nextToken()){
                        weekDays[day(d) - 1] = true;
                        any = true;
                    }
                    if (!any){
                        throw new asysTimeSchedException("No day of the week in schedule: " + schedule);
                    }
                    break;
                case 41:
                case 42:
                    skip(st, "day");
                    dayOfMonth = number(st.nextToken());
                    skip(st, "of");
                    skip(st, "every");
                    every = number(st.nextToken());
                    skip(st, "month(s)");
                    if (dayOfMonth > 31){
                        throw new asysTimeSchedException("Bad day of the month in schedule: " + schedule);
                    }
                    break;
                case 51:
                case 52:
                    skip(st, "the");
                    String w = st.nextToken();
                    if (w.equalsIgnoreCase("1st")) weekOfMonth = 1;
                    else if (w.equalsIgnoreCase("2nd")) weekOfMonth = 2;
                    else if (w.equalsIgnoreCase("3rd")) weekOfMonth = 3;
                    else if (w.equalsIgnoreCase("4th")) weekOfMonth = 4;
                    else if (w.equalsIgnoreCase("Last")) weekOfMonth = 5;
                    else throw new asysTimeSchedException("Bad week of the month in schedule: " + schedule);
                    dayOfWeek = day(st.nextToken());
                    skip(st, "of");
                    skip(st, "every");
                    every = number(st.nextToken());
                    skip(st, "month(s)");
                    break;
                case 60:
                    skip(st, "Triggering");
                    skip(st, "Task");
                    skip(st, "ID");
                    while (st.hasMoreTokens()){
                        String s = st.nextToken();
                        if (s.equalsIgnoreCase("Triggering")){
                            skip(st, "Code");
                            triggeringCode = Integer.parseInt(st.nextToken());
                            break;
                        }
                        // A task ID may span several tokens. It takes every token up to
                        // "Triggering", joined with single spaces.
                        triggeringTaskID = (triggeringTaskID.length() > 0 ? triggeringTaskID + " " + s : s);
                    }
                    if (triggeringTaskID.length() == 0){
                        throw new asysTimeSchedException("No triggering task in schedule: " + schedule);
                    }
                    break;
                default:
                    throw new asysTimeSchedException("Unknown schedule type: " + schedule);
            }

            if (type != 10 && type != 60){
                // the time part: at T, or every U hour(s)|minute(s) from T1 to T2
                if (type % 10 == 1){
                    skip(st, "at");
                    times = new int[] {seconds(st.nextToken())};
                }
                else {
                    skip(st, "every");
                    int unit = number(st.nextToken());
                    String u = st.nextToken();
                    if (unit < 1){
                        throw new asysTimeSchedException("Bad interval in schedule: " + schedule);
                    }
                    // Any unit word other than "hour(s)" is taken as minutes.
                    unit *= (u.equalsIgnoreCase("hour(s)") ? 3600 : 60);
                    skip(st, "from");
                    int from = seconds(st.nextToken());
                    skip(st, "to");
                    int to = seconds(st.nextToken());
                    Vector v = new Vector();
                    // For example, every 2 hours from 08:00:00 to 12:30:00 gives 08:00, 10:00 and
                    // 12:00. If from is after to, the array is empty and no time is ever found.
                    for (int s = from; s <= to; s += unit){
                        v.add(new Integer(s));
                    }
                    times = new int[v.size()];
                    for (int i = 0; i < times.length; i++){
                        times[i] = ((Integer)v.get(i)).intValue();
                    }
                }
                skip(st, "starting");
                skip(st, "on");
                startDate = date(st.nextToken());
                // The ending date is optional. Without it the schedule has no end.
                if (st.hasMoreTokens()){
                    skip(st, "ending");
                    skip(st, "on");
                    endDate = date(st.nextToken());
                }
                // This is computed once. It does not advance later, so get() keeps returning the
                // same time.
                next = findNext(new GregorianCalendar());
            }
        }
        catch (asysTimeSchedException e){
            // Exceptions already thrown by this class are rethrown as they are, so their specific
            // messages are kept. Only other failures become "Bad schedule".
            throw e;
        }
        catch (Exception e){
            throw new asysTimeSchedException("Bad schedule: " + schedule);
        }
    }

    /*****************
    * The due time, or null.
    *****************/
    public GregorianCalendar get()
    {
        return next;
    }

    /*****************
    * 10 = run once, 2x daily, 3x weekly, 4x/5x monthly, 60 = after another task.
    *****************/
    public int getType()
    {
        return type;
    }

    public String getTriggeringTaskID()
    {
        return triggeringTaskID;
    }

    /*****************
    * The code the triggering task must end with; -1 = any.
    *****************/
    public int getTriggeringCode()
    {
        return triggeringCode;
    }

    /*****************
    * The due time as "yyyy-MM-dd at HH:mm:ss" ("" when there is none).
    *****************/
    public String toString()
    {
        if (next == null){
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss").format(next.getTime());
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Methods.
    ////////////////////////////////////////////////////////////////////////

    /*****************
    * The first run time after now, within the start and end dates.
    *****************/
    private GregorianCalendar findNext(GregorianCalendar now)
    {
        GregorianCalendar day = (GregorianCalendar)startDate.clone();
        GregorianCalendar today = date(now);
        // The scan starts at whichever is later, the start date or today. This means the day
        // counts in isRunDay are never negative.
        if (day.before(today)){
            day = today;
        }
        // a recurring schedule comes round within every * 31 weeks at the latest
        for (int n = 0; n < every * 31 * 7 + 366; n++){
            // The end date is inclusive. A day equal to it is still checked.
            if (endDate != null && day.after(endDate)){
                return null;
            }
            if (isRunDay(day)){
                for (int i = 0; i < times.length; i++){
                    GregorianCalendar c = (GregorianCalendar)day.clone();
                    c.set(Calendar.HOUR_OF_DAY, times[i] / 3600);
                    c.set(Calendar.MINUTE, times[i] / 60 % 60);
                    c.set(Calendar.SECOND, times[i] % 60);
                    // The first time on a run day that is strictly after now wins. Times already
                    // passed today are skipped, and the scan moves to a later day.
                    if (c.after(now)){
                        return c;
                    }
                }
            }
            day.add(Calendar.DATE, 1);
        }
        return null;
    }

    private boolean isRunDay(GregorianCalendar day)
    {
        switch (type / 10){
            case 2:
                // For example, every = 3 from a Monday start runs on Monday, Thursday, Sunday, and
                // so on.
                return (daysBetween(startDate, day) % every) == 0;
            case 3:
                if (!weekDays[day.get(Calendar.DAY_OF_WEEK) - 1]){
                    return false;
                }
                // weeks counted from the Sunday of the start date's week
                GregorianCalendar w0 = (GregorianCalendar)startDate.clone();
                // This moves back to the Sunday of the start week. A Wednesday (4) moves back by 3
                // days.
                w0.add(Calendar.DATE, 1 - w0.get(Calendar.DAY_OF_WEEK));
                return ((daysBetween(w0, day) / 7) % every) == 0;
            case 4:
            case 5:
                // Only calendar months are counted, and the day is ignored. For example, every = 3
                // from January runs in January, April, July and October.
                int months = (day.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) * 12
                           + day.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
                if ((months % every) != 0){
                    return false;
                }
                int dom = day.get(Calendar.DAY_OF_MONTH);
                int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (type / 10 == 4){
                    // a day past the month's end runs on its last day
                    return dom == Math.min(dayOfMonth, last);
                }
                if (day.get(Calendar.DAY_OF_WEEK) != dayOfWeek){
                    return false;
                }
                if (weekOfMonth == 5){
                    // This is the last such weekday, because a week later falls outside the month.
                    // In a 30-day month a Friday on the 24th matches, since 31 > 30.
                    return dom + 7 > last;
                }
                // Days 1 to 7 are week 1 and days 8 to 14 are week 2. For example, the 15th is in
                // week 3.
                return (dom - 1) / 7 + 1 == weekOfMonth;
        }
        return false;
    }

    private static long daysBetween(GregorianCalendar from, GregorianCalendar to)
    {
        // whole days between two midnights, safe over daylight saving changes
        return Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
    }

    private static GregorianCalendar date(GregorianCalendar c)
    {
        // This keeps only the date, at midnight in the default time zone.
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static GregorianCalendar date(String s)
        throws asysTimeSchedException
    {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(parse("yyyy-MM-dd", s));
        return date(c);
    }

    private static int seconds(String s)
        throws asysTimeSchedException
    {
        StringTokenizer st = new StringTokenizer(s, ":");
        // Exactly three colon-separated parts are needed. If there are fewer, the tokenizer runs
        // out, which is reported as "Bad schedule". Parts after the third are ignored.
        int h = number(st.nextToken()), m = number(st.nextToken()), sec = number(st.nextToken());
        if (h > 23 || m > 59 || sec > 59){
            throw new asysTimeSchedException("Bad time: " + s);
        }
        return h * 3600 + m * 60 + sec;
    }

    private static int number(String s)
        throws asysTimeSchedException
    {
        int n = Integer.parseInt(s);
        if (n < 0){
            throw new asysTimeSchedException("Bad number: " + s);
        }
        return n;
    }

    private static int day(String s)
        throws asysTimeSchedException
    {
        for (int i = 0; i < DAYS.length; i++){
            if (DAYS[i].equalsIgnoreCase(s)){
                return i + 1;
            }
        }
        throw new asysTimeSchedException("Bad day of the week: " + s);
    }

    private static Date parse(String format, String s)
        throws asysTimeSchedException
    {
        SimpleDateFormat f = new SimpleDateFormat(format);
        // Non-lenient parsing rejects dates like 2002-02-30, instead of rolling them over into
        // March.
        f.setLenient(false);
        try{
            return f.parse(s);
        }
        catch (ParseException e){
            throw new asysTimeSchedException("Bad date: " + s);
        }
    }

    /*****************
    * Reads the next token, which must be the given word.
    *****************/
    private static void skip(StringTokenizer st, String word)
        throws asysTimeSchedException
    {
        String s = st.nextToken();
        if (!s.equalsIgnoreCase(word)){
            throw new asysTimeSchedException("Expected '" + word + "' but found '" + s + "'");
        }
    }
}
