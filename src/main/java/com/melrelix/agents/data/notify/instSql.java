/*
 * Builds and runs the SQL that keeps the history, repeat and pending records of notifications,
 * with each table name carrying the configured prefix. Each statement is a template with %s, %d
 * and %t markers, and setParms receives their values as strings in the same order before buildSql
 * renders the text for the unicode flag and database type. Write methods go through executeSql and
 * report success as a boolean, appending the JDBC message to err on failure. The two readers load
 * rows that are due into pending or repeat objects. Schedule times are whole seconds, and the
 * caller owns the Connection.
 */
package com.melrelix.agents.data.notify;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class instSql {
   private boolean m_isUnicode = false;
   private int m_dbType = 1;
   private String m_prefix = "";
   /**
    * The number of minutes a pending record waits before its next check.
    */
   private int m_failRetry;

   public instSql(boolean isUnicode, int dbType, String prefix, int failRetry) {
      m_isUnicode = isUnicode;
      m_dbType = dbType;
      m_prefix = prefix;
      m_failRetry = failRetry;
   }

   public boolean addHistory(Connection con, String msgid, String notifyId, String recipients, String subject,
         String body, StringBuffer err) {
      // The seven values must follow the column order of asysNotifyHistory, because the insert
      // names no columns.
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysNotifyHistory values " +
            "(%s,%s,%s,%s,%s,%t,%t)");
      su.setParms(msgid, notifyId, recipients, subject, body, "", "");
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   public boolean updateHistory(Connection con, String msgid, StringBuffer err) {
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysNotifyHistory set " +
            "LastSent=%t where MsgId=%s");
      su.setParms("", msgid);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   public boolean addRepeat(Connection con, String msgid, String notifyId, String recipients, String subject,
         String body, String attach, int repeatCnt, int repeatInt, StringBuffer err) {
      // checkHint is the current time in seconds plus repeatInt minutes. With now at 1000 and
      // repeatInt at 5, it becomes 1300.
      int now = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
      int checkHint = now + (repeatInt * 60);
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysNotifyRepeat values " +
            "(%s,%s,%s,%s,%s,%s,%d,%t,%d)");
      // The stored SendCount is repeatCnt - 1, so a repeatCnt of 3 is saved as 2.
      su.setParms(msgid, notifyId, recipients, subject, body, attach, Integer.toString(repeatCnt - 1), "", Integer.toString(checkHint));
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   /**
    * newCount is written exactly as given, so the caller decides how the count changes between
    * sends.
    */
   public boolean updateRepeat(Connection con, String msgid, int newCount, int repeatInt, StringBuffer err) {
      int now = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
      int checkHint = now + (repeatInt * 60);
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysNotifyRepeat set " +
            "SendCount=%d,CheckHint=%d,LastSent=%t where MsgId=%s");
      su.setParms(Integer.toString(newCount), Integer.toString(checkHint), "", msgid);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   public boolean deleteRepeat(Connection con, String msgid, StringBuffer err) {
      asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysNotifyRepeat where MsgId=%s");
      su.setParms(msgid);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   public boolean addPending(Connection con, String msgid, String notifyId, String recipients, String subject,
         String body, String attach, String channelsOk, StringBuffer err) {
      int now = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
      // The next check is m_failRetry minutes ahead, which is 1800 seconds past now with the
      // default failRetry of 30. The final Status column starts at 1.
      int checkHint = now + (m_failRetry * 60);
      asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysNotifyPending values " +
            "(%s,%s,%s,%s,%s,%s,%t,%t,%s,%d,%d)");
      su.setParms(msgid, notifyId, recipients, subject, body, attach, "", "", channelsOk,
            Integer.toString(checkHint), "1");
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   public boolean deletePending(Connection con, String msgid, StringBuffer err) {
      asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysNotifyPending where MsgId=%s");
      su.setParms(msgid);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   /**
    * Records a new try, replaces the stored ChannelsOk list and pushes CheckHint m_failRetry
    * minutes ahead of now.
    */
   public boolean updatePending(Connection con, String msgid, String channelsOk, StringBuffer err) {
      int now = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
      int checkHint = now + (m_failRetry * 60);
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysNotifyPending set " +
            "LastTried=%t,ChannelsOk=%s,CheckHint=%d where MsgId=%s");
      su.setParms("", channelsOk, Integer.toString(checkHint), msgid);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   /**
    * Works like the other updatePending, but ChannelsOk keeps its stored value.
    */
   public boolean updatePending(Connection con, String msgid, StringBuffer err) {
      int now = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
      int checkHint = now + (m_failRetry * 60);
      asysSqlUtils su = new asysSqlUtils("update " + m_prefix + "asysNotifyPending set " +
            "LastTried=%t,CheckHint=%d where MsgId=%s");
      su.setParms("", Integer.toString(checkHint), msgid);
      String sql = su.buildSql(m_isUnicode, m_dbType);
      return executeSql(con, sql, err);
   }

   public boolean getPending(Connection con, Vector recs, StringBuffer err) {
      // A row is returned only when its CheckHint is strictly below the current second. A hint of
      // 1000 is skipped at now 1000 and picked up at now 1001.
      int now = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
      asysSqlUtils su = new asysSqlUtils("select MsgId,NotifyId,Recipients,Subject,Body,Attach,ChannelsOk," +
            "CheckHint,Status from " + m_prefix + "asysNotifyPending where CheckHint < %d");
      su.setParms(Integer.toString(now));
      String sql = su.buildSql(m_isUnicode, m_dbType);

      try {
         Statement s;
         s = con.createStatement();
         ResultSet rs = s.executeQuery(sql);
         // Rows are appended to recs without clearing it first, so any elements already in it stay
         // at the front.
         while (rs.next()) {
            pending p = new pending();
            p.m_MsgId = scrub(rs.getString(1));
            p.m_NotifyId = scrub(rs.getString(2));
            p.m_Recipients = scrub(rs.getString(3));
            p.m_Subject = scrub(rs.getString(4));
            p.m_Body = scrub(rs.getString(5));
            p.m_Attach = scrub(rs.getString(6));
            p.m_ChannelsOk = scrub(rs.getString(7));
            // JDBC getInt returns 0 for a NULL CheckHint or Status.
            p.m_CheckHint = rs.getInt(8);
            p.m_Status = rs.getInt(9);
            recs.addElement(p);
         }
         rs.close();
         s.close();

         return true;
      } catch (SQLException se) {
         err.append("JDBC Error :: " + se.getMessage());
         return false;
      }
   }

   /**
    * Mirrors getPending for asysNotifyRepeat, reading SendCount in place of ChannelsOk and Status.
    */
   public boolean getRepeat(Connection con, Vector recs, StringBuffer err) {
      int now = (int) (asysAgentData.getCurrentTimeMillis() / 1000);
      asysSqlUtils su = new asysSqlUtils("select MsgId,NotifyId,Recipients,Subject,Body,Attach,SendCount," +
            "CheckHint from " + m_prefix + "asysNotifyRepeat where CheckHint < %d");
      su.setParms(Integer.toString(now));
      String sql = su.buildSql(m_isUnicode, m_dbType);

      try {
         Statement s;
         s = con.createStatement();
         ResultSet rs = s.executeQuery(sql);
         while (rs.next()) {
            repeat r = new repeat();
            r.m_MsgId = scrub(rs.getString(1));
            r.m_NotifyId = scrub(rs.getString(2));
            r.m_Recipients = scrub(rs.getString(3));
            r.m_Subject = scrub(rs.getString(4));
            r.m_Body = scrub(rs.getString(5));
            r.m_Attach = scrub(rs.getString(6));
            r.m_SendCount = rs.getInt(7);
            r.m_CheckHint = rs.getInt(8);
            recs.addElement(r);
         }
         rs.close();
         s.close();

         return true;
      } catch (SQLException se) {
         err.append("JDBC Error :: " + se.getMessage());
         return false;
      }
   }

   /**
    * Every write method uses this to run its one update statement, and a SQLException becomes
    * false with its message in err. The affected row count is not checked, so an update or delete
    * that matches no row still returns true.
    */
   private boolean executeSql(Connection con, String sql, StringBuffer err) {
      try {
         Statement s;
         s = con.createStatement();
         s.executeUpdate(sql);
         s.close();
         return true;
      } catch (SQLException se) {
         err.append("JDBC error :: " + se.getMessage());
         return false;
      }
   }
   
   /**
    * Holds one due row of asysNotifyPending, with fields in the column order of the getPending
    * select.
    */
   public class pending {
      public String m_MsgId;
      public String m_NotifyId;
      public String m_Recipients;
      public String m_Subject;
      public String m_Body;
      public String m_Attach;
      public String m_ChannelsOk;
      public int m_CheckHint;
      public int m_Status;
   }
   
   /**
    * Holds one due row of asysNotifyRepeat, filled by getRepeat.
    */
   public class repeat {
      public String m_MsgId;
      public String m_NotifyId;
      public String m_Recipients;
      public String m_Subject;
      public String m_Body;
      public String m_Attach;
      public int m_SendCount;
      public int m_CheckHint;
   }

   /**
    * Maps a NULL column to the empty string and trims surrounding spaces, such as the padding of
    * fixed-width character columns.
    */
   private String scrub(String s) {
      if (s == null)
         return "";
      return s.trim();
   }
}
