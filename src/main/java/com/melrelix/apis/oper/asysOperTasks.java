package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.util.Comparator;
import java.util.Vector;

/**
  <code>asysOperTasks</code> represents a list of scheduler 
  tasks.
*/

public class asysOperTasks extends asysApiBase {

  /**
   * Task ids in ascending order once retrieve has run.
   */
  private Vector taskids = new Vector();
  private asysParmBase m_data = null;


  /**
    Constructor used to create the list of scheduler tasks.
    @param c refers to the asysConnectBase object
    @param saveOrg if this flag is set, the original XML doc is kept
  */

  public asysOperTasks(asysConnectBase c, boolean saveOrg) {
    super();
    setConnect(c);
    m_saveOrg = saveOrg;
  }


  /**
    @return the number of tasks
  */

  public int count() {
    return taskids.size();
  }

  /**
    @param i the index to retrieve
    @return the task id at index i.
  */

  public String getId(int i) {
    return (String) taskids.get(i);
  }

  /**
    @return true if the task "taskid" exists.
    @param taskid the task to search for
  */

  public boolean isValid(String taskid) {
    for (int i=0;i < count();++i) {
      String value = getId(i);
      if (value.equalsIgnoreCase(taskid))
        return true;
    }
    return false;
  }


  /**
    Retrieves the list of current tasks.
    @param agent the agent to send the command to. 
    @return 0 if no errors
  */

  public int retrieve(String agent) {
    asysTransact t = newTransact(asysCmnd.SCHED_GETTASKS, agent);
    int rcode = xmit(t);
    if (rcode == 0) {
      asysParmList list = (asysParmList) m_data;
      if (list != null) {
         // sort by id
         TaskComparator c = new TaskComparator();
         // The list is sorted in place before ids are copied, so getId(0) is the lowest id.
         list.sort(c);
         for (int i=0;i < list.count();++i) {
           asysParmHashtable h = (asysParmHashtable) list.get(i);
           String taskid = h.getValue("taskid");
           // Ids are appended, so calling retrieve again on this object duplicates them.
           taskids.add(taskid);
         }
       }
    }
    return rcode;
  }

  /**
    @return 0 if no errors, places data in m_data.
    @param t the transact object related to the command
  */

  public int xmitResponse(asysTransact t) {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }
    else {
      m_data = t.m_data;
      if (m_saveOrg)
        m_xmlData = t.m_orgData;
    }
    return t.m_rCode;
  }

  // compare taskid
  class TaskComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      asysParmHashtable h1 = (asysParmHashtable) o1;
      asysParmHashtable h2 = (asysParmHashtable) o2;
      String task1 = h1.getValue("taskid");
      String task2 = h2.getValue("taskid");
      // Entries without a task id sort before all others.
      if ((task1 != null) && (task2 != null)) {
        return task1.compareTo(task2);
      }
      else if ((task1 != null) && (task2 == null)) {
        return 1;
      }
      else if ((task1 == null) && (task2 != null)) {
        return -1;
      }
      return 0;
    }
  }
}
