package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtArchiveGet;

import java.io.File;
import java.io.FileInputStream;

/**
* Check a file to insure consecutive zeros are below the limit.
*/
public class frCheckZero extends asysExtArchiveGet
{
		/**
		* The simplest filter to find files with nulls (ie. zeros)	within them. 
		* Counts the number of consecutive null characters in a file and returns 
		* an empty string if the maximum parameter is exceeded (Default limit is 10).
		@param strFile the local file that was retrieved
		@param parm maximum allowed consecutive null chars
		@param bufstr StringBuffer to hold error messages
		@return the file name, or an empty string on failure
		*/
	@Override
	public String retrieveFilter( String strFile, String parm, StringBuffer bufstr )
	{
		// Check error count parameter
		if (parm.length() == 0) parm = "10";
		// A non-numeric parameter lands in the catch below and empties the result. A null
		// parameter throws above this try.
		try {
			// Change parameter to an integer
			int iMax = Integer.parseInt(parm);
			int iCount = 0;	// null count
			// Now look at the file
			File file = new File(strFile);
			FileInputStream fin = new FileInputStream(file);
			int x = fin.read();
			while (x != -1)
			{
				if (x == 0)
					++iCount;
				else
					iCount = 0;
				// Strictly greater than: with the limit 10, a run of 11 zeros fails and a run of
				// 10 passes.
				if (iCount > iMax)
				{
					bufstr.append("Maximum nulls (" + parm + ") found in file " + strFile);
					// An empty return marks the retrieval as failed to the caller.
					strFile = "";
					break;
				}
				x = fin.read();
			}
			fin.close();
		}
		catch(Exception e)
		{
			bufstr.append("File I/O error (" + e.getMessage() + ") reading file" + strFile);
			// The message is built before strFile is cleared, so it still names the file.
			strFile = "";
		}		
		return strFile;
	}
}
