/*
 * Declares an empty class usable only from within the staffres package.
 */
package com.melrelix.agents.process.staffres;

class UserGroupClosure
{
}
