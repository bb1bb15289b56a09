/*
 * Caches the rows of the Security Profile table and returns them as rows of an asysParmResult.
 * setUnicode sets the table prefix and the SQL options used by readDetails. The first
 * profileResults call that gets a connection runs initialize, which reads the table into
 * ProfileClass objects in ProfileId order; calls after a successful load reuse that cache without
 * the database. Each ProfileClass can separately load its roles and member users through
 * readDetails. Results are reported as OK, NEEDCON or DBERROR, and the JDBC message is left in
 * m_lastError.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

//==============================================================================
// class asysProfile - holds Security Profile data, handles JDBC profile requests.
//==============================================================================
public class asysProfile 
	{
	// class data
	public final static int OK			= 0;
	/**
	 * Returned only when the cache is not built yet and no connection was passed.
	 */
	public final static int NEEDCON		= 1;
	public final static int DBERROR		= 2;
	public String m_lastError			= "";

	/**
	 * Becomes true only after every row has been read, and nothing shown resets it, so the table
	 * is queried once per instance.
	 */
	private boolean			m_profilesCached	= false;
	private Vector			m_profileVector		= new Vector();

	private boolean			m_isUnicode			= false;
	/**
	 * Used by buildSql until setUnicode replaces it.
	 */
	private int				m_dbType			= 1;
	private String			m_prefix			= "";

	//--------------------------------------------------------
	public void setUnicode( boolean isUnicode, int dbType, String prefix )
		{
		// dbType and isUnicode are used in buildSql calls; prefix is prepended to table names.
		m_isUnicode = isUnicode;
		m_dbType	= dbType;
		m_prefix	= prefix;
		}
 
	//--------------------------------------------------------
	private boolean initialize( Object con ) 
		{
		// The cast throws ClassCastException, which is not caught here, if con is not a JDBC
		// Connection.
		Connection dbcon = (Connection) con;

		try
			{
			Statement s = dbcon.createStatement();
			// The order by clause makes profileResults list profiles sorted by ProfileId.
			ResultSet rs = s.executeQuery( "select * from "+m_prefix+"asysProfile order by ProfileId" );
	
			while( rs.next() )
				{
				ProfileClass pc = new ProfileClass();
				pc.readDb( rs );				
				m_profileVector.addElement(pc);
				}		
			
			rs.close();	
			s.close();
			
			// Skipped when the query or a row read throws, so the next profileResults call tries
			// initialize again.
			m_profilesCached = true;
			}
		catch (SQLException se) 
			{ 
			m_lastError = "JDBC error :: " + se.getMessage(); 
			return false; 
			}

		return true;
		}

	//--------------------------------------------------------
	//--------------------------------------------------------
	// ProfileClass
	//--------------------------------------------------------
	//--------------------------------------------------------
		public class ProfileClass
			{
			// base cached table record columns; detail info is read separately by readDetails
			public String	m_ProfileId = "";
			public String	m_Descr = "";
			public int		m_PswdPolicy = 0;
			public int		m_Priority = 0;
			public int		m_FollowRoles = 0;
			public String	m_Attrs = "";
			public String	m_AdminSClass = "";

			public void readDb( ResultSet rs ) throws SQLException
				{
				// A NULL in any string column makes trim throw NullPointerException, which the
				// SQLException handlers do not catch.
				m_ProfileId = rs.getString("ProfileId").trim();
				m_Descr = rs.getString("Descr").trim();
				m_PswdPolicy = rs.getInt("PswdPolicy");
				m_Priority = rs.getInt("Priority");
				m_FollowRoles = rs.getInt("FollowRoles");
				m_Attrs = rs.getString("Attrs").trim();
				m_AdminSClass = rs.getString("AdminSClass").trim();
				}

			//--------------------------------------------
			// detail data, filled by readDetails
			public boolean			m_hasDetails = false;

			/**
			 * Keys and values are the same user ID, so the table works as a set and repeated IDs
			 * collapse to one entry.
			 */
			public Hashtable		m_users = new Hashtable();
			public Vector			m_roles = new Vector();

			//--------------------------------------------
			public boolean readDetails( Connection con ) 
				{
				// rebuilt from the DB on each call
				m_users.clear();
				m_roles.clear();

				String sql;
				try
					{
					Statement s = con.createStatement();
					// ProfileId is supplied through the %s placeholder, and buildSql produces the
					// final text for the stored Unicode flag and database type.
					asysSqlUtils su = new asysSqlUtils( "select RoleId from " + m_prefix + "asysProfileRole where ProfileId=%s" );
					su.setParms( m_ProfileId );
					sql = su.buildSql( m_isUnicode, m_dbType );
					ResultSet rs = s.executeQuery( sql );
	
					while( rs.next() )
						{
						m_roles.addElement( rs.getString("RoleId").trim() );
						}		
					
					rs.close();	
					s.close();

					s = con.createStatement();
					su = new asysSqlUtils( "select UserId from " + m_prefix + "asysProfileMember where ProfileId=%s" );
					su.setParms( m_ProfileId );
					sql = su.buildSql( m_isUnicode, m_dbType );
					rs = s.executeQuery( sql );

					while( rs.next() )
						{
						String uId = rs.getString("UserId").trim();
						m_users.put(uId,uId);
						}		
					
					rs.close();	
					s.close();

					// Set only after both queries finish.
					m_hasDetails = true;
					}
				catch (SQLException se) 
					{ 
					// Writes the enclosing asysProfile's field, which this inner class can reach.
					m_lastError = "JDBC error :: " + se.getMessage(); 
					return false; 
					}

				return true;
				}
			
			//--------------------------------------------
			//--------------------------------------------
			public void addResRow( asysParmResult res ) 
				{
				// It is assumed that the res result structue was pre-initialized.
				asysParmVector row = new asysParmVector();
				// The row holds nine values: an empty string, AdminSClass, then the seven fields
				// in column-list order, ending with AdminSClass again.
				row.setValues( 
					""
					,m_AdminSClass
					,m_ProfileId
					,m_Descr
					,Integer.toString(m_PswdPolicy)
					,Integer.toString(m_Priority)
					,Integer.toString(m_FollowRoles)
					,m_Attrs
					,m_AdminSClass
					);
				res.add(row);
				}

			} // END internal class ProfileClass

	//--------------------------------------------------------
	//--------------------------------------------------------
	// Main Profile worker Method
	//--------------------------------------------------------
	//--------------------------------------------------------
	public synchronized int profileResults( Object con, asysParmResult res ) 
		{	// Uses cache if available, builds it if not done.
		
		//=======================
		// Cached Security Profile table search 
		//=======================
		if( !m_profilesCached )
			{
			// A null connection matters only before the cache exists, since cached calls never
			// touch it.
			if( null == con ) return NEEDCON;
			if( !initialize( con ) ) return DBERROR;
			}

		// Init profile result structure column info
			res.getColumnList().setValues("PROFILEID","DESCR","PSWDPOLICY","PRIORITY","FOLLOWROLES","ATTRS","ADMINSCLASS");
			// One empty class entry for each of the seven columns.
			res.getColumnClass().setValues("","","","","","","");

		// Return the profile vector contents.
		for( int i=0; i<m_profileVector.size(); i++ )
			{
			// Rows are appended to res in cached order; res is not cleared here, so rows already
			// in it stay.
			ProfileClass pc = (ProfileClass) m_profileVector.elementAt(i);
			pc.addResRow(res);
			}

		//===============================
		// Return to Caller
		return OK;
		}

	}
	// end of asysProfile class
//==============================================================================
