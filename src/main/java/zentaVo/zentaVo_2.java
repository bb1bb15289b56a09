package zentaVo;

import com.melrelix.util.asysHSFinder;

import java.io.FileOutputStream;

/**
* About zentaVo
* zentaVo uses a com.melrelix.util.asysHSFinder object to acquire a unique hardware signature.
* This utility will output the signature to a file named xvarmsig.out.
* Run the zentaVo with the IP address to use:
*
* java -cp.;xvarm.jar zentaVo.zentaVo_2 192.168.0.1
*
*/
public class zentaVo_2
{
	/**
	* Find the hardware signature.
	* @param IPAddress The specific IP address to find
	*/
	public void go(String IPAddress)
	{
		// The buffer is filled by find only when no signature comes back; its text is printed as
		// the failure message.
		StringBuffer errstr = new StringBuffer();
		asysHSFinder hsfind = new asysHSFinder();
		String szSig = hsfind.find(IPAddress, errstr);
		// Both null and an empty string count as failure, so nothing is written to the file in
		// either case.
		if (szSig == null || szSig.length() == 0)
		{
			System.out.println(errstr.toString());
		} else {
			System.out.println("Xvarm Hardware Signature: " + szSig);
			// Write the signature to a file
			try {
					// Relative path, so the file lands in the working directory and any earlier
					// signature file there is overwritten.
					FileOutputStream fout = new FileOutputStream("xvarmsig.out");
					fout.write(szSig.getBytes());
					// Each signature is followed by a CR LF line ending, whatever the platform.
					fout.write("\r\n".getBytes());
					fout.close();
			}
			catch(Exception e)
			{
				// A write failure prints only the exception message, and the method still returns
				// normally.
				System.out.println(e.getMessage());
			}
		}
		errstr = null;	
	}
	/**
	* Find the hardware signature without a specific IP address.
	*/
	public void go()
	{
		StringBuffer errstr = new StringBuffer();
		asysHSFinder hsfind = new asysHSFinder();
		// Same flow as go(String), except the finder picks the address itself.
		String szSig = hsfind.find(errstr);
		if (szSig == null || szSig.length() == 0)
		{
			System.out.println(errstr.toString());
		} else {
			System.out.println("Xvarm Hardware Signature: " + szSig);
			// Write the signature to a file
			try {
					FileOutputStream fout = new FileOutputStream("xvarmsig.out");
					fout.write(szSig.getBytes());
					fout.write("\r\n".getBytes());
					fout.close();
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
			}
		}
		errstr = null;
	}

	// Requires an IP address argument; prints usage otherwise
	public static void main(String args[])
	{
		// With no argument the usage text is printed and the exit status is still 0, the same as
		// on success.
		if (args.length < 1)
		{
			System.out.println(" ==== Input parameter IP ==== ");
			System.out.println("ex) zentaVo 192.168.0.1 ");
			System.exit(0);
		} else {
			zentaVo_2 app = new zentaVo_2();
			app.go(args[0]);
			System.exit(0);
		}
	}
}
