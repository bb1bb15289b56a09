/*
 * Forwards selected transactions to an audit agent. startParms takes the GROUP list and the config
 * file name from the POSTPROC element. setKernal reads the config file into per-group command
 * ranges, lists and destinations, picks the active groups, takes the audit agent and server from
 * the shell defaults, and sends them an AUDIT_XML_CONFIG transaction. It relies on startParms
 * having run, and on the pool name that initialize stores. postProcessTrans tests each
 * transaction's sub-command against the active groups with InCmd and sends matches as AUDIT_PUT,
 * counting totals in m_stats. handleStatus and handleTrans answer console status and info
 * requests.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.audit.asysAuditPPStru;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.asysAgentDbPostProc;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysConfigIF;
import com.melrelix.util.asysConfigReader;
import com.melrelix.util.asysPlainCounter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class auditPostProc extends asysAgentDbPostProc
{
	/**
	 * Comma-separated active group names. When no GROUP attribute is given, buildDefaultGroup
	 * fills it with every group from the config file.
	 */
	private String	m_szGroup = "";
	/**
	 * Active group names in the order InCmd tests them. Names from GROUP are upper-cased.
	 */
	private Vector 	m_vParmGroup = new Vector();
	private String 	m_szAudit	   = "AUDIT";
	/**
	 * Defaults that setKernal replaces with the shell's default audit agent and server.
	 */
	private String 	m_szAuditMach  = "audithost.example:2102";

	private String  m_szConfigFile = "auditPostProc.xml";
	/**
	 * Config element name mapped to its asysAuditPPStru, filled by asysAuditConfigReader. It holds
	 * every group in the file, not only the active ones.
	 */
	private Hashtable m_htFileGroup = new Hashtable();
	/**
	 * Written by InCmd with the matched group's destination and read straight after in
	 * postProcessTrans. That method is synchronized, so another call cannot change the value
	 * between the write and the read.
	 */
	private String 	m_szCurrDest = "all";

	private int 	m_nDBType = 1;
	/**
	 * Comma-separated group names in the order the config file gives them, sent as "auditgroups".
	 */
	private String  m_szFileGroup = "";

	private String m_szMainPool;


	private asysPlainCounter m_stats;

	/**
	 * Instantiates a new audit post proc.
	 */
	public auditPostProc()
	{
		m_stats = new asysPlainCounter();
	}

	/**
	 * Start parms.
	 *
	 * @param name the name
	 * @param attrs the attrs
	 */
	public void startParms(String name, Hashtable attrs)
	{
		super.startParms(name, attrs);

		// Only the POSTPROC element is read. An absent or empty attribute keeps the default.
		if (name.equals("POSTPROC"))
		{
			String szValue;
			szValue = (String)attrs.get("GROUP");
			if(!(szValue == null) && szValue.length() > 0)
			{
				m_szGroup = szValue;
			}
			szValue = (String)attrs.get("CONFIGFILE");
			if(!(szValue == null) && szValue.length() > 0)
			{
				m_szConfigFile = szValue;
			}
		}
	}

	/**
	 * Initialize.
	 *
	 * @param id the id
	 * @param mainPool the main pool
	 * @param engs the engs
	 * @param mainCon the main con
	 */
	public void initialize(String id, String mainPool, asysEngines engs, Object mainCon)
	{
		super.initialize(id, mainPool, engs, mainCon);
		m_szMainPool = mainPool;

		m_stats.update("Total Transactions", 0);
		m_stats.update("Transactions sent to Audit", 0);

	}

	/**
	 * Sets the kernal.
	 *
	 * @param k the new kernal
	 */
	public void setKernal(asysAgentDbKernal k)
	{
		super.setKernal(k);

		// The config file must be read before the groups are built, because buildDefaultGroup
		// takes its names from m_htFileGroup.
		asysAuditConfigReader acr = new asysAuditConfigReader();
		acr.readConfigFile();

		acr = null;
		if(m_szGroup.equals(""))
		{
			buildDefaultGroup();
		}
		else
		{
			buildGroup();
		}

		m_szAudit	   = m_kernal.m_shell.m_defaultAuditAgent;
		m_szAuditMach  = m_kernal.m_shell.m_defaultAuditServer;
		m_nDBType = m_kernal.getDbType(m_szMainPool);

		// The configuration is sent only when both an agent name and a server are known.
		if (m_szAudit.length() > 0 && m_szAuditMach.length() > 0)
		{
			asysTransact t = new asysTransact();
			t.m_cmd = asysCmnd.AUDIT_XML_CONFIG;
			asysParmHashtable htData = new asysParmHashtable();

			htData.setValue("dbtype", Integer.toString(m_nDBType));
			htData.setValue("auditgroups", m_szFileGroup);
			String key, key1;
			// Each group in the file gives three keys, e.g. group ADMIN gives ADMIN_RANGE,
			// ADMIN_LIST and ADMIN_DEST. Hashtable order is unspecified, but order does not matter
			// for keyed values.
			Enumeration e = m_htFileGroup.keys();
			while(e.hasMoreElements())
			{
				key = (String)e.nextElement();
				asysAuditPPStru pps = (asysAuditPPStru)m_htFileGroup.get(key);
				key1 = key + "_RANGE";
				htData.setValue(key1, pps.m_szRange);
				key1 = key + "_LIST";
				htData.setValue(key1, pps.m_szList);
				key1 = key + "_DEST";
				htData.setValue(key1, pps.m_szDest);
			}

			htData.m_id = "";
			htData.m_subCmd = 0;
			t.m_parm = htData;
			t.m_flags = 1;
			// now send the command
			m_kernal.m_shell.send(t, m_szAudit, m_szAuditMach);
		}
	}

	/**
	 * Handle status.
	 *
	 * @param priv the priv
	 * @return the asys parm base
	 */
	// return parmBase to display or NULL
	public asysParmBase handleStatus(asysParmBase priv)
	{
		// The request name picks the reply: "oppage" gives the console servlet path, "counters"
		// the statistics, and "config" one row per active group plus the agent and location. Any
		// other name gives null.
		asysParmNameValue in = (asysParmNameValue )priv;
		if(in.m_name.equals("oppage")) // operator console call
			return new asysParmNameValue("/servlet/asyservlets.asysOperDataPostProc","");

		else if(in.m_name.equals("counters"))
		{
			asysParmList l = new asysParmList();
			m_stats.makeList(l);

			return l;
		}
		else if(in.m_name.equals("config"))
		{
			asysParmList l = new asysParmList();

			Vector v = new Vector();

			// sort the group names
			for(int i = 0; i < m_vParmGroup.size(); i++)
			{
				String szGroup = (String)m_vParmGroup.get(i);
				int nSize = v.size();
				int j = 0;
				for(j = 0; j < nSize; j++)
				{
					if(szGroup.compareTo((String)v.get(j)) <= 0)
					{
						v.insertElementAt(szGroup, j);
						break;
					}
				}
				if(j == nSize)
				{
					v.addElement(szGroup);
				}
			}
			for(int i = 0; i < v.size(); i++)
			{
				// Skipped if a GROUP attribute names a group that is missing from the config file,
				// since the lookup then returns null.
				asysAuditPPStru pps = (asysAuditPPStru)m_htFileGroup.get(v.get(i));
				if(pps == null)
				{
					continue;
				}
				String szData = "";
				// m_nRange[0][j] and m_nRange[1][j] are the low and high ends of a range. A group
				// with range 100-199, list 5 and 7 and destination all shows as Range="100-199"
				// List="5,7"  Destination="all".
				if( pps.m_nRangeSize > 0)
				{
					szData = "Range=\"";
					for(int j = 0; j < pps.m_nRangeSize; j++)
					{
						if(j> 0)
						{
							szData =  szData + ",";
						}
						szData = szData + Integer.toString(pps.m_nRange[0][j]) + "-" + Integer.toString(pps.m_nRange[1][j]);
					}
					szData = szData + "\"";
				}
				if( pps.m_nListSize > 0)
				{
					if(szData.length() > 0)
					{
						szData = szData + "  ";
					}
					szData = szData + "List=\"";
					for(int j = 0; j < pps.m_nListSize; j++)
					{
						if(j> 0)
						{
							szData =  szData + ",";
						}
						szData = szData + Integer.toString(pps.m_nList[j]);
					}
					szData = szData + "\"";
				}

				if(szData.length() > 0)
				{
					szData = szData + "  ";
				}
				szData = szData + "Destination=\"" + pps.m_szDest + "\"";
				asysParmNameValue row = new asysParmNameValue((String)v.get(i), szData);
				l.add(row);
			}
			asysParmNameValue row = new asysParmNameValue("Audit Agent",m_szAudit);
			l.add(row);
			row = new asysParmNameValue("Audit Location",m_szAuditMach);
			l.add(row);
			return l;
		}
		return null;
	}


	/**
	 * Handle trans.
	 *
	 * @param ts the ts
	 */
	// process private transaction
	public void handleTrans(asysTransState ts)
	{
		asysParmHashtable p = (asysParmHashtable )ts.m_parm;

		// "info" is the only command handled. Any other value gets return code 3 with reason 6424,
		// and both paths leave m_state at 8.
		String pprocCmd = p.getValue("pproccmd");

		if(pprocCmd.equals("info"))
			handleInfo(ts);
		else
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6424;
			ts.m_resDefMsg = "Post Processor received an unknown transaction (%1).";
			ts.m_resIns1 = pprocCmd;
			ts.m_state = 8;
		}
	}


	/**
	 * Handle info.
	 *
	 * @param ts the ts
	 */
	// process info request
	private void handleInfo(asysTransState ts)
	{
		asysParmVector row;
		asysParmHashtable p = (asysParmHashtable )ts.m_parm;
		// add full status attributes to result
		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues("PROPERTY","VALUE");
		res.getColumnClass().setValues("","");
		row = new asysParmVector();
		row.setValues("Event Manager Id",m_ourId);
		res.add(row);
		// Description and class rows are added only when the engine table has an entry for this
		// id. The class rows also need the class definition to be found.
		asysEngines.PostProc me = m_shEngineDefs.getPostProc(m_ourId);
		if ( me != null ) // entry found in engine table
		{
			row = new asysParmVector();
			row.setValues("Description", me.m_Descr);
			res.add(row);
			row = new asysParmVector();
			row.setValues("Class Id", me.m_PostProcClassId);
			res.add(row);
			asysEngines.PostProcClass ac = m_shEngineDefs.getPostProcClass(me.m_PostProcClassId);
			if (ac != null) {
			row = new asysParmVector();
			row.setValues("Class Description", ac.m_Descr);
			res.add(row);
			row = new asysParmVector();
			row.setValues("Admin servlet", ac.m_AdminModule);
			res.add(row);
			}
		}

		ts.m_resData = res;
		ts.m_state = 8;
	}

	/**
	 * Post process trans.
	 *
	 * @param ts the ts
	 */
	// forward matching transactions to the audit agent
	public synchronized void postProcessTrans(asysTransState ts)
	{
		m_stats.update("Total Transactions", 1);
		// Transactions sent by the audit agent itself are not forwarded. The parameter must be
		// exactly asysParmHashtable, because the class name is compared, so subclasses do not
		// match. InCmd comes last because it sets m_szCurrDest, and with && it runs only when the
		// other tests pass.
		if (     !ts.m_trans.m_srcAgent.equalsIgnoreCase(m_szAudit)
			 &&  ts.m_trans.m_parm != null
			 &&  ts.m_trans.m_parm.getClass().getName().equals("com.melrelix.base.asysParmHashtable")
			 &&  InCmd(ts.m_trans.m_parm.m_subCmd)
		)
		{
			m_stats.update("Transactions sent to Audit", 1);
			// now send the command
			asysTransact t  = ts.m_trans.makeCopy();
			asysParmHashtable htData = (asysParmHashtable)t.m_parm.makeDuplicate();
			t.m_parm = htData;
			// The original command, id and sub-command are stored as entries before the fields are
			// reset below, so the audit agent still receives them.
			htData.setValue("cmd", Integer.toString(t.m_cmd));
			htData.setValue("id", htData.m_id);
			htData.setValue("subCmd", Integer.toString(htData.m_subCmd));
			htData.setValue("srcAgent", ts.m_trans.m_srcAgent);
			htData.setValue("srcMach", ts.m_trans.m_srcMach);
			htData.setValue("targetMach", ts.m_trans.m_targetMach);
			htData.setValue("targetAgent", ts.m_trans.m_targetAgent);
			htData.setValue("userid", ts.m_trans.m_user);
			htData.setValue("dest", m_szCurrDest);
			htData.setValue("auditActivity", "put");
			htData.setValue("auditSource", "auditPostProc");
			htData.setValue("auditAction", "0");
			htData.m_id = "";
			htData.m_subCmd = 0;
			t.m_cmd = asysCmnd.AUDIT_PUT;
			t.m_flags = 1;
			t.m_returnLink = null;	//don't process return
			//Here is the sending of the message to the auditAgent
			m_kernal.m_shell.send(t, m_szAudit, m_szAuditMach);
		}

		// Set for every transaction, whether or not it was forwarded.
		ts.m_state = 12;

	}

	/**
	 * Turns each element inside AUDITPOSTPROC into a group named after the element, whose
	 * attributes go to asysAuditPPStru.setValues. A repeated element name replaces the earlier
	 * entry in m_htFileGroup but appears twice in m_szFileGroup.
	 */
	private class asysAuditConfigReader implements asysConfigIF
	{
		 private int nInGroup = 0;

		/**
 		 * Instantiates a new asys audit config reader.
 		 */
 		public asysAuditConfigReader()
		{

		}

		/**
		 * Start parms.
		 *
		 * @param name the name
		 * @param attrs the attrs
		 */
		public void startParms(String name, Hashtable attrs)
		{
			if (name.equals("AUDITPOSTPROC"))
			{
				nInGroup = 1;
			}
			else if(nInGroup == 1)
			{
				String key,value;
				asysAuditPPStru pps = new asysAuditPPStru();
				Enumeration e = attrs.keys();
				while(e.hasMoreElements())
				{
					key = (String)e.nextElement();
					value = (String)attrs.get(key);
					pps.setValues(key,value);
				}

				m_htFileGroup.put(name,pps);

				if(m_szFileGroup.equals(""))
				{
					m_szFileGroup = name;
				}
				else
				{
					m_szFileGroup += "," + name;
				}

			}
		}

		/**
		 * End parms.
		 *
		 * @param szName the sz name
		 */
		public void endParms(String szName)
		{

		}
		/**
		 * Read config file.
		 */
		protected void readConfigFile()
		{
			// parse returns error text, which is empty on success. An error is written to the
			// console and also logged when a component log exists.
			asysConfigReader cr = new asysConfigReader(m_szConfigFile, this);
			String cfgError = cr.parse();
			if (cfgError.length() > 0)
			{
				//Put error on console and make debug log entry
				m_kernal.m_shell.m_console.writeln("Error parsing audit post processor config file %1 (%2)", m_szConfigFile, cfgError);
				if (m_kernal.m_shell.m_compLog != null)
					m_kernal.m_shell.m_compLog.logMessage(6425, "Error reading audit post processor config file %1 (%2).", m_szConfigFile, cfgError);
			}
		}



	}
	/**
	 * Builds the group.
	 */
	private void buildGroup()
	{
		if(m_szGroup.length() > 0)
		{
			// Names are upper-cased to match config element names, e.g. "admin,Data" gives ADMIN
			// and DATA. StringTokenizer skips empty tokens, and names with no config entry are
			// ignored by InCmd and by the status list.
			StringTokenizer st = new StringTokenizer(m_szGroup, ",");
			while (st.hasMoreTokens())
			{
				String szData = st.nextToken();
				szData = szData.toUpperCase();
				m_vParmGroup.addElement(szData);
			}
		}
	}

	/**
	 * Builds the default group.
	 */
	private void buildDefaultGroup()
	{
		String key;
		// Every group in the file becomes active, in Hashtable order, and m_szGroup is rebuilt to
		// match.
		Enumeration e = m_htFileGroup.keys();
		while(e.hasMoreElements())
		{
			key = (String)e.nextElement();
			if(m_szGroup.equals(""))
			{
				m_szGroup = key;
			}
			else
			{
				m_szGroup += "," + key;
			}
			m_vParmGroup.addElement(key);
		}
	}

	/**
	 * Checks whether the command falls in a range or list of a configured group
	 * and remembers that group's destination.
	 *
	 * @param cmd the cmd
	 * @return true, if successful
	 */
	private boolean InCmd(int cmd)
	{
		boolean blnOK = false;
		int i,j;
		// A command of 0 or less never matches. Groups are tried in m_vParmGroup order, with
		// inclusive ranges tested before the list, and the first group that matches wins. E.g.
		// with group A ranging 100-199 ahead of group B listing 150, command 150 takes A's
		// destination.
		if(cmd > 0)
		{
			for(i = 0; i < m_vParmGroup.size(); i++)
			{
				asysAuditPPStru pps = (asysAuditPPStru)m_htFileGroup.get(m_vParmGroup.get(i));
				if(pps == null)
				{
					continue;
				}
				for(j = 0; j < pps.m_nRangeSize; j++)
				{
					if(cmd >= pps.m_nRange[0][j] && cmd <= pps.m_nRange[1][j])
					{
						blnOK = true;
						break;
					}
				}
				if(!blnOK)
				{
					for(j = 0; j < pps.m_nListSize; j++)
					{
						if(cmd == pps.m_nList[j])
						{
							blnOK = true;
							break;
						}
					}
				}
				if(blnOK)
				{
					m_szCurrDest = pps.m_szDest;
					break;
				}

			}
		}
		return blnOK;
	}
}
