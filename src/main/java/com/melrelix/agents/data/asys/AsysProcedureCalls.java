package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentData;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Each method calls one stored procedure whose last parameter is a cursor. Failures never throw:
 * the JDBC message is appended to the caller's error buffer and a failure value is returned.
 */
public class AsysProcedureCalls
{
	/**
	 * Type code registered for the trailing OUT parameter of each call. The driver then hands back
	 * that parameter as a ResultSet through getObject.
	 */
	public static final int	CURSOR_TYPE	= -10;
	/**
	 * Shared calendar for every getDate call below, so DATE columns are read in the zone named by
	 * asysAgentData.m_localTime rather than the JVM default zone.
	 */
	public static final GregorianCalendar localCalendar = new GregorianCalendar( TimeZone.getTimeZone(asysAgentData.m_localTime) );
	
	/**
	 * Copies one element row into element_out. If there are several rows, the last one wins. If
	 * there are none, element_out is left as it was and true is still returned.
	 */
	public static boolean getElementRecord ( Connection con, String elementId, ElementData.cElement element_out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetElementRecord (?, ?)}");
			cCall.setString(1, elementId);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			while (rs.next())
			{
				element_out.name = rs.getString(1).trim();
				element_out.description = rs.getString(2);
				
				element_out.owner = rs.getString(3).trim();
				element_out.status = rs.getString(4).trim();

				// A null description becomes "", so callers can use it without a null check.
				if (element_out.description == null)
				{
					element_out.description = "";
				}
			}
			// Closing happens only on success. The catch block below repeats it for the failure
			// path.
			rs.close();
			cCall.close();
			return true;
		}
		catch (SQLException e)		
		{
			// Appends instead of replacing, so one buffer can collect errors from several calls.
			errorsOut.append("JDBC Error : " + e.getMessage());
			// Either handle may still be null, depending on where the exception was raised.
			if (rs != null)
			{
				// A failure while closing is ignored so that the original JDBC message is the one
				// reported.
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}
	/**
	 * Get the list of archives for element
	 * @param   Connection 	con			: Database Connection
	 * @param 	String 		eltid 		: element id. 
	 * @param 	ArchiveList	out 		: list of archives for this element. 
	 * @param   StringBuffer errorsOut 	: string containing error. 
	 */
	public static boolean getElementArchives ( Connection con, String eltid, ArchiveList out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetElementArchives (?, ?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			String temp;
			out.entries = new Vector<ArchiveList.ContentLoc>();
			while (rs.next())
			{
				// The entry comes from out.newContentLoc(), and fields are filled by column
				// position 1 to 10. The procedure's column order must match these indexes.
				ArchiveList.ContentLoc loc = out.newContentLoc();

				loc.name = rs.getString(1).trim();
				loc.path = rs.getString(2).trim();
				loc.owner = rs.getString(3).trim();
				loc.version = rs.getInt(4);
				
				// Dates are read with localCalendar, so they are interpreted in the agent's
				// configured zone.
				loc.createdDate = rs.getDate(5, localCalendar);
				loc.modifiedDate = rs.getDate(6, localCalendar);

				loc.size = rs.getInt(7);
				temp = rs.getString(8);
				// A null comment is stored as "", so loc.comment is never null after this loop.
				if (temp == null)
				{
					loc.comment = "";
				}
				else
				{
					loc.comment = temp.trim();
				}
 				loc.checkoutDate = rs.getDate(9, localCalendar);

 				loc.flags = rs.getInt(10);
			}
			rs.close();
			cCall.close();
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Get the count of objects bundled to the element. 
	 * 
	 * @param   Connection con		: Database Connection 
	 * @param 	String elementId	: Unique Identifier
	 * @param   StringBuffer errorsOut	: String having error. 
	 * @return  number of bundled objects, -1 on error. 
	 */
	public static int getBundledCount ( Connection con, String elementId, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			int out = 0;

			cCall = con.prepareCall("{call sp_asysGetBundledCnt (?,?)}");
			cCall.setString(1, elementId);
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			while (rs.next())
			{
				out = rs.getInt(1);
			}
			rs.close();
			cCall.close();
			return out;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return -1;
		}
	}

	/**
	 * Fetch the list of internal static objects.
	 * 
	 * @param Connection con		: Database Connection 
	 * @param String eltid			: Element UID
	 * @param QueryResult out		: object of query results. 
	 * @param StringBuffer errorsOut	: error. 
	 * @return
	 */
	public static boolean getStaticContentI (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetStaticContentI (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			// Not closed here: the ResultSet depends on this statement staying open while the
			// caller reads it.
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Fetch the list of attachment objects
	 * 
	 * @param Connection con		: Database Connection 
	 * @param String eltid			: Element UID
	 * @param QueryResult out		: object of query results. 
	 * @param StringBuffer errorsOut	: error. 
	 * @return 
	 */
	public static boolean getStaticContentE (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetStaticContentE (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String eltid			: Element UID
	 * @param   String type				: object type.
	 * @param   QueryResult out			: object of query result. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getCacheObjects (  Connection con, String eltid, String type, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetCacheObjects (?,?,?)}");
			cCall.setString(1, eltid);	
			cCall.setString(2, type);	
			cCall.registerOutParameter(3, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(3);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * 
	 * @param  Connection con			: Database Connection 
	 * @param  String voluid			: unique vol id. 
	 * @param  QueryResult out			: object of query result. 
	 * @param  StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getMigStatus ( Connection con, String voluid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetMigStatus(?,?)}");
			cCall.setString(1, voluid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}
	
	/**
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String typetouse		: type to use
	 * @param   String lookupfrom		: where to look up from. 
	 * @param   String voluid			: Unique Vol ID. 
	 * @param   int count				: count. 
	 * @param   QueryResult out			: object of query result. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getMigrationObjects ( Connection con, String typetouse, String lookupfrom, String voluid, int count, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetMigrationObjects (?,?,?,?,?)}");
			cCall.setString(1, typetouse);
			cCall.setString(2, lookupfrom);	
			cCall.setString(3, voluid);	
			cCall.setInt(4, count);
			cCall.registerOutParameter(5, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(5);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Returns the open attribute cursor in out. The caller must close out.statement and
	 * out.resultSet.
	 */
	public static boolean getElementAttrs (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetElementAttrs (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Reads the first archive record of the element.
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String eltid			: Element UID
	 * @param   StringBuffer ver		: string from column 4, emptied when null. 
	 * @param   StringBuffer name		: string from column 1, "0" when empty. 
	 * @param   StringBuffer path		: string from column 2. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getElementArchiveSummary (  Connection con, String eltid, StringBuffer ver, StringBuffer name, StringBuffer path, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetElementArchives (?, ?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			// With no row, only the "0" default below applies. ver and path are left untouched.
			if (rs.next())
			{
				// All three buffers are appended to, so they should be empty on entry for the
				// results to mean only this record.
				name.append(rs.getString(1));
				path.append(rs.getString(2));
				String temp = rs.getString(4);
				if (temp == null)
				{
					// A null column 4 clears ver entirely, including anything the caller had
					// already put in it.
					ver.setLength(0);
				}
				else
				{
					ver.append(temp.trim());
				}
			}
			// An empty name, whether from no row or a blank value, becomes "0". Callers never see
			// an empty name after success.
			if (name.length() == 0)
			{
				name.append("0");
			}
			rs.close();
			cCall.close();
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String eltid			: Element UID
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getXRefs (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetXRefs (?,?)}");
			cCall.setString(1, eltid);
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Get the list of elements of a volume.
	 * 
	 * @param   Connection con				: Database Connection
	 * @param   String voluid				: Unique Vol Id. 
	 * @param   String eltid				: Unique Element Identifier. 
	 * @param   QueryResult out				: object of query results. 
	 * @param   StringBuffer errorsOut		: string containing error.
	 * @return
	 */
	public static boolean getElementsByVolume (  Connection con, String voluid, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetElemsByVol (?,?,?)}");
			cCall.setString(1, voluid);	
			cCall.setString(2, eltid);	
			cCall.registerOutParameter(3, CURSOR_TYPE);
			// Caps the cursor at 100000 rows. Any further rows are dropped without notice.
			cCall.setMaxRows(100000);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(3);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Get the xref record
	 * 
	 * @param   Connection con			: Database Connection
	 * @param   String att				: attachment
	 * @param   String eltid			: Element Id
	 * @param   StringBuffer out		: string having result
	 * @param   StringBuffer errors 	: string having error. 
	 * @return
	 */
	public static boolean getXRefRecord (  Connection con, String att, String eltid, StringBuffer out, StringBuffer errors )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetXRefRecord (?,?,?)}");
			cCall.setString(1, att);	
			cCall.setString(2, eltid);
			cCall.registerOutParameter(3, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(3);

			if (rs.next())
			{
				// Only the first row is used. The value is trimmed, so an all-blank value counts
				// as not found.
				out.append(rs.getString(1).trim());
			}
			rs.close();
			cCall.close();

			// The emptiness test relies on out being empty on entry; anything already in out would
			// make this pass.
			if (out.length() == 0)
			{
				errors.append("Element attachment not found");
				return false;
			}
			return true;
		}
		catch (SQLException e)		
		{
			errors.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String eltid			: Element UID
	 * @param   StringBuffer out		: string containing results. 
	 * @param   StringBuffer regions	: regions. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getContentStatusData (  Connection con, String eltid, StringBuffer out, StringBuffer regions, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetContentStatusData (?, ?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			while (rs.next())
			{
				String temp = rs.getString(1); 
				// A null column 1 adds nothing to out for that row.
				if (temp != null)
				{
					out.append(temp.trim());
				}
				// Column 2 is appended untrimmed. StringBuffer.append writes the text "null" for a
				// null value.
				regions.append(rs.getString(2));
			}
			rs.close();
			cCall.close();
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}
	
	/**
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String eltid			: Element UID
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getVersion ( Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetVersion (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}
	
	/**
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String eltid			: Element UID
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getVersionStatus (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetVersionStatus (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}
	
	/**
	 * Get the version element.
	 * 
	 * @param   Connection con			: Database Connection
	 * @param   String eltid			: Element UID
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getVersionElement (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetVersionElement (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Get the revision details for object
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String uid 				: Unique identifier
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getRevisionDetails (  Connection con, String uid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetRevisionDetails (?,?)}");
			cCall.setString(1, uid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}
	
	/**
	 * 
	 * @param   Connection con			: Database Connection 
	 * @param   String eltid			: Element UID
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getVersionAction (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetVersionAction (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Get the version count.
	 * 
	 * @param   Connection con			: Database Connection
	 * @param   String str1 			: string 1
	 * @param   String str2 			: string 2 
	 * @param   String str3 			: string 3
	 * @param   StringBuffer errorsOut	: string containing error.
	 * @return  version count, -1 on error.
	 */
	public static int getVersionCount (  Connection con, String str1, String str2, String str3, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			int out = 0;

			// str1, str2 and str3 are bound positionally as procedure arguments 1 to 3, and the
			// count comes back in the cursor at position 4.
			cCall = con.prepareCall("{call sp_asysGetVersionCnt (?,?,?,?)}");
			cCall.setString(1, str1);	
			cCall.setString(2, str2);
			cCall.setString(3, str3);
			cCall.registerOutParameter(4, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(4);
			
			while (rs.next())
			{
				out = rs.getInt(1);
			}
			rs.close();
			cCall.close();
			return out;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return -1;
		}
	}
	
	/**
	 * 
	 * @param   Connection con			: Database Connection
	 * @param   String str1 			: string 1
	 * @param   String str2 			: string 2
	 * @param   int num					: number
	 * @param   QueryResult out			: object results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getVersionSpecificAction (  Connection con, String str1, String str2, int num, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetVerSpecAction (?,?,?,?)}");
			cCall.setString(1, str1);	
			cCall.setString(2, str2);
			cCall.setInt(3, num);
			cCall.registerOutParameter(4, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(4);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * 
	 * @param   Connection con			: Database Connection
	 * @param   int mins				: timeout value. 
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error.
	 * @return
	 */
	public static boolean getTimedOutCheckouts (  Connection con, int mins, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetTimedoutCheckouts (?,?)}");
			cCall.setInt(1, mins);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * To get the acl
	 * 
	 * @param   Connection con			: Database Connection
	 * @param   String eltid 			: Element Id. 
	 * @param   QueryResult out			: object of query results. 
	 * @param   StringBuffer errorsOut	: string containing error. 
	 * @return
	 */
	public static boolean getAcl (  Connection con, String eltid, QueryResult out, StringBuffer errorsOut )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetACL (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			
			out.statement = cCall;
			out.resultSet = rs;		
			return true;
		}
		catch (SQLException e)		
		{
			errorsOut.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}

	/**
	 * 
	 * @param   Connection con			: Database Connection
	 * @param   String eltid			: Element Id. 
	 * @param   StringBuffer dyn		: containing dynamic container
	 * @param   StringBuffer reg		: containing region. 
	 * @param   StringBuffer errors		: containing error.
	 * @return
	 */
	public static boolean getDynamicContainer ( Connection con, String eltid, StringBuffer dyn, StringBuffer reg, StringBuffer errors )
	{
		CallableStatement cCall = null;
		ResultSet rs = null;

		try
		{
			cCall = con.prepareCall("{call sp_asysGetDynamicContainer (?,?)}");
			cCall.setString(1, eltid);	
			cCall.registerOutParameter(2, CURSOR_TYPE);
			
			cCall.execute();

			rs = (ResultSet)cCall.getObject(2);
			String temp;
			while (rs.next())
			{
				temp = rs.getString(1);

				temp = rs.getString(2);
				// Null values become "" so that nothing is appended for them, rather than the text
				// "null".
				if (temp == null)
				{
					temp = "";
				}
				dyn.append(temp.trim());

				temp = rs.getString(3);
				if (temp == null)
				{
					temp = "";
				}
				reg.append(temp.trim());
			}
			rs.close();
			cCall.close();
			return true;
		}
		catch (SQLException e)		
		{
			errors.append("JDBC Error : " + e.getMessage());
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e0)
				{
				}
			}
			if (cCall != null)
			{
				try
				{
					cCall.close();
				}
				catch (SQLException e0)
				{
				}
			}
			return false;
		}
	}
}
