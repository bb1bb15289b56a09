/*
 * Runs the search validation modules named for a transaction against its search fields. isSearchOk
 * copies each field's column, column operator, value and operator into parallel vectors and loads
 * each module class named in a semicolon-separated list. Each module instance is cached by class
 * name. Its validate method is then called with those vectors and the field ids that the parent's
 * m_defs give for the request's index.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.data.asys.ext.asysExtIndexSearch;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransState;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class extValidation {
	protected extSearch m_parent;
	
	/**
	 * Module instances keyed by trimmed class name, so each class is instantiated once per
	 * extValidation.
	 */
	private Hashtable m_allSearchV;
	public extValidation(extSearch parent)
	{
		m_parent = parent;
		m_allSearchV = new Hashtable();
	}
	
	/**
	 * Returns 0 when no module fails to load and no validate call returns false; an empty module
	 * list also gives 0. A module that cannot be loaded appends its class and message to err and
	 * gives EXT_LOAD_CLASS_FAILED. A validate call that returns false gives EXT_VALIDATION_FAILED,
	 * and later modules still run.
	 */
	protected int isSearchOk(asysTransState ts, String szSearchValidationModule, StringBuffer err)
	{
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;

		Vector cols = new Vector();
		Vector colOpers = new Vector();
		Vector vals = new Vector();
		Vector opers = new Vector();
		
		Vector allCols = new Vector();
		
		asysParmList searchFields = (asysParmList)ts.m_trans.m_data;
		asysParmField fld = null;
		
		for(int i = 0; i < searchFields.count(); i++) {
			fld = (asysParmField) searchFields.get(i);
			
			cols.addElement(fld.m_col);
			colOpers.addElement(fld.m_colOper);
			vals.addElement(fld.m_value);
			opers.addElement(fld.m_oper);
		}
		
		int rCode=0;

		//multi validation modules separated by semicolon
		
		StringTokenizer st = new StringTokenizer(szSearchValidationModule,";");
		
		String cls="";
		while (st.hasMoreTokens()) {
			cls = st.nextToken().trim();
			
			asysExtIndexSearch ext = (asysExtIndexSearch) m_allSearchV.get(cls);
			
			if (ext == null) {
				try {
					Class modClass = Class.forName(cls);
					
					Object[] args = new Object[0];
					Constructor[] cons = modClass.getConstructors();
					
					// Calls the first public constructor with no arguments, so that constructor
					// must take no parameters.
					ext = (asysExtIndexSearch) cons[0].newInstance(args);
					
					m_allSearchV.put(cls, ext);
					
				} catch (ExceptionInInitializerError ie) {
					err.append(cls + "-->" + ie.getMessage());
					rCode = extConstant.EXT_LOAD_CLASS_FAILED;
				} catch (LinkageError le) {
					err.append(cls + "-->" + le.getMessage());
					rCode = extConstant.EXT_LOAD_CLASS_FAILED;
				} catch (Exception e) {
					err.append(cls + "-->" + e.getMessage());
					rCode = extConstant.EXT_LOAD_CLASS_FAILED;
				}
				
				// A load failure ends the whole check here, before this module validates.
				if (rCode != 0) return rCode;
			}
			
			//now we are going to check this search's validation
			
			String indexId = p.getValue("indexid");
			// The index id may come in the engine::id::type layout; only its middle part is used
			// for the definition lookup.
			indexId = extUtil.convertExternalId(indexId);
			
			extDefIndexFields difs = m_parent.m_defs.getExtFields(indexId);
			
			for (int j=0; j<difs.m_fields.size(); j++) {
				extDefIndexField ef = (extDefIndexField)difs.m_fields.elementAt(j);
				allCols.addElement(ef.m_FieldId);
			}
			
			boolean ret = ext.validate(indexId, "", cols, colOpers, vals, opers, allCols, err);
			
			if(!ret) {
				rCode = extConstant.EXT_VALIDATION_FAILED;
			}
		}
		
		return rCode;
	}

};
