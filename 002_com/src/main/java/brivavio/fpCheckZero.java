/*
 * Rejects a file being stored when it holds a run of zero bytes longer than a limit. The limit
 * comes from parm and defaults to 10. Any read failure or parse failure also rejects the file,
 * with the reason appended to errText.
 */
package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtArchivePut;

import java.io.File;
import java.io.FileInputStream;

public class fpCheckZero extends asysExtArchivePut
{
    public boolean putFilter(String file, String parm,
                             StringBuffer errText, Object data)
    {
        boolean result = true;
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
                    // Only consecutive zero bytes are counted, because any non-zero byte resets
                    // the run. With max 10, a run of 11 zeros fails, while two runs of 10 pass.
                    num_nulls++;
                }
                else
                {
                    num_nulls = 0;
                }

                // max exceeded?
                if (num_nulls > max)
                {
                    errText.append("Maximum nulls (" + parm + ") found in file " + file);
                    result = false;
                    break;
                }
            }

            input_stream.close();
        }
        catch (Exception ex)
        {
            // A non-numeric parm also ends here, since parseInt throws inside the try.
            errText.append("File I/O error (" + ex.getMessage() + ") reading file" + file);
            result = false;
        }

        return result;
    }
}
