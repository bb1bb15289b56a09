package com.melrelix.util.ldap;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
* This IUserGroups implementation uses a JNDI directory context
* to discover the groups and members of the specified entity.
* All entries are looked up below CN=Users of a configurable
* base DN.
* 
*/
public class jndiADUserGroups implements IUserGroups {


// class members

	// directory base dn
	private String baseDn					= "";

	// attribute mappings
	private String nameAttribute		= "CN";


// class constructor

	public jndiADUserGroups (
		String dn, 
		String nameAttr,
		String groupAttribute) {

		// The base DN is appended after "CN=Users," in every lookup, so it should not start with a
		// comma.
		baseDn = dn;

		// the optional attribute mappings always select CN
		if (nameAttr.length() > 0) {
			nameAttribute = "CN";
		}
		// Both mappings only ever select CN, so lookups and name matching always use CN whatever
		// is passed in.
		if (groupAttribute.length() > 0) {
			nameAttribute = "CN";
		}

	}  // constructor


// accessor methods

	/**
	 * Fills out listOfGroups with a list of the group objects from the
	 * directory and fills out groupDescs with the description of each
	 * group. Each list is in the same order.
	 */
	public boolean getGroups(
		jndiConnect context,
		Vector listOfGroups,
		Vector groupDescs,
		StringBuffer errorBuffer) {
			
		try {

			// Any failure from here on, including a failed search, is reported as the same setup
			// error and returns false.
			DirContext ctx = context.getDirContext();
			SearchControls controls = new SearchControls();
			// Subtree scope also returns entries in containers nested below CN=Users.
			controls.setSearchScope(
				SearchControls.SUBTREE_SCOPE
			);
		
			// retrieve group entries and attribute values
			NamingEnumeration groupEnum = ctx.search (
				"CN=Users,"+baseDn,
				"(&(objectclass=group))",
				controls
			);
			// hasMore can throw, for example when the server ends the results early. Entries read
			// before that stay in the lists.
			while (groupEnum.hasMore()) {
				SearchResult sr = 
					(SearchResult)groupEnum.next();

				// Entries without a name value are skipped, so listOfGroups and groupDescs always
				// grow together and stay index aligned.
				collectGroupEntry(
					sr.getAttributes(), listOfGroups, groupDescs
				);
			}

			return true;
	
		} catch (Exception e) {
			// The lists may already hold entries added before the failure.
			errorBuffer.append("JNDI Setup Error");
			return false;
		}

	}  // getGroups


	/**
	 * Not implemented; always reports an error.
	 */
	public boolean getGroups(
		jndiConnect context,
		Vector listOfGroups,
		Vector groupDescs,
		Vector listOfUsers,
		StringBuffer errorBuffer) {
	
		errorBuffer.append("getGroups method not implemented");
		return false;

	}  // getGroups


	/**
	 * Fills out listOfUsers and userDescs with the name and description
	 * of each person entry, and userGuids with the entry name of each
	 * user that was added.
	 */
	public boolean getUsers(
		jndiConnect context,
		Vector listOfUsers,
		Vector userDescs,
		Vector userGuids,
		StringBuffer errorBuffer) {

		try {
		
			// Before setCachedCredentials succeeds, the context is null. The resulting exception
			// is reported as the same setup error.
			DirContext ctx = context.getDirContext();
			SearchControls controls = new SearchControls();
			controls.setSearchScope(
				SearchControls.SUBTREE_SCOPE
			);
		
			// retrieve user entries and attribute values
			NamingEnumeration userEnum = ctx.search (
				"CN=Users,"+baseDn,
				"(&(objectclass=person))",
				controls
			);
			while (userEnum.hasMore()) {

				SearchResult sr = 
					(SearchResult)userEnum.next();

				// Size before the call tells whether collectGroupEntry added this entry, which
				// keeps userGuids aligned with listOfUsers.
				int userCount = listOfUsers.size();
				collectGroupEntry(
					sr.getAttributes(), listOfUsers, userDescs
				);
				if (userCount != listOfUsers.size()) {
					// The name from the search result is relative to the search base, not a full
					// DN.
					userGuids.addElement(sr.getName());
				}
			}
			return true;

		} catch (Exception e) {
			errorBuffer.append("JNDI Setup Error");
			return false;
		}

	}  // getUsers


// service interface methods

	/**
	 * Fills out listOfGroups with the names of the groups the
	 * specified entity is a member of.
	 */	
	public boolean getUserGroups(
		jndiConnect context,
		String entityGuid, 
		Vector listOfGroups, 
		StringBuffer errorBuffer) {
	
		try {

			// get user object by its name attribute
			DirContext ctx = context.getDirContext();
			// The entity is looked up by a DN built from the name attribute, for example
			// entityGuid "jsmith" gives "CN=jsmith,CN=Users," plus the base DN.
			Attributes attrs =
				ctx.getAttributes(
					nameAttribute+"="+Rdn.escapeValue(entityGuid)+
					",CN=Users,"+baseDn
				);

			// Get all the groups the user is a member of
			collectAttributeValues(
				attrs, "memberOf", listOfGroups
			);

			return true;

		} catch (Exception e) {
			errorBuffer.append("JNDI Setup Error");
			return false;
		}
	
	}  // getUserGroups
	
	
	/**
	 * Fills out listOfUsers with the list of member objects in
	 * the main directory that are in the specified group.
	 */
	public boolean getGroupUsers(
		jndiConnect context,
		String entityGuid, 
		Vector listOfUsers, 
		StringBuffer errorBuffer) {

		try {
		
			// get group object by CN name
			DirContext ctx = context.getDirContext();
			// Groups are addressed by CN directly, not through the name attribute mapping.
			Attributes attrs =
				ctx.getAttributes(
					"CN="+Rdn.escapeValue(entityGuid)+
					",CN=Users,"+baseDn
				);		

			// Get all the members of the group.	
			collectAttributeValues(
				attrs, "member", listOfUsers
			);

			return true;
	
		} catch (Exception e) {
			errorBuffer.append("JNDI Setup Error");
			return false;
		}

	}  // getGroupUsers


// helper methods

	/**
	 * This helper method is used to capture the name and
	 * description attributes of a directory entry. 
	 */
	private void collectGroupEntry(
		Attributes matchAttrs, 
		Vector listOfGroups, 
		Vector groupDescs) throws Exception {
		  
		// attribute collection
		String groupName = "";
		// An entry with no description still gets an empty description so the two lists stay
		// aligned.
		String groupDesc = "";

		NamingEnumeration ae = matchAttrs.getAll();
		while (ae.hasMore()) {
			Attribute attr = (Attribute)ae.next();

			// load the group name (stripped of domain)
			if (attr.getID().equalsIgnoreCase(
					nameAttribute)) {

				// For a multi-valued name attribute the last value wins.
				NamingEnumeration e = attr.getAll();
				while (e.hasMore()) {
					String val = (String)e.next();
					groupName = val;
				}
				
				// a user principal name carries the domain after '@'
				if (nameAttribute.equalsIgnoreCase(
						"userPrincipalName")) {
					// Only a '@' after the first character splits the name, so "jo@corp" becomes
					// "jo" while "@corp" is kept whole.
					int n1 = groupName.indexOf("@");
					if (n1>0) {
						groupName = groupName.substring(0, n1);
					}
				}

			// load the group descriptions
			} else
			if (
				attr.getID().equals(
					"description")
			) {
				// keep the last value here 
				NamingEnumeration e = attr.getAll();
				while (e.hasMore()) {
					String val = (String)e.next();
					groupDesc = val;
				}
			}

		}

		// Entries whose name is empty are dropped entirely, description included.
		if (groupName.length() > 0) {
			listOfGroups.addElement(groupName);
			groupDescs.addElement(groupDesc);
		}

	}  // collectGroupEntry


	// This helper method is used to capture the value(s) of a
	// multi-value attribute.
	private void collectAttributeValues(
		Attributes attrs, 
		String attrId,
		Vector vect) throws Exception {

		// For each value of the attribute, extract the first RDN value.
		NamingEnumeration enumm = attrs.getAll();
		// Values are appended, so whatever vect held before the call stays ahead of them.
		while (enumm.hasMore()) {

			// Get the next attribute.
			Attribute attr = (Attribute)enumm.next();
	
			// If this is the attribute we're after ...
			if (attr.getID().equals(attrId)) {

				// Retrieve each value of the attribute.
				NamingEnumeration e = attr.getAll();
				while (e.hasMore()) {
					// Obtain the Distinguished Name.
					String dn = (String)e.next();
					// Extract the first name/value pair.
					LdapName memberDn = new LdapName(dn);
					// LdapName counts RDNs from the right, so size() - 1 is the leftmost one. For
					// example, "CN=Sales,CN=Users,DC=corp" gives "Sales".
					Rdn memberRdn = memberDn.getRdn(memberDn.size() - 1);
					// Extract the value of the first pair.
					String last = memberRdn.getValue().toString();
					// Push the value to the list.
					vect.addElement(last);
				}
			}

		}

	}  // collectAttributeValues


	/**
	 * Not called from this class.
	 */
	private void printAttributes(Attributes attrs) throws Exception {

		// Print every attribute ID and each of its values.
		NamingEnumeration entries = attrs.getAll();
		while (entries.hasMore()) {
			Attribute attr = (Attribute)entries.next();
			System.out.println(
				" -attribute: "+
					attr.getID()
			);
			NamingEnumeration vals = attr.getAll();
			while (vals.hasMore()) {

				System.out.println(
					" -value: "+
						vals.next());
			}
		}

	}  // printAttributes


}
