/*
 * Rejects a search value containing a percent sign, appending the table and field to errText.
 * Other values pass, including empty ones.
 */
package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtFieldSearch;

/**
 * Search field validation extension.
 *
 * Demo of a search field validation extension, no '%'
 *
 */
public class vNoWildcard extends asysExtFieldSearch
{
    /**
     * no '%'
     */
    public boolean validate(String table, String index, String field, String label, int iHalignment, int iValignment, String iDefault, int iLen, int iSize, StringBuffer strValue, StringBuffer errText)
    {
        boolean result = true;

        // indexOf finds a '%' at any position, so both "ab%" and "%" fail.
        if (strValue.toString().indexOf("%") >= 0)
        {
            errText.append("No wildcards allowed on "
                            + table
                            + "("
                            + field
                            + ")");
            result = false;
        }

        return result;
    }
}
