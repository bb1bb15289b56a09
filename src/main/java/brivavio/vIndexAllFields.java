package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtIndexIndex;

import java.util.Vector;

/**
* Fails validation if all index fields are not set.
* This example extends {@link com.melrelix.agents.data.asys.ext.asysExtIndexIndex} and overrides {@link com.melrelix.agents.data.asys.ext.asysExtIndexIndex#validateNew validateNew}.
*/
public class vIndexAllFields extends asysExtIndexIndex
{
		/** Make sure all index fields are set.
		@param idx_id The id of the index bag to be validated.
		@param table The table or virtual folder where a bag is being added to.
		@param cols The index columns that are set.
		@param vals The values that are found for the columns.
		@param strList All columns of the index.
		@param errmsg Error message for Data Entry screen
   	@return A boolean value, true representing valid and false representing not valid
	*/
	@Override
	public boolean validateNew( String idx_id, String table, Vector cols,
															Vector vals, Vector strList, StringBuffer errmsg )
	{
		// Verify that all of the columns have a value associated with them.
		if (cols.size() == strList.size())
			return true;	// If not, return a false and handle the error message:
		// The message is appended, so text already in errmsg stays ahead of it.
		errmsg.append("All fields must be set in " + idx_id);
		return false;
	}
}
