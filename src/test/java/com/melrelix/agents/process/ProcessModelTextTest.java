package com.melrelix.agents.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.agents.process.process.prod.prodModel;
import com.melrelix.agents.process.process.prod.prodModelGhost;
import com.melrelix.agents.process.process.seq.seqModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A definition's texts come back whole when the parser hands them over in several pieces (an
 * entity splits a text into pieces).
 */
public class ProcessModelTextTest
{
	@Test
	void textsSplitByEntities() throws Exception
	{
		Path f = Files.createTempFile("prodmodel", ".xml");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n"
			+ "<MODEL ID=\"\" STATUS=\"\">\r\n"
			+ "  <DESCRIPTION>Orders &amp; approvals</DESCRIPTION>\r\n"
			+ "  <DATA ID=\"Amount\"><NAME>Amount &lt;net&gt;</NAME><DATATYPE>XPROC_DESCR</DATATYPE></DATA>\r\n"
			+ "  <WORKFLOW>\r\n"
			+ "    <ACTIVITY id=\"Enter\"><ENTRYCOND EXPR=\"First()\" /><EXITCOND EXPR=\"Last()\" /><NAME>Enter &amp; check</NAME></ACTIVITY>\r\n"
			+ "  </WORKFLOW>\r\n"
			+ "</MODEL>\r\n";
		Files.write(f, xml.getBytes("Unicode"));
		prodModel m = new prodModel();
		StringBuffer err = new StringBuffer();
		assertTrue(m.readDetails(f.toString(), err), err.toString());
		assertEquals("Orders & approvals", m.m_descr);
		assertEquals("Amount <net>", m.m_fldDescrs.elementAt(0));
		assertEquals("Enter & check", m.getActModel("Enter").m_descr);
		Files.delete(f);
	}

	/**
	 * The staging ghost reads the STATUS value of the MODEL line, with or without an ID value.
	 */
	@Test
	void ghostStatus() throws Exception
	{
		Path f = Files.createTempFile("prodghost", ".xml");
		for (String id : new String[] { "P1", "" })
		{
			Files.write(f, ("<MODEL ID=\"" + id + "\" STATUS=\"Last updated by u\">\r\n</MODEL>\r\n").getBytes("Unicode"));
			prodModelGhost g = new prodModelGhost(f.toString(), "");
			StringBuffer err = new StringBuffer();
			assertTrue(g.readDetails(f.toString(), err), err.toString());
			assertEquals("Last updated by u", g.m_status);
		}
		Files.delete(f);
	}

	/**
	 * A sequence model saved with a sub-process activity reads it back as a sub-process.
	 */
	@Test
	void seqSubprocessKept() throws Exception
	{
		Path f = Files.createTempFile("seqmodel", ".xml");
		seqModel m = new seqModel("S1", "Sequence", "now", "");
		m.addActivity("Child", "Child process", "P2", seqModel.SUBPROC);
		StringBuffer err = new StringBuffer();
		assertTrue(m.saveDetails(f.toString(), err), err.toString());
		seqModel back = new seqModel();
		assertTrue(back.readDetails(f.toString(), err), err.toString());
		assertEquals(Integer.toString(seqModel.SUBPROC), back.getActivities().get(0).get(3));
		Files.delete(f);
	}

	/**
	 * Null and empty texts of a sequence model stay empty over two saves and reads, and an
	 * activity with no handler keeps its class.
	 */
	@Test
	void seqEmptyTextsKept() throws Exception
	{
		Path f = Files.createTempFile("seqmodel", ".xml");
		seqModel m = new seqModel("S1", "Sequence", "now", "");
		m.addActivity("A", "", null, seqModel.NONE);
		m.addField("F", null, "", 0);
		StringBuffer err = new StringBuffer();
		for (int i = 0; i < 2; i++)
		{
			assertTrue(m.saveDetails(f.toString(), err), err.toString());
			m = new seqModel();
			assertTrue(m.readDetails(f.toString(), err), err.toString());
			m.m_changes = true;
		}
		assertTrue(!new String(Files.readAllBytes(f), "Unicode").contains("null"));
		assertEquals(Integer.toString(seqModel.NONE), m.getActivities().get(0).get(3));
		Files.delete(f);
	}

	/**
	 * An empty condition expression is refused with a message.
	 */
	@Test
	void emptyConditionRefused()
	{
		StringBuffer err = new StringBuffer();
		assertTrue(!new com.melrelix.apis.process.asysAdmECondParser().parse("", new java.util.Vector(), err));
		assertTrue(err.length() > 0);
	}
}
