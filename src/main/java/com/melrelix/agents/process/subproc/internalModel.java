/*
 * Keeps the list of process ids that a processor may start as sub-processes, loaded from and saved
 * to a UTF-16 XML file. readDetails fills m_procs through a SAX handler; addProc and remProc edit
 * it and set m_changes, which saveDetails checks before it rewrites the file. The getProcs,
 * filterProcs and addProcHandlers methods match m_procs against a caller's Vector of procBase
 * objects, keyed on m_id, to build result rows.
 */
package com.melrelix.agents.process.subproc;

import com.melrelix.agents.process.modelBase;
import com.melrelix.agents.process.procBase;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The internal sub-process definition: the ids of the processes this processor may start as
 * sub-processes, read from and written to a UTF-16 XML file: SUBPROCS holds PROC entries.
 * Each process id is also a handler id of the processor (handler "<processor>.<process>").
 */
public class internalModel extends modelBase
{
    public Vector m_procs = new Vector();

    public internalModel()
    {
    }

    public boolean readDetails(String file, StringBuffer err)
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Rejects any DOCTYPE, so the parser fails on a file that has one instead of
            // processing a document type declaration.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser parser = factory.newSAXParser();
            // The "Unicode" charset takes its byte order from a leading byte order mark, which
            // matches what saveDetails writes.
            BufferedReader fi = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Unicode"));
            parser.parse(new InputSource(fi), new xmlParser());
            fi.close();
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

    class xmlParser extends DefaultHandler
    {
        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            // Upper-casing makes the tag match case-insensitive, so <proc> and <PROC> both count.
            String name = qName.toUpperCase();

            if (name.equals("SUBPROCS"))
                m_status = attributes.getValue("status");
            else if (name.equals("PROC"))
                m_procs.addElement(attributes.getValue("id"));
        }
    }

    private static String xmlEscape(String s)
    {
        // String.valueOf turns null into the text "null". The & is replaced first so the entities
        // added after it are not escaped again: a<b&c becomes a&lt;b&amp;c.
        String v = String.valueOf(s);
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public boolean saveDetails(String file, StringBuffer err)
    {
        // When nothing has changed, the file is left as it is, even if it does not exist.
        if (!m_changes)
            return(true);

        try
        {
            // With append false the file is overwritten. The "Unicode" charset writes a byte order
            // mark and then UTF-16, as the declaration on the first line states.
            OutputStreamWriter log = new OutputStreamWriter(new FileOutputStream(file, false), "Unicode");

            log.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n");
            log.write("   <SUBPROCS status=\"" + xmlEscape(m_status) + "\">\r\n");
            for (int i = 0; i < m_procs.size(); i++)
                log.write("      <PROC id=\"" + xmlEscape((String)m_procs.elementAt(i)) + "\" />\r\n");
            log.write("   </SUBPROCS>\r\n");
            log.close();
        }
        catch (Exception e)
        {
            err.append(e.getMessage());
            return(false);
        }

        return(true);
    }

    public void copy(modelBase model)
    {
        // Throws ClassCastException for any other model type. Only the id list is copied, not
        // m_status.
        internalModel src = (internalModel)model;

        m_procs = (Vector)src.m_procs.clone();
    }

    public boolean haveProc()
    {
        return(m_procs.size() > 0);
    }

    public Vector getHandlerIds()
    {
        // A clone, so callers cannot change m_procs through it.
        return((Vector)m_procs.clone());
    }

    public void addProc(String id)
    {
        // Ids stay unique, and m_changes is set only when the list really grows.
        if (!m_procs.contains(id))
        {
            m_procs.addElement(id);
            m_changes = true;
        }
    }

    public void remProc(String id)
    {
        // m_changes is set only when the id was present.
        if (m_procs.removeElement(id))
            m_changes = true;
    }

    /**
     * The processes of this definition that are active process processors, one row each:
     * (auth, security class, id, description).
     */
    public asysParmResult getProcs(Vector procs)
    {
        asysParmResult res = new asysParmResult();

        for (int i = 0; i < procs.size(); i++)
        {
            procBase proc = (procBase)procs.elementAt(i);
            // Rows follow the order of procs, not m_procs. An id in m_procs with no matching
            // processor gives no row.
            if (m_procs.contains(proc.m_id))
            {
                asysParmVector row = new asysParmVector();
                row.setValues("", proc.m_adminSClass, proc.m_id, proc.m_descr);
                res.add(row);
            }
        }
        return(res);
    }

    /**
     * The active process processors not yet in this definition, in the rows of getProcs.
     */
    public asysParmResult filterProcs(Vector procs)
    {
        asysParmResult res = new asysParmResult();

        for (int i = 0; i < procs.size(); i++)
        {
            procBase proc = (procBase)procs.elementAt(i);
            if (!m_procs.contains(proc.m_id))
            {
                asysParmVector row = new asysParmVector();
                row.setValues("", proc.m_adminSClass, proc.m_id, proc.m_descr);
                res.add(row);
            }
        }
        return(res);
    }

    /**
     * One handler row per process of this definition that is an active process processor:
     * (auth, security class, "<id>.<process>", description).
     */
    public void addProcHandlers(String aClass, String id, Vector procs, asysParmResult res)
    {
        for (int i = 0; i < procs.size(); i++)
        {
            procBase proc = (procBase)procs.elementAt(i);
            if (m_procs.contains(proc.m_id))
            {
                asysParmVector row = new asysParmVector();
                // With id "P1" and process "P2" the handler is "P1.P2". The security class is the
                // given aClass, not the process's own.
                row.setValues("", aClass, id + "." + proc.m_id, proc.m_descr);
                res.add(row);
            }
        }
    }
}
