/*
 * Dispatches the user-level data subcommands of a transaction to one private handler each, and
 * every handler works only through the shared asysTransState that the caller passes in.
 * handleTrans reads the subcommand from the transaction's hashtable parameter. The two result
 * helpers turn a database return code into transaction state: they either ask for a connection
 * from the engine's data pool, record an error result, or store the result with a filter token.
 */
package com.melrelix.agents.data.notify;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

public class cmdUser extends cmdBase {
   public cmdUser(main env) {
      super(env);
   }
   
   /**
    * A subcommand that matches no case leaves ts unchanged, and the cast requires the transaction
    * parameter to be an asysParmHashtable.
    */
   public void handleTrans(asysTransState ts) {
      asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
      switch (p.m_subCmd) {
         case asysCmnd.DATA_GETECLASSES:
            handleGetEClasses(ts);
            break;         
         case asysCmnd.DATA_GETECLASSATTRS:
            handleGetEClassAttrs(ts);
            break;         
         case asysCmnd.DATA_GETELEMENTATTRS:
            handleGetElementAttrs(ts);
            break;                  
         case asysCmnd.DATA_GETELEMENTPROPS:
            handleGetElementProps(ts);
            break;                  
         case asysCmnd.DATA_GETINDEXES:
            handleGetIndexes(ts);
            break;
         case asysCmnd.DATA_GETINDEXFIELDS:
            handleGetIndexFields(ts);
            break;
         case asysCmnd.DATA_INDEXSEARCH:
            handleIndexSearch(ts);
            break;
         case asysCmnd.DATA_GETCONTENT:
            handleGetContent(ts);
            break;
      }
   }
   
   private void handleGetIndexes(asysTransState ts) {
      // Answers with an empty result object and state 8, so the reply carries no index rows.
      ts.m_resData = new asysParmResult();
      ts.m_state = 8;
   }
   
   private void handleGetIndexFields(asysTransState ts) {
   }
   
   private void handleIndexSearch(asysTransState ts) {
   }
   
   private void handleGetContent(asysTransState ts) {
      ts.m_state = 8;
   }

   private void handleGetEClasses(asysTransState ts) {
   }

   private void handleGetEClassAttrs(asysTransState ts) {
   }

   private void handleGetElementProps(asysTransState ts) {
   }

   private void handleGetElementAttrs(asysTransState ts) {
   }
    
   /**
    * Return code 1 sets state 1 and names m_env.m_dbPool as the pool needed. Code 2 fills return
    * code 3, reason 6601 and the message, with err as its %1 insert. Any other code stores res and
    * adds a filter token for access, or only sets state 8 when res is null.
    */
   private void setDbIndexResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access) {
      if (ret == 1) {
         ts.m_state = 1;
         ts.m_db.m_needPool = m_env.m_dbPool;
      } else if (ret == 2) {
         ts.m_resRcode = 3;
         ts.m_resReason = 6601;
         ts.m_resDefMsg = "Error accessing the database index definition tables (%1).";
         ts.m_resIns1 = err.toString();
         ts.m_state = 8;
      } else {
         if (res != null) {
            ts.m_resData = res;
            ts.m_auth.addFilterResToken(access);
            ts.m_state = 7;
         }   
         else
            ts.m_state = 8;
      }
   }
   
   /**
    * Uses the same mapping as setDbIndexResults, except that the error reason is 6602 and the
    * message names the eclass definition tables.
    */
   private void setDbDefsResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access) {
      if (ret == 1) {
         ts.m_state = 1;
         ts.m_db.m_needPool = m_env.m_dbPool;
      } else if (ret == 2) {
         ts.m_resRcode = 3;
         ts.m_resReason = 6602;
         ts.m_resDefMsg = "Error accessing the database eclass definition tables (%1).";
         ts.m_resIns1 = err.toString();
         ts.m_state = 8;
      } else {
         if (res != null) {
            ts.m_resData = res;
            ts.m_auth.addFilterResToken(access);
            ts.m_state = 7;
         }   
         else
            ts.m_state = 8;
      }
   }
}
