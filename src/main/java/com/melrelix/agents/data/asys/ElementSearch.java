/*
 * Searches elements by attribute criteria over a JDBC connection and returns element id,
 * description, users class and element class rows. searchElements builds one SQL query from the
 * criteria list and records the result parameters on the transaction state. It then either returns
 * the rows directly through the owner or writes them to a server list spool. Failures set return
 * code 3 with a reason and message on the state instead of throwing. init must be called first to
 * supply the owner, unicode flag and database type.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ElementSearch {
   /**
    * Supplies the statistics counter, element key lookup and result sender that searchElements
    * uses.
    */
   private nativeMain owner;
   private boolean unicode;
   /**
    * Type 1 with unicode set gets N-prefixed literals; types 1 and 4 compare empty values as
    * literals instead of using is null.
    */
   private int dbType;

   public void init(nativeMain owner, boolean unicode, int dbType) {
      try {
         this.owner = owner;
         this.unicode = unicode;
         this.dbType = dbType;
      } catch (NullPointerException e) {
         throw e;
      } catch (IndexOutOfBoundsException e) {
         throw e;
      }
   }

   public void searchElements(Object connection, asysTransState state, asysParmHashtable parms, asysParmList criteria, asysListMngr listMngr) {
      try {
         String joinOper = "";
         StringBuffer query = new StringBuffer();
         query.append("select * from asysElement where ");

         // Each criterion with a column adds a subquery clause joined by the previous clause's
         // m_oper, so the first clause has no connector; a criterion without a column appends its
         // m_oper as it is. Example: COLOR = red with m_oper AND, then SIZE = L, gives "ElementId
         // in (... AttrName='COLOR' and AttrValue = 'red' ) AND ElementId in (... AttrName='SIZE'
         // ...)".
         for(int i = 0; i < criteria.count(); ++i) {
            asysParmField field = (asysParmField)criteria.get(i);
            if (!field.m_col.equals("")) {
               query.append(" " + joinOper + " ");
               query.append("ElementId in (select ElementId from asysElementAttr where AttrName=");
               if (this.dbType == 1 && this.unicode) {
                  query.append("N'");
               } else {
                  query.append("'");
               }

               // The name and value both pass through escapeLiteral, and the operator through
               // checkOperator, before they join the SQL text.
               query.append(escapeLiteral(field.m_col));
               query.append("' and AttrValue ");
               // an empty value matches null, except on database types 1 and 4
               if (field.m_value.length() <= 0 && this.dbType != 1 && this.dbType != 4) {
                  query.append(" is null ");
               } else {
                  query.append(checkOperator(field.m_colOper));
                  if (this.dbType == 1 && this.unicode) {
                     query.append(" N'");
                  } else {
                     query.append(" '");
                  }

                  query.append(escapeLiteral(field.m_value));
                  query.append("' ");
               }

               query.append(")");
               joinOper = field.m_oper;
            } else {
               query.append(field.m_oper);
            }
         }

         boolean isList = false;
         // An islist of "1" sends the rows back directly with an empty listid; any other value
         // spools them to a new list whose id is returned.
         if (parms.getValue("islist").equals("1")) {
            isList = true;
         }

         // Counted before the query runs, so failed searches are counted too.
         this.owner.stats.update("Searches", 1);
         asysListSpool spool = null;
         int rowCount = 0;
         new StringBuffer();
         asysParmResult result = new asysParmResult();
         result.getColumnList().setValues("ELEMENTID", "DESCR", "USERSCLASS", "ECLASSID");
         result.getColumnClass().setValues("", "", "", "");
         asysParmHashtable resParms = new asysParmHashtable();
         resParms.setValue("rowsize", "160");
         if (isList) {
            resParms.setValue("listid", "");
         } else {
            spool = listMngr.createList(160, "USER_ANY");
            resParms.setValue("listid", spool.m_listId);
            spool.setColInfo(result.getColumnList(), result.getColumnClass());
         }

         // The same table gets totalrecs later, so the state sees that value once the search
         // finishes.
         state.m_resParm = resParms;

         try {
            Statement statement = ((Connection)connection).createStatement();
            ResultSet rs = statement.executeQuery(query.toString());

            while(rs.next()) {
               ++rowCount;
               asysParmVector row = new asysParmVector();
               String elementId = rs.getString(1).trim();
               String descr = rs.getString(2).trim();
               String usersClass = rs.getString(3).trim();
               String eclassId = rs.getString(4).trim();
               // The row leads with the element key built from the id and class, followed by the
               // fetched columns.
               row.setValues(this.owner.elementKeys.getElementKey(elementId, eclassId), usersClass, elementId, descr, usersClass, eclassId);
               if (spool != null) {
                  // On a spool write failure the list is closed and the method returns with reason
                  // 6723, leaving totalrecs unset.
                  if (!spool.addRow(row)) {
                     state.m_resRcode = 3;
                     state.m_resReason = 6723;
                     state.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
                     state.m_resIns1 = spool.m_lastError;
                     state.m_state = 8;
                     spool.setLastRow();
                     listMngr.closeList(spool.m_listId);
                     rs.close();
                     statement.close();
                     return;
                  }
               } else {
                  result.add(row);
               }
            }

            rs.close();
            statement.close();
         } catch (SQLException e) {
            // An SQL error rolls back every pool on the state, closes any open spool and reports
            // reason 6783 with the driver message.
            state.m_resRcode = 3;
            state.m_resReason = 6783;
            state.m_resDefMsg = "Database error searching element attributes (%1).";
            state.m_resIns1 = e.getMessage();
            state.setAllPoolRollback();
            state.m_state = 8;
            if (spool != null) {
               spool.setLastRow();
               listMngr.closeList(spool.m_listId);
            }

            return;
         }

         // On the spool path the result carries only column headers and goes into m_resData;
         // otherwise the owner sends the rows itself.
         resParms.setValue("totalrecs", Integer.toString(rowCount));
         if (spool != null) {
            state.m_resData = result;
            state.m_state = 8;
            spool.setLastRow();
         } else {
            this.owner.sendResult((Connection)connection, state, result, "USER_ANY");
         }

      } catch (IndexOutOfBoundsException e) {
         throw e;
      } catch (IllegalArgumentException e) {
         throw e;
      } catch (NullPointerException e) {
         throw e;
      }
   }

   // accepts only a comparison operator that may precede a quoted literal
   private static String checkOperator(String oper) {
      // Matching ignores case and surrounding spaces, but the operator is returned untrimmed.
      // Anything else throws IllegalArgumentException, which searchElements lets propagate.
      // Example: "<=" and "NOT LIKE" pass, while "in" fails.
      if (oper == null || !oper.trim().matches("(?i)[<>=!^]{1,2}|(not\\s+)?like")) {
         throw new IllegalArgumentException("Unsupported comparison operator.");
      }
      return oper;
   }

   // doubles single quotes so a value cannot end its SQL string literal
   private static String escapeLiteral(String value) {
      // Example: O'Brien becomes O''Brien, and null stays null.
      return value == null ? null : value.replace("'", "''");
   }
}
