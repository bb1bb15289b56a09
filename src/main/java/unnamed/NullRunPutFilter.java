package unnamed;

import com.melrelix.agents.data.asys.ext.asysExtArchivePut;

import java.io.File;
import java.io.FileInputStream;

/**
 * This host filter scans each archive file as it is submitted for
 * runs of contiguous nulls of more than a certain size.
 *
 */
public class NullRunPutFilter
	extends asysExtArchivePut {


// class members


// class constructor

	/**
	 * Default constructor. 
	 */
	public NullRunPutFilter() {

		super();

	}  // constructor
	

// method overrides

	/**
	 * This method scans the specified file to see if it has a run
	 * of contiguous nulls greater than a specified size.
	 * @return true or false for allowing the archive put
	 * @param inputFilename
	 * @param maxNulls
	 * @param errorBuffer
	 * @param cc
	 */
	public boolean putFilter(
		String inputFilename,
		String maxNulls,
		StringBuffer	errorBuffer,
		Object			cc) {

		boolean rc = true;

		// An empty limit defaults to 10 nulls; a non-numeric limit fails as an I/O error and
		// blocks the put.
		if (maxNulls.length() == 0) {
			maxNulls = "10";
		}

		try {
			int maxN = Integer.parseInt(maxNulls);
			int nNulls = 0;
			File inputFile =
				new File(inputFilename);

			// open the input stream
			FileInputStream fis =
				new FileInputStream(inputFile);

			// process the file 
			for (
				int b=fis.read(); 
				b!=-1; 
				b=fis.read()
			) {

				if (b==0x00) {
					// Any non-null byte resets the run, so only contiguous nulls count.
					nNulls++;
				} else {
					nNulls = 0;
				}
				// The check is strict, so a run of exactly maxN nulls is allowed and maxN plus 1
				// rejects.
				if (nNulls>maxN) {
					errorBuffer.append ("Maximum nulls ("+
						maxNulls+") found in file "
							+inputFilename);
					rc = false;
					break;
				}
			}
			fis.close();

		} catch(Exception e) {

			errorBuffer.append ("File I/O error ("+
				e.getMessage()+") reading file"+
					inputFilename);
			// A read or parse failure also refuses the put.
			rc = false;

		}
		
		return rc;
	
	}  // putFilter


}  // NullRunPutFilter
