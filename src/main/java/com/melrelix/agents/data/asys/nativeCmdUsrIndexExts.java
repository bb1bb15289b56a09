/*
 * Runs the validation extension modules that an index snapshot names for searches and for new or
 * changed records, at two levels: per column through each field type's module lists, and for the
 * whole request through the index's own lists. Each list is a semicolon-separated string of class
 * names; each name is trimmed, loaded by reflection once, and kept in one of four per-instance
 * caches so later calls reuse the same module object. Modules run in list order, and a value one
 * module rewrites is what the next receives. On the first failure a method fills the result fields
 * of ts, sets its state to 8 and returns false.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.data.asys.ext.asysExtFieldIndex;
import com.melrelix.agents.data.asys.ext.asysExtFieldSearch;
import com.melrelix.agents.data.asys.ext.asysExtIndexIndex;
import com.melrelix.agents.data.asys.ext.asysExtIndexSearch;
import com.melrelix.agents.data.asysadmin.asysFieldType;
import com.melrelix.agents.data.asysadmin.indexSnapshot;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransState;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class handles the execution of extensions defined to a sub-index.
 *
 */
public class nativeCmdUsrIndexExts
{

	/**
	 * Field search modules already built, keyed by trimmed class name; an entry lives as long as
	 * this object and is reused by every later call.
	 */
	private Hashtable m_searchV = new Hashtable();
	/**
	 * Field index modules, cached the same way as m_searchV.
	 */
	private Hashtable m_indexV = new Hashtable();
	/**
	 * Whole-record modules used by isIndexOk, keyed by trimmed class name.
	 */
	private Hashtable m_allIndexV = new Hashtable();
	/**
	 * Whole-search modules used by isSearchOk, keyed by trimmed class name.
	 */
	private Hashtable m_allSearchV = new Hashtable();

	public nativeCmdUsrIndexExts()
	{
	}


	/**
	 * Runs each search field's per-type search modules over its value and writes the value they
	 * return back into the field, so the caller searches with the rewritten value. Fields whose
	 * column name is empty or starts with "$" are passed over without any check.
	 */
	public boolean isFieldSearchOk( asysTransState ts, asysParmList flds,
			indexSnapshot ss )
	{
		// Created only once some field has a module list, then shared by every field and module of
		// this call; err collects the reason a module reports.
		StringBuffer err = null;
		StringBuffer val = null;

		for ( int i = 0; i < flds.count(); i++ )
		{
			asysParmField fld = ( asysParmField )flds.get( i );
			if ( fld.m_col.startsWith( "$" ) || fld.m_col.length() < 1 ) continue;

			// A column with no field type gives a null ft here and is reported as not found,
			// as in isFieldIndexOk.
			String ftype = ss.getFieldType( fld.m_col );
			asysFieldType.FieldTypeClass ft = (asysFieldType.FieldTypeClass)ss.m_fieldTypes.get(
					ftype );

			if ( ft == null )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6719;
				ts.m_resDefMsg =
					"Column %1 not found in index %2.";
				ts.m_resIns1 = fld.m_col;
				ts.m_resIns2 = ss.m_IndexId;
				ts.m_state = 8;
				return false;
			}

			// An empty module string means the type has no search check, and the field keeps its
			// value.
			if ( ft.m_SearchValidationModule.length() > 0 )
			{
				if ( err == null )
				{
					err = new StringBuffer();
					val = new StringBuffer();
				}

				// For a list such as "a.B; c.D" the tokens are "a.B" and " c.D", which trimming
				// turns into two class names.
				StringTokenizer st = new StringTokenizer(
					ft.m_SearchValidationModule, ";" );
				while( st.hasMoreTokens() )
				{
					String cls = st.nextToken();
					cls = cls.trim();
					asysExtFieldSearch ext =
						( asysExtFieldSearch )m_searchV.get( cls );

					if ( ext == null )
					{
						try
						{
							// The class is built through the first constructor getConstructors
							// returns, called with no arguments; a class with no public
							// constructor, one whose first constructor needs arguments, or one not
							// implementing the cast type ends in the catch below.
							Class modClass = Class.forName( cls );
							Object [] args = new Object[ 0 ];
							Constructor [] cons =
								modClass.getConstructors();
							ext = ( asysExtFieldSearch )
								cons[ 0 ].newInstance( args );

							// Cached only after construction succeeds, so a class that failed is
							// tried again on the next call.
							m_searchV.put( cls, ext );
						}
						catch ( Exception e )
						{
							ts.m_resRcode = 3;
							ts.m_resReason = 6772;
							ts.m_resDefMsg =
								"Error creating index field search "
								+ "validation extension "
								+ "module %1 (%2).";
							ts.m_resIns1 = cls;
							ts.m_resIns2 = e.getMessage();
							ts.m_state = 8;
							return false;
						}
					}

					// val is reloaded from the field each time, and the field was updated by the
					// previous module, so the second module of a list sees what the first wrote.
					val.setLength( 0 );
					val.append( fld.m_value );

					boolean ret = ext.validate(
						ss.m_IndexId,
						ss.m_UserTable,
						fld.m_col,
						ft.m_FieldTypeId,
						ft.m_SqlType,
						ft.m_EntryLength,
						ft.m_EntryMask,
						ft.m_CanSearch,
						ft.m_Required,
						val, err );

					if ( ret == false )
					{
						ts.m_resRcode = 3;
						ts.m_resReason = 6773;
						ts.m_resDefMsg =
							"Validation failed - %1.";
						ts.m_resIns1 = err.toString();
						ts.m_state = 8;
						return false;
					}

					// The value a module left in val becomes the field's value even when the
					// module did not change it.
					fld.m_value = val.toString();
				}
			}
		}

		return true;
	}

	/**
	 * Checks a new record: first that every required column of the index has a non-empty value
	 * (on an update, only those of cols), then that each supplied column is known and passes its
	 * field type's index validation modules. The modules may replace entries in vals.
	 */
	public boolean isFieldIndexOk( asysTransState ts,
			Vector cols, Vector vals,
			indexSnapshot ss, boolean update )
	{
		StringBuffer err = null;
		StringBuffer val = null;
		asysFieldType.FieldTypeClass ft;

		// This first pass walks every column the snapshot defines, not only the supplied ones, so
		// a required column left out of cols is caught here.
		for ( int i = 0; i < ss.m_fieldCols.size(); i++ )
		{
			String tmpColName = (String)ss.m_fieldCols.elementAt( i );

			String ftype = ss.getFieldType( tmpColName );
			ft = (asysFieldType.FieldTypeClass)ss.m_fieldTypes.get( ftype );

			if ( ft == null )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6719;
				ts.m_resDefMsg =
					"Column %1 not found in index %2.";
				ts.m_resIns1 =
					(String)ss.m_fieldCols.elementAt( i );
				ts.m_resIns2 =
					ss.m_IndexId +
					"(invalid definition)";
				ts.m_state = 8;
				return false;
			}

			// A required column missing from cols fails this check on an insert; on an update it
			// keeps its value, so only a column that is present with an empty value fails it.
			if ( ft.m_Required == 1 )
			{
				boolean isValid = update;
				// Example: required column NAME, insert with cols [ID] leaves isValid false and
				// fails; an update with cols [ID] stays true; either one with cols [NAME] and vals
				// [""] fails.
				for ( int j = 0; j < cols.size(); j++ )
				{
					if ( tmpColName.equals( (String)cols.elementAt( j ) ) )
					{
						isValid = true;
						// A null value here fails the check, as in the second loop.
						if ( vals.elementAt( j ) == null || ( (String)vals.elementAt( j ) ).length() < 1 )
						{
							isValid = false;
							break;
						}
					}
				}

				if ( isValid == false )
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6720;
					ts.m_resDefMsg =
						"Error inserting new record into index %1 (%2).";
					ts.m_resIns1 = ss.m_IndexId;
					ts.m_resIns2 = "'" + tmpColName +
						"' has to be set apparently.";
					ts.m_state = 8;
					return false;
				}
			}
		}


		// This second pass treats cols and vals as parallel lists, entry i of one matching entry i
		// of the other, so vals needs at least as many entries as cols.
		for ( int i = 0; i < cols.size(); i++ )
		{
			String ftype = ss.getFieldType(
				(String)cols.elementAt( i ) );
			ft = (asysFieldType.FieldTypeClass)ss.m_fieldTypes.get( ftype );

			if ( ft == null )
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6719;
				ts.m_resDefMsg =
					"Column %1 not found in index %2.";
				ts.m_resIns1 = (String)cols.elementAt( i );
				ts.m_resIns2 = ss.m_IndexId;
				ts.m_state = 8;
				return false;
			}

			if ( ft.m_Required == 1 )
			{
				String tmp = (String)vals.elementAt( i );
				if ( tmp == null || tmp.length() < 1 )
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6720;
					ts.m_resDefMsg =
						"Error inserting new record into index %1 (%2).";
					ts.m_resIns1 = ss.m_IndexId;
					ts.m_resIns2 = "'" + (String)cols.elementAt( i ) +
						"' has to be set apparently.";
					ts.m_state = 8;
					return false;
				}
			}

			// A null value skips the modules even for a column with a list; a required column
			// never reaches this point with null, as the check above returns first.
			if ( ft.m_IndexValidationModule.length() > 0 && vals.elementAt( i ) != null )
			{
				if ( err == null )
				{
					err = new StringBuffer();
					val = new StringBuffer();
				}

				StringTokenizer st = new StringTokenizer(
					ft.m_IndexValidationModule, ";" );
				while( st.hasMoreTokens() )
				{
					String cls = st.nextToken();
					cls = cls.trim();
					asysExtFieldIndex ext =
						(asysExtFieldIndex)m_indexV.get( cls );

					if ( ext == null )
					{
						try
						{
							Class modClass = Class.forName( cls );
							Object [] args = new Object[ 0 ];
							Constructor [] cons =
								modClass.getConstructors();
							ext = ( asysExtFieldIndex )
								cons[ 0 ].newInstance( args );

							m_indexV.put( cls, ext );
						}
						catch ( Exception e )
						{
							ts.m_resRcode = 3;
							ts.m_resReason = 6774;
							ts.m_resDefMsg =
								"Error creating index field index "
								+ "validation extension "
								+ "module %1 (%2).";
							ts.m_resIns1 = cls;
							ts.m_resIns2 = e.getMessage();
							ts.m_state = 8;
							return false;
						}
					}

					val.setLength( 0 );
					val.append( (String)vals.elementAt( i ) );

					boolean ret = ext.validate(
						ss.m_IndexId,
						ss.m_UserTable,
						(String)cols.elementAt( i ),
						ft.m_FieldTypeId,
						ft.m_SqlType,
						ft.m_EntryLength,
						ft.m_EntryMask,
						ft.m_CanSearch,
						ft.m_Required,
						val, err );

					if ( ret == false )
					{
						ts.m_resRcode = 3;
						ts.m_resReason = 6773;
						ts.m_resDefMsg =
							"Validation failed - %1.";
						ts.m_resIns1 = err.toString();
						ts.m_state = 8;
						return false;
					}

					// Replaces entry i in place, keeping vals aligned with cols; the next module
					// of the list reads this value, and after a true result the caller's vector
					// holds the modules' output.
					vals.removeElementAt( i );
					vals.insertElementAt( val.toString(), i );
				}
			}
		}

		return true;
	}

	/**
	 * Runs the index's own search modules once over the whole request, passing each one the
	 * columns, column operators, values and operators of flds as four parallel vectors in field
	 * order, plus the snapshot's column list. With no module string the search is accepted without
	 * looking at flds.
	 */
	public boolean isSearchOk( asysTransState ts,
			asysParmList flds,
			indexSnapshot ss )
	{
		if ( ss.m_SearchValidationModule.length() > 0 )
		{
			Vector cols = new Vector();
			Vector colOpers = new Vector();
			Vector vals = new Vector();
			Vector opers = new Vector();

			for ( int i = 0; i < flds.count(); i++ )
			{
				asysParmField fld = ( asysParmField )flds.get( i );
				cols.addElement( fld.m_col );
				colOpers.addElement( fld.m_colOper );
				vals.addElement( fld.m_value );
				opers.addElement( fld.m_oper );
			}

			// One err buffer is shared by all modules of this call, and a failing module's message
			// is read from it.
			StringBuffer err = new StringBuffer();

			StringTokenizer st = new StringTokenizer(
				ss.m_SearchValidationModule, ";" );
			while( st.hasMoreTokens() )
			{
				String cls = st.nextToken();
				cls = cls.trim();
				asysExtIndexSearch ext = (asysExtIndexSearch)
					m_allSearchV.get( cls );

				if ( ext == null )
				{
					try
					{
						Class modClass = Class.forName( cls );
						Object [] args = new Object[ 0 ];
						Constructor [] cons =
							modClass.getConstructors();
						ext = ( asysExtIndexSearch )
							cons[ 0 ].newInstance( args );

						m_allSearchV.put( cls, ext );
					}
					catch ( Exception e )
					{
						ts.m_resRcode = 3;
						ts.m_resReason = 6776;
						ts.m_resDefMsg =
							"Error creating index search validation extension "
							+ "module %1 (%2).";
						ts.m_resIns1 = cls;
						ts.m_resIns2 = e.getMessage();
						ts.m_state = 8;
						return false;
					}
				}

				boolean ret = ext.validate(
					ss.m_IndexId,
					ss.m_UserTable,
					cols, colOpers,
					vals, opers,
					ss.m_fieldCols,
					err );

				if ( ret == false )
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6773;
					ts.m_resDefMsg =
						"Validation failed - %1.";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;

					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Runs the index's own record modules over the supplied columns and values, calling
	 * validateNew for an insert and validateUpdate when update is true; the same vectors go to
	 * each module in turn, so a change one module makes to them is seen by the next.
	 */
	public boolean isIndexOk( asysTransState ts,
		Vector cols, Vector vals,
		indexSnapshot ss, boolean update )
	{
		if ( ss.m_IndexValidationModule.length() > 0 )
		{
			StringBuffer err = new StringBuffer();

			StringTokenizer st = new StringTokenizer(
				ss.m_IndexValidationModule, ";" );
			while( st.hasMoreTokens() )
			{
				String cls = st.nextToken();
				cls = cls.trim();
				asysExtIndexIndex ext =
					(asysExtIndexIndex)m_allIndexV.get( cls );

				if ( ext == null )
				{
					try
					{
						Class modClass = Class.forName( cls );
						Object [] args = new Object[ 0 ];
						Constructor [] cons =
							modClass.getConstructors();
						ext = ( asysExtIndexIndex )
							cons[ 0 ].newInstance( args );

						m_allIndexV.put( cls, ext );
					}
					catch ( Exception e )
					{
						ts.m_resRcode = 3;
						ts.m_resReason = 6775;
						ts.m_resDefMsg =
							"Error creating index record validation extension "
							+ "module %1 (%2).";
						ts.m_resIns1 = cls;
						ts.m_resIns2 = e.getMessage();
						ts.m_state = 8;
						return false;
					}
				}

				boolean ret = false;

				if ( !update )
				{
					ret = ext.validateNew(
						ss.m_IndexId,
						ss.m_UserTable, cols, vals,
						ss.m_fieldCols, err );
				}
				else
				{
					ret = ext.validateUpdate(
						ss.m_IndexId,
						ss.m_UserTable, cols, vals,
						ss.m_fieldCols, err );
				}

				if ( ret == false )
				{
					ts.m_resRcode = 3;
					ts.m_resReason = 6773;
					ts.m_resDefMsg =
						"Validation failed - %1.";
					ts.m_resIns1 = err.toString();
					ts.m_state = 8;
					return false;
				}
			}
		}

		return true;
	}
}
