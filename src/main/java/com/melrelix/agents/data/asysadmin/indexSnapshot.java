/*
 * Holds an index's settings and its field columns. getFieldType turns a column name into a type id
 * by its position in the parallel column and type-id vectors.
 */
package com.melrelix.agents.data.asysadmin;

import java.util.Hashtable;
import java.util.Vector;

public class indexSnapshot 
{
	public indexSnapshot()
	{
		m_IndexId = "";
		m_UserSClass = "";
		m_UserTable = "";
		m_HasElements = 0;
		m_HasDuplicates = 0;
		m_SecureColumn = "";
		m_IndexValidationModule = "";
		m_SearchValidationModule = "";
		m_ElementType = 0;
   }

   public String          m_IndexId;
   public String          m_UserSClass;
   public String          m_UserTable;
   public int             m_HasElements;
   public int             m_HasDuplicates;
   public String          m_SecureColumn;
   public String          m_IndexValidationModule;
   public String          m_SearchValidationModule;
   public int             m_ElementType;
   /**
    * The field vectors are not created by the constructor and must be assigned before getFieldType
    * is called. m_fieldTypeIds[i] is the type id of m_fieldCols[i].
    */
   public Vector          m_fieldCols;
   public Vector          m_fieldTypeIds;
   public Vector          m_fieldSClasses;
   public Hashtable       m_fieldTypes;
   
   /**
    * A linear scan where the first matching column wins. Returns "" when the column is absent; a
    * null fld throws.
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
