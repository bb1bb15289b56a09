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

/**
 * <p>The asysOperSchedPeriod class contains fields for a blocked period of a schedule task
 */
public class asysOperSchedPeriod extends asysApiBase {
	private asysParmBase m_data=null;
	private asysWebMsg wMsg=null;
	private String startdate;
	private String starttime;
	private String enddate;
	private String endtime;
	private String datetimeformat;
	private String timeformat;
	private String dateformat;

	/**
	 * The constructor is used to create a new asysOperSchedPeriod object
	 * @param c an asysConnectBase object
	 * @param saveOrg a boolean variable indicate whether a copy of the original XML string is to be saved
	 * @param wMsg source of localized messages, may be null
	 * @param datetimeformat date and time format pattern
	 * @param dateformat date format pattern
	 * @param timeformat time format pattern
	 */
	public asysOperSchedPeriod(asysConnectBase c,boolean saveOrg,asysWebMsg wMsg,String datetimeformat,String dateformat,String timeformat) {
		setConnect(c);
		m_saveOrg=saveOrg;
		this.wMsg=wMsg;
		this.datetimeformat=datetimeformat;
		this.dateformat=dateformat;
		this.timeformat=timeformat;
		// The format fields must be assigned before this call, because init builds its formatters
		// from dateformat and timeformat.
		init();
	}

	/**
	 * The getEndDate method.
	 * @return the end date as a string in the configured date format<br>
	 */
	public String getEndDate() {
		return enddate;
	}

	/**
	 * The getEndTime method.
	 */
	public String getEndTime() {
		return endtime;
	}

	public String getStartDate() {
		return startdate;
	}

	public String getStartTime() {
		return starttime;
	}

	/**
	 * The init method initializes the start and end fields to the current date and time
	 *
	 */
	public void init() {
		// One instant feeds all four fields, so a fresh object has start equal to end and passes
		// validate.
		GregorianCalendar now=new GregorianCalendar();
		SimpleDateFormat formatterdate=new SimpleDateFormat(dateformat);
		SimpleDateFormat formattertime=new SimpleDateFormat(timeformat);
		starttime=formattertime.format(now.getTime());
		endtime=formattertime.format(now.getTime());
		startdate=formatterdate.format(now.getTime());
		enddate=formatterdate.format(now.getTime());
	}
	/**
	 * The setEndDate method
	 * @param date a string indicate the period end date
	 */
	public void setEndDate(String date) {
		enddate=date;
	}
	public void setEndTime(String time) {
		endtime=time;
	}

	public void setStartDate(String date) {
		startdate=date;
	}

	public void setStartTime(String time) {
		starttime=time;
	}

	/**
	 * The validate method validates the period. The start and end dates and times must be valid
	 * and the end must not be before the start
	 * @return Returns 1 if the input fails the test; otherwise returns 0.
	 */
	public int validate() {
		String error="OK";
		Date item=null;
		SimpleDateFormat formattertime=new SimpleDateFormat(timeformat);
		SimpleDateFormat formatterdate=new SimpleDateFormat(dateformat);
		GregorianCalendar startd=new GregorianCalendar();
		GregorianCalendar endd=new GregorianCalendar();
		GregorianCalendar startt=new GregorianCalendar();
		GregorianCalendar endt=new GregorianCalendar();
		// Non-lenient parsing rejects out-of-range values, such as a month of 13, instead of
		// rolling them into a later date.
		formatterdate.setLenient(false);
		formattertime.setLenient(false);
		try {
			// Fields are checked in the order From Date, From Time, To Date, To Time, and the
			// first one that fails to parse sets the error.
			item=formatterdate.parse(getStartDate());
			startd.setTime(item);
		} catch (ParseException pe) {
			error=webMsg("scheduler.blockedt","Invalid 'From Date' for a blocked period for a schedule task");
			setLastError(error);
			return 1;
		}
		try {
			item=formattertime.parse(getStartTime());
			startt.setTime(item);
		} catch (ParseException pe) {
			error=webMsg("scheduler.blockedt","Invalid 'From Time' for a blocked period for a schedule task");
			setLastError(error);
			return 1;
		}
		try {
			item=formatterdate.parse(getEndDate());
			endd.setTime(item);
		} catch (ParseException pe) {
			error=webMsg("scheduler.blockedt","Invalid 'To Date' for a blocked period for a schedule task");
			setLastError(error);
			return 1;
		}
		try {
			item=formattertime.parse(getEndTime());
			endt.setTime(item);
		} catch (ParseException pe) {
			error=webMsg("scheduler.blockedt","Invalid 'To Time' for a blocked period for a schedule task");
			setLastError(error);
			return 1;
		}
		// An end date equal to the start date is allowed, so a period can fall within a single
		// day.
		if (endd.before(startd)) {
			error=webMsg("scheduler.blockedt","The 'To Date' can not be before the 'From Date'");
			setLastError(error);
			return 1;
		}	
		// A date parsed without a time falls at midnight, so this is true only for the same
		// calendar day. Times are compared only in that case, since a time parsed alone carries
		// the same base date on both sides.
		if (startd.equals(endd)) {
			// Equal start and end times pass, so a zero-length period validates.
			if (endt.before(startt)){
				error=webMsg("scheduler.blockedt","The 'To Time' can not be before the 'From Time'");
				setLastError(error);
				return 1;
			}
		}
		if (!error.equalsIgnoreCase("OK")) {
			setLastError(error);
			return 1;
		}
		return 0;
	}

	/**
	 * The xmitResponse method receive the response from the API server
	 * If the operation is successful, the data of the response is stored in the member
	 * variable m_data and, if requested, the original data is copied to the variable m_xmlData.
	 * Otherwise, the error message and reasons in the response header are stored as the last error.
	 * 
	 * @param t the asysTransact object contains the response header and data from the API server
	 * @see asysTransact
	 * @return returns return code in the response header
	 */
	@Override
	public int xmitResponse(asysTransact t) {
		// On a nonzero return code, m_data and m_xmlData keep their previous values.
		if (t.m_rCode!=0)
			setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		else {
			m_data=t.m_data;
			// The raw response is kept only when the constructor asked for it.
			if (m_saveOrg)
				m_xmlData=t.m_orgData; 
		}
		return t.m_rCode;
	}

	/** The webMsg method gets a localized message for the given page if a message source is set.
	 * Otherwise, the given default message is returned
	 *
	 * @param webPage Web page that has the message
	 * @param msg default message
	 * @return the localized message if a message source is set; otherwise, the default message
	 */
	private String webMsg(String webPage,String msg) {
		// Without a message source, the English default text is used as is.
		if (wMsg!=null) {
			return wMsg.getMsg(webPage,msg);
		} else
				return msg;
	}
}
