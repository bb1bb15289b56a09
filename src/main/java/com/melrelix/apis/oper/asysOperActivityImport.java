/*
 * Drives import work on an agent: starting and stopping it, reading error and statistics files and
 * their archives, and deleting or reprocessing batches and bundles. Each request method builds one
 * transaction, sends it through xmit and returns the resulting code. The file or archive name
 * travels in m_parm as a FILE pair, and item lists travel in m_data. After a zero return code,
 * getErrors and getStatistics also copy the transaction's m_parm into this object's m_parm.
 */
package com.melrelix.apis.oper;

import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the superclass for all of the importMonitor classes
 */

public class asysOperActivityImport extends asysOperActivity
{

  /**
   * Holds t.m_parm from the last successful getErrors or getStatistics call. The other methods
   * leave it untouched.
   */
  public  asysParmBase m_parm = null;

  /**
   * Constructor
   */
  public asysOperActivityImport(asysConnectBase c,boolean saveOrg)
  {
    super(c,saveOrg);
  }

  public int startImporting(String agent)
  {
    asysTransact t = newTransact(
                    asysCmnd.IMPORT_START,agent);

    return (xmit(t));
  }

  public int suppendImporting(String agent)
  {
    asysTransact t = newTransact(
                    asysCmnd.IMPORT_STOP,agent);

    return (xmit(t));
  }

  public int getErrors(String agent, String errfile)
  {
    int rcode=0;
    asysParmNameValue p = new asysParmNameValue("FILE",errfile);
    asysTransact t =  newTransact(asysCmnd.IMPORT_GET_ERRORS,agent);
	t.m_parm = p;
	rcode = xmit(t);
	if (rcode==0)
	{
	  m_parm = t.m_parm;
	}
	return(rcode);
  }

  public int getNextPrevErrArchive(String agent, String errfile, String cmd)
  {
    asysParmNameValue p1 = new asysParmNameValue("FILE",errfile);
    asysParmNameValue p2 = new asysParmNameValue("CMD",cmd);
	// FILE and CMD are sent together in a list as m_parm, and nothing is copied back into this
	// object.
	asysParmList l = new asysParmList();
	l.add(p1); 	
	l.add(p2);

    asysTransact t =  newTransact(asysCmnd.IMPORT_GET_ERRORS_NEXT,agent);
	t.m_parm = l;
	return(xmit(t));
  }

  public int getStatistics(String agent, String statfile)
  {
    int rcode=0;
    asysParmNameValue p = new asysParmNameValue("FILE",statfile);
    asysTransact t = newTransact(asysCmnd.IMPORT_GET_STATS,agent);
	t.m_parm = p;
	rcode =  xmit(t);
    if (rcode == 0)
    {  
	    m_parm = t.m_parm;
	} 
	return(rcode);
  }

  public int getNextPrevStatArchive(String agent, String statfile)
  {
    // Unlike getNextPrevErrArchive, only a FILE pair is sent, with no CMD pair.
    asysParmNameValue p = new asysParmNameValue("FILE",statfile);
    asysTransact t = newTransact(asysCmnd.IMPORT_GET_STATS_NEXT,agent);
	t.m_parm = p;
	return(xmit(t));
  }

  public int delBatches(String agent, String[] list,String archive)
  {
	int i;
	asysParmNameValue parm;
	asysParmList l = new asysParmList();
	
	parm = new asysParmNameValue("FILE",archive);
	// A null or empty list returns 0 without sending anything, so a zero result does not show that
	// the agent was contacted.
	if(list!=null && list.length != 0 )
	{
	  for(i=0;i<list.length;i++)
	  {
		// Each id becomes its own BATCHID pair in the list sent as m_data.
		asysParmNameValue p = new asysParmNameValue("BATCHID",list[i]);
		l.add(p);
	  }
	}
	else
	{
	  return(0);
	}

    asysTransact t = newTransact(asysCmnd.IMPORT_DELETE_BATCHES,agent);
	t.m_data = l;
	t.m_parm = parm;

	return(xmit(t));
  }

  public int delBundles(String agent, Vector list,String archive)
  {
	int i;
	asysParmNameValue p;
	asysParmList l = new asysParmList();
	
	p = new asysParmNameValue("FILE",archive);
    if(list!=null && list.size() != 0 )
    {
      for(i=0;i<list.size();i++)
	  {
	    String batchid="";
	    String startseq="";	
	    String endseq="";
	    String batcharchive="";
        int cnt=0;

		asysParmHashtable h = new asysParmHashtable();

		// entries are ':'-separated; the first token is skipped
		String value = (String)list.get(i);
	    // For example, "x:B1:10:20:arc" gives batchid B1, startseq 10, endseq 20 and batcharchive
	    // arc. Tokens after the fifth are ignored and missing ones stay empty. Because
	    // StringTokenizer drops empty fields, "x::10" makes 10 the batchid.
	    StringTokenizer st = new StringTokenizer(value,":");
		while (st.hasMoreTokens())
	    {
	      String s = st.nextToken();
	      if (cnt==1)
	      {
            batchid=s;
	      }
          else if (cnt==2)
	      {
	        startseq=s;
	      }
          else if (cnt==3)
	      {
	        endseq=s;
		  }
		  else if (cnt==4)
		  {
		    batcharchive=s;
		  }  
	      cnt++;
	    }

		h.setValue("BATCHID",batchid);
        h.setValue("STARTSEQ",startseq);
        h.setValue("ENDSEQ",endseq);
  	    h.setValue("BATCHARCHIVE",batcharchive);
  	    l.add(h);
      }
    }
	else
	{
	  // As in delBatches, a null or empty list returns 0 and no transaction is sent.
	  return(0);
	}

    asysTransact t = newTransact(asysCmnd.IMPORT_DELETE_BUNDLES,agent);
    t.m_data = l;
	t.m_parm = p;

	return(xmit(t));
  }

  public int importBundles(String agent, Vector list,String archive)
  {
	int i;
	asysParmNameValue p;
	asysParmList l = new asysParmList();
	
	p = new asysParmNameValue("FILE",archive);
    if(list!=null && list.size() != 0 )
    {
      for(i=0;i<list.size();i++)
	  {
	    String batchid="";
	    String startseq="";	
	    String endseq="";
	    String batcharchive="";
        int cnt=0;

		asysParmHashtable h = new asysParmHashtable();

		// entries are ':'-separated; the first token is skipped
		String value = (String)list.get(i);
	    // Entries are parsed exactly as in delBundles. Only the command differs:
	    // IMPORT_REPROCESS_BUNDLES instead of IMPORT_DELETE_BUNDLES.
	    StringTokenizer st = new StringTokenizer(value,":");
		while (st.hasMoreTokens())
	    {
	      String s = st.nextToken();
	      if (cnt==1)
	      {
            batchid=s;
	      }
          else if (cnt==2)
	      {
	        startseq=s;
	      }
          else if (cnt==3)
	      {
	        endseq=s;
		  }
		  else if (cnt==4)
		  {
		    batcharchive=s;
		  }
	      cnt++;
	    }

		h.setValue("BATCHID",batchid);
        h.setValue("STARTSEQ",startseq);
        h.setValue("ENDSEQ",endseq);
  	    h.setValue("BATCHARCHIVE",batcharchive);
  	    l.add(h);
      }
    }
	else
	{
	  return(0);
	}

    asysTransact t = newTransact(asysCmnd.IMPORT_REPROCESS_BUNDLES,agent);
    t.m_data = l;
	t.m_parm = p;

	return(xmit(t));
  }
}
