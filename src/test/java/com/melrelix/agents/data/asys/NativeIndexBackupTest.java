package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysApiGeneric;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The index backup of an archive (subCmd 1007, as the scheduler sends it) writes one file a
 * volume and a log; asysDataRecovery puts the rows back into the database, every row of the
 * backup (more than the 100 it commits at a time), though one element row is already there.
 */
public class NativeIndexBackupTest extends NativeTestBase
{
	@Test
	void backupAndRecover() throws Exception
	{
		String n = uniq();
		try (TestServer s = startWithArchive(n); Connection db = db())
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			// 120 elements, more than the 100 rows recovery commits at a time, so at least two
			// commits are needed.
			String[] ids = new String[120];
			for (int i = 0; i < ids.length; i++)
			{
				asysUsrElement e = element(a, n, "b" + i, file(s, "b" + i + ".txt", "backup " + i));
				assertEquals(0, e.create(ENG), e.getLastError() + s.log());
				// The backup file is searched for the converted ids, not the external ones the API
				// returns.
				ids[i] = nativeCmdUsrElement.convertExternalId(e.m_elementId);
			}

			Path bkp = Files.createDirectories(s.dir.resolve("bkp"));
			// subCmd 1007 is the index backup, with the parameters the scheduler sends.
			asysApiGeneric api = new asysApiGeneric(a, 200, "DATA", ENG, 1007);
			asysParmHashtable p = new asysParmHashtable();
			p.setValue("execid", "1"); p.setValue("taskid", "1"); p.setValue("smach", ""); p.setValue("sagent", "");
			p.setValue("archive", "A" + n); p.setValue("usertbl", ""); p.setValue("incremental", "NO");
			p.setValue("basedirs", bkp.toString());
			assertEquals(0, api.transact(p), api.getLastError() + s.log());

			Path volFile = bkp.resolve("V" + n + ".bkp");
			String text = "";
			// The backup is checked asynchronously: this polls up to 100 times, 200 ms apart (20
			// s), until every id is in the volume file.
			for (int i = 0; i < 100 && !Arrays.stream(ids).allMatch(text::contains); i++)
			{
				Thread.sleep(200);
				text = Files.exists(volFile) ? new String(Files.readAllBytes(volFile), StandardCharsets.UTF_8) : "";
			}
			assertTrue(Arrays.stream(ids).allMatch(text::contains), text + s.log());

			// the rows are lost but the first element row, the recovery tool brings them back from the
			// backup (the insert of that element row fails alone)
			db.setAutoCommit(true);
			// Builds ('id0','id1',...,'id119') for the SQL in-lists.
			String in = "('" + String.join("','", ids) + "')";
			db.createStatement().executeUpdate("delete from asysContentElement where ElementId in " + in);
			// Removing "'id0'," from the in-list keeps the first element row. This works because
			// ids[0] comes first and is always followed by a comma.
			db.createStatement().executeUpdate("delete from asysElement where ElementId in " + in.replace("'" + ids[0] + "',", ""));
			Path tool = Files.createDirectories(s.dir.resolve("recovery"));
			// autosave=always makes the PostgreSQL driver set a savepoint before each statement,
			// so the failing insert of the kept element row does not abort the rest of the
			// transaction.
			Files.write(tool.resolve("settings.xml"), ("<?xml version=\"1.0\"?>\n<RECOVERY>\n"
				+ " <DBINFO DRIVER=\"org.postgresql.Driver\" CONSTR=\"" + URL + "?autosave=always\" USER=\"postgres\" PSWD=\"\"/>\n"
				+ " <QUERY TYPE=\"element\" QUERYSTR=\"insert into asysElement (ElementId, Descr, UserSClass, EClassId, Expiration) values (?,?,?,?,?)\"/>\n"
				+ " <QUERY TYPE=\"contentelement\" QUERYSTR=\"insert into asysContentElement (ElementId, VolumeId, FileKey, FileSize,"
				+ " CreateDate, LastAccess, ContentType, ContentClassId, WriteDate, Retention) values (?,?,?,?,?,?,?,?,?,?)\"/>\n"
				+ " <QUERY TYPE=\"status\" QUERYSTR=\"update asysContentElement set GeneralData=?, CheckHint=? where ElementId=?\"/>\n"
				+ "</RECOVERY>\n").getBytes(StandardCharsets.UTF_8));
			TestServer.Result rec = TestServer.run(tool, "com.melrelix.util.asysDataRecovery", bkp.toString());
			assertEquals(0, rec.code, rec.out);
			try (ResultSet rs = db.createStatement().executeQuery("select count(*) from asysElement a, asysContentElement b"
				+ " where a.ElementId=b.ElementId and b.VolumeId='V" + n + "'"))
			{
				rs.next();
				// All 120 elements must join to a content row on volume V<n>, including the one
				// whose element row was never deleted.
				assertEquals(ids.length, rs.getInt(1), rec.out);
			}
		}
	}

	/** A start for an archive that does not exist fails alone: the next backup still runs. */
	@Test
	void backupAfterUnknownArchive() throws Exception
	{
		String n = uniq();
		try (TestServer s = startWithArchive(n))
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			asysUsrElement e = element(a, n, "u", file(s, "u.txt", "after unknown " + n));
			assertEquals(0, e.create(ENG), e.getLastError() + s.log());
			String id = nativeCmdUsrElement.convertExternalId(e.m_elementId);

			Path bkp = Files.createDirectories(s.dir.resolve("bkp"));
			asysApiGeneric api = new asysApiGeneric(a, 200, "DATA", ENG, 1007);
			asysParmHashtable p = new asysParmHashtable();
			p.setValue("execid", "1"); p.setValue("taskid", "1"); p.setValue("smach", ""); p.setValue("sagent", "");
			p.setValue("archive", "NO" + n); p.setValue("usertbl", ""); p.setValue("incremental", "NO");
			p.setValue("basedirs", bkp.toString());
			// The result is ignored. Only the following start on the real archive has to succeed.
			api.transact(p);
			p.setValue("archive", "A" + n);
			assertEquals(0, api.transact(p), api.getLastError() + s.log());

			Path volFile = bkp.resolve("V" + n + ".bkp");
			String text = "";
			for (int i = 0; i < 100 && !text.contains(id); i++)
			{
				Thread.sleep(200);
				text = Files.exists(volFile) ? new String(Files.readAllBytes(volFile), StandardCharsets.UTF_8) : "";
			}
			assertTrue(text.contains(id), text + s.log());
		}
	}
}
