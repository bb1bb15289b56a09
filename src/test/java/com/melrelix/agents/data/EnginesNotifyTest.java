/*
 * Two notify tests on a NOTIFY engine. The first creates an email channel and a debug channel that
 * fails its first send, plus a notification with one recipient, repeat and history turned on. It
 * sends the notification with an extra address and a parameter, waits for the mail in the sink's
 * maildir, and checks the pending, repeat and history rows. The second checks that an email
 * channel without a From attribute still delivers, and that deleting a channel takes it off the
 * notification's channel list.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.notify.asysAdmChannel;
import com.melrelix.apis.notify.asysAdmNotify;
import com.melrelix.apis.notify.asysUsrNotify;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Notify. Channels (email to the SMTP sink of .ci/setup-engines.sh, debug failing its first
 * send), a notification with recipients; one send gives the mail, a pending row for the failed
 * channel, a repeat row and a history row.
 */
public class EnginesNotifyTest
{
	/**
	 * The folder where the SMTP sink leaves delivered mail; both tests poll it because the mail
	 * may arrive after send has returned.
	 */
	static final File MAILDIR = new File("/var/lib/asys-engines/maildir/new");

	@Test
	public void sendThroughEmailAndDebug() throws Exception
	{
		// A decimal per-run tag put into ids and subjects, so mail left in the folder from earlier
		// runs is not mistaken for this one.
		String tag = Long.toString(System.nanoTime() % 100000000L);
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"NOTIFY\" CLASS=\"com.melrelix.agents.data.notify.main\" DBPOOL=\"asys\" FAILRETRY=\"1\" CHECKINTERVAL=\"3600\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			asysWebMsg msg = new asysWebMsg();

			asysAdmChannel mail = new asysAdmChannel(con, msg);
			mail.m_channelId = "MAIL" + tag;
			mail.m_descr = "mail";
			mail.m_implClass = "com.melrelix.agents.data.notify.email";
			mail.m_idAttr = "EMAIL";
			mail.m_adminSClass = "ADMIN";
			assertEquals(0, mail.create("NOTIFY"), mail.getLastError() + "\n" + s.log());
			// Server points the email channel at the local SMTP sink, and From sets the sender
			// address.
			assertEquals(0, mail.addAttr("NOTIFY", "Server", "127.0.0.1"), mail.getLastError());
			assertEquals(0, mail.addAttr("NOTIFY", "From", "asys@asys.test"), mail.getLastError());

			asysAdmChannel dbg = new asysAdmChannel(con, msg);
			dbg.m_channelId = "DBG" + tag;
			dbg.m_descr = "debug";
			dbg.m_implClass = "com.melrelix.agents.data.notify.debug";
			dbg.m_idAttr = "EMAIL";
			dbg.m_adminSClass = "ADMIN";
			assertEquals(0, dbg.create("NOTIFY"), dbg.getLastError());
			// With FAILTRIES at 1 the debug channel's failure is what leaves the pending row
			// checked at the end.
			assertEquals(0, dbg.addAttr("NOTIFY", "FAILTRIES", "1"), dbg.getLastError());

			asysAdmNotify n = new asysAdmNotify(con, msg);
			n.m_notifyId = "N" + tag;
			n.m_descr = "test notification";
			n.m_component = "engines";
			// @name@ is filled from the send's name parameter, so with "World" the subject becomes
			// "Report World " + tag, which both the mail scan and the history check look for.
			n.m_subject = "Report @name@ " + tag;
			n.m_body = "Hello @name@";
			n.m_adminSClass = "ADMIN";
			// Repeat is set, so the send leaves a repeat row whose SendCount is expected to be 1
			// after this one send.
			n.m_repeatCount = "2";
			n.m_repeatInterval = "60";
			// History is on, so the send's subject is expected in asysNotifyHistory.
			n.m_historyFlg = "1";
			n.m_errorFlg = "3";
			assertEquals(0, n.create("NOTIFY"), n.getLastError() + "\n" + s.log());
			// alice is the notification's own recipient and bob is added per send; the mail must
			// name both.
			assertEquals(0, n.addTo("NOTIFY", "alice@asys.test", "1"), n.getLastError());
			assertEquals(0, n.addChannel("NOTIFY", mail.m_channelId), n.getLastError());
			assertEquals(0, n.addChannel("NOTIFY", dbg.m_channelId), n.getLastError());

			asysUsrNotify u = new asysUsrNotify(con, msg);
			u.addAddress("bob@asys.test");
			u.addParm("name", "World");
			assertEquals(0, u.send("NOTIFY", n.m_notifyId), u.getLastError() + "\n" + s.log());

			String mailText = null;
			// Polls up to 50 times, 100 ms apart, for about five seconds, scanning every file for
			// the tagged subject; listFiles returns null while the folder is missing, and the
			// inner loop allows for that.
			for (int i = 0; i < 50 && mailText == null; i++)
			{
				File[] files = MAILDIR.listFiles();
				for (int j = 0; files != null && j < files.length; j++)
				{
					String text = new String(Files.readAllBytes(files[j].toPath()), "UTF-8");
					if (text.contains("Report World " + tag))
						mailText = text;
				}
				if (mailText == null)
					Thread.sleep(100);
			}
			assertTrue(mailText != null, "no mail in " + MAILDIR);
			assertTrue(mailText.contains("alice@asys.test") && mailText.contains("bob@asys.test") && mailText.contains("Hello World"), mailText);

			try (Connection db = DriverManager.getConnection(EnginesServer.JDBC, "postgres", ""))
			{
				// ChannelsOk holds only the mail channel's id, because the debug channel failed
				// its send.
				assertEquals(mail.m_channelId, value(db, "select ChannelsOk from asysNotifyPending where NotifyId='" + n.m_notifyId + "'"));
				assertEquals("1", value(db, "select SendCount from asysNotifyRepeat where NotifyId='" + n.m_notifyId + "'"));
				assertEquals("Report World " + tag, value(db, "select Subject from asysNotifyHistory where NotifyId='" + n.m_notifyId + "'"));
			}
		}
	}

	@Test
	public void emailWithoutFromSendsAndDeletedChannelLeavesNotification() throws Exception
	{
		String tag = Long.toString(System.nanoTime() % 100000000L);
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"NOTIFY\" CLASS=\"com.melrelix.agents.data.notify.main\" DBPOOL=\"asys\" FAILRETRY=\"1\" CHECKINTERVAL=\"3600\"/>"))
		{
			asysConnectData con = EnginesServer.connect(s, "admin", "admin");
			asysWebMsg msg = new asysWebMsg();
			// an email channel without the From attribute
			asysAdmChannel mail = new asysAdmChannel(con, msg);
			// This channel gets a Server attribute but no From.
			mail.m_channelId = "NOFROM" + tag;
			mail.m_descr = "mail";
			mail.m_implClass = "com.melrelix.agents.data.notify.email";
			mail.m_idAttr = "EMAIL";
			mail.m_adminSClass = "ADMIN";
			assertEquals(0, mail.create("NOTIFY"), mail.getLastError() + "\n" + s.log());
			assertEquals(0, mail.addAttr("NOTIFY", "Server", "127.0.0.1"), mail.getLastError());
			asysAdmChannel gone = new asysAdmChannel(con, msg);
			gone.m_channelId = "GONE" + tag;
			gone.m_descr = "debug";
			gone.m_implClass = "com.melrelix.agents.data.notify.debug";
			gone.m_idAttr = "EMAIL";
			gone.m_adminSClass = "ADMIN";
			assertEquals(0, gone.create("NOTIFY"), gone.getLastError());

			asysAdmNotify n = new asysAdmNotify(con, msg);
			n.m_notifyId = "F" + tag;
			n.m_descr = "no from";
			n.m_component = "engines";
			n.m_subject = "No from " + tag;
			n.m_body = "Hello";
			n.m_adminSClass = "ADMIN";
			// Repeat and history are off, so this test checks only delivery and the channel list.
			n.m_repeatCount = "0";
			n.m_repeatInterval = "0";
			n.m_historyFlg = "0";
			n.m_errorFlg = "3";
			assertEquals(0, n.create("NOTIFY"), n.getLastError());
			assertEquals(0, n.addTo("NOTIFY", "carol@asys.test", "1"), n.getLastError());
			assertEquals(0, n.addChannel("NOTIFY", mail.m_channelId), n.getLastError());
			assertEquals(0, n.addChannel("NOTIFY", gone.m_channelId), n.getLastError());

			// a deleted channel drops out of the notification's channel list
			assertEquals(0, gone.delete("NOTIFY"), gone.getLastError());
			assertEquals(0, n.retrieveChannels("NOTIFY"), n.getLastError() + "\n" + s.log());
			// Only the email channel remains on the list.
			assertEquals(1, n.getChannelCollCount());

			asysUsrNotify u = new asysUsrNotify(con, msg);
			// No address or parameter is added, so carol from addTo is the only recipient.
			assertEquals(0, u.send("NOTIFY", n.m_notifyId), u.getLastError() + "\n" + s.log());
			String mailText = null;
			for (int i = 0; i < 50 && mailText == null; i++)
			{
				File[] files = MAILDIR.listFiles();
				for (int j = 0; files != null && j < files.length; j++)
				{
					String text = new String(Files.readAllBytes(files[j].toPath()), "UTF-8");
					if (text.contains("No from " + tag))
						mailText = text;
				}
				if (mailText == null)
					Thread.sleep(100);
			}
			assertTrue(mailText != null, "no mail in " + MAILDIR + "\n" + s.log());
		}
	}

	/**
	 * Returns the first column of the first row, trimmed, or null when the query finds no row.
	 */
	static String value(Connection db, String sql) throws Exception
	{
		try (ResultSet rs = db.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getString(1).trim() : null;
		}
	}
}
