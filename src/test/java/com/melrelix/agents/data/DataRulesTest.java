/*
 * Tests two rules below the client API. The first inserts two servers, each with an engine, an
 * auth manager and a post proc, on one uncommitted connection. It then asks asysEngines which
 * components are local for a given name:port and ip:port, checking that a match on either one
 * selects a server and that no match gives nothing. The second checks that asysListMngr treats a
 * list id as local only when it is its own id followed by '#'.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The rules the DATA agent's start and its list reads rest on. */
public class DataRulesTest extends DataTestBase
{
	/** Only the engines, auth managers and post procs of this server are created on it. */
	@Test
	void localComponentsAreThoseOfThisServer() throws Exception
	{
		String n = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
		try (Connection con = db(); Statement s = con.createStatement())
		{
			// Auto-commit is off and nothing is committed, so the rows below are never made
			// permanent and other connections do not see them.
			con.setAutoCommit(false);
			s.executeUpdate("insert into asysServer values ('SA" + n + "','a','hosta',1111,'ADMIN'),('SB" + n + "','b','127.0.0.2',2222,'ADMIN')");
			s.executeUpdate("insert into asysEngine values ('EA" + n + "','a','NATIVE','SA" + n + "','ADMIN'),('EB" + n + "','b','NATIVE','SB" + n + "','ADMIN')");
			s.executeUpdate("insert into asysAuthMngr values ('AA" + n + "','a','XVARMDB','SA" + n + "','ADMIN'),('AB" + n + "','b','XVARMDB','SB" + n + "','ADMIN')");
			// Links auth manager AA to engine EA at position 1, which comes back as the ENG1
			// attribute checked below.
			s.executeUpdate("insert into asysEngineAuth values ('AA" + n + "','EA" + n + "',1)");
			s.executeUpdate("insert into asysPostProc values ('PA" + n + "','a','AUDIT','SA" + n + "','ADMIN'),('PB" + n + "','b','AUDIT','SB" + n + "','ADMIN')");

			asysEngines engs = new asysEngines();
			// These arguments match UNICODE="FALSE" and DBTYPE="9" of the DBPOOL in DataTestBase's
			// conf.
			engs.setUnicode(false, 9, "");
			// initialize reads through con, the same uncommitted connection, so it sees the
			// inserted rows.
			assertTrue(engs.initialize(con), engs.m_lastError);

			// by name:port
			Vector names = new Vector(), classes = new Vector(), attrs = new Vector();
			engs.getLocalEngines("hosta:1111", "10.9.9.9:1111", names, classes, attrs);
			assertEquals(1, names.size(), names.toString());
			assertEquals("EA" + n, names.elementAt(0));
			assertEquals("com.melrelix.agents.data.asys.nativeMain", classes.elementAt(0));
			names.clear(); classes.clear(); attrs.clear();
			engs.getLocalAuthMngrs("hosta:1111", "10.9.9.9:1111", names, classes, attrs);
			assertEquals(1, names.size(), names.toString());
			assertEquals("EA" + n, ((java.util.Hashtable)attrs.elementAt(0)).get("ENG1"));
			names.clear(); classes.clear(); attrs.clear();
			engs.getLocalPostProcs("hosta:1111", "10.9.9.9:1111", names, classes, attrs);
			assertEquals("[PA" + n + "]", names.toString());

			// by ip:port when the name does not match
			names.clear(); classes.clear(); attrs.clear();
			engs.getLocalEngines("hostb:2222", "127.0.0.2:2222", names, classes, attrs);
			assertEquals("[EB" + n + "]", names.toString());

			// a server with no row has none
			names.clear(); classes.clear(); attrs.clear();
			engs.getLocalEngines("hostc:3333", "127.0.0.3:3333", names, classes, attrs);
			assertEquals(0, names.size(), names.toString());
		}
	}

	/** A list id is this server's only when it is our id followed by '#'. */
	@Test
	void listIdsOfAnotherServerAreNotLocal() throws Exception
	{
		asysListMngr m = new asysListMngr(null, Files.createTempDirectory("lists").toString(), "host:8");
		assertTrue(m.isLocal(listRead("host:8#1")));
		// "host:80#1" starts with "host:8" but has '0' where '#' must follow, so it is not local.
		assertFalse(m.isLocal(listRead("host:80#1")));
		assertFalse(m.isLocal(listRead("other:8#1")));
	}

	/**
	 * Builds a bare list-read transaction that carries only the listid parameter, which is all
	 * isLocal is given here.
	 */
	private static asysTransact listRead(String listId)
	{
		asysTransact t = new asysTransact();
		asysParmHashtable p = new asysParmHashtable();
		p.setValue("listid", listId);
		t.m_parm = p;
		return t;
	}
}
