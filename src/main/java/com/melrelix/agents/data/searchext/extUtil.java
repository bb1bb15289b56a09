/*
 * Offers helpers for a search layer: building and splitting ids of the form engine::id::type,
 * mapping comparison symbols to short operator codes, percent-encoding and decoding strings
 * through their UTF-8 bytes, summing duration phrases into seconds, and reformatting date strings.
 * Most methods are static and stand alone, while getIndexId builds on splitExternalId. The two
 * static offset fields hold the local zone plus DST offset and are shared by every caller. They
 * are filled only when an instance is constructed, and parseDateField and ConvISO8601DateToGMT
 * read them; until then both are 0.
 */
package com.melrelix.agents.data.searchext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class extUtil  {

	/**
	 * Whole hours of the offset. Java division truncates toward zero, so with a negative offset
	 * both fields are negative or zero: -330 minutes gives -5 and -30.
	 */
	protected static int m_nHourOffset;
	protected static int m_nMiunteOffset;
	
	/**
	 * Recomputes the shared static offsets from the default time zone at this moment, so each new
	 * instance overwrites them for all users of the class. Example: ZONE_OFFSET 19800000 ms and
	 * DST 0 give 330 minutes, which is 5 hours and 30 minutes.
	 */
	public extUtil()
	{
		Calendar c = Calendar.getInstance();
		
		int nTimeOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		nTimeOffset = nTimeOffset / 60000;
		
		m_nHourOffset = nTimeOffset / 60;
		m_nMiunteOffset = nTimeOffset - m_nHourOffset * 60;
	}
	
	/**
	 * Returns the middle part of an id made by makeExistingId, e.g. "eng::42::doc" gives "42". The
	 * id comes back unchanged when it has no "::" or starts with one, because pos must be above 0.
	 */
	public static String convertExternalId(String id) {
		String ret = id;
		int pos = id.indexOf("::");
		if (pos > 0) {
			id = id.substring(pos+2, id.length());
			pos = id.indexOf("::");
			// If only one "::" is present, everything after it is returned.
			ret = pos >= 0 ? id.substring(0, pos) : id;
		}
		return ret;
	}
	
	/**
	 * Splits cols on any character of szDelimiter, and StringTokenizer returns no empty tokens.
	 * With excludeStd, tokens starting with "$" are dropped, e.g. "a,$b,c" with "," gives [a, c].
	 */
	public Vector parseColList(String cols, boolean excludeStd, String szDelimiter) {
		Vector ret = new Vector();
		StringTokenizer st = new StringTokenizer(cols,szDelimiter);
		String rcol;
		
		while(st.hasMoreTokens()) {
			rcol = st.nextToken();
			if ( excludeStd == true) {
				if ( rcol.startsWith("$") == false) {
					ret.addElement(rcol);
				}
			} else {
			     ret.addElement(rcol);
			}
		}
		
		return ret;
	}
	

	/**
	 * Unrecognized or empty operators fall back to "eq". ">=" and "=>" map to the same code, as do
	 * "<=" and "=<", and only "like" is matched ignoring case.
	 */
	public String getOperator(String szOper) {
		szOper = szOper.trim();

		String szOp = "eq"; // default operator
		
		if (szOper.equals("=")) {
			szOp = "eq";
		}
		
		else if (szOper.equals(">")) {
			szOp = "gt";
		}
		
		else if (szOper.equals(">=")) {
			szOp = "gte";
		}
		
		else if (szOper.equals("=>")) {
			szOp = "gte";
		}
		
		else if (szOper.equals("<")) {
			szOp = "lt";
		}
		
		else if (szOper.equals("<=")) {
			szOp = "lte";
		}
		else if (szOper.equals("=<")) {
			szOp = "lte";
		}
		else if (szOper.equalsIgnoreCase("like")) {
			szOp = "like";
		}

		return szOp;
	}
	

	/**
	 * convertExternalId and splitExternalId read this layout back.
	 */
	public static String makeExistingId(String eng, String id, String type) {
		return eng + "::" + id + "::" + type;
	}
	
	/**
	 * Decodes %xx escapes into bytes and reads them as UTF-8, e.g. "a%C3%A9" gives "aé". The input
	 * comes back unchanged when it is null, is at most two characters long, has no "%" with two
	 * characters after it, or when any "%" checked in the loop is followed by non-hex characters.
	 */
	public static String convertHeaderToString(String szHeader)
	{
		if (szHeader == null || szHeader.length() <= 2) return szHeader;
		
		int nPos = szHeader.indexOf("%");
		
		if (nPos < 0 || nPos >= szHeader.length()-2) return szHeader;
		
		String s = szHeader.substring(nPos+1,nPos+3);
		s = s.toLowerCase();
		
		char c1 = s.charAt(0);
		char c2 = s.charAt(1);
		
		if ((!(c1 >= '0' && c1 <= '9') && !(c1 >= 'a' && c1 <= 'f'))
			|| !(c2 >= '0' && c2 <= '9') && !(c2 >= 'a' && c2 <= 'f'))
		{
			//this is not an encoded string
			return szHeader;
		}
		
		// Decoding never produces more bytes than there are characters, so the input length bounds
		// the buffer; nPos counts the bytes written and sets the trimmed length below.
		byte[] b = new byte[szHeader.length()];
		
		nPos = 0;
		
		for (int i=0; i < szHeader.length(); i++)
		{
			if (szHeader.charAt(i) == '%' && i + 2 < szHeader.length()) {
				// A "%" within the last two characters is copied as a plain character.
				String szBytes = szHeader.substring(i+1, i+3);
				szBytes = szBytes.toLowerCase();
				
				c1 = szBytes.charAt(0);
				c2 = szBytes.charAt(1);
				
				if ((!(c1 >= '0' && c1 <= '9') && !(c1 >= 'a' && c1 <= 'f'))
				|| !(c2 >= '0' && c2 <= '9') && !(c2 >= 'a' && c2 <= 'f'))
				{
					//this is not an encoded string
					return szHeader;
				}
				
				// Skips the two hex characters; the loop's own i++ then moves past the escape.
				i += 2;
				
				// Hex value of the pair, e.g. "c3" gives 12*16+3 = 195, which is stored as byte
				// -61.
				int nTotal = 0;
				
				if (c1 >= 'a')
				{
					nTotal = (c1 - 'a' + 10) * 16;
				}
				else
					nTotal = (c1 - '0') * 16;

				if (c2 >= 'a')
				{
					nTotal += c2 - 'a' + 10;
				}
				else
					nTotal += c2 - '0';
				
				byte bs = (byte)nTotal;
				
				b[nPos] = bs;
			}
			else {
				// Unescaped characters keep only their low 8 bits, so text above U+00FF is not
				// carried through.
				b[nPos] = (byte)szHeader.charAt(i);
			}
			nPos++;
		}
		
        byte[] ret = new byte[nPos];
		
        for (int i=0; i < nPos; i++)
		{
			ret[i] = b[i];
		}
        
        String szRet = null;
        
        // If the String constructor throws, null is returned rather than the input.
        try {
        	szRet = new String(ret, "UTF-8");
        }
		catch (Exception e) {
        }
		return szRet;
	}
	
	final static char[] hex_map = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/**
	 * Percent-encodes the UTF-8 bytes of szData. ASCII bytes stay as they are except space, which
	 * becomes "%20", and each byte above 127 becomes "%" plus two upper-case hex digits, e.g. "é
	 * b" gives "%C3%A9%20b". Null or empty input is returned as is.
	 */
	public static String convertString2UTF8(String szData)
	{
		if (szData == null || szData.length() <= 0) return szData;
		
		byte[] bData = null;
		
		try {
			bData = szData.getBytes("UTF-8");
		}
		catch (Exception e) {
			return szData;
		}
		
		String szRet = "";
		
		for (int i=0; i < bData.length; i++)
		{
			byte b = bData[i];
			// A negative byte sign-extends into a char such as 0xFFC3; the masks below keep only
			// its low byte, so C and 3 are the digits looked up in hex_map.
			char ch = (char)b;
			
			if ( b >= 0 && b <= 127 )
			{
				if (ch == ' ')
					szRet += "%20";
				else
					szRet += String.valueOf(ch);
			} else
			{
				szRet += "%";
				char c1 = hex_map[(ch & 0xF0) >>> 4];
				char c2 = hex_map[ch & 0xF];
				
				szRet += String.valueOf(c1) + String.valueOf(c2);
			}
		}
		
		return szRet;
	}
	
	/**
	 * Same encoding as convertString2UTF8, but on bytes already given and without turning spaces
	 * into "%20"; null gives null.
	 */
	public static String convertUTF8Bytes(byte[] bData)
	{
		if (bData == null) return null;
		
		String szRet = "";
				
		for (int i=0; i < bData.length; i++)
		{
			byte b = bData[i];
			char ch = (char)b;
			
			if ( b >= 0 && b <= 127 )
			{
				szRet += String.valueOf(ch);
			} else
			{
				szRet += "%";
				char c1 = hex_map[(ch & 0xF0) >>> 4];
				char c2 = hex_map[ch & 0xF];
				
				szRet += String.valueOf(c1) + String.valueOf(c2);
			}
		}
		
		return szRet;
	}	
	
	/**
	 * Sums a phrase of number and unit tokens into seconds, e.g. "2 days 3 hours" with delimiter "
	 * " gives 2*86400 + 3*3600 = 183600. Units ignore case and a trailing S. Unknown units and
	 * repeats of a unit are dropped, and a token that is not all digits skips the token after it.
	 * The result is "amount,UNIT,seconds": the amount is in the smallest unit seen if that is
	 * seconds or minutes, and in hours otherwise, so the example gives "51,HOUR,183600". Null
	 * means no pair was accepted.
	 */
	public static String parseDateField(String szValue, String szDelimiter, boolean blnAdjust2LocalTime) {
		String szResult = null;
		
		Vector ret = new Vector();
		StringTokenizer st = new StringTokenizer(szValue,szDelimiter);
		String szLowTimeUnit = "";
		boolean blnOK = true;
		
		Character c = new Character('W');
		String szDup="";
		
		int nLowTimeUnit = 0;
		int nTimeUnit;
		
		while(st.hasMoreTokens()) {
			String szNum = st.nextToken().trim();
			blnOK = true;
			
			for (int i=0; i < szNum.length(); i++)
			{
				if (!Character.isDigit(szNum.charAt(i))) {
					blnOK = false;
					break;
				}
			}
			
			if (blnOK) {
				if (st.hasMoreTokens() ) {
					String szTimeUnit = st.nextToken().trim().toUpperCase();
					if (szTimeUnit.charAt(szTimeUnit.length()-1) == 'S')
					{
						szTimeUnit = szTimeUnit.substring(0, szTimeUnit.length()-1);
					}
					
					// szDup holds the units already taken, comma-separated, so the first
					// occurrence of a unit wins.
					if (szDup.indexOf(szTimeUnit) < 0) {
						nTimeUnit = checkTimeUnit(szTimeUnit);
						
						if (nTimeUnit > 0) {						
							ret.addElement(szNum);
							ret.addElement(Integer.toString(nTimeUnit));
	
							// Keeps the smallest unit rank seen; it picks the output unit below.
							if (nLowTimeUnit == 0)
							{
								nLowTimeUnit = nTimeUnit;
								szLowTimeUnit = szTimeUnit;
							}
							else if (nLowTimeUnit > nTimeUnit)
							{
								nLowTimeUnit = nTimeUnit;
								szLowTimeUnit = szTimeUnit;
							}
							
							szDup += szTimeUnit + ",";
						}
					}
				}
			}
			else {
				if (st.hasMoreTokens() )
					st.nextToken();
			}
		}
		
		long nTime = 0;
		long nTimeSecond = 0;
		
		// ret holds a number and a unit rank in turn, so each step reads one pair. Months count as
		// 31 days, quarters as 93 days and years as 365 days.
		for (int i=0; i< ret.size(); i+=2) {
			String szNum = (String)ret.elementAt(i);
			long nNum = Long.parseLong(szNum);
			
			String szTimeUnit = (String)ret.elementAt(i+1);
			int nTU = Integer.parseInt(szTimeUnit);
			
			switch(nTU) {
				case 1:
					nTime = nTime + nNum;
				break;
				case 2:
					nTime = nTime + nNum*60;
				break;
				case 3:
					nTime = nTime + nNum*60*60;
				break;
				case 4:
					nTime = nTime + nNum*60*60*24;
				break;
				case 5:
					nTime = nTime + nNum*60*60*24*7;
				break;
				case 6:
					nTime = nTime + nNum*60*60*24*31;
				break;
				case 7:
					nTime = nTime + nNum*60*60*24*31*3;
				break;
				case 8:
					nTime = nTime + nNum*60*60*24*365;
				break;
			}
		}
		
		// Adds the shared zone offset in seconds; it is 0 until an extUtil has been constructed.
		if (blnAdjust2LocalTime)
		{
			nTime += m_nMiunteOffset * 60;
			nTime += m_nHourOffset * 60 * 60;
		}
		
		nTimeSecond = nTime;
		
		// Units of a day and above fall to the default, so a phrase of only "3 weeks" reports 504
		// HOUR.
		switch(nLowTimeUnit) {
			case 1:
				nTime = nTime / 1;
			break;
			case 2:
				nTime = nTime / 60;
			break;
			default:
				nTime = nTime / 3600;
				szLowTimeUnit = "HOUR";
			break;
		}

		if (ret.size() > 0)
			szResult = Long.toString(nTime) + "," + szLowTimeUnit + "," + Long.toString(nTimeSecond);
		
		return szResult;
	}
	
	/**
	 * Ranks units from SECOND (1) up to YEAR (8), so a lower number means a smaller unit; any
	 * other text gives 0, which parseDateField drops.
	 */
	private static int checkTimeUnit(String szTimeUnit)
	{
		int nTimeUnit = 0;
		
		if (szTimeUnit.equals("WEEK"))
		{
			nTimeUnit = 5;
		}
		else if (szTimeUnit.equals("DAY"))
		{
			nTimeUnit = 4;
		}
		else if (szTimeUnit.equals("HOUR"))
		{
			nTimeUnit = 3;
		}
		else if (szTimeUnit.equals("MINUTE"))
		{
			nTimeUnit = 2;
		}
		else if (szTimeUnit.equals("SECOND"))
		{
			nTimeUnit = 1;
		}
		else if (szTimeUnit.equals("YEAR"))
		{
			nTimeUnit = 8;
		}
		else if (szTimeUnit.equals("QUARTER"))
		{
			nTimeUnit = 7;
		}
		else if (szTimeUnit.equals("MONTH"))
		{
			nTimeUnit = 6;
		}
		
		return nTimeUnit;
	}
		
    /**
     * Reformats an RFC 822 style date; if parsing fails and the text has "T" at index 10, it is
     * read as yyyy-MM-ddTHH:mm:ss with optional fraction and +hh:mm/-hh:mm zone offset.
     */
    public String ConvISO8601DateToGMT( String szDate )
	{
		// Input that neither parses nor has the xml layout is returned as given.
		String szGMT = szDate;
		
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		try {
			Date d = df.parse(szDate);
			szGMT = df.format(d);
		}
		catch (Exception e)
		{
			//this may be an xml format date-time string: yyyy-MM-ddTHH:mm:ss...
			
			if (szDate.length() > 10 && szDate.charAt(10) == 'T')
			{
				int nYear=0;
				int nMonth=0;
				int nDay=0;
				int nHour=0;
				int nMinute=0;
				int nSecond=0;
				int nMiliSecond=0;
				
				// Fixed positions assume yyyy-MM-ddTHH:mm:ss; non-digit text here throws
				// NumberFormatException out of the method, since nothing in this catch block
				// guards it.
				nYear = Integer.parseInt( szDate.substring(0, 4) );
				nMonth = Integer.parseInt( szDate.substring(5, 7) );
				// Calendar months start at 0.
				nMonth--;
				nDay = Integer.parseInt( szDate.substring(8, 10) );
				
				nHour = Integer.parseInt( szDate.substring(11, 13) );
				nMinute = Integer.parseInt( szDate.substring(14, 16) );
				nSecond = Integer.parseInt( szDate.substring(17, 19) );
				
				// nEnd marks where a zone offset may start: right after the seconds, or right
				// after the fraction digits.
				int nEnd = 19;
				if (szDate.length() > 20 && szDate.charAt(19) == '.')
				{
					int nStart = 20;
					for (nEnd = nStart; nEnd < szDate.length() && Character.isDigit(szDate.charAt(nEnd)); nEnd++)
						;
					try {
						// Takes the digits after the '.' as a fraction of a second, to milliseconds
						// whatever their count; parse failures leave 0.
						nMiliSecond = Integer.parseInt( (szDate.substring(nStart, nEnd) + "00").substring(0, 3) );
					}
					catch (Exception e1) {}
				}
				
				// a +hh:mm or -hh:mm zone offset after the time is taken off
				int nZoneMinutes = 0;
				// Needs six characters from nEnd, as in "+05:30", which is 330 minutes. A trailing
				// "Z" or a shorter suffix leaves the offset at 0.
				if (szDate.length() > nEnd + 5 && (szDate.charAt(nEnd) == '+' || szDate.charAt(nEnd) == '-'))
				{
					try {
						nZoneMinutes = Integer.parseInt( szDate.substring(nEnd+1, nEnd+3) ) * 60 + Integer.parseInt( szDate.substring(nEnd+4, nEnd+6) );
						if (szDate.charAt(nEnd) == '-')
							nZoneMinutes = -nZoneMinutes;
					}
					catch (Exception e1) {}
				}
				
				GregorianCalendar TmpDate = new GregorianCalendar(nYear,nMonth,nDay,nHour,nMinute,nSecond);
				
				TmpDate.add( GregorianCalendar.MILLISECOND, nMiliSecond );
				// Subtracting the offset moves the time to UTC, e.g. 10:00+05:30 becomes 04:30.
				TmpDate.add( GregorianCalendar.MINUTE, -nZoneMinutes );
				
				TimeZone tz = df.getTimeZone();
				
				// When the default zone has daylight saving but this instant is outside it, one
				// hour is taken off. The shared offsets, measured when an instance was built, are
				// added after that.
				if (tz.useDaylightTime())
				{
					if (!tz.inDaylightTime(TmpDate.getTime()))
					{
						//not daylight time, set -1 hour offset
						TmpDate.add( GregorianCalendar.HOUR_OF_DAY, -1 );
					}
				}
				
				TmpDate.add( GregorianCalendar.MINUTE, m_nMiunteOffset );
				TmpDate.add( GregorianCalendar.HOUR_OF_DAY, m_nHourOffset );
				
				szGMT = df.format(TmpDate.getTime());
			}
		}
		return szGMT;
	}

	
	/**
	 * Always returns three elements: the parts of "a::b::c"; for "a::b" the two parts and ""; for
	 * an id with no "::", ourId, the id and "". Only the first two "::" split, so "a::b::c::d"
	 * gives [a, b, c::d].
	 */
	public Vector splitExternalId(String id, String ourId)
	{
		Vector v = new Vector();

		int pos = id.indexOf("::");
		
		if (pos >= 0)
		{
			v.addElement(id.substring(0,pos));			
			id = id.substring(pos+2);
			
			pos = id.indexOf("::");
			if (pos >= 0) {
				v.addElement(id.substring(0,pos));
				id = id.substring(pos+2);		
				v.addElement(id);
			} else {
				v.addElement(id);
				v.addElement("");						
			}
		}
		else
		{
			v.addElement(ourId);
			v.addElement(id);
			v.addElement("");
		}
		return v;
	}
	
	/**
	 * Takes the middle element from splitExternalId and returns the text after its last ':', e.g.
	 * "eng::idx:42::doc" gives "42". With no ':' the result is empty.
	 */
	public String getIndexId(String elementId, String ourId)
	{
		String szIndexId = "";
	
		Vector v = splitExternalId(elementId, ourId);
		String eid = (String)v.elementAt(1);
		
		int pos = eid.lastIndexOf(":");
		
		if (pos >= 0)
		{
			szIndexId = eid.substring(pos+1);
		}
		
		return szIndexId;
	}

};
