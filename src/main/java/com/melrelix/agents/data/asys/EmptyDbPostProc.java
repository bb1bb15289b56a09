/*
 * Supplies a database post-processor whose parameter and transaction hooks do nothing.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asysAgentDbPostProc;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;

public class EmptyDbPostProc extends asysAgentDbPostProc {
   public void startParms(String name, Hashtable parms) {
      try {
         ;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }

   public void handleTrans(asysTransState state) {
      try {
         ;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }
}
