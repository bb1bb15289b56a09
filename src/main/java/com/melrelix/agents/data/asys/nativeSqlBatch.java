/*
 * Wraps one JDBC statement, either a stored-procedure call or a plain parameterized insert, and
 * queues rows into its batch for element inserts, content-element inserts and deletes, and
 * check-status updates. Static factories prepare the statement and return a wrapper, or return
 * null after appending the error to err. Each instance method binds one row's parameters and calls
 * addBatch, and execute runs the whole batch and then closes the statement. The order is a
 * factory, then the matching add method once per row, then execute, or close if the batch is
 * abandoned.
 */
package com.melrelix.agents.data.asys;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class nativeSqlBatch {

	/**
	 * Each constructor sets exactly one of these two fields. Every method checks the callable one
	 * first and falls back to the prepared one, doing nothing when both are null.
	 */
	public CallableStatement m_cStatement = null;
	public PreparedStatement m_pStatement = null;
	
	public nativeSqlBatch(CallableStatement s) {
		m_cStatement = s;
	}
	
	public nativeSqlBatch(PreparedStatement s) {
		m_pStatement = s;
	}
	
	/* CALL SP_ASYSDELCONTENTELEMENT */
	static public nativeSqlBatch callDeleteContentElement(Connection con, int dbType, String pre, StringBuffer err) {
		try{

			// The prefix goes in front of the procedure name, so pre "x_" prepares "{call
			// x_sp_asysDelContentElement (?,?)}".
			CallableStatement s = con.prepareCall("{call " + pre + "sp_asysDelContentElement (?,?)}");
			return new nativeSqlBatch(s);

		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return null;
		}
	}
	
	/**
	 * Binds the element id at position 1 and the volume id at position 2. isUnicode sends the
	 * volume id through nativeSql's helper, using the variant that matches the statement kind. The
	 * method returns false after appending the message to err on an SQLException. Otherwise it
	 * returns true, including when neither statement is set, so true does not prove that a row was
	 * queued.
	 */
	public boolean deleteCallContentElement(String eid, String volId, boolean isUnicode, StringBuffer err) {
		try{

			if(this.m_cStatement!=null) {

				this.m_cStatement.setString(1, eid);
				if(!isUnicode) this.m_cStatement.setString(2, volId);
				else nativeSql.setUnicodeString(this.m_cStatement, 2, volId);

				// addBatch snapshots the current bindings; without it, the next row's set calls
				// would overwrite this row.
				this.m_cStatement.addBatch();

			} else if(this.m_pStatement!=null) {

				this.m_pStatement.setString(1, eid);
				if(!isUnicode) this.m_pStatement.setString(2, volId);
				else nativeSql.setPrepUnicodeString(this.m_pStatement, 2, volId);

				this.m_pStatement.addBatch();
			}

		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return false;
		}
		return true;
	}
	
	/*CALL SP_ASYSADDCONTENTELEMENT*/
	static public nativeSqlBatch callInsertContentElement(Connection con, int dbType, String pre, StringBuffer err) {
		try{

			// this database type gets a plain insert instead of the stored procedure
			if(dbType==3) {
				// The 13 insert columns follow the same order as the procedure's 13 parameters, so
				// insertCallContentElement binds either statement kind with the same position
				// numbers.
				PreparedStatement s = con.prepareStatement("insert into " + pre + "asysContentElement (ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess, ContentType, ContentClassId, GeneralData, CheckHint, WriteDate, Retention, CheckSum)" +
								" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				return new nativeSqlBatch(s);
			}
			else {
				CallableStatement s = con.prepareCall("{call " + pre + "sp_asysAddContentElement (?,?,?,?,?,?,?,?,?,?,?,?,?)}");
				return new nativeSqlBatch(s);
			}
			
		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return null;
		}
	}
	
	/**
	 * The long time values are epoch milliseconds turned into java.sql.Timestamp; for example, 0
	 * becomes 1970-01-01 00:00:00 UTC. isUnicode changes only how the string parameters at
	 * positions 2, 3, 8, 9 and 13 are bound. The element id at position 1 and the numeric and time
	 * values are bound the same way in both branches. The error handling and return value follow
	 * the same rules as deleteCallContentElement.
	 */
	public boolean insertCallContentElement(String eid, String volid, String key, long size, long createdate, long lastaccess, int ctype, String cclass, String gendata, int checkhint, long writedate, int retention, String chksum, boolean isUnicode, StringBuffer err) {
		try{

			if(this.m_cStatement!=null) {

				this.m_cStatement.setString(1, eid);
				
				if(!isUnicode) {
					this.m_cStatement.setString(2,volid);	
					this.m_cStatement.setString(3, key);
					this.m_cStatement.setLong(4, size);
					this.m_cStatement.setTimestamp(5, new Timestamp(createdate));
					this.m_cStatement.setTimestamp(6, new Timestamp(lastaccess));
					this.m_cStatement.setInt(7, ctype);
					this.m_cStatement.setString(8, cclass);
					this.m_cStatement.setString(9, gendata);
					this.m_cStatement.setInt(10, checkhint);
					this.m_cStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_cStatement.setInt(12, retention);
					this.m_cStatement.setString(13, chksum);
				} else {
					nativeSql.setUnicodeString(this.m_cStatement, 2,volid);	
					nativeSql.setUnicodeString(this.m_cStatement, 3, key);
					this.m_cStatement.setLong(4, size);
					this.m_cStatement.setTimestamp(5, new Timestamp(createdate));
					this.m_cStatement.setTimestamp(6, new Timestamp(lastaccess));
					this.m_cStatement.setInt(7, ctype);
					nativeSql.setUnicodeString(this.m_cStatement, 8, cclass);
					nativeSql.setUnicodeString(this.m_cStatement, 9, gendata);
					this.m_cStatement.setInt(10, checkhint);
					this.m_cStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_cStatement.setInt(12, retention);
					nativeSql.setUnicodeString(this.m_cStatement, 13, chksum);
				}
			

				this.m_cStatement.addBatch();

			} else if(this.m_pStatement!=null) {

				this.m_pStatement.setString(1, eid);
				
				if(!isUnicode) {
					this.m_pStatement.setString(2,volid);	
					this.m_pStatement.setString(3, key);
					this.m_pStatement.setLong(4, size);
					this.m_pStatement.setTimestamp(5, new Timestamp(createdate));
					this.m_pStatement.setTimestamp(6, new Timestamp(lastaccess));
					this.m_pStatement.setInt(7, ctype);
					this.m_pStatement.setString(8, cclass);
					this.m_pStatement.setString(9, gendata);
					this.m_pStatement.setInt(10, checkhint);
					this.m_pStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_pStatement.setInt(12, retention);
					this.m_pStatement.setString(13, chksum);
				} else {
					nativeSql.setPrepUnicodeString(this.m_pStatement, 2,volid);	
					nativeSql.setPrepUnicodeString(this.m_pStatement, 3, key);
					this.m_pStatement.setLong(4, size);
					this.m_pStatement.setTimestamp(5, new Timestamp(createdate));
					this.m_pStatement.setTimestamp(6, new Timestamp(lastaccess));
					this.m_pStatement.setInt(7, ctype);
					nativeSql.setPrepUnicodeString(this.m_pStatement, 8, cclass);
					nativeSql.setPrepUnicodeString(this.m_pStatement, 9, gendata);
					this.m_pStatement.setInt(10, checkhint);
					this.m_pStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_pStatement.setInt(12, retention);
					nativeSql.setPrepUnicodeString(this.m_pStatement, 13, chksum);
				}
				

				this.m_pStatement.addBatch();
			}

		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return false;
		}
		return true;
	}
	
	
	/*CALL SP_ASYSADDCONTENTELEMENT_EX*/
	static public nativeSqlBatch callInsertContentElementEx(Connection con, int dbType, String pre, StringBuffer err) {
		try{
			CallableStatement s = con.prepareCall("{call " + pre + "sp_asysAddContentElementEx (?,?,?,?,?,?,?,?,?,?,?,?,?)}");

			return new nativeSqlBatch(s);
		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return null;
		}
	}
	
	
	/**
	 * Binds the same positions and types as insertCallContentElement; the only difference is the
	 * statement it is paired with. The single times variable is reused for the create and access
	 * timestamps, and this is safe because setTimestamp has already received the first one.
	 */
	public boolean insertCallContentElementEx(String eid, String volid, String fkey, long fsize, long create, long access, int ctype, String cclass, String gendata, int checkhint, long writedate, int retention, String checksum, boolean isUnicode, StringBuffer err) {
		try{

			if(this.m_cStatement!=null) {

				this.m_cStatement.setString(1, eid);
				
				if(!isUnicode) {
					this.m_cStatement.setString(2,volid);	
					this.m_cStatement.setString(3, fkey);
					this.m_cStatement.setLong(4, fsize);
					Timestamp times = new Timestamp(create);
					this.m_cStatement.setTimestamp(5, times);
					times = new Timestamp(access);
					this.m_cStatement.setTimestamp(6, times);
					this.m_cStatement.setInt(7, ctype);
					this.m_cStatement.setString(8, cclass);
					this.m_cStatement.setString(9, gendata);
					this.m_cStatement.setInt(10, checkhint);
					this.m_cStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_cStatement.setInt(12, retention);
					this.m_cStatement.setString(13, checksum);
				} else {
					nativeSql.setUnicodeString(this.m_cStatement, 2,volid);	
					nativeSql.setUnicodeString(this.m_cStatement, 3, fkey);
					this.m_cStatement.setLong(4, fsize);
					Timestamp times = new Timestamp(create);
					this.m_cStatement.setTimestamp(5, times);
					times = new Timestamp(access);
					this.m_cStatement.setTimestamp(6, times);
					this.m_cStatement.setInt(7, ctype);
					nativeSql.setUnicodeString(this.m_cStatement, 8, cclass);
					nativeSql.setUnicodeString(this.m_cStatement, 9, gendata);
					this.m_cStatement.setInt(10, checkhint);
					this.m_cStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_cStatement.setInt(12, retention);
					nativeSql.setUnicodeString(this.m_cStatement, 13, checksum);
				}

				this.m_cStatement.addBatch();

			} else if(this.m_pStatement!=null) {

				this.m_pStatement.setString(1, eid);
				
				if(!isUnicode) {
					this.m_pStatement.setString(2,volid);	
					this.m_pStatement.setString(3, fkey);
					this.m_pStatement.setLong(4, fsize);
					Timestamp times = new Timestamp(create);
					this.m_pStatement.setTimestamp(5, times);
					times = new Timestamp(access);
					this.m_pStatement.setTimestamp(6, times);
					this.m_pStatement.setInt(7, ctype);
					this.m_pStatement.setString(8, cclass);
					this.m_pStatement.setString(9, gendata);
					this.m_pStatement.setInt(10, checkhint);
					this.m_pStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_pStatement.setInt(12, retention);
					this.m_pStatement.setString(13, checksum);
				} else {
					nativeSql.setPrepUnicodeString(this.m_pStatement, 2,volid);	
					nativeSql.setPrepUnicodeString(this.m_pStatement, 3, fkey);
					this.m_pStatement.setLong(4, fsize);
					Timestamp times = new Timestamp(create);
					this.m_pStatement.setTimestamp(5, times);
					times = new Timestamp(access);
					this.m_pStatement.setTimestamp(6, times);
					this.m_pStatement.setInt(7, ctype);
					nativeSql.setPrepUnicodeString(this.m_pStatement, 8, cclass);
					nativeSql.setPrepUnicodeString(this.m_pStatement, 9, gendata);
					this.m_pStatement.setInt(10, checkhint);
					this.m_pStatement.setTimestamp(11, new Timestamp(writedate));
					this.m_pStatement.setInt(12, retention);
					nativeSql.setPrepUnicodeString(this.m_pStatement, 13, checksum);
				}
				
				
				this.m_pStatement.addBatch();
			}

		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return false;
		}
		
		return true;
	}
	
	
	/*CALL SP_ASYSADDELEMENT*/
	static public nativeSqlBatch callInsertElement(Connection con, int dbType, String pre, StringBuffer err) {
		try{
			// Four parameters, filled by insertCallElement as element id, description, and the two
			// class strings.
			CallableStatement s = con.prepareCall("{call " + pre + "sp_asysAddElement (?,?,?,?)}");

			return new nativeSqlBatch(s);
		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return null;
		}
	}
	
	
	/**
	 * The element id is always bound with plain setString. The other three strings go through
	 * nativeSql's helpers when isUnicode is set.
	 */
	public boolean insertCallElement(String eid, String descr, String sclass, String eclass, boolean isUnicode, StringBuffer err) {
		try{

			if(this.m_cStatement!=null) {

				this.m_cStatement.setString(1, eid);
				
				if(!isUnicode) {
					this.m_cStatement.setString(2,descr);	
					this.m_cStatement.setString(3, sclass);
					this.m_cStatement.setString(4, eclass);
				} else {
					nativeSql.setUnicodeString(this.m_cStatement, 2,descr);	
					nativeSql.setUnicodeString(this.m_cStatement, 3, sclass);
					nativeSql.setUnicodeString(this.m_cStatement, 4, eclass);
				}
				
				this.m_cStatement.addBatch();

			} else if(this.m_pStatement!=null) {

				this.m_pStatement.setString(1, eid);
				
				if(!isUnicode) {
					this.m_pStatement.setString(2,descr);	
					this.m_pStatement.setString(3, sclass);
					this.m_pStatement.setString(4, eclass);
				} else {
					nativeSql.setPrepUnicodeString(this.m_pStatement, 2,descr);	
					nativeSql.setPrepUnicodeString(this.m_pStatement, 3, sclass);
					nativeSql.setPrepUnicodeString(this.m_pStatement, 4, eclass);
				}
				

				this.m_pStatement.addBatch();
			}

		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return false;
		}
		return true;
	}
	
	
	/*CALL SP_ASYSUPDCONTENTCHECK*/
	static public nativeSqlBatch callUpdateContentStatus(Connection con, int dbType, String pre, StringBuffer err) {
		try{
			CallableStatement s = con.prepareCall("{call " + pre + "sp_asysUpdContentCheck (?,?)}");

			return new nativeSqlBatch(s);
		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return null;
		}
	}
	
	
	/**
	 * The callable path binds the element id at 1 and the check hint at 2. The prepared path
	 * reverses this, with the hint at 1 and the id at 2, so a PreparedStatement passed to the
	 * constructor must place its parameters in that order. The isUnicode flag does not change any
	 * binding here.
	 */
	public boolean updateCallContentStatus(String eid, int checkHint, boolean isUnicode,   StringBuffer err) {
		try{

			if(this.m_cStatement!=null) {

				this.m_cStatement.setString(1, eid);
				this.m_cStatement.setInt(2, checkHint);

				this.m_cStatement.addBatch();

			} else if(this.m_pStatement!=null) {

				this.m_pStatement.setInt(1, checkHint);
				this.m_pStatement.setString(2, eid);

				this.m_pStatement.addBatch();
			}

		}catch(SQLException se){
			err.append("JDBC Error : " + se.getMessage());
			return false;
		}
		return true;
	}
	
	
	/**
	 * Runs every queued row and then closes the statement, so the wrapper cannot be reused after a
	 * successful call. If executeBatch throws, close is not reached, false is returned, and
	 * close() can still release the statement.
	 */
	public boolean execute(StringBuffer err) {
		try {
			if(m_cStatement!=null) {
				m_cStatement.executeBatch();
				m_cStatement.close();
			}
			else if(m_pStatement!=null) {
				m_pStatement.executeBatch();
				m_pStatement.close();
			}
		} catch(SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Closes only the statement chosen by the same callable-first check used everywhere else.
	 * Unlike execute, it throws SQLException rather than reporting through a buffer.
	 */
	public void close() throws SQLException {
		if(m_cStatement!=null) m_cStatement.close();
		else if(m_pStatement!=null) m_pStatement.close();
	}

}
