package com.melrelix.util.ldap;

import java.util.Vector;

/**
Interface for accessing users and groups of a directory.
Messages are appended to the provided buffer.
*/
public interface IUserGroups {

	/**
	@param userNames list of user name strings.
	@param groupNames list of group name strings.
	@param msg buffer for messages.
	*/
	public boolean getGroups(jndiConnect conn, Vector userNames, Vector groupNames, StringBuffer msg);

	/**
	Obtains groups to which provided user subscribes.
	@param userName the user name string.
	@param groupNames list of group name strings.
	@param msg buffer for messages.
	*/
	public boolean getUserGroups(jndiConnect conn, String userName, Vector groupNames, StringBuffer msg);

	/**
	Obtains users subscribing to a specified group.
	@param groupName the group name string.
	@param userNames list of user name strings.
	@param msg buffer for messages.
	*/
	public boolean getGroupUsers(jndiConnect conn, String groupName, Vector userNames, StringBuffer msg);

	/**
	@param groupNames list of group name strings.
	@param descriptions list of corresponding group description strings.
	@param groupMembers lists of member names, one per group.
	@param msg buffer for messages.
	*/
	public boolean getGroups(jndiConnect conn, Vector groupNames, Vector descriptions, Vector groupMembers, StringBuffer msg);

	/**
	@param userNames list of user name strings.
	@param userDescriptions list of corresponding user description strings.
	@param userGroups list of strings parallel to userNames.
	@param msg buffer for messages.
	*/
	public boolean getUsers(jndiConnect conn, Vector userNames, Vector userDescriptions, Vector userGroups, StringBuffer msg);

}
