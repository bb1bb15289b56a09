/*
 * Parses and evaluates a timeout condition written either as
 * waitdata("expr",time,unit,from,adjust,action) or as wait(time,unit,from,adjust). parse splits
 * the text into tokens in m_toks and chooses the form from the first word. The check methods then
 * fill the public m_dataExpr, m_time, m_unit, m_from, m_adjust and m_action fields. For waitdata,
 * the quoted expression is passed to an asysDataParser kept in m_parser. After parse, evaluate
 * runs that data expression against variable values, and calcCheckHint turns the timing fields
 * into a millisecond instant; both read only what parse stored.
 */
package com.melrelix.apis.process;

import com.melrelix.util.asysDataParser;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class asysAdmECondParser {

	/**
	 * Codes stored in m_unit by checkUnit for minutes, hours, days and weeks; calcCheckHint adds
	 * m_time in this unit.
	 */
	public static final int UNITS_MINS = 1;
	public static final int UNITS_HOURS = 2;
	public static final int UNITS_DAYS = 3;
	public static final int UNITS_WEEKS = 4;

	/**
	 * Codes stored in m_from by checkFrom; each one picks which of the four timestamps passed to
	 * calcCheckHint is the starting point.
	 */
	public static final int FROM_CREATE = 1;
	public static final int FROM_READY = 2;
	public static final int FROM_COMPLETE = 3;
	public static final int FROM_PROCCREATE = 4;

	/**
	 * Codes stored in m_adjust by checkAdjust: keep the start as is, move it to the start of its
	 * day or of the next day, or move it to the Sunday midnight on or before it or one week after
	 * that.
	 */
	public static final int ADJUST_EXACT = 1;
	public static final int ADJUST_MNBEFORE = 2;
	public static final int ADJUST_MNAFTER = 3;
	public static final int ADJUST_WKBEFORE = 4;
	public static final int ADJUST_WKAFTER = 5;

	/**
	 * Codes stored in m_action by checkAction from the last waitdata argument; checkWait never
	 * sets this field.
	 */
	public static final int ACTION_EXPT = 1;
	public static final int ACTION_CONT = 2;


	/**
	 * Filled in by the check methods during parse. A failed parse can leave values from the checks
	 * that ran before the failure, and fields a later parse does not touch keep their earlier
	 * values.
	 */
	public String m_func = "";
	public String m_dataExpr = "";
	public int m_time;
	public int m_unit;
	public int m_from;
	public int m_adjust;
	public int m_action;

	/**
	 * Created only for the waitdata form; evaluate returns "1" while it is null.
	 */
	public asysDataParser m_parser = null;

	

	/**
	 * One token; m_sVal holds the word or quoted text, and m_nVal holds a number truncated to an
	 * int.
	 */
	public class eToken {

		public static final int LPAREN = 1;
		public static final int RPAREN = 2;
		public static final int VAR = 3;
		public static final int SCONST = 4;
		public static final int NCONST = 5;

		public int m_type;
		public String m_sVal;
		public int m_nVal;
	};

	
	/**
	 * Tokens of the current expression, in input order.
	 */
	private Vector m_toks = new Vector();



////////////////////////////////////////////////////////////////////////////////
//   Parsing
////////////////////////////////////////////////////////////////////////////////

public boolean parse(String expr, Vector vars, StringBuffer err) {

	// Clearing first keeps tokens from an earlier expression out of this parse.
	m_toks.removeAllElements();

	StringReader sr = new StringReader(expr);
	StreamTokenizer st = new StreamTokenizer(sr);

	// With numeric parsing a minus sign is part of a number, so -5 arrives as one number token;
	// this is why the check methods test for negative times.
	st.parseNumbers();
	st.quoteChar('\"');
	st.ordinaryChar('(');
	st.ordinaryChar(')');
	st.ordinaryChar(',');
	st.whitespaceChars(' ',' ');
	st.wordChars('a','Z');


	try {
		st.nextToken();
		// End-of-line tokens are reported only when eolIsSignificant is enabled, which it is not
		// here, so the loop runs to the end of the string.
		while (st.ttype != st.TT_EOF && st.ttype != st.TT_EOL) {
			// Commas produce no token, and neither does any character type not listed here, so
			// arguments are found by their position in m_toks. For
			// waitdata("x>1",10,days,ready,mnafter,expt) the list is waitdata, (, x>1, 10, days,
			// ready, mnafter, expt, ) with nine tokens.
			if (st.ttype == '(') addToken(eToken.LPAREN, null, 0); 
			else if (st.ttype == ')') addToken(eToken.RPAREN, null, 0); 
			else if (st.ttype == '\"') addToken(eToken.SCONST, st.sval, 0); 
			else if (st.ttype == ',') { } // skip
			else if (st.ttype == st.TT_WORD) addToken(eToken.VAR, st.sval, 0); 
			else if (st.ttype == st.TT_NUMBER) addToken(eToken.NCONST, null, (int)st.nval); 
			st.nextToken();
		}
	} catch (Exception e) {
		err.append("Unexpected tokenize error : " + e.getMessage());
		return false;
	}


	// pull starting token and check for function
	if (m_toks.size() == 0) {
		// Input holding only spaces or commas ends here.
		err.append("Empty condition expression");
		return false;
	}
	// The first token names the function; case is ignored, so WAIT and Wait are accepted as well.
	eToken tok = (eToken)m_toks.elementAt(0);
	if (tok.m_type == eToken.VAR && tok.m_sVal.equalsIgnoreCase("waitdata")) {
		// check string and rest of tokens
		if (!checkWaitData(m_toks, err)) {
			return false;
		}
		// parse expression
		m_parser = new asysDataParser();
		// The quoted text stored by checkWaitData is parsed together with the caller's vars, and
		// any parser message is appended after this prefix.
		if (!m_parser.parse(m_dataExpr, vars)) {
			err.append("Error parsing data expression - " + m_parser.m_parseErr);
			return false;
		}
	} else if (tok.m_type == eToken.VAR && tok.m_sVal.equalsIgnoreCase("wait")) {
		if (!checkWait(m_toks, err)) {
			return false;
		}
	} else {
		// Any other first token, such as a number, a quoted string or a parenthesis, is rejected
		// here.
		err.append("Unrecognized expression function " + tok.m_sVal);
		return false;
	}

	return true;
}


private void addToken(int type, String sVal, int nVal) {

	eToken t = new eToken();
	t.m_type = type;
	t.m_sVal = sVal;
	t.m_nVal = nVal;
	m_toks.addElement(t);
}


/**
 * Checks the waitdata arguments by fixed token index from 1 to 7 and stores each one in its field.
 * It returns false with a message at the first mismatch.
 */
private boolean checkWaitData(Vector toks, StringBuffer err) {

	// 0 - func
	// 1 - '('
	if (toks.size() < 8) {
		// Eight tokens is the minimum: function name, (, expression, time, unit, from, adjust and
		// action.
		err.append("Must be like waitdata(\"expr\",10,days,ready,mnafter,expt)"); return false; 
	}
	eToken tok = (eToken)toks.elementAt(1);
	if (tok.m_type != eToken.LPAREN) {
		err.append("Must be waitdata(..."); return false; 
	}

	// 2 - "expr"
	tok = (eToken)toks.elementAt(2);
	if (tok.m_type != eToken.SCONST) {
		err.append("Must be waitdata(\"expr\",..."); return false; 
	}
	m_dataExpr = tok.m_sVal;

	// 3 - time period
	tok = (eToken)toks.elementAt(3);
	if (tok.m_type != eToken.NCONST) {
		err.append("Must be waitdata(\"expr\",10,..."); return false; 
	}
	// A fractional time was already truncated when its token was built, so 1.5 hours becomes 1
	// hour.
	m_time = tok.m_nVal;
	if (m_time < 0) {
		err.append("Time unit cannot be negative");
		return false;
	}

	// 4 - period unit
	tok = (eToken)toks.elementAt(4);
	if (tok.m_type != eToken.VAR) {
		err.append("Must be like waitdata(\"expr\",10,days,..."); return false; 
	}
	// On a match checkUnit also stores m_unit, and on failure it has already appended its own
	// message.
	if (!checkUnit(tok.m_sVal, err)) return false;

	// 5 - from
	tok = (eToken)toks.elementAt(5);
	if (tok.m_type != eToken.VAR) {
		err.append("Must be like waitdata(\"expr\",10,days,ready,..."); return false; 
	}
	if (!checkFrom(tok.m_sVal, err)) return false;

	// 6 - adjust
	tok = (eToken)toks.elementAt(6);
	if (tok.m_type != eToken.VAR) {
		err.append("Must be like waitdata(\"expr\",10,days,ready,mnafter,..."); return false; 
	}
	if (!checkAdjust(tok.m_sVal, err)) return false;

	// 7 - action
	tok = (eToken)toks.elementAt(7);
	if (tok.m_type != eToken.VAR) {
		err.append("Must be like waitdata(\"expr\",10,days,ready,expt)..."); return false; 
	}
	if (!checkAction(tok.m_sVal, err)) return false;

	return true;
}


/**
 * Uses the same positional checks as checkWaitData but has no expression or action: index 2 is the
 * time, 3 the unit, 4 the from word and 5 the adjust word. m_action keeps whatever value it had
 * before.
 */
private boolean checkWait(Vector toks, StringBuffer err) {

	// 0 - func
	// 1 - '('
	if (toks.size() < 6) {
		err.append("Must be like wait(10,days,ready,mnafter)"); return false; 
	}
	eToken tok = (eToken)toks.elementAt(1);
	if (tok.m_type != eToken.LPAREN) {
		err.append("Must be wait(..."); return false; 
	}

	// 2 - time period
	tok = (eToken)toks.elementAt(2);
	if (tok.m_type != eToken.NCONST) {
		err.append("Must be wait(10,..."); return false; 
	}
	m_time = tok.m_nVal;
	if (m_time < 0) {
		err.append("Time unit cannot be negative");
		return false;
	}

	// 3 - period unit
	tok = (eToken)toks.elementAt(3);
	if (tok.m_type != eToken.VAR) {
		err.append("Must be like wait(10,days,..."); return false; 
	}
	if (!checkUnit(tok.m_sVal, err)) return false;

	// 4 - from
	tok = (eToken)toks.elementAt(4);
	if (tok.m_type != eToken.VAR) {
		err.append("Must be like wait(10,days,ready,..."); return false; 
	}
	if (!checkFrom(tok.m_sVal, err)) return false;

	// 5 - adjust
	tok = (eToken)toks.elementAt(5);
	if (tok.m_type != eToken.VAR) {
		err.append("Must be like wait(10,days,ready,mnafter,..."); return false; 
	}
	if (!checkAdjust(tok.m_sVal, err)) return false;

	return true;
}


/**
 * Matches a unit word without regard to case; an unknown word appends a message and returns false.
 * checkFrom, checkAdjust and checkAction follow the same pattern for their own fields.
 */
private boolean checkUnit(String val, StringBuffer err) {

	if (val.equalsIgnoreCase("minutes")) m_unit = UNITS_MINS;
	else if (val.equalsIgnoreCase("hours")) m_unit = UNITS_HOURS;
	else if (val.equalsIgnoreCase("days")) m_unit = UNITS_DAYS;
	else if (val.equalsIgnoreCase("weeks")) m_unit = UNITS_WEEKS;
	else {
		err.append("Unrecognized time units " + val);
		return false;
	}
	return true;
}


private boolean checkFrom(String val, StringBuffer err) {

	if (val.equalsIgnoreCase("create")) m_from = FROM_CREATE;
	else if (val.equalsIgnoreCase("ready")) m_from = FROM_READY;
	else if (val.equalsIgnoreCase("complete")) m_from = FROM_COMPLETE;
	else if (val.equalsIgnoreCase("proccreate")) m_from = FROM_PROCCREATE;
	else {
		err.append("Unrecognized time from " + val);
		return false;
	}
	return true;
}


private boolean checkAdjust(String val, StringBuffer err) {

	if (val.equalsIgnoreCase("exact")) m_adjust = ADJUST_EXACT;
	else if (val.equalsIgnoreCase("mnbefore")) m_adjust = ADJUST_MNBEFORE;
	else if (val.equalsIgnoreCase("mnafter")) m_adjust = ADJUST_MNAFTER;
	else if (val.equalsIgnoreCase("wkbefore")) m_adjust = ADJUST_WKBEFORE;
	else if (val.equalsIgnoreCase("wkafter")) m_adjust = ADJUST_WKAFTER;
	else {
		err.append("Unrecognized time adjust " + val);
		return false;
	}
	return true;
}


private boolean checkAction(String val, StringBuffer err) {

	if (val.equalsIgnoreCase("expt")) m_action = ACTION_EXPT;
	else if (val.equalsIgnoreCase("continue")) m_action = ACTION_CONT;
	else {
		err.append("Unrecognized timeout action " + val);
		return false;
	}
	return true;
}

////////////////////////////////////////////////////////////////////////////////
//   Execution
////////////////////////////////////////////////////////////////////////////////

// returns 0/1 - should be well formed mathematical expr. syntax
public String evaluate(Hashtable vals, StringBuffer err) {

	// Values are set on the data parser before each evaluation, so every call uses the Hashtable
	// passed in. The result and any error text in err come from asysDataParser.
	if (m_parser != null) {
		m_parser.setVarVals(vals);
		String r = m_parser.evalExpr(err);
		return r;
	}
	// When no data parser exists, the condition is reported as met with "1".
	return "1";
}


/**
 * Returns the check time in epoch milliseconds. It takes the start timestamp named by m_from,
 * applies the m_adjust rounding in the default time zone of Calendar.getInstance, and then adds
 * m_time units. Example: starting from ready on a Wednesday at 15:30 with mnafter and 10 days
 * gives Thursday 00:00, then the Sunday ten days later at 00:00.
 */
public long calcCheckHint(long create, long ready, long complete, long procCreate) {

	// If m_from holds none of the four codes, as before any parse, the start stays at 0, the
	// epoch.
	long cur = 0;
	switch (m_from) {
		case FROM_CREATE: cur = create; break;
		case FROM_READY: cur = ready; break;
		case FROM_COMPLETE: cur = complete; break;
		case FROM_PROCCREATE: cur = procCreate; break;
	}

	Calendar cal = Calendar.getInstance();
	cal.setTime(new Date(cur));

	// perform adjustment from cur. date time
	switch (m_adjust) {
		case ADJUST_EXACT: break;
		// Sets hour, minute and second to zero on the same date, so Wednesday 15:30 becomes
		// Wednesday 00:00.
		case ADJUST_MNBEFORE: cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
									cal.get(Calendar.DATE), 0, 0, 0); break;
		// Goes to the following midnight, so Wednesday 15:30 becomes Thursday 00:00; a time
		// already at 00:00 still moves one full day ahead.
		case ADJUST_MNAFTER: cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
									cal.get(Calendar.DATE), 0, 0, 0); 
									cal.add(Calendar.DATE, 1); break;
		// Goes to the Sunday on or before the date, at 00:00, so Wednesday 15:30 becomes the
		// previous Sunday 00:00.
		case ADJUST_WKBEFORE: cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
									cal.get(Calendar.DATE), 0, 0, 0); 
									gotoSunday(cal); break;
		// Goes one week past that Sunday, so Wednesday 15:30 becomes the following Sunday 00:00.
		case ADJUST_WKAFTER: cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
									cal.get(Calendar.DATE), 0, 0, 0); 
									gotoSunday(cal); cal.add(Calendar.DATE, 7); break;
	}


	// Weeks are added as m_time times 7 days, and Calendar.add carries over month and year
	// boundaries. An unrecognized unit code adds nothing.
	switch (m_unit) {
		case UNITS_MINS: cal.add(Calendar.MINUTE, m_time); break;
		case UNITS_HOURS: cal.add(Calendar.HOUR, m_time); break;
		case UNITS_DAYS: cal.add(Calendar.DATE, m_time); break;
		case UNITS_WEEKS: cal.add(Calendar.DATE, (m_time * 7)); break;
	}

	
	cur = cal.getTime().getTime();
	return cur;
}

/**
 * Steps back to the Sunday on or before the date by comparing DAY_OF_WEEK with fixed constants, so
 * the locale's first day of the week has no effect; Saturday moves back six days.
 */
private void gotoSunday(Calendar cal) {

	int wkDay = cal.get(Calendar.DAY_OF_WEEK);
	switch (wkDay) {
		case Calendar.SUNDAY: break;
		case Calendar.MONDAY: cal.add(Calendar.DATE, -1); break;
		case Calendar.TUESDAY: cal.add(Calendar.DATE, -2); break;
		case Calendar.WEDNESDAY: cal.add(Calendar.DATE, -3); break;
		case Calendar.THURSDAY: cal.add(Calendar.DATE, -4); break;
		case Calendar.FRIDAY: cal.add(Calendar.DATE, -5); break;
		case Calendar.SATURDAY: cal.add(Calendar.DATE, -6); break;
	}
}

}
