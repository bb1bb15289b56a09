/*
 * Tests that drive farm configuration through the XVARM_CONFIG engine, using an admin client on a
 * DATA agent started fresh for each test. The first test builds a server, a domain with one
 * machine, and an engine, auth manager and post proc class with one instance of each. It checks
 * every item through its list, deletes them child before parent, and then reads fresh lists to
 * confirm they are gone. The second checks that deleting an engine takes it off a linked auth
 * manager's engine list, and the third checks that an engine change made after a server restart
 * reaches the admin engine list. Each API call returns 0 on success, and each assertion carries
 * getLastError so a failure shows why.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysadmin.asysAdmEngineColl;
import com.melrelix.apis.asysadmin.asysAdmServer;
import com.melrelix.apis.asysadmin.asysAdmServerColl;
import com.melrelix.apis.asyscfg.asysCfgAuthMngr;
import com.melrelix.apis.asyscfg.asysCfgAuthMngrClass;
import com.melrelix.apis.asyscfg.asysCfgAuthMngrClassColl;
import com.melrelix.apis.asyscfg.asysCfgAuthMngrColl;
import com.melrelix.apis.asyscfg.asysCfgDomMachineColl;
import com.melrelix.apis.asyscfg.asysCfgDomain;
import com.melrelix.apis.asyscfg.asysCfgDomainColl;
import com.melrelix.apis.asyscfg.asysCfgEngine;
import com.melrelix.apis.asyscfg.asysCfgEngineClass;
import com.melrelix.apis.asyscfg.asysCfgEngineClassColl;
import com.melrelix.apis.asyscfg.asysCfgEngineColl;
import com.melrelix.apis.asyscfg.asysCfgPostProc;
import com.melrelix.apis.asyscfg.asysCfgPostProcClass;
import com.melrelix.apis.asyscfg.asysCfgPostProcClassColl;
import com.melrelix.apis.asyscfg.asysCfgPostProcColl;
import com.melrelix.test.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * Farm configuration through the config engine: servers, domains and machines, engine /
 * auth manager / post proc classes and instances: create, list, delete.
 */
public class DataFarmConfigTest extends DataTestBase
{
	/**
	 * The config engine id that every create, retrieve, update and delete in this class targets.
	 */
	static final String ENG = "XVARM_CONFIG";

	@Test
	void serversDomainsClassesInstances() throws Exception
	{
		// A per-run suffix: nanoTime modulo 1e8 written in base 36 and upper-cased, at most six
		// characters; for example 12345678 becomes "7CLZI", so the ids here would be "S7CLZI",
		// "EC7CLZI" and so on.
		String n = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
		try (TestServer s = startData())
		{
			asysConnectData a = admin(s);

			// The server row comes first because the engine, auth manager and post proc below name
			// it in m_serverId.
			asysAdmServer srv = new asysAdmServer(a, null);
			srv.m_serverId = "S" + n; srv.m_descr = "server " + n; srv.m_address = "127.0.0.9"; srv.m_port = "2999"; srv.m_adminSClass = "ADMIN";
			// s.log() is added only to this first write's message, so a server that failed to come
			// up shows its log.
			assertEquals(0, srv.create(ENG), srv.getLastError() + s.log());
			asysAdmServerColl srvs = new asysAdmServerColl(a, false, null);
			assertEquals(0, srvs.retrieveServers(ENG), srvs.getLastError());
			// findServer returns null when the id is absent from the collection just read, so
			// assertNotNull proves the create reached the engine.
			assertNotNull(srvs.findServer("S" + n));

			asysCfgDomain dom = new asysCfgDomain(a, null);
			dom.m_domainId = "D" + n; dom.m_descr = "domain " + n; dom.m_adminSClass = "ADMIN";
			assertEquals(0, dom.create(ENG), dom.getLastError());
			// The machine is keyed by the address and "1" pair; deleteMachine near the end must
			// pass the same pair.
			assertEquals(0, dom.addMachine(ENG, "127.0.0.9", "1"), dom.getLastError());
			asysCfgDomMachineColl machs = new asysCfgDomMachineColl(a, false);
			assertEquals(0, machs.retrieveMachines(ENG, "D" + n), machs.getLastError());
			// The domain is new, so the single machine just added is the only one expected.
			assertEquals(1, machs.getCollCount());
			asysCfgDomainColl doms = new asysCfgDomainColl(a, false, null);
			assertEquals(0, doms.retrieveAll(ENG), doms.getLastError());
			assertNotNull(doms.findDomain("D" + n));

			// Each instance names its class by id in a field such as m_engineClassId, so the class
			// is created before the instance.
			asysCfgEngineClass ec = new asysCfgEngineClass(a, null);
			ec.m_engineClassId = "EC" + n; ec.m_descr = "engine class"; ec.m_runtimeModule = "com.melrelix.agents.data.asys.nativeMain"; ec.m_adminSClass = "ADMIN";
			assertEquals(0, ec.create(ENG), ec.getLastError());
			asysCfgEngine en = new asysCfgEngine(a, null);
			en.m_engineId = "E" + n; en.m_descr = "engine"; en.m_engineClassId = "EC" + n; en.m_serverId = "S" + n; en.m_adminSClass = "ADMIN";
			assertEquals(0, en.create(ENG), en.getLastError());
			assertEquals(0, en.addAttr(ENG, "DBPOOL", "asys"), en.getLastError());

			asysCfgAuthMngrClass ac = new asysCfgAuthMngrClass(a, null);
			ac.m_authMngrClassId = "AC" + n; ac.m_descr = "auth class"; ac.m_runtimeModule = "com.melrelix.agents.data.asys.nativeAuthDB"; ac.m_adminSClass = "ADMIN";
			assertEquals(0, ac.create(ENG), ac.getLastError());
			asysCfgAuthMngr am = new asysCfgAuthMngr(a, null);
			am.m_authMngrId = "A" + n; am.m_descr = "auth"; am.m_authMngrClassId = "AC" + n; am.m_serverId = "S" + n; am.m_adminSClass = "ADMIN";
			assertEquals(0, am.create(ENG), am.getLastError());

			asysCfgPostProcClass pc = new asysCfgPostProcClass(a, null);
			pc.m_postProcClassId = "PC" + n; pc.m_descr = "post proc class"; pc.m_runtimeModule = "com.melrelix.agents.data.asys.auditPostProc"; pc.m_adminSClass = "ADMIN";
			assertEquals(0, pc.create(ENG), pc.getLastError());
			asysCfgPostProc pp = new asysCfgPostProc(a, null);
			pp.m_postProcId = "P" + n; pp.m_descr = "post proc"; pp.m_postProcClassId = "PC" + n; pp.m_serverId = "S" + n; pp.m_adminSClass = "ADMIN";
			assertEquals(0, pp.create(ENG), pp.getLastError());

			// Each kind is read back through its own collection: retrieve for classes, retrieveAll
			// for instances.
			asysCfgEngineClassColl ecs = new asysCfgEngineClassColl(a, false, null);
			assertEquals(0, ecs.retrieve(ENG), ecs.getLastError());
			assertNotNull(ecs.findEngineClass("EC" + n));
			asysCfgEngineColl ens = new asysCfgEngineColl(a, false, null);
			assertEquals(0, ens.retrieveAll(ENG), ens.getLastError());
			assertNotNull(ens.findEngine("E" + n));
			// makeCollFromServer narrows the engines already read to those of server "S" + n; only
			// "E" + n was created there, so the count is 1.
			assertEquals(1, ens.makeCollFromServer("S" + n).getCollCount());
			asysCfgAuthMngrClassColl acs = new asysCfgAuthMngrClassColl(a, false, null);
			assertEquals(0, acs.retrieve(ENG), acs.getLastError());
			assertNotNull(acs.findAuthMngrClass("AC" + n));
			asysCfgAuthMngrColl ams = new asysCfgAuthMngrColl(a, false, null);
			assertEquals(0, ams.retrieveAll(ENG), ams.getLastError());
			assertNotNull(ams.findAuthMngr("A" + n));
			asysCfgPostProcClassColl pcs = new asysCfgPostProcClassColl(a, false, null);
			assertEquals(0, pcs.retrieve(ENG), pcs.getLastError());
			assertNotNull(pcs.findPostProcClass("PC" + n));
			asysCfgPostProcColl pps = new asysCfgPostProcColl(a, false, null);
			assertEquals(0, pps.retrieveAll(ENG), pps.getLastError());
			assertNotNull(pps.findPostProc("P" + n));

			// Deletes run in reverse of creation: each instance before its class, the machine
			// before its domain, and the server last because the instances named it.
			assertEquals(0, pp.delete(ENG), pp.getLastError());
			assertEquals(0, pc.delete(ENG), pc.getLastError());
			assertEquals(0, am.delete(ENG), am.getLastError());
			assertEquals(0, ac.delete(ENG), ac.getLastError());
			assertEquals(0, en.delete(ENG), en.getLastError());
			assertEquals(0, ec.delete(ENG), ec.getLastError());
			assertEquals(0, dom.deleteMachine(ENG, "127.0.0.9", "1"), dom.getLastError());
			assertEquals(0, dom.delete(ENG), dom.getLastError());
			assertEquals(0, srv.delete(ENG), srv.getLastError());

			// New collections are read after the deletes, because the ones loaded earlier still
			// hold the deleted items in memory.
			ens = new asysCfgEngineColl(a, false, null);
			assertEquals(0, ens.retrieveAll(ENG), ens.getLastError());
			assertNull(ens.findEngine("E" + n));
			doms = new asysCfgDomainColl(a, false, null);
			assertEquals(0, doms.retrieveAll(ENG), doms.getLastError());
			assertNull(doms.findDomain("D" + n));
			srvs = new asysAdmServerColl(a, false, null);
			assertEquals(0, srvs.retrieveServers(ENG), srvs.getLastError());
			assertNull(srvs.findServer("S" + n));
			// SERVER1 is a schema row that no step here touched, so finding it shows the delete
			// removed only "S" + n.
			assertNotNull(srvs.findServer("SERVER1"));
		}
	}

	/** A deleted engine leaves the engine list of the auth manager it was linked to. */
	@Test
	void deletedEngineLeavesAuthMngrEngines() throws Exception
	{
		String n = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
		try (TestServer s = startData())
		{
			asysConnectData a = admin(s);
			// The engine and auth manager use the schema's existing NATIVE and XVARMDB classes and
			// SERVER1, so no classes or server are created.
			asysCfgEngine en = new asysCfgEngine(a, null);
			en.m_engineId = "E" + n; en.m_descr = "engine"; en.m_engineClassId = "NATIVE"; en.m_serverId = "SERVER1"; en.m_adminSClass = "ADMIN";
			assertEquals(0, en.create(ENG), en.getLastError() + s.log());
			asysCfgAuthMngr am = new asysCfgAuthMngr(a, null);
			am.m_authMngrId = "A" + n; am.m_descr = "auth"; am.m_authMngrClassId = "XVARMDB"; am.m_serverId = "SERVER1"; am.m_adminSClass = "ADMIN";
			assertEquals(0, am.create(ENG), am.getLastError());
			// Links auth manager "A" + n to the engine; the engine delete below must undo this
			// link.
			assertEquals(0, en.addAuthMngr(ENG, "A" + n), en.getLastError());
			assertEquals(0, en.delete(ENG), en.getLastError());

			// The list is read after the engine delete but before the auth manager delete, so the
			// in-memory copy still holds "A" + n even though its row is then removed.
			asysCfgAuthMngrColl ams = new asysCfgAuthMngrColl(a, false, null);
			assertEquals(0, ams.retrieveAll(ENG), ams.getLastError());
			assertEquals(0, am.delete(ENG), am.getLastError());
			// The copy read after the engine delete must no longer list "E" + n among the auth
			// manager's engines.
			assertFalse(ams.findAuthMngr("A" + n).hasEngine("E" + n));
		}
	}

	@Test
	void changeAfterRestartReachesEngineList() throws Exception
	{
		String n = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
		try (TestServer s = startData())
		{
			asysConnectData a = admin(s);
			asysAdmServer srv = new asysAdmServer(a, null);
			// An asysAdmServer with no fields set is used here only to restart the server the
			// client is connected to.
			assertEquals(0, srv.restart(), srv.getLastError() + s.log());

			asysCfgEngine en = new asysCfgEngine(a, null);
			// Only id, description and admin class are set; the check below expects update to
			// change the description of the existing XVARM_MAIN to "engine " + n.
			en.m_engineId = "XVARM_MAIN"; en.m_descr = "engine " + n; en.m_adminSClass = "ADMIN";
			assertEquals(0, en.update(ENG), en.getLastError());
			asysAdmEngineColl engs = new asysAdmEngineColl(a, false);
			assertEquals(0, engs.retrieveEngines(), engs.getLastError());
			assertEquals("engine " + n, engs.findEngine("XVARM_MAIN").m_descr);
		}
		finally
		{
			// Runs after the server is closed, even when an assertion failed, and writes the
			// engine's description back directly in the database to a fixed text.
			try (Connection db = db(); PreparedStatement ps = db.prepareStatement("update asysEngine set Descr=? where EngineId=?"))
			{
				ps.setString(1, "Native content engine"); ps.setString(2, "XVARM_MAIN");
				ps.executeUpdate();
			}
		}
	}
}
