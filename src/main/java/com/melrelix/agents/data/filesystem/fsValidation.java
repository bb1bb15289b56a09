/*
 * Checks a search request against one or more pluggable validator classes named in a
 * semicolon-separated list. Each class is loaded by name, created through its first public
 * constructor with no arguments, and cached for later requests. Each validator receives the
 * request's columns, column operators, values and operators, plus the index's defined field ids. A
 * load failure ends the check at once, while a failed validation is recorded and the remaining
 * modules still run.
 */
package com.melrelix.agents.data.filesystem;

import com.melrelix.agents.data.asys.ext.asysExtIndexSearch;
import com.melrelix.agents.data.searchext.extConstant;
import com.melrelix.agents.data.searchext.extDefIndexField;
import com.melrelix.agents.data.searchext.extDefIndexFields;
import com.melrelix.agents.data.searchext.extUtil;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransState;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs the configured search validation modules against a search request.
 */

public class fsValidation
{
	 protected fsSearch m_parent;
	 /**
	  * Caches validator instances by trimmed class name for the life of this object.
	  */
	 private Hashtable m_allSearchV = new Hashtable();

	public fsValidation(fsSearch parent)
	{
		m_parent = parent;
	}
	
	/**
	 * Loads each validation class listed in the module string (separated by ';')
	 * and lets it validate the search fields.
	 */
	protected int isSearchOk(asysTransState ts, String szSearchValidationModule, StringBuffer err)
	{
		asysParmHashtable p = (asysParmHashtable )ts.m_trans.m_parm;	
		Vector cols = new Vector();
		Vector colOpers = new Vector();
		Vector vals = new Vector();
		Vector opers = new Vector();
		Vector allCols = new Vector();
		
		asysParmList searchFields = (asysParmList)ts.m_trans.m_data;
		asysParmField af = null;
		
		// Builds four parallel vectors so that position i in each one describes the same search
		// field.
		for(int i=0; i<searchFields.count(); i++)
		{
			af = (asysParmField) searchFields.get(i);
			cols.addElement(af.m_col);
			colOpers.addElement(af.m_colOper);
			vals.addElement(af.m_value);
			opers.addElement(af.m_oper); 
		}
		int rCode = 0;

		asysExtIndexSearch ext = null;
		StringTokenizer st = new StringTokenizer(szSearchValidationModule, ";");
		while (st.hasMoreTokens())
		{
			String cls = st.nextToken().trim();	
			ext = (asysExtIndexSearch)m_allSearchV.get(cls);
			if(ext == null)
			{
				try
				{
	        		Class modClass = Class.forName(cls);
					Object[] args = new Object[0];         
					Constructor[] cons = modClass.getConstructors();
					// Only the first public constructor is used, and it is called with no
					// arguments; a class whose first constructor needs parameters fails and
					// returns a load error.
					ext = (asysExtIndexSearch)cons[0].newInstance(args);				
	        		m_allSearchV.put(cls, ext);		
				}
    			catch (ExceptionInInitializerError ie)
    			{
    				err.append(cls + "-->" + ie.getMessage());
    				rCode = extConstant.EXT_LOAD_CLASS_FAILED;
    			}
    			catch (LinkageError le)
    			{
    				err.append(cls + "-->" + le.getMessage());
    				rCode = extConstant.EXT_LOAD_CLASS_FAILED;
    			}
				catch (Exception e)
				{
    				err.append(cls + "-->" + e.getMessage());
    				rCode = extConstant.EXT_LOAD_CLASS_FAILED;
				}
				if (rCode != 0)
					return rCode;				
			}
			String indexId = p.getValue("indexid");
			indexId = extUtil.convertExternalId(indexId);
			// The field ids are appended to allCols for each module, since that vector is created
			// once outside the module loop.
			extDefIndexFields difs = m_parent.m_defs.getExtFields(indexId);								
			extDefIndexField  ef = null;
			//Get all columns from extDefIndex list
			for (int j=0; j<difs.m_fields.size(); j++)
			{
				ef = (extDefIndexField )difs.m_fields.elementAt(j);
				allCols.addElement(ef.m_FieldId);
			}
			//Call the validate here
			boolean ret = ext.validate(indexId,
										"", 
										cols, colOpers, 
										vals, opers, 
										allCols, 
										err);                    
			// A false result marks the whole check as failed; rCode is never reset, so a later
			// module that passes does not clear it.
			if (!ret)
				rCode = extConstant.EXT_VALIDATION_FAILED;
		}
		
		
		return rCode;
	}
}
