/*
 * Accepts a new index only when workingfields holds as many entries as schemafields. Otherwise it
 * names the table in errText and returns false.
 */
package brivavio;

import com.melrelix.agents.data.asys.ext.asysExtIndexIndex;

import java.util.Vector;

public class vIndexAllFields extends asysExtIndexIndex
{
    public boolean validateNew(String table, String index, Vector schemafields, Vector catalogfields, Vector workingfields, StringBuffer errText)
    {
        if (schemafields.size() != workingfields.size())
        {
            errText.append("All fields must be set in " + table);
            return false;
        }
        return true;
    }
}
