/*
 * Checks which features are licensed by reading a license file and comparing it with this
 * machine's hardware signature, and falls back to temporary grace-period entries kept in two
 * password files. a finds and caches the signature, then readLicenseFile parses each license line,
 * decodes the count and expiry from its key, rebuilds the expected key and records one state code
 * per line in index-aligned member vectors. b reports a feature's state, and it reads or creates
 * grace entries when the feature has no license in state "0". e and f take and release units
 * against the purchased count, while g and h summarise all features. The license file must be read
 * before b, e, f, g or h is called, because they all use the tables and arrays it fills.
 */
package com.melrelix.base.opt;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysHSFinder;
import com.melrelix.util.asysPassword;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * zzvC
 * Returns licensed features
 */
public class zzvC extends zzv
{
	/*
	 * Member Variables
	 */
	private String m_szHardwareSig;
	/**
	 * True until the first call to a, which runs the signature lookup once; later calls reuse
	 * m_szHardwareSig even if that lookup returned null.
	 */
	private boolean m_blnFirstTime;
	private boolean m_blnLicenseFileOK;
	/**
	 * Maps a feature name to its line index, stored as a decimal string, into the parallel vectors
	 * and count arrays. If a feature is listed twice, the later line's index wins.
	 */
	private Hashtable m_htLicense;
	/**
	 * Temporary licenses keyed "!@#<feature>_<port>", each valued with a 12-digit stamp: year,
	 * zero-based month, day, hour and minute.
	 */
	private Hashtable m_htTmpLicense;
	/**
	 * Parallel vectors: each parsed license line appends exactly one element to each of them, so
	 * index i refers to the same line in all of them.
	 */
	private Vector m_vFeature;
	private Vector m_vCount;
	/**
	 * Units currently taken through e and given back through f; allocated together with m_nCount
	 * and m_nExpiredDays once the file has been read.
	 */
	private int m_nCurrentCount[];
	/**
	 * Purchased units per feature; zero means unlimited to both e and f.
	 */
	private int m_nCount[];
	private int m_nExpiredDays[];
	private Vector m_vLicenseKey;
	/**
	 * One m_szStates code per license line.
	 */
	private Vector m_vState;
	private Vector m_vExpiredDays;
	/**
	 * The line's 12-digit expiry stamp; when no date was decoded, a current-time stamp is stored
	 * instead so that indices stay aligned with m_vState.
	 */
	private Vector m_vExpiredDate;
	private String m_szLicenseFile;
	private String m_szErr;
	/**
	 * Each part of a key is encoded by reducing a computed value modulo the matching m_n...Mask
	 * field and picking the character at that index of this string.
	 */
	private String m_szFeatureMask = "YBAC3EF4GUZHJ8KXM7NP6R9STD2V5";
	private String m_szPortNumberMask = "DAN4HUGMRKYSTB8CEZFJPVX";
	private String m_szCountMask = "AGZJ3DRE7FNUH5TKM8XPSVB4CY926";
	private String m_szHardwareMask = "DN45B6Y7GU8K9ATZCFHJMEPR2SVX3";
	private String m_szCheckSumMask = "MAJN7D4XS5RBVMJH6Y2GU9TKZCFEAPH83DANP";
	private String m_szExpiredDaysMask = "N2D4F5RE7Y8BA9GZ6HJKMPSTCVX3UQW";
	/**
	 * Moduli that match the mask strings above, used before indexing into them.
	 */
	private int m_nFeatureMask = 29;
	private int m_nPortNumberMask = 23;
	private int m_nCountMask = 29;
	private int m_nHardwareMask = 29;
	private int m_nCheckSumMask = 37;
	private int m_nExpiredDaysMask = 31;
	/**
	 * Counts are left-padded with zeros to this many digits before they are encoded.
	 */
	private int m_nCountLength = 6;
	/**
	 * Starts at -1 so the first parsed line gets index 0; after parsing it is raised by one so it
	 * becomes the number of lines.
	 */
	private int m_nFeatureCount = -1;
	/**
	 * Length of the grace period that b grants when no entry exists anywhere.
	 */
	private int m_nGracePeriod = 30; // in days
	private asysParmList m_licenseInfo;
	/**
	 * The two strings are aligned by position: a signature character found at position j of this
	 * string is replaced by the character at position j of m_szHWMaskOrg, and m_nHWMask positions
	 * are scanned.
	 */
	private String m_szHWMaskNew = "YBAC3EF4GUZHJ8KXM7NP6R9STD25VQILW10O"; // used to map signature and to new one
	private String m_szHWMaskOrg = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // used to map the correct signature
	private int m_nHWMask = 36;
	/**
	 * Base names of the two password files; b prefixes them with m_szPath before use.
	 */
	private final String m_szFile1 = "asysontrol";
	private final String m_szFile2 = "xsyscontrol";
	private String m_szPasswordFile1 = m_szFile1;
	private String m_szPasswordFile2 = m_szFile2;
	/**
	 * Opened lazily in b and set back to null at the end of every call to b.
	 */
	private asysPassword m_pwd1 = null;
	private asysPassword m_pwd2 = null;
	/**
	 * Single-character state codes; the message at the same index of m_szStatesText describes each
	 * one. Callers compare first characters, so every code must stay one character long.
	 */
	private String m_szStates[] =
	{
		"0", // OK
		"1", // Temporary license cannot be created
		"2", // Invalid license key
		"3", // Invalid port number
		"4", // File not found
		"5", // License has expired
		"6", // License will expire in
		"7", // Invalid expiration date
		"8", // Invalid count
		"9"  // Invalid expiration days
	};
	private String m_szStatesText[] =
	{
		"OK",                               /* 0 */
		"Temporary license cannot be created", /* 1 */
		"Invalid license key",              /* 2 */
		"Invalid port number",              /* 3 */
		"File not found",                   /* 4 */
		"License has expired",              /* 5 */
		"License will expire in ",          /* 6 */
		"Invalid license date",             /* 7 */
		"Invalid count number",             /* 8 */
		"Invalid expiration day"            /* 9 */
	};
	/**
	 * Trace log writer; it is null whenever no log is open, and writeLog checks for that.
	 */
	private OutputStreamWriter m_log = null;

	/**
	 * zzvC
	 * Constructor
	 */
	public zzvC()
	{
		// m_nCount, m_nCurrentCount and m_nExpiredDays stay null until readLicenseFile completes.
		m_blnFirstTime = true;
		m_szHardwareSig = null;
		m_szErr = null;
		m_vFeature = new Vector();
		m_vCount = new Vector();
		m_vLicenseKey = new Vector();
		m_vState = new Vector();
		m_vExpiredDate = new Vector();
		m_vExpiredDays = new Vector();
		m_htLicense = new Hashtable();
		m_htTmpLicense = new Hashtable();
	}

	/*
	 * private openLog(String szFile, String szFrom);
	 * Open log file for tracing purposes
	 */
	private void openLog(String szFile, String szFrom)
	{
		// Opens in append mode, relative to the working directory. If opening fails, m_log stays
		// null and later writes do nothing. "hh" gives a 12-hour clock with no AM/PM marker.
		try
		{
			m_log = new OutputStreamWriter(new FileOutputStream(szFile, true));
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss");
			String sdate = formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
			writeLog(sdate + " " + szFrom);
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * private writeLog(String szSrc);
	 * Write to log
	 */
	private void writeLog(String szSrc)
	{
		// Flushes after each line so entries reach the file even without a close; every exception
		// is swallowed.
		try
		{
			if (m_log != null)
			{
				m_log.write(szSrc + "\r\n");
				m_log.flush();
			}
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * private closeLog();
	 * Close log file
	 */
	private void closeLog()
	{
		// Resets m_log so that writes before the next openLog are ignored.
		try
		{
			if (m_log != null)
			{
				m_log.close();
			}
			m_log = null;
		}
		catch (Exception e)
		{
		}
	}

	// a(sbSig, sbErr)
	// Get hardware signature
	public boolean a(StringBuffer sbSig, StringBuffer sbErr)
	{
		// Opens the log on every call and closes it before returning.
		openLog("license_check.log", "getSignature");
		if (m_blnFirstTime == true)
		{
			asysHSFinder hsf = new asysHSFinder();
			m_szHardwareSig = hsf.find(sbErr);
			if (m_szHardwareSig == null)
			{
				writeLog("Get sig error = " + sbErr.toString());
				m_szErr = sbErr.toString();
			}
			else
			{
				writeLog("Signature = " + m_szHardwareSig);
			}
			// Cleared even when the lookup failed, so a failed lookup is never retried.
			m_blnFirstTime = false;
		}
		boolean bl;
		if (m_szHardwareSig != null)
		{
			sbSig.append(m_szHardwareSig);
			bl = true;
			StringBuffer sbData = new StringBuffer();
			// Every call that has a cached signature reads the license file again, and
			// readLicenseFile appends to the member tables each time it reads.
			m_blnLicenseFileOK = readLicenseFile(sbData);
			if (m_blnLicenseFileOK == false)
			{
				writeLog("Read license file error = " + sbData.toString());
				// sbData starts with a one-character state code, for example "4License File :...
				// is not found", so substring(1) keeps only the message text.
				if (sbData.charAt(0) == m_szStates[4].charAt(0))
				{
					m_szErr = sbData.substring(1);
				}
				else
				{
					m_szErr = sbData.substring(1);
				}
			}
			else
			{
				writeLog("Read license ok");
			}
		}
		else
		{
			// bl is true on this path as well, so the method returns true whether or not a
			// signature was found; a failure shows only as an empty sbSig and the text in sbErr.
			bl = true;
		}
		closeLog();
		return bl;
	}

	// a(sbSig, sbErr, szAddress)
	// Get hardware signature
	public boolean a(StringBuffer sbSig, StringBuffer sbErr, String szAddress)
	{
		// Works the same as the two-argument a, except that the signature lookup is given
		// szAddress.
		openLog("license_check.log", "getSignature");
		if (m_blnFirstTime == true)
		{
			asysHSFinder hsf = new asysHSFinder();
			m_szHardwareSig = hsf.find(szAddress, sbErr);
			if (m_szHardwareSig == null)
			{
				writeLog("Get sig error = " + sbErr.toString());
				m_szErr = sbErr.toString();
			}
			else
			{
				writeLog("Signature = " + m_szHardwareSig);
			}
			m_blnFirstTime = false;
		}
		boolean bl;
		if (m_szHardwareSig != null)
		{
			sbSig.append(m_szHardwareSig);
			bl = true;
			StringBuffer sbData = new StringBuffer();
			m_blnLicenseFileOK = readLicenseFile(sbData);
			if (m_blnLicenseFileOK == false)
			{
				writeLog("Read license file error = " + sbData.toString());
				if (sbData.charAt(0) == m_szStates[4].charAt(0))
				{
					m_szErr = sbData.substring(1);
				}
				else
				{
					m_szErr = sbData.substring(1);
				}
			}
			else
			{
				writeLog("Read license ok");
			}
		}
		else
		{
			bl = true;
		}
		closeLog();
		return bl;
	}

	// b(szFeature, sbState, sbErr)
	// Returns state if the giving feature is enabled or not.
	public boolean b(String szFeature, StringBuffer sbState, StringBuffer sbErr)
	{
		boolean blnOK = false;
		boolean blnCheckPassword = false;
		openLog("license_check.log", "getState");
		// The paths are rebuilt from m_szPath on every call; deleteThread reads these same fields.
		m_szPasswordFile1 = m_szPath + m_szFile1;
		m_szPasswordFile2 = m_szPath + m_szFile2;
		// A feature with no license line goes straight to the temporary-license path.
		String szIndexValue = (String)m_htLicense.get(szFeature);
		if (szIndexValue == null)
		{
			blnCheckPassword = true;
			writeLog("No license for feature - " + szFeature);
		}
		else
		{
			int nIdx = Integer.parseInt(szIndexValue);
			String szState = (String)m_vState.elementAt(nIdx);
			// Only state "0" is accepted directly; every other code, including expired, leads to
			// the password-file check below.
			if (szState.equals(m_szStates[0]) == true)
			{
				blnOK = true;
				sbState.append(szState);
			}
			else
			{
				if (szState.equals(m_szStates[5]) == true) // Expired
				{
					blnCheckPassword = true;
				}
				else
				{
					blnCheckPassword = true;
				}
			}
		}

		if (blnCheckPassword == true)
		{
			GregorianCalendar now = new GregorianCalendar();
			StringBuffer sbData = new StringBuffer();
			// The user id is specific to this feature and this port; the root id uses port 0, so
			// an entry under it can be found from any port.
			String szUserId = "!@#" + szFeature + "_" + Integer.toString(m_nPort);
			String szRootUserId = "!@#" + szFeature + "_0";
			System.out.println("zzvC.b() - szUserId : " + szUserId);
			System.out.println("zzvC.b() - szRootUserId : " + szRootUserId);
			int nRc;
			String szDate = "";
			// A cached stamp skips the password files and sets nRc to 0.
			String szKey = (String)m_htTmpLicense.get(szUserId);
			if (szKey == null)
			{
				writeLog("Checking password file");
				if (m_pwd1 == null)
				{
					m_pwd1 = new asysPassword(m_szPasswordFile1);
				}
				// Lookup order is file 1 for the user id, then file 2 for the user id (copied into
				// file 1), then file 1 for the root id, then file 2 for the root id (each root hit
				// is copied to both files under the user id). nRc stays non-zero only if all four
				// lookups fail.
				nRc = m_pwd1.getPswd(szUserId, sbData);
				if (nRc == 0)
				{
					szDate = sbData.toString();
					m_htTmpLicense.put(szUserId, szDate);
					writeLog("Got password entry ok");
				}
				else
				{
					writeLog("Error getting password entry, trying second one");
					if (m_pwd2 == null)
					{
						m_pwd2 = new asysPassword(m_szPasswordFile2);
					}
					nRc = m_pwd2.getPswd(szUserId, sbData);
					if (nRc == 0)
					{
						szDate = sbData.toString();
						m_htTmpLicense.put(szUserId, szDate);
						m_pwd1.create(szUserId, szDate);
					}
					else
					{
						nRc = m_pwd1.getPswd(szRootUserId, sbData);
						if (nRc == 0)
						{
							szDate = sbData.toString();
							m_htTmpLicense.put(szUserId, szDate);
							m_pwd1.create(szUserId, szDate);
							m_pwd2.create(szUserId, szDate);
						}
						else
						{
							nRc = m_pwd2.getPswd(szRootUserId, sbData);
							if (nRc == 0)
							{
								szDate = sbData.toString();
								m_htTmpLicense.put(szUserId, szDate);
								m_pwd1.create(szUserId, szDate);
								m_pwd2.create(szUserId, szDate);
							}
						}
					}
				}
			}
			else
			{
				szDate = szKey;
				nRc = 0;
			}
			if (nRc == 0)
			{
				try
				{
					// The month digits are zero-based, the same as the stamps written below from
					// GregorianCalendar.get(MONTH), so they go straight into the constructor.
					int nYear = Integer.parseInt(szDate.substring(0, 4));
					int nMonth = Integer.parseInt(szDate.substring(4, 6));
					int nDay = Integer.parseInt(szDate.substring(6, 8));
					int nHour = Integer.parseInt(szDate.substring(8, 10));
					int nMinute = Integer.parseInt(szDate.substring(10, 12));
					GregorianCalendar gNow = new GregorianCalendar(nYear, nMonth, nDay, nHour, nMinute);
					// Any current time later than the stored stamp counts as expired.
					if (now.after(gNow) == true) // Expired (Grace Period has expired)
					{
						sbState.append(m_szStates[5]);
						sbErr.append(m_szStatesText[5]);
						blnOK = false;
					}
					else
					{
						long nowMs = now.getTime().getTime();
						long expire = gNow.getTime().getTime();
						// Worked example: 100,000,000 ms left gives 100000 s, so days =
						// 100000/86400 = 1 and hrs = 100000/3600 - 24 = 27 - 24 = 3, which reads
						// "1 day and 3 hours".
						long days = (expire - nowMs)/1000/86400;
						long hrs = (expire - nowMs)/1000/3600 - (days * 24);
						String szValue = m_szStatesText[6] + Long.toString(days);
						// Values of 0 and above 1 take the plural; exactly 1 takes the singular.
						if (days > 1 || days == 0)
						{
							szValue = szValue + " days and " + Long.toString(hrs);
						}
						else
						{
							szValue = szValue + " day and " + Long.toString(hrs);
						}
						if (hrs > 1 || hrs == 0)
						{
							szValue = szValue + " hours";
						}
						else
						{
							szValue = szValue + " hour";
						}
						sbErr.append(szValue);
						sbState.append(m_szStates[6]);
						blnOK = true;
					}
					gNow = null;
				}
				catch (NumberFormatException nfe)
				{
					// A stamp with non-digit characters reports state 7.
					sbErr.append(m_szStatesText[7]);
					sbState.append(m_szStates[7]);
					blnOK = false;
				}
			}
			else // Grace period
			{
				// No entry exists in the cache or in either file, so a grace entry is created that
				// expires m_nGracePeriod days from now.
				now.add(GregorianCalendar.DATE, m_nGracePeriod);
				int nYear = now.get(GregorianCalendar.YEAR);
				int nMonth = now.get(GregorianCalendar.MONTH);
				int nDay = now.get(GregorianCalendar.DATE);
				int nHour = now.get(GregorianCalendar.HOUR_OF_DAY);
				int nMinute = now.get(GregorianCalendar.MINUTE);
				// Each field is zero-padded to two digits, so a month index of 3 and a day of 7
				// become "03" and "07" in the 12-digit stamp.
				szDate = Integer.toString(nYear);
				String szTmp = Integer.toString(nMonth);
				if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
				else szDate = szDate + szTmp;
				szTmp = Integer.toString(nDay);
				if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
				else szDate = szDate + szTmp;
				szTmp = Integer.toString(nHour);
				if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
				else szDate = szDate + szTmp;
				szTmp = Integer.toString(nMinute);
				if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
				else szDate = szDate + szTmp;
				if (m_pwd1 == null)
				{
					m_pwd1 = new asysPassword(m_szPasswordFile1);
				}
				// The user entry in file 1 must be created first. A root entry is added as well so
				// that other ports find the grace period.
				nRc = m_pwd1.create(szUserId, szDate);
				if (nRc == 0)
				{
					m_htTmpLicense.put(szUserId, szDate);
					m_pwd1.create(szRootUserId, szDate);
					if (m_pwd2 == null)
					{
						m_pwd2 = new asysPassword(m_szPasswordFile2);
					}
					nRc = m_pwd2.create(szUserId, szDate);
					m_pwd2.create(szRootUserId, szDate);
					// Only the result of creating the user entry in file 2 decides the outcome;
					// the results for the root entries are ignored.
					if (nRc != 0)
					{
						sbErr.append(m_szStatesText[1]);
						sbState.append(m_szStates[1]);
						blnOK = false;
					}
					else
					{
						sbState.append(m_szStates[6]);
						sbErr.append(m_szStatesText[6] + Integer.toString(m_nGracePeriod) + " days.");
						blnOK = true;
					}
				}
				else
				{
					sbState.append(m_szStates[1]);
					sbErr.append(m_szStatesText[1]);
					blnOK = false;
				}
			}
		}
		// Set back to null so the next call opens the files again using the refreshed paths.
		m_pwd2 = null;
		m_pwd1 = null;
		closeLog();
		return blnOK;
	}

	// d(szFeature, szState, sb)
	public boolean d(String szFeature, String szState, StringBuffer sb)
	{
		// Returns false for every input.
		return false;
	}

	// e(szFeature, nCountRequired)
	// Request one or more units of the feature.
	// If requested (new) total units to be used is within the 
	// total units purchased then the units in use will
	// be incremented accordingly.
	public boolean e(String szFeature, int nCountRequired)
	{
		// The feature's state code is not consulted here; only its temporary entry, its presence
		// in m_htLicense and its counts matter. An unknown feature returns false.
		boolean blnOK = false;
		String szUserId = "!@#" + szFeature + "_" + Integer.toString(m_nPort);
		String szKey = (String)m_htTmpLicense.get(szUserId);
		// A feature in its grace period is granted any number of units without counting.
		if (szKey != null) // Grace period
		{
			blnOK = true;
		}
		else
		{
			String szValue = (String)m_htLicense.get(szFeature);
			if (szValue != null)
			{
				int nIdx = Integer.parseInt(szValue);
				// With 5 purchased and 3 in use, a request for 2 passes (5 >= 5) and raises the
				// in-use count to 5; a request for 3 fails and leaves it unchanged.
				if (m_nCount[nIdx] == 0)
				{
					blnOK = true;
				}
				else if (m_nCount[nIdx] >= (m_nCurrentCount[nIdx] + nCountRequired))
				{
					blnOK = true;
					m_nCurrentCount[nIdx] += nCountRequired;
				}
			}
		}
		return blnOK;
	}

	// f(szFeature, nCountRequired)
	// Release units previously requested with e().
	public void f(String szFeature, int nCountRequired)
	{
		// Mirrors e: it does nothing for grace-period or unlimited features, and it clamps the
		// in-use count at zero so extra releases cannot make it negative.
		String szUserId = "!@#" + szFeature + "_" + Integer.toString(m_nPort);
		String szKey = (String)m_htTmpLicense.get(szUserId);
		if (szKey == null) // Not in Grace period
		{
			String szValue = (String)m_htLicense.get(szFeature);
			if (szValue != null)
			{
				int nIdx = Integer.parseInt(szValue);
				if (m_nCount[nIdx] != 0)
				{
					m_nCurrentCount[nIdx] -= nCountRequired;
					if (m_nCurrentCount[nIdx] < 0)
					{
						m_nCurrentCount[nIdx] = 0;
					}
				}
			}
		}
	}

	/**
	 * Builds one eight-column vector per licensed feature: name, purchased count, key, status
	 * text, units in use, remaining time, expiry days or "Grace Period", and display date. If no
	 * licensed feature exists, it lists the temporary entries instead. The result is kept in
	 * m_licenseInfo.
	 */
	public asysParmList g()
	{
		asysParmList l = new asysParmList();
		String szExpiredDate = "";
		// Reused buffers, cleared before each call to b.
		StringBuffer sbState = new StringBuffer();
		StringBuffer sbErrorMsg = new StringBuffer();

		Enumeration e = m_htLicense.keys();
		while (e.hasMoreElements() == true)
		{
			asysParmVector v = new asysParmVector();
			boolean blnTempLicense = false;

			String szKey = (String)e.nextElement();
			String szValue = (String)m_htLicense.get(szKey);
			int nIdx = Integer.parseInt(szValue);
			v.add(szKey);
			szValue = (String)m_vCount.elementAt(nIdx);
			v.add(szValue);
			szValue = (String)m_vLicenseKey.elementAt(nIdx);
			v.add(szValue);

			String szFeature = "!@#" + szKey + "_" + Integer.toString(m_nPort);
			szValue = (String)m_htTmpLicense.get(szFeature);
			int nStatus;
			if (szValue != null)
			{
				blnTempLicense = true;
				sbState.setLength(0);
				sbErrorMsg.setLength(0);
				// Calls b with the composed temporary key as its feature argument and keeps the
				// message b writes into sbErrorMsg. nStatus is forced to 0 so that the expiry
				// columns come from the cached stamp.
				b(szFeature, sbState, sbErrorMsg);
				szValue = sbErrorMsg.toString();
				v.add(szValue);
				nStatus = 0;
			}
			else
			{
				szValue = (String)m_vState.elementAt(nIdx);
				nStatus = Integer.parseInt(szValue);
				v.add(m_szStatesText[nStatus]);
			}
			v.add(Integer.toString(m_nCurrentCount[nIdx]));
			// Zero expiry days means the license never expires.
			if (m_nExpiredDays[nIdx] == 0) // Expiration date not required
			{
				szValue = "No Expiration Date";
				szExpiredDate = szValue;
			}
			else if (nStatus != 0) // Error in license
			{
				// For a license in an error state, the remaining-time column is "0" and the date
				// column shows the error text.
				szValue = "0";
				szExpiredDate = m_szStatesText[nStatus];
			}
			else
			{
				if (blnTempLicense == true)
				{
					szValue = (String)m_htTmpLicense.get(szFeature);
				}
				else
				{
					szValue = (String)m_vExpiredDate.elementAt(nIdx);
				}
				int nYear = Integer.parseInt(szValue.substring (0, 4));
				int nMonth = Integer.parseInt(szValue.substring (4, 6));
				int nDay = Integer.parseInt(szValue.substring (6, 8));
				int nHour = Integer.parseInt(szValue.substring (8, 10));
				int nMinute = Integer.parseInt(szValue.substring (10, 12));
				// The stored month is zero-based, so 1 is added for display: month digits "00"
				// appear as "01".
				szExpiredDate = szValue.substring (0, 4) + "-";
				if (nMonth + 1 < 10)
				{
					szExpiredDate += "0" + Integer.toString(nMonth + 1);
				}
				else
				{
					szExpiredDate += Integer.toString(nMonth + 1);
				}
				szExpiredDate += "-" + szValue.substring (6, 8) + " " + szValue.substring (8, 10) + ":" + szValue.substring (10, 12);

				GregorianCalendar now = new GregorianCalendar();
				GregorianCalendar TmpNow = new GregorianCalendar(nYear, nMonth, nDay, nHour, nMinute);

				long nowMs = now.getTime().getTime();
				long expire = TmpNow.getTime().getTime();
				// Same days and hours arithmetic as in b. Once the stamp has passed, both values
				// come out negative because Java integer division truncates toward zero.
				long days = (expire - nowMs)/1000/86400;
				long hrs = (expire - nowMs)/1000/3600 - (days * 24);
				szValue = Long.toString(days);
				if (days > 1 || days == 0)
				{
					szValue = szValue + " days and " + Long.toString(hrs);
				}
				else
				{
					szValue = szValue + " day and " + Long.toString(hrs);
				}
				if (hrs > 1 || hrs == 0)
				{
					szValue = szValue + " hours";
				}
				else
				{
					szValue = szValue + " hour";
				}
			}
			v.add(szValue);
			if (blnTempLicense == true)
			{
				v.add("Grace Period");
			}
			else
			{
				v.add(Integer.toString(m_nExpiredDays[nIdx]));
			}
			v.add(szExpiredDate);
			l.add(v);
		}
		// Temporary entries are listed only when no licensed feature produced a row.
		if (l.count() <= 0) // Check Grace period licenses
		{
			Enumeration e1 = m_htTmpLicense.keys();
			while (e1.hasMoreElements() == true)
			{
				asysParmVector v = new asysParmVector();

				String szKey = (String)e1.nextElement();
				String szValue = (String)m_htTmpLicense.get(szKey);
				// The feature name lies between the "!@#" prefix and the last underscore, so
				// "!@#REPORT_42" gives "REPORT".
				int nIdx = szKey.lastIndexOf("_");
				String szFeature = szKey.substring(3, nIdx);
				v.add(szFeature);
				// For these rows the count column is "0" and the key column holds the expiry
				// stamp.
				v.add("0");
				v.add(szValue);

				sbState.setLength(0);
				sbErrorMsg.setLength(0);
				b(szFeature, sbState, sbErrorMsg);
				String szValue1 = sbErrorMsg.toString();
				v.add(szValue1);
				v.add("0"); // Units in use
				int nYear = Integer.parseInt(szValue.substring (0, 4));
				int nMonth = Integer.parseInt(szValue.substring (4, 6));
				int nDay = Integer.parseInt(szValue.substring (6, 8));
				int nHour = Integer.parseInt(szValue.substring (8, 10));
				int nMinute = Integer.parseInt(szValue.substring (10, 12));

				szExpiredDate = szValue.substring (0, 4) + "-";
				if (nMonth + 1 < 10)
				{
					szExpiredDate += "0" + Integer.toString(nMonth + 1);
				}
				else
				{
					szExpiredDate += Integer.toString(nMonth + 1);
				}
				szExpiredDate += "-" + szValue.substring (6, 8) + " " + szValue.substring (8, 10) + ":" + szValue.substring (10, 12);

				GregorianCalendar now = new GregorianCalendar();
				GregorianCalendar TmpNow = new GregorianCalendar(nYear, nMonth, nDay, nHour, nMinute);

				long nowMs = now.getTime().getTime();
				long expire = TmpNow.getTime().getTime();
				long days = (expire - nowMs)/1000/86400;
				long hrs = (expire - nowMs)/1000/3600 - (days * 24);
				szValue = Long.toString(days);
				if (days > 1 || days == 0)
				{
					szValue = szValue + " days and " + Long.toString(hrs);
				}
				else
				{
					szValue = szValue + " day and " + Long.toString(hrs);
				}
				if (hrs > 1 || hrs == 0)
				{
					szValue = szValue + " hours";
				}
				else
				{
					szValue = szValue + " hour";
				}

				v.add(szValue);
				v.add("Grace Period");
				v.add(szExpiredDate);
				l.add(v);
			}
		}
		m_licenseInfo = l;
		return m_licenseInfo;
	}

	// h()
	public asysParmNameValue h()
	{
		// Result is "OK" when every state code is 0 and at least one exists; otherwise it is
		// "Warning". It becomes "Expired" when the number of temporary entries that b reports as
		// expired equals the number of licensed features, and that number is above zero.
		String szReturn = "OK";
		int nIdx;
		// The scan stops at the first code that is not 0.
		for (nIdx = 0; nIdx < m_vState.size(); ++nIdx)
		{
			int nIdx2 = Integer.parseInt( (String)m_vState.elementAt(nIdx));
			if (nIdx2 != 0) // Not OK
			{
				szReturn = "Warning";
				break;
			}
		}
		if (szReturn.equals("OK") == false)
		{
			int nTotalFeature = m_htLicense.size();
			int nExpiredCount = 0;
			StringBuffer sbState = new StringBuffer();
			StringBuffer sbErrorMsg = new StringBuffer();

			Enumeration e1 = m_htTmpLicense.keys();
			while (e1.hasMoreElements() == true)
			{
				String szKey = (String)e1.nextElement();
				nIdx = szKey.lastIndexOf("_");
				String szFeature = szKey.substring(3, nIdx);
				sbState.setLength(0);
				sbErrorMsg.setLength(0);
				// b finds each of these features through the temporary cache, so the stored stamp
				// is compared against the current time.
				b(szFeature, sbState, sbErrorMsg);
				if (sbState.charAt(0) == m_szStates[5].charAt(0)) // expired
				{
					++nExpiredCount;
				}
			}
			if (nExpiredCount == nTotalFeature && nTotalFeature > 0)
			{
				szReturn = "Expired";
			}
		}
		else if (m_vState.size() <= 0)
		{
			// An empty state vector also gives "Warning".
			szReturn = "Warning";
		}
		asysParmNameValue nv = new asysParmNameValue("STATUS", szReturn);
		return nv;
	}

	/*
	 * private readLicenseFile(sbErr)
	 * Read license file and store its data in the member tables
	 */
	private boolean readLicenseFile(StringBuffer sbErr)
	{
		boolean blnOK = false;
		// The file name is fixed and placed under m_szPath.
		m_szLicenseFile = m_szPath + "xvarmlic.cfg";
		BufferedReader br = null;
		// The encoding is chosen by a trial read of the whole file.
		boolean blnUnicode = isUnicode(m_szLicenseFile);
		boolean blnDeleteThreadStarted = false;
		deleteThread dThread = null;

		try
		{
			if (blnUnicode == true)
			{
				br =
					new BufferedReader(
						new InputStreamReader(
							new FileInputStream(m_szLicenseFile),
							"Unicode"));
			}
			else
			{
				br = new BufferedReader(new FileReader(m_szLicenseFile));
			}
			String szLine; // license line
			String szCount = null;
			String szFeature = null;
			String szPortNumber = null;
			String szLK = null;
			String szDate = "";
			String szExpiredDays;
			// Expected line format is "feature port count key [expiredDays]", separated by spaces;
			// blank lines and lines starting with # are skipped.
			while ((szLine=br.readLine()) != null)
			{
				szLine = szLine.trim();
				if (szLine.length() > 0)
				{
					// Check for commented line
					if (szLine.startsWith("#") == true)
					{
						continue;
					}
				}
				else
				{
					continue;
				}

				StringTokenizer st = new StringTokenizer(szLine, " ");
				if (st.hasMoreTokens() == false)
				{
					continue;
				}
				szFeature = st.nextToken().trim();
				// The index is assigned before validation, so a line that fails validation still
				// takes a slot in every parallel vector.
				m_nFeatureCount++;
				m_htLicense.put(
					szFeature,
					Integer.toString(m_nFeatureCount));

				szPortNumber = st.nextToken().trim();
				szCount = st.nextToken().trim();
				szLK = st.nextToken().trim();
				try
				{
					// The fifth token is optional; when it is missing it becomes "-1", which later
					// gives state 9.
					szExpiredDays = st.nextToken();
				}
				catch (Exception e)
				{
					szExpiredDays = "-1";
				}
				int nExpiredDays;
				try
				{
					nExpiredDays = Integer.parseInt(szExpiredDays);
				}
				catch (NumberFormatException nfe2)
				{
					nExpiredDays = -1;
				}
				m_vFeature.addElement(szFeature);
				m_vCount.addElement(szCount);
				m_vLicenseKey.addElement(szLK);
				// The raw token is stored here and parsed into m_nExpiredDays after the loop.
				m_vExpiredDays.addElement(szExpiredDays);

				// Records whether a decoded stamp was appended for this line, so the placeholder
				// below is added only when none was.
				boolean blnDateSet = false;
				if (nExpiredDays < 0)
				{
					m_vState.addElement(m_szStates[9]);
				}
				else
				{
					int nCount = -1;
					int nPortNumber = -1;
					try
					{
						nCount = Integer.parseInt(szCount);
						nPortNumber = Integer.parseInt(szPortNumber);
						// The port field must equal this instance's m_nPort.
						if (nPortNumber != m_nPort)
						{
							m_vState.addElement(m_szStates[3]);
						}
						else
						{
							// The last character of the key is the random digit and the one before
							// it is the checksum. A random character that is not a digit throws
							// here; because count and port are already parsed at that point, the
							// handler below assigns state 2.
							String szRandom = String.valueOf(szLK.charAt(szLK.length() - 1));
							String szChkSum = String.valueOf(szLK.charAt(szLK.length() - 2));
							int nRandom = Integer.parseInt(szRandom);
							// The count decoded from the key must equal the plain count field.
							int nCnt = getLicCount(szLK, nRandom);
							if (nCnt != nCount)
							{
								m_vState.addElement(m_szStates[8]);
							}
							else
							{
								szDate = getLicDate(szLK, nRandom);
								// A decoded date has 19 digits: a 12-digit stamp followed by a
								// 7-digit day count.
								if (szDate.length() != 19)
								{
									m_vState.addElement(m_szStates[7]);
								}
								else
								{
									String szDays = szDate.substring(12);
									int nDays = Integer.parseInt(szDays);
									// The day count embedded in the key must match the fifth
									// token.
									if (nDays != nExpiredDays)
									{
										m_vState.addElement(m_szStates[9]);
									}
									else
									{
										try
										{
											// Return codes are 0 for valid and not expired, 1 for
											// a malformed date and 2 for expired.
											int nCode = checkExpiredDate(nDays, szDate);
											if (nCode == 0) // Not expired
											{
												m_vExpiredDate.addElement(szDate.substring(0, 12));
												blnDateSet = true;
												// Rebuilds the key that this machine's signature and
												// these fields should produce; only an exact match
												// gives state "0".
												String szLicenseKey =
													getLicenseKey(m_szHardwareSig, nCount, nPortNumber, szFeature, szChkSum, nRandom, szDate);
												if (szLicenseKey.equals(szLK))
												{
													m_vState.addElement(m_szStates[0]);
													// The first valid line starts the deletion thread.
													// For every valid feature, the temporary entries for
													// its port and for the root id are queued, so their
													// grace entries are removed.
													if (!blnDeleteThreadStarted)
													{
														dThread = new deleteThread();
														final Thread t = new Thread(dThread);
														t.start();
														blnDeleteThreadStarted = true;
													}
													if (dThread != null)
													{
														String szData = "!@#" + szFeature + "_" + szPortNumber;
														dThread.putTrans(szData);
														String szRootUserId = "!@#" + szFeature + "_0";
														dThread.putTrans(szRootUserId);
													}
												}
												else
												{
													m_vState.addElement(m_szStates[2]);
												}
											}
											else if (nCode == 1) // Bad date
											{
												m_vState.addElement(m_szStates[7]);
											}
											else if (nCode == 2) // Expired
											{
												m_vState.addElement(m_szStates[5]);
												m_vExpiredDate.addElement(szDate.substring(0, 12));
												blnDateSet = true;
											}
										}
										catch (NumberFormatException nfe)
										{
											m_vState.addElement(m_szStates[9]);
										}
									}
								}
							}
						}
					}
					catch (NumberFormatException nfe)
					{
						// A count still at -1 means its parse threw; otherwise the port parse
						// threw; otherwise the failure came from the key's random digit.
						if (nCount == -1)
						{
							m_vState.addElement(m_szStates[8]);
						}
						else if (nPortNumber == -1)
						{
							m_vState.addElement(m_szStates[3]);
						}
						else
						{
							m_vState.addElement(m_szStates[2]);
						}
					}
				}
				// A current-time placeholder keeps m_vExpiredDate aligned with the other vectors.
				if (blnDateSet == false)
				{
					szDate = generateExpiredDate(0, false);
					m_vExpiredDate.addElement(szDate);
				}
			} // end while
			br.close();
			br = null;
			blnOK = true;
			// On success sbErr starts with code "0".
			sbErr.append(m_szStates[0]);
			// Turns the last index into a line count and allocates the arrays. With no license
			// lines the counter stays -1 and the arrays stay null.
			if (m_nFeatureCount >= 0)
			{
				m_nFeatureCount++;
				m_nCurrentCount = new int[m_nFeatureCount];
				int i;
				for (i = 0; i < m_nFeatureCount; ++i)
				{
					m_nCurrentCount[i] = 0;
				}
				m_nCount = new int[m_nFeatureCount];
				for (i = 0; i < m_nFeatureCount; ++i)
				{
					String szValue = (String)m_vCount.elementAt(i);
					m_nCount[i] = Integer.parseInt(szValue);
				}
				m_nExpiredDays = new int[m_nFeatureCount];
				for (i = 0; i < m_nFeatureCount; ++i)
				{
					String szValue = (String)m_vExpiredDays.elementAt(i);
					m_nExpiredDays[i] = Integer.parseInt(szValue);
				}
			}
		}
		catch (FileNotFoundException fe)
		{
			// The "4" prefix marks a missing file; a removes the first character to get the
			// message.
			sbErr.append(m_szStates[4]);
			sbErr.append("License File :" + m_szLicenseFile + " is not found");
		}
		catch (IOException ie)
		{
			// An I/O error is reported with the prefix "1".
			sbErr.append(m_szStates[1]);
			sbErr.append(
				"Error reading license file ["
					+ m_szLicenseFile
					+ "] :"
					+ ie.getMessage());
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException ie2)
				{
				}
				br = null;
			}
		}
		// The sentinel wakes the deletion thread, which then removes every id queued before it.
		if (dThread != null)
		{
			dThread.putTrans("$$DONEDELETEPASSWORD$$");
		}
		return blnOK;
	}

	/**
	 * Decodes the 6-character count field of a key and returns -1 when the key is too short or a
	 * character is not in the count mask.
	 */
	private int getLicCount(String szLK, int nRand)
	{
		int nLK;
		int nCount = -1;
		String szCount = "";
		// With random 0 the layout is feature code (2), port code (2), count (6), date (19),
		// hardware part, checksum and random digit, so the count sits at positions 4 to 9.
		if (nRand == 0)
		{
			szCount = szLK.substring(4, 10);
		}
		else
		{
			// 4 of the prefix and 2 checksum and random chars
			// at the end
			szLK = szLK.substring(0, szLK.length() - 2);
			nLK = szLK.length();
			// Hardware length is the key length, minus the two trailing characters, minus the 29
			// payload characters.
			int nHardLen = nLK - 10 - 19;
			if (nHardLen < 0)
			{
				return nCount;
			}

			// 10 + 19 is where the hardware signatures are added
			int nTotalHard = nRand * 5;
			int nCurrPos;
			int nIdx;
			++nRand;
			// With random r, payload character k lands at (r+1)(k+1)-1 as long as r(k+1) is below
			// the hardware length; the count starts at payload character 4. Example: r=2 and 29
			// hardware characters give positions 14, 17, 20, 23, 26 and 29, with nTotalHard
			// running 10 to 20, so all six are interleaved.
			for (nIdx = 0, nCurrPos = (nRand * 5) - 1; nIdx < 6 && nCurrPos < nLK && nTotalHard < nHardLen; ++nIdx, nCurrPos += nRand, nTotalHard += nRand - 1)
			{
				szCount += String.valueOf(szLK.charAt(nCurrPos));
			}
			// When no count character is interleaved, all six come from the tail after the
			// hardware part, at payload offset 4.
			if (nIdx == 0) // no count interleaved with the hardware signature
			{
				szCount = szLK.substring(nHardLen + 4, nHardLen + 4 + 6);
			}
			else if (nIdx < 6)
			{
				// The rest of the field follows in the tail, starting at payload offset 4 plus the
				// characters already taken.
				int nNo = 6 - nIdx;
				nCurrPos = nHardLen + 4 + nIdx;
				String szTmp = szLK.substring(nCurrPos, nCurrPos + nNo);
				szCount += szTmp;
			}
		}

		if (szCount.length() == 6)
		{
			nCount = 0;
			int nIdx;
			// Place value of the first digit; it falls by a factor of ten for each of the six
			// digits.
			int nNbr = 100000;
			// Restores r after the loop's increment, or uses 1 when r is 0, which matches the
			// multiplier used by the encoder.
			if (nRand > 1)
			{
				--nRand;
			}
			else if (nRand == 0)
			{
				nRand = 1;
			}
			String szChar;
			int nPos;
			for (nIdx = 0; nIdx < 6; ++nIdx)
			{
				szChar = String.valueOf(szCount.charAt(nIdx));
				nPos = m_szCountMask.indexOf(szChar);
				if (nPos < 0)
				{
					nCount = -1;
					return nCount;
				}
				// Decoding reverses (digit code + i*r) mod 29. Example: digit '5' (code 53) at i=2
				// with r=3 encodes to index 59 mod 29 = 1; decoding gives 1 - 6 + 29 = 24, then
				// adds 29 because 24 < 48 to reach 53, and 53 - 48 = 5.
				nPos = nPos - (nIdx * nRand);
				nPos += m_nCountMask;
				if (nPos < 48)
				{
					nPos += m_nCountMask;
				}
				nPos -= 48; 
				nCount += (nPos * nNbr);
				nNbr /= 10;
			}
		}
		return nCount;
	}

	/**
	 * Decodes the 19-character date field at payload offset 10 of the key and returns "" when it
	 * cannot be decoded.
	 */
	private String getLicDate(String szLK, int nRand)
	{
		String szDate = "";
		int nLK;
		int nLK1 = szLK.length();
		if (nLK1 < 30) return szDate;
		if (nRand == 0)
		{
			szDate = szLK.substring(10, 29);
		}
		else
		{
			// 4 of the prefix and 2 checksum and random chars
			// at the end
			szLK = szLK.substring(0, szLK.length() - 2);
			nLK = szLK.length();
			int nHardLen = nLK - 10 - 19;

			// 10 + 19 is where the hardware signatures are added
			int nTotalHard = nRand * 11;
			int nCurrPos;
			int nIdx;
			++nRand;
			// Same interleaving as the count but at payload offset 10, so the first character is
			// at 11(r+1)-1 and 11r hardware characters come before it.
			for (nIdx = 0, nCurrPos = (nRand * 11) - 1; nIdx < 19 && nCurrPos < nLK && nTotalHard < nHardLen; ++nIdx, nCurrPos += nRand, nTotalHard += nRand - 1)
			{
				szDate += String.valueOf(szLK.charAt(nCurrPos));
			}
			if (nIdx == 0) // no date interleaved with the hardware signature
			{
				szDate = szLK.substring(nHardLen + 10, nHardLen + 10 + 19);
			}
			else if (nIdx < 19)
			{
				int nNo = 19 - nIdx;
				nCurrPos = nHardLen + 10 + nIdx;
				String szTmp = szLK.substring(nCurrPos, nCurrPos + nNo);
				szDate += szTmp;
			}
		}

		if (szDate.length() == 19)
		{
			int nIdx;
			String szChar;
			int nPos;
			// Restores r after the increment above.
			if (nRand > 0)
			{
				--nRand;
			}
			String szOrigDate = "";
			for (nIdx = 0; nIdx < 19; ++nIdx)
			{
				szChar = String.valueOf(szDate.charAt(nIdx));
				nPos = m_szExpiredDaysMask.indexOf(szChar);
				// The digit is the mask index minus (position + r). Example: digit 7 at i=3 with
				// r=2 encodes to index 12, and 12 - 5 = 7. A negative result stops decoding and
				// empties the date.
				nPos = nPos - (nIdx + nRand);
				if (nPos < 0)
				{
					szOrigDate = "";
					break;
				}
				szOrigDate += Integer.toString(nPos);
			}
			szDate = szOrigDate;
			if (szDate.length() < 12) // undecodable date
			{
				return "";
			}
			// The 7-digit day count after the 12-digit stamp must parse as a non-negative number.
			String szDays = szDate.substring(12);
			try
			{
				int nD = Integer.parseInt(szDays);
				if (nD < 0)
				{
					szDate = "";
				}
			}
			catch (NumberFormatException e3)
			{
				szDate = "";
			}
		}
		else
		{
			szDate = "";
		}
		return szDate;
	}

	/*
	 * getLicenseKey(String szHardwareSig, int nCount, int nPortNumber, String szFeature, String szChkSum, int nRandom, String szDate)
	 * Generate license key
	 */
	private String getLicenseKey(String szHardwareSig, int nCount, int nPortNumber, String szFeature, String szChkSum, int nRandom, String szDate)
	{
		// Builds the key expected for these inputs, or returns "" when the supplied checksum
		// character differs from the one computed here.
		String szLicenseKey;
		String szFeatureCode;
		String szCount;
		String szPortNumber;
		String szHardware;
		String szExpiredDate;
		int nLen = szFeature.length();
		int nEven = 0;
		int nOdd = 0;
		int i;
		// Feature code: sums of character codes at even and at odd positions, each taken mod 29.
		// "AB" gives 65 and 66, so indices 7 and 8.
		for (i = 0; i < nLen; ++i)
		{
			if (i % 2 == 0)
			{
				nEven += (int)szFeature.charAt(i);
			}
			else
			{
				nOdd += (int)szFeature.charAt(i);
			}
		}
		nEven %= m_nFeatureMask;
		nOdd %= m_nFeatureMask;
		szFeatureCode = 
			String.valueOf((char)m_szFeatureMask.charAt(nEven)) +
			String.valueOf((char)m_szFeatureMask.charAt(nOdd));
		String szTmp = Integer.toString(nPortNumber);
		nLen = szTmp.length();
		nEven = 0;
		nOdd = 0;
		// Port code works the same way mod 23: "42" gives 52 and 50, so indices 6 and 4.
		for (i = 0; i < nLen; ++i)
		{
			if (i % 2 == 0)
			{
				nEven += (int)szTmp.charAt(i);
			}
			else
			{
				nOdd += (int)szTmp.charAt(i);
			}
		}
		nEven %= m_nPortNumberMask;
		nOdd %= m_nPortNumberMask;
		szPortNumber = 
			String.valueOf((char)m_szPortNumberMask.charAt(nEven)) +
			String.valueOf((char)m_szPortNumberMask.charAt(nOdd));
		szTmp = Integer.toString(nCount);
		nLen = szTmp.length();
		szCount = "";
		// Multiplier for the count digits: nRandom, or 1 when nRandom is 0.
		if (nRandom == 0)
		{
			nOdd = 1;
		}
		else
		{
			nOdd = nRandom;
		}
		// Pads the count with zeros, so 42 becomes "000042".
		for (i = 0; i < (m_nCountLength - nLen); ++i)
		{
			szCount += "0";
		}
		szTmp = szCount + szTmp;
		szCount = "";
		for (i = 0; i < m_nCountLength; ++i)
		{
			// Each padded digit's character code plus i times the multiplier, taken mod 29, picks
			// one mask character.
			nEven = (int)szTmp.charAt(i) + (i * nOdd);
			nEven %= m_nCountMask;
			szCount += String.valueOf((char)m_szCountMask.charAt(nEven));
		}
		nLen = szHardwareSig.length();
		szHardware = "";
		// Maps signature characters through the two aligned tables; characters not found in
		// m_szHWMaskNew are dropped.
		for (i = 0; i < nLen; ++i)
		{
			char cValue = szHardwareSig.charAt(i);
			for (int j = 0; j < m_nHWMask; ++j)
			{
				if (cValue == m_szHWMaskNew.charAt(j))
				{
					szHardware += String.valueOf((char)m_szHWMaskOrg.charAt(j));
				}
			}
		}
		szHardwareSig = szHardware;
		nLen = szHardwareSig.length();
		szHardware = "";
		// At most 29 remapped characters are kept, each character code taken mod 29.
		for (i = 0; i < nLen && i < m_nHardwareMask; ++i)
		{
			nEven = (int)szHardwareSig.charAt(i);
			nEven %= m_nHardwareMask;
			szHardware += String.valueOf((char)m_szHardwareMask.charAt(nEven));
		}

		szExpiredDate = "";
		nLen = szDate.length();
		for (i = 0; i < nLen; ++i)
		{
			// Each date digit plus its position plus nRandom, taken mod 31, picks one mask
			// character; a non-digit throws NumberFormatException, which readLicenseFile turns
			// into state 9.
			nEven = Integer.parseInt(String.valueOf(szDate.charAt(i))) + i + nRandom;
			nEven %= m_nExpiredDaysMask;
			szExpiredDate += String.valueOf((char)m_szExpiredDaysMask.charAt(nEven));
		}
		nEven = 0;
		// Checksum: the sum of the character codes of all encoded parts, taken mod 37.
		for (i = 0; i < szFeatureCode.length(); ++i)
		{
			nEven += (int)szFeatureCode.charAt(i);
		}
		for (i = 0; i < szPortNumber.length(); ++i)
		{
			nEven += (int)szPortNumber.charAt(i);
		}
		for (i = 0; i < szCount.length(); ++i)
		{
			nEven += (int)szCount.charAt(i);
		}
		for (i = 0; i < szHardware.length(); ++i)
		{
			nEven += (int)szHardware.charAt(i);
		}
		for (i = 0; i < szExpiredDate.length(); ++i)
		{
			nEven += (int)szExpiredDate.charAt(i);
		}
		nEven %= m_nCheckSumMask;
		String szChkSum2 = String.valueOf(m_szCheckSumMask.charAt(nEven));
		if (szChkSum.equals(szChkSum2) == true) // OK
		{
			szTmp = szFeatureCode + szPortNumber + szCount + szExpiredDate;
			nLen = szHardware.length();
			int nLen2 = szTmp.length();
			int nHard = 0;
			int nCurr = 0;
			szLicenseKey = "";
			nEven = nRandom;
			if (nEven == 0)
			{
				// With random 0 the parts are simply joined, with the hardware part last.
				szLicenseKey = szFeatureCode + szPortNumber + szCount + szExpiredDate + szHardware;
			}
			else
			{
				// One payload character goes in after every nRandom hardware characters. Example:
				// r=2 with 29 hardware and 29 payload characters inserts payload at nHard 2, 4 and
				// so on up to 28, which is 14 characters; the remaining 15 are appended after the
				// loop.
				while (nHard < nLen)
				{
					if (nHard == nEven)
					{
						if (nCurr < nLen2)
						{
							szLicenseKey += String.valueOf((char)szTmp.charAt(nCurr++));
							nEven += nRandom;
						}
						else
						{
							// If the payload runs out at a marker position, a hardware character
							// is taken instead.
							szLicenseKey += String.valueOf((char)szHardware.charAt(nHard++));
						}
					}
					else
					{
						szLicenseKey += String.valueOf((char)szHardware.charAt(nHard++));
					}
				}
				for (i = nCurr; i < nLen2; ++i)
				{
					szLicenseKey += String.valueOf((char)szTmp.charAt(i));
				}
			}
			// The key ends with the checksum character and the random digit, which getLicCount and
			// getLicDate strip before decoding.
			szLicenseKey += szChkSum + Integer.toString(nRandom);
		}
		else
		{
			szLicenseKey = "";
		}
		return szLicenseKey;
	}

	/**
	 * Returns 1 for a stamp outside the accepted ranges, 2 for a past expiry when nDays is
	 * positive, and 0 otherwise.
	 */
	private int checkExpiredDate(int nDays, String szDate)
	{
		int nOK = 0;
		int nYear = Integer.parseInt(szDate.substring(0, 4));
		int nMonth = Integer.parseInt(szDate.substring(4, 6));
		int nDay = Integer.parseInt(szDate.substring(6, 8));
		int nHour = Integer.parseInt(szDate.substring(8, 10));
		int nMinute = Integer.parseInt(szDate.substring(10, 12));

		// The month is zero-based, 0 to 11; the year has a lower bound; day, hour and minute are
		// range-checked.
		if (nMonth < 0 || nMonth > 11 ||
			nDay < 1 || nDay > 31 ||
			nYear < 2002 ||
			nHour < 0 || nHour > 23 ||
			nMinute < 0 || nMinute > 59)
		{
			nOK = 1;
		}
		else
		{
			// February (index 1) rejects days above 29; for the other months only the limit of 31
			// applies.
			if (nMonth == 1 && nDay > 29)
			{
				nOK = 1;
			}
			else if (nDays > 0)
			{
				// Only licenses with a positive day count are compared with the clock; a count of
				// zero never expires.
				GregorianCalendar now = new GregorianCalendar();
				GregorianCalendar Tmpnow = new GregorianCalendar(nYear, nMonth, nDay, nHour, nMinute);
				if (now.after(Tmpnow) == true)
				{
					nOK = 2;
				}
			}
		}

		return nOK;
	}

	/**
	 * Returns the 12-digit stamp for now plus nDays, with a zero-based month, and appends the day
	 * count padded to 7 digits when blnDays is set; 5 days gives "0000005".
	 */
	private String generateExpiredDate(int nDays, boolean blnDays)
	{
		GregorianCalendar now = new GregorianCalendar();
		if (nDays > 0)
		{
			now.add(GregorianCalendar.DATE, nDays);
		}
		int nYear = now.get(GregorianCalendar.YEAR);
		int nMonth = now.get(GregorianCalendar.MONTH);
		int nDay = now.get(GregorianCalendar.DATE);
		int nHour = now.get(GregorianCalendar.HOUR_OF_DAY);
		int nMinute = now.get(GregorianCalendar.MINUTE);
		String szDate = Integer.toString(nYear);
		
		String szTmp = Integer.toString(nMonth);
		if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
		else szDate = szDate + szTmp;
		
		szTmp = Integer.toString(nDay);
		if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
		else szDate = szDate + szTmp;

		szTmp = Integer.toString(nHour);
		if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
		else szDate = szDate + szTmp;
		
		szTmp = Integer.toString(nMinute);
		if (szTmp.length() == 1) szDate = szDate + "0" + szTmp;
		else szDate = szDate + szTmp;

		String szExpiredDate = "";
		if (blnDays == true)
		{
			szTmp = Integer.toString(nDays);
			int nLen = szTmp.length();
			String szExpiredDays = "";
			for (int i = 0; i < 7 - nLen; ++i)
			{
				szExpiredDays += "0";
			}
			szExpiredDays += szTmp;
			szDate += szExpiredDays;
			szExpiredDate = szDate;
		}
		else
		{
			szExpiredDate = szDate;
		}

		return szExpiredDate;
	}

	/**
	 * Trial-reads the whole file as "Unicode" (UTF-16 in Java). Any exception makes the result
	 * false, including a missing file or a line that splits into fewer than four tokens; otherwise
	 * the result is true.
	 */
	private boolean isUnicode(String szFile)
	{
		boolean blnUnicode = true;
		BufferedReader br = null;

		try
		{
			br =
				new BufferedReader(
					new InputStreamReader(
						new FileInputStream(szFile),
						"Unicode"));
			String szLine; // license line
			String szCount = null;
			String szFeature = null;
			String szPortNumber = null;
			String szLK = null;
			String szExpiredDays = null;
			while ((szLine=br.readLine()) != null)
			{
				szLine = szLine.trim();
				if (szLine.length() > 0)
				{
					// Check for commented line
					if (szLine.startsWith("#") == true)
					{
						continue;
					}
				}
				else
				{
					continue;
				}
				StringTokenizer st = new StringTokenizer(szLine, " ");
				if (st.hasMoreTokens() == false)
				{
					continue;
				}
				szFeature = st.nextToken().trim();
				szPortNumber = st.nextToken().trim();
				szCount = st.nextToken().trim();
				szLK = st.nextToken().trim();
				try
				{
					szExpiredDays = st.nextToken();
				}
				catch (Exception e)
				{
					szExpiredDays = "-1";
				}
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			blnUnicode = false;
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (Exception e1)
				{
				}
			}
		}

		return blnUnicode;
	}

	/**
	 * Background worker that collects user ids through putTrans, wakes up on the sentinel, pauses,
	 * deletes every queued id from both password files and then ends.
	 */
	class deleteThread implements Runnable
	{
		private boolean m_terminate = false;
		private asysPassword m_pwd1d = null;
		private asysPassword m_pwd2d = null;
		private Vector m_queue = new Vector();

		public void run()
		{
			// process always sets m_terminate, so the loop ends after the first wake-up.
			while (m_terminate == false)
			{
				waitTrans();
				process();
			}
			m_pwd1d = null;
			m_pwd2d = null;
		}

		private synchronized void waitTrans()
		{
			try
			{
				// Waits on this object's monitor until putTrans or stop calls notify; an interrupt
				// is swallowed.
				wait();
			}
			catch (Exception e)
			{
			}
		}

		public synchronized void putTrans(String szUserId)
		{
			m_queue.addElement(szUserId);
			// Only the sentinel wakes the worker; ordinary ids are only queued.
			if (szUserId.equals("$$DONEDELETEPASSWORD$$") == true)
			{
				notify();
			}
		}

		/**
		 * Ends the loop and wakes the worker if it is waiting.
		 */
		public synchronized void stop()
		{
			m_terminate = true;
			notify();
		}

		private synchronized void process()
		{
			// sleep for 20 seconds
			try
			{
				// Pauses 20 seconds before deleting anything.
				Thread.sleep(20000);
			}
			catch (Exception e)
			{
			}
			
			// size - 1 skips the last element, which is the sentinel when putTrans calls arrive in
			// the order readLicenseFile makes them.
			int nSize = m_queue.size() - 1;
			for (int i = 0; i < nSize; ++i)
			{
				String szUserId = (String)m_queue.elementAt(i);
				removeLMPassword(szUserId);
			}
			m_terminate = true;
		}

		/**
		 * Deletes the id from both files whatever happens. It returns file 2's result when the
		 * file 1 delete succeeded, and file 1's code otherwise. The paths come from the outer
		 * fields, which hold the bare file names until b adds m_szPath.
		 */
		private int removeLMPassword(String szData)
		{
			int nRc;
			if (m_pwd1d == null)
			{
				m_pwd1d = new asysPassword(m_szPasswordFile1);
			}
			nRc = m_pwd1d.delete(szData);
			if (m_pwd2d == null)
			{
				m_pwd2d = new asysPassword(m_szPasswordFile2);
			}
			if (nRc == 0)
			{
				nRc = m_pwd2d.delete(szData);
			}
			else
			{
				m_pwd2d.delete(szData);
			}
			return nRc;
		}
	}
}
