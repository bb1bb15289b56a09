/*
 * Holds the same column-to-type lookup as indexSnapshot, with a type, status, engine id and class
 * settings that start at fixed defaults.
 */
package com.melrelix.agents.data.asysadmin;

import java.util.Hashtable;
import java.util.Vector;

public class indexSnapshotUG 
{
	public indexSnapshotUG()
	{
		m_IndexId = "";
		m_Type = 1;
		m_Status = 0;
		m_Descr = "";
		m_EngineId = "XVARMAUTH_MAIN";
		m_UserSClass = "NONE";
		m_AdminSClass = "NONE";
   }

   public String          m_IndexId;
   public int             m_Type;
   public int             m_Status;
   public String          m_Descr;
   public String          m_EngineId;
   public String          m_UserSClass;
   public String          m_AdminSClass;
   /**
    * These vectors must be assigned before getFieldType runs. m_fieldTypeIds is read at the
    * position of the matching entry in m_fieldCols.
    */
   public Vector          m_fieldCols;
   public Vector          m_fieldTypeIds;
   public Vector          m_fieldSClasses;
   public Hashtable       m_fieldTypes;
   
   /**
    * Returns the type id of the first column equal to fld, or "" when none matches.
    */
   public String getFieldType(String fld)
   {
   		String ret = "";
   		for (int i = 0; i < m_fieldCols.size(); i++)
   		{
   			if (fld.equals((String) m_fieldCols.elementAt(i)))
   			{
   				ret = (String) m_fieldTypeIds.elementAt(i);
   				break;   				
   			}
   		}
   		return ret;
   }   						
}
