package com.melrelix.agents.audit;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.util.asysSimpleParser;

import java.util.Hashtable;
import java.util.Vector;

/**
<P> The asysAuditParser extends the asysSimpleParser and provides the additional functions
    required for audit message selection (ingroup, incmd, inrange, equal and notequal).
    Variable values used in an expression are looked up in the audit parameter list that
    is passed to evalExpr.  The parse and evalExpr methods are used to parse and evaluate
    the select expressions.
*/
public class asysAuditParser extends asysSimpleParser
{
    /**
     * Set on every evalExpr call and read by getVarValue and the in* functions, so those functions
     * are only valid while an evaluation is in progress.
     */
    private asysParmHashtable m_htParms;    // The parms in order to match
    /**
     * Keys are upper-case group names; inGroup upper-cases each parameter before lookup, so keys
     * stored in any other case never match.
     */
    private Hashtable m_htGroup;            // Master command message groups

    /**
    <P> Constructor for the asysAuditParser.
    */
    public asysAuditParser()
    {
        // Valid functions for the audit parser
        m_eFuncs = new String[5];
        // The order of this table carries no meaning; handleFunction dispatches by name,
        // case-insensitively.
        m_eFuncs[0]  = "ingroup";
        m_eFuncs[1]  = "incmd";
        m_eFuncs[2]  = "inrange";
        m_eFuncs[3]  = "equal";
        m_eFuncs[4]  = "notequal";
    }

    /**
    <P> This method sets the message group hashtable that is used for function lookups.
    */
    public void setGroup(Hashtable htGroup)
    {
        m_htGroup = htGroup;
    }

    /**
    <P> This method parses the audit parser select criteria.
    */
    public boolean parse(String szExpr)
    {
        return super.parse(szExpr);
    }


    /**
    <P> This method evaluates an audit parameter list to determine
        if it matches the parser select criteria.

    @param htParms - the parsed parms for comparison
    @param szError - receives any evaluation error text
    @return boolean - true indicates a match, false otherwise
    */
    synchronized public boolean evalExpr(asysParmHashtable htParms, StringBuffer szError)
    {
        // evalExpr is synchronized because this shared field holds the parms for the current
        // evaluation; concurrent callers would otherwise read each other's values.
        m_htParms = htParms;
        boolean blnRet = super.evalExpr(szError);
        return blnRet;
    }

    /**
    <P> This method returns a variable value to evaluate in the parser expression.
        The return value is the value of the variable that will be used in the comparison
        in the select expression.

    @param szVar - the variable name to return the value for
    @return String - the value for the specified variable (blank if not found)
    */
    protected String getVarValue(String szVar)
    {

        // A variable missing from the parms evaluates as an empty string, not as an error.
        String szKey = m_htParms.getValue(szVar);
        if(szKey == null)
            szKey = "";
        return szKey;
    }

    /**
    <P> This method is called when a function token is encountered in a select expression.
        The function is dispatched by name to the method that implements it.

    @param szFunc - the function to be executed
    @param vParms - the parameters of the function
    @return String - the resulting value that will be substituted for the function call
    */
    protected String handleFunction(String szFunc, Vector vParms, StringBuffer szError)
    {

        String szRet = "";

        if(szFunc.equalsIgnoreCase("incmd"))
            szRet = inCmd(vParms, szError);
        else if(szFunc.equalsIgnoreCase("ingroup"))
            szRet = inGroup(vParms, szError);
        else if(szFunc.equalsIgnoreCase("inrange"))
            szRet = inRange(vParms, szError);
        else if(szFunc.equalsIgnoreCase("equal"))
            szRet = equal(vParms, szError);
        else if(szFunc.equalsIgnoreCase("notequal"))
            szRet = notEqual(vParms, szError);
        else
        {
            // The returned value stays "" here, so the caller sees an empty result alongside the
            // error text.
            szError.append("Internal error - unrecognized function " + szFunc);
        }
        return szRet;
    }

    /**
    <P> This method scans the group(s) for the specified sub command.  The sub command
        of the parms (Audit Table Parms) is also considered in determining it the command
        matches the group specification.

    @param vParms - the parms are the names of the groups
    @return String - "1" if command is in a group ("0" if not)
    */
    private String inGroup(Vector vParms, StringBuffer szError)
    {
        int nCmd;

        boolean blnOK = false;                  // Is the command ok?
        String szRet = "0";

        String szSubCmd = m_htParms.getValue("subCmd");
        try
        {
            // A missing or non-numeric subCmd is treated as command 0, so it can match a group
            // whose range or list contains 0.
            nCmd = Integer.parseInt(szSubCmd);
        }
        catch(java.lang.NumberFormatException nfe)
        {
            nCmd = 0;
        }

        for(int i=0; i < vParms.size(); i++)
        {
            String szGroup = (String)vParms.get(i);
            // Group names match case-insensitively because the lookup key is always upper-cased.
            szGroup = szGroup.toUpperCase();

            // Reset per group so a later group that is missing from m_htGroup cannot inherit a
            // match flag.
            blnOK = false;

            // This program supports multiple parameters.  If this parameter fails to find the command
            // scan the rest of the group parms.
            asysAuditPPStru pps = (asysAuditPPStru)m_htGroup.get(szGroup);
            if(pps != null)
            {
                // Check in the command ranges and lists
                for(int j=0; j < pps.m_nRangeSize; j++)
                {
                    // Ranges are inclusive at both ends; row 0 holds the low bounds and row 1 the
                    // high bounds, e.g. [10..20] matches 10, 15 and 20.
                    if(nCmd >= pps.m_nRange[0][j] && nCmd <= pps.m_nRange[1][j])
                    {
                        blnOK = true;
                        break;
                    }
                }

                // The explicit command list is only scanned when no range matched.
                if(!blnOK)
                {
                    for(int j=0; j < pps.m_nListSize; j++)
                    {
                        if(nCmd == pps.m_nList[j])
                        {
                            blnOK = true;
                            break;
                        }
                    }
                }

                // The first group that contains the command ends the scan; groups are ORed
                // together.
                if(blnOK)
                    break;
            }

        } // For all the parameters

        if(blnOK)
            szRet = "1";

        return szRet;
    }

    /**
    <P> This method checks if the sub command of the parms (Audit Table Parms) is one
        of the specified sub commands.

    @param vParms - all the parms are integer sub commands to compare against
    @return String - "1" if sub command is one of the parms
    */
    private String inCmd(Vector vParms, StringBuffer szError)
    {
        String szRet = "0";

        String szSubCmd = m_htParms.getValue("subCmd");
        int nSubCmd;
        try
        {
            // A non-numeric subCmd becomes 0, as in inGroup.
            nSubCmd = Integer.parseInt(szSubCmd);
        }
        catch(java.lang.NumberFormatException nfe)
        {
            nSubCmd = 0;
        }

        for(int i=0; i < vParms.size(); i++)
        {
            int nCmd;
            try
            {
                // A non-numeric parameter also becomes 0, so "abc" matches a missing or
                // non-numeric subCmd.
                nCmd = Integer.parseInt((String)vParms.get(i));
            }
            catch(java.lang.NumberFormatException nfe)
            {
                nCmd = 0;
            }
            if(nSubCmd == nCmd)
            {
                szRet = "1";
                break;
            }
        }
        return szRet;
    }


    /**
    <P> This method determines that the specified sub command is within the range
        specified by the audit filter.

    @param vParms - the first parm is the beginning of the range and the second is the end
    @return String - "1" if command is in the range ("0" if not, blank on error)
    */
    private String inRange(Vector vParms, StringBuffer szError)
    {
        String szRet = "";
        int nCmd1, nCmd2;

        // Exactly two parameters are required; on error the result is "" rather than "0".
        if(vParms.size() != 2)
        {
            szError.append("Two parameters are required in function Equal.");
        }
        else
        {
            // Determine current sub command value in numeric format
            szRet = "0";
            String szSubCmd = m_htParms.getValue("subCmd");
            int nSubCmd;
            try
            {
                nSubCmd = Integer.parseInt(szSubCmd);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                nSubCmd = 0;
            }

            // Extract and convert the end points of the range (to numeric)
            try
            {
                nCmd1 = Integer.parseInt((String)vParms.get(0));
                nCmd2 = Integer.parseInt((String)vParms.get(1));

                // A reversed range is reported as an error and leaves the result at "0".
                if(nCmd2 < nCmd1)
                {
                    szError.append("Second parameter must be greater or equal than the first parameter in function Equal.");
                }
                else
                {
                    // Check range boundaries
                    if(nSubCmd >= nCmd1 && nSubCmd <= nCmd2)
                        szRet = "1";
                }
            }
            catch(java.lang.NumberFormatException nfe)
            {
                szError.append("Invalid parameters in function Equal.");
                // Cleared back to "" so a bad parameter reads as an error result, not as "no
                // match".
                szRet = "";
            }
        }

        return szRet;
    }

    /**
    <P> This method determines if the first parm is equal to any of the remaining parms

    @param vParms - all the parms are values to compare against
    @return String - "1" if the first parm is equal to one the remaining ones
    */
    private String equal(Vector vParms, StringBuffer szError)
    {
        String szRet = "";

        if(vParms.size() < 2)
        {
            szError.append("At least two parameters are required in function Equal.");
        }
        else
        {
            szRet = "0";
            String szVar = (String)vParms.get(0);
            // An empty first value short-circuits to a match before any comparison.
            if(!szVar.equals(""))
            {
                for(int i=1; i < vParms.size(); i++)
                {
                    // Compare current parm
                    String szValue = (String)vParms.get(i);
                    // The comparison is exact and case-sensitive.
                    if(szVar.equals(szValue))
                    {
                        // Found a match bail out
                        szRet = "1";
                        break;
                    }
                }
            }
            else
            {
                // An empty first parm always matches
                szRet = "1";
            }
        }
        return szRet;
    }

    /**
    <P> This method determines if the first parm is not equal to any of the remaining parms

    @param vParms - all the parms are values to compare against
    @return String - "1" if the first parm is not equal to all of the rest of the parms
    */
    private String notEqual(Vector vParms, StringBuffer szError)
    {
        String szRet = "";
        if(vParms.size() < 2)
        {
            szError.append("At least two parameters are required in function notEqual.");
        }
        else
        {
            String szVar = (String)vParms.get(0);
            // An empty first value yields "1" here too, so equal and notequal both report a match
            // for it.
            if(!szVar.equals(""))
            {
                // Starts as "1" and flips to "0" on the first equal value, so the result is "1"
                // only when no other parameter matches.
                szRet = "1";
                for(int i=1; i < vParms.size(); i++)
                {
                    // Compare current parm
                    String szValue = (String)vParms.get(i);
                    if(szVar.equals(szValue))
                    {
                        // Found a match bail out
                        szRet = "0";
                        break;
                    }
                }
            }
            else
            {
                // An empty first parm always matches
                szRet = "1";
            }
        }
        return szRet;
    }

}
