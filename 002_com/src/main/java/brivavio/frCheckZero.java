/*
 * Applies the same zero-run check on retrieval. It returns the path unchanged when no run of zero
 * bytes exceeds the limit (default 10). It returns an empty string when a run does or when reading
 * fails, with the reason in errText.
 */
package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtArchiveGet;

import java.io.File;
import java.io.FileInputStream;

public class frCheckZero extends asysExtArchiveGet
{
    public String retrieveFilter(String origfile, String parm, StringBuffer errText)
    {
        String file = origfile;
        int max;

        // use default if no parameter
        if (parm.length() == 0)
        {
            parm = "10";
        }

        try
        {
            // get numeric max nulls
            max = Integer.parseInt(parm);

            int num_nulls = 0;

            // open input file
            File is = new File(file);
            FileInputStream input_stream = new FileInputStream(is);

            int c;
            // reading file stream until done
            while ((c = input_stream.read()) != -1)
            {
                if (c == 0) // not a printable ascii character
                {
                    num_nulls++;
                }
                else
                {
                    num_nulls = 0;
                }

                // max exceeded?
                if (num_nulls > max)
                {
                    // The message is built before file is cleared, so it still names the path.
                    errText.append("Maximum nulls " + "(" + parm + ")" + " found in file " + file);
                    file = "";
                    break;
                }
            }

            input_stream.close();
        }
        catch (Exception ex)
        {
            // A missing file or a non-numeric parm also ends here. The empty string returned is
            // the same failure result as the too-many-nulls path.
            errText.append("File I/O error (" + ex.getMessage() + ") reading file" + file);
            file = "";
        }

        return file;
    }
}
