/*
 * Exercises the data server's administration API against the XVARM_MAIN engine and the XVARMDB
 * auth manager, where a return code of 0 means success and getLastError supplies the failure text.
 * The first test builds a group, a user in that group, a secure class with one privilege and a
 * profile. It then logs in as the new user, deletes everything and confirms the lists no longer
 * show it. The second test starts a second server whose key file holds its own text and shows that
 * a user created through the first server cannot log in through it. Ids get a time-derived suffix
 * so repeated runs do not meet each other's rows.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysadmin.asysAdmGroup;
import com.melrelix.apis.asysadmin.asysAdmGroupColl;
import com.melrelix.apis.asysadmin.asysAdmPrivColl;
import com.melrelix.apis.asysadmin.asysAdmProfileColl;
import com.melrelix.apis.asysadmin.asysAdmSecureClass;
import com.melrelix.apis.asysadmin.asysAdmSecureClassColl;
import com.melrelix.apis.asysadmin.asysAdmUser;
import com.melrelix.apis.asysadmin.asysAdmUserColl;
import com.melrelix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * Users, groups, secure classes, privileges and profiles through the XVARMDB auth manager;
 * a login with a wrong password is refused, the right one taken, and only under the server's key file.
 */
public class DataUsersTest extends DataTestBase
{
	static final String ENG = "XVARM_MAIN";
	static final String AUTH = "XVARMDB";

	@Test
	void usersGroupsClassesPrivilegesProfiles() throws Exception
	{
		// Takes the nanosecond clock modulo 100000000 and writes it in base 36, upper case, so the
		// suffix has at most six characters; for example 12345678 becomes 7CLZI, giving user
		// U7CLZI, group G7CLZI, class C7CLZI and profile P7CLZI.
		String n = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
		String user = "U" + n, group = "G" + n, sclass = "C" + n, profile = "P" + n;
		// Both the server and the direct JDBC connection are closed when this block ends, before
		// the finally clause removes the profile.
		try (TestServer s = startData(); Connection db = db())
		{
			asysConnectData a = admin(s);

			asysAdmGroup g = new asysAdmGroup(a, null);
			g.m_roleId = group; g.m_descr = "group " + n; g.m_adminSClass = "ADMIN";
			// Each failure message appends the server log, so a refused create also shows the
			// server side of the error.
			assertEquals(0, g.create(ENG, AUTH), g.getLastError() + s.log());

			asysAdmUser u = new asysAdmUser(a, null);
			u.m_userId = user; u.m_descr = "user " + n; u.m_priority = "1"; u.m_adminSClass = "ADMIN"; u.m_pswd = "pw" + n;
			assertEquals(0, u.create(ENG, AUTH), u.getLastError() + s.log());
			// Runs after both creates, so the user and the group named here already exist.
			assertEquals(0, u.addToGroup(ENG, AUTH, group), u.getLastError());
			// The apostrophe in the new description checks that a quote survives the update and
			// comes back unchanged from the list.
			u.m_descr = "O'Brien " + n;
			assertEquals(0, u.update(ENG, AUTH), u.getLastError());

			asysAdmUserColl users = new asysAdmUserColl(a, false, null);
			// The user is expected among the results retrieved with the group id, which relies on
			// the addToGroup call above.
			assertEquals(0, users.retrieveUsers(ENG, AUTH, group), users.getLastError());
			assertNotNull(users.findUser(user));
			assertEquals("O'Brien " + n, users.findUser(user).m_descr.trim());
			// the list sends no password, and a user updated from it keeps its own (the login below)
			assertEquals("", users.findUser(user).m_pswd);
			// Updates the listed copy, whose password is empty; the later login with pw plus the
			// suffix must still work after this.
			assertEquals(0, users.findUser(user).update(ENG, AUTH), users.findUser(user).getLastError());
			// getuser answers that one user's row
			asysAdmUserColl one = new asysAdmUserColl(a, false, null);
			assertEquals(0, one.retrieveUser(ENG, AUTH, user), one.getLastError());
			assertEquals(1, one.m_users.size());
			// m_users is a Vector of untyped elements, hence the cast to read the user id.
			assertEquals(user, ((asysAdmUser)one.m_users.elementAt(0)).m_userId);

			asysAdmSecureClass c = new asysAdmSecureClass(a, null);
			c.m_secureClassId = sclass; c.m_descr = "class " + n; c.m_secureType = "1"; c.m_adminSClass = "ADMIN";
			assertEquals(0, c.create(ENG, AUTH), c.getLastError());
			// After this grant, retrievePrivs for this class and group must return exactly this
			// one entry.
			assertEquals(0, c.addPriv(ENG, AUTH, group, "USER_VIEW"), c.getLastError());
			asysAdmPrivColl privs = new asysAdmPrivColl(a, false);
			assertEquals(0, privs.retrievePrivs(ENG, AUTH, sclass, group), privs.getLastError());
			assertEquals(1, privs.m_privs.size());

			// the new user logs in with its password (and sees only what its group may see)
			asysConnectData asUser = new asysConnectData("127.0.0.1", s.port, "test", user, "pw" + n);
			asysAdmSecureClassColl mine = new asysAdmSecureClassColl(asUser, false, null);
			// Runs on the new user's own connection, so the classes returned follow the group's
			// USER_VIEW grant: the new class appears and ADMIN does not.
			assertEquals(0, mine.retrieveClasses(ENG, AUTH, "USER_VIEW", ""), mine.getLastError());
			assertNotNull(mine.findClass(sclass));
			assertNull(mine.findClass("ADMIN"));
			// ... and is refused with a wrong one
			asysConnectData wrong = new asysConnectData("127.0.0.1", s.port, "test", user, "not" + n);
			asysAdmSecureClassColl refused = new asysAdmSecureClassColl(wrong, false, null);
			assertNotEquals(0, refused.retrieveClasses(ENG, AUTH, "USER_VIEW", ""));
			// The user id in the error text shows that the failure came from this user's login.
			assertTrue(refused.getLastError().contains(user), refused.getLastError());

			// profiles are kept in the tables and listed
			try (PreparedStatement ps = db.prepareStatement("insert into asysProfile values (?,?,1,0,0,'',?)"))
			{
				ps.setString(1, profile); ps.setString(2, "profile " + n); ps.setString(3, "ADMIN");
				ps.executeUpdate();
			}
			asysAdmProfileColl profiles = new asysAdmProfileColl(a, false);
			assertEquals(0, profiles.retrieveProfiles(ENG, AUTH), profiles.getLastError());
			assertNotNull(profiles.findProfile(profile));

			// Teardown runs in the reverse order of creation: privilege, class, user, group.
			assertEquals(0, c.deletePriv(ENG, AUTH, group, "USER_VIEW"), c.getLastError());
			assertEquals(0, c.delete(ENG, AUTH), c.getLastError());
			assertEquals(0, u.delete(ENG, AUTH), u.getLastError());
			assertEquals(0, g.delete(ENG, AUTH), g.getLastError());
			// New collections are used because the earlier user list still holds the deleted user
			// in memory; finding ADMIN shows the list was really retrieved.
			asysAdmGroupColl groups = new asysAdmGroupColl(a, false, null);
			assertEquals(0, groups.retrieveGroups(ENG, AUTH), groups.getLastError());
			assertNull(groups.findGroup(group));
			users = new asysAdmUserColl(a, false, null);
			assertEquals(0, users.retrieveUsers(ENG, AUTH), users.getLastError());
			assertNull(users.findUser(user));
			assertNotNull(users.findUser("ADMIN"));
		}
		finally
		{
			// Opens its own connection because the try's resources are already closed here; if the
			// insert never ran, the delete affects no row.
			try (Connection db = db(); PreparedStatement ps = db.prepareStatement("delete from asysProfile where ProfileId=?"))
			{
				ps.setString(1, profile);
				ps.executeUpdate();
			}
		}
	}

	/** Stored passwords are read with the key made from the server's key file: under another text a user's password no longer matches. */
	@Test
	void storedPasswordsNeedTheServersKeyFile() throws Exception
	{
		String user = "K" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
		Path dir = Files.createTempDirectory("asys-server");
		// The server given this directory reads its key from this file, so its key differs from
		// the one the first server used when it stored the password.
		Files.write(dir.resolve("xsyspwkey"), "a key of its own".getBytes(StandardCharsets.UTF_8));
		// The user is created through s and the login is tried through other.
		try (TestServer s = startData(); TestServer other = TestServer.start(dir, "", dataAgent("", URL), ""))
		{
			asysAdmUser u = new asysAdmUser(admin(s), null);
			u.m_userId = user; u.m_descr = "key"; u.m_priority = "1"; u.m_adminSClass = "ADMIN"; u.m_pswd = "pw";
			assertEquals(0, u.create(ENG, AUTH), u.getLastError());
			asysAdmSecureClassColl c = new asysAdmSecureClassColl(new asysConnectData("127.0.0.1", other.port, "test", user, "pw"), false, null);
			assertNotEquals(0, c.retrieveClasses(ENG, AUTH, "USER_VIEW", ""));
			// An error that mentions password is expected, not one for an unknown user.
			assertTrue(c.getLastError().contains("password"), c.getLastError());
			// Cleanup goes through s, the server the user was created on.
			assertEquals(0, u.delete(ENG, AUTH), u.getLastError());
		}
	}
}
