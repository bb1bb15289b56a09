/*
 * Runs each test once for each of the two S3 media classes, with an ARCHIVE agent started through
 * MediaClient against the S3 server and buckets named in the DEVICEIF strings. The first test
 * stores two objects, reads them back one at a time and as a list, and deletes one. It then asks
 * about existence and free space. The second test starts two agents pointed at different buckets,
 * puts through one, and checks existence through each.
 */
package com.melrelix.agents.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The AWS S3 and IBM S3 media against the S3 server that .ci/setup-media.sh starts on
 * 127.0.0.1:4568 (buckets asys-aws and asys-ibm, key asysmedia, secret asysmedia-secret).
 */
public class MediaS3Test
{
	/**
	 * Any value other than "AWSS3" gets the IBMS3 element. The two share endpoint and region and
	 * differ in class, bucket, and whether the second credential goes in SECRETKEY or
	 * SERVICEINSTANCEID.
	 */
	static String deviceIf(String media)
	{
		if (media.equals("AWSS3"))
			return "<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaAWSS3\" BASEDIR=\"work\" BUCKET=\"asys-aws\""
				+ " APIKEY=\"asysmedia\" SECRETKEY=\"asysmedia-secret\" REGION=\"us-east-1\" ENDPOINT=\"http://127.0.0.1:4568\"/>";
		return "<DEVICEIF CLASS=\"com.melrelix.agents.archive.asysAgentArMediaIBMS3\" BASEDIR=\"work\" BUCKET=\"asys-ibm\""
			+ " APIKEY=\"asysmedia\" SERVICEINSTANCEID=\"asysmedia-secret\" REGION=\"us-east-1\" ENDPOINT=\"http://127.0.0.1:4568\"/>";
	}

	@ParameterizedTest
	@ValueSource(strings = { "AWSS3", "IBMS3" })
	public void putGetMultiGetDeleteExists(String media) throws Exception
	{
		try (MediaClient c = new MediaClient(deviceIf(media)))
		{
			// nanoTime gives each run new unique ids in the shared bucket.
			String id = "S" + System.nanoTime();
			asysTransact put = c.put(MediaClient.file(id + "a", "first object"));
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.output());
			String key1 = ((asysParmFile)put.m_data).m_key;
			put = c.put(MediaClient.file(id + "b", "second object"));
			assertEquals(0, put.m_rCode, put.m_errMsg);
			String key2 = ((asysParmFile)put.m_data).m_key;

			asysParmFile get = MediaClient.key(key1, c.local("got1"));
			asysTransact res = c.transact(asysCmnd.DATA_GETFILE, 0, get, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("first object", c.read(get));

			asysParmList list = new asysParmList();
			list.add(MediaClient.key(key1, c.local("multi1")));
			list.add(MediaClient.key(key2, c.local("multi2")));
			// DATA_GETFILES fetches both keys in one transaction, writing each to its own
			// m_localFile.
			res = c.transact(asysCmnd.DATA_GETFILES, 0, list, null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			assertEquals("first object", c.read((asysParmFile)list.get(0)));
			assertEquals("second object", c.read((asysParmFile)list.get(1)));

			res = c.transact(asysCmnd.DATA_DELETEFILE, 0, MediaClient.key(key1, ""), null);
			assertEquals(0, res.m_rCode, res.m_errMsg);
			// A get of the deleted key must come back with a nonzero return code.
			res = c.transact(asysCmnd.DATA_GETFILE, 0, MediaClient.key(key1, c.local("gone")), null);
			assertNotEquals(0, res.m_rCode);

			// exists (111) after the delete, and free space (219), which a bucket doesn't have
			asysParmNameValue name = new asysParmNameValue();
			name.m_value = key1;
			// FILEEXIST takes the key in the request's parm and leaves data null. The reply's data
			// vector has "invalid" or "valid" at index 0.
			res = c.transact(asysCmnd.DATA_FILEEXIST, 0, null, name);
			assertEquals("invalid", ((asysParmVector)res.m_data).get(0), res.m_errMsg);
			name.m_value = key2;
			res = c.transact(asysCmnd.DATA_FILEEXIST, 0, null, name);
			assertEquals("valid", ((asysParmVector)res.m_data).get(0), res.m_errMsg);
			// Index 1 holds the size: "second object" is 13 bytes.
			assertEquals("13", ((asysParmVector)res.m_data).get(1));
			asysParmHashtable info = new asysParmHashtable();
			info.setValue("mountpt", "");
			// GETINFO takes a hashtable parm with an empty mountpt; the answer's freespace value
			// is read back from the reply's parm.
			res = c.transact(asysCmnd.DATA_GETINFO, 0, null, info);
			assertEquals("-1", ((asysParmHashtable)res.m_parm).getValue("freespace"));
		}
	}

	/** Two agents of one media in one server keep their own buckets: a put through ARC is not in ARC2's bucket. */
	@ParameterizedTest
	@ValueSource(strings = { "AWSS3", "IBMS3" })
	public void agentsKeepTheirBuckets(String media) throws Exception
	{
		// ARC2's DEVICEIF is ARC's with the bucket swapped by the regex. For AWSS3, asys-aws
		// becomes asys-ibm; for IBMS3, asys-ibm becomes asys-aws. ARC2 therefore looks in the
		// other bucket.
		String other = "<AGENT NAME=\"ARC2\" TYPE=\"ARCHIVE\" CLASS=\"com.melrelix.agents.archive.asysAgentArchive\" MSGFILE=\"msg/archive.mc\">\n"
			+ "  <SCHEDULER CLASS=\"com.melrelix.agents.archive.asysAgentArSchedFifo\"/>\n"
			+ "  " + deviceIf(media).replaceAll("asys-(aws|ibm)", media.equals("AWSS3") ? "asys-ibm" : "asys-aws") + "\n"
			+ "  <THREADPOOL OPS=\"read,write,delete\" COUNT=\"1\"/>\n</AGENT>";
		try (MediaClient c = new MediaClient(deviceIf(media), "read,write,delete", 1, other))
		{
			asysTransact put = c.put(MediaClient.file("B" + System.nanoTime(), "own bucket"));
			assertEquals(0, put.m_rCode, put.m_errMsg + "\n" + c.server.output());
			asysParmNameValue name = new asysParmNameValue();
			name.m_value = ((asysParmFile)put.m_data).m_key;
			// Switching c.agent sends the next transaction on the same connection to ARC2. The key
			// from ARC's put is "invalid" there and "valid" once c.agent is ARC again.
			c.agent = "ARC2";
			asysTransact res = c.transact(asysCmnd.DATA_FILEEXIST, 0, null, name);
			assertEquals("invalid", ((asysParmVector)res.m_data).get(0), res.m_errMsg);
			c.agent = "ARC";
			res = c.transact(asysCmnd.DATA_FILEEXIST, 0, null, name);
			assertEquals("valid", ((asysParmVector)res.m_data).get(0), res.m_errMsg);
		}
	}
}
