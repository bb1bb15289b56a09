package com.melrelix.agents.data.searchaggr;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

//
// This class runs a get cataglog fields request against all of the components. Values are
// collected and the fields are then compared to ensure each field has the exact same
// value. If everything matches up, the fields are returned for use in the index definition.
//
public class aggrGetFieldTrans extends aggrTrans {
   //
   // Private Data Members
   //
   private int m_outstanding;
   private Vector m_rspIndexes = new Vector();
   private Vector m_rspData = new Vector();
   private StringBuffer m_rspWarning = new StringBuffer();

   //
   // This method sends a request for each component index.
   //
   @Override
   public synchronized void start(aggrMain parent, asysTransState ts,
      int transId, aggrSnapshot ss) {
      //
      // Copyt off the reference data...
      //
      super.start(parent, ts, transId, ss);
      // m_outstanding counts only the sends that succeeded, so response() finishes when the last
      // accepted reply arrives. If no send succeeds, the request fails here.
      m_outstanding = 0;

      //
      // Get required original information
      //
      asysParmHashtable pSrc = (asysParmHashtable)m_trans.m_parm;
      String access = pSrc.getValue("access");

      //
      // Loop through the snapshot and send to each etrieval API to each specified index.
      //
      for (int i=0; i<ss.m_indexes.size(); i++) {
         String indexId = (String)ss.m_indexes.elementAt(i);

         //
         // Build the send transaction.
         //
         asysTransact t = buildFrwdTransact(m_trans);
         asysParmHashtable p = new asysParmHashtable();

         p.setValue("indexid", indexId);
         p.setValue("access", access);

         // m_engines, m_addrs and m_indexes are parallel vectors; entry i of each describes the
         // same component. An example full id is "eng1::idx7::DEF".
         String fullId = (String)ss.m_engines.elementAt(i);
         fullId += ("::" + indexId + "::DEF");
         p.m_id = fullId;
         p.m_subCmd = asysCmnd.DATA_GETINDEXFIELDS;
         t.m_parm = p;

         if (m_parent.m_kernal.m_shell.send(t, "DATA", (String)ss.m_addrs.elementAt(i))) {
            m_outstanding++;
         }
      }
      if (m_outstanding == 0) {
         ts.m_resRcode = 3;
         ts.m_resReason = 6903;
         ts.m_resDefMsg = "No aggregate index search sources to handle search request.";
         ts.m_state = 8;
         ts.m_trans = m_trans;
         m_parent.removeRequest(Integer.toString(m_transId));
      }
   }

   //
   // This method processes a response and sends the response back to the client if all
   // transactions have been returned.
   //
   @Override
   public synchronized void response(asysTransState ts, asysParmHashtable p) {
      //
      // Set up common reference variables that will be used.
      //
      asysTransact t = ts.m_trans;
      String indexId = p.getValue("indexid");

      //
      // Decrement the outstanding count
      //
      m_outstanding--;

      //
      // If there's no error, save off the original index ID to this response vector.
      //
      if (t.m_rCode == 0) {
         m_rspIndexes.addElement(indexId);
         m_rspData.addElement(t.m_data);
      } else {
         // Failed components are left out of the vote and are reported together in the error
         // message, separated by " :: ", while the rest still produce a result.
         if (m_rspWarning.length() > 0) {
            m_rspWarning.append(" :: ");
         }

         m_rspWarning.append("Index ");
         m_rspWarning.append(indexId);
         m_rspWarning.append(" error (" + t.m_errMsg + ")");
      }

      //
      // If there are no more outstanding, then send the response
      //
      if (m_outstanding == 0) {
         //
         // Create a field result set which typically combines results from all components.
         //
         asysParmResult res = makeResult();
         m_trans.m_errMsg = m_rspWarning.toString();
         ts.m_trans = m_trans;
         ts.m_resData = res;
         ts.m_state = 8;
         m_parent.removeRequest(Integer.toString(m_transId));
      } else {
         // A null transaction with state 12 means this reply is consumed and nothing is sent yet.
         ts.m_trans = null;
         ts.m_state = 12;
      }
   }

   //
   // This method creates a field list for a result set based on the
   // common fields returned in the component map.
   //
   private asysParmResult makeResult() {
      asysParmResult res = new asysParmResult();

      //
      // Initialize the templates.
      //
      res.getColumnList().setValues("FIELDTYPEID", "USERCOLUMN", "DESCR",
            "USERSCLASS", "HASSUBFIELDS", "SQLTYPE", "ENTRYLENGTH", "ENTRYMASK",
            "CANSEARCH", "REQUIRED", "LISTTYPE", "HASDEPTH");

      res.getColumnClass().setValues("", "", "", "", "", "", "", "", "", "", "", "");

      //
      // Loop through all of the component fields.
      //
      for (int i=0; i<m_ss.m_fields.size(); i++) {
         asysParmVector row = new asysParmVector();
         String fld = (String)m_ss.m_fields.elementAt(i);
         String fldDesc = (String)m_ss.m_fieldDescs.elementAt(i);

         //
         // Get the value all components agree on. If there is no agreement,
         // the default value given in the call is used.
         //
         String retVal = getCommonValue(fld, 2, "");
         // Rows start with two blank fields, then the agreed column 2 value, then the aggregator
         // field id and description. The remaining columns follow in the order of the column list.
         row.setValues("", "", retVal, fld, fldDesc);
         retVal = getCommonValue(fld, 5, "NONE");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 6, "0");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 7, "1");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 8, "20");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 9, "");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 10, "0");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 11, "0");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 12, "0");
         row.setValues(retVal);
         retVal = getCommonValue(fld, 13, "0");
         row.setValues(retVal);

         res.add(row);
      }

      return res;
   }

   //
   // This method scans all of the results for a common value. If unanimous agreement
   // is reached, this agreed value is returned. If there is a disagreement, the
   // default value is returned.
   //
   private String getCommonValue(String col, int retIdx, String def) {
      //
      // Based on a call form makeResult, loop through the response data and
      // develop a common field list. Get the question out of the way first...is there
      // something in the return vector?
      //
      String ret = def;

      if (m_rspData.size() > 0) {
         String curVote = "";

         for (int i=0; i<m_rspData.size(); i++) {
            //
            // Get the index Id for the component index (as used in the field map).
            // We need to look up our original saved field map. Note that the location
            // of the index must match the same index in the field maps.
            //
            String compId = (String)m_rspIndexes.elementAt(i);
            int compIdx = -1;

            // compIdx stays -1 when the reply's index id is not in the snapshot, and elementAt(-1)
            // then throws. Replies must therefore carry the same index id that was sent.
            for (int j=0; j<m_ss.m_indexes.size(); j++) {
               String tstCompId = (String)m_ss.m_indexes.elementAt(j);

               if (tstCompId.equals(compId)) {
                  compIdx = j;
                  break;
               }
            }

            //
            // Look through the field map to figure out what our field list should look
            // like.
            //
            Hashtable fmap = (Hashtable)m_ss.m_fieldMaps.elementAt(compIdx);
            // Components with no mapping for this field do not vote at all.
            String dstCol = (String)(fmap.get(col));

            if (dstCol != null) {
               //
               // If the value is not blank, then make sure there is agreement
               //
               String vote = getValue(dstCol, retIdx,
                  (asysParmResult)m_rspData.elementAt(i));

               // A blank value does not count as a vote. A blank followed by a value lets the
               // later value win, and a value followed by a blank counts as a disagreement.
               if (curVote.equals("")) {
                  curVote = vote;
               } else if (!curVote.equals(vote)) {
                  //
                  // If there's a disagreement, drop the vote and stop.
                  //
                  curVote = "";
                  break;
               }
            }
         }

         //
         // Now if we actually have agreement, return that
         //
         if (curVote.length() > 0) {
            ret = curVote;
         }

         return ret;
      } else {
         return ret;
      }
   }

   //
   // This method scans for the return value based on an element within each row in
   // the result.
   //
   private String getValue(String col, int retIdx, asysParmResult res) {
      String ret = "";

      for (int i=0; i<res.count(); i++) {
         asysParmVector row = res.get(i);
         // Column 3 of each component row holds the field id that is matched against the mapped
         // name. If nothing matches, the result is "" and that component casts no vote.
         String tstCol = row.get(3);

         if (tstCol.equals(col)) {
            ret = row.get(retIdx);
            break;
         }
      }

      return ret;
   }
}
