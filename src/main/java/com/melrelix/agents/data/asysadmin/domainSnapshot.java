/*
 * Chooses which target archive to try next, preferring targets in the source's domain, then in its
 * destination domains, then any target by machine rank. setArchive adds targets and setSource
 * records the source. loadDetails clears the server vectors, passes this snapshot to the archive's
 * setDomainDetails, then resolves an address, and in one form a domain, for each entry in
 * m_tServerId. nextChoice records each pick in m_tried with its try number, so later picks skip
 * it. The rank arrays must hold one entry per target before nextChoice runs.
 */
package com.melrelix.agents.data.asysadmin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class domainSnapshot 
{
   public domainSnapshot()
   {
   		m_targets = new Vector();
   		m_tServerId = new Vector();
   		m_tServerAddr = new Vector();
   		m_tDomain = new Vector();
   		m_srcMach = "";
  		m_srcIP = "";
   		m_srcType = 1;	
   		m_srcDomain = "";
   		m_dstDomains = new Vector();
   		// m_tried maps a target id to the try number it was chosen on, stored as a decimal string
   		// that trimTried parses back.
   		m_tried = new Hashtable();
   }
 
   /**
    * The pick methods use a target's position i to read m_tMachineRank, m_tDomainRank and
    * m_tDomain, so all of these must line up with this list.
    */
   public Vector          m_targets;
   public int[]           m_tMachineRank;
   public int[]           m_tDomainRank;
   public Vector          m_tServerId;
   public Vector          m_tServerAddr;
   public Vector          m_tDomain;

   public String          m_srcMach;
   public String          m_srcIP;
   /**
    * Type 1 looks up the source's domain with getServerDomain; any other type uses
    * getSourceDomain.
    */
   public int             m_srcType;
   public String          m_srcDomain;
   
   public Vector          m_dstDomains;
   
   public Hashtable		  m_tried;
   
   public void setArchive(String archiveId)
   {
   		m_targets.addElement(archiveId);
   }
   
   public void setSource(String srcMach, String srcIP, int type)
   {
   		m_srcMach = srcMach;
   		m_srcIP = srcIP;
   		m_srcType = type;
   }
   
   /**
    * Failure shows up either as a non-zero return or as text in err. Because err is tested by
    * length, any text already in err makes this return false after the source lookup. Clearing the
    * vectors first stops repeated calls from piling up entries.
    */
   public boolean loadDetails(Object mcon, Object ccon, asysEngines e, asysDomain d,
   				asysArchive a, StringBuffer err)
   {
   		m_tServerId.removeAllElements();
   		m_tServerAddr.removeAllElements();
   		m_tDomain.removeAllElements();

		int ret = a.setDomainDetails(ccon, this, err);
   		if (ret != 0)
   		{
   			return false;
   		}
   
   		asysEngines.Server s;
  		for (int i = 0; i < m_tServerId.size(); i++)
   		{
   			s = e.getServer((String) m_tServerId.elementAt(i));
   			if (s != null)
   			{
   				m_tServerAddr.addElement(s.m_Address);
   			}
   			else
   			{
   				// An empty address for an unknown server keeps m_tServerAddr the same length and
   				// order as m_tServerId.
   				m_tServerAddr.addElement("");
   			}
   		}

   		String domain;
   		if (m_srcType == 1)
   		{
	   		m_srcDomain = d.getServerDomain(mcon, m_srcMach, m_srcIP, err);
   		}
   		else
   		{
   			m_srcDomain = d.getSourceDomain(mcon, m_srcMach, m_srcIP, err);
   		}
   		if (err.length() > 0)
   		{
   			return false;
   		}

   		// This adds one domain per server id, in the same order, so m_tDomain[i] belongs to
   		// m_tServerId[i].
   		for (int i = 0; i < m_tServerId.size(); i++)
   		{
   			domain = d.getServerDomain(mcon, (String) m_tServerId.elementAt(i), 
   					(String)m_tServerAddr.elementAt(i), err);
   			if (err.length() > 0)
   			{
   				return false;
   			}
   			m_tDomain.addElement(domain);
  		}
   		
   		ret = d.getDstDomains(mcon, m_srcDomain, m_dstDomains, err);
   		if (ret != 0)
   		{
   			return false;
   		}
   		return true;
   } 
   
   /**
    * Resolves addresses only, as "address:port"; for example, address h and port 80 give "h:80".
    * m_tDomain stays empty and m_srcDomain keeps its value, so if the source domain is still
    * empty, nextChoice picks by machine rank alone.
    */
   public boolean loadDetails(Object mcon, Object ccon, asysEngines e, 
   		asysArchive a, StringBuffer err)
   {
   		m_tServerId.removeAllElements();
   		m_tServerAddr.removeAllElements();
   		m_tDomain.removeAllElements();

		int ret = a.setDomainDetails(ccon, this, err);
   		if (ret != 0)
   		{
   			return false;
   		}
   
  		asysEngines.Server s;
  		for (int i = 0; i < m_tServerId.size(); i++)
   		{
   			s = e.getServer((String) m_tServerId.elementAt(i));
   			if (s != null)
   			{
   				m_tServerAddr.addElement(s.m_Address + ":" + 
   					Integer.toString(s.m_Port));
   			}
   			else
   			{
   				m_tServerAddr.addElement("");
   			}
   		}

		return true;
   } 
   
   /**
    * When tryNum is not above the number of recorded tries, this is a retry: entries recorded with
    * a higher try number are dropped first. Example: tried {A:1, B:2, C:3} and nextChoice(2) drop
    * C, keep A and B excluded, and record the new pick as try 2.
    */
   public String nextChoice(int tryNum)
   {
   		if (tryNum <= m_tried.size())
   		{
   			trimTried(tryNum);
   		}
   		
   		// Prefer the source domain, then the destination domains, then any untried target
   		String ret = "";
   		if (m_srcDomain.equals(""))
   		{
   			ret = pickUnkNext();
   		}
   		else
   		{
   			ret = pickDomainNext(m_srcDomain);
   			if (ret.equals(""))
   			{
   				String dstTry;
	   			for (int i = 0; i < m_dstDomains.size(); i++)
   				{
   					dstTry = (String) m_dstDomains.elementAt(i);
   					ret = pickDomainNext(dstTry);  				 					
   					if (ret.length() > 0)
   					{
   						break;
   					}
   				} 
	   			if (ret.length() == 0)
   				{
   					ret = pickUnkNext();
   				}
   			}
   		}		
   		m_tried.put(ret, Integer.toString(tryNum));
   		
   		return ret;
   }  
 
   private String pickUnkNext()
   {
   		// If no untried target has a rank below 2000000, lowIdx stays 0 and the first target is
   		// returned even if it was already tried. An empty target list makes elementAt(0) throw.
   		int lowest = 2000000;
   		int lowIdx = 0;
   		String archive;
   		for (int i = 0; i < m_targets.size(); i++)
   		{
   			archive = (String) m_targets.elementAt(i);
   			if (!m_tried.containsKey(archive))
   			{
   				if (m_tMachineRank[i] < lowest)
   				{
   					lowest = m_tMachineRank[i];
   					lowIdx = i;
   				}
   			}
   		}
   		return (String) m_targets.elementAt(lowIdx);
   }
   
   /**
    * Only untried targets whose domain equals the argument are candidates. The comparison is
    * strict, so on a tie in rank the earlier target wins. Returns "" when there is no candidate.
    */
   private String pickDomainNext(String domain)
   {
   		int lowest = 2000000;
   		int lowIdx = -1;
   		String archive;
   		String tstDomain;
   		for (int i = 0; i < m_targets.size(); i++)
   		{
   			archive = (String) m_targets.elementAt(i);
			if (!m_tried.containsKey(archive))
   			{
   				tstDomain = (String) m_tDomain.elementAt(i);
   				if (tstDomain.equals(domain))
   				{
	   				if (m_tDomainRank[i] < lowest)
   					{
   						lowest = m_tDomainRank[i];
   						lowIdx = i;
   					}
   				}
   			}
   		}		
   		if (lowIdx >= 0)
   		{
		   	return (String) m_targets.elementAt(lowIdx);
   		}
		else
   		{
   			return "";
   		}
   }
  
   /**
    * Removes one entry per pass and starts a new enumeration, until a full pass removes nothing,
    * so the table is never changed while an enumeration over it goes on.
    */
   private void	trimTried(int tryNum)
   {
   		boolean didOne = true;
   		String archive;
   		String sTry;
   		int nTry;
   		
   		while (didOne)
   		{
   			didOne = false;
   			Enumeration e = m_tried.keys();
   			while (e.hasMoreElements())
   			{
   				archive = (String) e.nextElement();
   				sTry = (String) m_tried.get(archive);
   				nTry = Integer.parseInt(sTry);
   				if (nTry > tryNum)
   				{
   					m_tried.remove(archive);
   					didOne = true;
   					break;
   				}
 			}
   		}
   }
}
