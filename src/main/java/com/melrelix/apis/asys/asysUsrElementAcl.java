/*
 * Reads and changes an element's access list, its owners and its candidate users and groups
 * through DATA engine commands keyed on the element id. Each call first stores an operation code
 * in m_op: 1 for changes, 2 for reading the whole list, 3 for candidate users and 4 for candidate
 * groups. xmitResponse uses that code to decide what to copy out of the reply. A nonempty
 * elementId argument replaces m_elementId, and an empty one reuses the id from the previous call.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/**
 * Element-level permissions API.
 */
public class asysUsrElementAcl extends asysApiBase
{
	private int m_op;
	
	// data
	public String m_elementId;   // element in question
	/**
	 * Set by retrieve. Per the getters below, its rows carry role, priv, descr and type in columns
	 * 0 to 3.
	 */
	public asysParmResult m_acl; // "acl" data
	public String m_userOwner;   // user owner of the element
	public String m_groupOwner;  // group owner of the element
	public java.util.Vector m_userIds;
	public java.util.Vector m_userDescs;
	public java.util.Vector m_grpIds;
	public java.util.Vector m_grpDescs;
	
	public asysUsrElementAcl(asysConnectBase connect)
	{
		m_elementId = "";
		m_acl = null;
		m_userOwner = "";
		m_groupOwner = "";
		m_userIds = new java.util.Vector();
		m_userDescs = new java.util.Vector();
		m_grpIds = new java.util.Vector();
		m_grpDescs = new java.util.Vector();
		setConnect(connect);
	}
	
	/**
	 * Read element access permissions, including owner's information.
	 */
	public int retrieve(String elementId)
	{
		m_op = 2;
		// An empty id keeps the element id from an earlier call, and a null id throws
		// NullPointerException here.
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLGETALL);
		db.setValue("eid",m_elementId);
		return(xmit(trn));
		
	}
	
	/**
	 * Read the user candidate table for the element.
	 */
	public int retrieveUsers(String elementId)
	{
		// xmitResponse appends rows, so without this clearing a second read would add to the old
		// entries.
		m_userIds.removeAllElements();  // must clear out existing entries prior to adding new ones
		m_userDescs.removeAllElements();
		m_op = 3;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		createParm(trn,m_elementId,asysCmnd.NATIVE_GETAUTHUSERS);
		return(xmit(trn));
		
	}

	/**
	 * Read the group candidate table for the element.
	 */
	public int retrieveGroups(String elementId)
	{
		// must clear out existing entries prior to adding new ones
		m_grpIds.removeAllElements();  
		m_grpDescs.removeAllElements();
		m_op = 4;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		createParm(trn,m_elementId,asysCmnd.NATIVE_GETAUTHGROUPS);
		return(xmit(trn));
		
	}

	public int updateUserOwner(String elementId, String newOwner)
	{
		// Code 1 tells xmitResponse there is nothing to read back.
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLCHANGEUSER);
		db.setValue("eid",m_elementId);
		db.setValue("newowner",newOwner);
		// The cached owner is updated only when xmit returns 0. On any other code it keeps its old
		// value.
		int ret = xmit(trn);
		if (ret == 0)
			m_userOwner = newOwner;
		return(ret);
	}

	/**
	 * Works like the two-argument form but also sends the old owner, a privilege and a
	 * description.
	 */
	public int updateUserOwner(String elementId, String oldOwner, String newOwner, String priv, String descr)
	{
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLCHANGEUSER);
		db.setValue("eid",m_elementId);
		db.setValue("oldowner",oldOwner);
		db.setValue("newowner",newOwner);
		db.setValue("priv",priv);
		db.setValue("descr",descr);
		int ret = xmit(trn);
		if (ret == 0)
			m_userOwner = newOwner;
		return(ret);
	}
	

	public int addUserAccess(String elementId, String user, String access)
	{
		// Sends an empty description.
		return(addUserAccess(elementId, user,access,""));
	}
	
	public int addUserAccess(String elementId, String user, String access, String descr)
	{
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLADDENTRY);
		db.setValue("eid",m_elementId);
		db.setValue("role",user);
		db.setValue("priv",access);
		db.setValue("descr",descr);
		// ptype 3 marks the role as a user, and the group methods send 4 for the same command.
		db.setValue("ptype","3");             // user type
		return(xmit(trn));
	}
	

	public int removeUserAccess(String elementId, String user, String access)
	{
		return(removeUserAccess(elementId, user,access,""));
	}
	
	public int removeUserAccess(String elementId, String user, String access, String descr)
	{
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		// Mirrors addUserAccess with the remove command, so the same role, priv and ptype fields
		// identify the entry.
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLREMENTRY);
		db.setValue("eid",m_elementId);
		db.setValue("role",user);
		db.setValue("priv",access);
		db.setValue("descr",descr);
		db.setValue("ptype","3");          // user type
		return(xmit(trn));
	}

	public int updateGroupOwner(String elementId, String newOwner)
	{
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLCHANGEGROUP);
		db.setValue("eid",m_elementId);
		db.setValue("newowner",newOwner);
		int ret = xmit(trn);
		// As with the user owner, m_groupOwner changes only after a zero return.
		if (ret == 0)
			m_groupOwner = newOwner;
		return(ret);
	}


	public int updateGroupOwner(String elementId, String oldOwner, String newOwner, String priv, String descr)
	{
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLCHANGEGROUP);
		db.setValue("eid",m_elementId);
		db.setValue("oldowner",oldOwner);
		db.setValue("newowner",newOwner);
		db.setValue("priv",priv);
		db.setValue("descr",descr);
		int ret = xmit(trn);
		if (ret == 0)
			m_groupOwner = newOwner;
		return(ret);
	}
	

	public int addGroupAccess(String elementId, String group, String access)
	{
		return(addGroupAccess(elementId, group,access,""));
	}
	
	public int addGroupAccess(String elementId, String group, String access, String descr)
	{
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLADDENTRY);
		db.setValue("eid",m_elementId);
		db.setValue("role",group);
		db.setValue("priv",access);
		db.setValue("descr",descr);
		// Uses the same command as addUserAccess, and only ptype 4 marks the role as a group.
		db.setValue("ptype","4");             // group type
		return(xmit(trn));
	}
	

	public int removeGroupAccess(String elementId, String group, String access)
	{
		return(removeGroupAccess(elementId, group,access,""));
	}
	
	public int removeGroupAccess(String elementId, String group, String access, String descr)
	{
		m_op = 1;
		if (elementId.length() > 0)
			m_elementId = elementId;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		asysParmHashtable db = createParm(trn,m_elementId,asysCmnd.NATIVE_USR_ACLREMENTRY);
		db.setValue("eid",m_elementId);
		db.setValue("role",group);
		db.setValue("priv",access);
		db.setValue("descr",descr);
		db.setValue("ptype","4");           // group type
		return(xmit(trn));
	}


	/**
	 * Handle the transaction response
	 */ 
	public int xmitResponse(asysTransact msg)
	{
		// On an error none of the branches below runs, so the cached list, owners and vectors keep
		// their previous contents.
		if (msg.m_rCode != 0)
		{
			setLastError(msg.m_errMsg,msg.m_reason1,msg.m_reason2);	
		}
		else if (m_op == 1)
		{
			// nothing to read
		}
		else if (m_op == 2)
		{
			// The owners come back in the parameter table under "uowner" and "gowner", while the
			// access rows come back as the data result.
			asysParmHashtable p = (asysParmHashtable)msg.m_parm;
			m_userOwner = p.getValue("uowner");
			m_groupOwner = p.getValue("gowner");
			asysParmResult res = (asysParmResult)msg.m_data;
			// Replaces any earlier list rather than adding to it.
			m_acl = res;
		}
		else if (m_op == 3)
		{
			asysParmResult result = (asysParmResult)msg.m_data;
		    asysParmVector row;
			for (int i = 0; i < result.count(); i++) 
	        {
	            row = result.get(i);
	            // Column 2 is the user id and column 3 its description, and each pair is kept at
	            // the same index in the two vectors.
	            m_userIds.addElement(row.get(2));
	            m_userDescs.addElement(row.get(3));
	        }
		}
		else if (m_op == 4)
		{
			asysParmResult result = (asysParmResult)msg.m_data;
		    asysParmVector row;
			for (int i = 0; i < result.count(); i++) 
	        {
	            row = result.get(i);
	            m_grpIds.addElement(row.get(2));
	            m_grpDescs.addElement(row.get(3));
	        }
		}

		return(msg.m_rCode);
	}
	
	public int getAclCount()
	{
		// No list has been read yet, so the count is 0.
		if (m_acl == null)
		{
			return(0);
		}
		else
		{
			return(m_acl.count());
		}
	}
	
	/**
	 * Get "role" for an acl index
	 */
	public String getRole(int idx)
	{
		// An out-of-range index returns null, and m_acl must already have been set by retrieve.
		if (idx >= 0 && idx < m_acl.count())
		{
			asysParmVector row = m_acl.get(idx);
			return(row.get(0));			
		}
		return(null);
	}
	
	/**
	 * Get "priv" for an acl index
	 */
	public String getPriv(int idx)
	{
		if (idx >= 0 && idx < m_acl.count())
		{
			asysParmVector row = m_acl.get(idx);
			return(row.get(1));			
		}
		return(null);
	}
	
	public String getDescr(int idx)
	{
		if (idx >= 0 && idx < m_acl.count())
		{
			asysParmVector row = m_acl.get(idx);
			return(row.get(2));			
		}
		return(null);
	}
	

	public int getType(int idx)
	{
		if (idx >= 0 && idx < m_acl.count())
		{
			asysParmVector row = m_acl.get(idx);
			// Column 3 is parsed as an int, so text that is not a number throws
			// NumberFormatException.
			return(Integer.parseInt(row.get(3)));			
		}
		return(-1);
	}

	/**
	 * Returns false when any access row has the same role, privilege and type. For example, role
	 * "editors", priv "w" and type 4 match a row holding those three values. It returns true
	 * otherwise, including for an empty list.
	 */
	public boolean isPrivUnique(String role, String priv, int type)
	{
		boolean ret = true;
		String  tstRole, tstPriv;
		int tstType;
		for (int a = 0; a < this.getAclCount(); a++)
		{
			tstRole = this.getRole(a);
			tstPriv = this.getPriv(a);
			tstType = this.getType(a);
			if (tstRole.equals(role)) 
			{    // uses case sensitive compare for name!
				if (tstPriv.equals(priv))
				{
					if (tstType == type)
					{
						ret = false;
						break;
					}
				}
			}
		}
		return (ret);
	}
	
	public int getUserCount()
	{
		return(m_userIds.size());
	}
	
	public String getUserId(int idx)
	{
		String ret = null;
		// An index outside the list returns null.
		if (idx >= 0 && idx < m_userIds.size())
		{
			ret = (String)m_userIds.elementAt(idx);
		}
		return(ret);
	}
	
	public String getUserDescr(int idx)
	{
		String ret = null;
		if (idx >= 0 && idx < m_userDescs.size())
		{
			ret = (String)m_userDescs.elementAt(idx);
			// Shortens the description so that the id plus the description fits in 45 characters,
			// then adds " ...". For example, an id of 10 characters and a description of 40 give
			// 50, so the description is cut to its first 35 characters.
			int len = this.getUserId(idx).length() + ret.length();
			if (len > 45)
				ret = ret.substring(0,(45 - this.getUserId(idx).length())) + " ...";
		}
		return(ret);
	}

	public int getGroupCount()
	{
		return(m_grpIds.size());
	}
	
	public String getGroupId(int idx)
	{
		String ret = null;
		if (idx >= 0 && idx < m_grpIds.size())
		{
			ret = (String)m_grpIds.elementAt(idx);
		}
		return(ret);
	}

	public String getGroupDescr(int idx)
	{
		String ret = null;
		if (idx >= 0 && idx < m_grpDescs.size())
		{
			ret = (String)m_grpDescs.elementAt(idx);
			// Applies the same 45-character rule as getUserDescr, using the group id's length.
			int len = this.getGroupId(idx).length() + ret.length();
			if (len > 45)
				ret = ret.substring(0,(45 - this.getGroupId(idx).length())) + " ...";
		}
		return(ret);
	}
	
}
