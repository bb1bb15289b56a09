/*
 * Evaluates rule expressions about an item's age, last access time, archive list and user data,
 * using the parsing of asysSimpleParser and adding six functions of its own. Each entry point
 * stores its arguments in fields and sets two mode flags before calling the base evalExpr, and the
 * overridden hooks getVarValue and handleFunction read that shared state, which is why the entry
 * points are synchronized. evalExpr gives a plain true or false. calcCheckHint and
 * calcCheckHintFalse instead record, in m_lowestCheck, the earliest time in seconds at which an
 * over condition or an under condition changes.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.migration.asysAgentMig;
import com.melrelix.util.asysSimpleParser;

public class asysContentParser extends asysSimpleParser
{
    private int m_age,m_access;
    private java.util.Vector m_archives;
    private String m_uData;
    private boolean m_calcMode;
    private boolean m_calcModeFalse;
    /**
     * Smallest change time recorded during a hint calculation; 2000000000 means none was found.
     */
    private int m_lowestCheck;

    public asysContentParser()
    {
        super();
        // The function names this parser handles; each is dispatched in handleFunction ignoring
        // case.
        m_eFuncs = new String[6];
        m_eFuncs[0] = "ageover";
        m_eFuncs[1] = "ageunder";
        m_eFuncs[2] = "accessover";
        m_eFuncs[3] = "accessunder";
        m_eFuncs[4] = "indomain";
        m_eFuncs[5] = "atarchive";
    }

    public boolean parse(String expr)
    {
        return super.parse(expr);
    }

    /**
     * Plain evaluation: both flags are cleared so every function compares against the current
     * time.
     */
    public synchronized boolean evalExpr(int age, //in
                            int access, //in
                            java.util.Vector archives, //in
                            String uData, //in
                            StringBuffer err)
    {
        m_calcMode = false;
        m_calcModeFalse = false;
        m_age = age;
        m_access = access;
        m_archives = archives;
        m_uData = uData;
        return(super.evalExpr(err));
    }

    //The idea here is figure out, based on age/access/archives,  when we will have to stop
    //or continue termination. Returns a value in seconds
    public synchronized int calcCheckHint(int age,
                                          int access,
                                          java.util.Vector archives,
                                          String uData,
                                          StringBuffer err)
    {
        // With m_calcMode set, ageover and accessover record their change time and count as true,
        // while ageunder and accessunder are evaluated normally and set the hint to 0.
        m_calcMode = true;
        m_calcModeFalse = false;
        m_lowestCheck = 2000000000;
        m_age = age;
        m_access = access;
        m_archives = archives;
        m_uData = uData;
        boolean ret = super.evalExpr(err);
        // The hint is returned only when the expression is true; otherwise the sentinel is
        // returned.
        if (ret)
            return m_lowestCheck;
        return 2000000000;
    }

    /**
     * Mirror of calcCheckHint: ageunder and accessunder record their change time and count as
     * false, and the result is used only when the whole expression is false.
     */
    public synchronized int calcCheckHintFalse(int age,
                                               int access,
                                               java.util.Vector archives,
                                               String uData,
                                               StringBuffer err)
    {
        m_calcMode = false;
        m_calcModeFalse = true;
        m_lowestCheck = 2000000000;
        m_age = age;
        m_access = access;
        m_archives = archives;
        m_uData = uData;
        boolean ret = super.evalExpr(err);
        if (!ret)
            return m_lowestCheck;
        return 2000000000;
    }

    // Override virtual functions to do our custom parsing
    protected String getVarValue(String var)
    {
        // USERDATA, in any case, gives the stored user data; any other name is returned unchanged
        // as a literal.
        String ret = "";

        if (var.equalsIgnoreCase("USERDATA"))
            {
            ret = m_uData;
            }
        else
            ret = var;

        return ret;
    }

    protected String handleFunction(String func, java.util.Vector vals, StringBuffer err)
    {
        // Also returned for an unknown function, after the error is written to err.
        String ret = "1";

        if (func.equalsIgnoreCase("ageover"))
            {
            int tmp;
            if (m_calcMode)
                {
                // A parameter error gives -1, which is below any real time, so the hint becomes
                // -1.
                tmp = ageoverWhen(vals, err,m_age);
                if (tmp < m_lowestCheck)
                    m_lowestCheck = tmp;
                ret = "1";
                }
            else
                ret = ageover(vals, err, m_age);
            }

        else if (func.equalsIgnoreCase("ageunder"))
            {
            int tmp;
            if (m_calcModeFalse)
                {
                tmp = ageunderWhen(vals, err,m_age);
                if (tmp < m_lowestCheck)
                    m_lowestCheck = tmp;
                ret = "0";
                }
            else
                {
                // no hint is computed in this mode; force an immediate recheck
                m_lowestCheck = 0;
                ret = ageunder(vals, err, m_age);
                }
            }

        else if (func.equalsIgnoreCase("accessover"))
            {
            int tmp;
            if (m_calcMode)
                {
                tmp = accessoverWhen(vals, err,m_access);
                if (tmp < m_lowestCheck)
                    m_lowestCheck = tmp;
                ret = "1";
                }
            else
                ret = accessover(vals, err, m_access);
            }

        else if (func.equalsIgnoreCase("accessunder"))
            {
            int tmp;
            if (m_calcModeFalse)
                {
                tmp = accessunderWhen(vals, err,m_access);
                if (tmp < m_lowestCheck)
                    m_lowestCheck = tmp;
                ret = "0";
                }
            else
                {
                // no hint is computed in this mode; force an immediate recheck
                m_lowestCheck = 0;
                ret = accessunder(vals, err, m_access);
                }
            }

        else if (func.equalsIgnoreCase("indomain"))
            ret = "0";

        else if (func.equalsIgnoreCase("atarchive"))
            ret = atarchive(vals, err, m_archives);

        else
            err.append("Internal error - unrecognized function "+func);

        return ret;
    }

    ///private implementation of functions

    private String ageover(java.util.Vector parms,StringBuffer err ,int age)
    {
        // get the time
        int diff;
        // getTimeDiff returns -1 only on error, since every valid result is a multiple of 60.
        diff = getTimeDiff(parms, "ageover",err);
		if (diff == -1)
		{
			return "";
		}

		int now = (int) (asysAgentMig.getCurrentTimeMillis() / 1000);

		// True once the current time is past age plus the period: age 1000 with "1" day gives
		// 87400, so "1" when now is 87401 or later.
		if (now > age+diff)
			return "1";
		else
		    return "0";
    }

    /**
     * Reverse test of ageover: "1" while the current time is still before age plus the period.
     */
    private String ageunder(java.util.Vector parms,StringBuffer err ,int age)
    {
        // get the time
        int diff;
        diff = getTimeDiff(parms, "ageunder",err);
        if (diff == -1)
        {
            return "";
        }

        int now = (int) (asysAgentMig.getCurrentTimeMillis() / 1000);

        if (now < age+diff)
            return "1";
        else
            return "0";
    }

    /**
     * Same test as ageover, applied to the access time.
     */
    private String accessover(java.util.Vector parms,StringBuffer err ,int access)
    {
        // get the time
        int diff;
        diff = getTimeDiff(parms, "accessover",err);
		if (diff == -1)
		{
			return "";
		}

		int now = (int) (asysAgentMig.getCurrentTimeMillis() / 1000);

		if (now > access+diff)
			return "1";
		else
		    return "0";
    }

    /**
     * Same test as ageunder, applied to the access time.
     */
    private String accessunder(java.util.Vector parms,StringBuffer err ,int access)
    {
        // get the time
        int diff;
        diff = getTimeDiff(parms, "accessunder",err);
		if (diff == -1)
		{
			return "";
		}

		int now = (int) (asysAgentMig.getCurrentTimeMillis() / 1000);

		if (now < access+diff)
			return "1";
		else
		    return "0";

    }

    /**
     * "1" when the single parameter matches any entry of archives ignoring case, "0" when none
     * does, "" on a wrong parameter count.
     */
    private String atarchive(java.util.Vector parms,StringBuffer err,java.util.Vector archives)
    {
        // We only support one parm for now.
        if (parms.size() != 1)
            {
            err.append("Function atarchive must have 1 parameter");
            return "";
            }

        String target = (String)parms.elementAt(0);
        for (int i=0;i<archives.size();i++)
            {
            String a = (String)archives.elementAt(i);
            if (target.equalsIgnoreCase(a))
                return "1";
            }
        return "0";
    }

    // time (in seconds) at which the condition changes
    private int ageoverWhen(java.util.Vector parms,StringBuffer err,int age)
    {
        // get the time
        int diff;
        // The change time is the absolute time age plus diff, not a delay from now.
        diff = getTimeDiff(parms, "ageover",err);
		if (diff == -1)
		{
			return -1;
		}

		int now = age+diff;
        return now;
    }

    /**
     * Access-time version of ageoverWhen: the change time is access plus the period.
     */
    private int accessoverWhen(java.util.Vector parms,StringBuffer err ,int access)
    {
        // get the time
        int diff;
        diff = getTimeDiff(parms, "accessover",err);
		if (diff == -1)
		{
			return -1;
		}

		int now = access+diff;
        return now;

    }

    /**
     * Same change time as ageoverWhen; only the mode in which it is used differs.
     */
    private int ageunderWhen(java.util.Vector parms,StringBuffer err ,int age)
    {
        // get the time
        int diff;
        diff = getTimeDiff(parms, "ageunder",err);
		if (diff == -1)
		{
			return -1;
		}

		int now = age+diff;
        return now;

    }

    /**
     * Same change time as accessoverWhen, used for the false hint.
     */
    private int accessunderWhen(java.util.Vector parms,StringBuffer err ,int access)
    {
        // get the time
        int diff;
        diff = getTimeDiff(parms, "accessunder",err);
		if (diff == -1)
		{
			return -1;
		}

		int now = access+diff;
        return now;
    }

    ///utilities
    private int getTimeDiff(java.util.Vector parms, String func,StringBuffer err)
    {
        // Takes a count and an optional unit; any other number of parameters is an error.
        if ((parms.size() != 1) &&
            (parms.size() != 2))
            {
                err.append("Wrong number of parameters in function "+func);
                return -1;
            }

        String count = (String)parms.elementAt(0);
        int ncount = 0;
		try
		{
			ncount = Integer.parseInt(count);
		}
		catch (Exception e)
		{
			err.append("Number must be specified as first parameter in function "+func);
			return -1;
		}
		// With no unit the count is in days, e.g. ("3") gives 259200 seconds.
		String units = "DAYS";

        if (parms.size() > 1)
			{
            units = (String)parms.elementAt(1);
            units = units.toUpperCase();
			}

        int diff = 0;

	    // Units are matched after upper-casing, so "hrs" works: ("2","hrs") gives 7200. The
	    // products are int, so counts above 24855 days or 3550 weeks wrap around.
	    if (units.equals("MINUTES") ||
	        units.equals("MNS"))
			diff = ncount * 60;
	    else if (units.equals("HOURS") ||
	             units.equals("HRS"))
			diff = ncount * 60 * 60;
	    else if (units.equals("DAYS") ||
	             units.equals("DYS"))
			diff = ncount * 60 * 60 * 24;
	    else if (units.equals("WEEKS") ||
	             units.equals("WKS"))
			diff = ncount * 60 * 60 * 24 * 7;
		else
			{
			err.append("Unknown unit specified in function "+func);
			return -1;
			}

        return diff;
    }


}
