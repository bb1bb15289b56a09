package unnamed;

import com.melrelix.agents.data.asys.ext.asysExtArchiveGet;

import java.io.File;
import java.io.FileInputStream;

/**
 * This host filter scans each archived file as it is retrieved for
 * runs of contiguous nulls of more than a certain size.
 *
 */
public class NullRunRetrieveFilter
	extends asysExtArchiveGet {


// class members


// class constructor

	/**
	 * Default constructor. 
	 */
	public NullRunRetrieveFilter() {

		super();

	}  // constructor
	

// method overrides

	/**
	 * This method scans the specified file to see if it has a run
	 * of contiguous nulls greater than a specified size.
	 *
	 * @return outputFilename, or "" when the file is rejected
	 * @param inputFilename
	 * @param maxNulls
	 * @param errorBuffer
	 */
	public String retrieveFilter(
		String inputFilename,
		String maxNulls,
		StringBuffer	errorBuffer) {

		// An empty limit defaults to 10 nulls; a non-numeric limit fails as an I/O error.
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
				// The check is strict, so a run of exactly maxN nulls passes and maxN plus 1
				// rejects.
				if (nNulls>maxN) {
					errorBuffer.append ("Maximum nulls ("+
						maxNulls+") found in file "
							+inputFilename);
					// An empty name tells the caller the file was rejected.
					inputFilename = "";
					break;
				}
			}
			fis.close();

		} catch(Exception e) {

			errorBuffer.append ("File I/O error ("+
				e.getMessage()+") reading file"+
					inputFilename);
			// A read or parse failure also rejects the file.
			inputFilename = "";

		}
		
		return inputFilename;
	
	}  // retrieveFilter


}  // NullRunRetrieveFilter
