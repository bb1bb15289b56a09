/*
 * Starts the DATA agent and checks four lists it serves against the conf in DataTestBase. These
 * are the auth managers, with XVARMDB first; the AUDIT post proc; the data gateways, which include
 * XVARM_CONFIG; and the mime types, looked up both one at a time and all together.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysadmin.asysAdmAuthMngr;
import com.melrelix.apis.asysadmin.asysAdmAuthMngrColl;
import com.melrelix.apis.asysadmin.asysAdmPostProcColl;
import com.melrelix.apis.data.asysDataGateway;
import com.melrelix.apis.data.asysDataGatewayColl;
import com.melrelix.apis.misc.asysServerMimeTypes;
import com.melrelix.test.TestServer;

import org.junit.jupiter.api.Test;

/** The auth manager, post proc, data gateway and mime-type lists (cmds 204, 205, 210, 216). */
public class DataListsTest extends DataTestBase
{
	@Test
	void componentAndMimeTypeLists() throws Exception
	{
		try (TestServer s = startData())
		{
			asysConnectData a = admin(s);

			asysAdmAuthMngrColl auths = new asysAdmAuthMngrColl(a, false);
			assertEquals(0, auths.retrieveAuthMngrs(), auths.getLastError());
			// The conf declares XVARMDB and XVARMFILE, so two are expected, with XVARMDB at index
			// 0.
			assertEquals(2, auths.m_authmngrs.size(), s.log());
			assertEquals("XVARMDB", ((asysAdmAuthMngr)auths.m_authmngrs.elementAt(0)).m_id);

			asysAdmPostProcColl pps = new asysAdmPostProcColl(a, false);
			assertEquals(0, pps.retrievePostProcs(), pps.getLastError());
			assertNotNull(pps.findPostProc("AUDIT"), s.log());

			asysDataGatewayColl gates = new asysDataGatewayColl(a, false);
			assertEquals(0, gates.retrieve(), gates.getLastError());
			assertEquals(2, gates.m_gates.size());
			asysDataGateway g = gates.findGateway("XVARM_CONFIG");
			assertNotNull(g);

			asysServerMimeTypes mt = new asysServerMimeTypes(a);
			// The lookup passes upper-case "PDF" although the conf declares "pdf", so it succeeds
			// only if the match ignores case; the value is the type and the icon joined by a
			// comma.
			assertEquals(0, mt.retrieve("PDF"), mt.getLastError());
			assertEquals("application/pdf,pdf.gif", mt.m_mimeType);
			// An unknown extension is not an error: the call still returns 0 and leaves m_mimeType
			// empty.
			assertEquals(0, mt.retrieve("nosuchext"), mt.getLastError());
			assertEquals("", mt.m_mimeType);
			assertEquals(0, mt.retrieveAll(), mt.getLastError());
			// retrieveAll fills m_htMimeType keyed by extension, with the same type,icon value
			// form as a single lookup.
			assertEquals("text/plain,text.gif", mt.m_htMimeType.getValue("txt"));
		}
	}
}
