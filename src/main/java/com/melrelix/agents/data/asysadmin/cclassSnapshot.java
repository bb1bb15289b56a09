/*
 * Holds a content class's state lists, where each cstate pairs a condition with parallel arrays of
 * locations and location-type codes. Commit targets use one flat index over every location of the
 * required states first, then of the optional states: getCommitTarget resolves that index, and
 * isCommitRequired tells whether it falls in the required part. makeOngoingList flattens the
 * ongoing states into rows, or the before and after states when there are no ongoing ones. The
 * per-list count, condition and included methods let callers check each state's locations, with
 * type 1 checked against archive names and any other type against cache names.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.util.Vector;

public class cclassSnapshot 
{
	public cclassSnapshot()
	{
		m_ContentClassId = "";
		m_UserSClass = "";
		// The five lists start empty, so every count method returns 0 and makeOngoingList returns
		// a result with no rows until states are added.
		m_cOptStates = new Vector();
		m_cReqStates = new Vector();
		m_rBefStates = new Vector();
		m_rAftStates = new Vector();	
		m_oStates = new Vector();	
   }

   public String          m_ContentClassId;
   public String          m_UserSClass;
   public Vector          m_cOptStates;
   public Vector          m_cReqStates;
   public Vector          m_rBefStates;
   public Vector          m_rAftStates;
   public Vector          m_oStates;

   /**
    * m_locs and m_locTypes are parallel, and every method reads m_locTypes at each m_locs
    * position, so m_locTypes must be at least as long as m_locs.
    */
   public class cstate
   {
   		public String m_condition;
   		public String[] m_locs;
   		public int[] m_locTypes;
   }
   
   /**
    * cstate is a non-static inner class, so it needs an enclosing snapshot; this returns one bound
    * to this snapshot, with all fields null until the caller fills them.
    */
   public cstate newState()
   {
   		return new cstate();
   }
   
   /**
    * Example: two required states with 2 and 1 locations, then one optional state with 3. Indexes
    * 0–1 map to the first required state, 2 to the second, and 3–5 to the optional state. Index 4
    * appends the optional state's second location and returns its type. A negative index, or one
    * of 6 or more, leaves target unchanged and returns 0. The location is appended, so any text
    * already in target stays in front.
    */
   public int getCommitTarget(int index, StringBuffer target)
   {
   		int locTry = 0;
   		cstate cs;
		for (int i = 0; i < m_cReqStates.size(); i++)
   		{
   			cs = (cstate) m_cReqStates.elementAt(i);
   			for (int j = 0; j < cs.m_locs.length; j++)
   			{
   				if (index == locTry)
   				{
	   				target.append(cs.m_locs[j]);
   					return cs.m_locTypes[j];
   				}
   				locTry++;
   			}
   		}
   		for (int i = 0; i < m_cOptStates.size(); i++)
   		{
   			cs = (cstate) m_cOptStates.elementAt(i);
   			for (int j = 0; j < cs.m_locs.length; j++)
   			{
   				if (index == locTry)
   				{
	   				target.append(cs.m_locs[j]);
   					return cs.m_locTypes[j];
   				}
   				locTry++;
   			}
   		} 
   		return 0;
   }
   
   /**
    * With the example above, indexes 0–2 give true and 3 onward give false, which matches the
    * order in which getCommitTarget walks the locations. A negative index also gives true.
    */
   public boolean isCommitRequired(int index)
   {
   		int reqLocs = 0;
   		cstate cs;
		boolean required = false;
		for (int i = 0; i < m_cReqStates.size(); i++)
   		{
   			cs = (cstate) m_cReqStates.elementAt(i);
   			reqLocs += cs.m_locs.length;
   		}
   		if (index >= reqLocs)
   		{
   			required = false;
   		}
   		else
   		{
   			required = true;
   		}
   		return required;
   }
   	
   /**
    * Each row is the condition followed by location and type pairs, with types as strings.
    * Example: condition c with locations {a,b} and types {1,2} gives the row [c, a, "1", b, "2"].
    * If there are any ongoing states, the before and after lists are ignored.
    */
   public asysParmResult makeOngoingList()
   {
   		asysParmResult res = new asysParmResult();
   		int cnt = m_oStates.size();
   		if (cnt > 0)
   		{
   			cstate cs;
   			asysParmVector row;
   			for (int i = 0; i < cnt; i++)
   			{
   				cs = (cstate) m_oStates.elementAt(i);
   				row = new asysParmVector();
   				row.add(cs.m_condition);
   				for (int j = 0; j < cs.m_locs.length; j++)
   				{
   					row.add(cs.m_locs[j]);
   					row.add(Integer.toString(cs.m_locTypes[j]));
   				}
   				res.add(row);
   			}
   		}
   		else
   		{
   			cstate cs;
   			asysParmVector row;
   			// The before rows are added first and the after rows follow.
   			cnt = m_rBefStates.size();
   			for (int i = 0; i < cnt; i++)
   			{
   				cs = (cstate) m_rBefStates.elementAt(i);
   				row = new asysParmVector();
   				row.add(cs.m_condition);
   				for (int j = 0; j < cs.m_locs.length; j++)
   				{
   					row.add(cs.m_locs[j]);
   					row.add(Integer.toString(cs.m_locTypes[j]));
   				}
   				res.add(row);
   			}
   			cnt = m_rAftStates.size();
   			for (int i = 0; i < cnt; i++)
   			{
   				cs = (cstate) m_rAftStates.elementAt(i);
   				row = new asysParmVector();
   				row.add(cs.m_condition);
   				for (int j = 0; j < cs.m_locs.length; j++)
   				{
   					row.add(cs.m_locs[j]);
   					row.add(Integer.toString(cs.m_locTypes[j]));
   				}
   				res.add(row);
   			}
   		}   		
   		return res;
   }
   
   public int getOngoingCount()
   {
   		return m_oStates.size();
   }
   
   /**
    * Returns true only when every location of the state is found in its matching list, and stops
    * at the first miss. A null list means no location of that type is found. A state with no
    * locations returns false because found starts false. An idx outside the ongoing list makes
    * elementAt throw.
    */
   public boolean isOngoingIncluded(int idx, Vector archives, Vector caches)
   {
   		boolean found = false;
   		cstate cs = (cstate) m_oStates.elementAt(idx);
   		for (int i = 0; i < cs.m_locs.length; i++)
   		{
   			found = false;
   			String tst;
   			if (cs.m_locTypes[i] == 1)
   			{
   				if (archives != null)
   				{
	   				for (int j = 0; j < archives.size(); j++)
   					{
   						tst = (String) archives.elementAt(j);
   						if (tst.equals(cs.m_locs[i]))
   						{
   							found = true;
   							break;
   						}
   					}
   				}
   			}
   			else
   			{
   				if (caches != null)
   				{
	   				for (int j = 0; j < caches.size(); j++)
   					{
   						tst = (String) caches.elementAt(j);
   						if (tst.equals(cs.m_locs[i]))
   						{
   							found = true;
   							break;
   						}
   					}
   				}
   			}
   			if (!found)
   			{
   				break;
   			}
   		}
   		return found;
   }
   
   public String getOngoingCondition(int idx)
   {
   		cstate cs = (cstate) m_oStates.elementAt(idx);
   		return cs.m_condition;
   }

   public int getRBeforeCount()
   {
   		return m_rBefStates.size();
   }

   public String getRBeforeCondition(int idx)
   {
   		cstate cs = (cstate) m_rBefStates.elementAt(idx);
   		return cs.m_condition;
   }

   /**
    * The same all-locations test as isOngoingIncluded, applied to the before list.
    */
   public boolean isRBeforeIncluded(int idx, Vector archives, Vector caches)
   {
   		boolean found = false;
   		cstate cs = (cstate) m_rBefStates.elementAt(idx);
   		for (int i = 0; i < cs.m_locs.length; i++)
   		{
   			found = false;
   			String tst;
   			if (cs.m_locTypes[i] == 1)
   			{
   				if (archives != null)
   				{
	   				for (int j = 0; j < archives.size(); j++)
   					{
   						tst = (String) archives.elementAt(j);
   						if (tst.equals(cs.m_locs[i]))
   						{
   							found = true;
   							break;
   						}
   					}
   				}
   			}
   			else
   			{
   				if (caches != null)
   				{
	   				for (int j = 0; j < caches.size(); j++)
   					{
   						tst = (String) caches.elementAt(j);
   						if (tst.equals(cs.m_locs[i]))
   						{
   							found = true;
   							break;
   						}
   					}
   				}
   			}
   			if (!found)
   			{
   				break;
   			}
   		}
   		return found;
   }

   public int getRAfterCount()
   {
   		return m_rAftStates.size();
   }
   
   public String getRAfterCondition(int idx)
   {
   		cstate cs = (cstate) m_rAftStates.elementAt(idx);
   		return cs.m_condition;
   }

   /**
    * The same all-locations test, applied to the after list.
    */
   public boolean isRAfterIncluded(int idx, Vector archives, Vector caches)
   {
   		boolean found = false;
   		cstate cs = (cstate) m_rAftStates.elementAt(idx);
   		for (int i = 0; i < cs.m_locs.length; i++)
   		{
   			found = false;
   			String tst;
   			if (cs.m_locTypes[i] == 1)
   			{
   				if (archives != null)
   				{
	   				for (int j = 0; j < archives.size(); j++)
   					{
   						tst = (String) archives.elementAt(j);
   						if (tst.equals(cs.m_locs[i]))
   						{
   							found = true;
   							break;
   						}
   					}
   				}
   			}
   			else
   			{
   				if (caches != null)
   				{
	   				for (int j = 0; j < caches.size(); j++)
   					{
   						tst = (String) caches.elementAt(j);
   						if (tst.equals(cs.m_locs[i]))
   						{
   							found = true;
   							break;
   						}
   					}
   				}
   			}
   			if (!found)
   			{
   				break;
   			}
   		}
   		return found;
  }
}
