/*
 * Holds a list of roles, each with index-aligned participant id and type vectors, and keeps it in
 * a small XML file, using the status, change flag and file-read flag it inherits. readDetails
 * parses the file with SAX into the list, treating a missing file as empty, and saveDetails writes
 * it back only when the change flag is set. Edit methods set that flag only when they alter
 * something, and queries return rows sorted case-insensitively by id. getRefGroups and
 * getUserRoles together resolve a user's roles: type "g" participants are groups whose members the
 * caller supplies, and type "u" participants are single users matched directly.
 */
package com.melrelix.agents.process.staffres;

import com.melrelix.agents.process.modelBase;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class userGroupModel extends modelBase
{
    /**
     * Roles in file and insertion order; within each role, m_participants and m_types share
     * indices, so every add or remove must change both at the same position.
     */
    private Vector m_roles = new Vector();

    public userGroupModel()
    {
    }

    /**
     * Returns true with m_fileRead false when the file does not exist, so a new instance starts
     * empty. Any other error appends its message to err and returns false, keeping the roles
     * parsed before the failure. Parsed roles are appended to m_roles, so it is used on a freshly
     * built model.
     */
    public boolean readDetails(String file, StringBuffer err)
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // definition files never carry a DTD; refuse one to keep external entities out
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser parser = factory.newSAXParser();
            // Reads with Java's "Unicode" charset, the same name saveDetails writes with; the two
            // must stay paired for files to round-trip.
            BufferedReader fi = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Unicode"));
            xmlParser xp = new xmlParser();
            parser.parse(new InputSource(fi), xp);
            m_fileRead = true;
        }
        catch (FileNotFoundException fnf)
        {
            m_fileRead = false;
            return(true);
        }
        catch (Exception e)
        {
            err.append(e.getMessage());
            return(false);
        }

        return(true);
    }

    /**
     * Element names are upper-cased, so tags match in any case. ROLES supplies the status, each
     * ROLE becomes the current role, and each PARTICIPANT attaches to the most recent ROLE; other
     * elements and all text content are ignored.
     */
    class xmlParser extends DefaultHandler
    {
        private role m_curRole = null;

        public xmlParser()
        {
        }

        public void startDocument() throws SAXException
        {
        }

        public void endDocument() throws SAXException
        {
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            String name = qName.toUpperCase();

            if (name.equals("ROLES"))
                m_status = attributes.getValue("status");

            else if (name.equals("ROLE"))
            {
                m_curRole = new role();
                m_curRole.m_id = attributes.getValue("id");
                m_curRole.m_descr = attributes.getValue("descr");
                // The role is appended at its start tag, so participants parsed later are added to
                // the object already in the list.
                m_roles.addElement(m_curRole);
            }

            else if (name.equals("PARTICIPANT"))
            {
                // Id and type are appended together to keep the two vectors index-aligned.
                m_curRole.m_participants.addElement(attributes.getValue("id"));
                m_curRole.m_types.addElement(attributes.getValue("type"));
            }
        }

        public void endElement(String uri, String localName, String qName)
            throws SAXException
        {
        }

        public void characters(char[] ch, int start, int length)
            throws SAXException
        {
        }
    }

    // escapes a value for use inside a double-quoted XML attribute
    private static String xmlEscape(String s)
    {
        String v = String.valueOf(s);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.length(); i++)
        {
            char c = v.charAt(i);
            if (c == '&')
                b.append("&amp;");
            else if (c == '<')
                b.append("&lt;");
            else if (c == '>')
                b.append("&gt;");
            else if (c == '"')
                b.append("&quot;");
            else
                b.append(c);
        }
        return(b.toString());
    }

    /**
     * Returns true without writing when nothing changed. Otherwise the file is overwritten rather
     * than appended; any exception puts its message into err and returns false.
     */
    public boolean saveDetails(String file, StringBuffer err)
    {
        if (!m_changes)
            return(true);

        try
        {
            OutputStreamWriter log = new OutputStreamWriter(new FileOutputStream(file, false), "Unicode");

            // Java's "Unicode" encoder writes UTF-16 with a byte-order mark, which is why the
            // declaration names UTF-16.
            log.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n");

            log.write("   <ROLES status=\"" + xmlEscape(m_status) + "\">\r\n");
            for (int i = 0; i < m_roles.size(); i++)
            {
                role r = (role)m_roles.elementAt(i);
                log.write("      <ROLE id=\"" + xmlEscape(r.m_id) + "\" descr=\"" + xmlEscape(r.m_descr) + "\">\r\n");
                for (int j = 0; j < r.m_participants.size(); j++)
                {
                    String p = (String)r.m_participants.elementAt(j);
                    String pt = (String)r.m_types.elementAt(j);
                    log.write("         <PARTICIPANT id=\"" + xmlEscape(p) + "\" type=\"" + xmlEscape(pt) + "\" />\r\n");
                }
                log.write("      </ROLE>\r\n");
            }
            log.write("   </ROLES>\r\n");
            log.close();
        }
        catch (Exception e)
        {
            err.append(e.getMessage());
            return(false);
        }

        return(true);
    }

    /**
     * One role: its id, description, and participant ids with types that share indices.
     */
    public class role
    {
        public Vector m_participants = new Vector();
        public Vector m_types = new Vector();
        public String m_id;
        public String m_descr;

        public role() {}

        /**
         * Appends to this role's vectors, so it is meant for a new role; the Strings are shared,
         * the vectors are not.
         */
        public void copy(role src)
        {
            m_id = src.m_id;
            m_descr = src.m_descr;
            for (int i = 0; i < src.m_participants.size(); i++)
            {
                m_participants.addElement(src.m_participants.elementAt(i));
                m_types.addElement(src.m_types.elementAt(i));
            }
        }
    }

    public boolean haveRole()
    {
        if (m_roles.size() > 0)
            return(true);
        return(false);
    }

    /**
     * Appends copies of every source role to this model; status, change flag and roles already
     * present are left as they are.
     */
    public void copy(modelBase psrc)
    {
        userGroupModel src = (userGroupModel)psrc;
        for (int i = 0; i < src.m_roles.size(); i++)
        {
            role rsrc = (role)src.m_roles.elementAt(i);
            role r = new role();
            r.copy(rsrc);
            m_roles.addElement(r);
        }
    }

    /**
     * An insertion sort on a clone: each role goes before the first sorted role whose id compares
     * greater ignoring case, otherwise at the end, so equal ids keep their order. Example ids "b",
     * "A", "a": [b], then [A, b], then "a" ties with "A" and goes before "b", giving [A, a, b].
     */
    public asysParmResult getRoles()
    {
        // sort in order
        Vector unsorted = (Vector)m_roles.clone();
        Vector sorted = new Vector();

        while (unsorted.size() > 0)
        {
            role r = (role)unsorted.elementAt(0);
            unsorted.removeElementAt(0);

            boolean inserted = false;
            for (int i = 0; i < sorted.size(); i++)
            {
                role tst = (role)sorted.elementAt(i);
                if (tst.m_id.compareToIgnoreCase(r.m_id) > 0)
                {
                    sorted.insertElementAt(r, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                sorted.addElement(r);
        }

        asysParmResult res = new asysParmResult();
        for (int i = 0; i < sorted.size(); i++)
        {
            role r = (role)sorted.elementAt(i);
            asysParmVector row = new asysParmVector();
            row.setValues(r.m_id, r.m_descr);
            res.add(row);
        }

        return(res);
    }

    /**
     * Sorts participants by id the same way as getRoles, moving each type with its id; for example
     * ("Sales","g") and ("amy","u") come out with amy first. An unknown role gives an empty
     * result.
     */
    public asysParmResult getParticipants(String roleId)
    {
        asysParmResult res = new asysParmResult();
        role r = findRole(roleId);
        if (r != null)
        {
            // sort in order
            Vector unsorted = (Vector)r.m_participants.clone();
            Vector unsortedT = (Vector)r.m_types.clone();
            Vector sorted = new Vector();
            Vector sortedT = new Vector();

            while (unsorted.size() > 0)
            {
                String p = (String)unsorted.elementAt(0);
                String pType = (String)unsortedT.elementAt(0);
                unsorted.removeElementAt(0);
                unsortedT.removeElementAt(0);

                boolean inserted = false;
                for (int i = 0; i < sorted.size(); i++)
                {
                    String tst = (String)sorted.elementAt(i);
                    if (tst.compareToIgnoreCase(p) > 0)
                    {
                        sorted.insertElementAt(p, i);
                        sortedT.insertElementAt(pType, i);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted)
                {
                    sorted.addElement(p);
                    sortedT.addElement(pType);
                }
            }

            for (int i = 0; i < sorted.size(); i++)
            {
                asysParmVector row = new asysParmVector();
                row.setValues((String)sorted.elementAt(i), (String)sortedT.elementAt(i));
                res.add(row);
            }
        }

        return(res);
    }

    /**
     * No duplicate check; an unknown role is ignored without setting m_changes.
     */
    public void addParticipant(String roleId, String pId, String pType)
    {
        role r = findRole(roleId);
        if (r != null)
        {
            m_changes = true;
            r.m_participants.addElement(pId);
            r.m_types.addElement(pType);
        }
    }

    /**
     * Id and type must both match exactly and case-sensitively; only the first match is removed.
     */
    public void removeParticipant(String roleId, String pId, String pType)
    {
        role r = findRole(roleId);
        if (r != null)
        {
            for (int i = 0; i < r.m_participants.size(); i++)
            {
                String p = (String)r.m_participants.elementAt(i);
                String pt = (String)r.m_types.elementAt(i);
                if (p.equals(pId) && pt.equals(pType))
                {
                    m_changes = true;
                    r.m_participants.removeElementAt(i);
                    r.m_types.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Appends without checking for an existing id; findRole then returns the earliest role with
     * that id.
     */
    public void addRole(String roleId, String descr)
    {
        m_changes = true;
        role r = new role();
        r.m_id = roleId;
        r.m_descr = descr;
        m_roles.addElement(r);
    }

    public void removeRole(String roleId)
    {
        for (int i = 0; i < m_roles.size(); i++)
        {
            role r = (role)m_roles.elementAt(i);
            if (r.m_id.equals(roleId))
            {
                m_changes = true;
                m_roles.removeElementAt(i);
                break;
            }
        }
    }

    public void updateRole(String roleId, String descr)
    {
        for (int i = 0; i < m_roles.size(); i++)
        {
            role r = (role)m_roles.elementAt(i);
            if (r.m_id.equals(roleId))
            {
                m_changes = true;
                r.m_descr = descr;
                break;
            }
        }
    }

    /**
     * Exact, case-sensitive match on id, first hit wins, null when absent; the sorting elsewhere
     * ignores case, but lookups do not.
     */
    private role findRole(String id)
    {
        role ret = null;
        for (int i = 0; i < m_roles.size(); i++)
        {
            role r = (role)m_roles.elementAt(i);
            if (r.m_id.equals(id))
            {
                ret = r;
                break;
            }
        }

        return(ret);
    }

    /**
     * Collects each group id referenced by any role once, using the Hashtable keys to drop
     * duplicates; for example "ops" used by two roles appears once. The order follows Hashtable
     * enumeration, not role order.
     */
    public Vector getRefGroups()
    {
        Vector ret = new Vector();

        Hashtable grps = new Hashtable();

        for (int i = 0; i < m_roles.size(); i++)
        {
            role r = (role)m_roles.elementAt(i);
            for (int j = 0; j < r.m_participants.size(); j++)
            {
                String p = (String)r.m_participants.elementAt(j);
                String pType = (String)r.m_types.elementAt(j);

                if (pType.equals("g"))
                    grps.put(p, p);
            }
        }

        Enumeration e = grps.elements();
        while (e.hasMoreElements())
        {
            String grp = (String)e.nextElement();
            ret.addElement(grp);
        }

        return(ret);
    }

    /**
     * Appends the id and description of each role the user belongs to, in m_roles order, either
     * directly as a "u" participant or through a "g" group in grpMembers. A role is added at most
     * once because its participant scan stops at the first match; groups missing from grpMembers
     * are skipped.
     */
    public void getUserRoles(String user, Hashtable grpMembers, Vector ids, Vector descrs)
    {
        for (int i = 0; i < m_roles.size(); i++)
        {
            role r = (role)m_roles.elementAt(i);

            boolean inGroup = false;
            for (int j = 0; j < r.m_participants.size(); j++)
            {
                String p = (String)r.m_participants.elementAt(j);
                String pType = (String)r.m_types.elementAt(j);

                if (pType.equals("g"))
                {
                    Vector users = (Vector)grpMembers.get(p);
                    if (users != null)
                    {
                        for (int k = 0; k < users.size(); k++)
                        {
                            String tstUser = (String)users.elementAt(k);
                            if (tstUser.equals(user))
                            {
                                ids.addElement(r.m_id);
                                descrs.addElement(r.m_descr);
                                inGroup = true;
                                break;
                            }
                        }
                        // Leaves the participant loop once group membership matched, so a later
                        // direct entry cannot add the role again.
                        if (inGroup)
                            break;
                    }
                }

                else if (pType.equals("u"))
                {
                    if (p.equals(user))
                    {
                        // user in role
                        ids.addElement(r.m_id);
                        descrs.addElement(r.m_descr);
                        inGroup = true;
                        break;
                    }
                }
            }
        }
    }
}
