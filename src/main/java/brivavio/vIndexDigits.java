package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtFieldIndex;

/**
* Fails validation if any characters are not digits 0-9.
* The code has been derived from {@link com.melrelix.agents.data.asys.ext.asysExtFieldIndex}.
* The method {@link com.melrelix.agents.data.asys.ext.asysExtFieldIndex#validate validate} is then overridden.
*/
public class vIndexDigits extends asysExtFieldIndex
{
		/** Validate the value as a set of digit characters.
		@param idx_id The id of the field index to be validated.
		@param table The table or virtual folder where a bag is being added to.
		@param col The index field being added to.
		@param typ Field type id.
		@param type SQL type of the field.
		@param len Entry length of the field.
		@param opts Mask of the field.
		@param frm Search flag of the field.
		@param req Required flag of the field.
		@param bufstr Value to validate.
		@param errmsg Error message for Data Entry screen
		@return A boolean value, true representing valid and false representing not valid
	*/
	@Override
	public boolean validate( String idx_id, String table, String col,
													 String typ, int type, int len,  String opts, int frm,
													 int req, StringBuffer bufstr, StringBuffer errmsg )
	{
		// Check for all digits
		char buf[] = bufstr.toString().toCharArray();
		// An empty value has no characters to check and passes as all digits.
		for (int i = 0; i < buf.length; ++i)
		{
			// Only ASCII 0-9 are accepted. Signs, decimal points, spaces and non-ASCII digits all
			// fail.
			if (buf[i] < '0' || buf[i] > '9')
			{
					// The check stops at the first bad character, so the message is added only
					// once.
					errmsg.append("Must be all digits in " + idx_id + "(" + col + ")");
					return false;
			}
		}
		return true;
	}
}
