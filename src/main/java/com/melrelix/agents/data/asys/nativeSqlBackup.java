/*
 * Builds and runs the SQL for a volume backup, which joins the element table to its content rows
 * for one volume and optionally to a user index table. makeContentsQuery returns the row query for
 * a caller to run. getAllContentsCnt and getLastElement run their own count and highest-ElementId
 * queries on the given connection. Failures are reported through the err buffer plus a sentinel
 * return value, not by throwing. pre is put in front of every table name, so pre "x_" reads from
 * x_asysElement and x_asysContentElement.
 */
package com.melrelix.agents.data.asys;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class nativeSqlBackup {
	
	/**
	 * Get number of elements which will be backuped
	 */
	static public int getAllContentsCnt(Connection m_con, String volumeId, String usrTable, String pre, StringBuffer err) {
		String query = nativeSqlBackup.makeContentsCntQuery(volumeId, usrTable, pre);
		int res = 0;
		try {
			Statement s = m_con.createStatement();
			ResultSet rs = s.executeQuery(query);
			if (rs.next()) res  = rs.getInt(1);

			rs.close();
			s.close();

			return res;
		} catch (SQLException se) {
			err.append(se.getMessage() + "(" + se.getErrorCode() + ")");
			return -1;
		}
	}
	
	
	/**
	 * get last Elementid of contentelement
	 */
	static public String getLastElement(Connection m_con, String volumeId, String usrTable, String pre, StringBuffer err) {
		// The query sorts ElementId descending, so the first row read is the highest id for the
		// volume.
		String query = nativeSqlBackup.makeLastElementQuery(volumeId, usrTable, pre);
		String res = "";
		try {
			Statement s = m_con.createStatement();
			ResultSet rs = s.executeQuery(query);
			// Only the first row is ever read, so the fetch size is set to one row.
			rs.setFetchSize(1);
			if (rs.next()) res  = rs.getString(1); 

			rs.close();
			s.close();

			// An empty result gives "", while an SQLException gives null, so callers can tell "no
			// elements" from a failure.
			return res;
		} catch (SQLException se) {
			err.append(se.getMessage() + "(" + se.getErrorCode() + ")");
			return null;
		}
	}

	/**
	 * Escape single quotes of a value placed inside an SQL string literal
	 */
	static private String quote(String value) {
		// Doubles each single quote so the value stays inside its literal, for example O'Brien
		// becomes O''Brien. A null value stays null, and string concatenation then writes it into
		// the query as null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Make contents query
	 */
	static public String makeContentsQuery(String m_volumeId, String usrTable, Vector cols, String pre) {

		StringBuffer query=new StringBuffer();
		StringBuffer select_query = new StringBuffer();
		select_query.append("select ");
		select_query.append("a.ElementId, a.Descr, a.UserSClass, a.EClassId, a.Expiration, "); 
		// the 14 columns asysArchiveBackup writes (and asysDataRecovery reads) before the user index fields
		select_query.append("b.VolumeId, b.FileKey, b.FileSize, b.CreateDate, b.LastAccess, b.ContentType, b.ContentClassId, b.WriteDate, b.Retention");		

		StringBuffer from_query = new StringBuffer();
		from_query.append("from " + pre + "asysElement a, " + pre + "asysContentElement b");

		StringBuffer where_query = new StringBuffer();
		where_query.append("where a.ElementId=b.ElementId ");
		
		if(cols==null) {
			where_query.append("and b.VolumeId='" +  quote(m_volumeId) + "' order by a.ElementId");
			query.append(select_query.toString());
			query.append(" ");
			query.append(from_query.toString());
			query.append(" ");
			query.append(where_query.toString());
		} else {
			// Each user field is appended in Vector order after the fixed columns. For example,
			// cols ["Name","Date"] adds ", c.Name, c.Date", so those fields arrive in that order
			// after the fixed ones.
			for (int i=0;i<cols.size();i++) {
				String field = (String)cols.get(i);
				select_query.append(", c." + field);
			}
			from_query.append(", " + pre + usrTable + " c");
			// Ordering by ElementId matches the descending order used by getLastElement, so its
			// result is the id of the last row this query returns.
			where_query.append("and a.ElementId=c.ElementId and b.VolumeId='" +  quote(m_volumeId) + "' order by a.ElementId");
			query.append(select_query.toString());
			query.append(" ");
			query.append(from_query.toString());
			query.append(" ");
			query.append(where_query.toString());
		}
		
		select_query = null;
		from_query = null;
		where_query = null;
		
		return query.toString();
	}	
	
	/**
	 * Make query to get number of all elements which will be backuped
	 */
	static private String makeContentsCntQuery(String m_volumeId, String usrTable, String pre) {
		StringBuffer query=new StringBuffer();
		StringBuffer select_query = new StringBuffer();
		select_query.append("select ");
		select_query.append("count(a.ElementId)");		

		StringBuffer from_query = new StringBuffer();
		from_query.append("from " + pre + "asysElement a, " + pre + "asysContentElement b");

		StringBuffer where_query = new StringBuffer();
		where_query.append("where a.ElementId=b.ElementId ");
		
		if(usrTable==null) {
			where_query.append("and b.VolumeId='" +  quote(m_volumeId) + "'");
			query.append(select_query.toString());
			query.append(" ");
			query.append(from_query.toString());
			query.append(" ");
			query.append(where_query.toString());
		} else {
			from_query.append(", " + pre + usrTable + " c");
			where_query.append("and a.ElementId=c.ElementId and b.VolumeId='" +  quote(m_volumeId) + "'");
			query.append(select_query.toString());
			query.append(" ");
			query.append(from_query.toString());
			query.append(" ");
			query.append(where_query.toString());
		}
		
		select_query = null;
		from_query = null;
		where_query = null;
		
		return query.toString();
	}
	
	/**
	 * Make query to get the ElementIds of a volume, highest first
	 */
	static private String makeLastElementQuery(String m_volumeId, String usrTable, String pre) {
		StringBuffer query=new StringBuffer();
		StringBuffer select_query = new StringBuffer();
		select_query.append("select ");
		select_query.append("a.ElementId");		

		StringBuffer from_query = new StringBuffer();
		from_query.append("from " + pre + "asysElement a, " + pre + "asysContentElement b");

		StringBuffer where_query = new StringBuffer();
		where_query.append("where a.ElementId=b.ElementId ");
		
		if(usrTable==null) {
			where_query.append("and b.VolumeId='" +  quote(m_volumeId) + "' order by a.ElementId DESC");
			query.append(select_query.toString());
			query.append(" ");
			query.append(from_query.toString());
			query.append(" ");
			query.append(where_query.toString());
		} else {
			from_query.append(", " + pre + usrTable + " c");
			where_query.append("and a.ElementId=c.ElementId and b.VolumeId='" +  quote(m_volumeId) + "' order by a.ElementId DESC");
			query.append(select_query.toString());
			query.append(" ");
			query.append(from_query.toString());
			query.append(" ");
			query.append(where_query.toString());
		}
		
		select_query = null;
		from_query = null;
		where_query = null;
		
		return query.toString();
	}
	
	
}
