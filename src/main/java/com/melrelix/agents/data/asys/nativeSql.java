/*
 * Runs the agent's element, content, container, version, ACL, cache and migration records through
 * stored procedures whose names are built by joining the table prefix pre to a fixed sp_asys name,
 * plus a few plain SQL statements. Writes report success as a boolean or a count, and add the
 * driver message to the caller's err buffer on failure. Reads either fill caller-supplied objects
 * and buffers, or leave the open statement and result set in a nativeSqlResult for the caller to
 * read and close. Batch work takes three calls in order: prepare once, bind and queue each row,
 * then run and close. When isUnicode is set, chosen string parameters are sent as UTF-16 bytes
 * through setUnicodeString or setPrepUnicodeString.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.util.asysSqlUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * AsysAgent
 * Low level sql access. Most queries call stored procedures whose
 * names start with sp_asys; some use plain prepared statements.
 * Oracle, Altibase and PostgreSQL reads are delegated to their own classes.
 */
public class nativeSql {

  /**
   * Adds one element through sp_asysAddElement in a call of its own. pre is joined straight to the
   * procedure name, so pre "p_" calls p_sp_asysAddElement, and any schema separator must already
   * be part of pre. Returns true once the update has run. On an SQLException the driver message is
   * added to err after "JDBC Error : ", the statement is closed quietly and false is returned. To
   * insert many elements, use the prepInsertElement or callInsertElement batch pairs instead.
   */
  public static boolean insertElement(Connection con,
					     String eid,
					     String descr,
					     String sclass,
					     String eclass,
					     boolean isUnicode,
					     String pre,
					     StringBuffer err) {
    CallableStatement s = null;
    try {
      s = con.prepareCall("{call " + pre + "sp_asysAddElement (?,?,?,?)}");
      s.setString(1, eid);
      // The element id in position 1 is bound as a plain string in both modes. Only the
      // description and the two class ids switch to UTF-16 bytes when isUnicode is set.
      if (isUnicode == false) {
	s.setString(2, descr);
	s.setString(3, sclass);
	s.setString(4, eclass);
      } else {
	setUnicodeString(s, 2, descr);
	setUnicodeString(s, 3, sclass);
	setUnicodeString(s, 4, eclass);
      }
      s.executeUpdate();
      s.close();
    } catch (SQLException se) {
      err.append("JDBC Error : " + se.getMessage());
      // If prepareCall itself threw, s is still null and no close is tried. If a later step threw,
      // the half-used statement is closed here and any error from that close is ignored.
      if (s != null) {
        try {
          s.close();
        } catch (SQLException se2) {
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Adds an element with its full metadata record through sp_asysAddElementXedrm, binding fifteen
   * parameters in the order shown. Unicode mode changes only positions 2 to 4. uuid, creator,
   * modifier and parentaclId stay plain strings in both branches, so the two branches differ only
   * in those three calls. Failures take the same path as insertElement: message into err, quiet
   * close, false.
   */
  public static boolean insertElementXedrm(Connection con,
	  String eid,
	  String descr,
	  String sclass,
	  String eclass,
	  long expiration,
	  String uuid,
	  String creator,
	  long createdate,
	  String modifier,
	  long modified,
	  long accessed,
	  long transaction,
	  long delete,
	  long status,
	  String parentaclId,
	  boolean isUnicode,
	  String pre,
	  StringBuffer err) {
	CallableStatement s = null;
	try {
		s = con.prepareCall("{call " + pre + "sp_asysAddElementXedrm (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
		s.setString(1, eid);
		if(!isUnicode){
			s.setString(2, descr);
			s.setString(3, sclass);
			s.setString(4, eclass);
			// expiration, createdate, modified and accessed are epoch milliseconds wrapped in
			// Timestamp. For example, 1000 becomes one second past the epoch.
			s.setTimestamp(5, new Timestamp(expiration));
			s.setString(6, uuid);
			s.setString(7, creator);
			s.setTimestamp(8, new Timestamp(createdate));
			s.setString(9, modifier);
			s.setTimestamp(10, new Timestamp(modified));
			s.setTimestamp(11, new Timestamp(accessed));
			// transaction, delete and status are passed as 64-bit integers unchanged.
			s.setLong(12, transaction);
			s.setLong(13, delete);
			s.setLong(14, status);
			s.setString(15, parentaclId);
		}else{
			setUnicodeString(s, 2, descr);
			setUnicodeString(s, 3, sclass);
			setUnicodeString(s, 4, eclass);
			s.setTimestamp(5, new Timestamp(expiration));
			s.setString(6, uuid);
			s.setString(7, creator);
			s.setTimestamp(8, new Timestamp(createdate));
			s.setString(9, modifier);
			s.setTimestamp(10, new Timestamp(modified));
			s.setTimestamp(11, new Timestamp(accessed));
			s.setLong(12, transaction);
			s.setLong(13, delete);
			s.setLong(14, status);
			s.setString(15, parentaclId);
		}
      s.executeUpdate();
      s.close();
    } catch (SQLException se) {
      err.append("JDBC Error : " + se.getMessage());
      if (s != null) {
        try {
          s.close();
        } catch (SQLException se2) {
        }
      }
      return false;
    }
    return true;
  }  
  
  /**
   * First step of a batch insert into the asysElement table, using plain SQL rather than the
   * procedure. The four-column insert is prepared once. After that, insertPrepElement queues one
   * row per call, and executePrepSql runs the batch and closes the statement. Returns null with
   * the message in err when preparing fails, so callers must check for null before binding.
   */
  public static PreparedStatement prepInsertElement(Connection con,
						    String pre,
						    StringBuffer err) {
    PreparedStatement s = null;
    try {
      s = con.prepareStatement("insert into "+pre+"asysElement (ElementId, Descr, UserSClass, EClassId) values (?, ?, ?, ?)");
    } catch (SQLException se) {
      err.append("JDBC Error : " + se.getMessage());
      return null;
    }
    return s;
  }

  /**
   * Binds one element to a statement from prepInsertElement and queues it with addBatch; nothing
   * reaches the database until executePrepSql runs. All four parameters are bound again for each
   * row, so values from one row cannot carry into the next. If a bind fails, this row is not
   * queued and false is returned with err filled, while rows queued earlier stay in the batch.
   */
  public static boolean insertPrepElement(PreparedStatement s,
					  String eid,
					  String descr,
					  String sclass,
					  String eclass,
					  boolean isUnicode,
					  StringBuffer err) {
    try {
      s.setString(1, eid);
      if (isUnicode == false) {
	s.setString(2, descr);
	s.setString(3, sclass);
	s.setString(4, eclass);
      } else {
	// setPrepUnicodeString is the PreparedStatement form of setUnicodeString and produces the same
	// byte layout.
	setPrepUnicodeString(s, 2, descr);
	setPrepUnicodeString(s, 3, sclass);
	setPrepUnicodeString(s, 4, eclass);
      }
      s.addBatch();
    } catch (SQLException se) {
      err.append("JDBC Error : " + se.getMessage());
      return false;
    }
    return true;
  }

/**
 * Batch counterpart of insertElement: prepares the sp_asysAddElement call once, for
 * insertCallElement to fill and executeCallSql to run and close. Returns null and fills err when
 * the call cannot be prepared.
 */
public static CallableStatement callInsertElement(Connection con,
						  String pre,
						  StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddElement (?,?,?,?)}");
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return null;
  }
  return s;
}

/**
 * Binds one element to a call from callInsertElement and queues it; the database sees it only when
 * executeCallSql runs the batch. The Unicode rule matches insertElement: the id stays plain, and
 * the other three strings become UTF-16 bytes.
 */
public static boolean insertCallElement(CallableStatement s,
					String eid,
					String descr,
					String sclass,
					String eclass,
					boolean isUnicode,
					StringBuffer err) {
  try {
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, descr);
      s.setString(3, sclass);
      s.setString(4, eclass);
    } else {
      setUnicodeString(s, 2, descr);
      setUnicodeString(s, 3, sclass);
      setUnicodeString(s, 4, eclass);
    }
    s.addBatch();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return false;
  }
  return true;
}

/**
 * Removes an element through sp_asysDelElement, passing eid and reid as plain strings with no
 * Unicode handling. Returns false with the driver message in err when preparing or running the
 * call fails.
 */
public static boolean deleteElement(Connection con,
				    String eid,
				    String reid,
				    String pre,
				    StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysDelElement (?,?)}");
    s.setString(1, eid);
    s.setString(2, reid);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error (closing statement): " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Records where an element's content is stored: volume, file key, size, dates, content type,
 * class, general data, check hint, retention and checksum, in the thirteen parameters of
 * sp_asysAddContentElement. Size is a 64-bit long here. The batch variants further down take an
 * int size and bind twelve values without the checksum. In Unicode mode every string except the
 * element id is sent as UTF-16 bytes. Unlike most methods here, a failure also prints its stack
 * trace before being added to err.
 */
public static boolean insertContentElement(Connection con,
					   String eid,
					   String volid,
					   String key,
					   long size,
					   long createdate,
					   long lastaccess,
					   int ctype,
					   String cclass,
					   String gendata,
					   int checkHint,
					   long writedate,
					   int retention,
					   String chksum,
					   boolean isUnicode,
					   String pre,
					   StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddContentElement (?,?,?,?,?,?,?,?,?,?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, volid);
      s.setString(3, key);
      s.setLong(4, size);
      // createdate, lastaccess and writedate are epoch milliseconds turned into Timestamps. A
      // value of 0 gives the epoch itself.
      s.setTimestamp(5, new Timestamp(createdate));
      s.setTimestamp(6, new Timestamp(lastaccess));
      s.setInt(7, ctype);
      s.setString(8,cclass);
      s.setString(9, gendata);
      s.setInt(10, checkHint);
      s.setTimestamp(11, new Timestamp(writedate));
      s.setInt(12, retention);
      s.setString(13,chksum);
    } else {
      setUnicodeString(s, 2, volid);
      setUnicodeString(s, 3, key);
      s.setLong(4, size);
      s.setTimestamp(5, new Timestamp(createdate));
      s.setTimestamp(6, new Timestamp(lastaccess));
      s.setInt(7, ctype);
      setUnicodeString(s, 8,cclass);
      setUnicodeString(s, 9, gendata);
      s.setInt(10, checkHint);
      s.setTimestamp(11, new Timestamp(writedate));
      s.setInt(12, retention);
      setUnicodeString(s, 13,chksum);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    se.printStackTrace();
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}
  
/**
 * Sets the stored size of one content file, found by element id and file key, through
 * sp_asysUpdContentSize. Unlike the boolean methods, it returns the update count the driver
 * reports. A result of 0 is a successful call that touched no rows as far as the driver reports.
 * Failure returns -2 with err filled, so callers must test for -2 rather than for zero.
 */
public static int updateContentSize(Connection con,
				    String eid,
				    String key,
				    long size,
				    boolean isUnicode,
				    String pre,
				    StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdContentSize (?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, key);
      s.setLong(3, size);
    } else {
      setUnicodeString(s, 2, key);
      s.setLong(3, size);
    }
    int res = s.executeUpdate();
    s.close();
    return res;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
  }
  // Reached only after the catch block, because the try returns the count directly.
  return -2;
}

/**
 * Moves an element's content record from oldVol to newVol with a new file key, size and checksum,
 * using the seven parameters of sp_asysUpdContentElement. The old volume and old checksum are
 * passed next to the new values. In Unicode mode every string after the element id is encoded, and
 * the size stays a long.
 */
public static boolean updateContentElement(Connection con,
					   String eid,
					   String oldVol,
					   String newVol,
					   String newKey,
					   long newSize,
					   String oldChksum,
					   String newChksum,
					   boolean isUnicode,
					   String pre,
					   StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdContentElement (?,?,?,?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, oldVol);
      s.setString(3, newVol);
      s.setString(4, newKey);
      s.setLong(5, newSize);
      s.setString(6, oldChksum);
      s.setString(7, newChksum);
    } else {
      setUnicodeString(s, 2, oldVol);
      setUnicodeString(s, 3, newVol);
      setUnicodeString(s, 4, newKey);
      s.setLong(5, newSize);
      setUnicodeString(s, 6, oldChksum);
      setUnicodeString(s, 7, newChksum);
    }

    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Sets a retention period for content named by its old and new file locations rather than by an
 * element id. Both location strings follow the Unicode flag.
 */
public static boolean updateContentRetention(Connection con,
					     String oldFileLoc,
					     String newFileLoc,
					     int newRetention,
					     boolean isUnicode,
					     String pre,
					     StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdContentRetention (?,?,?)}");
    if (isUnicode == false) {
      s.setString(1, oldFileLoc);
      s.setString(2, newFileLoc);
    } else {
      setUnicodeString(s, 1, oldFileLoc);
      setUnicodeString(s, 2, newFileLoc);
    }
    // Bound after the branch because the retention int is the same in both modes.
    s.setInt(3, newRetention);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Prepares sp_asysDelContentElement once for batch deletes. deleteCallContentElement then queues
 * one element and volume pair per call, and executeCallSql runs them. Returns null with err filled
 * on failure.
 */
public static CallableStatement callDeleteContentElement(Connection con,
							 int dbType,
							 String pre,
							 StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysDelContentElement (?,?)}");
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return null;
  }
  return s;
}

/**
 * Queues the removal of one element's content from one volume. Only the volume id follows the
 * Unicode flag; the element id is always bound plain.
 */
public static boolean deleteCallContentElement(CallableStatement s,
					       String eid,
					       String volId,
					       boolean isUnicode,
					       StringBuffer err) {
  try {
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, volId);
    } else {
      setUnicodeString(s, 2, volId);
    }
    s.addBatch();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return false;
  }
  return true;
}

/**
 * Prepares a plain twelve-column insert into asysContentElement for batching with
 * insertPrepContentElement and executePrepSql. The column list has no checksum, which matches the
 * twelve values the bind method supplies. Returns null on failure.
 */
public static PreparedStatement prepInsertContentElement(Connection con,
							 int dbType,
							 String pre,
							 StringBuffer err) {
  PreparedStatement s = null;
  try {
    s = con.prepareStatement("insert into "+pre+"asysContentElement (ElementId, VolumeId, FileKey, FileSize, CreateDate, LastAccess, ContentType, ContentClassId, GeneralData, CheckHint, WriteDate, Retention) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return null;
  }
  return s;
}

/**
 * Binds one content row in the column order of prepInsertContentElement's insert and queues it.
 * size is an int, so this path carries sizes up to 2147483647 bytes, while insertContentElement
 * takes a long. Dates are epoch milliseconds, as in the single-call insert.
 */
public static boolean insertPrepContentElement(PreparedStatement s,
					       String eid,
					       String volid,
					       String key,
					       int size,
					       long createdate,
					       long lastaccess,
					       int ctype,
					       String cclass,
					       String gendata,
					       int checkhint,
					       long writedate,
					       int retention,
					       boolean isUnicode,
					       StringBuffer err) {
  try {
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, volid);
      s.setString(3, key);
      s.setInt(4, size);
      s.setTimestamp(5, new Timestamp(createdate));
      s.setTimestamp(6, new Timestamp(lastaccess));
      s.setInt(7, ctype);
      s.setString(8, cclass);
      s.setString(9, gendata);
      s.setInt(10, checkhint);
      s.setTimestamp(11, new Timestamp(writedate));
      s.setInt(12, retention);
    } else {
      setPrepUnicodeString(s, 2, volid);
      setPrepUnicodeString(s, 3, key);
      s.setInt(4, size);
      s.setTimestamp(5, new Timestamp(createdate));
      s.setTimestamp(6, new Timestamp(lastaccess));
      s.setInt(7, ctype);
      setPrepUnicodeString(s, 8, cclass);
      setPrepUnicodeString(s, 9, gendata);
      s.setInt(10, checkhint);
      s.setTimestamp(11, new Timestamp(writedate));
      s.setInt(12, retention);
    }
    s.addBatch();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return false;
  }
  return true;
}

 
/**
 * Prepares sp_asysAddContentElement with twelve placeholders for batch use.
 * insertCallContentElement fills them and executeCallSql runs the batch. Returns null with err
 * filled on failure.
 */
public static CallableStatement callInsertContentElement(Connection con,
							 int dbType,
							 String pre,
							 StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddContentElement (?,?,?,?,?,?,?,?,?,?,?,?)}");
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return null;
  }
  return s;
}

/**
 * Binds the same twelve values as insertPrepContentElement, but on the procedure call and through
 * setUnicodeString in Unicode mode. It queues the row without running it.
 */
public static boolean insertCallContentElement(CallableStatement s,
					       String eid,
					       String volid,
					       String key,
					       int size,
					       long createdate,
					       long lastaccess,
					       int ctype,
					       String cclass,
					       String gendata,
					       int checkhint,
					       long writedate,
					       int retention,
					       boolean isUnicode,
					       StringBuffer err) {
  try {
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, volid);
      s.setString(3, key);
      s.setInt(4, size);
      s.setTimestamp(5, new Timestamp(createdate));
      s.setTimestamp(6, new Timestamp(lastaccess));
      s.setInt(7, ctype);
      s.setString(8, cclass);
      s.setString(9, gendata);
      s.setInt(10, checkhint);
      s.setTimestamp(11, new Timestamp(writedate));
      s.setInt(12, retention);
    } else {
      setUnicodeString(s, 2, volid);
      setUnicodeString(s, 3, key);
      s.setInt(4, size);
      s.setTimestamp(5, new Timestamp(createdate));
      s.setTimestamp(6, new Timestamp(lastaccess));
      s.setInt(7, ctype);
      setUnicodeString(s, 8, cclass);
      setUnicodeString(s, 9, gendata);
      s.setInt(10, checkhint);
      s.setTimestamp(11, new Timestamp(writedate));
      s.setInt(12, retention);
    }
    s.addBatch();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return false;
  }
  return true;
}
  
/**
 * Stamps the last access time of an element's content on one volume; lastaccess is epoch
 * milliseconds. Only the volume id follows the Unicode flag.
 */
public static boolean updateContentElementAccess(Connection con,
						 String eid,
						 String volid,
						 long lastaccess,
						 boolean isUnicode,
						 String pre,
						 StringBuffer err) {
  CallableStatement s = null;
  try {
    // Update last access date
    s = con.prepareCall("{call " + pre + "sp_asysUpdContentElementAccess (?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, volid);
    } else {
      setUnicodeString(s, 2, volid);
    }
    s.setTimestamp(3, new Timestamp(lastaccess));
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Updates a volume's remaining space and status through sp_asysUpdVolumeStatus. Only the volume id
 * follows the Unicode flag.
 */
public static boolean updateVolume(Connection con,
				   String volid,
				   long left,
				   int status,
				   boolean isUnicode,
				   String pre,
				   StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdVolumeStatus (?,?,?)}");
    if (isUnicode == false) {
      s.setString(1, volid);
    } else {
      setUnicodeString(s, 1, volid);
    }
    // The long goes through its decimal string into a BigDecimal, an exact copy. For example, left
    // = 5368709120 binds 5368709120 as a numeric value.
    s.setBigDecimal(2, new BigDecimal(Long.toString(left)));
    s.setInt(3, status);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Fills the caller's cElement with id, description, security class and element class. dbType 2 or
 * 8 goes to nativeSqlOracle, 6 to nativeSqlAltibase and 9 to nativeSqlPostgreSql. Every other
 * value uses sp_asysGetElementRecord below. The same four-way split opens each read method in this
 * class.
 */
public static boolean getElementRecord(Connection con, String eid, nativeCmdUsrElement.cElement e, int dbType, String pre, StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getElementRecord(con, eid, e, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getElementRecord(con, eid, e, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getElementRecord(con, eid, e, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetElementRecord (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    // Each row overwrites the fields, so with several rows the last one wins. With no rows, e is
    // left as passed in and the method still returns true.
    while (rs.next()) {
      // The id and both class ids are trimmed of surrounding blanks, while the description is kept
      // exactly as read.
      e.m_elementId  = rs.getString(1).trim();
      e.m_descr      = rs.getString(2);
      e.m_userSClass = rs.getString(3).trim();
      e.m_eClassId   = rs.getString(4).trim();
      // A null description becomes "" so callers can use it without a null check.
      if (e.m_descr == null) {
	e.m_descr = "";
      }
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Loads every stored copy of an element's content into locs, one ContentLoc per row from
 * sp_asysGetElementArchives. The column layout here is the one getElementCClass relies on for its
 * first row.
 */
public static boolean getElementArchives(Connection con, String eid, nativeTrans locs, int dbType, String pre, StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getElementArchives(con, eid, locs, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getElementArchives(con, eid, locs, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getElementArchives(con, eid, locs, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetElementArchives (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    // m_locs is replaced before reading, so whatever a reused nativeTrans held before is dropped.
    locs.m_locs = new Vector();
    int pos = 0;
    while (rs.next()) {
      nativeTrans.ContentLoc cloc = locs.newLoc();
      cloc.m_elementId       = rs.getString(1).trim();
      cloc.m_volumeId        = rs.getString(2).trim();
      cloc.m_fileKey         = rs.getString(3).trim();
      cloc.m_fileSize        = rs.getLong(4);
      cloc.m_createDate      = rs.getTimestamp(5);
      cloc.m_lastAccess      = rs.getTimestamp(6);
      cloc.m_contentType     = rs.getInt(7);
      cloc.m_contentClassId  = rs.getString(8).trim();
      cloc.m_writeDate       = rs.getTimestamp(9);
      cloc.m_retentionPeriod = rs.getInt(10);
      // The checksum is not trimmed, unlike the string columns above, so it is kept exactly as
      // stored.
      cloc.m_checksum        = rs.getString(11);
      // m_loopPos holds the zero-based row order: the first row gets 0 and the third gets 2.
      cloc.m_loopPos         = pos;
      pos++;
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Adds content econ to static container eid through sp_asysInsStaticContent.
 */
public static boolean insertStaticContainerContent(Connection con,
						   String eid,
						   String econ,
						   boolean isUnicode,
						   String pre,
						   StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysInsStaticContent (?,?)}");
    // In Unicode mode only the container id is encoded; econ stays a plain string in both
    // branches.
    if (isUnicode == false) {
      s.setString(1, eid);
      s.setString(2, econ);
    } else {
      setUnicodeString(s, 1, eid);
      s.setString(2, econ);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Reverse of insertStaticContainerContent: removes one econ entry from container eid, with the
 * same encoding rule.
 */
public static boolean removeStaticContainerContent(Connection con,
						   String eid,
						   String econ,
						   boolean isUnicode,
						   String pre,
						   StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysRemStaticContent (?,?)}");
    if (isUnicode == false) {
      s.setString(1, eid);
      s.setString(2, econ);
    } else {
      setUnicodeString(s, 1, eid);
      s.setString(2, econ);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Deletes every asysStaticContainer row whose contentid matches eid, so the content leaves all
 * containers at once. It uses a plain statement instead of a procedure.
 */
public static boolean removeStaticContainerContent(Connection con,String eid,boolean isUnicode,String pre,StringBuffer err) {
	 String sql = "delete from "+pre+"asysStaticContainer where contentid=?";
   PreparedStatement s = null;
   try {
    s = con.prepareStatement(sql);
    s.setString(1, eid);
    s.executeUpdate();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return false;
  } finally{
		// The finally block closes the statement on both paths, including after the return inside
		// the catch.
		if(s != null){try {s.close();} catch (SQLException se2){}}
	}
  return true;	 	 	
}

/**
 * Moves element eid into the recycle bin through sp_asysRecycleElement, with reid as the second
 * parameter. Both are plain strings.
 */
public static boolean removeToRecycleBin(Connection con,String eid,String reid,String pre,StringBuffer err){
	CallableStatement s = null;
	  try {
	    s = con.prepareCall("{call " + pre + "sp_asysRecycleElement (?,?)}");
	    s.setString(1, eid);
	    s.setString(2, reid);
	    s.executeUpdate();
	    s.close();
	  } catch (SQLException se) {
	    err.append("JDBC Error (closing statement): " + se.getMessage());
	    if (s != null) {
	      try {
	    s.close();
	      } catch (SQLException se2) {
	      }
	    }
	    return false;
	  }
	  return true;
}

/**
 * Reverse of removeToRecycleBin, through sp_asysRestoreElement with the same two parameters.
 */
public static boolean restoreToRecycleBin(Connection con,String eid,String reid,String pre,StringBuffer err){
	CallableStatement s = null;
	  try {
	    s = con.prepareCall("{call " + pre + "sp_asysRestoreElement (?,?)}");
	    s.setString(1, eid);
	    s.setString(2, reid);
	    s.executeUpdate();
	    s.close();
	  } catch (SQLException se) {
	    err.append("JDBC Error (closing statement): " + se.getMessage());
	    if (s != null) {
	      try {
	    s.close();
	      } catch (SQLException se2) {
	      }
	    }
	    return false;
	  }
	  return true;	
}

/**
 * Writes a recycle bin entry: element id, reid, type, user, the recycle time as epoch milliseconds
 * and a free-text info string. None of the strings use Unicode handling.
 */
public static boolean addToRecycleBin(Connection con,String eid,String reid,String type,String user,long recycledate,String strInfo,String pre,StringBuffer err){
	CallableStatement s = null;
	  try {
	    s = con.prepareCall("{call " + pre + "sp_asysAddElementToRecycleBin (?,?,?,?,?,?)}");
	    s.setString(1, eid);
	    s.setString(2, reid);
	    s.setString(3,type);
	    s.setString(4,user);
	    s.setTimestamp(5, new Timestamp(recycledate));
	    s.setString(6, strInfo);	   
	    s.executeUpdate();
	    s.close();
	  } catch (SQLException se) {
	    err.append("JDBC Error (closing statement): " + se.getMessage());
	    if (s != null) {
	      try {
	    s.close();
	      } catch (SQLException se2) {
	      }
	    }
	    return false;
	  }
	  return true;	
}

/**
 * Removes the recycle bin entry for eid of the given type.
 */
public static boolean deleteFromRecycleBin(Connection con,String eid,String type,String pre , StringBuffer err) {
	CallableStatement s = null;
	  try {
	    s = con.prepareCall("{call " + pre + "sp_asysDelElementRecycleBin (?,?)}");
	    s.setString(1, eid);
	    s.setString(2, type);
	    s.executeUpdate();
	    s.close();
	  } catch (SQLException se) {
	    err.append("JDBC Error (closing statement): " + se.getMessage());
	    if (s != null) {
	      try {
	    s.close();
	      } catch (SQLException se2) {
	      }
	    }
	    return false;
	  }
	  return true;
}

/**
 * Gives econ the position newOrder inside container eid. Only the container id follows the Unicode
 * flag.
 */
public static boolean reorderStaticContainerContent(Connection con,
						    String eid,
						    String econ,
						    int newOrder,
						    boolean isUnicode,
						    String pre,
						    StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysReorderStaticContent (?,?,?)}");
    if (isUnicode == false) {
      s.setString(1, eid);
    } else {
      setUnicodeString(s, 1, eid);
    }
    s.setString(2, econ);
    s.setInt(3, newOrder);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Opens the entries of a static container through sp_asysGetStaticContentI and leaves them unread:
 * the open statement and result set go into res. On success neither is closed here, so whoever
 * reads res must close both. On failure both are closed and res is left unchanged.
 */
public static boolean getStaticContainerContent(Connection con,
						String eid,
						nativeSqlResult res,
						int dbType,
						String pre,
						StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getStaticContainerContent(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getStaticContainerContent(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getStaticContainerContent(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetStaticContentI (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    // The statement is stored next to the result set so the caller can close it too. Closing only
    // the result set would leave the call open.
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Same hand-off as getStaticContainerContent, but through sp_asysGetStaticContentE. The results
 * are left open in res for the caller.
 */
public static boolean getStaticContainerContentExternal(Connection con,
							String eid,
							nativeSqlResult res,
							int dbType,
							String pre,
							StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getStaticContainerContentExternal(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getStaticContainerContentExternal(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getStaticContainerContentExternal(con, eid, res, pre, err);
  }

  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetStaticContentE (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves the child folders of folderId open in res, with the same ownership rule as the other
 * reads that fill a nativeSqlResult.
 */
public static boolean getSubFolders(Connection con,
				    String folderId,
				    nativeSqlResult res,
				    int dbType,
				    String pre,
				    StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getSubFolders(con, folderId, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getSubFolders(con, folderId, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getSubFolders(con, folderId, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetSubFolders (?)}");
    s.setString(1, folderId);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves the attribute rows of an element open in res, for the caller to read and then close.
 */
public static boolean getElementAttrs(Connection con,
				      String eid,
				      nativeSqlResult res,
				      int dbType,
				      String pre,
				      StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getElementAttrs(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getElementAttrs(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getElementAttrs(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetElementAttrs (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Stores an attribute as an upsert. It first tries sp_asysAddElementAttr. If that call fails for
 * any reason, it retries the same three values through sp_asysUpdElementAttr. It returns false
 * only when both calls fail.
 */
public static boolean addElementAttr(Connection con,
				     String eid,
				     String attr,
				     String attrval,
				     boolean isUnicode,
				     String pre,
				     StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddElementAttr (?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, attr);
      s.setString(3, attrval);
    } else {
      setUnicodeString(s, 2, attr);
      setUnicodeString(s, 3, attrval);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    // The first statement is closed before s is reused for the update call.
    if (s != null) {
      try { s.close(); } catch (SQLException se2) {}
    }
    // insert failed, try updating the existing attribute instead
    try {
      // The update call binds exactly as the insert did, so each attribute name and value is sent
      // in the same form both times.
      s = con.prepareCall("{call " + pre + "sp_asysUpdElementAttr (?,?,?)}");
      s.setString(1, eid);
      if (isUnicode == false) {
	s.setString(2, attr);
	s.setString(3, attrval);
      } else {
	setUnicodeString(s, 2, attr);
	setUnicodeString(s, 3, attrval);
      }
      s.executeUpdate();
      s.close();
    } catch (SQLException se2) {
      if (s != null) {
	try {
	  s.close();
	} catch (SQLException se3) {
	}
      }
      // When both calls fail, err gets the message of the first failure, the insert, not of the
      // update.
      err.append("JDBC Error : " + se.getMessage());
      return false;
    }
  }
  return true;
}


/**
 * Adds an attribute with its metadata, namely mandatory flag, type, editor and position, through
 * sp_asysAddElementAttrXedrm. Unlike addElementAttr, there is no fallback to an update when the
 * insert fails.
 */
public static boolean addElementAttrXedrm(Connection con,
											String eid,
											String attr,
											String attrval,
											String mandatory,
											int type,
											int editor,
											int position,
											long doublevalue,
											boolean isUnicode,
											String pre,
											StringBuffer err) {
	CallableStatement s = null;
	try {		
      s = con.prepareCall("{call " + pre + "sp_asysAddElementAttrXedrm (?,?,?,?,?,?,?,?)}");
      s.setString(1, eid);
      if (isUnicode == false) {
	    s.setString(2, attr);
	    s.setString(3, attrval);
	    s.setString (4,mandatory);
	    s.setInt (5,type);
	    s.setInt (6, editor);
	    s.setInt (7,position);
	    // Position 8 is bound as a BIGINT SQL NULL in both branches.
	    s.setNull(8, java.sql.Types.BIGINT);
      } else {
	    setUnicodeString(s, 2, attr);
	    setUnicodeString(s, 3, attrval);
	    s.setString (4,mandatory);
	    s.setInt (5,type);
	    s.setInt (6, editor);
	    s.setInt (7,position);
	    s.setNull(8, java.sql.Types.BIGINT);
      }
	s.executeUpdate();
     s.close();    
	}catch (SQLException se) {
		if (s != null) {
        try { s.close(); } catch (SQLException se2) {}
		}
		err.append("JDBC Error : " + se.getMessage());
			return false;
  }
  return true;
  }

/**
 * Removes one attribute of an element. The attribute name follows the Unicode flag.
 */
public static boolean delElementAttr(Connection con,
				     String eid,
				     String attr,
				     boolean isUnicode,
				     String pre,
				     StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysDelElementAttr (?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, attr);
    } else {
      setUnicodeString(s, 2, attr);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Replaces an element's description through sp_asysUpdElementDescr. Only the description follows
 * the Unicode flag.
 */
public static boolean updElementDescr(Connection con, String eid, String descr, boolean isUnicode, String pre, StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdElementDescr (?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, descr);
    } else {
      setUnicodeString(s, 2, descr);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Changes an element's content class through sp_asysUpdContentClass.
 */
public static boolean updElementCClass(Connection con, String eid, String cclassId, boolean isUnicode, String pre, StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdContentClass (?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, cclassId);
    } else {
      setUnicodeString(s, 2, cclassId);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Reads the content class, file size and creation date of an element from the first row of
 * sp_asysGetElementArchives, the procedure getElementArchives also calls. The values are added to
 * the caller's buffers as text.
 */
public static boolean getElementCClass(Connection con,
				       String eid,
				       StringBuffer cclass,
				       StringBuffer fsize,
				       StringBuffer cdate,
				       int dbType,
				       String pre,
				       StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getElementCClass(con, eid, cclass, fsize, cdate, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getElementCClass(con, eid, cclass, fsize, cdate, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getElementCClass(con, eid, cclass, fsize, cdate, pre, err);
  }
  
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetElementArchives (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    // Only get the first record
    if (rs.next()) {
      // Columns 4, 5 and 8 are size, create date and class, the same positions getElementArchives
      // reads. Size and date are added in the driver's string form.
      fsize.append(rs.getString(4));
      cdate.append(rs.getString(5));
      cclass.append((rs.getString(8)).trim());
    }
    // An element with no archive row gives fsize "0" with cclass and cdate untouched, and still
    // returns true.
    if (fsize.length() == 0) {
      fsize.append("0");
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Sets an element's security class id through sp_asysUpdSecureClass.
 */
public static boolean updElementSecureClass(Connection con,
					    String eid,
					    String sclassId,
					    boolean isUnicode,
					    String pre,
					    StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdSecureClass (?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, sclassId);
    } else {
      setUnicodeString(s, 2, sclassId);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves an element's cross references open in res, for the caller to read and close.
 */
public static boolean getElementXRefs(Connection con,
				      String eid,
				      nativeSqlResult res,
				      int dbType,
				      String pre,
				      StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getElementXRefs(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getElementXRefs(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getElementXRefs(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetXRefs (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Lists elements stored on volume vid through sp_asysGetElemsByVol, with eid as the second
 * parameter, and leaves the open result in res.
 */
public static boolean getElementsByVol(Connection con,
				       String vid,
				       String eid,
				       nativeSqlResult res,
				       int dbType,
				       String pre,
				       StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getElementsByVol(con, vid, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getElementsByVol(con, vid, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getElementsByVol(con, vid, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetElemsByVol (?, ?)}");
    s.setString(1, vid);
    s.setString(2, eid);
    // setMaxRows caps the result at 100000 rows; the driver drops further rows without error.
    s.setMaxRows(100000);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Adds a cross reference from eid to attachId with description, connection string, content, type,
 * redaction flag and security class. In Unicode mode every string after the element id is encoded,
 * and the two ints stay unchanged.
 */
public static boolean addElementXRef(Connection con,
				     String eid,
				     String attachId,
				     String desc,
				     String connect,
				     String content,
				     int cType,
				     int isRedaction,
				     String userSClass,
				     boolean isUnicode,
				     String pre,
				     StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddXRef (?,?,?,?,?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, attachId);
      s.setString(3, desc);
      s.setString(4, connect);
      s.setString(5, content);
      s.setInt(6, cType);
      s.setInt(7, isRedaction);
      s.setString(8, userSClass);
    } else {
      setUnicodeString(s, 2, attachId);
      setUnicodeString(s, 3, desc);
      setUnicodeString(s, 4, connect);
      setUnicodeString(s, 5, content);
      s.setInt(6, cType);
      s.setInt(7, isRedaction);
      setUnicodeString(s, 8, userSClass);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Takes the same eight parameters as addElementXRef, sent to sp_asysUpdXRef to overwrite an
 * existing reference.
 */
public static boolean updElementXRef(Connection con,
				     String eid,
				     String attachId,
				     String desc,
				     String connect,
				     String content,
				     int cType,
				     int isRedaction,
				     String userSClass,
				     boolean isUnicode,
				     String pre,
				     StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdXRef (?,?,?,?,?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, attachId);
      s.setString(3, desc);
      s.setString(4, connect);
      s.setString(5, content);
      s.setInt(6, cType);
      s.setInt(7, isRedaction);
      s.setString(8, userSClass);
    } else {
      setUnicodeString(s, 2, attachId);
      setUnicodeString(s, 3, desc);
      setUnicodeString(s, 4, connect);
      setUnicodeString(s, 5, content);
      s.setInt(6, cType);
      s.setInt(7, isRedaction);
      setUnicodeString(s, 8, userSClass);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Removes the reference from eid to attachId. Only attachId follows the Unicode flag.
 */
public static boolean delElementXRef(Connection con,
				     String eid,
				     String attachId,
				     boolean isUnicode,
				     String pre,
				     StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysDelXRef (?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, attachId);
    } else {
      setUnicodeString(s, 2, attachId);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Looks up the security class of one attachment of an element and adds it, trimmed, to sclass.
 * Only the first row is read.
 */
public static boolean getXRefSecureClass(Connection con,
					 String eid,
					 String attachId,
					 StringBuffer sclass,
					 int dbType,
					 boolean isUnicode,
					 String pre,
					 StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getXRefSecureClass(con, eid, attachId, sclass, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getXRefSecureClass(con, eid, attachId, sclass, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getXRefSecureClass(con, eid, attachId, sclass, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetXRefRecord (?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, attachId);
    } else {
      setUnicodeString(s, 2, attachId);
    }
    rs = s.executeQuery();
    // only the first record is used
    if (rs.next()) {
      sclass.append((rs.getString(1)).trim());
    }
    rs.close();
    s.close();
    // An empty buffer after the read means no row was found. This is reported as an error with
    // false rather than as a JDBC failure. The check relies on sclass being empty when it is
    // passed in.
    if (sclass.length() == 0) {
      err.append("Element attachment not found");
      return false;
    }
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Records the current size of cache cacheId through sp_asysUpdCacheSize.
 */
public static boolean updateCache(Connection con,
				  String cacheId,
				  long current,
				  boolean isUnicode,
				  String pre,
				  StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdCacheSize (?,?)}");
    if (isUnicode == false) {
      s.setString(1, cacheId);
    } else {
      setUnicodeString(s, 1, cacheId);
    }
    // As in updateVolume, the long is passed as an exact BigDecimal built from its decimal string.
    s.setBigDecimal(2, new BigDecimal(Long.toString(current)));

    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Registers element eid in cache cache at time datetime, given in epoch milliseconds. Only the
 * cache id follows the Unicode flag.
 */
public static boolean insertCacheObject(Connection con,
					String cache,
					String eid,
					long datetime,
					boolean isUnicode,
					String pre,
					StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddCacheObject (?,?,?)}");
    if (isUnicode == false) {
      s.setString(1, cache);
      s.setString(2, eid);
    } else {
      setUnicodeString(s, 1, cache);
      s.setString(2, eid);
    }

    s.setTimestamp(3, new Timestamp(datetime));

    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Updates the access time of a cached element, with the same encoding rule as insertCacheObject.
 */
public static boolean updateCacheObjectAccess(Connection con,
					      String cacheid,
					      String eid,
					      long lastaccess,
					      boolean isUnicode,
					      String pre,
					      StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdCacheObjectAccess (?,?,?)}");
    if (isUnicode == false) {
      s.setString(1, cacheid);
      s.setString(2, eid);
    } else {
      setUnicodeString(s, 1, cacheid);
      s.setString(2, eid);
    }
    s.setTimestamp(3, new Timestamp(lastaccess));
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves the objects of one cache open in res. eid is the second procedure parameter and stays a
 * plain string.
 */
public static boolean getCacheElements(Connection con,
				       String cacheId,
				       String eid,
				       nativeSqlResult res,
				       boolean isUnicode,
				       int dbType,
				       String pre,
				       StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getCacheElements(con, cacheId, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getCacheElements(con, cacheId, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getCacheElements(con, cacheId, eid, res, pre, err);
  }

  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetCacheObjects (?,?)}");
    if (isUnicode == false) {
      s.setString(1, cacheId);
    } else {
      setUnicodeString(s, 1, cacheId);
    }
    s.setString(2, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Stores a migration status for a content class: the begin and end conditions plus this agent's
 * machine id.
 */
public static boolean insertMigStatus(Connection con,
				      String cclassId,
				      String beginCond,
				      String endCond,
				      boolean isUnicode,
				      String pre,
				      StringBuffer err) {
  CallableStatement s = null;
  // The machine id comes from asysAgent.m_machineId and is sent as its decimal string, so machine
  // 12 is sent as "12".
  String machineid = Integer.toString(asysAgent.m_machineId);
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddMigStatus (?,?,?,?)}");
    if (isUnicode == false) {
      s.setString(1, cclassId);
      s.setString(2, beginCond);
      s.setString(3, endCond);
      s.setString(4, machineid);
    } else {
      setUnicodeString(s, 1, cclassId);
      s.setString(2, beginCond);
      s.setString(3, endCond);
      s.setString(4, machineid);
    }
    s.executeUpdate();
    s.close();
    } catch (SQLException se) {
      err.append("JDBC Error : " + se.getMessage());
      if (s != null) {
	try {
	  s.close();
	} catch (SQLException se2) {
	}
      }
      return false;
    }
    return true;
}

/**
 * Leaves the migration status of cclassId for this agent's machine open in res.
 */
public static boolean getMigStatus(Connection con,
				   String cclassId,
				   nativeSqlResult res,
				   boolean isUnicode,
				   int dbType,
				   String pre,
				   StringBuffer err) {
  // The machine id is computed before the database split so that every path receives it.
  String machineid = Integer.toString(asysAgent.m_machineId);
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getMigStatus(con, cclassId, machineid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getMigStatus(con, cclassId, machineid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getMigStatus(con, cclassId, machineid, res, pre, err);
  }

  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetMigStatus(?,?)}");
    if (isUnicode == false) {
       s.setString(1, cclassId);
       s.setString(2, machineid);
    } else {
       setUnicodeString(s, 1, cclassId);
        s.setString(2, machineid);
    }
    rs = s.executeQuery();  
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves open in res the elements of a content class that lie between beginCond and endCond with
 * the given checkHint.
 */
public static boolean getMigrationElements(Connection con,
					   String beginCond,
					   String endCond,
					   String cclassId,
					   int checkHint,
					   int max,
					   nativeSqlResult res,
					   boolean isUnicode,
					   int dbType,
					   String pre,
					   StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getMigrationElements(con, beginCond, endCond, cclassId, checkHint, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getMigrationElements(con, beginCond, endCond, cclassId, checkHint, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getMigrationElements(con, beginCond, endCond, cclassId, checkHint, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetMigrationObjects (?,?,?,?)}");
    s.setString(1, beginCond);
    s.setString(2, endCond);
    if (isUnicode == false) {
      s.setString(3,cclassId);
    } else {
      setUnicodeString(s, 3, cclassId);
    }
    s.setInt(4,checkHint);
    // max caps the rows only on this procedure path; the other database paths are not given max.
    // Under JDBC, 0 means no limit.
    s.setMaxRows(max);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Stores a user data string and check hint for an element's content through
 * sp_asysUpdContentStatusData.
 */
public static boolean updateElementContentUserData(Connection con,
						   String eid,
						   String uData,
						   int checkHint,
						   boolean isUnicode,
						   String pre,
						   StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdContentStatusData (?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, uData);
    } else {
      setUnicodeString(s, 2, uData);
    }
    s.setInt(3, checkHint);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Reads the user data and check hint back from the first row and adds them to the caller's
 * buffers.
 */
public static boolean getElementContentUserData(Connection con,
						String eid,
						StringBuffer uData,
						StringBuffer checkHint,
						int dbType,
						String pre,
						StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getElementContentUserData(con, eid, uData, checkHint, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getElementContentUserData(con, eid, uData, checkHint, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getElementContentUserData(con, eid, uData, checkHint, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetContentStatusData (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    // only the first record is used
    if (rs.next()) {
      String d = rs.getString(1);
      // A null user data value adds nothing; otherwise the value is trimmed.
      if (d != null) {
	uData.append(d.trim());
      }
      checkHint.append(rs.getString(2));
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Prepares sp_asysUpdContentCheck for batch updates of check hints. updateCallContentStatus queues
 * one element at a time, and executeCallSql runs them.
 */
public static CallableStatement callUpdateContentStatus (Connection con,
							 int dbType,
							 String pre,
							 StringBuffer err)
{
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdContentCheck (?,?)}");
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return null;
  }
  return s;
}

/**
 * Queues one element id and check hint. The id is bound as a plain string.
 */
public static boolean updateCallContentStatus (CallableStatement s,
					       String eid,
					       int checkHint,
					       boolean isUnicode,
					       StringBuffer err)
{
  try {
    s.setString(1, eid);
    s.setInt(2, checkHint);
    s.addBatch();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    return false;
  }
  return true;
}

/**
 * Leaves the version record of an element open in res.
 */
public static boolean getVersion(Connection con,
				 String eid,
				 nativeSqlResult res,
				 int dbType,
				 String pre,
				 StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getVersion(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getVersion(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getVersion(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetVersion (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Creates a version entry with version and revision labels and a state.
 */
public static boolean addVersion(Connection con,
				 String eid,
				 String ver,
				 String rev,
				 int state,
				 boolean isUnicode,
				 String pre,
				 StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddVersion (?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, ver);
      s.setString(3, rev);
    } else {
      setUnicodeString(s, 2, ver);
      setUnicodeString(s, 3, rev);
    }
    s.setInt(4, state);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Links element eid to component comp at a version and revision. Only ver and rev follow the
 * Unicode flag.
 */
public static boolean addVersionElement(Connection con,
					String eid,
					String comp,
					String ver,
					String rev,
					boolean isUnicode,
					String pre,
					StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddVersionElement (?,?,?,?)}");
    s.setString(1, eid);
    s.setString(2, comp);
    if (isUnicode == false) {
      s.setString(3, ver);
      s.setString(4, rev);
    } else {
      setUnicodeString(s, 3, ver);
      setUnicodeString(s, 4, rev);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}
  
/**
 * Adds a status record for a version held by user, with a timeout value.
 */
public static boolean addVersionStatus(Connection con,
				       String eid,
				       String ver,
				       String user,
				       int timeout,
				       boolean isUnicode,
				       String pre,
				       StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddVersionStatus (?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, ver);
      s.setString(3, user);
    } else {
      setUnicodeString(s, 2, ver);
      setUnicodeString(s, 3, user);
    }
    s.setInt(4, timeout);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Logs an action on a version: action code, user, the time Occurred in epoch milliseconds, and a
 * comment. In Unicode mode every string after the id is encoded.
 */
public static boolean addVersionAction(Connection con,
				       String eid,
				       String ver,
				       String rev,
				       int action,
				       String user,
				       long Occurred,
				       String comment,
				       boolean isUnicode,
				       String pre,
				       StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddVersionAction (?,?,?,?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, ver);
      s.setString(3, rev);
      s.setInt(4, action);
      s.setString(5, user);
      s.setTimestamp(6, new Timestamp(Occurred));
      s.setString(7, comment);
    } else {
      setUnicodeString(s, 2, ver);
      setUnicodeString(s, 3, rev);
      s.setInt(4, action);
      setUnicodeString(s, 5, user);
      s.setTimestamp(6, new Timestamp(Occurred));
      setUnicodeString(s, 7, comment);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves the status rows of an element's versions open in res.
 */
public static boolean getVersionStatus(Connection con,
				       String eid,
				       nativeSqlResult res,
				       int dbType,
				       String pre,
				       StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getVersionStatus(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getVersionStatus(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getVersionStatus(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetVersionStatus (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Takes the same four parameters as addVersionStatus, sent to sp_asysUpdVersionStatus.
 */
public static boolean updVersionStatus(Connection con,
				       String eid,
				       String ver,
				       String user,
				       int timeout,
				       boolean isUnicode,
				       String pre,
				       StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdVersionStatus (?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, ver);
      s.setString(3, user);
    } else {
      setUnicodeString(s, 2, ver);
      setUnicodeString(s, 3, user);
    }
    s.setInt(4, timeout);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Switches content between eid and newEid through sp_asysSwitchContentElement, passing both ids as
 * plain strings.
 */
public static boolean switchElementContent(Connection con,
					   String eid,
					   String newEid,
					   boolean isUnicode,
					   String pre,
					   StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysSwitchContentElement (?,?)}");
    s.setString(1, eid);
    s.setString(2, newEid);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves the elements of a version open in res, read through sp_asysGetVersionElement.
 */
public static boolean getVersionElements(Connection con,
					 String eid,
					 nativeSqlResult res,
					 int dbType,
					 String pre,
					 StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getVersionElements(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getVersionElements(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getVersionElements(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetVersionElement (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Takes the same parameters as addVersion, sent to sp_asysUpdVersion to change an existing
 * version.
 */
public static boolean updVersion(Connection con,
				 String eid,
				 String ver,
				 String rev,
				 int state,
				 boolean isUnicode,
				 String pre,
				 StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdVersion (?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, ver);
      s.setString(3, rev);
    } else {
      setUnicodeString(s, 2, ver);
      setUnicodeString(s, 3, rev);
    }
    s.setInt(4, state);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves the version tree of an element open in res, read from sp_asysGetRevisionDetails.
 */
public static boolean getVersionTree(Connection con,
				     String eid,
				     nativeSqlResult res,
				     int dbType,
				     String pre,
				     StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getVersionTree(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getVersionTree(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getVersionTree(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetRevisionDetails (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}
  
/**
 * Leaves the action log of an element open in res, read from sp_asysGetVersionAction.
 */
public static boolean getVersionHistory(Connection con,
					String eid,
					nativeSqlResult res,
					int dbType,
					String pre,
					StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getVersionHistory(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getVersionHistory(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getVersionHistory(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetVersionAction (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}
  
/**
 * Narrows the history to one version and one action code through sp_asysGetVerSpecAction. Only ver
 * follows the Unicode flag.
 */
public static boolean getSpecificVersionHistory(Connection con,
					String eid,
						String ver,
						int action,
						nativeSqlResult res,
						int dbType,
						boolean isUnicode,
						String pre,
						StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getSpecificVersionHistory(con, eid, ver, action, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getSpecificVersionHistory(con, eid, ver, action, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getSpecificVersionHistory(con, eid, ver, action, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetVerSpecAction (?,?,?)}");
    s.setString(1, eid);
	if (isUnicode == false) {
		s.setString(2, ver);
    } else {
		setUnicodeString(s, 2, ver);
    }
    s.setInt(3, action);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves open in res the rows of sp_asysGetTimedoutCheckouts, with now bound as an int.
 */
public static boolean getCheckoutTimeouts(Connection con, int now, nativeSqlResult res, int dbType, String pre, StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getCheckoutTimeouts(con, now, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getCheckoutTimeouts(con, now, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getCheckoutTimeouts(con, now, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetTimedoutCheckouts (?)}");
    s.setInt(1, now);	
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Leaves an element's access control entries open in res.
 */
public static boolean getACL(Connection con,
			     String eid,
			     nativeSqlResult res,
			     int dbType,
			     String pre,
			     StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getACL(con, eid, res, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getACL(con, eid, res, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getACL(con, eid, res, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetACL (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    res.m_statement = s;
    res.m_resSet = rs;
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Shorter form that passes "" as the description to the full overload.
 */
public static boolean addAclEntry(Connection con,
				  String eid,
				  String role,
				  String priv,
				  int pType,
				  boolean isUnicode,
				  String pre,
				  StringBuffer err) {
  return addAclEntry(con, eid, role, priv, "", pType, isUnicode, pre, err);
}

/**
 * Adds one access control entry made of role, privilege, description and pType.
 */
public static boolean addAclEntry(Connection con,
				  String eid,
				  String role,
				  String priv,
				  String descr,
				  int pType,
				  boolean isUnicode,
				  String pre,
				  StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddACLEntry (?,?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, role);
      s.setString(3, priv);
      s.setString(4, descr);
    } else {
      setUnicodeString(s, 2, role);
      setUnicodeString(s, 3, priv);
      setUnicodeString(s, 4, descr);
    }
    s.setInt(5, pType);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Shorter form that passes "" for both privilege and description, so the procedure always receives
 * five parameters.
 */
public static boolean delAclEntry(Connection con,
				  String eid,
				  String role,
				  int pType,
				  boolean isUnicode,
				  String pre,
				  StringBuffer err) {
  return delAclEntry(con, eid, role, "", "", pType, isUnicode, pre, err);
}

/**
 * Deletes the matching access control entry through sp_asysDelACLEntry, with the same parameter
 * layout as addAclEntry.
 */
public static boolean delAclEntry(Connection con,
				  String eid,
				  String role,
				  String priv,
				  String descr,
				  int pType,
				  boolean isUnicode,
				  String pre,
				  StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysDelACLEntry (?,?,?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, role);
      s.setString(3, priv);
      s.setString(4, descr);
    } else {
      setUnicodeString(s, 2, role);
      setUnicodeString(s, 3, priv);
      setUnicodeString(s, 4, descr);
    }
    s.setInt(5, pType);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Removes every access control entry of eid in one call.
 */
public static boolean delAllAclEntry(Connection con, String eid, String pre, StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysDelAllACL (?)}");
    s.setString(1, eid);
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }	
  return true;	
}

/**
 * Reads the index id and criteria of a dynamic container into the caller's buffers.
 */
public static boolean getDynamicContainer(Connection con,
					  String eid,
					  StringBuffer indexId,
					  StringBuffer criteria,
					  int dbType,
					  String pre,
					  StringBuffer err) {
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getDynamicContainer(con, eid, indexId, criteria, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getDynamicContainer(con, eid, indexId, criteria, pre, err);
  } else if (dbType == 9) {
    return nativeSqlPostgreSql.getDynamicContainer(con, eid, indexId, criteria, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetDynamicContainer (?)}");
    s.setString(1, eid);
    rs = s.executeQuery();
    // Each row adds its trimmed values to both buffers, so several rows would be joined end to
    // end.
    while (rs.next()){
      String tmp = (rs.getString(1)).trim();
      tmp = rs.getString(2);
      indexId.append(tmp.trim());
      tmp = rs.getString(3);
      criteria.append(tmp.trim());
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
	rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Creates a dynamic container definition from an index id and criteria.
 */
public static boolean addDynamicContainer(Connection con,
					  String eid,
					  String indexId,
					  String criteria,
					  boolean isUnicode,
					  String pre,
					  StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysAddDynamicContainer (?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, indexId);
      s.setString(3, criteria);
    } else {
      setUnicodeString(s, 2, indexId);
      setUnicodeString(s, 3, criteria);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Takes the same three parameters as addDynamicContainer, sent to sp_asysUpdDynamicContainer.
 */
public static boolean updDynamicContainer(Connection con,
					  String eid,
					  String indexId,
					  String criteria,
					  boolean isUnicode,
					  String pre,
					  StringBuffer err) {
  CallableStatement s = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysUpdDynamicContainer (?,?,?)}");
    s.setString(1, eid);
    if (isUnicode == false) {
      s.setString(2, indexId);
      s.setString(3, criteria);
    } else {
      setUnicodeString(s, 2, indexId);
      setUnicodeString(s, 3, criteria);
    }
    s.executeUpdate();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (s != null) {
      try {
	s.close();
      } catch (SQLException se2) {
      }
    }
    return false;
  }
  return true;
}

/**
 * Finds the entry matching an archive id and checksum value, and returns the first row's two
 * columns as a two-element array.
 */
public static String[] getChksum(Connection con, String strArcId, String strChksumVal, int dbType, String pre, StringBuffer err) {
  String[] res = null;
  // When asysAgentData.m_checkSum equals 1940, a null, empty or blank checksum is refused before
  // any database work, with the value quoted in err. A value of "  " counts as blank after trim.
  if (asysAgentData.m_checkSum == 1940 &&
      (strChksumVal == null || strChksumVal.trim().length() < 1)) {
    err.append("Invalid value for CheckSum," + strChksumVal);
    return null;
  } 
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getChksum(con, strArcId, strChksumVal, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getChksum(con, strArcId, strChksumVal, pre, err);
  }  else if (dbType == 9) {
    return nativeSqlPostgreSql.getChksum(con, strArcId, strChksumVal, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetCheckSum (?,?)}");
    s.setString(1, strArcId);
    s.setString(2, strChksumVal);
    rs = s.executeQuery();
    // Null is returned in three cases: refused input, a JDBC failure, or no matching row. Only the
    // first two leave a message in err.
    if (rs.next()) {
      res = new String[2];
      res[0] = rs.getString(1);
      res[1] = rs.getString(2);
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
        s.close();
      } catch (SQLException se2) {
      }
    }
    return null;
  }
  return res;
}

/**
 * Counts the entries with the given archive, file key and checksum. -1 means refused input or a
 * JDBC failure.
 */
public static int getChksumCnt(Connection con, String strArcId, String strFileKey, String strChksumVal, int dbType, String pre, StringBuffer err) {
  int res = 0;
  if (asysAgentData.m_checkSum == 1940 &&
      (strChksumVal == null || strChksumVal.trim().length() < 1)) {
    err.append("Invalid value for CheckSum," + strChksumVal);
    return -1;
  }
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getChksumCnt(con, strArcId, strFileKey, strChksumVal, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getChksumCnt(con, strArcId, strFileKey, strChksumVal, pre, err);
	} else if (dbType == 9) {
	   return nativeSqlPostgreSql.getChksumCnt(con, strArcId, strFileKey, strChksumVal, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetCheckSumCnt (?,?,?)}");
    s.setString(1, strArcId);
		s.setString(2, strFileKey);
    s.setString(3, strChksumVal);
    rs = s.executeQuery();
    // The count comes from the last row read; with no row it stays 0.
    while (rs.next()) {
        	res = rs.getInt(1);
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
        s.close();
      } catch (SQLException se2) {
      }
    }
    return -1;
  }
  return res;
}

/**
 * Works like getChksumCnt with an element id added first, through sp_asysGetCheckSumOtherCnt. It
 * applies the same checksum check and returns -1 on failure.
 */
public static int getChksumOtherCnt(Connection con, String strElementId, String strArchiveId, String strFileKey, String strChksumVal, int dbType, String pre, StringBuffer err) {
  int res = 0;
  if (asysAgentData.m_checkSum == 1940 &&
      (strChksumVal == null || strChksumVal.trim().length() < 1)) {
    err.append("Invalid value for CheckSum," + strChksumVal);
    return -1;
  }
  if (dbType == 2 || 
      dbType == 8) {
    return nativeSqlOracle.getChksumOtherCnt(con, strElementId, strArchiveId, strFileKey, strChksumVal, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getChksumOtherCnt(con, strElementId, strArchiveId, strFileKey, strChksumVal, pre, err);
	} else if (dbType == 9) {
	   return nativeSqlPostgreSql.getChksumOtherCnt(con, strElementId, strArchiveId, strFileKey, strChksumVal, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetCheckSumOtherCnt (?,?,?,?)}");
   s.setString(1, strElementId);
    s.setString(2, strArchiveId);
	s.setString(3, strFileKey);
    s.setString(4, strChksumVal);
    rs = s.executeQuery();
    while (rs.next()) {
        	res = rs.getInt(1);
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
        s.close();
      } catch (SQLException se2) {
      }
    }
    return -1;
  }
  return res;
}


/**
 * Counts entries for keyVal between strBtwStart and strBtwEnd. Returns -1 on a JDBC failure and 0
 * when no row comes back. Unlike the checksum counts, there is no input check before the split.
 */
public static int getBundledCnt(Connection con, String keyVal, String strBtwStart, String strBtwEnd, int dbType, String pre, StringBuffer err) {
  int res = 0;
  if (dbType == 2 || 
      dbType == 8) {
     return nativeSqlOracle.getBundledCnt(con, keyVal, strBtwStart, strBtwEnd, pre, err);
  } else if (dbType == 6) {
    return nativeSqlAltibase.getBundledCnt(con, keyVal, strBtwStart, strBtwEnd, pre, err);
	} else if (dbType == 9) {
	   return nativeSqlPostgreSql.getBundledCnt(con, keyVal, strBtwStart, strBtwEnd, pre, err);
  }
  CallableStatement s = null;
  ResultSet rs = null;
  try {
    s = con.prepareCall("{call " + pre + "sp_asysGetBundledCnt (?,?,?)}");
   s.setString(1, keyVal);
    s.setString(2, strBtwStart);
	s.setString(3, strBtwEnd);
    rs = s.executeQuery();
    while (rs.next()) {
        	res = rs.getInt(1);
    }
    rs.close();
    s.close();
  } catch (SQLException se) {
    err.append("JDBC Error : " + se.getMessage());
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException se2) {
      }
    }
    if (s != null) {
      try {
        s.close();
      } catch (SQLException se2) {
      }
    }
    return -1;
  }
  return res;
}


 /**
   * Counts the entries of the static container that holds the given content.
   * parameter : Content Id
   */
    public static int getContainerCount(Connection con,
					String eid,
					int dbType,
					String pre,
					StringBuffer err) {
       // The same plain SQL is used for every dbType, with no per-database split.
       int count = 0;
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
	  		// The inner select picks the container with the largest ElementId among those holding
	  		// eid, and the outer one counts all entries of that container. For example, content in
	  		// containers C1 and C2, where C2 has the larger id and five entries, returns 5.
	  		// Content in no container gives 0.
	  		s = con.prepareStatement("select count(*) from "+pre+"asysStaticContainer where ElementId = (select max(ElementId) from "+pre+"asysStaticContainer where ContentId=?)");
	  		s.setString(1,eid.trim());
	  		rs = s.executeQuery();
	  		if (rs.next()) {
	     		count = rs.getInt(1);
	  		}
	  		rs.close();
	  		s.close();
		} catch (SQLException se) {
	  		err.append("JDBC Error : " + se.getMessage());
	  		if (rs != null) {
		 		try {
            		rs.close();
		 		} catch (SQLException se2) {
		 		}
	  		}
	  		if (s != null) {
	    		try {
		   			s.close();
	    		} catch (SQLException se2) {
	    		}
	  		}
	  		// -1 signals a JDBC failure, which keeps it apart from a valid count of 0.
	  		return -1;
		}
		return count;
    }

 /**
   * Counts the entries of the static container that holds the given content
   * and are stored on the given volume.
   * parameter : Content Id, Volume Id
   */
    public static int getContainerCount(Connection con,
					String eid,
					String volid,
					int dbType,
					String pre,
					StringBuffer err) {
       // Same container choice as the overload above, but counts only the container's contents
       // that have a content record on volume volid.
       int count = 0;
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			String VOL = "?";
			 // When dbType is 2 and asysAgentData.volumeidVarchar is false, the placeholder
			 // becomes RPAD(?,16,' '). This pads the bound id with spaces to 16 characters, so
			 // "VOL1" is compared as VOL1 followed by twelve spaces.
			 if (dbType == 2 && !asysAgentData.volumeidVarchar) {
       			VOL = "RPAD(?,16,' ')";		
      		}
	  		String s_query = "select count(*) from "+pre+"asysContentElement where ElementId in (select ContentId from "+pre+"asysStaticContainer where ElementId = (select max(ElementId) from "+pre+"asysStaticContainer where ContentId = ?)) and VolumeId = "+VOL;
			if (asysAgentData.m_tablePartition) {
				// With table partitioning on, the table name becomes the one
				// asysSqlUtils.getPartitionTableName derives from eid. String.replace changes
				// every match, and only the asysContentElement reference matches, so the pre
				// prefix stays and asysStaticContainer is untouched.
				String partitionTableName = asysSqlUtils.getPartitionTableName("asysContentElement", eid);			
				s_query = s_query.replace("asysContentElement", partitionTableName);
			}
			s = con.prepareStatement(s_query);
	  		// Both ids are trimmed. The volume id fills the second placeholder whether or not it
	  		// is wrapped in RPAD.
	  		s.setString(1,eid.trim());
	  		s.setString(2,volid.trim());
	  		rs = s.executeQuery();
	  		if (rs.next()) {
	     		count = rs.getInt(1);
	  		}
	  		rs.close();
	  		s.close();
		} catch (SQLException se) {
	  		err.append("JDBC Error : " + se.getMessage());
	  		if (rs != null) {
		 		try {
            		rs.close();
		 		} catch (SQLException se2) {
		 		}
	  		}
	  		if (s != null) {
	    		try {
		   			s.close();
	    		} catch (SQLException se2) {
	    		}
	  		}
	  		return -1;
		}
		return count;
    }
	

  /**
   * Counts the records of an element at a version and revision through sp_asysGetVersionCnt.
   * Returns -1 on failure and 0 when no row comes back.
   */
  public static int getVersionCnt(Connection con, String elementId, String version, String revision, int dbType, boolean isUnicode, String pre, StringBuffer err)  {
	int res = 0;
	if (dbType == 2 || 
		dbType == 8) {
		return nativeSqlOracle.getVersionCnt(con, elementId, version, revision, pre, err);
	} else if (dbType == 6) {
		return nativeSqlAltibase.getVersionCnt(con, elementId, version, revision, pre, err);
	} else if (dbType == 9) {
		return nativeSqlPostgreSql.getVersionCnt(con, elementId, version, revision, pre, err);
	}
	
	CallableStatement s = null;
	ResultSet rs = null;
	try {
		s = con.prepareCall("{call " + pre + "sp_asysGetVersionCnt (?,?,?)}");
		s.setString(1, elementId);
		if (isUnicode == false) {
			s.setString(2, version);
			s.setString(3, revision);
		} else {
			setUnicodeString(s, 2, version);
			setUnicodeString(s, 3, revision);
		}
		rs = s.executeQuery();
		// The count is taken from the last row read.
		while (rs.next()) {
			res = rs.getInt(1);
		}
		rs.close();
		s.close();
	} catch (SQLException se) {
		err.append("JDBC Error : " + se.getMessage());
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException se2) {
			}
		}
		if (s != null) {
			try {
				s.close();
			} catch (SQLException se2) {
			}
		}
		return -1;
	}
	return res;
  }

// *****************************************//
// sql methods for directly executing sql to the DB
// *****************************************//

public static boolean executeSql(Connection con, String sql, StringBuffer err) {
		Statement s = null;

		try {
			// Runs caller-built SQL text as one update on a new Statement. Nothing is bound, so
			// the text reaches the database exactly as given.
			s = con.createStatement();
			s.executeUpdate(sql);
			s.close();
		}
		catch (SQLException se) {
	 		// Messages from these direct-SQL helpers start with "JDBC error ::", unlike the "JDBC
	 		// Error : " of the procedure wrappers.
	 		err.append("JDBC error :: " + se.getMessage());
	 		if (s != null) {
	  			try {
	   			s.close();
	  			} catch (SQLException se2) {
	  			}
	 		}
	 		return false;
		}
		return true;
}

/**
 * Last step of a prepared batch from prepInsertElement, prepInsertContentElement or
 * getPrepStatement: runs every queued row with executeBatch, then closes the statement on success.
 */
public static boolean executePrepSql(PreparedStatement s, StringBuffer err) {

		try {
			s.executeBatch();
			s.close();
		}
		catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
			return false;
		}

		return true;
}

// type codes: "1" string, "2" int, "3" unicode string, "5" float
public static boolean executeMakePrep(Connection con, String sql, Vector values, Vector types, StringBuffer err) {
		// Prepares and runs one statement from caller SQL, binding its values from two parallel
		// Vectors.
		PreparedStatement ps = null;
		boolean ret = true;

		try {
			ps = con.prepareStatement(sql);

			// Values and types are read in pairs by position, so types needs at least as many
			// entries as values. Value i binds to placeholder i+1. A type code other than 1, 2, 3
			// or 5 leaves that placeholder unbound.
			for (int i=0; i<values.size(); i++) {
				String value = (String)values.elementAt(i);
				String type = (String)types.elementAt(i);

			if (type.equals("1")) {
				ps.setString( i+1, value );
			}
			else if (type.equals("2")) {
				// Codes 2 and 5 parse the string, so "12" binds 12. Non-numeric text throws
				// NumberFormatException, which this catch does not handle.
				ps.setInt(i+1, Integer.parseInt(value));
			}
			else if (type.equals("3")) {
				setPrepUnicodeString(ps, i+1, value);
			}
			else if (type.equals("5")) {
				ps.setFloat( i+1, Float.parseFloat(value) );
			}

			}
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException se) {
	 		err.append("JDBC error :: " + se.getMessage());
	 		if (ps != null) {
				try {ps.close();} catch (SQLException se2) {}
		 	}
			ret = false;
		}
		return ret;
}



/**
 * Prepares caller SQL for use with addBatchPrepStatement and executePrepSql. Returns null with err
 * filled on failure.
 */
public static PreparedStatement getPrepStatement(Connection con, String sql, StringBuffer err) {
		PreparedStatement ps = null;

		try {
			ps = con.prepareStatement(sql);
		return ps;
		}
		catch (SQLException se) {
	 		err.append("JDBC error :: " + se.getMessage());
	 		if (ps != null) {
				try {ps.close();} catch (SQLException se2) {}
		 	}
		}
		return null;
}

/**
 * Binds one row with the same type codes and pairing rules as executeMakePrep, then queues it. If
 * a bind fails, nothing is queued for that row.
 */
public static boolean addBatchPrepStatement(PreparedStatement ps, Vector values, Vector types, StringBuffer err) {

		try{
			for (int i=0; i<values.size(); i++) {
				String value = (String)values.elementAt(i);
				String type = (String)types.elementAt(i);

			if (type.equals("1")) {
				ps.setString( i+1, value );
			}
			else if (type.equals("2")) {
				ps.setInt(i+1, Integer.parseInt(value));
			}
			else if (type.equals("3")) {
				setPrepUnicodeString(ps, i+1, value);
			}
			else if (type.equals("5")) {
				ps.setFloat( i+1, Float.parseFloat(value) );
			}

			}

			ps.addBatch();
		} catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
		return false;
		}
		return true;
}

/**
 * Last step of a procedure batch: runs the queued calls and closes the statement on success.
 */
public static boolean executeCallSql(CallableStatement s, StringBuffer err) {
		try {
			s.executeBatch();
			s.close();
		}
		catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
		return false;
		}

		return true;
}

/**
 * Creates a plain Statement for addBatchStatement and executeBatchSql. Returns null when creation
 * fails, with err filled.
 */
public static Statement getBatchStatement(Connection con, StringBuffer err) {
		Statement s = null;

		try {
			s = con.createStatement();
		}
		catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
		}
		return s;
}

/**
 * Queues one complete SQL text; it runs only in executeBatchSql.
 */
public static boolean addBatchStatement(Statement s, String sql, StringBuffer err) {
		try {
            s.addBatch(sql);
        }
        catch (SQLException se) {
        	err.append("JDBC error :: " + se.getMessage());
        	return false;
		}
		return true;
}

 /**
  * Runs all queued texts and closes the statement. On failure it also closes it and ignores any
  * exception from that close.
  */
 public static boolean executeBatchSql(Statement s, StringBuffer err) {
		try {
            s.executeBatch();
			s.close();
        }
        catch (SQLException se) {
			err.append("JDBC error :: " + se.getMessage());
        	try{
          		s.close();
          		s = null;
        	} catch (Exception e) {}
			return false;
        }

		return true;
}

// returns the part between the first and second "::" of an external id
public static String convertExternalId(String id) {
    // Returns the text between the first and second "::" of an id.
    String ret = id;
    int pos = id.indexOf("::");

    // For "ext::ab12::x" the first search finds position 3, the rest is "ab12::x", and the result
    // is "ab12". An id with no "::", or one that starts with it at position 0, comes back
    // unchanged.
    if (pos > 0) {
      id = id.substring(pos+2, id.length());
      pos = id.indexOf("::");
      ret = id.substring(0,pos);
    }

    return ret;
}

// binds the value as UTF-16 bytes without the leading byte order mark
public static void setUnicodeString(CallableStatement s, int idx, String val) {
    // Any exception, such as an unknown charset name or a driver error, is swallowed, so the call
    // returns normally even when the parameter was not bound.
    try {
      // Encodes as UTF-16 with a two-byte byte order mark in front and strips those two bytes, so
      // "ab" gives six bytes, of which four are bound. A null value is bound as SQL NULL.
      if (val == null) {
	s.setString(idx, null);
	return;
      }
      byte[] buf = val.getBytes("Unicode");
      if (buf.length >= 2) {
	byte[] ucode = new byte[buf.length-2];
	System.arraycopy(buf, 2, ucode, 0, buf.length-2);
	s.setBytes(idx, ucode);
      } else {
	s.setString(idx, val);
      }
    } catch (Exception e) { }
  }
  
public static void setPrepUnicodeString(PreparedStatement s, int idx, String val) {
    try {
      // Same encoding as setUnicodeString, but for plain prepared statements; a null value is
      // bound as SQL NULL, and an encoding failure is swallowed and leaves the parameter unbound.
      if (val == null) {
	s.setString(idx, null);
	return;
      }
      byte[] buf = val.getBytes("Unicode");
      if (buf.length >= 2) {
	byte[] ucode = new byte[buf.length-2];
	System.arraycopy(buf, 2, ucode, 0, buf.length-2);
	s.setBytes(idx, ucode);
      } else {
	s.setString(idx, val);
      }
    } catch (Exception e) { }
  }

/**
 * Calls a procedure whose full name the caller gives, with no pre prefix added, and with one to
 * three string parameters chosen by pnum.
 */
public static boolean callStoredProc(Connection con, String name, 
									int pnum, 
									String param1, 
									String param2, 
									String param3, 
									StringBuffer err) {
	CallableStatement s = null;
  	try {
		// pnum 2 binds param1 and param2 and ignores param3. pnum 1 uses param1 only.
		if(pnum == 1) {
    		s = con.prepareCall("{call " + name + " (?)}");
    		s.setString(1, param1);
		} else if (pnum == 2) {
			s = con.prepareCall("{call " + name + " (?,?)}");
            s.setString(1, param1);
       		s.setString(2, param2); 
		} else if (pnum == 3) {
			s = con.prepareCall("{call " + name + " (?,?,?)}");
            s.setString(1, param1);
            s.setString(2, param2);
            s.setString(3, param3);
		}

    	s.executeUpdate();
    	s.close();
	} catch (SQLException se) {
    	err.append("JDBC Error : " + se.getMessage());
    	if (s != null) {
      		try {
        		s.close();
      		} catch (SQLException se2) {
      		}
    	}
    	return false;
  	} finally {
    	// The finally block closes again after either path. Closing a JDBC statement that is
    	// already closed has no effect.
    	if (s != null) {
      		try {
        		s.close();
      		} catch (SQLException se2) {
      		}
    	}
  	}
  	return true;	
}


/**
 * Writes one migration run statistic through sp_asysAddMigStat. The times, element ids and
 * duration arrive as strings and are bound as strings. In Unicode mode, positions 6 to 9, 12 and
 * 13 are encoded.
 */
public static boolean insertMigStat(Connection con, String starttime, String endtime,
                      String starteid,  String endeid,  String duration, String serverid,
					  String contentclassid, String copyarc, String deletearc, String copycnt,
				      String deletecnt, String errmsg, String endtype, boolean isUnicode, String pre,StringBuffer err)   
{
	CallableStatement s = null;
  	
	try {
		s = con.prepareCall("{call " + pre + "sp_asysAddMigStat (?,?,?,?,?,?,?,?,?,?,?,?,?)}");
		s.setString(1, starttime);
      	s.setString(2, endtime);
      	s.setString(3, starteid);
      	s.setString(4, endeid);
      	s.setString(5, duration);           
      	if (isUnicode == false) {
			s.setString(6, serverid);
			s.setString(7, contentclassid);
			s.setString(8, copyarc);
			s.setString(9, deletearc);
			// copycnt and deletecnt are parsed to longs, so "250" binds 250. Text such as "n/a"
			// throws NumberFormatException, which is not an SQLException and so is not caught
			// here.
			s.setLong(10, Long.parseLong(copycnt));
			s.setLong(11, Long.parseLong(deletecnt));
			s.setString(12, errmsg);
			s.setString(13, endtype);
      	} else {
			setUnicodeString(s, 6, serverid);
			setUnicodeString(s, 7, contentclassid);
			setUnicodeString(s, 8, copyarc);
			setUnicodeString(s, 9, deletearc);
			s.setLong(10, Long.parseLong(copycnt));
			s.setLong(11, Long.parseLong(deletecnt));
			setUnicodeString(s, 12, errmsg);
			setUnicodeString(s, 13, endtype);
		}

    	s.executeUpdate();
    	s.close();
    } catch (SQLException se) {
      	// Like insertContentElement, this prints the stack trace before filling err.
      	se.printStackTrace();
      	err.append("JDBC Error : " + se.getMessage());
      	if (s != null) {
        	try {
          		s.close();
        	} catch (SQLException se2) {
        	}
      	}
     	return false;
 	}
 
	return true;
}


}
