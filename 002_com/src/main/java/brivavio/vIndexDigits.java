package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtFieldIndex;

/**
 * Index field validation extension.
 *
 * Demo of an index field validation extension that is invoked when a new
 * index value is added or existing index values are changed.
 *
 */
public class vIndexDigits extends asysExtFieldIndex
{
    /**
     * digits only
     */
    public boolean validate(String table, String index, String field, String label, int iHalignment, int iValignment, String iDefault, int iLen, int iSize, StringBuffer strValue, StringBuffer errText)
    {
        // An empty value has no characters to fail on, so it passes.
        boolean result = true;
        char[] digits = strValue.toString().toCharArray();

        for (int i = 0; i < digits.length; i++)
        {
            // Only ASCII 0 to 9 pass; signs, spaces, decimal points and non-ASCII digits fail.
            if (!(digits[i] >= '0' && digits[i] <= '9'))
            {
                // Stops at the first bad character, so errText gets one message per call.
                errText.append("Must be all digits in " + table + "(" + field + ")");
                result = false;
                break;
            }
        }

        return result;
    }
}
