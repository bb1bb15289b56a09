/*
 * Parses the comma-separated numeric "range" and "list" settings into int arrays for later checks,
 * and keeps the "dest" value as given. Each setValues call re-parses only the named setting, and
 * an empty value leaves the previous arrays in place.
 */
package com.melrelix.agents.audit;

import java.util.StringTokenizer;
import java.util.Vector;

public class asysAuditPPStru {

	public String m_szRange = null;
	public String m_szList = null;
	public String m_szDest = "all";
	public int[] m_nList = null;
	/**
	 * Row 0 holds lower bounds and row 1 upper bounds, so range i is m_nRange[0][i] to
	 * m_nRange[1][i].
	 */
	public int[][] m_nRange = null;
	public int m_nListSize = 0;
	public int m_nRangeSize = 0;

	public void setValues(String name, String value) {
		if (name.equalsIgnoreCase("range")) {
			m_szRange = value;
			setData("range");
		} else if (name.equalsIgnoreCase("list")) {
			m_szList = value;
			setData("list");
		} else if (name.equalsIgnoreCase("dest")) {
			m_szDest = value;
			setData("dest");
		}
	}

	protected void setData(String name) {
		if (name.equalsIgnoreCase("range")) {
			// Put all values for further use
			if (m_szRange.length() > 0) {
				int nTwo = 0;
				Vector v = new Vector();
				StringTokenizer st = new StringTokenizer(m_szRange, ",");
				StringTokenizer st1;
				String szData;
				while (st.hasMoreTokens()) {
					st1 = new StringTokenizer(st.nextToken(), "-");
					// Only the first two dash-separated numbers of each piece are used; an empty
					// piece before a dash is skipped, so "-5" is read as 5 upward.
					while (st1.hasMoreTokens() && nTwo < 2) {
						nTwo++;
						szData = st1.nextToken();
						// Non-numeric bounds count as 0
						try {
							Integer.parseInt(szData);
						} catch (NumberFormatException nfe) {
							szData = "0";
						}
						v.addElement(szData);
					}

					// A range without an upper bound is open-ended
					if (nTwo == 1) {
						// "10-20,30" gives bounds 10,20,30,999999, so m_nRange[0] is {10,30} and
						// m_nRange[1] is {20,999999}.
						v.addElement("999999");
					}
					nTwo = 0;
				}

				if (v.size() > 0) {
					m_nRangeSize = v.size() / 2;
					m_nRange = new int[2][m_nRangeSize];
					int i = 0;
					while (i < m_nRangeSize) {
						m_nRange[0][i] = Integer.parseInt((String) v
								.get(2 * i));
						m_nRange[1][i] = Integer.parseInt((String) v
								.get(2 * i + 1));
						// An inverted range such as 20-10 becomes 0-0.
						if (m_nRange[1][i] < m_nRange[0][i]) {
							m_nRange[0][i] = 0;
							m_nRange[1][i] = 0;
						}
						i++;
					}
				}
			}
		} else if (name.equalsIgnoreCase("list")) {
			// Put all values for further use
			if (m_szList.length() > 0) {
				Vector v = new Vector();
				StringTokenizer st = new StringTokenizer(m_szList, ",");
				String szData;
				while (st.hasMoreTokens()) {
					szData = st.nextToken();
					// Non-numeric entries count as 0
					try {
						Integer.parseInt(szData);
					} catch (NumberFormatException nfe) {
						szData = "0";
					}
					v.addElement(szData);
				}

				// "3,x,7" gives m_nList {3,0,7}.
				if (v.size() > 0) {
					m_nListSize = v.size();
					m_nList = new int[m_nListSize];
					for (int i = 0; i < m_nListSize; i++) {
						m_nList[i] = Integer.parseInt((String) v
								.get(i));
					}
				}
			}
		} else if (name.equalsIgnoreCase("dest")) {

		}
	}
}
