package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrBatch;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysadmin.asysAdmArchive;
import com.melrelix.apis.asysadmin.asysAdmArchiveColl;
import com.melrelix.apis.asysadmin.asysAdmVolume;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A batch creates several elements with their content in one request (the files go to the
 * ARCHIVE agent over two volumes, each volume is charged with its own files); a batch get (BATCHGET)
 * brings their content back in one request, each file from the archive selected for it.
 */
public class NativeBatchTest extends NativeTestBase
{
	@Test
	void batchCreateAndGet() throws Exception
	{
		String n = uniq();
		try (TestServer s = startWithArchive(n))
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			// a second volume: the archive's round robin spreads the batch over both
			asysAdmVolume w = new asysAdmVolume(a, null);
			// W starts with the same space, 100000000, as V; the check below takes that figure as
			// the start for both volumes.
			w.m_volumeId = "W" + n; w.m_descr = "volume 2"; w.m_maxSpace = "100000000"; w.m_spaceLeft = "100000000";
			w.m_parmPhysical = ""; w.m_usableSpace = "100000000"; w.m_recoverSpace = "1"; w.m_status = "1"; w.m_adminSClass = "ADMIN";
			assertEquals(0, w.create(ENG), w.getLastError());
			asysAdmArchiveColl ars = new asysAdmArchiveColl(a, false, null);
			assertEquals(0, ars.retrieveArchiveRecord(ENG, "A" + n), ars.getLastError());
			assertEquals(0, ars.findArchive("A" + n).addVolume(ENG, "W" + n, "2"), ars.getLastError());

			asysParmBundle rows = new asysParmBundle();
			for (int i = 1; i <= 3; i++)
			{
				asysParmHashtable row = new asysParmHashtable();
				row.setValue("EClassID", "E" + n);
				row.setValue("SecureClassID", "PUBLIC");
				row.setValue("description", "batch " + i);
				row.setValue("ArchiveID", "A" + n);
				// "document" is the path of a file written in the server's directory.
				row.setValue("document", file(s, "b" + i + ".txt", "batch content " + i + " " + n).getPath());
				rows.add(row);
			}
			asysUsrBatch b = new asysUsrBatch(a);
			assertEquals(0, b.createElements(ENG, rows), b.getLastError() + s.log());
			// The returned ids are taken to be in row order: id i-1 is checked against "batch
			// content i".
			Vector ids = b.getReturnValue();
			assertEquals(3, ids.size());

			for (int i = 1; i <= 3; i++)
			{
				asysUsrElement e = new asysUsrElement(a);
				e.m_elementId = externalId(ids, i - 1, n);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				assertEquals(0, e.getContent(out, "", ""), e.getLastError() + s.log());
				assertEquals("batch content " + i + " " + n, out.toString(StandardCharsets.UTF_8));
			}
			// the batch get writes each element's content to the file named for it
			asysParmBundle gets = new asysParmBundle();
			for (int i = 1; i <= 3; i++)
			{
				asysParmHashtable row = new asysParmHashtable();
				row.setValue("EID", externalId(ids, i - 1, n));
				row.setValue("FILE", s.dir.resolve("g" + i + ".txt").toString());
				gets.add(row);
			}
			assertEquals(0, b.getContent(gets), b.getLastError() + s.log());
			for (int i = 1; i <= 3; i++)
				assertEquals("batch content " + i + " " + n, Files.readString(s.dir.resolve("g" + i + ".txt")));
			// each volume is charged with the files stored on it, and only with those
			try (Connection db = db();
				ResultSet rs = db.createStatement().executeQuery("select v.VolumeId, v.SpaceLeft,"
					+ " (select coalesce(sum(FileSize), 0) from asysContentElement c where c.VolumeId = v.VolumeId)"
					+ " from asysVolume v where v.VolumeId in ('V" + n + "', 'W" + n + "')"))
			{
				int vols = 0;
				while (rs.next())
				{
					vols++;
					assertEquals(100000000L - rs.getLong(3), rs.getLong(2), rs.getString(1));
				}
				// Both volumes must be present, or the loop above would check nothing for the
				// missing one.
				assertEquals(2, vols);
			}
		}
	}

	/**
	 * A batch over an archive of physical round robin (usage algorithm 3, no space counts) whose
	 * volume sorts first and an archive of plain round robin: the plain one's volume is charged.
	 */
	@Test
	void batchOverPhysicalArchive() throws Exception
	{
		String n = uniq();
		try (TestServer s = TestServer.start(dataAgent("", URL) + archiveAgent("A" + n) + archiveAgent("P" + n)))
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			asysAdmArchive ar = new asysAdmArchive(a, null);
			ar.m_archiveId = "P" + n; ar.m_descr = "physical " + n; ar.m_serverId = "S" + n; ar.m_machineRank = "0"; ar.m_domainRank = "0";
			ar.m_usageAlgorithm = "3"; ar.m_adminSClass = "ADMIN"; ar.m_blockSize = 1; ar.m_autoWritable = 0;
			assertEquals(0, ar.create(ENG), ar.getLastError());
			asysAdmVolume o = new asysAdmVolume(a, null);
			o.m_volumeId = "O" + n; o.m_descr = "physical volume"; o.m_maxSpace = "100000000"; o.m_spaceLeft = "100000000";
			// The physical volume's path is relative to the server directory, next to the other
			// archive folders.
			o.m_parmPhysical = "archive/P" + n; o.m_usableSpace = "100000000"; o.m_recoverSpace = "1"; o.m_status = "1"; o.m_adminSClass = "ADMIN";
			assertEquals(0, o.create(ENG), o.getLastError());
			assertEquals(0, ar.addVolume(ENG, "O" + n, "1"), ar.getLastError());

			asysParmBundle rows = new asysParmBundle();
			// The physical archive comes first in the batch, ahead of the plain one.
			String[] archives = {"P" + n, "A" + n};
			for (int i = 0; i < archives.length; i++)
			{
				asysParmHashtable row = new asysParmHashtable();
				row.setValue("EClassID", "E" + n);
				row.setValue("SecureClassID", "PUBLIC");
				row.setValue("description", "mixed " + i);
				row.setValue("ArchiveID", archives[i]);
				row.setValue("document", file(s, "m" + i + ".txt", "mixed content " + i + " " + n).getPath());
				rows.add(row);
			}
			asysUsrBatch b = new asysUsrBatch(a);
			assertEquals(0, b.createElements(ENG, rows), b.getLastError() + s.log());
			try (Connection db = db();
				ResultSet rs = db.createStatement().executeQuery("select v.SpaceLeft,"
					+ " (select coalesce(sum(FileSize), 0) from asysContentElement c where c.VolumeId = v.VolumeId)"
					+ " from asysVolume v where v.VolumeId = 'V" + n + "'"))
			{
				assertTrue(rs.next());
				// At least one file must be on V, so that the equality below checks a real charge
				// and not an untouched volume.
				assertTrue(rs.getLong(2) > 0);
				assertEquals(100000000L - rs.getLong(2), rs.getLong(1));
			}
		}
	}

	/** The batch answers with the engine's own ids; a client names them "engine::id::class". */
	static String externalId(Vector ids, int i, String n)
	{
		// For example, id "12" in the first row gives ENG + "::12::E" + n; the engine's id is
		// trimmed first.
		return ENG + "::" + ((asysParmHashtable)ids.get(i)).getValue("elementId").trim() + "::E" + n;
	}
}
