/*
 * Runs the database gateway agent. The conf callbacks startParms and endParms gather pools, kernal
 * and option settings, farm peers, handlers, mime types and conf-defined components. start opens
 * the connection pools and loads the engine definitions on the main pool. startReady then builds
 * the engines, auth managers and post procs on one main-pool connection and starts the kernal with
 * them. processAsync passes each transaction to the kernal or answers it locally. The OPTIONS
 * fields are static, so every instance shares them and the last OPTIONS element read wins.
 */
package com.melrelix.agents.data;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.data.asysadmin.asysDomain;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The DATA agent: the database gateway. It keeps the connection pools, the engines, auth
 * managers and post procs (from its conf elements and from the farm tables of its main pool),
 * and hands their transactions to the kernal.
 *
 * Conf elements inside its AGENT element:
 *  DBPOOL NAME DRIVER USER PSWD COUNT PRECONNECT UNICODE DBTYPE MAXTRANS PREFIX
 *         CONNECTIONPROPERTIES CONNECTIONTIMEOUT, with one CONNECT URL a connect string inside
 *  KERNAL MAINPOOL LISTDIR LISTTIMEOUT MINTHREADS MAXTHREADS THREADALIVE RETRIES DISPATCH
 *         CHECKQUERYTIMEOUT VALIDATIONINTERVAL USEDBDEFS
 *  OPTIONS CHECKSUM CHECKSUMOPTIONAL LOCALTIME BATCHUPDATE RESERVEVOLUMELIMIT RESERVEVOLUMEITER
 *         ITERCHECKPHYSICAL ITERCHECKACTIVE ONERRORREADONLY USABLESPACECHECK TABLEPARTITION
 *         MEMCACHE XEDRMUSERCLASS AUDITAGENT AUDITSERVER
 *  FARM ENABLED CLOUD EID UCODE; FARMSERVER ADDRESS PORT (one a peer)
 *  HANDLER KEY VALUE; MIMETYPE EXT TYPE ICON
 *  ENGINE / AUTHMNGR / POSTPROC ID CLASS (+ their own attributes, ENGn for the engines an auth
 *         manager or post proc serves)
 */
public class asysAgentData extends asysAgent
{
	// Settings read by the engines (OPTIONS)
	public static int		m_checkSum = 0;				// 1940 = checksum of content kept
	public static boolean	m_checkSumOptional = false;
	public static boolean	volumeidVarchar = false;
	/**
	 * Taken from the JVM default time zone ID when the class loads; a non-empty LOCALTIME replaces
	 * it.
	 */
	public static String	m_localTime = TimeZone.getDefault().getID();
	public static boolean	m_batchUpdate = false;
	public static boolean	m_bUsingInspector = false;
	public static int		m_reserveVolumeLimit = 0;
	public static int		m_reserveVolumeIter = 60;
	public static int		m_iterCheckPhysical = 0;
	public static int		m_iterCheckActive = 0;
	public static boolean	m_onErrorReadOnly = false;
	public static boolean	m_usablespaceCheck = false;
	public static boolean	m_tablePartition = false;
	public static boolean	m_farmCloud = false;
	/**
	 * Kept as text; the MEMCACHE value is stored as given, not parsed.
	 */
	public static String	m_memcache = "250";
	public static String	m_xedrmuserclass = "";

	// Farm (FARM, FARMSERVER)
	public boolean			m_farmEnabled = false;
	/**
	 * Parallel to m_farmServerPort: index i of both vectors is one FARMSERVER element, with ""
	 * where ADDRESS or PORT was missing or empty.
	 */
	public Vector			m_farmServerAddr = new Vector();
	public Vector			m_farmServerPort = new Vector();
	public String			m_farmUCode = "";
	public boolean			m_farmEid = false;

	/**
	 * Replaced only by non-empty OPTIONS AUDITAGENT and AUDITSERVER values.
	 */
	public String			m_defaultAuditAgent = "AUDIT";
	public String			m_defaultAuditServer = "";

	private Hashtable		m_handlers = new Hashtable();	// lower key -> "menu,body,forward"
	private Hashtable		m_mimeTypes = new Hashtable();	// lower ext -> "type,icon"

	private asysAgentDbConMngr	m_conMngr = null;
	private asysAgentDbKernal	m_kernal = null;
	private asysEngines			m_engineDefs = null;
	private asysDomain			m_domainDefs = null;
	/**
	 * Keyed by component ID; a later component with the same ID replaces the earlier entry.
	 */
	private Hashtable			m_engines = new Hashtable();
	/**
	 * In creation order: conf entries first, then database rows.
	 */
	private Vector				m_authMngrs = new Vector();
	private Vector				m_postProcs = new Vector();

	// pools being read from the conf
	private Vector			m_poolAttrs = new Vector();
	/**
	 * Non-null only between a DBPOOL start and its end, so CONNECT elements outside a DBPOOL are
	 * ignored.
	 */
	private Hashtable		m_curPool = null;
	private Vector			m_curCons = null;
	// conf-defined components: attribute tables with ID and CLASS
	private Vector			m_confEngines = new Vector();
	private Vector			m_confAuthMngrs = new Vector();
	private Vector			m_confPostProcs = new Vector();

	/**
	 * Empty until KERNAL MAINPOOL sets it or endParms takes the NAME of the first completed pool.
	 */
	private String			m_mainPool = "";
	private String			m_listDir = "";
	private int				m_listTimeout = 60;
	private int				m_minThreads = 10;
	private int				m_maxThreads = 200;
	private int				m_threadAlive = 60;
	private int				m_retries = asysAgentDbKernal.TRANSACTION_RETRIES;
	private int				m_dispatch = asysAgentDbKernal.DISPATCH_ADDLAST;
	/**
	 * 0 means unset; start configures the check query only when this or m_validationInterval is
	 * positive.
	 */
	private int				m_checkQueryTimeout = 0;
	private int				m_validationInterval = 0;
	/**
	 * When false, start skips loading definitions and only conf-defined components are created.
	 */
	private boolean			m_useDbDefs = true;
	private boolean			m_ready = false;		// startReady is through

	public asysAgentData()
	{
	}

	/**
	 * Called as each conf element opens; the name picks the branch and unknown names are ignored.
	 * Values come through getAttr, getInt and getBool, so an empty or missing attribute keeps the
	 * current value.
	 */
	public void startParms(String name, Hashtable attrs)
	{
		if (name.equals("DBPOOL"))
		{
			// The attribute table itself is kept; endParms adds the $CONNECTS entry to it.
			m_curPool = attrs;
			m_curCons = new Vector();
			// A CONNECT attribute on the pool becomes the first connect string, ahead of nested
			// CONNECT URL elements.
			String con = (String)attrs.get("CONNECT");
			if (con != null && con.length() > 0)
				m_curCons.addElement(con);
		}
		else if (name.equals("CONNECT") && m_curPool != null)
		{
			String url = (String)attrs.get("URL");
			if (url != null && url.length() > 0)
				m_curCons.addElement(url);
		}
		else if (name.equals("KERNAL"))
		{
			m_mainPool = getAttr(attrs, "MAINPOOL", m_mainPool);
			m_listDir = getAttr(attrs, "LISTDIR", m_listDir);
			m_listTimeout = getInt(attrs, "LISTTIMEOUT", m_listTimeout);
			m_minThreads = getInt(attrs, "MINTHREADS", m_minThreads);
			m_maxThreads = getInt(attrs, "MAXTHREADS", m_maxThreads);
			m_threadAlive = getInt(attrs, "THREADALIVE", m_threadAlive);
			m_retries = getInt(attrs, "RETRIES", m_retries);
			m_dispatch = getInt(attrs, "DISPATCH", m_dispatch);
			m_checkQueryTimeout = getInt(attrs, "CHECKQUERYTIMEOUT", m_checkQueryTimeout);
			m_validationInterval = getInt(attrs, "VALIDATIONINTERVAL", m_validationInterval);
			m_useDbDefs = getBool(attrs, "USEDBDEFS", m_useDbDefs);
		}
		else if (name.equals("OPTIONS"))
		{
			m_checkSum = getInt(attrs, "CHECKSUM", m_checkSum);
			m_checkSumOptional = getBool(attrs, "CHECKSUMOPTIONAL", m_checkSumOptional);
			m_localTime = getAttr(attrs, "LOCALTIME", m_localTime);
			m_batchUpdate = getBool(attrs, "BATCHUPDATE", m_batchUpdate);
			m_reserveVolumeLimit = getInt(attrs, "RESERVEVOLUMELIMIT", m_reserveVolumeLimit);
			m_reserveVolumeIter = getInt(attrs, "RESERVEVOLUMEITER", m_reserveVolumeIter);
			m_iterCheckPhysical = getInt(attrs, "ITERCHECKPHYSICAL", m_iterCheckPhysical);
			m_iterCheckActive = getInt(attrs, "ITERCHECKACTIVE", m_iterCheckActive);
			m_onErrorReadOnly = getBool(attrs, "ONERRORREADONLY", m_onErrorReadOnly);
			m_usablespaceCheck = getBool(attrs, "USABLESPACECHECK", m_usablespaceCheck);
			m_tablePartition = getBool(attrs, "TABLEPARTITION", m_tablePartition);
			m_memcache = getAttr(attrs, "MEMCACHE", m_memcache);
			m_xedrmuserclass = getAttr(attrs, "XEDRMUSERCLASS", m_xedrmuserclass);
			m_defaultAuditAgent = getAttr(attrs, "AUDITAGENT", m_defaultAuditAgent);
			m_defaultAuditServer = getAttr(attrs, "AUDITSERVER", m_defaultAuditServer);
		}
		else if (name.equals("FARM"))
		{
			m_farmEnabled = getBool(attrs, "ENABLED", m_farmEnabled);
			m_farmCloud = getBool(attrs, "CLOUD", m_farmCloud);
			m_farmEid = getBool(attrs, "EID", m_farmEid);
			m_farmUCode = getAttr(attrs, "UCODE", m_farmUCode);
		}
		else if (name.equals("FARMSERVER"))
		{
			// Both are added even when one is missing, so the two vectors keep equal length.
			m_farmServerAddr.addElement(getAttr(attrs, "ADDRESS", ""));
			m_farmServerPort.addElement(getAttr(attrs, "PORT", ""));
		}
		else if (name.equals("HANDLER"))
		{
			String key = (String)attrs.get("KEY");
			String val = (String)attrs.get("VALUE");
			// Lowercased so getHandler matches any case; a repeated KEY replaces the earlier
			// value.
			if (key != null && val != null)
				m_handlers.put(key.toLowerCase(), val);
		}
		else if (name.equals("MIMETYPE"))
		{
			String ext = (String)attrs.get("EXT");
			// For example EXT "PDF", TYPE "application/pdf" and no ICON give key "pdf" and value
			// "application/pdf,".
			if (ext != null && ext.length() > 0)
				m_mimeTypes.put(ext.toLowerCase(), getAttr(attrs, "TYPE", "") + "," + getAttr(attrs, "ICON", ""));
		}
		else if (name.equals("ENGINE"))
			m_confEngines.addElement(attrs);
		else if (name.equals("AUTHMNGR"))
			m_confAuthMngrs.addElement(attrs);
		else if (name.equals("POSTPROC"))
			m_confPostProcs.addElement(attrs);
	}

	/**
	 * Only the end of a DBPOOL needs work: its connect strings go under $CONNECTS and the pool
	 * joins the list that start opens.
	 */
	public void endParms(String name)
	{
		if (name.equals("DBPOOL") && m_curPool != null)
		{
			m_curPool.put("$CONNECTS", m_curCons);
			m_poolAttrs.addElement(m_curPool);
			// The first pool to close becomes the main pool unless MAINPOOL already named one; a
			// KERNAL element read later still overrides it.
			if (m_mainPool.length() == 0)
				m_mainPool = getAttr(m_curPool, "NAME", "");
			m_curPool = null;
			m_curCons = null;
		}
	}

	/**
	 * Opens the pools and reads the farm definitions on the main pool. A pool that cannot connect
	 * or a missing main pool fails the start with the reason in getLastError.
	 */
	public boolean start()
	{
		// For an agent named DATA this gives spool/DATA.
		if (m_listDir.length() == 0)
			m_listDir = "spool/" + m_name;

		m_conMngr = new asysAgentDbConMngr();
		for (int i = 0; i < m_poolAttrs.size(); i++)
		{
			Hashtable a = (Hashtable)m_poolAttrs.elementAt(i);
			// Attributes are passed as text; COUNT defaults to "10", PRECONNECT to "TRUE" and
			// UNICODE to "FALSE", and the last two are uppercased first.
			m_conMngr.addPool((String)a.get("NAME"), (String)a.get("DRIVER"), (Vector)a.get("$CONNECTS"),
							  (String)a.get("USER"), (String)a.get("PSWD"), getAttr(a, "COUNT", "10"),
							  getAttr(a, "PRECONNECT", "TRUE").toUpperCase(), getAttr(a, "UNICODE", "FALSE").toUpperCase(),
							  (String)a.get("DBTYPE"), (String)a.get("MAXTRANS"), getAttr(a, "PREFIX", ""),
							  (String)a.get("CONNECTIONPROPERTIES"), (String)a.get("CONNECTIONTIMEOUT"));
		}
		// Each unset value is filled in: CHECKQUERYTIMEOUT 5 alone gives setCheckQuery(5, 300),
		// and VALIDATIONINTERVAL 120 alone gives (10, 120).
		if (m_checkQueryTimeout > 0 || m_validationInterval > 0)
			m_conMngr.setCheckQuery(m_checkQueryTimeout > 0 ? m_checkQueryTimeout : 10,
									m_validationInterval > 0 ? m_validationInterval : 300);
		// Empty only when neither KERNAL MAINPOOL nor the NAME of the first pool supplied a name.
		if (m_mainPool.length() == 0)
		{
			setLastError("No database pool (DBPOOL) is configured");
			return false;
		}
		// From here on, every failure stops the manager before returning false.
		if (!m_conMngr.start(m_compLog))
		{
			m_conMngr.stop();
			setLastError("Error connecting to the database pools; see the log for details");
			return false;
		}

		StringBuffer sb = new StringBuffer();
		// When no connection comes back, the text in sb is added to the error message.
		Connection con = m_conMngr.getConnect(m_mainPool, sb);
		if (con == null)
		{
			m_conMngr.stop();
			setLastError("Error connecting to main pool " + m_mainPool + " " + sb.toString());
			return false;
		}

		// The unicode flag, database type and table prefix of the main pool go to both definition
		// readers.
		boolean isUnicode = m_conMngr.isUnicodeConnect(m_mainPool);
		int dbType = m_conMngr.getDbType(m_mainPool);
		String prefix = m_conMngr.getDbTablePrefix(m_mainPool);

		m_engineDefs = new asysEngines();
		m_engineDefs.setUnicode(isUnicode, dbType, prefix);
		m_engineDefs.setFarmUCode(m_farmUCode);
		// With USEDBDEFS false nothing is loaded and ok is true.
		boolean ok = !m_useDbDefs || m_engineDefs.initialize(con);
		// The connection is handed back before ok is checked: release flag 0 on success, 1 on
		// failure.
		m_conMngr.releaseConnect(m_mainPool, con, ok ? 0 : 1);
		if (!ok)
		{
			m_conMngr.stop();
			setLastError(m_engineDefs.m_lastError);
			return false;
		}
		// Given the same pool settings as m_engineDefs, but nothing is loaded here.
		m_domainDefs = new asysDomain();
		m_domainDefs.setUnicode(isUnicode, dbType, prefix);
		return true;
	}

	/**
	 * Once every agent has started (COMM has given our address, which picks this server's rows),
	 * creates the engines, auth managers and post procs and starts the kernal.
	 */
	public void startReady()
	{
		// The finally block sets m_ready and wakes processAsync waiters even when makeKernal
		// returns early or throws. Waiting requests are then released at once instead of after the
		// full minute, and they reach defaultProcess because m_kernal is null.
		try
		{
			makeKernal();
		}
		finally
		{
			synchronized (this)
			{
				m_ready = true;
				notifyAll();
			}
		}
	}

	private void makeKernal()
	{
		// Leaves m_kernal null when start never created the manager or the main pool gives no
		// connection; startFinal then fails the agent.
		if (m_conMngr == null)
			return;
		StringBuffer sb = new StringBuffer();
		Connection con = m_conMngr.getConnect(m_mainPool, sb);
		if (con == null)
		{
			setLastError("Error connecting to main pool " + m_mainPool + " " + sb.toString());
			return;
		}
		// Every component is initialized on this one connection. The rollback afterwards discards
		// uncommitted work before the connection returns to the pool, and its errors are ignored.
		createComponents(con);
		try
		{
			con.rollback();
		}
		catch (SQLException e) {}
		m_conMngr.releaseConnect(m_mainPool, con, 0);

		// Called after createComponents has filled the engine table and the component vectors.
		m_kernal = new asysAgentDbKernal(m_conMngr, m_engines, m_authMngrs, m_postProcs, m_listDir, m_listTimeout, this);
		m_kernal.setMinThreadCount(m_minThreads);
		m_kernal.setMaxThreadCount(m_maxThreads);
		m_kernal.setKernalThreadAliveTime(m_threadAlive);
		m_kernal.setTransactionRetries(m_retries);
		m_kernal.setDispatchAlgorithm(m_dispatch);
		// Every setting is applied before startup.
		m_kernal.startup();
	}

	/** Fails (the agent is then removed) when startReady could not start the kernal. */
	public boolean startFinal()
	{
		if (m_kernal == null)
		{
			// With no kernal, shutdown takes its stopComponents branch and then stops the pool
			// manager.
			shutdown();
			return false;
		}
		return true;
	}

	// Creates the engines, auth managers and post procs of the conf and of this server's rows; one
	// whose class can't be created is logged and left out.
	private void createComponents(Connection con)
	{
		// Parallel vectors: entry i of names, classes and attrs describes one component; conf
		// entries are added first, then this server's rows.
		Vector names = new Vector();
		Vector classes = new Vector();
		Vector attrs = new Vector();
		// These targets select which definition rows belong to this server.
		String ourTarget = m_localAgents.getOurTarget();
		String ourIPTarget = m_localAgents.getOurIPTarget();

		addConf(m_confEngines, names, classes, attrs);
		if (m_useDbDefs)
			m_engineDefs.getLocalEngines(ourTarget, ourIPTarget, names, classes, attrs);
		for (int i = 0; i < names.size(); i++)
		{
			String id = (String)names.elementAt(i);
			// The class must be an asysAgentDbEngine, or the cast throws out of this method; a
			// null from newComponent just skips the entry.
			asysAgentDbEngine en = (asysAgentDbEngine)newComponent(id, (String)classes.elementAt(i));
			if (en == null)
				continue;
			en.setLog(m_compLog);
			// Attributes arrive before initialize, which takes the id, main pool name, shared
			// definitions and the open connection.
			en.startParms("ENGINE", (Hashtable)attrs.elementAt(i));
			en.initialize(id, m_mainPool, m_engineDefs, m_domainDefs, con);
			m_engines.put(id, en);
		}

		// The vectors are reused for the next component kind, so they are cleared first.
		names.removeAllElements(); classes.removeAllElements(); attrs.removeAllElements();
		addConf(m_confAuthMngrs, names, classes, attrs);
		if (m_useDbDefs)
			m_engineDefs.getLocalAuthMngrs(ourTarget, ourIPTarget, names, classes, attrs);
		for (int i = 0; i < names.size(); i++)
		{
			String id = (String)names.elementAt(i);
			asysAgentDbAuthNull am = (asysAgentDbAuthNull)newComponent(id, (String)classes.elementAt(i));
			if (am == null)
				continue;
			Hashtable a = (Hashtable)attrs.elementAt(i);
			am.setLog(m_compLog);
			am.startParms("AUTHMNGR", a);
			am.initialize(id, m_mainPool, m_engineDefs, con);
			// Adds the ENGn attributes to the manager's own engine list, skipping duplicates.
			addEngineList(a, am.m_engines);
			m_authMngrs.addElement(am);
		}

		names.removeAllElements(); classes.removeAllElements(); attrs.removeAllElements();
		addConf(m_confPostProcs, names, classes, attrs);
		if (m_useDbDefs)
			m_engineDefs.getLocalPostProcs(ourTarget, ourIPTarget, names, classes, attrs);
		for (int i = 0; i < names.size(); i++)
		{
			String id = (String)names.elementAt(i);
			asysAgentDbPostProc pp = (asysAgentDbPostProc)newComponent(id, (String)classes.elementAt(i));
			if (pp == null)
				continue;
			Hashtable a = (Hashtable)attrs.elementAt(i);
			pp.startParms("POSTPROC", a);
			pp.initialize(id, m_mainPool, m_engineDefs, con);
			addEngineList(a, pp.m_engines);
			m_postProcs.addElement(pp);
		}
	}

	/**
	 * An entry without ID or CLASS gets "", so Class.forName("") fails and newComponent logs the
	 * entry and skips it.
	 */
	private void addConf(Vector conf, Vector names, Vector classes, Vector attrs)
	{
		for (int i = 0; i < conf.size(); i++)
		{
			Hashtable a = (Hashtable)conf.elementAt(i);
			names.addElement(getAttr(a, "ID", ""));
			classes.addElement(getAttr(a, "CLASS", ""));
			attrs.addElement(a);
		}
	}

	// ENG1, ENG2 ... name the engines served
	private void addEngineList(Hashtable a, Vector engines)
	{
		// Scans ENG1, ENG2 and on until the first missing number. With ENG1=A, ENG2=B, ENG4=C only
		// A and B are added, because ENG3 ends the scan; empty values are skipped without ending
		// it.
		for (int n = 1; ; n++)
		{
			String eng = (String)a.get("ENG" + n);
			if (eng == null)
				break;
			if (eng.length() > 0 && !engines.contains(eng))
				engines.addElement(eng);
		}
	}

	private Object newComponent(String id, String cls)
	{
		try
		{
			// Needs an accessible no-argument constructor; Throwable is caught, so linkage errors
			// are also logged with message 6400 and give null.
			return Class.forName(cls).getDeclaredConstructor().newInstance();
		}
		catch (Throwable e)
		{
			m_compLog.logMessage(6400, "Error creating component %1 (%2).", id, cls + ": " + e);
			return null;
		}
	}

	public void stop()
	{
		// The base agent stops first, then the kernal and pools.
		super.stop();
		shutdown();
	}

	public void stopAsync()
	{
		shutdown();
	}

	/**
	 * Synchronized on the agent, the same monitor processAsync waits on. Fields are cleared after
	 * stopping. Without a kernal, only the engines are stopped here.
	 */
	private synchronized void shutdown()
	{
		if (m_kernal != null)
		{
			m_kernal.stop();
			m_kernal = null;
		}
		else
			stopComponents();
		if (m_conMngr != null)
		{
			m_conMngr.stop();
			m_conMngr = null;
		}
	}

	private void stopComponents()
	{
		Enumeration e = m_engines.elements();
		while (e.hasMoreElements())
			((asysAgentDbEngine)e.nextElement()).stop();
	}

	public int getHealth(StringBuffer status)
	{
		// Returns 2 with the status text while the pool manager reports a connection problem;
		// otherwise the base agent decides.
		if (m_conMngr != null && m_conMngr.isPoolConnectProblem())
		{
			status.append("problem connecting to the database");
			return 2;
		}
		return super.getHealth(status);
	}

	/** The handlers "menu,body,forward" of a gateway, source and command key, or null. */
	public String getHandler(String key)
	{
		// Matches any case against the lowercased HANDLER keys.
		return (String)m_handlers.get(key.toLowerCase());
	}

	public void processAsync(asysTransact t)
	{
		// a request that comes in as soon as COMM listens waits for the engines
		synchronized (this)
		{
			// Waits in 1 s steps for at most 60 s; an interrupt just starts the next wait. After
			// the limit the request goes on whether or not startReady has finished.
			long end = System.currentTimeMillis() + 60000;
			while (!m_ready && System.currentTimeMillis() < end)
			{
				try
				{
					wait(1000);
				}
				catch (InterruptedException e) {}
			}
		}
		// With no kernal (start or startReady failed, or the wait ran out) every command goes to
		// the default handling.
		if (m_kernal == null)
		{
			defaultProcess(t);
			return;
		}
		// BATCHGET is recognised by its parm id before the switch, so it reaches the kernal
		// whatever m_cmd is.
		if (t.m_parm != null && "BATCHGET".equals(t.m_parm.m_id))
		{
			m_kernal.handleTrans(t);
			return;
		}
		switch (t.m_cmd)
		{
		case asysCmnd.DATA_ENGINECMD:
		case asysCmnd.DATA_LISTREAD:
		case asysCmnd.DATA_LISTCLOSE:
		case asysCmnd.DATA_GETINFO:
			m_kernal.handleTrans(t);
			break;
		// Rows follow Hashtable enumeration order, not creation order.
		case asysCmnd.DATA_GETENGINES:
		{
			asysParmResult res = new asysParmResult();
			Enumeration e = m_engines.elements();
			while (e.hasMoreElements())
				((asysAgentDbEngine)e.nextElement()).addEngineInfo(res, true);
			t.m_data = res;
			respond(t);
			break;
		}
		case asysCmnd.DATA_GETAUTHMNGRS:
		{
			asysParmResult res = new asysParmResult();
			// One row per auth manager, in creation order.
			for (int i = 0; i < m_authMngrs.size(); i++)
			{
				asysParmVector row = new asysParmVector();
				((asysAgentDbAuthNull)m_authMngrs.elementAt(i)).addAuthMngrInfo(row);
				res.add(row);
			}
			t.m_data = res;
			respond(t);
			break;
		}
		case asysCmnd.DATA_GETPOSTPROCS:
		{
			asysParmResult res = new asysParmResult();
			for (int i = 0; i < m_postProcs.size(); i++)
			{
				asysParmVector row = new asysParmVector();
				((asysAgentDbPostProc)m_postProcs.elementAt(i)).addPostProcInfo(row);
				res.add(row);
			}
			t.m_data = res;
			respond(t);
			break;
		}
		case asysCmnd.DATA_GETDATAENGINES:
		{
			asysParmResult res = new asysParmResult();
			Enumeration e = m_engines.elements();
			while (e.hasMoreElements())
				((asysAgentDbEngine)e.nextElement()).addDataEngineInfo(res, true);
			t.m_data = res;
			respond(t);
			break;
		}
		case asysCmnd.DATA_DEFSCHANGED:
			handleNotify(t);
			break;
		case asysCmnd.DATA_GETMIMETYPE:
			handleMimeTypes(t);
			break;
		case asysCmnd.DATA_GETFILE:
		{
			// t.m_id names the engine; an unknown name is answered with error 6409 instead of
			// being dispatched.
			if (!m_engines.containsKey(t.m_id))
			{
				respond(t, 3, 6409, "No data engine has been initialized called %1.", t.m_id);
				break;
			}
			// The internal state carries the request's parm to the engine.
			asysTransState ts = new asysTransState(t, t.m_id);
			ts.m_parm = t.m_parm;
			m_kernal.dispatchInternalTrans(ts);
			break;
		}
		case asysCmnd.CONTROL_RESTART:
			handleRestart(t);
			break;
		case asysCmnd.CONTROL_GETACTIVITY:
			handleStatus(t);
			break;
		default:
			defaultProcess(t);
			break;
		}
	}

	// 214: a farm peer changed domains or servers
	private void handleNotify(asysTransact t)
	{
		// Group "domain" clears the cached domain definitions; group "server" with a hashtable
		// payload creates, updates or deletes one server cache entry according to func.
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		String group = p.getValue("group");
		if ("domain".equals(group))
			m_domainDefs.clear();
		else if ("server".equals(group) && t.m_data instanceof asysParmHashtable)
		{
			asysParmHashtable d = (asysParmHashtable)t.m_data;
			String func = d.getValue("func");
			String id = d.getValue("serverid");
			if ("delete".equals(func))
				m_engineDefs.deleteServerCache(id);
			else
			{
				// A missing or non-numeric port leaves 0.
				int port = 0;
				try
				{
					port = Integer.parseInt(d.getValue("port"));
				}
				catch (Exception e) {}
				// Any func other than "delete" or "create" is treated as an update.
				if ("create".equals(func))
					m_engineDefs.createServerCache(id, d.getValue("descr"), d.getValue("address"), port, d.getValue("adminsclass"));
				else
					m_engineDefs.updateServerCache(id, d.getValue("descr"), d.getValue("address"), port, d.getValue("adminsclass"));
			}
		}
		// Only a transaction with m_flags 2 is answered here.
		if (t.m_flags == 2)
			respond(t);
	}

	// 216: "ext" gives "type,icon" of one extension, "all" the whole table
	private void handleMimeTypes(asysTransact t)
	{
		asysParmNameValue nv = (asysParmNameValue)t.m_parm;
		// Name "all" returns the whole table in m_data; any other name looks up m_value and
		// answers in m_parm.
		if (nv.m_name.equals("all"))
		{
			asysParmHashtable all = new asysParmHashtable();
			Enumeration e = m_mimeTypes.keys();
			while (e.hasMoreElements())
			{
				String ext = (String)e.nextElement();
				all.setValue(ext, (String)m_mimeTypes.get(ext));
			}
			t.m_data = all;
		}
		else
		{
			// ".PDF" becomes "pdf" and answers ext = "application/pdf," when that entry exists; an
			// unknown or null extension answers "".
			String ext = nv.m_value == null ? "" : nv.m_value.toLowerCase();
			if (ext.startsWith("."))
				ext = ext.substring(1);
			String val = (String)m_mimeTypes.get(ext);
			t.m_parm = new asysParmNameValue("ext", val == null ? "" : val);
		}
		respond(t);
	}

	// 23: reads the farm definitions again on the main pool
	private void handleRestart(asysTransact t)
	{
		// A new asysEngines is loaded and swapped in only after it loads; on failure the old
		// definitions stay and error 6403 is returned.
		StringBuffer sb = new StringBuffer();
		Connection con = m_conMngr.getConnect(m_mainPool, sb);
		if (con == null)
		{
			respond(t, 3, 6403, "Fatal error obtaining a database connection to complete the transaction [%1].  Check the server log for details.", sb.toString());
			return;
		}
		asysEngines engs = new asysEngines();
		engs.setUnicode(m_conMngr.isUnicodeConnect(m_mainPool), m_conMngr.getDbType(m_mainPool), m_conMngr.getDbTablePrefix(m_mainPool));
		engs.setFarmUCode(m_farmUCode);
		// Unlike start, this always loads from the database, whatever USEDBDEFS says.
		boolean ok = engs.initialize(con);
		m_conMngr.releaseConnect(m_mainPool, con, ok ? 0 : 1);
		if (!ok)
		{
			respond(t, 3, 6403, "Fatal error obtaining a database connection to complete the transaction [%1].  Check the server log for details.", engs.m_lastError);
			return;
		}
		// Only the definitions change; no component is created or removed here.
		m_engineDefs = engs;
		m_domainDefs.clear();
		setDefs(m_engines.elements());
		setDefs(m_authMngrs.elements());
		setDefs(m_postProcs.elements());
		respond(t);
	}

	/**
	 * Points each component's shared definition field at the current m_engineDefs; anything that
	 * is neither an engine nor an auth manager is cast as a post proc.
	 */
	private void setDefs(Enumeration e)
	{
		while (e.hasMoreElements())
		{
			Object o = e.nextElement();
			if (o instanceof asysAgentDbEngine)
				((asysAgentDbEngine)o).m_shEngineDefs = m_engineDefs;
			else if (o instanceof asysAgentDbAuthNull)
				((asysAgentDbAuthNull)o).m_shEngineDefs = m_engineDefs;
			else
				((asysAgentDbPostProc)o).m_shEngineDefs = m_engineDefs;
		}
	}

	/**
	 * 10: "config" pool settings, "connections" pool states; a value naming an engine, auth
	 * manager or post proc asks that component.
	 */
	private void handleStatus(asysTransact t)
	{
		// IDs are checked as engine, auth manager, then post proc. Only when m_value matches none
		// does the parm name pick pool config or connection status. Anything else answers with an
		// empty asysParmList.
		asysParmNameValue nv = (asysParmNameValue)t.m_parm;
		asysParmBase ret = null;
		String id = nv.m_value == null ? "" : nv.m_value;
		if (id.length() > 0 && m_engines.containsKey(id))
			ret = ((asysAgentDbEngine)m_engines.get(id)).handleStatus(nv);
		else if (id.length() > 0 && findAuthMngr(id) != null)
			ret = findAuthMngr(id).handleStatus(nv);
		else if (id.length() > 0 && findPostProc(id) != null)
			ret = findPostProc(id).handleStatus(nv);
		else if (nv.m_name.equals("config"))
			ret = m_conMngr.getPoolConfig();
		else if (nv.m_name.equals("connections"))
			ret = m_conMngr.getStatus();
		t.m_data = ret != null ? ret : new asysParmList();
		respond(t);
	}

	private asysAgentDbAuthNull findAuthMngr(String id)
	{
		// Linear scan comparing m_ourId exactly, case included; the first match wins.
		for (int i = 0; i < m_authMngrs.size(); i++)
		{
			asysAgentDbAuthNull a = (asysAgentDbAuthNull)m_authMngrs.elementAt(i);
			if (a.m_ourId.equals(id))
				return a;
		}
		return null;
	}

	private asysAgentDbPostProc findPostProc(String id)
	{
		for (int i = 0; i < m_postProcs.size(); i++)
		{
			asysAgentDbPostProc p = (asysAgentDbPostProc)m_postProcs.elementAt(i);
			if (p.m_ourId.equals(id))
				return p;
		}
		return null;
	}

	private static String getAttr(Hashtable a, String name, String def)
	{
		String s = (String)a.get(name);
		// An empty string counts as missing, so def comes back for null or "".
		return (s == null || s.length() == 0) ? def : s;
	}

	private static int getInt(Hashtable a, String name, int def)
	{
		try
		{
			// The default goes through the same parse as text: " 25 " gives 25, while "abc" gives
			// def.
			return Integer.parseInt(getAttr(a, name, Integer.toString(def)).trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private static boolean getBool(Hashtable a, String name, boolean def)
	{
		String s = (String)a.get(name);
		if (s == null || s.length() == 0)
			return def;
		// Only "TRUE" in any case or "1" is true; other non-empty text such as "yes" is false, not
		// the default.
		return s.equalsIgnoreCase("TRUE") || s.equals("1");
	}
}
