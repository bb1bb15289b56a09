package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtArchivePut;

import java.io.File;
import java.io.FileInputStream;

/**
* Check a file to insure consecutive zeros are below the limit.
*/
public class fpCheckZero extends asysExtArchivePut
{
		/**
		* The simplest filter to find files with nulls (ie. zeros)	within them. 
		* Counts the number of consecutive null characters in a file and returns 
		* false if the maximum parameter is exceeded (Default limit is 10).
		@param strFile the local file for the new file to be put
		@param parm parameter passed to put filter (ex. maximum allowed consecutive null chars)
		@param bufstr StringBuffer to hold error messages
		@param pool resource pool
		*/
	@Override
	public boolean putFilter( String strFile, String parm, StringBuffer bufstr, Object pool )
	{
		// Check error count parameter
		boolean bValid = true;
		// An empty parameter falls back to the default limit of 10, while a null parameter throws
		// before the try.
		if (parm.length() == 0) parm = "10";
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
				// The count resets on any nonzero byte, so only an unbroken run of zeros is
				// measured.
				if (x == 0)
					++iCount;
				else
					iCount = 0;
				// The limit itself is allowed: with iMax 10, ten zeros pass and the eleventh
				// fails.
				if (iCount > iMax)
				{
					bufstr.append("Maximum nulls (" + parm + ") found in file " + strFile);
					bValid = false;
					// The scan stops at the first run over the limit and reports it only once.
					break;
				}
				x = fin.read();
			}
			fin.close();
		}
		catch(Exception e)
		{
			// Any exception, including a missing file, rejects the put.
			bufstr.append("File I/O error (" + e.getMessage() + ") reading file" + strFile);
			bValid = false;
		}		
		return bValid;
	}
}
