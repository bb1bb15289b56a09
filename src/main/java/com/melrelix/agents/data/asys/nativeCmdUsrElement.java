/*
 * Serves element requests: handleElementTrans routes single-step subcommands on attributes,
 * properties, secure class and cross-references, and handleCompoundTrans runs the database stage
 * of create, copy, delete, recycle, restore, batch create and bulk delete. Element records are
 * read through a cache keyed by internal id, and readElementRecord fills it on a miss. Handlers
 * cut external ids of the form owner::id::class down to their middle part before any lookup.
 * makeId builds new ids from a timestamp and a base-36 counter. Outcomes go back on asysTransState
 * as result codes, reasons, messages, m_state and commit or rollback requests.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.asysadmin.asysEClass;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

/**
 * One instance serves all calls for its nativeMain. makeId and makeId_test are synchronized
 * because they share m_ticker, m_lastId and the SimpleDateFormat, which is not safe for concurrent
 * use on its own.
 */
public class nativeCmdUsrElement
{

    /**
     * Copy of one asysElement row: internal element id, description, secure class and element
     * class. Handlers change these fields in place after a successful update, which also changes
     * the cached entry, because the cache holds this same object.
     */
    public class cElement
    {

        public String m_elementId;
        public String m_descr;
        public String m_userSClass;
        public String m_eClassId;

        /**
         * All fields start empty. readElementRecord relies on m_elementId staying empty to tell
         * that the query found no row.
         */
        public cElement()
        {
            m_elementId = "";
            m_descr = "";
            m_userSClass = "";
            m_eClassId = "";
        }

        public cElement(String eid, String d, String u, String e)
        {
            m_elementId = "";
            m_descr = "";
            m_userSClass = "";
            m_eClassId = "";
            m_elementId = eid;
            m_descr = d;
            m_userSClass = u;
            m_eClassId = e;
        }
    }


    /**
     * Timing harness for makeId_test. It builds an asysAgent and forces machine id 0 so no
     * leading-digit shift applies, then prints 5000 ids and the elapsed milliseconds. The null
     * environment works here only because makeId_test never reads m_env; makeId and setUnicode
     * would dereference it.
     */
    public static void main(String args[])
    {
        new asysAgent();
        asysAgent.m_machineId = 0;
        nativeCmdUsrElement cue = new nativeCmdUsrElement(null);
        long startTm = System.currentTimeMillis();
        for(int i = 0; i < 5000; i++)
        {
            String tmp = cue.makeId_test(null);
            System.out.println((new StringBuilder()).append(i).append(" : ").append(tmp).toString());
        }

        long endTm = System.currentTimeMillis();
        System.out.println((new StringBuilder()).append("ellapsed : ").append(endTm - startTm).toString());
    }

    public nativeCmdUsrElement(nativeMain env)
    {
        m_prefix = "";
        // The pattern yields a 14-character stamp of year, month, day, hour, minute and second
        // that every generated id starts from.
        m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        m_ipAddress = "";
        m_ticker = 0;
        m_lastId = "";
        m_lastIp = "";
        // Starts as asysCache(50); setUnicode replaces it when farming is enabled.
        m_eCache = new asysCache(50);
        m_env = env;
        m_ticker = 0;
    }

    public void setLog(asysLogIF log)
    {
        m_log = log;
    }

    /**
     * Call this after construction with a non-null environment, since it reads
     * m_env.m_kernal.m_shell. When farming is enabled the cache is replaced by a new
     * asysCache(100, 5000L), and any entries cached so far are dropped.
     */
    public void setUnicode(boolean isUnicode, int dbType, String prefix)
    {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
        if(m_env.m_kernal.m_shell.m_farmEnabled)
            m_eCache = new asysCache(100, 5000L);
    }

    /**
     * Dispatches a single-step request on p.m_subCmd. A subcommand not listed here falls through
     * and leaves ts untouched.
     */
    public void handleElementTrans(asysTransState ts, asysParmHashtable p)
    {
        switch(p.m_subCmd)
        {
        case asysCmnd.NATIVE_USR_GETECLASSES:
            handleGetEClasses(ts, p);
            break;

        case asysCmnd.NATIVE_USR_GETECLASSATTRS:
            handleGetEClassAttr(ts, p);
            break;

        case asysCmnd.NATIVE_USR_GETELEMENTATTRS:
            handleGetElementAttrs(ts, p);
            break;

        case asysCmnd.NATIVE_USR_ADDELEMENTATTR:
            handleAddElementAttr(ts, p);
            break;

        case asysCmnd.NATIVE_USR_DELELEMENTATTR:
            handleDelElementAttr(ts, p);
            break;

        case asysCmnd.NATIVE_USR_GETELEMENTPROPS:
            handleGetElementProps(ts, p);
            break;

        case asysCmnd.NATIVE_USR_UPDELEMENTDESCR:
            handleUpdElementDescr(ts, p);
            break;

        case asysCmnd.NATIVE_USR_UPDELEMENTSCLASS:
            handleUpdElementSClass(ts, p);
            break;

        case asysCmnd.NATIVE_USR_GETELEMENTXREFS:
            handleGetElementXRefs(ts, p);
            break;

        case asysCmnd.NATIVE_USR_ADDELEMENTXREF:
            handleAddElementXRef(ts, p);
            break;

        case asysCmnd.NATIVE_USR_UPDELEMENTXREF:
            handleUpdElementXRef(ts, p);
            break;

        case asysCmnd.NATIVE_USR_DELELEMENTXREF:
            handleDelElementXRef(ts, p);
            break;
        }
    }

    /**
     * Runs the database stage of a compound operation chosen by nt.m_op. nt.m_action is set to
     * QUIT first, and only a fully successful branch moves it to NEXTSTAGE, so every early return
     * stops the operation. When no connection is available, each branch sets m_state to 1, names
     * the pool in m_needPool and does nothing else in that call.
     */
    public void handleCompoundTrans(asysTransState ts, nativeTrans nt)
    {
        nt.m_action = nativeTrans.QUIT;
        if(nt.m_op == nativeTrans.OPCREATE || nt.m_op == nativeTrans.OPCOPY)
        {
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if(con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
                return;
            }
            // An empty m_putId means no id was reserved for uploaded content, so a fresh one is
            // generated.
            String uniqueId = nt.m_putId;
            if(uniqueId.equals(""))
                uniqueId = makeId(null);
            String descr = nt.m_orgParms.getValue("DESC");
            String userSClass = nt.m_orgParms.getValue("SCLA");
            String eClass = nt.m_orgParms.getValue("ECLA");
            StringBuffer err = new StringBuffer();
            // When the class is missing, getEClass has already written the error or the connection
            // request onto ts.
            asysEClass.EClassClass ec = getEClass(ts, eClass, err);
            if(ec == null)
                return;
            // If there is no USER_ANY token for the class's secure class, the token is added and
            // m_state is set to 7 before returning. Nothing has been written to the database yet,
            // so no rollback is needed.
            if(ts.m_auth.getAccessToken(ec.m_UserSClass, "USER_ANY") == null)
            {
                ts.m_auth.addAccessToken(ec.m_UserSClass, "USER_ANY");
                ts.m_state = 7;
                return;
            }
            // With CHECKALLOWVERSIONS true, the element class must have AllowVersions set to true
            // in any case, otherwise the call fails with reason 6920. Passing this check also
            // lifts the file-content requirement below.
            String checkAV = nt.m_orgParms.getValue("CHECKALLOWVERSIONS");
            boolean isVersionStart = false;
            if(checkAV != null && checkAV.equalsIgnoreCase("TRUE"))
            {
                String vopt = (String)ec.m_attrs.get("AllowVersions");
                if(vopt == null || !vopt.equalsIgnoreCase("true"))
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6920;
                    ts.m_resDefMsg = "Error accessing the version control tables(s) (%1).";
                    ts.m_resIns1 = (new StringBuilder()).append(ec.m_EClassId).append(" - Not AllowVersions").toString();
                    ts.m_state = 8;
                    return;
                }
                isVersionStart = true;
            }
            // A class whose HasContent is Yes needs a FILE value, unless this create starts a
            // version.
            String file = nt.m_orgParms.getValue("FILE");
            if((file == null || file.length() == 0) && !isVersionStart)
            {
                String copt = (String)ec.m_attrs.get("HasContent");
                if(copt != null && copt.equalsIgnoreCase("Yes"))
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6816;
                    ts.m_resDefMsg = "Element class %1 requires file content to be uploaded when the element is created.";
                    ts.m_resIns1 = ec.m_EClassId;
                    ts.m_state = 8;
                    return;
                }
            }
            // The counter is bumped before any insert, so creates that fail later are counted too.
            m_env.m_stats.update("Creates", 1);
            // eidExist records whether an element row is available to attach attributes to; the
            // three branches below set it.
            boolean eidExist = true;
            boolean xedrmapi = false;
            String creator = ts.m_trans.m_user;
            // $ELEMENTID$ with a non-empty parameter reuses an existing element instead of
            // inserting one. If that element is not found, the error from readElementRecord stands
            // and the call returns. With an empty parameter no lookup or insert happens, and
            // eidExist stays true.
            if(nt.m_userFilters.equalsIgnoreCase("$ELEMENTID$"))
            {
                if(nt.m_userFilterParms != null && !nt.m_userFilterParms.equals(""))
                {
                    uniqueId = nt.m_userFilterParms;
                    cElement ce = getElementRecord(ts, uniqueId, err);
                    if(ce == null)
                    {
                        eidExist = false;
                        return;
                    }
                    eidExist = true;
                }
            } else
            if(nt.m_userFilters.equalsIgnoreCase("$XEDRM$"))
            {
                xedrmapi = true;
                long current = asysAgentData.getCurrentTimeMillis();
                // ec:Retention is a day count and defaults to 36500 when it is absent or empty.
                // Example: retention 30 gives keepuntil 2,592,000 seconds and an expiration
                // 2,592,000,000 ms after now. A non-numeric value makes Long.valueOf throw.
                String retention = (String)ec.m_attrs.get("ec:Retention");
                if(retention == null || retention.equalsIgnoreCase(""))
                    retention = "36500";
                String parentaclId = nt.m_userFilterParms;
                long keepuntil = 86400L * Long.valueOf(retention).longValue();
                long expiration = System.currentTimeMillis() + keepuntil * 1000L;
                // The creator and the current time are each passed twice, and the time once more,
                // so all user and time columns of the new row start equal.
                eidExist = nativeSql.insertElementXedrm((Connection)con, uniqueId, descr, userSClass, eClass, expiration, "", creator, current, creator, current, current, 0L, 0L, 0L, parentaclId, m_isUnicode, m_prefix, err);
            } else
            {
                eidExist = nativeSql.insertElement((Connection)con, uniqueId, descr, userSClass, eClass, m_isUnicode, m_prefix, err);
            }
            if(eidExist)
            {
                boolean containerOk = true;
                String econid = nt.m_orgParms.getValue("econid");
                String eclassid = nt.m_orgParms.getValue("ECLA");
                // Container membership is recorded when a container id is given for a non-FOLDER
                // class, and always on the $XEDRM$ path. Only a plain id with no '::' gets a
                // static-content row; an econid in external form is skipped here. A failure
                // requests rollback of all pools and blocks the commit through containerOk.
                if((!econid.equalsIgnoreCase("") && !eclassid.equalsIgnoreCase("FOLDER")) || xedrmapi)
                {
                    int pos = econid.indexOf("::");
                    int epos = econid.lastIndexOf("::");
                    if(pos < 0 && epos < 0 && !nativeSql.insertStaticContainerContent((Connection)con, uniqueId, econid, m_isUnicode, m_prefix, err))
                    {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6732;
                        ts.m_resDefMsg = "Database Error inserting static content (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.setAllPoolRollback();
                        containerOk = false;
                    }
                }
                // On the $XEDRM$ path, the container's p:path attribute is read and the new
                // element's path is derived by adding a trailing slash if missing, then its id.
                // Example: container path /docs gives /docs/ followed by the new id. The value
                // goes into the table as EXA_p:path before the attribute loop below, and that loop
                // is what writes it.
                if(xedrmapi && econid.length() > 0)
                {
                    nativeSqlResult res = new nativeSqlResult();
                    boolean ok = nativeSql.getElementAttrs((Connection)con, econid, res, m_dbType, m_prefix, err);
                    if(!ok)
                    {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6777;
                        ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                        return;
                    }
                    Object rs = res.m_resSet;
                    try
                    {
                        while(((ResultSet)rs).next()) 
                        {
                            // econid is overwritten with each row's element id; it is not read
                            // again after this loop.
                            econid = ((ResultSet)rs).getString(1).trim();
                            String attr = ((ResultSet)rs).getString(2).trim();
                            String attrval = ((ResultSet)rs).getString(3);
                            if(attr.equalsIgnoreCase("p:path"))
                            {
                                if(!attrval.endsWith("/"))
                                    attrval = (new StringBuilder()).append(attrval).append("/").toString();
                                nt.m_orgParms.m_table.put("EXA_p:path", (new StringBuilder()).append(attrval).append(uniqueId).toString());
                            }
                        }
                        ((ResultSet)rs).close();
                        res.m_statement.close();
                    }
                    catch(Exception e)
                    {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6777;
                        ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                        ts.m_resIns1 = e.getMessage();
                        ts.m_state = 8;
                        try
                        {
                            ((ResultSet)rs).close();
                            res.m_statement.close();
                        }
                        catch(Exception exception) { }
                    }
                }
                boolean exOk = true;
                // On the $XEDRM$ path, a non-FOLDER element with uploaded bytes also gets its size
                // as EXA_p:size.
                if(!eClass.equalsIgnoreCase("FOLDER") && nt.m_fileSize > 0L && xedrmapi)
                {
                    nt.m_orgParms.m_table.put("EXA_p:size", Long.toString(nt.m_fileSize));
                }
                // Writes each EXA_-prefixed parameter as an element attribute with the
                // four-character prefix removed, so EXA_p:size is stored as p:size. The loop stops
                // at the first failed insert, after requesting rollback of all pools.
                Enumeration e = nt.m_orgParms.m_table.keys();
                do
                {
                    if(!e.hasMoreElements() || !exOk)
                        break;
                    String key = (String)e.nextElement();
                    if(key.startsWith("EXA_"))
                    {
                        String attr = key.substring(4);
                        String val = nt.m_orgParms.getValue(key);
                        if(xedrmapi)
                        {
                            // In the $XEDRM$ variant, p:size and doc:index are passed with flag 1
                            // and all other attributes with 0. p:size also passes its value parsed
                            // as a long, so a non-numeric size throws NumberFormatException.
                            if(!nativeSql.addElementAttrXedrm((Connection)con, uniqueId, attr, val, "0", !attr.equals("p:size") && !attr.equals("doc:index") ? 0 : 1, 0, 0, attr.equals("p:size") ? Long.parseLong(val) : 0L, m_isUnicode, m_prefix, err))
                            {
                                ts.m_resRcode = 3;
                                ts.m_resReason = 6777;
                                ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                                ts.m_resIns1 = err.toString();
                                ts.setAllPoolRollback();
                                exOk = false;
                                break;
                            }
                            continue;
                        }
                        if(!nativeSql.addElementAttr((Connection)con, uniqueId, attr, val, m_isUnicode, m_prefix, err))
                        {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6777;
                            ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                            ts.m_resIns1 = err.toString();
                            ts.setAllPoolRollback();
                            exOk = false;
                            break;
                        }
                    }
                } while(true);
                // A new element whose secure class is ACL gets its initial ACL. An element class
                // marked as a dynamic container takes its index id and criteria from IDXDYN and
                // IDXCRI.
                boolean aclOk = true;
                if(userSClass.equals("ACL"))
                    aclOk = m_env.m_cmdUserAcl.addInitialACL(ts, uniqueId);
                boolean dynOk = true;
                if(ec.m_DynamicContainer == 1)
                {
                    String indexId = nt.m_orgParms.getValue("IDXDYN");
                    String criteria = nt.m_orgParms.getValue("IDXCRI");
                    dynOk = m_env.m_cmdUserContainer.addDynamicCriteria(ts, uniqueId, indexId, criteria);
                }
                // The commit happens only when every step above succeeded; otherwise m_action
                // stays QUIT. On success the record is cached and handed to later stages through
                // nt.m_cElement and the private "element" slot of ts. The external id
                // owner::id::class is returned and also written back into the original parameters.
                if(exOk && aclOk && dynOk && containerOk)
                {
                    ts.setPoolCommit(m_env.m_dbPool);
                    cElement ret = new cElement(uniqueId, descr, userSClass, eClass);
                    updateCache(ret);
                    nt.m_cElement = ret;
                    ts.setPrivate("element", ret);
                    asysParmHashtable pret = new asysParmHashtable();
                    pret.setValue("elementid", convertInternalId(uniqueId, eClass));
                    nt.m_orgParms.setValue("elementid", convertInternalId(uniqueId, eClass));
                    ts.m_resParm = pret;
                    nt.m_action = nativeTrans.NEXTSTAGE;
                }
            } else
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6712;
                ts.m_resDefMsg = "Error updating asysElement table. (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
            }
            // When the engine has post-processors they receive the internal id and the engine
            // name. This runs whether or not the create succeeded.
            if(m_env.m_kernal.hasPostProcs(ts.m_engine))
            {
                nt.m_orgParms.setValue("dstEid", uniqueId);
                nt.m_orgParms.setValue("engine", ts.m_engine);
            }
        } else
        if(nt.m_op == nativeTrans.OPDELETE)
        {
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if(con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
            } else
            {
                StringBuffer err = new StringBuffer();
                String uniqueId = nt.m_orgParms.getValue("EID");
                uniqueId = convertExternalId(uniqueId);
                // The entry is dropped first so that getElementRecord reads the row from the
                // database, which confirms the element still exists. That read puts a fresh record
                // back into the cache, and getElementSClass below is then served from it.
                m_eCache.remove(uniqueId);
                cElement ce = getElementRecord(ts, uniqueId, err);
                if(ce == null)
                    return;
                // The container count is taken for nt.m_elementId as it stands, before it is
                // replaced by the internal id, and is stored under that same key in m_hBatchCount.
                // A count of -1 means the read failed.
                int cnt = nativeSql.getContainerCount((Connection)con, nt.m_elementId, m_dbType, m_prefix, err);
                if(cnt == -1)
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6739;
                    ts.m_resDefMsg = "Error deleting existing element from one of the instance tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    return;
                }
                nt.m_hBatchCount.put(nt.m_elementId, new Integer(cnt));
                nt.m_elementId = uniqueId;
                // The recycle-side id replaces only the first character with 'r' and keeps the
                // length, e.g. 2abc becomes rabc. An empty id would make setCharAt throw.
                StringBuffer reid = new StringBuffer(uniqueId);
                reid.setCharAt(0, 'r');
                String userSClass = getElementSClass(ts, uniqueId, err);
                if(nativeSql.deleteElement((Connection)con, uniqueId, reid.toString(), m_prefix, err))
                {
                    boolean aclOk = true;
                    // Deleting an element of class ACL also removes its ACL, and the commit waits
                    // for that to succeed.
                    if(userSClass.equals("ACL"))
                        aclOk = m_env.m_cmdUserAcl.deleteACL(ts, uniqueId);
                    if(aclOk)
                    {
                        ts.setPoolCommit(m_env.m_dbPool);
                        nt.m_action = nativeTrans.NEXTSTAGE;
                    }
                } else
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6739;
                    ts.m_resDefMsg = "Error deleting existing element from one of the instance tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                }
                if(m_env.m_kernal.hasPostProcs(ts.m_engine))
                {
                    nt.m_orgParms.setValue("dstEid", nt.m_elementId);
                    nt.m_orgParms.setValue("engine", ts.m_engine);
                }
            }
        } else
        if(nt.m_op == nativeTrans.OPARECYCLE)
        {
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if(con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
            } else
            {
                StringBuffer err = new StringBuffer();
                String uniqueId = nt.m_orgParms.getValue("EID");
                uniqueId = convertExternalId(uniqueId);
                // Recycle and restore each move the element between its id and the r-prefixed
                // counterpart in one nativeSql call. Unlike delete, they do not check that the
                // element exists and do not touch the cache.
                nt.m_elementId = uniqueId;
                StringBuffer reid = new StringBuffer(uniqueId);
                reid.setCharAt(0, 'r');
                if(nativeSql.removeToRecycleBin((Connection)con, uniqueId, reid.toString(), m_prefix, err))
                {
                    ts.setPoolCommit(m_env.m_dbPool);
                    nt.m_action = nativeTrans.NEXTSTAGE;
                } else
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6741;
                    ts.m_resDefMsg = "Error recycling existing element from one of the instance tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                }
                if(m_env.m_kernal.hasPostProcs(ts.m_engine))
                {
                    nt.m_orgParms.setValue("dstEid", nt.m_elementId);
                    nt.m_orgParms.setValue("engine", ts.m_engine);
                }
            }
        } else
        if(nt.m_op == nativeTrans.OPRRECYCLE)
        {
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if(con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
            } else
            {
                StringBuffer err = new StringBuffer();
                String uniqueId = nt.m_orgParms.getValue("EID");
                uniqueId = convertExternalId(uniqueId);
                nt.m_elementId = uniqueId;
                StringBuffer reid = new StringBuffer(uniqueId);
                reid.setCharAt(0, 'r');
                if(nativeSql.restoreToRecycleBin((Connection)con, uniqueId, reid.toString(), m_prefix, err))
                {
                    ts.setPoolCommit(m_env.m_dbPool);
                    nt.m_action = nativeTrans.NEXTSTAGE;
                } else
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6742;
                    ts.m_resDefMsg = "Error restoring existing element from one of the instance tables (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                }
                if(m_env.m_kernal.hasPostProcs(ts.m_engine))
                {
                    nt.m_orgParms.setValue("dstEid", nt.m_elementId);
                    nt.m_orgParms.setValue("engine", ts.m_engine);
                }
            }
        } else
        if(nt.m_op == nativeTrans.OPBATCH)
        {
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if(con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
            } else
            {
                StringBuffer err = new StringBuffer();
                // All rows go into one prepared batch that is executed once after the loop. Any
                // failure before that closes the batch and returns without executing it.
                nativeSqlBatch ps = nativeSqlBatch.callInsertElement((Connection)con, m_dbType, m_prefix, err);
                if(ps == null)
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6712;
                    ts.m_resDefMsg = "Error updating asysElement table. (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    return;
                }
                asysParmBundle b = (asysParmBundle)nt.m_orgData;
                String uniqueId = "";
                int fileIndex = 0;
                StringBuffer batchItems = null;
                if(m_env.m_kernal.hasPostProcs(ts.m_engine))
                    batchItems = new StringBuffer();
                int i = 0;
                do
                {
                    if(i >= b.count())
                        break;
                    asysParmHashtable e = (asysParmHashtable)b.get(i);
                    // Items with a document take reserved ids from nt.m_batchPuts in order, and
                    // only those items advance fileIndex. Example: items doc, no doc, doc use
                    // m_batchPuts[0], a new makeId value, and then m_batchPuts[1].
                    String file = e.getValue("document");
                    if(file != null && file.length() > 0)
                    {
                        nativeTrans.batchItem bi = (nativeTrans.batchItem)nt.m_batchPuts.elementAt(fileIndex);
                        fileIndex++;
                        uniqueId = bi.m_putId;
                    } else
                    {
                        uniqueId = makeId(null);
                    }
                    // The chosen id is written back into the item so that later stages can see it.
                    e.setValue("elementId", uniqueId);
                    String descr = e.getValue("description");
                    String userSClass = e.getValue("SecureClassID");
                    String eClass = e.getValue("EClassID");
                    // The class lookup serves only to check that the class exists; a missing class
                    // aborts the whole batch.
                    asysEClass.EClassClass ec = getEClass(ts, eClass, err);
                    if(ec == null)
                    {
                        try
                        {
                            ps.close();
                        }
                        catch(SQLException sQLException) { }
                        return;
                    }
                    // Builds a comma-separated list of internal ids for post-processors, with no
                    // separator after the last item; ids a, b, c give a,b,c.
                    if(batchItems != null)
                    {
                        batchItems.append(uniqueId);
                        if(i < b.count() - 1)
                            batchItems.append(",");
                    }
                    if(!ps.insertCallElement(uniqueId, descr, userSClass, eClass, m_isUnicode, err))
                    {
                        ts.m_resRcode = 3;
                        ts.m_resReason = 6712;
                        ts.m_resDefMsg = "Error updating asysElement table. (%1).";
                        ts.m_resIns1 = err.toString();
                        ts.m_state = 8;
                        try
                        {
                            ps.close();
                        }
                        catch(SQLException sQLException1) { }
                        return;
                    }
                    i++;
                } while(true);
                // Counted once per batch, not once per item.
                m_env.m_stats.update("Batch Creates", 1);
                boolean ok = ps.execute(err);
                if(!ok)
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6712;
                    ts.m_resDefMsg = "Error updating asysElement table. (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                } else
                {
                    if(batchItems != null)
                    {
                        nt.m_orgParms.setValue("dstEid", batchItems.toString());
                        nt.m_orgParms.setValue("engine", ts.m_engine);
                    }
                    ts.setPoolCommit(m_env.m_dbPool);
                    nt.m_action = nativeTrans.NEXTSTAGE;
                }
            }
        } else
        if(nt.m_op == nativeTrans.OPEMPTY || nt.m_op == nativeTrans.OPDELETESCHED)
        {
            Object con = ts.m_db.getCon(m_env.m_dbPool);
            if(con == null)
            {
                ts.m_state = 1;
                ts.m_db.m_needPool = m_env.m_dbPool;
            } else
            {
                StringBuffer err = new StringBuffer();
                StringBuffer batchItems = null;
                if(m_env.m_kernal.hasPostProcs(ts.m_engine))
                    batchItems = new StringBuffer();
                // nt.m_emptyList holds one parameter table per element, each carrying an external
                // id under eid.
                asysParmList plist = (asysParmList)nt.m_emptyList;
                int i = 0;
                do
                {
                    if(i >= plist.count())
                        break;
                    asysParmHashtable h = (asysParmHashtable)plist.get(i);
                    String uniqueId = h.getValue("eid");
                    // Both forms of the id are kept. The internal id is used for lookups, deletion
                    // and the cache; the external eid is used for the container count and as the
                    // m_hBatchCount key.
                    String eid = uniqueId;
                    h.getValue("type");
                    uniqueId = convertExternalId(uniqueId);
                    if(batchItems != null)
                    {
                        batchItems.append(uniqueId);
                        if(i < plist.count() - 1)
                            batchItems.append(",");
                    }
                    // Removing the entry before the read forces a database check. The read puts
                    // the record back in the cache, which is why it is removed again after the
                    // delete.
                    m_eCache.remove(uniqueId);
                    cElement ce = getElementRecord(ts, uniqueId, err);
                    // For a scheduler delete, a missing element is counted in
                    // m_schedulerDeleteErrorCnt, logged and skipped, and the result code set by
                    // readElementRecord is reset to 0 so the run goes on. For an empty operation,
                    // the first missing element ends the call without a commit.
                    if(ce == null)
                    {
                        if(nt.m_op != nativeTrans.OPDELETESCHED)
                            return;
                        ts.m_trans.m_schedulerDeleteErrorCnt++;
                        m_log.debug(0, "scheduler deleted asysElement Table Element %1 not found in the database.", uniqueId, "");
                        ts.m_resRcode = 0;
                    } else
                    {
                        int cnt = nativeSql.getContainerCount((Connection)con, eid, m_dbType, m_prefix, err);
                        if(cnt == -1)
                        {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6739;
                            ts.m_resDefMsg = "Error deleting existing element from one of the instance tables (%1).";
                            ts.m_resIns1 = err.toString();
                            ts.m_state = 8;
                            return;
                        }
                        nt.m_hBatchCount.put(eid, new Integer(cnt));
                        StringBuffer reid = new StringBuffer(uniqueId);
                        reid.setCharAt(0, 'r');
                        String userSClass = getElementSClass(ts, uniqueId, err);
                        if(!nativeSql.deleteElement((Connection)con, uniqueId, reid.toString(), m_prefix, err))
                        {
                            ts.m_resRcode = 3;
                            ts.m_resReason = 6739;
                            ts.m_resDefMsg = "Error deleting existing element from one of the instance tables (%1).";
                            ts.m_resIns1 = err.toString();
                            ts.m_state = 8;
                            return;
                        }
                        m_eCache.remove(uniqueId);
                        if(nt.m_op == nativeTrans.OPDELETESCHED)
                            m_log.debug(0, "scheduler deleted elementid (%1)", uniqueId, "");
                        boolean aclOk = true;
                        if(userSClass.equals("ACL"))
                            aclOk = m_env.m_cmdUserAcl.deleteACL(ts, uniqueId);
                        if(!aclOk)
                            return;
                    }
                    i++;
                } while(true);
                // The commit covers every element deleted in the loop; any earlier return leaves
                // all of them uncommitted.
                ts.setPoolCommit(m_env.m_dbPool);
                nt.m_action = nativeTrans.NEXTSTAGE;
                if(batchItems != null)
                {
                    nt.m_orgParms.setValue("dstEid", batchItems.toString());
                    nt.m_orgParms.setValue("engine", ts.m_engine);
                }
            }
        }
    }

    /**
     * Stores e under its internal id, so later getElementRecord and getElementSClass calls are
     * served from memory.
     */
    public void updateCache(cElement e)
    {
        m_eCache.put(e.m_elementId, e);
    }

    /**
     * Returns an element's secure class and accepts either an internal or an external id. An empty
     * string means the record could not be read; readElementRecord has then already set the error
     * or the connection request on ts. Callers test for length 0 and return.
     */
    public String getElementSClass(asysTransState ts, String eid, StringBuffer err)
    {
        String ret = "";
        String id = convertExternalId(eid);
        cElement e = (cElement)m_eCache.get(id);
        if(e == null)
        {
            e = readElementRecord(ts, id, err);
            if(e != null)
            {
                m_eCache.put(e.m_elementId, e);
                ret = e.m_userSClass;
            }
        } else
        {
            ret = e.m_userSClass;
        }
        return ret;
    }

    /**
     * Returns the cached record for an id, reading and caching it on a miss. Null means not found,
     * a database error or no connection, each already reported on ts by readElementRecord. The
     * object returned is the one held in the cache, so changing its fields changes the cached
     * copy.
     */
    public cElement getElementRecord(asysTransState ts, String eid, StringBuffer err)
    {
        cElement ret = null;
        String id = convertExternalId(eid);
        ret = (cElement)m_eCache.get(id);
        if(ret == null)
        {
            ret = readElementRecord(ts, id, err);
            if(ret != null)
                m_eCache.put(ret.m_elementId, ret);
        }
        return ret;
    }

    /**
     * Builds a new internal element id from the agent's current time, or from use when given,
     * formatted as yyyyMMddHHmmss and followed by a two-character base-36 counter. The counter
     * restarts whenever the stamp changes. m_lastId holds the last stamp and m_ticker the next
     * counter value; both persist across calls, and synchronization keeps two callers from
     * receiving the same counter value.
     */
    public synchronized String makeId(Date use)
    {
        String ret = "";
        if(use == null)
            ret = m_idFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
        else
            ret = m_idFormatter.format(use);
        // In cloud farm mode the stamp keeps only characters 2 to 13, dropping the two leading
        // year digits, and asysAgent.m_lastIp is inserted between the stamp and the counter.
        if(asysAgentData.m_farmCloud)
        {
            if(m_env.m_kernal.m_shell.m_farmEid)
            {
                // With farm ids, each farm member's counter starts at its unit code times 324 for
                // every new stamp. Example: unit code 2 starts at 648, which is i0 in base 36. On
                // this path the cap below is 1296, not k.
                int i = Integer.parseInt(m_env.m_kernal.m_shell.m_farmUCode);
                int j = i * 324;
                int k = j + 324;
                if(!m_lastId.equals(ret))
                {
                    m_ticker = j;
                    m_lastId = ret;
                }
            } else
            if(!m_lastId.equals(ret))
            {
                m_ticker = 0;
                m_lastId = ret;
            }
            // Counter values below 36 are padded to two characters: 5 becomes 05, and 40 becomes
            // 14.
            String stick = Integer.toString(m_ticker, 36);
            if(stick.length() < 2)
                stick = (new StringBuilder()).append("0").append(stick).toString();
            ret = (new StringBuilder()).append(ret.substring(2, 14)).append(asysAgent.m_lastIp).append(stick).toString();
            m_ticker++;
            // Once the counter passes the cap, the call waits 500 ms and calls itself again, and
            // the retried id replaces the one built in this call. After the wait the stamp has
            // normally moved on, so the counter restarts.
            if(m_ticker > 1296)
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch(Exception exception) { }
                ret = makeId(null);
            }
        } else
        {
            // A positive machine id is added to the stamp's first digit, and replaceFirst
            // substitutes the sum at that digit's first occurrence. Example: machine id 3 and a
            // stamp starting with 2 give a stamp starting with 5. A sum of 10 or more lengthens
            // the stamp by one character.
            if(asysAgent.m_machineId > 0)
            {
                String tmp = ret.substring(0, 1);
                ret = ret.replaceFirst(tmp, Integer.toString(asysAgent.m_machineId + Integer.parseInt(tmp)));
            }
            // Without farming, the counter runs upward from 0 for each stamp, with a cap of 1296.
            if(!m_env.m_kernal.m_shell.m_farmEnabled && !m_env.m_kernal.m_shell.m_farmEid)
            {
                if(!m_lastId.equals(ret))
                {
                    m_ticker = 0;
                    m_lastId = ret;
                }
                String stick = Integer.toString(m_ticker, 36);
                if(stick.length() < 2)
                    stick = (new StringBuilder()).append("0").append(stick).toString();
                ret = (new StringBuilder()).append(ret).append(stick).toString();
                m_ticker++;
                if(m_ticker > 1296)
                {
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch(Exception exception1) { }
                    ret = makeId(null);
                }
            } else
            if(m_env.m_kernal.m_shell.m_farmEid)
            {
                // With farm ids, the counter for each stamp starts at the unit code times 324 and
                // may go up to k, which is the start of the next member's block. Example: unit
                // code 1 starts at 324, which is 90 in base 36, and retries once the counter
                // passes 648. A non-numeric unit code makes parseInt throw.
                int i = Integer.parseInt(m_env.m_kernal.m_shell.m_farmUCode);
                int j = i * 324;
                int k = j + 324;
                if(!m_lastId.equals(ret))
                {
                    m_ticker = j;
                    m_lastId = ret;
                }
                String stick = Integer.toString(m_ticker, 36);
                if(stick.length() < 2)
                    stick = (new StringBuilder()).append("0").append(stick).toString();
                ret = (new StringBuilder()).append(ret).append(stick).toString();
                m_ticker++;
                if(m_ticker > k)
                {
                    try
                    {
                        Thread.currentThread();
                        Thread.sleep(500L);
                    }
                    catch(Exception exception2) { }
                    ret = makeId(null);
                }
            } else
            {
                // Farming enabled without farm ids uses the same blocks of 324 counter values per
                // member.
                int i = Integer.parseInt(m_env.m_kernal.m_shell.m_farmUCode);
                int j = i * 324;
                int k = j + 324;
                if(!m_lastId.equals(ret))
                {
                    m_ticker = j;
                    m_lastId = ret;
                }
                String stick = Integer.toString(m_ticker, 36);
                if(stick.length() < 2)
                    stick = (new StringBuilder()).append("0").append(stick).toString();
                ret = (new StringBuilder()).append(ret).append(stick).toString();
                m_ticker++;
                if(m_ticker > k)
                {
                    try
                    {
                        Thread.currentThread();
                        Thread.sleep(500L);
                    }
                    catch(Exception exception3) { }
                    ret = makeId(null);
                }
            }
        }
        return ret;
    }

    /**
     * Applies the same stamp, machine-id and counter rules as the non-farm branch of makeId, but
     * never reads m_env, so it can run without an environment. It shares m_ticker and m_lastId
     * with makeId.
     */
    public synchronized String makeId_test(Date use)
    {
        String ret = "";
        if(use == null)
            ret = m_idFormatter.format(new Date(asysAgent.getCurrentTimeMillis()));
        else
            ret = m_idFormatter.format(use);
        if(asysAgent.m_machineId > 0)
        {
            String tmp = ret.substring(0, 1);
            ret = ret.replaceFirst(tmp, Integer.toString(asysAgent.m_machineId + Integer.parseInt(tmp)));
        }
        if(!m_lastId.equals(ret))
        {
            m_ticker = 0;
            m_lastId = ret;
        }
        String stick = Integer.toString(m_ticker, 36);
        if(stick.length() < 2)
            stick = (new StringBuilder()).append("0").append(stick).toString();
        ret = (new StringBuilder()).append(ret).append(stick).toString();
        m_ticker++;
        if(m_ticker > 1296)
        {
            try
            {
                Thread.sleep(500L);
                System.out.println("Thread.spleep(500)");
            }
            catch(Exception exception) { }
            ret = makeId_test(null);
        }
        return ret;
    }

    /**
     * Returns the day before year/month/day as yyyyMMdd. month is appended as given, so for a day
     * above 1 it must already have two digits. The calendar is set to the first of the previous
     * month (Calendar counts months from 0, hence month - 2), and field 5, the day of the month,
     * gives that month's length for a first-of-month input.
     */
    public static String getPrevDate(String year, String month, String day)
    {
        GregorianCalendar cl = new GregorianCalendar();
        cl.set(Integer.parseInt(year), Integer.parseInt(month) - 2, 1);
        int lastDate = cl.getActualMaximum(5);
        int intDate = Integer.parseInt(day);
        String res = "";
        // Example: day 15 of month 06 gives the year, 06 and 14. Day 1 of month 03 gives the year,
        // 02 and the length of February in that year. Day 1 of month 01 gives the previous year
        // followed by 1231.
        if(intDate > 1)
            res = (new StringBuilder()).append(res).append(year).append(month).append(getTwoByteDate(intDate - 1)).toString();
        else
        if(intDate <= 1)
        {
            int monVal = Integer.parseInt(month);
            if(monVal > 1)
            {
                res = (new StringBuilder()).append(res).append(year).append(getTwoByteDate(monVal - 1)).append(Integer.toString(lastDate)).toString();
            } else
            {
                int yearVal = Integer.parseInt(year);
                res = (new StringBuilder()).append(res).append(Integer.toString(yearVal - 1)).append("1231").toString();
            }
        }
        return res;
    }

    /**
     * Returns the day after as yyyyMMdd, using the length of the given month (month - 1 because
     * Calendar counts months from 0). A day at or past the month's end rolls to the first of the
     * next month, and month 12 rolls to 0101 of the next year.
     */
    public static String getNextDate(String year, String month, String day)
    {
        GregorianCalendar cl = new GregorianCalendar();
        cl.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
        int lastDate = cl.getActualMaximum(5);
        int intDate = Integer.parseInt(day);
        String res = "";
        if(lastDate > intDate)
            res = (new StringBuilder()).append(res).append(year).append(month).append(getTwoByteDate(intDate + 1)).toString();
        else
        if(lastDate <= intDate)
        {
            int monVal = Integer.parseInt(month);
            if(monVal < 12)
            {
                res = (new StringBuilder()).append(res).append(year).append(getTwoByteDate(monVal + 1)).append("01").toString();
            } else
            {
                int yearVal = Integer.parseInt(year);
                res = (new StringBuilder()).append(res).append(Integer.toString(yearVal + 1)).append("0101").toString();
            }
        }
        return res;
    }

    /**
     * Pads values 0 to 9 with a leading zero to two digits; 10 and above are returned unchanged.
     */
    private static String getTwoByteDate(int val)
    {
        String ret = "";
        int rem = val / 10;
        if(rem > 0)
            ret = Integer.toString(val);
        else
            ret = (new StringBuilder()).append("0").append(Integer.toString(val)).toString();
        return ret;
    }

    /**
     * Returns the middle part of an external id owner::id::class, so A::B::C gives B. An id
     * without '::', or one that starts with it, is returned unchanged, which lets internal ids
     * pass through. An id with '::' after its first character needs a second one, otherwise
     * substring receives -1 and throws.
     */
    public static String convertExternalId(String id)
    {
        String ret = id;
        int pos = id.indexOf("::");
        if(pos > 0)
        {
            id = id.substring(pos + 2, id.length());
            pos = id.indexOf("::");
            ret = id.substring(0, pos);
        }
        return ret;
    }

    /**
     * Builds the external form from this agent's m_ourId, the internal id and the class;
     * convertExternalId takes the middle part back out.
     */
    public String convertInternalId(String id, String eClass)
    {
        return (new StringBuilder()).append(m_env.m_ourId).append("::").append(id).append("::").append(eClass).toString();
    }

    /**
     * Returns the text after the last '::', which is the class part of an external id, or an empty
     * string when there is no separator or it sits at the start.
     */
    public static String getIdEClass(String id)
    {
        int pos = id.lastIndexOf("::");
        if(pos > 0)
            return id.substring(pos + 2, id.length());
        else
            return "";
    }

    /**
     * Uses the element-class pool. getUserResults reports a missing connection through its return
     * code, and setEClassResults turns that into a connection request, or adds a USER_ANY filter
     * token on success.
     */
    private void handleGetEClasses(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool_EClass);
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();
        int ret = m_env.m_eClasses.getUserResults(con, res, err);
        setEClassResults(ret, res, ts, err, "USER_ANY");
    }

    /**
     * A successful attribute read is returned directly with state 8, without the filter token that
     * setEClassResults would add.
     */
    private void handleGetEClassAttr(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool_EClass);
        String eClassId = p.getValue("eclassid");
        asysParmResult res = new asysParmResult();
        StringBuffer err = new StringBuffer();
        int ret = m_env.m_eClasses.getAttrResults(eClassId, con, res, err);
        if(ret == asysEClass.OK)
        {
            ts.m_resData = res;
            ts.m_state = 8;
        } else
        {
            setEClassResults(ret, null, ts, err, "");
        }
    }

    /**
     * Reads all attribute rows for an element the caller may view; null values become empty
     * strings and other values are trimmed. An element whose secure class cannot be read returns
     * early with the error already set by readElementRecord.
     */
    private void handleGetElementAttrs(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            StringBuffer err = new StringBuffer();
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            String userSClass = getElementSClass(ts, eid, err);
            if(userSClass.length() == 0)
                return;
            if(!m_env.beenAuthorized(ts, eid, userSClass, "USER_VIEW"))
                return;
            nativeSqlResult res = new nativeSqlResult();
            boolean ok = nativeSql.getElementAttrs((Connection)con, eid, res, m_dbType, m_prefix, err);
            if(!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6777;
                ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
            } else
            {
                Object rs = res.m_resSet;
                asysParmResult dres = new asysParmResult();
                dres.getColumnList().setValues("ELEMENTID", "ATTR", "ATTRVAL");
                dres.getColumnClass().setValues("", "", "");
                try
                {
                    while(((ResultSet)rs).next()) 
                    {
                        eid = ((ResultSet)rs).getString(1).trim();
                        String attr = ((ResultSet)rs).getString(2).trim();
                        String attrval = ((ResultSet)rs).getString(3);
                        if(attrval != null)
                            attrval = attrval.trim();
                        else
                            attrval = "";
                        asysParmVector row = new asysParmVector();
                        row.setValues("", "", eid, attr, attrval);
                        dres.add(row);
                    }
                    ts.m_resData = dres;
                    ts.m_state = 8;
                    ((ResultSet)rs).close();
                    res.m_statement.close();
                }
                catch(Exception e)
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6777;
                    ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                    ts.m_resIns1 = e.getMessage();
                    ts.m_state = 8;
                    try
                    {
                        ((ResultSet)rs).close();
                        res.m_statement.close();
                    }
                    catch(Exception exception) { }
                }
            }
        }
    }

    /**
     * Adds one attribute after a USER_UPDATE check, then commits or rolls back that single
     * statement; m_state 8 is set either way.
     */
    private void handleAddElementAttr(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            StringBuffer err = new StringBuffer();
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            String userSClass = getElementSClass(ts, eid, err);
            if(userSClass.length() == 0)
                return;
            if(!m_env.beenAuthorized(ts, eid, userSClass, "USER_UPDATE"))
                return;
            String attr = p.getValue("attr");
            String val = p.getValue("value");
            boolean ok = nativeSql.addElementAttr((Connection)con, eid, attr, val, m_isUnicode, m_prefix, err);
            if(!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6777;
                ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            } else
            {
                ts.setPoolCommit(m_env.m_dbPool);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Removes one attribute under the same checks and commit rules as handleAddElementAttr.
     */
    private void handleDelElementAttr(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            StringBuffer err = new StringBuffer();
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            String userSClass = getElementSClass(ts, eid, err);
            if(userSClass.length() == 0)
                return;
            if(!m_env.beenAuthorized(ts, eid, userSClass, "USER_UPDATE"))
                return;
            String attr = p.getValue("attr");
            boolean ok = nativeSql.delElementAttr((Connection)con, eid, attr, m_isUnicode, m_prefix, err);
            if(!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6777;
                ts.m_resDefMsg = "Error accessing the asysElementAttr table (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            } else
            {
                ts.setPoolCommit(m_env.m_dbPool);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Needs no database connection when the record is cached. It copies the description and both
     * classes into the request table and returns that same table as the result.
     */
    private void handleGetElementProps(asysTransState ts, asysParmHashtable p)
    {
        String eid = p.getValue("eid");
        eid = convertExternalId(eid);
        StringBuffer err = new StringBuffer();
        cElement e = getElementRecord(ts, eid, err);
        if(e != null)
        {
            if(!m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_VIEW"))
                return;
            p.setValue("DESC", e.m_descr);
            p.setValue("SCLA", e.m_userSClass);
            p.setValue("ECLA", e.m_eClassId);
            ts.m_resParm = p;
            ts.m_state = 8;
        }
    }

    /**
     * On success the description is also changed on the cached record, so no reload is needed.
     */
    private void handleUpdElementDescr(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            StringBuffer err = new StringBuffer();
            cElement e = getElementRecord(ts, eid, err);
            if(e == null)
                return;
            if(!m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_UPDATE"))
                return;
            String descr = p.getValue("descr");
            if(!nativeSql.updElementDescr((Connection)con, eid, descr, m_isUnicode, m_prefix, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6778;
                ts.m_resDefMsg = "Error updating the asysElement table (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            } else
            {
                e.m_descr = descr;
                ts.setPoolCommit(m_env.m_dbPool);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Moving an element to another secure class needs USER_DELETE on the old class and USER_CREATE
     * on the new one. An old ACL is deleted before the update, and a new initial ACL is added
     * after it when the new class is ACL. If either ACL step fails, the call returns before the
     * commit and before m_state is set.
     */
    private void handleUpdElementSClass(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            StringBuffer err = new StringBuffer();
            cElement e = getElementRecord(ts, eid, err);
            if(e == null)
                return;
            if(!m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_DELETE"))
                return;
            String newSClass = p.getValue("sclass");
            if(!m_env.beenAuthorized(ts, eid, newSClass, "USER_CREATE"))
                return;
            if(e.m_userSClass.equals("ACL") && !m_env.m_cmdUserAcl.deleteACL(ts, eid))
                return;
            if(!nativeSql.updElementSecureClass((Connection)con, eid, newSClass, m_isUnicode, m_prefix, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6778;
                ts.m_resDefMsg = "Error updating the asysElement table (%1).";
                ts.m_resIns1 = err.toString();
                ts.setAllPoolRollback();
            } else
            {
                if(newSClass.equals("ACL") && !m_env.m_cmdUserAcl.addInitialACL(ts, eid))
                    return;
                e.m_userSClass = newSClass;
                ts.setPoolCommit(m_env.m_dbPool);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Lists cross-references of an element the caller has USER_ANY access to. Text columns are
     * trimmed and nulls become empty strings, then the rows go to m_env.filterResults with
     * USER_ANY.
     */
    private void handleGetElementXRefs(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            StringBuffer err = new StringBuffer();
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            String userSClass = getElementSClass(ts, eid, err);
            if(userSClass.length() == 0)
                return;
            if(!m_env.beenAuthorized(ts, eid, userSClass, "USER_ANY"))
                return;
            nativeSqlResult res = new nativeSqlResult();
            boolean ok = nativeSql.getElementXRefs((Connection)con, eid, res, m_dbType, m_prefix, err);
            if(!ok)
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6780;
                ts.m_resDefMsg = "Error accessing the asysXRef table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
            } else
            {
                Object rs = res.m_resSet;
                asysParmResult dres = new asysParmResult();
                dres.getColumnList().setValues("ELEMENTID", "ATTACHID", "DESCR", "CONN", "CONTENT", "CTYPE", "ISREDACT", "USERSCLASS");
                dres.getColumnClass().setValues("", "", "", "", "", "", "", "");
                try
                {
                    while(((ResultSet)rs).next()) 
                    {
                        String elementId = ((ResultSet)rs).getString(1).trim();
                        String attachId = ((ResultSet)rs).getString(2).trim();
                        String descr = ((ResultSet)rs).getString(3);
                        String connect = ((ResultSet)rs).getString(4);
                        String content = ((ResultSet)rs).getString(5);
                        String ctype = ((ResultSet)rs).getString(6).trim();
                        String isRedact = ((ResultSet)rs).getString(7).trim();
                        userSClass = ((ResultSet)rs).getString(8).trim();
                        if(descr == null)
                            descr = "";
                        else
                            descr = descr.trim();
                        if(connect == null)
                            connect = "";
                        else
                            connect = connect.trim();
                        if(content == null)
                            content = "";
                        else
                            content = content.trim();
                        asysParmVector row = new asysParmVector();
                        row.setValues("", userSClass);
                        row.setValues(elementId, attachId, descr, connect, content, ctype, isRedact, userSClass);
                        dres.add(row);
                    }
                    m_env.filterResults((Connection)con, ts, dres, "USER_ANY");
                    ((ResultSet)rs).close();
                    res.m_statement.close();
                }
                catch(Exception e)
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6780;
                    ts.m_resDefMsg = "Error accessing the asysXRef table (%1).";
                    ts.m_resIns1 = err.toString();
                    ts.m_state = 8;
                    try
                    {
                        ((ResultSet)rs).close();
                        res.m_statement.close();
                    }
                    catch(Exception exception) { }
                }
            }
        }
    }

    /**
     * Needs USER_UPDATE on the element and USER_CREATE on the secure class given for the new
     * cross-reference. ctype and isredact must be integer strings, or parseInt throws.
     */
    private void handleAddElementXRef(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            StringBuffer err = new StringBuffer();
            cElement e = getElementRecord(ts, eid, err);
            if(e == null)
                return;
            if(!m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_UPDATE"))
                return;
            String newSClass = p.getValue("sclass");
            if(!m_env.beenAuthorized(ts, eid, newSClass, "USER_CREATE"))
                return;
            String attachId = p.getValue("attachid");
            String descr = p.getValue("descr");
            String connect = p.getValue("connect");
            String content = p.getValue("content");
            int cType = Integer.parseInt(p.getValue("ctype"));
            int isRedact = Integer.parseInt(p.getValue("isredact"));
            if(!nativeSql.addElementXRef((Connection)con, eid, attachId, descr, connect, content, cType, isRedact, newSClass, m_isUnicode, m_prefix, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6780;
                ts.m_resDefMsg = "Error accessing the asysXRef table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                ts.setAllPoolRollback();
            } else
            {
                ts.setPoolCommit(m_env.m_dbPool);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Makes three checks, all USER_UPDATE: on the element's class, on the cross-reference's
     * current class as read by getXRefSecureClass, and on the class requested in sclass.
     */
    private void handleUpdElementXRef(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            StringBuffer err = new StringBuffer();
            cElement e = getElementRecord(ts, eid, err);
            if(e == null)
                return;
            if(!m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_UPDATE"))
                return;
            String attachId = p.getValue("attachid");
            StringBuffer sclass = new StringBuffer();
            if(!nativeSql.getXRefSecureClass((Connection)con, eid, attachId, sclass, m_dbType, m_isUnicode, m_prefix, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6780;
                ts.m_resDefMsg = "Error accessing the asysXRef table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }
            if(!m_env.beenAuthorized(ts, eid, sclass.toString(), "USER_UPDATE"))
                return;
            String newSClass = p.getValue("sclass");
            if(!m_env.beenAuthorized(ts, eid, newSClass, "USER_UPDATE"))
                return;
            String descr = p.getValue("descr");
            String connect = p.getValue("connect");
            String content = p.getValue("content");
            int cType = Integer.parseInt(p.getValue("ctype"));
            int isRedact = Integer.parseInt(p.getValue("isredact"));
            if(!nativeSql.updElementXRef((Connection)con, eid, attachId, descr, connect, content, cType, isRedact, newSClass, m_isUnicode, m_prefix, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6780;
                ts.m_resDefMsg = "Error accessing the asysXRef table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                ts.setAllPoolRollback();
            } else
            {
                ts.setPoolCommit(m_env.m_dbPool);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Needs USER_UPDATE on the element and USER_DELETE on the cross-reference's own secure class.
     */
    private void handleDelElementXRef(asysTransState ts, asysParmHashtable p)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            String eid = p.getValue("eid");
            eid = convertExternalId(eid);
            StringBuffer err = new StringBuffer();
            cElement e = getElementRecord(ts, eid, err);
            if(e == null)
                return;
            if(!m_env.beenAuthorized(ts, eid, e.m_userSClass, "USER_UPDATE"))
                return;
            String attachId = p.getValue("attachid");
            StringBuffer sclass = new StringBuffer();
            if(!nativeSql.getXRefSecureClass((Connection)con, eid, attachId, sclass, m_dbType, m_isUnicode, m_prefix, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6780;
                ts.m_resDefMsg = "Error accessing the asysXRef table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                return;
            }
            if(!m_env.beenAuthorized(ts, eid, sclass.toString(), "USER_DELETE"))
                return;
            if(!nativeSql.delElementXRef((Connection)con, eid, attachId, m_isUnicode, m_prefix, err))
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6780;
                ts.m_resDefMsg = "Error accessing the asysXRef table (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                ts.setAllPoolRollback();
            } else
            {
                ts.setPoolCommit(m_env.m_dbPool);
            }
            ts.m_state = 8;
        }
    }

    /**
     * Looks up an element class on the element-class pool. On failure, an empty err buffer is
     * taken as a missing connection and any text as a database error, and setEClassResults records
     * the matching state.
     */
    public asysEClass.EClassClass getEClass(asysTransState ts, String classId, StringBuffer err)
    {
        asysEClass.EClassClass ret = null;
        Object con = ts.m_db.getCon(m_env.m_dbPool_EClass);
        ret = m_env.m_eClasses.getEClass(con, classId, err);
        if(ret == null)
        {
            int realErr = asysEClass.DBERROR;
            if(err.length() == 0)
                realErr = asysEClass.NEEDCON;
            setEClassResults(realErr, null, ts, err, "");
        }
        return ret;
    }

    /**
     * Reads an element row into a fresh cElement. A successful query that leaves m_elementId empty
     * means no row and is reported as reason 6714; a failed query is reported as reason 6713; a
     * missing connection sets a connection request. Every failure returns null.
     */
    private cElement readElementRecord(asysTransState ts, String eid, StringBuffer err)
    {
        Object con = ts.m_db.getCon(m_env.m_dbPool);
        cElement ret = null;
        if(con == null)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool;
        } else
        {
            ret = new cElement();
            if(nativeSql.getElementRecord((Connection)con, eid, ret, m_dbType, m_prefix, err))
            {
                if(ret.m_elementId.equals(""))
                {
                    ts.m_resRcode = 3;
                    ts.m_resReason = 6714;
                    ts.m_resDefMsg = "Element %1 not found in the database.";
                    ts.m_resIns1 = eid;
                    ts.m_state = 8;
                    ret = null;
                }
            } else
            {
                ts.m_resRcode = 3;
                ts.m_resReason = 6713;
                ts.m_resDefMsg = "Error reading or accessing the asysElement table. (%1).";
                ts.m_resIns1 = err.toString();
                ts.m_state = 8;
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Maps an element-class return code onto ts. NEEDCON asks for the element-class pool, and
     * DBERROR records reason 6700. A result is returned with a filter token for access and state
     * 7; anything else just sets state 8.
     */
    private void setEClassResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
    {
        if(ret == asysEClass.NEEDCON)
        {
            ts.m_state = 1;
            ts.m_db.m_needPool = m_env.m_dbPool_EClass;
        } else
        if(ret == asysEClass.DBERROR)
        {
            ts.m_resRcode = 3;
            ts.m_resReason = 6700;
            ts.m_resDefMsg = "Error accessing the entity class tables (%1).";
            ts.m_resIns1 = err.toString();
            ts.m_state = 8;
        } else
        if(res != null)
        {
            ts.m_resData = res;
            ts.m_auth.addFilterResToken(access);
            ts.m_state = 7;
        } else
        {
            ts.m_state = 8;
        }
    }

    /**
     * Supplies pools, kernel, class table, authorization checks and statistics; most methods
     * dereference it.
     */
    private nativeMain m_env;
    private boolean m_isUnicode;
    private int m_dbType;
    /**
     * Table prefix passed to every nativeSql call.
     */
    private String m_prefix;
    private asysLogIF m_log;
    /**
     * Used only inside the synchronized makeId and makeId_test.
     */
    private SimpleDateFormat m_idFormatter;
    private String m_ipAddress;
    /**
     * Next counter value for the stamp held in m_lastId; it is reset or rebased whenever the stamp
     * changes.
     */
    private int m_ticker;
    private String m_lastId;
    private String m_lastIp;
    /**
     * Element records keyed by internal id, shared by all handlers.
     */
    private asysCache m_eCache;
}
