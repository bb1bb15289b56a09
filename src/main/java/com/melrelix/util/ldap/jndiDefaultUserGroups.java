/*
 * Reads users and groups from a directory through JNDI, using search bases, filters and attribute
 * IDs fixed at construction. getUsers and the four-list getGroups run a subtree search on the
 * connection's DirContext. They pass each result's attributes to a private helper, which appends
 * to caller-supplied parallel vectors only when a non-empty name is found. Group members are
 * resolved by looking up each member value as a directory name and reading its user-name
 * attribute. An exception during a search ends the call, appends a message to msg and returns
 * false. Anything already appended stays in the vectors.
 */
package com.melrelix.util.ldap;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Only getUsers and the four-list getGroups query the directory; the other methods append a message and return
 * false.
 */
public class jndiDefaultUserGroups implements IUserGroups {
	
	private String prefix = "";
	private String commonNameAttr = "CN";
	private String descriptionAttr = "description";
	private String userBase, userFilter;
	private String groupBase, groupFilter;
	private String memberAttr;
	private String groupNameAttr;
	private String groupDescAttr;
	private String userNameAttr;
	private String userDescAttr;
	
	/**
	 * Stores the search settings as given, with no defaults or checks; a null base or filter is
	 * only noticed when a search runs.
	 */
	public jndiDefaultUserGroups(String uBase, String uFilter, String gBase, String gFilter, String mAttr, String gNameAttr, String gDescriptionAttr, String uNameAttr, String uDescriptionAttr) {
		userBase = uBase;
		userFilter = uFilter;
		groupBase = gBase;
		groupFilter = gFilter;
		memberAttr = mAttr;
		groupNameAttr = gNameAttr;
		groupDescAttr = gDescriptionAttr;
		userNameAttr = uNameAttr;
		userDescAttr = uDescriptionAttr;
	}

	/**
	 * Vectors are appended to, not cleared, so results accumulate across calls. On an exception
	 * the vectors may already hold some entries even though false is returned.
	 */
	public boolean getUsers(jndiConnect conn, Vector userNames, Vector userDescriptions, Vector userGroups, StringBuffer msg) {
		try {
			DirContext dc = conn.getDirContext();
			SearchControls tallySearch = new SearchControls();
			tallySearch.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results = dc.search(userBase, userFilter, tallySearch);
			while (results.hasMore()) {				
				SearchResult sr = (SearchResult)results.next();
				// The size before and after addUserEntry shows whether this result produced a
				// user. For example, a result without the name attribute leaves the size unchanged
				// and adds nothing to userGroups.
				int userCount = userNames.size();
				addUserEntry(sr.getAttributes(), userNames, userDescriptions);
				// record the entry name only when a user was added
				if (userCount != userNames.size()) {
					// Adds the search result's name, not a group list, so userGroups stays
					// index-aligned with userNames.
					userGroups.addElement(sr.getName());
				}
			}
			return true;
		} catch (Exception x) {
			msg.append("JNDI Setup Error (" + x.getMessage() + ")");
		}
		return false;
	}

	/**
	 * Each group contributes one name, one description and one Vector of member names, so the
	 * three vectors stay parallel. Member lookups add one directory read per member value.
	 */
	public boolean getGroups(jndiConnect conn, Vector groupNames, Vector groupDescriptions, Vector groupMembers, StringBuffer msg) {
		try {
			DirContext dc = conn.getDirContext();
			SearchControls tallySearch = new SearchControls();
			tallySearch.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results = dc.search(groupBase, groupFilter, tallySearch);
			while (results.hasMore()) {
				SearchResult sr = (SearchResult)results.next();
				// The DirContext is passed along so addGroupEntry can fetch each member entry.
				addGroupEntry(dc, sr.getAttributes(), groupNames, groupDescriptions, groupMembers);
			}
			return true;
		} catch (Exception x) {
			msg.append("JNDI Setup Error (" + x.getMessage() + ")");
		}
		return false;
	}

	/**
	 * Stub that does not touch the directory or the vectors, so callers always get false.
	 */
	public boolean getGroups(jndiConnect conn, Vector userNames, Vector userGroups, StringBuffer msg) {
		msg.append("getGroups method not implemented");
		return false;
	}

	public boolean getUserGroups(jndiConnect conn, String userName, Vector userGroups, StringBuffer msg) {
		msg.append("getUserGroups method not implemented");
		return false;
	}

	public boolean getGroupUsers(jndiConnect conn, String name, Vector groupUsers, StringBuffer msg) {
		msg.append("getGroupUsers method not implemented");
		return false;
	}

	/**
	 * Matches the name attribute ID case-insensitively but the description ID case-sensitively.
	 * With a multi-valued attribute the last value wins: uid values "a" then "b" give "b". A
	 * non-String value raises ClassCastException, which reaches the caller and makes getUsers
	 * return false.
	 */
	private void addUserEntry(Attributes attribs, Vector userNames, Vector userDescriptions) 
	throws Exception {
		String userName = "";
		String description = "";
		NamingEnumeration all = attribs.getAll();
		while (all.hasMore()) {
			Attribute tallyAttribute = (Attribute)all.next();
			if (tallyAttribute.getID().equalsIgnoreCase(userNameAttr)) {
				// Not necessarily case-sensitive
				NamingEnumeration allValues = tallyAttribute.getAll();
				while (allValues.hasMore()) {
					userName = (String)allValues.next();
				}
			} else if (tallyAttribute.getID().equals(userDescAttr)) {
				// Case sensitive
				NamingEnumeration allValues = tallyAttribute.getAll();
				while (allValues.hasMore()) {
					description = (String)allValues.next();
				}
			}
		}
		// Entries without a name are dropped, and the description is added only alongside a name,
		// keeping both vectors aligned.
		if (userName.length() > 0) {
			userNames.addElement(userName);
			userDescriptions.addElement(description);
		}
	}

	/**
	 * All three attribute IDs are compared case-insensitively, and the last value wins for the
	 * name and description. Each non-empty member value is treated as a directory name, and its
	 * userNameAttr value is collected into this group's member list.
	 */
	private void addGroupEntry(DirContext dc, Attributes attribs, Vector groupNames, Vector groupDescriptions, Vector groupMembers) 
	throws Exception {
		String groupName = "";
		String description = "";
		Vector members = new Vector();
		NamingEnumeration all = attribs.getAll();
		while (all.hasMore()) {
			Attribute groupAttribute = (Attribute)all.next();
			if (groupAttribute.getID().equalsIgnoreCase(groupNameAttr)) {
				NamingEnumeration allValues = groupAttribute.getAll();
				while (allValues.hasMore()) {
					groupName = (String)allValues.next();
				}
			} 
			else if (groupAttribute.getID().equalsIgnoreCase(groupDescAttr)) {
				NamingEnumeration allValues = groupAttribute.getAll();
				while (allValues.hasMore()) {
					description = (String)allValues.next();
				}
			} 
			else if (groupAttribute.getID().equalsIgnoreCase(memberAttr)) {
				NamingEnumeration allValues = groupAttribute.getAll();
				while (allValues.hasMore()) {
					String member = (String)allValues.next();
					if (member.length() > 0) {
						// A failed member lookup is confined to that member, so one unreadable
						// member does not abort the group or the whole search.
						try {
							// obtain required attributes of users in this group (i.e., names)
							Attributes returningAttributes = dc.getAttributes(member);
							NamingEnumeration returningAttributesEnum = returningAttributes.getAll();
							while (returningAttributesEnum.hasMore()) {
								Attribute aAttr = (Attribute)returningAttributesEnum.next();
								if (aAttr.getID().equalsIgnoreCase(userNameAttr)) {
									// If the user-name attribute has no values, an empty string is
									// still added as a member.
									String userID = "";
									NamingEnumeration allUserAttr = aAttr.getAll();
									while (allUserAttr.hasMore()) {
										userID = (String)allUserAttr.next();
									}
									members.addElement(userID);
								}
							}
						} catch (Exception x) {
							// members that cannot be looked up are skipped
							x.getMessage();
						}
					}
				}
			}
		}
		// A group with no name attribute is skipped entirely, including its resolved members.
		if (groupName.length() > 0) {
			groupNames.addElement(groupName);
			groupDescriptions.addElement(description);
			groupMembers.addElement(members);
		}
	}

	private void printAttributes(Attributes attributes) throws Exception {
		NamingEnumeration all = attributes.getAll();
		while (all.hasMore()) {
			Attribute tallyAttribute = (Attribute)all.next();
			System.out.println(" -attribute: " + tallyAttribute.getID());
			NamingEnumeration allValues = tallyAttribute.getAll();
			while (allValues.hasMore()) {
				Object val = allValues.next();
				System.out.println(" -value: " + val);
			}
		}
	}
	
}
