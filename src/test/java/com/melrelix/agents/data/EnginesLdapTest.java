/*
 * Two LDAP tests. The first starts a server whose LDAP auth manager serves the search engine EXT
 * and connects as alice. It lists users and groups through EXT and LDAP, then checks that bob with
 * a wrong password is refused by the same first call that alice passes. The second writes an
 * Active Directory style group whose name and member both contain commas straight into the
 * directory, and checks that jndiADUserGroups returns the member's name with its comma intact.
 */
package com.melrelix.agents.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.asysadmin.asysAdmGroup;
import com.melrelix.apis.asysadmin.asysAdmGroupColl;
import com.melrelix.apis.asysadmin.asysAdmUser;
import com.melrelix.apis.asysadmin.asysAdmUserColl;
import com.melrelix.apis.searchext.asysExtFieldMap;
import com.melrelix.test.TestServer;
import com.melrelix.util.asysWebMsg;
import com.melrelix.util.ldap.jndiADUserGroups;
import com.melrelix.util.ldap.jndiConnect;

import java.util.TreeSet;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.junit.jupiter.api.Test;

/**
 * The LDAP auth manager over the slapd of .ci/setup-engines.sh (dc=asys,dc=test): a
 * directory user logs in, users and groups are listed, a wrong password is refused.
 */
public class EnginesLdapTest
{
	@Test
	public void loginListAndRefuse() throws Exception
	{
		try (TestServer s = EnginesServer.start(
			"<ENGINE ID=\"EXT\" CLASS=\"com.melrelix.agents.data.searchext.extMain\" DBPOOL=\"asys\"/>\n"
			+ "<AUTHMNGR ID=\"LDAP\" CLASS=\"com.melrelix.agents.data.ldap.ldapAuth\" ENG1=\"EXT\" LDAPTYPE=\"LDAP\""
			+ " LDAPURL=\"ldap://127.0.0.1:389\" LDAPUSER=\"cn=admin,dc=asys,dc=test\" LDAPPSWD=\"adminpw\" LDAPROOT=\"dc=asys,dc=test\""
			+ " USERFILTER=\"(objectclass=inetOrgPerson)\" SUPERGROUP=\"SUPER\"/>"))
		{
			// The login is tested by the retrieveFieldMap call below rather than here; the
			// wrong-password case at the end fails on that same call.
			asysConnectData alice = EnginesServer.connect(s, "alice", "alicepw");
			// the external search engine asks the auth manager to validate its users
			asysExtFieldMap maps = new asysExtFieldMap(alice);
			assertEquals(0, maps.retrieveFieldMap("EXT"), maps.getLastError() + "\n" + s.log());

			asysAdmUserColl users = new asysAdmUserColl(alice, false, new asysWebMsg());
			assertEquals(0, users.retrieveUsers("EXT", "LDAP"), users.getLastError() + "\n" + s.log());
			// A TreeSet of trimmed ids makes the check independent of the order the directory
			// returns entries in.
			TreeSet ids = new TreeSet();
			for (int i = 0; i < users.m_users.size(); i++)
				ids.add(((asysAdmUser)users.m_users.elementAt(i)).m_userId.trim());
			assertEquals("[alice, bob]", ids.toString());

			asysAdmGroupColl groups = new asysAdmGroupColl(alice, false, new asysWebMsg());
			assertEquals(0, groups.retrieveGroups("EXT", "LDAP"), groups.getLastError());
			ids.clear();
			for (int i = 0; i < groups.m_groups.size(); i++)
				ids.add(((asysAdmGroup)groups.m_groups.elementAt(i)).getField("ROLEID").trim());
			// Sorted order puts upper case before lower, so SUPER comes before staff.
			assertEquals("[SUPER, staff]", ids.toString());

			asysExtFieldMap wrong = new asysExtFieldMap(EnginesServer.connect(s, "bob", "nopw"));
			assertTrue(wrong.retrieveFieldMap("EXT") != 0, "a wrong password was let in");
			assertTrue(wrong.getLastError().contains("bob"), wrong.getLastError());
		}
	}

	/** Active Directory style: the members of group "Staff, East" under CN=Users, one of them "Smith, John". */
	@Test
	public void adGroupMembersWithCommas() throws Exception
	{
		// Connects with empty credentials and then binds as the directory admin through
		// setCachedCredentials; err collects the reason if that fails.
		jndiConnect con = new jndiConnect("ldap://127.0.0.1:389", "", "");
		StringBuffer err = new StringBuffer();
		assertTrue(con.setCachedCredentials("cn=admin,dc=asys,dc=test", "adminpw", err), err.toString());
		DirContext ctx = con.getDirContext();
		// The nanoTime suffix makes the group name new on each run, and its comma must be escaped
		// inside a DN.
		String users = "cn=Users,dc=asys,dc=test", group = "Staff, East " + System.nanoTime();
		BasicAttributes box = new BasicAttributes("objectClass", "organizationalRole");
		box.put("cn", "Users");
		// The Users container may be left over from an earlier run, so an existing one is reused.
		try { ctx.createSubcontext(users, box); } catch (NameAlreadyBoundException e) { }
		BasicAttributes g = new BasicAttributes("objectClass", "groupOfNames");
		g.put("cn", group);
		// The member DN escapes the comma in "Smith, John" with a backslash, as LDAP DN syntax
		// requires.
		g.put("member", "cn=Smith\\, John," + users);
		// Building the DN from an Rdn escapes the comma in the group name; a plain string join
		// would split it into two RDNs.
		Name dn = new LdapName(users).add(new Rdn("cn", group));
		ctx.createSubcontext(dn, g);
		try
		{
			Vector members = new Vector();
			// getGroupUsers is given the bare group name, not its DN, and must turn the escaped
			// member DN back into the plain name.
			assertTrue(new jndiADUserGroups("dc=asys,dc=test", "", "").getGroupUsers(con, group, members, err), err.toString());
			assertEquals("[Smith, John]", members.toString());
		}
		finally
		{
			// The group goes first so that the Users container can then be removed; a failure
			// removing Users is ignored.
			ctx.destroySubcontext(dn);
			try { ctx.destroySubcontext(users); } catch (NamingException e) { }
			con.reset();
		}
	}
}
