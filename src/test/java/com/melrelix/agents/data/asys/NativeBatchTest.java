package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrBatch;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Job 6: a batch creates several elements with their content in one request (the files go to the
 * ARCHIVE agent, the volume is charged per volume). The batch get (BATCHGET) is not covered: the
 * client's socket fails on the file list the ARCHIVE agent answers with (see README).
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

			asysParmBundle rows = new asysParmBundle();
			for (int i = 1; i <= 3; i++)
			{
				asysParmHashtable row = new asysParmHashtable();
				row.setValue("EClassID", "E" + n);
				row.setValue("SecureClassID", "PUBLIC");
				row.setValue("description", "batch " + i);
				row.setValue("ArchiveID", "A" + n);
				row.setValue("document", file(s, "b" + i + ".txt", "batch content " + i + " " + n).getPath());
				rows.add(row);
			}
			asysUsrBatch b = new asysUsrBatch(a);
			assertEquals(0, b.createElements(ENG, rows), b.getLastError() + s.log());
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
			// the volume is charged once for the three files
			long used = 0;
			for (int i = 1; i <= 3; i++)
				used += ("batch content " + i + " " + n).length();
			try (java.sql.Connection db = db())
			{
				assertEquals(100000000L - used, NativeContentTest.spaceLeft(db, "V" + n));
			}
		}
	}

	/** The batch answers with the engine's own ids; a client names them "engine::id::class". */
	static String externalId(Vector ids, int i, String n)
	{
		return ENG + "::" + ((asysParmHashtable)ids.get(i)).getValue("elementId").trim() + "::E" + n;
	}
}
