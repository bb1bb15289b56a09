/*
 * Holds an entry class's settings and a restriction list kept as parallel arrays of type codes and
 * values. hasRestriction looks for a type 2 entry whose value equals the given string, and
 * hasIndexRestriction looks for a type 1 entry.
 */
package com.melrelix.agents.data.asysadmin;

public class eclassSnapshot 
{
	public eclassSnapshot()
	{
		m_EClassId = "";
		m_Descr = "";
		m_InternalContainer = 0;
		m_ExternalContainer = 0;
		m_DynamicContainer = 0;
		m_UserSClass = "";
		m_AdminSClass = "";
   }

   public String          m_EClassId;
   public String          m_Descr;
   public int             m_InternalContainer;
   public int             m_ExternalContainer;
   public int             m_DynamicContainer;
   public String          m_UserSClass;
   public String          m_AdminSClass;
   /**
    * Not set by the constructor, so both lookups throw NullPointerException until the restriction
    * arrays are assigned. m_restrictVals must be at least as long as m_restrictTypes.
    */
   public int[]           m_restrictTypes;
   public String[]        m_restrictVals;
   public String[]		  m_attrs;
   public String[]		  m_attrVals;
   
   /**
    * Returns true at the first matching entry; entries of any other type are skipped.
    */
   public boolean hasRestriction(String insertType)
   {
   		boolean ret = false;
   		for (int i = 0; i < m_restrictTypes.length; i++)
   		{
   			if (m_restrictTypes[i] == 2)
   			{
   				if (m_restrictVals[i].equals(insertType))
   				{
   					ret = true;
   					break;
   				}
   			}
   		}   		
   		return ret;
   }
   
   public boolean hasIndexRestriction(String indexId)
   {
   		boolean ret = false;
   		for (int i = 0; i < m_restrictTypes.length; i++)
   		{
   			if (m_restrictTypes[i] == 1)
   			{
   				if (m_restrictVals[i].equals(indexId))
   				{
   					ret = true;
   					break;
   				}
   			}
   		}   		
   		return ret;
   }
}
