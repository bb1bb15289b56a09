package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtFieldSearch;

/**
* Returns a Failure to validation if a field search value has a wildcard ("%") in it.
* This filter is derived from {@link com.melrelix.agents.data.asys.ext.asysExtFieldSearch}.
*/
public class vNoWildcard extends asysExtFieldSearch
{
		/** Validate the value.
		@param fld_id The id of the field index to be validated.
		@param table The table or virtual folder where a bag is being added to.
		@param col The index field being searched.
		@param type Field type id.
		@param ftype SQL type of the field.
		@param flen Entry length of the field.
		@param frequired Mask of the field.
		@param halign Search flag of the field.
		@param valign Required flag of the field.
		@param bufstr Value to validate.
		@param errmsg Error message for Data Entry screen
   	@return A boolean value, true representing valid and false representing not valid
	*/
	@Override
	public boolean validate( String fld_id, String table, String col,
													 String type, int ftype, int flen,  String frequired,  int halign,
													 int valign, StringBuffer bufstr, StringBuffer errmsg )
	{
		// Insure that no wildcards are in the value.
		// If they are, alert the user and fail the validation.
		if (bufstr.toString().indexOf("%") > -1)
		{
			// The field id and column are both named so that the user can find the field.
			errmsg.append("No wildcards allowed on " + fld_id + "(" + col + ")");
			return false;
		}
		return true;
	}
}
