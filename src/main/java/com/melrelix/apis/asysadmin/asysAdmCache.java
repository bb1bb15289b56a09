/*
 * Wraps one cache record on a named engine. Public string fields hold its id, description, sizes,
 * archive, overflow action, type and admin security class. create, update and delete each set
 * m_op, pack those fields into a DATA_ENGINECMD transaction with the matching add, update or
 * delete command, and return what xmit returns. create and update first check the fields locally;
 * on the first failure they store a message through setLastError and return 3 without building a
 * transaction. xmitResponse records a reply's error details when its return code is non-zero and
 * returns that code.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmCache extends asysApiBase {
    /**
     * Every operation sets this to 1 before sending, and xmitResponse checks it once the return
     * code is zero.
     */
    private int m_op;
    /**
     * Optional source of localized validation messages; when it is null, webMsg returns the
     * English text unchanged.
     */
    private asysWebMsg m_wMsg = null;

    public String m_cacheId;
    public String m_descr;
    /**
     * The sizes stay strings: create and update parse them only to check their range, then send
     * the text itself, so "007" goes out as "007".
     */
    public String m_maxSize;
    public String m_currentSize;
    public String m_archiveId;
    public String m_overflowAction;
    public String m_type;
    public String m_adminSClass;

    /**
     * Every field starts as an empty string, so getField on a fresh object returns "" rather than
     * null, and create on it fails at the cache id check.
     */
    public asysAdmCache(asysConnectBase c, asysWebMsg wMsg)
    {
        m_cacheId = "";
        m_descr = "";
        m_maxSize = "";
        m_currentSize = "";
        m_archiveId = "";
        m_overflowAction = "";
        m_type = "";
        m_adminSClass = "";
        setConnect(c);
        m_wMsg = wMsg;
    }

    /**
     * Checks run in a fixed order (cache id, description, archive, maximum size, current size), so
     * the first bad field decides the message. Overflow action, type and admin class are not
     * checked and may be empty. Returns 3 on a local failure, otherwise whatever xmit returns for
     * the given engine.
     */
    public int create(String engine)
    {
        long max = 0;
        long currentsize = 0;
        long test = 0;

        // A value that is blank after trimming counts as missing, so "  " fails just as null does.
        if(m_cacheId == null || m_cacheId.trim().length() == 0)
        {
            String error = webMsg("asys.cacheedit","Invalid Cache Id");
            setLastError(error);
            return 3;
        }

        if(m_descr == null || m_descr.trim().length() == 0)
        {
            String error = webMsg("sys.cacheedit","Invalid Description");
            setLastError(error);
            return 3;
        }
        if(m_archiveId == null || m_archiveId.trim().length() == 0)
        {
            String error = webMsg("asys.cacheedit","Invalid Archive");
            setLastError(error);
            return 3;
        }
        try {
               // Long.parseLong rejects null, empty, padded or decimal text, so " 10" or "1.5"
               // lands in the catch and reports Invalid Maximum Size.
               max = Long.parseLong(m_maxSize);
               // The upper bound is fourteen nines, 99,999,999,999,999, and is shared by both size
               // checks below.
               test = Long.parseLong("99999999999999");
           } catch (Exception e)
           {
               String error = webMsg("asys.cacheedit","Invalid Maximum Size");
               setLastError(error);
               return 3;
           }
        // Accepts 0 through the bound inclusive: "-1" parses but is rejected here, as is
        // "100000000000000".
        if(!(max >= 0 && max <=test))
        {
            String error = webMsg("asys.cacheedit","Invalid Maximum Size");
            setLastError(error);
            return 3;
        }
        try {
              currentsize = Long.parseLong(m_currentSize);
            } catch (Exception e)
            {
                String error = webMsg("asys.cacheedit","Invalid Current Size");
                setLastError(error);
                return 3;
            }
        // The current size gets the same 0-to-bound range and is never compared with the maximum,
        // so a current size of 500 with a maximum of 100 passes.
        if(!(currentsize >= 0 && currentsize <=test))
        {
            String error = webMsg("asys.cacheedit","Invalid Current Size");
            setLastError(error);
            return 3;
        }

        // Set before the transaction is built, so xmitResponse sees the operation that produced
        // the reply.
        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        // createParm addresses the add command to the given engine and returns the table that
        // receives the keyed values set below.
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDCACHE);
        p.setValue("cacheid", m_cacheId);
        p.setValue("descr", m_descr);
        p.setValue("max", m_maxSize);
        p.setValue("current", m_currentSize);
        p.setValue("archive", m_archiveId);
        p.setValue("overflow", m_overflowAction);
        p.setValue("type", m_type);
        p.setValue("adminsclass", m_adminSClass);


        return xmit(t);
    }

    /**
     * Same checks and the same eight values as create, differing only in the NATIVE_ADM_UPDCACHE
     * command, so a change to validation has to be made in both methods.
     */
    public int update(String engine)
    {
        long max = 0;
        long currentsize = 0;
        long test = 0;

        if(m_cacheId == null || m_cacheId.trim().length() == 0)
        {
            String error = webMsg("asys.cacheedit","Invalid Cache Id");
            setLastError(error);
            return 3;
        }

        if(m_descr == null || m_descr.trim().length() == 0)
        {
            String error = webMsg("sys.cacheedit","Invalid Description");
            setLastError(error);
            return 3;
        }
        if(m_archiveId == null || m_archiveId.trim().length() == 0)
        {
            String error = webMsg("asys.cacheedit","Invalid Archive");
            setLastError(error);
            return 3;
        }
        try{
            max = Long.parseLong(m_maxSize);
            test = Long.parseLong("99999999999999");
           } catch (Exception e)
           {
               String error = webMsg("asys.cacheedit","Invalid Maximum Size");
               setLastError(error);
               return 3;
           }
        if(!(max >= 0 && max <=test))
        {
            String error = webMsg("asys.cacheedit","Invalid Maximum Size");
            setLastError(error);
            return 3;
        }
        try{
                 currentsize = Long.parseLong(m_currentSize);

            } catch (Exception e)
            {
                String error = webMsg("asys.cacheedit","Invalid Current Size");
                setLastError(error);
                return 3;
            }
           if(!(currentsize >= 0 && currentsize <=test))
        {
            String error = webMsg("asys.cacheedit","Invalid Current Size");
            setLastError(error);
            return 3;
        }


        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDCACHE);
        p.setValue("cacheid", m_cacheId);
        p.setValue("descr", m_descr);
        p.setValue("max", m_maxSize);
        p.setValue("current", m_currentSize);
        p.setValue("archive", m_archiveId);
        p.setValue("overflow", m_overflowAction);
        p.setValue("type", m_type);
        p.setValue("adminsclass", m_adminSClass);
        return xmit(t);
    }

    /**
     * Sends only the cache id and checks nothing locally, so the result is whatever the engine
     * reports.
     */
    public int delete(String engine)
    {
        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELCACHE);
        p.setValue("cacheid", m_cacheId);
        return xmit(t);
    }



    /**
     * A non-zero return code copies the reply's message and both reason values into the last-error
     * state. A zero code leaves the state untouched, and either way the code is returned as is.
     */
    public int xmitResponse(asysTransact t)
    {
        if (t.m_rCode != 0)
        {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else if (m_op == 1)
        {
        }
        return t.m_rCode;
    }

    /**
     * Keys are exact, case-sensitive upper-case names. "cacheid" or an unknown key yields "", and
     * a null fname throws NullPointerException.
     */
    public String getField(String fname)
    {
        if (fname.equals("CACHEID"))
            return m_cacheId;
        else
        if (fname.equals("DESCR"))
            return m_descr;
        else
        if (fname.equals("MAXSIZE"))
            return m_maxSize;
        else
        if (fname.equals("CURRENTSIZE"))
            return m_currentSize;
        else
        if (fname.equals("ARCHIVEID"))
            return m_archiveId;
        else
        if (fname.equals("OVERFLOW"))
            return m_overflowAction;
        else
        if (fname.equals("TYPE"))
            return m_type;
        else
        if (fname.equals("ADMINSCLASS"))
            return m_adminSClass;
        else
            return "";
    }
    /**
     * Looks up the text for page and msg through m_wMsg when one was supplied, otherwise returns
     * msg itself.
     */
    private String webMsg(String page, String msg)
    {
        if (m_wMsg != null)
            return m_wMsg.getMsg(page, msg);
        else
                return msg;
    }

}
