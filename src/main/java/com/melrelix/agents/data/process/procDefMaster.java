package com.melrelix.agents.data.process;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * Handles master-database requests for servers, processor classes, processor instances and remote
 * agents. Each handler reads its inputs from the transaction parameters and reports through the
 * fields of ts. The prefix given to the constructor is put in front of every master table name.
 */
public class procDefMaster {
  // ===== Private Data =====
  // - UNICODE flag
  private boolean   m_isUnicode   = false;
  // - Database Type
  private int       m_dbType      = 1;
  // - Table name Prefix
  private String    m_prefix        = "";

  // ===== Public Methods =====
  // - Constructor method
  public procDefMaster (boolean isUnicode, int dbType, String prefix) {
    // The unicode flag and db type are passed to every asysSqlUtils.buildSql call, so they control
    // how %s and %d parameters are rendered.
    m_isUnicode = isUnicode;
    m_dbType    = dbType;
    m_prefix        = prefix;
  }

  // ----- handleGetMachine ------------------------------------------
  // Finds the server entry for this machine and returns the process
  // system information.
  // -----------------------------------------------------------------
  public void handleGetMachine (Object con, asysTransState ts, String indexId,
      String revTable, String aliasTable) {
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    // - Set some data.  Get the Host Address, Port and IP Address.
    String hostName = p.getValue("hostname");
    String ipAddress = p.getValue("ipaddress");
    StringBuffer haddr = new StringBuffer();
    StringBuffer hport = new StringBuffer();
    StringBuffer iaddr = new StringBuffer();
    StringBuffer iport = new StringBuffer();
    // These run outside the try, so a null hostname or ipaddress fails here rather than producing
    // a JDBC error result.
    parseMachSpec(hostName, haddr, hport);
    parseMachSpec(ipAddress, iaddr, iport);
    try {
      // - Add the Index Id, Reverse Table and Process System information.
      p.setValue("indexid", indexId);
      p.setValue("revtable", revTable);
      p.setValue("aliastable", aliasTable);
      p.setValue("dbtype", Integer.toString(m_dbType));
      if (m_isUnicode) {
        p.setValue("unicode", "1");
      } else {
        p.setValue("unicode", "0");
      }
      p.setValue("tblprefix", m_prefix);
      // - Find the server for this machine
      Statement s = dbcon.createStatement();
      ResultSet rs = s.executeQuery("select ServerId, Address, Port from "+
          m_prefix+"asysServer");
      // Rows are checked in table order and the first row matching either spec wins. Within a row,
      // the host-name match is tried before the IP match. If no row matches, "server" is never set
      // on p.
      while (rs.next()) {
        String srvr = rs.getString(1).trim();
        String addr = rs.getString(2).trim();
        String port = rs.getString(3).trim();
        if (addr.equalsIgnoreCase(haddr.toString()) &&
            port.equals(hport.toString())) {
          // - Found this host.  Set the server id and exit.
          p.setValue("server", srvr);
          break;
        } else if (addr.equalsIgnoreCase(iaddr.toString()) &&
            port.equals(iport.toString())) {
          // - Found this IP address.  Set the server id and exit.
          p.setValue("server", srvr);
          break;
        }
      }
      rs.close();
      s.close();
      ts.m_state = 8;
    } catch (SQLException se) {
      ts.m_resRcode = 3;
      ts.m_resReason = 6950;
      ts.m_resDefMsg = "Error accessing %2 in the master database (%1).";
      ts.m_resIns1 = "JDBC Error :: "+se.getMessage();
      ts.m_resIns2 = "asysServer";
      ts.m_state = 8;
    }
  }

  // ----- parseMachSpec ---------------------------------------------
  // Parse out the machine spec string.
  // -----------------------------------------------------------------
  private void parseMachSpec (String spec, StringBuffer addr, StringBuffer port) {
    // The buffers are cleared first, so a spec that fails to parse never leaves values from an
    // earlier call.
    addr.setLength(0);
    port.setLength(0);
    // Only the first colon splits the spec. "host:8080" gives "host" and "8080", and "a:b:c" gives
    // "a" and "b:c". A spec with no colon, or one starting with a colon such as ":8080", leaves
    // both buffers empty.
    int pos = spec.indexOf(":");
    if (pos > 0) {
      addr.append(spec.substring(0, pos));
      port.append(spec.substring(pos+1, spec.length()));
    }
  }
  
  // ----- handleGetProcClasses --------------------------------------
  // Returns the list of processor clases.
  // -----------------------------------------------------------------
  public void handleGetProcClasses (Object con, asysTransState ts) {
    Connection dbcon = (Connection)con;
    try {
      Statement s = dbcon.createStatement();
      ResultSet rs = s.executeQuery("select * from "+m_prefix+"asysProcessClass");
      // - Iterate the result set, saving values.
      asysParmResult res = new asysParmResult();
      while (rs.next()) {
        asysParmVector row = new asysParmVector();
        row.add(getString(rs, 1));
        row.add(getString(rs, 2));
        row.add(getString(rs, 3));
        row.add(getString(rs, 4));
        row.add(getString(rs, 5));
        row.add(getString(rs, 6));
        row.add(getString(rs, 7));
        res.add(row);
      }
      rs.close();
      s.close();
      ts.m_resData = res;
      ts.m_state = 8;
    } catch (SQLException se) {
      ts.m_resRcode = 3;
      ts.m_resReason = 6950;
      ts.m_resDefMsg = "Error accessing %2 in the master database (%1).";
      ts.m_resIns1 = "JDBC Error :: "+se.getMessage();
      ts.m_resIns2 = "asysProcessClass";
      ts.m_state = 8;
    }
  }

  // ----- handleGetProcs --------------------------------------------
  // Returns the list of processors for a particular index.
  // -----------------------------------------------------------------
  public void handleGetProcs (Object con, asysTransState ts) {
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String table = p.getValue("table");
    // - Get the elements from the index
    try {
      Statement s = dbcon.createStatement();
      // The table name must pass checkTableName. An invalid name raises an SQLException and ends
      // up in the 6951 error below.
      ResultSet rs = s.executeQuery("select ElementId,Id,Descr,ProcClass,"+
          "State,UserSClass, AdminSClass from "+m_prefix+checkTableName(table));
      // - Iterate the result set, saving values.
      asysParmResult res = new asysParmResult();
      while (rs.next()) {
        asysParmVector row = new asysParmVector();
        row.add(getString(rs, 1));
        row.add(getString(rs, 2));
        row.add(getString(rs, 3));
        row.add(getString(rs, 4));
        row.add(getString(rs, 5));
        row.add(getString(rs, 6));
        row.add(getString(rs, 7));
        res.add(row);
      }
      rs.close();
      s.close();
      ts.m_resData = res;
      ts.m_state = 8;
    } catch (SQLException se) {
      ts.m_resRcode = 3;
      ts.m_resReason = 6951;
      ts.m_resDefMsg = "Error accessing processor instances from the index %1 (%2).";
      ts.m_resIns1 = table;
      ts.m_resIns2 = "JDBC Error :: "+se.getMessage();
      ts.m_state = 8;
    }
  }

  // ----- handleUsrGetProcClasses -----------------------------------
  // Returns the processor classes, filtered by access.
  // -----------------------------------------------------------------
  public void handleUsrGetProcClasses (Object con, asysTransState ts) {
    Connection dbcon = (Connection)con;
    try {
      Statement s = dbcon.createStatement();
      ResultSet rs = s.executeQuery("select * from "+
          m_prefix+"asysProcessClass order by ProcClassId");
      // - Iterate the result set, saving values.
      asysParmResult res = new asysParmResult();
      while (rs.next()) {
        // - Set up the Authentication data.
        asysParmVector row = new asysParmVector();
        // The authentication data for each row is the trimmed seventh column, and it is set before
        // the data values are added.
        row.setValues("", rs.getString(7).trim());
        // - Set the data values.
        row.add(getString(rs, 1));
        row.add(getString(rs, 2));
        row.add(getString(rs, 3));
        row.add(getString(rs, 4));
        row.add(getString(rs, 5));
        row.add(getString(rs, 6));
        row.add(getString(rs, 7));
        res.add(row);
      }
      rs.close();
      s.close();
      ts.m_resData = res;
      // Rows are returned together with an ADMIN_ANY filter token, and the state is 7 rather than
      // 8.
      ts.m_auth.addFilterResToken("ADMIN_ANY");
      ts.m_state = 7;
    } catch (SQLException se) {
      ts.m_resRcode = 3;
      ts.m_resReason = 6950;
      ts.m_resDefMsg = "Error accessing %2 in the master database (%1).";
      ts.m_resIns1 = "JDBC Error :: "+se.getMessage();
      ts.m_resIns2 = "asysProcessClass";
      ts.m_state = 8;
    }
  }

  // ----- handleUsrGetProcs -----------------------------------------
  // Returns the processor instances of the given processor type,
  // filtered by access.
  // -----------------------------------------------------------------
  public void handleUsrGetProcs (Object mCon, Object con, asysTransState ts) {
    Connection mdbcon = (Connection)mCon;
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String table = p.getValue("table");
    String ptype = p.getValue("type");
    // - Get the list of process classes for the given processor type
    try {
      // The Hashtable is used only as a set of class ids; each key maps to itself.
      Hashtable pClasses = new Hashtable();
      Statement s = mdbcon.createStatement();
      // This lookup runs on the master connection, while the instance query below runs on con.
      asysSqlUtils su = new asysSqlUtils("select ProcClassId from "+m_prefix+
          "asysProcessClass where ProcType=%d");
      su.addParm(ptype);
      ResultSet rs = s.executeQuery(su.buildSql(m_isUnicode, m_dbType));
      while (rs.next()) {
        String classId = getString(rs, 1);
        pClasses.put(classId, classId);
      }
      rs.close();
      s.close();
      // - Get the list of processor instances for the given class id.
      s = dbcon.createStatement();
      // The prefix is put in front of the checked table name.
      rs = s.executeQuery("select ElementId,Id,Descr,ProcClass,State,"+
          "UserSClass,AdminSClass from "+m_prefix+checkTableName(table)+" order by Id");
      asysParmResult res = new asysParmResult();
      while (rs.next()) {
        String classId = getString(rs, 4);
        // Only instances whose ProcClass matches one of the class ids returned for the requested
        // type are kept. If that type has no classes, the result is empty.
        if (pClasses.containsKey(classId)) {
          // - This process class uses the right processor type.  Add it.
          // - Set up the Authentication data.
          asysParmVector row = new asysParmVector();
          // The seventh column is used untrimmed here, unlike handleUsrGetProcClasses.
          row.setValues("", rs.getString(7));
          // - Set the data values.
          row.add(getString(rs, 1));
          row.add(getString(rs, 2));
          row.add(getString(rs, 3));
          row.add(getString(rs, 4));
          row.add(getString(rs, 5));
          row.add(getString(rs, 6));
          row.add(getString(rs, 7));
          res.add(row);
        }
      }
      rs.close();
      s.close();
      ts.m_resData = res;
      ts.m_auth.addFilterResToken("ADMIN_ANY");
      ts.m_state = 7;
    } catch (SQLException se) {
      ts.m_resRcode = 3;
      ts.m_resReason = 6951;
      ts.m_resDefMsg = "Error accessing processor instances from the index %1 (%2).";
      ts.m_resIns1 = table;
      ts.m_resIns2 = "JDBC Error :: "+se.getMessage();
      ts.m_state = 8;
    }
  }

  // ----- handleGetRemAgents ----------------------------------------
  // Returns the remote agents, optionally of a single agent type.
  // -----------------------------------------------------------------
  public void handleGetRemAgents (Object con, asysTransState ts) {
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String ptype = p.getValue("type");
    try {
      Statement s = dbcon.createStatement();
      String sql = "";
      // An empty type lists every remote agent. Any other value becomes a %d filter on AgentType.
      if (ptype.length() == 0) {
        sql = "select ServerId,RemoteAgent,Descr,AgentType,AdminSClass from "+
            m_prefix+"asysProcessRemote order by RemoteAgent";
      } else {
        asysSqlUtils su = new asysSqlUtils("select ServerId,RemoteAgent,Descr,AgentType,AdminSClass from "+
            m_prefix+"asysProcessRemote where AgentType=%d"+
            " order by RemoteAgent");
        su.addParm(ptype);
        sql = su.buildSql(m_isUnicode, m_dbType);
      }
      ResultSet rs = s.executeQuery(sql);
      // - Iterate the result set, saving values.
      asysParmResult res = new asysParmResult();
      while (rs.next()) {
        // - Set up the Authentication data.
        asysParmVector row = new asysParmVector();
        // The authentication data is the trimmed AdminSClass, which is column 5 of this select.
        row.setValues("", rs.getString(5).trim());
        // - Set the data values.
        row.add(getString(rs, 1));
        row.add(getString(rs, 2));
        row.add(getString(rs, 3));
        row.add(getString(rs, 4));
        row.add(getString(rs, 5));
        res.add(row);
      }
      rs.close();
      s.close();
      ts.m_resData = res;
      ts.m_auth.addFilterResToken("ADMIN_ANY");
      ts.m_state = 7;
    } catch (SQLException se) {
      ts.m_resRcode = 3;
      ts.m_resReason = 6956;
      ts.m_resDefMsg = "Error accessing or updating the asysProcessRemote table (%1).";
      ts.m_resIns1 = "JDBC Error :: "+se.getMessage();
      ts.m_state = 8;
    }
  }

  // ----- handleAddRemAgent -----------------------------------------
  // Attempts to add a new remote agent.
  // -----------------------------------------------------------------
  public void handleAddRemAgent (Object con, asysTransState ts, String pool) {
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    try {
      // - Check the access.
      String adminSClass = p.getValue("adminsclass");
      // Without an ADMIN_CREATE token for the requested class, the method asks for the token and
      // returns with state 7. Nothing is inserted on that pass.
      if ((ts.m_auth.getAccessToken(adminSClass, "ADMIN_CREATE")) == null) {
        // - Ask for the token.
        ts.m_auth.addAccessToken(adminSClass, "ADMIN_CREATE");
        ts.m_state = 7;
        return;
      }
      // - Add the remote agent.
      String serverId = p.getValue("serverid");
      String agentId = p.getValue("agentid");
      String descr = p.getValue("descr");
      String type = p.getValue("type");
      StringBuffer err = new StringBuffer();
      // The values are positional and must follow the column order of asysProcessRemote: server,
      // agent, description, type as a number, then admin class.
      asysSqlUtils su = new asysSqlUtils("insert into "+m_prefix+
          "asysProcessRemote values (%s,%s,%s,%d,%s)");
      su.setParms(serverId, agentId, descr, type, adminSClass);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql((Connection)con, sql, err);
      if (!ret) {
        // - Process if this was NOT successful
        ts.m_resRcode = 3;
        ts.m_resReason = 6956;
        ts.m_resDefMsg = "Error accessing or updating the asysProcessRemote table (%1).";
        ts.m_resIns1 = err.toString();
        ts.m_state = 8;
      } else {
        // A commit is requested for the pool only after a successful insert.
        ts.setPoolCommit(pool);
      }
      // Both branches end with state 8. Only the commit request and the result fields differ.
      ts.m_state = 8;
    } catch (Exception e) {
      // - Nothing to do on exception!
    }
  }
  
  // ----- handleUpdRemAgent -----------------------------------------
  // Attempts to update the details for a remote agent.
  // -----------------------------------------------------------------
  public void handleUpdRemAgent (Object con, asysTransState ts, String pool) {
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String agentId = p.getValue("agentid");
    try {
      // - Check the access.
      StringBuffer err = new StringBuffer();
      StringBuffer sClass = new StringBuffer();
      // This call returns true even when no row exists, so the empty-class check below is what
      // detects a missing agent.
      if (!getAdminSClass((Connection)con, agentId, sClass, err)) {
        // - Process if this was NOT successful
        ts.m_resRcode = 3;
        ts.m_resReason = 6956;
        ts.m_resDefMsg = "Error accessing or updating the asysProcessRemote table (%1).";
        ts.m_resIns1 = err.toString();
        ts.m_state = 8;
        return;
      }
      if (sClass.length() == 0) {
        ts.m_resRcode = 3;
        ts.m_resReason = 6957;
        ts.m_resDefMsg = "The remote agent %1 cannot be found.";
        ts.m_resIns1 = agentId;
        ts.m_state = 8;
        return;
      }
      // Access is checked against the class currently stored for the agent, and below against the
      // new adminsclass in the request when it differs.
      if ((ts.m_auth.getAccessToken(sClass.toString(), "ADMIN_UPDATE")) == null) {
        // - Ask for the token.
        ts.m_auth.addAccessToken(sClass.toString(), "ADMIN_UPDATE");
        ts.m_state = 7;
        return;
      }
      // - Update the remote agent
      String serverId = p.getValue("serverid");
      String descr = p.getValue("descr");
      String type = p.getValue("type");
      String adminSClass = p.getValue("adminsclass");
      if (!sClass.toString().equals(adminSClass) &&
          (ts.m_auth.getAccessToken(adminSClass, "ADMIN_UPDATE")) == null) {
        // - Ask for the token.
        ts.m_auth.addAccessToken(adminSClass, "ADMIN_UPDATE");
        ts.m_state = 7;
        return;
      }
      // RemoteAgent is the only key used, so every row with that id is updated.
      asysSqlUtils su = new asysSqlUtils("update "+m_prefix+
          "asysProcessRemote set ServerId=%s, Descr=%s, AgentType=%d, AdminSClass=%s where RemoteAgent=%s");
      su.setParms(serverId, descr, type, adminSClass, agentId);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql((Connection)con, sql, err);
      if (!ret) {
        // - Process if this was NOT successful
        ts.m_resRcode = 3;
        ts.m_resReason = 6956;
        ts.m_resDefMsg = "Error accessing or updating the asysProcessRemote table (%1).";
        ts.m_resIns1 = err.toString();
        ts.m_state = 8;
      } else {
        // A commit is requested for the pool only when the update succeeded.
        ts.setPoolCommit(pool);
      }
      ts.m_state = 8;
    } catch (Exception e) {
      // - Nothing to do on exception!
    }
  }
  
  // ----- handleDelRemAgent -----------------------------------------
  // Deletes a remote agent.  Note this does NOT delete the server.
  // -----------------------------------------------------------------
  public void handleDelRemAgent (Object con, asysTransState ts, String pool) {
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String agentId = p.getValue("agentid");
    try {
      // - Check the access.
      StringBuffer err = new StringBuffer();
      StringBuffer sClass = new StringBuffer();
      // As in the update handler, reaching the access check needs a stored agent with a non-empty
      // class.
      if (!getAdminSClass((Connection)con, agentId, sClass, err)) {
        // - Process if this was NOT successful
        ts.m_resRcode = 3;
        ts.m_resReason = 6956;
        ts.m_resDefMsg = "Error accessing or updating the asysProcessRemote table (%1).";
        ts.m_resIns1 = err.toString();
        ts.m_state = 8;
        return;
      }
      if (sClass.length() == 0) {
        ts.m_resRcode = 3;
        ts.m_resReason = 6957;
        ts.m_resDefMsg = "The remote agent %1 cannot be found.";
        ts.m_resIns1 = agentId;
        ts.m_state = 8;
        return;
      }
      if ((ts.m_auth.getAccessToken(sClass.toString(), "ADMIN_DELETE")) == null) {
        // - Ask for the token.
        ts.m_auth.addAccessToken(sClass.toString(), "ADMIN_DELETE");
        ts.m_state = 7;
        return;
      }
      // - Delete the remote agent.
      asysSqlUtils su = new asysSqlUtils("delete from "+m_prefix+
          "asysProcessRemote where RemoteAgent=%s");
      su.setParms(agentId);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      boolean ret = executeSql((Connection)con, sql, err);
      if (!ret) {
        // - Process if this was NOT successful
        ts.m_resRcode = 3;
        ts.m_resReason = 6956;
        ts.m_resDefMsg = "Error accessing or updating the asysProcessRemote table (%1).";
        ts.m_resIns1 = err.toString();
        ts.m_state = 8;
      } else {
        // A commit is requested for the pool only when the delete succeeded.
        ts.setPoolCommit(pool);
      }
      ts.m_state = 8;
    } catch (Exception e) {
      // - Nothing to do on exception!
    }
  }
  
  // ----- handleGetRemAgentDetails ----------------------------------
  // Get the details for a single remote agent.
  // -----------------------------------------------------------------
  public void handleGetRemAgentDetails (Object con, asysTransState ts) {
    Connection dbcon = (Connection)con;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String id = p.getValue("id");
    try {
      // - Get the remote agent
      Statement s = dbcon.createStatement();
      asysSqlUtils su = new asysSqlUtils("select ServerId from "+m_prefix+
          "asysProcessRemote where RemoteAgent=%s");
      su.addParm(id);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      ResultSet rs = s.executeQuery(sql);
      String serverId = "";
      // If several rows match, the last one wins. A null ServerId becomes "" through getString and
      // is reported as not found.
      while (rs.next()) {
        serverId = getString(rs, 1);
      }
      rs.close();
      s.close();
      // Both a missing agent and an empty server id take this 6957 path.
      if (serverId.length() == 0) {
        // - Agent cannot be found.
        ts.m_resRcode = 3;
        ts.m_resReason = 6957;
        ts.m_resDefMsg = "The remote agent %1 cannot be found.";
        ts.m_resIns1 = id;
        ts.m_state = 8;
        return;
      }
      // - Get the details of the server.
      s = dbcon.createStatement();
      su = new asysSqlUtils("select Address,Port from "+m_prefix+
          "asysServer where ServerId=%s");
      su.addParm(serverId);
      sql = su.buildSql(m_isUnicode, m_dbType);
      rs = s.executeQuery(sql);
      // If the server row is missing, addr and port are simply not set, and p is still returned
      // with state 8.
      while (rs.next()) {
        p.setValue("addr", rs.getString(1).trim());
        p.setValue("port", rs.getString(2).trim());
      }
      rs.close();
      s.close();
      // The request parameters are sent back as the result, with addr and port added.
      ts.m_resParm = p;
      ts.m_state = 8;
    } catch (SQLException se) {
      ts.m_resRcode = 3;
      ts.m_resReason = 6956;
      ts.m_resDefMsg = "Error accessing or updating the asysProcessRemote table (%1).";
      ts.m_resIns1 = "JDBC Error :: "+se.getMessage();
      ts.m_state = 8;
    }
  }
  
  // ----- getAdminSClass --------------------------------------------
  // Reads the admin security class of a remote agent.
  // -----------------------------------------------------------------
  private boolean getAdminSClass (Connection con, String id, 
      StringBuffer sClass, StringBuffer err) {
    try {
      Statement s = con.createStatement();
      asysSqlUtils su = new asysSqlUtils("select AdminSClass from "+m_prefix+
          "asysProcessRemote where RemoteAgent=%s");
      su.addParm(id);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      ResultSet rs = s.executeQuery(sql);
      // The buffer is cleared on each row, so only the last matching row's class is kept. With no
      // rows it stays as the caller passed it.
      while (rs.next()) {
        sClass.setLength(0);
        sClass.append(rs.getString(1).trim());
      }
      rs.close();
      s.close();
      // Returns true whether or not a row was found. Only an SQLException gives false, and the
      // message is appended to err.
      return true;
    } catch (SQLException se) {
      // - Exception raised.  Record the error.
      err.append("JDBC Error :: "+se.getMessage());
      return false;
    }
  }
  
  // ----- executeSql ------------------------------------------------
  // Executes a single SQL statement on the database.
  // -----------------------------------------------------------------
  private boolean executeSql (Connection con, String sql, 
      StringBuffer err) {
    try {
      Statement s = con.createStatement();
      // The statement is not closed when executeUpdate throws; the error text is appended to err
      // and false is returned.
      s.executeUpdate(sql);
      s.close();
      return true;
    } catch (SQLException se) {
      // - Exception raised.  Record the error.
      err.append("JDBC error :: "+se.getMessage());
      return false;
    }
  }

  // ----- checkTableName --------------------------------------------
  // Ensures a table name is a plain SQL identifier.
  // -----------------------------------------------------------------
  private String checkTableName (String table) throws SQLException {
    // An SQLException is thrown so that callers report a bad name through their existing JDBC
    // error handling.
    if (table == null || table.length() == 0) {
      throw new SQLException("Invalid table name: "+table);
    }
    for (int i = 0; i < table.length(); i++) {
      char c = table.charAt(i);
      // Only letters, digits and the characters _ . $ # are allowed. "idx_01" and "db.idx" pass,
      // while "idx 01" and "a;b" are rejected. Character.isLetterOrDigit also accepts non-ASCII
      // letters and digits.
      if (!Character.isLetterOrDigit(c) && "_.$#".indexOf(c) < 0) {
        throw new SQLException("Invalid table name: "+table);
      }
    }
    return table;
  }

  // ----- getString -------------------------------------------------
  // Gets a trimmed column value, returning an empty string for nulls.
  // -----------------------------------------------------------------
  private String getString (ResultSet rs, int col) throws SQLException {
    String val  = rs.getString(col);
    // A SQL NULL becomes "", so callers can test length() without a null check.
    if (val != null) {
      val = val.trim();
    } else {
      val = "";
    }
    return val;
  }
}
