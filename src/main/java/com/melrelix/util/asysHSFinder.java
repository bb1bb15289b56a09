/*
 * Builds a hardware signature string and then substitutes its characters from a fixed table. One
 * find overload resolves an IP address, or the local host, to its network interface and
 * hex-formats that interface's hardware address. The other overload reads the os.name property and
 * hands off to one platform helper; each helper runs an external command, reads its output, picks
 * one token and passes it through removeDashColon. Both overloads upper-case the result, map each
 * character, and report problems by appending text to the caller's StringBuffer. main runs the
 * OS-based overload and writes a non-empty result to xvarmsig.out.
 */
package com.melrelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.StringTokenizer;

/**
 * This class is to find the Ethernet network adapter's MAC address or equivalent.
 */
public class asysHSFinder
{
    final static int UNKNOWN_OS = 0;
    final static int WINDOWS_IPCONFIG = 1;
    final static int WINDOWS_WINIPCFG = 2;
    final static int IBM_AIX = 3;
    final static int SUNOS = 4;
    final static int HP_UX = 5;
    final static int LINUX = 6;
    final static int TRU64_UNIX = 7;

    /**
     * Used as the tokenizer delimiter set for command output; StringTokenizer treats each
     * character as a separate delimiter, so a "\r\n" separator splits on either character, and
     * empty lines produce no tokens.
     */
    private static final String DELIMITER = System.getProperty("line.separator");

    /**
     * Returns the signature of the interface bound to ipaddr, where a null or empty ipaddr means
     * the local host. It returns "" and adds a message to sbErr when no interface owns the
     * address. It returns null when an exception is thrown; then only a stack trace is printed and
     * sbErr is left unchanged.
     */
    public String find(String ipaddr, StringBuffer sbErr)
    {
        /* Get the Inet address. */
        String szHardwareSig = null;

        try
        {
            InetAddress ip;
            if (ipaddr != null && !ipaddr.equals(""))
                ip = InetAddress.getByName( ipaddr );
            else
                ip = InetAddress.getLocalHost();
             System.out.println("Current IP address : " + ip.getHostAddress());

            // getByInetAddress gives null when no local interface carries this address, which the
            // next check turns into the "" result.
            NetworkInterface network = NetworkInterface.getByInetAddress( ip );
            if ( network == null )
            {
                sbErr.append( "Unable to find MacAddress ." );
                return "";
            }
            byte[] mac = network.getHardwareAddress();
            System.out.print("Current MAC address : ");

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Each byte becomes two upper-case hex digits, and negative bytes are formatted as
                // unsigned, so -1 prints as FF; a six-byte address gives a 12-character string
                // such as 001A2B3C4D5E.
                sb.append(String.format("%02X%s", mac[i], ""));
            }
            szHardwareSig = sb.toString();
            System.out.println(szHardwareSig);//prints the mac address in Hex digits
            System.out.println( network.getDisplayName() );//prints the name of device
            if (szHardwareSig != null)
            {
                szHardwareSig = szHardwareSig.toUpperCase();
                // A character found at index j of szMaskOrg is replaced by the character at index
                // j of szMaskNew. Both strings hold 36 distinct characters, so each input
                // character matches at most once. Any character outside szMaskOrg is dropped, so
                // the result is never longer than the input.
                String szMaskNew = "YBAC3EF4GUZHJ8KXM7NP6R9STD25VQILW10O";
                String szMaskOrg = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                int nMask = 36;
                int nLen = szHardwareSig.length();
                String szHardware = "";
                for (int i = 0; i < nLen; i++)
                {
                    char cValue = szHardwareSig.charAt(i);
                    for (int j = 0; j < nMask; j++)
                    {
                        if (cValue == szMaskOrg.charAt(j))
                        {
                            szHardware = szHardware + String.valueOf(szMaskNew.charAt(j));
                        }
                    }
                }
                szHardwareSig = szHardware;
            }
            else
            {
                sbErr.append("Unable to find operating system name");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return szHardwareSig;
    }
        
    /**
     * Chooses a helper by prefix-matching the upper-cased, trimmed os.name. It returns null with
     * "Unknown operating system name" in sbErr for an unrecognised name. It also returns null when
     * the chosen helper fails, with that helper's exception message in sbErr.
     */
    public String find(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        // Get the operating system name.
        String szOSName = System.getProperty("os.name").toUpperCase().trim();
        if (szOSName != null)
        {
            if (szOSName.startsWith("WINDOWS"))
            {
                // Drops the seven characters of "WINDOWS" so the version can be tested: "Windows
                // 98" leaves "98" and goes to winipcfg, while "Windows 10" leaves "10" and goes to
                // windows2008.
                szOSName = szOSName.substring(7).trim();
                System.out.println("[INFO] WINDOWS " + szOSName);
                if (szOSName.startsWith("95") || szOSName.startsWith("98") || szOSName.startsWith("ME"))
                {
                    szHardwareSig = windowsWinipcfg(sbErr);
                }
                else
                {
                    szHardwareSig = windows2008(sbErr);
                }
            }
            else if (szOSName.startsWith("AIX"))
            {
                szHardwareSig = ibmAix(sbErr);
            }
            else if (szOSName.startsWith("SUN"))
            {
                // A prefix match, so an os.name of "SunOS" is handled here.
                szHardwareSig = sunOS(sbErr);
            }
            else if (szOSName.startsWith("HP-UX"))
            {
                szHardwareSig = hpUX(sbErr);
            }
            else if (szOSName.startsWith("LINUX"))
            {
                szHardwareSig = linux(sbErr);
            }
            else if (szOSName.startsWith("OSF"))
            {
                // Matches names that begin with OSF, such as "OSF1".
                szHardwareSig = tru64Unix(sbErr);
            }
            else
            {
                sbErr.append("Unknown operating system name");
            }
            
            if (szHardwareSig != null)
            {
                // Upper-casing must come before the substitution, because szMaskOrg holds only
                // upper-case letters; lower-case hex from ifconfig or hostid would otherwise be
                // dropped by the loop below, which maps characters the same way as in find(String,
                // StringBuffer).
                szHardwareSig = szHardwareSig.toUpperCase();
                String szMaskNew = "YBAC3EF4GUZHJ8KXM7NP6R9STD25VQILW10O";
                String szMaskOrg = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                int nMask = 36;
                int nLen = szHardwareSig.length();
                String szHardware = "";
                for (int i = 0; i < nLen; i++)
                {
                    char cValue = szHardwareSig.charAt(i);
                    for (int j = 0; j < nMask; j++)
                    {
                        if (cValue == szMaskOrg.charAt(j))
                        {
                            szHardware = szHardware + String.valueOf(szMaskNew.charAt(j));
                        }
                    }
                }
                szHardwareSig = szHardware;
            }
        }
        else
        {
            sbErr.append("Unable to find operating system name");
        }

        return szHardwareSig;
    }

    /**
     * Runs winipcfg in batch mode so that its report is written to xvarm.out in the working
     * directory. It then reads at most the first 1024 bytes of that file and takes the value from
     * the first line that starts with "Physical Address". The file is deleted afterwards and a
     * failed delete is ignored; any other exception puts its message in sbErr and leaves the
     * result null.
     */
    private String windowsWinipcfg(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        String szOutputFile = "xvarm.out";
        String szCmd = "winipcfg /all /Batch " + szOutputFile;
        String szKeyword = "Physical Address";
        String szFirstDelimiter = "\r\n";
        String szSecondDelimiter = ":";
        try
        {
            Process p = Runtime.getRuntime().exec(szCmd);
            p.destroy();
            p = null;

            FileInputStream fis = new FileInputStream(szOutputFile);
            byte[] b = new byte[1024];
            fis.read(b, 0, 1024);
            fis.close();
            fis = null;
            // The part of the buffer that read did not fill stays as zero bytes, and trim removes
            // them because it strips every character at or below the space character.
            String szData = (new String(b)).trim();
            b = null;

            StringTokenizer st = new StringTokenizer(szData, szFirstDelimiter);
            while (st.hasMoreTokens())
            {
                String szSig = st.nextToken().trim();
                if ((szSig != null) && (szSig.length() > 0))
                {
                    if (szSig.startsWith(szKeyword) != true)
                        continue;

                    // Splits on ':' and keeps the second token, so "Physical Address. . . :
                    // 00-A0-C9-14-C8-29" yields "00-A0-C9-14-C8-29" and then "00A0C914C829". A
                    // matching line with no colon makes nextToken throw NoSuchElementException,
                    // which is caught by the outer handler.
                    StringTokenizer st1 = new StringTokenizer(szSig, szSecondDelimiter);
                    szSig = st1.nextToken();
                    szSig = st1.nextToken().trim();
                    szHardwareSig = removeDashColon(szSig);

                    break;
                }
            }

            try
            {
                File f = new File(szOutputFile);
                f.delete();
                f = null;
                f = null;
            }
            catch (Exception e)
            {

            }
        }
        catch (Exception e)
        {
            sbErr.append(e.getMessage());
        }

        return szHardwareSig;
    }

    /**
     * Uses the first line of the hostname command's output, taken from a single read of at most 64
     * bytes, so "build-host.01" becomes "buildhost01".
     */
    private String windows2008(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        String szCmd = "hostname";
        String szFirstDelimiter = DELIMITER;
        try
        {
            Process p = Runtime.getRuntime().exec(szCmd);
            InputStream is = p.getInputStream();
            byte[] b = new byte[64];
            is.read(b, 0, 64);
            is.close();
            p.destroy();
            p = null;

            String szData = (new String(b)).trim();
            b = null;

            if ((szData != null) && (szData.length() > 0))
            {
                StringTokenizer st = new StringTokenizer(szData, szFirstDelimiter);
                if (st.hasMoreTokens())
                {
                    String szSig = st.nextToken().trim();
                    szHardwareSig = removeDashColon(szSig);
                }
            }
        }
        catch (Exception e)
        {
            sbErr.append(e.getMessage());
        }

        return szHardwareSig;
    }

    /**
     * Takes the first line of "uname -m" and removes two characters from each end before stripping
     * punctuation, so "00C8D9E14C00" gives "C8D9E14C". A line shorter than four characters makes
     * substring throw, and the exception's message goes to sbErr.
     */
    private String ibmAix(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        String szCmd = "uname -m";
        String szFirstDelimiter = DELIMITER;
        try
        {
            Process p = Runtime.getRuntime().exec(szCmd);
            InputStream is = p.getInputStream();
            byte[] b = new byte[64];
            is.read(b, 0, 64);
            is.close();
            p.destroy();
            p = null;

            String szData = (new String(b)).trim();
            b = null;

            if ((szData != null) && (szData.length() > 0))
            {
                StringTokenizer st = new StringTokenizer(szData, szFirstDelimiter);
                if (st.hasMoreTokens())
                {
                    String szSig = st.nextToken().trim();
                    szSig = szSig.substring(2, szSig.length() - 2);
                    szHardwareSig = removeDashColon(szSig);
                }
            }
        }
        catch (Exception e)
        {
            sbErr.append(e.getMessage());
        }

        return szHardwareSig;
    }

    /**
     * Uses the first line of hostid output, taken from a single read of at most 64 bytes and
     * reduced to letters and digits.
     */
    private String sunOS(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        String szCmd = "hostid";
        String szFirstDelimiter = DELIMITER;
        try
        {
            Process p = Runtime.getRuntime().exec(szCmd);
            InputStream is = p.getInputStream();
            byte[] b = new byte[64];
            is.read(b, 0, 64);
            is.close();
            p.destroy();
            p = null;

            String szData = (new String(b)).trim();
            b = null;

            if ((szData != null) && (szData.length() > 0))
            {
                StringTokenizer st = new StringTokenizer(szData, szFirstDelimiter);
                if (st.hasMoreTokens())
                {
                    String szSig = st.nextToken().trim();
                    szHardwareSig = removeDashColon(szSig);
                }
            }
        }
        catch (Exception e)
        {
            sbErr.append(e.getMessage());
        }

        return szHardwareSig;
    }

    /**
     * Works like sunOS but reads the first line of "uname -i".
     */
    private String hpUX(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        String szCmd = "uname -i";
        String szFirstDelimiter = DELIMITER;
        try
        {
            Process p = Runtime.getRuntime().exec(szCmd);
            InputStream is = p.getInputStream();
            byte[] b = new byte[64];
            is.read(b, 0, 64);
            is.close();
            p.destroy();
            p = null;

            String szData = (new String(b)).trim();
            b = null;

            if ((szData != null) && (szData.length() > 0))
            {
                StringTokenizer st = new StringTokenizer(szData, szFirstDelimiter);
                if (st.hasMoreTokens())
                {
                    String szSig = st.nextToken().trim();
                    szHardwareSig = removeDashColon(szSig);
                }
            }
        }
        catch (Exception e)
        {
            sbErr.append(e.getMessage());
        }

        return szHardwareSig;
    }

    /**
     * Scans at most 4096 bytes of ifconfig output, taken in one read, for the first line
     * containing the keyword. The keyword is "HWaddr" if it appears anywhere in that text, and
     * "ether" otherwise; indexOf is case-sensitive.
     */
    private String linux(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        String szCmd = "ifconfig";
        String szKeyword = "HWaddr";
        String szFirstDelimiter = DELIMITER;
        try
        {
            Process p = Runtime.getRuntime().exec(szCmd);
            InputStream is = p.getInputStream();

            byte[] b = new byte[4096];
            is.read(b, 0, 4096);
            is.close();
            p.destroy();
            p = null;

            String szData = (new String(b)).trim();
            b = null;

            // Fall back to the "ether" keyword when "HWaddr" is not in the output.
            int nIdx = szData.indexOf(szKeyword);
            if (nIdx < 0)
            {
                szKeyword = "ether";
            }

            StringTokenizer st = new StringTokenizer(szData, szFirstDelimiter);
            while (st.hasMoreTokens())
            {
                String szSig = st.nextToken().trim();
                if ((szSig != null) && (szSig.length() > 0))
                {
                    // Find the Ethernet card address.
                    nIdx = szSig.indexOf(szKeyword);
                    if (nIdx < 0)
                        continue;

                    // Keeps the rest of the line after the keyword, so "HWaddr 00:1A:2B:3C:4D:5E"
                    // gives "001A2B3C4D5E"; any further fields on that line also stay in the
                    // result as letters and digits.
                    szSig = szSig.substring(nIdx + szKeyword.length());
                    szSig = szSig.trim();
                    szHardwareSig = removeDashColon(szSig);

                    break;
                }
            }
        }
        catch (Exception e)
        {
            sbErr.append(e.getMessage());
        }

        return szHardwareSig;
    }

    /**
     * Reads hostid like sunOS but drops the first two characters, so "0x1a2b3c4d" becomes
     * "1a2b3c4d". A one-character first line makes substring throw, and that is reported through
     * sbErr.
     */
    private String tru64Unix(StringBuffer sbErr)
    {
        String szHardwareSig = null;

        String szCmd = "hostid";
        String szFirstDelimiter = DELIMITER;
        try
        {
            Process p = Runtime.getRuntime().exec(szCmd);
            InputStream is = p.getInputStream();
            byte[] b = new byte[64];
            is.read(b, 0, 64);
            is.close();
            p.destroy();
            p = null;

            String szData = (new String(b)).trim();
            b = null;

            if ((szData != null) && (szData.length() > 0))
            {
                StringTokenizer st = new StringTokenizer(szData, szFirstDelimiter);
                if (st.hasMoreTokens())
                {
                    String szSig = st.nextToken().trim();
                    szSig = szSig.substring(2);
                    szHardwareSig = removeDashColon(szSig);
                }
            }
        }
        catch (Exception e)
        {
            sbErr.append(e.getMessage());
        }

        return szHardwareSig;
    }

    /**
     * Keeps, in order, only the characters for which Character.isDigit or Character.isLetter is
     * true, so dashes, colons, dots and spaces disappear. Input with no such characters yields "".
     */
    private String removeDashColon(String szData)
    {
        String szResult = "";
        Character charW = new Character('W');

        for (int i = 0; i < szData.length(); i++)
        {
            if (Character.isDigit(szData.charAt(i)) || Character.isLetter(szData.charAt(i)))
            {
                szResult = szResult + String.valueOf(szData.charAt(i));
            }
        }

        return szResult;
    }

    /**
     * A null or empty signature prints the collected error text. Otherwise the signature is
     * printed and written, followed by the line separator, to xvarmsig.out in the working
     * directory. The exit status is 0 in both cases.
     */
    public static void main(String s[])
    {
        asysHSFinder sf = new asysHSFinder();
        StringBuffer sb = new StringBuffer();

        String ethernetSig = sf.find(sb);
        if ((ethernetSig == null) || (ethernetSig.length() == 0))
        {
            System.out.println(sb.toString());
        }
        else
        {
            System.out.println("EIMS Hardware Signature: " + ethernetSig);

            try
            {
                FileOutputStream fos = new FileOutputStream("xvarmsig.out");
                fos.write(ethernetSig.getBytes());
                fos.write(DELIMITER.getBytes());
                fos.close();
            } catch (Exception e)
            {
                System.out.println(e.getMessage());
            }
        }
        sb = null;

        System.exit(0);
    }
}
