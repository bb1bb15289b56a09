/*
 * Answers a query transaction against a process definition's instance tables on a separate thread.
 * The worker looks up the table names for the definition id and revision, rewrites '#'
 * placeholders in the supplied SQL with those names, the table prefix and the caller's ids, and
 * runs the result as a dynamic select. The reply, either result rows or an error code, is sent
 * from the worker thread.
 */
package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.process.asysAgentProcess;
import com.melrelix.agents.process.dbCreate;
import com.melrelix.agents.process.dbDynamic;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class prodProcQuery
{
      /**
       * Environment shared by every query thread: it is used for the table lookup, the database
       * statement, the replies and the m_prefix that doSubs puts before table names.
       */
      private asysAgentProcess m_env;

      public prodProcQuery(asysAgentProcess env)
      {
            m_env = env;
      }

      /**
       * Returns as soon as a new "ProcessQuery" thread is started for this transaction; each call
       * gets its own thread, and the reply is sent from that thread.
       */
      public void handleTrans(asysTransact t)
      {
            query q = new query(t);
            Thread th = new Thread(q, "ProcessQuery");
            th.start();
      }

      /**
       * Wraps one transaction so its query runs off the caller's thread; it relies on the outer
       * m_env and doSubs.
       */
      class query implements Runnable
      {
            private asysTransact m_t;

            public query(asysTransact t)
            {
                  m_t = t;
            }

            public void run()
            {
                  // first, add the instance table names into the query
                  asysParmHashtable p = (asysParmHashtable)m_t.m_parm;
                  // The transaction's id names the definition and the rev parameter picks its
                  // revision; together they decide which instance tables are queried.
                  String def = p.m_id;
                  String rev = p.getValue("rev");

                  StringBuffer instTable = new StringBuffer();
                  StringBuffer actTable = new StringBuffer();
                  StringBuffer histTable = new StringBuffer();
                  StringBuffer exptTable = new StringBuffer();
                  StringBuffer status = new StringBuffer();
                  StringBuffer err = new StringBuffer();
                  // On success the four table buffers hold the names doSubs needs; on failure err
                  // holds the reason, the reply carries 5023 and no SQL is run.
                  if (!dbCreate.getInstTables(m_env, def, rev, instTable, actTable, histTable, exptTable, status, err))
                  {
                        m_env.respond(m_t, 3, 5023, "An error occurred accessing revision status table (%1).", err.toString(), "");
                        return;
                  }

                  String sql = p.getValue("sql");
                  String actDef = p.getValue("actdef");
                  String pinst = p.getValue("pinst");
                  String ainst = p.getValue("ainst");
                  // For example, with prefix P_, instance table T1 and pinst 42, "select * from
                  // #inst where id = #instid" becomes "select * from P_T1 where id = 42".
                  sql = doSubs(sql, instTable.toString(), actTable.toString(), histTable.toString(), exptTable.toString(), actDef, pinst, ainst);

                  // parseInt throws NumberFormatException for a non-numeric cols or rowsize, which
                  // ends run before any reply is sent.
                  int cols = Integer.parseInt(p.getValue("cols"));
                  int rowSize = Integer.parseInt(p.getValue("rowsize"));
                  dbDynamic dyn = new dbDynamic(m_env, def);
                  dyn.addStatement(sql);
                  // On a failed select the reply is code 5040 with a fixed message; the text left
                  // in err is not sent back.
                  if (!dyn.executeSelect(cols, rowSize, err))
                  {
                        m_env.respond(m_t, 3, 5040, "Error accessing one or more instance tables.  See the DATA agent log message for details.");
                        return;
                  }
                  // The result rows travel back as the transaction's data.
                  m_t.m_data = dyn.m_result;
                  m_env.respond(m_t);
            }
      }

      /**
       * Builds the final SQL in one left-to-right pass: newSql holds the text already done and sql
       * the part still to scan, and each pass consumes at least the '#' it found, so the loop
       * ends.
       */
      private String doSubs(String sql, String instTable, String actTable, String histTable, String exptTable, String actDef, String pinst, String ainst)
      {
            boolean done = false;
            StringBuffer newSql = new StringBuffer();
            while (!done)
            {
                  // do substitutions
                  int pos = sql.indexOf("#");
                  if (pos >= 0)
                  {
     		            // check substitution
                        if (sql.startsWith("instid", pos+1))
                        {
                              newSql.append(sql.substring(0, pos));
                              newSql.append(pinst);
                              // 7 skips the '#' plus the six letters of instid; every branch skips
                              // one more than its token's length.
                              sql = sql.substring(pos+7);
                        }
                        else
      		            if (sql.startsWith("ainstid", pos+1))
      		            {
                              newSql.append(sql.substring(0, pos));
                              newSql.append(ainst);
                              sql = sql.substring(pos+8);
                        }
                        else
      		            if (sql.startsWith("inst", pos+1))
      		            {
                              // Only the four table tokens get m_prefix; the id tokens and #a are
                              // inserted exactly as given.
                              newSql.append(sql.substring(0, pos));
                              newSql.append(m_env.m_prefix + instTable);
                              sql = sql.substring(pos+5);
                        }
                        else
      		            if (sql.startsWith("ainst", pos+1))
      		            {
                              newSql.append(sql.substring(0, pos));
                              newSql.append(m_env.m_prefix + actTable);
                              sql = sql.substring(pos+6);
                        }
                        else
      		            if (sql.startsWith("hinst", pos+1))
      		            {
                              newSql.append(sql.substring(0, pos));
                              newSql.append(m_env.m_prefix + histTable);
                              sql = sql.substring(pos+6);
                        }
                        else
      		            if (sql.startsWith("einst", pos+1))
      		            {
                              newSql.append(sql.substring(0, pos));
                              newSql.append(m_env.m_prefix + exptTable);
                              sql = sql.substring(pos+6);
                        }
                        else
      		            if (sql.startsWith("a", pos+1))
      		            {
                              // Matches any text starting with "a" that no earlier test took, so
                              // "#abc" yields the activity definition followed by "bc".
                              newSql.append(sql.substring(0, pos));
                              newSql.append(actDef);
                              sql = sql.substring(pos+2);
                        }
                        else
                        {
                              // An unknown token only loses its '#': "#x" becomes "x", and a '#'
                              // at the very end is dropped, because startsWith at the end of the
                              // string is false.
                              newSql.append(sql.substring(0, pos));
                              sql = sql.substring(pos+1);
                        }
                  }
                  else
                  {
                        // No '#' remains, so the rest is copied unchanged and the loop stops.
                        newSql.append(sql);
                        done = true;
                  }
            }
            return newSql.toString();
      }
}
