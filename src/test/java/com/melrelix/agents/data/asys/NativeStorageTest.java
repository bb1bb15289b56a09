/*
 * One test creates, lists, updates and deletes storage administration objects on a plain native
 * server: a filter, a cache, a content state and a content class. It builds on the archive "A"+n
 * and volume "V"+n that storage() sets up, and it changes both and then deletes them. Each created
 * object is read back through its collection class and checked on one stored field. The deletes
 * run in reverse of the links made, and a fresh archive list shows the archive gone.
 */
package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysadmin.asysAdmArchive;
import com.melrelix.apis.asysadmin.asysAdmArchiveColl;
import com.melrelix.apis.asysadmin.asysAdmCClass;
import com.melrelix.apis.asysadmin.asysAdmCClassColl;
import com.melrelix.apis.asysadmin.asysAdmCState;
import com.melrelix.apis.asysadmin.asysAdmCStateColl;
import com.melrelix.apis.asysadmin.asysAdmCache;
import com.melrelix.apis.asysadmin.asysAdmCacheColl;
import com.melrelix.apis.asysadmin.asysAdmFilter;
import com.melrelix.apis.asysadmin.asysAdmFilterColl;
import com.melrelix.apis.asysadmin.asysAdmVolume;
import com.melrelix.apis.asysadmin.asysAdmVolumeColl;
import com.melrelix.test.TestServer;

import org.junit.jupiter.api.Test;

/**
 * Archives, volumes, filters, caches, content classes and states: create, list, update,
 * delete.
 */
public class NativeStorageTest extends NativeTestBase
{
	@Test
	void archivesVolumesFiltersCachesContentClasses() throws Exception
	{
		String n = uniq();
		try (TestServer s = startNative())
		{
			asysConnectData a = admin(s);
			storage(a, s, n);

			asysAdmFilter f = new asysAdmFilter(a, null);
			f.m_filterId = "F" + n; f.m_descr = "zero runs"; f.m_type = "1"; f.m_moduleName = "brivavio.fpCheckZero";
			f.m_typesSupported = ""; f.m_adminSClass = "ADMIN";
			assertEquals(0, f.create(ENG), f.getLastError() + s.log());
			asysAdmArchiveColl ars = new asysAdmArchiveColl(a, false, null);
			assertEquals(0, ars.retrieveArchiveRecord(ENG, "A" + n), ars.getLastError());
			// The archive object comes from the server's record, so addFilter, update and the
			// later deletes act on that stored archive.
			asysAdmArchive ar = ars.findArchive("A" + n);
			assertEquals(0, ar.addFilter(ENG, "F" + n, "1", "20"), ar.getLastError() + s.log());
			asysAdmFilterColl fs = new asysAdmFilterColl(a, false, null);
			assertEquals(0, fs.retrieveArchiveFilters(ENG, "A" + n), fs.getLastError());
			// The module name is only stored and read back here, so the value is compared as
			// given.
			assertEquals("brivavio.fpCheckZero", fs.findFilter("F" + n).m_moduleName.trim());
			ar.m_descr = "archive changed";
			assertEquals(0, ar.update(ENG), ar.getLastError());

			asysAdmVolumeColl vs = new asysAdmVolumeColl(a, false, null);
			assertEquals(0, vs.retrieveArchiveVolumes(ENG, "A" + n), vs.getLastError());
			asysAdmVolume v = vs.findVolume("V" + n);
			// A new volume reports its full space left, the same 100000000 the content tests start
			// from.
			assertEquals("100000000", v.m_spaceLeft.trim());
			v.m_descr = "volume changed";
			assertEquals(0, v.update(ENG), v.getLastError() + s.log());

			asysAdmCache c = new asysAdmCache(a, null);
			c.m_cacheId = "C" + n; c.m_descr = "cache " + n; c.m_maxSize = "1000000"; c.m_currentSize = "0";
			c.m_archiveId = "A" + n; c.m_overflowAction = "0"; c.m_type = "0"; c.m_adminSClass = "ADMIN";
			assertEquals(0, c.create(ENG), c.getLastError() + s.log());
			asysAdmCacheColl cs = new asysAdmCacheColl(a, false, null);
			assertEquals(0, cs.retrieveCaches(ENG), cs.getLastError());
			// Listing all caches and finding this one by id shows it stored the archive link given
			// at create.
			assertEquals("A" + n, cs.findCache("C" + n).m_archiveId.trim());

			asysAdmCState st = new asysAdmCState(a, null);
			st.m_stateId = "T" + n; st.m_descr = "state " + n; st.m_timing = "1"; st.m_condition = "ageover(30,DAYS)"; st.m_adminSClass = "ADMIN";
			assertEquals(0, st.create(ENG), st.getLastError() + s.log());
			assertEquals(0, st.addLoc(ENG, "A" + n, "1"), st.getLastError());
			asysAdmCClass cc = new asysAdmCClass(a, null);
			cc.m_contentClassId = "K" + n; cc.m_descr = "cclass " + n; cc.m_userSClass = "PUBLIC"; cc.m_adminSClass = "ADMIN";
			assertEquals(0, cc.create(ENG), cc.getLastError() + s.log());
			assertEquals(0, cc.addState(ENG, "T" + n), cc.getLastError());
			asysAdmCStateColl sts = new asysAdmCStateColl(a, false, null);
			assertEquals(0, sts.retrieveStates(ENG, "K" + n), sts.getLastError());
			// The condition string comes back as it was sent, once trimmed.
			assertEquals("ageover(30,DAYS)", sts.findCState("T" + n).m_condition.trim());
			asysAdmCClassColl ccs = new asysAdmCClassColl(a, false, null);
			assertEquals(0, ccs.retrieveClasses(ENG), ccs.getLastError());
			assertNotNull(ccs.findCClass("K" + n));

			// delete in the order the references allow
			assertEquals(0, cc.removeState(ENG, "T" + n), cc.getLastError());
			assertEquals(0, cc.delete(ENG), cc.getLastError());
			assertEquals(0, st.delete(ENG), st.getLastError());
			assertEquals(0, c.delete(ENG), c.getLastError());
			assertEquals(0, ar.deleteFilter(ENG, "F" + n), ar.getLastError());
			assertEquals(0, f.delete(ENG), f.getLastError());
			assertEquals(0, ar.deleteVolume(ENG, "V" + n), ar.getLastError());
			assertEquals(0, v.delete(ENG), v.getLastError());
			assertEquals(0, ar.delete(ENG), ar.getLastError());
			// A new collection is used so the check reads the server's archive list after the
			// delete, not the list loaded earlier.
			ars = new asysAdmArchiveColl(a, false, null);
			assertEquals(0, ars.retrieveArchives(ENG), ars.getLastError());
			assertNull(ars.findArchive("A" + n));
		}
	}
}
