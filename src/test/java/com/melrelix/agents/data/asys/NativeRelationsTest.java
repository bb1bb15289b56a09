/*
 * One test walks a document and a folder through the native agent's relation features in a fixed
 * order, since later steps reuse the ids and settings made by earlier ones. The folder first
 * serves as a static container whose members are inserted, reordered and removed. It then serves
 * as a dynamic container whose members come from an index search stored with it. The document gets
 * an attribute, a cross reference and an ACL entry, each added, read back and removed. Last, it is
 * put under revision control, checked out and checked in with new content, which its content read
 * then returns.
 */
package com.melrelix.agents.data.asys;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asys.asysUsrElementAcl;
import com.melrelix.apis.asys.asysUsrVersionElement;
import com.melrelix.apis.asys.asysUsrXRef;
import com.melrelix.apis.asys.asysUsrXRefColl;
import com.melrelix.apis.asysadmin.asysAdmEClass;
import com.melrelix.apis.asysadmin.asysAdmServer;
import com.melrelix.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * Static and dynamic containers, cross references, attributes, ACLs, versions (check out,
 * check in, revisions).
 */
public class NativeRelationsTest extends NativeTestBase
{
	@Test
	void containersXRefsAttrsAclsVersions() throws Exception
	{
		String n = uniq();
		try (TestServer s = startWithArchive(n))
		{
			asysConnectData a = admin(s);
			storage(a, s, n);
			index(a, n, "", "", "");
			asysAdmEClass fc = new asysAdmEClass(a, null);
			// Both container flags are set on this class so that one folder can serve the static
			// steps and then the dynamic ones.
			fc.m_eClassId = "F" + n; fc.m_descr = "folders " + n; fc.m_internalContainer = "1"; fc.m_dynamicContainer = "1";
			fc.m_userSClass = "PUBLIC"; fc.m_adminSClass = "ADMIN";
			assertEquals(0, fc.create(ENG), fc.getLastError());

			asysUsrElement doc = element(a, n, "doc" + n, file(s, "doc.txt", "version one " + n));
			assertEquals(0, doc.create(ENG), doc.getLastError() + s.log());
			asysUsrElement folder = new asysUsrElement(a);
			folder.setInfo("folder " + n, "PUBLIC", "F" + n, "");
			assertEquals(0, folder.create(ENG), folder.getLastError() + s.log());

			// static container: a reordered element moves to its new place
			asysUsrElement doc2 = element(a, n, "second" + n, null);
			assertEquals(0, doc2.create(ENG), doc2.getLastError() + s.log());
			assertEquals(0, folder.insert(doc.m_elementId), folder.getLastError() + s.log());
			assertEquals(0, folder.insert(doc2.m_elementId), folder.getLastError() + s.log());
			// Reorder positions are one-based, while getCollObject is zero-based. The inserts give
			// doc, doc2; position 1 gives doc2, doc, so doc2 is at index 0. Position 2 then gives
			// doc, doc2 again, so doc2 is at index 1.
			assertEquals(0, folder.reorder(doc2.m_elementId, 1), folder.getLastError() + s.log());
			assertEquals(0, folder.getContainerElements(), folder.getLastError());
			assertEquals(2, folder.m_content.getCollCount());
			assertEquals(doc2.m_descr, ((asysUsrElement)folder.m_content.getCollObject(0)).m_descr.trim());
			assertEquals(0, folder.reorder(doc2.m_elementId, 2), folder.getLastError() + s.log());
			assertEquals(0, folder.getContainerElements(), folder.getLastError());
			assertEquals(doc2.m_descr, ((asysUsrElement)folder.m_content.getCollObject(1)).m_descr.trim());
			assertEquals(0, folder.remove(doc.m_elementId), folder.getLastError());
			assertEquals(0, folder.remove(doc2.m_elementId), folder.getLastError());
			assertEquals(0, folder.getContainerElements(), folder.getLastError());
			// The folder must be empty here, so the count checked after the dynamic setup comes
			// only from the search.
			assertEquals(0, folder.m_content.getCollCount());

			// dynamic container: an index and criteria kept with the element; the folder lists what the
			// search finds (the engine's server SERVER1 points at this test server in its cache only)
			asysAdmServer sv = new asysAdmServer(a, null);
			sv.m_serverId = "SERVER1"; sv.m_descr = "Local server"; sv.m_address = "127.0.0.1"; sv.m_port = "" + s.port; sv.m_adminSClass = "ADMIN";
			assertEquals(0, sv.update(ENG), sv.getLastError());
			try (Connection db = db())
			{
				// The row is written directly with SQL, so the API update is not repeated; the
				// port the API update gave SERVER1 stays only in what that update left cached.
				db.createStatement().executeUpdate("update asysServer set Port=2102 where ServerId='SERVER1'");
			}
			// The same engine::index::DEF form names an index elsewhere in these tests.
			String ix = ENG + "::I" + n + "::DEF";
			// The criteria match the title "doc"+n but not "second"+n, so exactly one element,
			// doc, is expected below.
			assertEquals(0, folder.updateDynamicInfo(ix, "title like 'doc%'"), folder.getLastError() + s.log());
			assertEquals(0, folder.retrieveDynamicInfo(), folder.getLastError());
			assertEquals(ix, folder.m_dynamicIndexId.trim());
			assertEquals(0, folder.getContainerElements(), folder.getLastError() + s.log());
			assertEquals(1, folder.m_content.getCollCount());
			assertEquals(doc.m_descr, ((asysUsrElement)folder.m_content.getCollObject(0)).m_descr.trim());

			// attributes
			assertEquals(0, doc.addAttr("color", "red"), doc.getLastError());
			// A fresh element holding only the id reads the attributes, so the value comes from
			// the server and not from doc's local fields.
			asysUsrElement r = new asysUsrElement(a);
			r.m_elementId = doc.m_elementId;
			assertEquals(0, r.retrieveAttrs(), r.getLastError());
			assertEquals("red", r.m_exAttrs.get("color"));
			assertEquals(0, doc.deleteAttr("color"), doc.getLastError());

			// cross reference
			asysUsrXRef x = new asysUsrXRef(a);
			x.m_elementId = doc.m_elementId; x.m_attachId = "X" + n; x.m_descr = "note"; x.m_connection = "c";
			x.m_content = "see also"; x.m_contentType = "1"; x.m_isRedaction = "0"; x.m_userSClass = "PUBLIC";
			assertEquals(0, x.create(), x.getLastError() + s.log());
			asysUsrXRefColl xs = new asysUsrXRefColl(a, false);
			assertEquals(0, xs.retrieve(doc.m_elementId), xs.getLastError());
			// The count is exactly one because this document has no other cross reference.
			assertEquals(1, xs.getCollCount());
			assertEquals(0, x.delete(), x.getLastError());

			// ACL
			asysUsrElementAcl acl = new asysUsrElementAcl(a);
			assertEquals(0, acl.addUserAccess(doc.m_elementId, "ADMIN", "USER_VIEW"), acl.getLastError() + s.log());
			assertEquals(0, acl.retrieve(doc.m_elementId), acl.getLastError());
			// Only a non-zero count is checked, since the ACL may hold entries beyond the one just
			// added.
			assertTrue(acl.getAclCount() > 0);
			assertEquals(0, acl.removeUserAccess(doc.m_elementId, "ADMIN", "USER_VIEW"), acl.getLastError());

			// versions: revision control, check out, check in a new revision (the class allows versions)
			asysAdmEClass ec = new asysAdmEClass(a, null);
			ec.m_eClassId = "E" + n;
			// The attribute goes on "E"+n, the class the element helper gives doc, and it is set
			// before revision control is added.
			assertEquals(0, ec.addAttr(ENG, "AllowVersions", "true"), ec.getLastError());
			asysUsrVersionElement v = new asysUsrVersionElement(a);
			assertEquals(0, v.addRevisionControl(doc.m_elementId, "1", "0", "start"), v.getLastError() + s.log());
			assertEquals(0, v.checkOut(doc.m_elementId, "1", "edit", 0, false), v.getLastError() + s.log());
			assertEquals(0, v.retrieveStatus(doc.m_elementId), v.getLastError());
			// The check-out records the connection's user, here the admin connection's ADMIN.
			assertEquals("ADMIN", v.m_checkedUser.trim());
			assertEquals(0, v.checkIn(doc.m_elementId, "1", "1", "1", "done", file(s, "doc2.txt", "version two " + n).getPath(),
				"", "A" + n, false), v.getLastError() + s.log());
			assertEquals(0, v.retrieveStatus(doc.m_elementId), v.getLastError());
			assertEquals("1", v.m_currentRev.trim());
			assertEquals(0, v.retrieveRevisionTree(doc.m_elementId), v.getLastError());
			assertTrue(v.m_revTree.count() >= 1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// doc still holds its pre-versioning fields, so getContent must fetch by id and return
			// the checked-in file, not the first one.
			assertEquals(0, doc.getContent(out, "", ""), doc.getLastError());
			assertEquals("version two " + n, out.toString(StandardCharsets.UTF_8));
		}
	}
}
