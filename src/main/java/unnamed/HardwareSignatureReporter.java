/*
 * Asks asysHSFinder for a hardware signature and prints either the signature or the finder's
 * messages. On success it writes the signature, followed by CRLF, to xvarmsig.out in the working
 * directory. main then exits explicitly.
 */
package unnamed;

import com.melrelix.util.asysHSFinder;

import java.io.FileOutputStream;

/**
Prints the hardware signature and writes it to xvarmsig.out.
*/
public class HardwareSignatureReporter {
	
	public void report() {
		StringBuffer sb = new StringBuffer();
		String sig = new asysHSFinder().find(sb);
		// A null or empty signature is treated as failure, and the buffer filled by find is shown
		// instead.
		if (sig == null || sig.length() == 0) {
			System.out.println(sb.toString());
		} else {
			System.out.println("Xvarm Hardware Signature: " + sig);
			try {
				FileOutputStream fos = new FileOutputStream("xvarmsig.out");
				fos.write(sig.getBytes());
				fos.write("\r\n".getBytes());
				fos.close();
			} catch (Exception x) {
				// A write failure is only printed, and the file may be left open or partial.
				System.out.println(x.getMessage());
			}
		}
		sb = null;
	}
	
	public static void main(String args[]) {
		new HardwareSignatureReporter().report();
		System.exit(0);
	}

}
