// Stand-in for NetApp's Manageability SDK class netapp.manage.NaElement (a vendor device API no
// registry serves): an ONTAPI request element with named text children, as NaServer's stand-in reads it.
package netapp.manage;

import java.util.Hashtable;

public class NaElement
{
	String m_name;
	Hashtable m_children = new Hashtable();

	public NaElement(String name)
	{
		m_name = name;
	}

	public void addNewChild(String name, String content)
	{
		// A repeated name replaces the earlier child here, while the SDK's NaElement keeps both.
		m_children.put(name, content);
	}
}
