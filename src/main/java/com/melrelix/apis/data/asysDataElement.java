package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class for manipulating an Element object in a repository
 * 
 * Used for create, retrieve, update, delete object actions
 *
 */

public class asysDataElement extends asysApiBase
 {
	/**
	 * m_op tells xmitResponse how to read the reply: 1 means nothing to copy, 2 create, 3 extended
	 * attributes, 4 properties, 5 content details.
	 */
	private int		m_op;
	/**
	 * Assigned when document is created.
	 */
	public String m_elementId = "";
	/**
	 * Describes the object.
	 */
	public String m_descr = "";
	/**
	 * Corresponds to a current User Security Class code in the datastore.
	 */
	public String m_userSClass = "";
	/**
	 * Corresponds to a current Element Class in the datastore.
	 */
	public String m_eClassId = "";
	/**
	 * Describes the container the object is coming from in the case of a Get Item from Container operation.
	 */
	public String m_containerSource = "";
	/**
	 * Describes the location in the client machine where the item is coming from for a Create New operation, or to which it will be going to in the case of a Get Item operation.
	 */
	public String m_localFile = "";
	/**
	 * Original file name sent with the content on create.
	 */
	public String m_contentKey = "";
	/**
	 * Size of the document content, as returned by retrieveContentDetails.
	 */
	public long m_contentSize = 0;
	/**
	 * Date of the document content, as returned by retrieveContentDetails.
	 */
	public String m_contentDate = "";
	/**
	 * The name of the datastore where content is stored.
	 */
	public String m_archive = "";
	/**
	 * Corresponds to a current UDT Class code.
	 */
	public String m_cClassId = "";
	/**
	 * Hash table containing Key and Value pairs of extended attributes assigned to this object.
	 */
	public Hashtable m_exAttrs = new Hashtable();
	/**
	 * Object class containing all sub objects that are contained within this object. This attribute is only valid if this is a container element.
	 */
	public asysDataElementColl m_content = null;
	/**
	 * String ID of the volume where this element is stored.
	 */
	public String m_volumeId = "";
	/**
	 * Date of the last access to the element.
	 */
	public String m_lastAccessDate = "";
	/**
	 * Contains MIME type name for Web content.
	 */
	public String m_contentType = "";

	

	/**
	 * CTOR for an object in the datastore
	 * @param cnect		Connect object to use
	 */
	public asysDataElement(asysConnectBase cnect)
	 {	super();
		setConnect(cnect);
	 }

	/**
	 * Populates main properties for the repository object.
	 * @param descr			Describes the object.
	 * @param userSClass	Corresponds to a current User Security Class code in the datastore.
	 * @param eclassId		Corresponds to a current Element Class in the datastore.
	 * @param localFile		Describes the location in the client machine where the item is coming from for a Create New operation, or to which it will be going to in the case of a Get Item operation.
	 */
	public void setInfo(String descr, String userSClass, String eclassId, String localFile)
	 {
		m_descr = descr;
		m_userSClass = userSClass;
		m_eClassId = eclassId;
		m_localFile = localFile;
	 }

	/**
	 * Set an extended attribute value for the object. If already exists, the new value will be saved instead.
	 * @param attribute		The attribute to assign a value to.
	 * @param value			The value to assign.
	 */
	public void setExAttribute(String attribute, String value)
	 {
		m_exAttrs.put(attribute, value);
	 }

	/**
	 * Get the current value for an extended attribute assigned to the object.
	 * @param attribute		The attribute which we want to know its value.
	 * @return	Current value assigned to attribute. Returns null if attribute is not assigned a value yet.
	 */
	public String getExAttribute(String attribute)
	 {
		return (String) m_exAttrs.get(attribute);
	 }

	
	/**
	 * Prepare input bundle.
	 * @param p				A parameters transfer structure. Normally the parameters parm Input to the call.
	 * @return	ReturnCode integer.
	 */
	public int bundleCreate(asysParmHashtable p)
	 {
		p.setValue("DESC", m_descr);
		p.setValue("SCLA", m_userSClass);
		p.setValue("ECLA", m_eClassId);
		
		// Each extended attribute is sent as its own parameter with the prefix "EXA_", for example
		// "EXA_owner".
		if  (m_exAttrs != null)
		 {	for (Enumeration e = m_exAttrs.keys() ; e.hasMoreElements() ;) 	// for each EX attribute addded
		 	 {	String key = (String) e.nextElement();
		 		p.setValue("EXA_" + key, (String) m_exAttrs.get(key));
		 	 }
		 }

		// File parameters, including FSIZE, are sent only when there is content to upload.
		if (m_localFile.equals("") == false)	// If there is a file
		 {	p.setValue("FILE", m_localFile);
			p.setValue("ORIGINALFILE", m_contentKey);
			p.setValue("ARCH", m_archive);
			p.setValue("CCLA", m_cClassId);
			// "$BYTESTREAM$" marks content held in m_fileIn instead of a path. The size comes from
			// the channel for file streams and from available() otherwise; an IOException leaves
			// FSIZE unset.
			if (m_localFile.equals("$BYTESTREAM$"))
			 	try
					{if (m_fileIn instanceof FileInputStream)
						{FileInputStream finp = (FileInputStream) m_fileIn;
						p.setValue("FSIZE", Long.toString(finp.getChannel().size()));
						}
					else
						p.setValue("FSIZE", Long.toString(m_fileIn.available()));
					}
				catch (IOException ie)
					{ie.printStackTrace();}
			else
			 {	File oFile = new File(m_localFile);
				long flen = oFile.length();
				// File.length() returns 0 for a missing file, so an empty file is rejected as
				// well, with code 16, and nothing is sent.
				if (flen <= 0)
				 {	this.m_lastError = "File " + m_localFile + " referenced in batch does not exist";
					return RCODE_FILENOTFOUND;
				 }
				p.setValue("FSIZE", Long.toString(flen));
			 }
		 }

		// Return response code
		return 0;	// no error
	 }

	/**
	 * Create a new object.
	 * @param engine		String ID of the engine where content will be saved.
	 * @return	ReturnCode integer.
	 */
	public int create(String engine)
	 {
		return create(engine, "", "");
	 }

	/**
	 * Create a new object.
	 * @param engine		String ID of the engine where content will be saved.
	 * @param filter		The name of the filter to apply to the object's content before it's imported.
	 * @param filterParms	String parameters to apply to the filter being used.
	 * @return	ReturnCode integer.
	 */
	public int create(String engine, String filter, String filterParms)
	 {
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.DATA_ADDELEMENT);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		// The ID currently in m_elementId goes in as econid; the server's reply then overwrites
		// m_elementId in xmitResponse.
		p.setValue("econid", m_elementId);

		int ret = bundleCreate(p);

		// The request is sent only if bundling succeeded; otherwise the bundling code, such as 16,
		// is returned.
		if (ret == 0)
			ret = xmit(t);

		return ret;
	 }

	/**
	 * Create a new object.
	 * @param engine		String ID of the engine where content will be saved.
	 * @param fileData		An opened ByteArrayInputStream. Normally allocated in the calling program.
	 * @param filter		The name of the filter to apply to the object's content before it's imported.
	 * @param filterParms	String parameters to apply to the filter being used.
	 * @return	ReturnCode integer.
	 */
	public int create(String engine, ByteArrayInputStream fileData, String filter, String filterParms)
	 {
		m_op = 2;
		m_fileIn = fileData;
		// This overwrites any path already in m_localFile, so it still reads "$BYTESTREAM$" after
		// the call.
		m_localFile = "$BYTESTREAM$";
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, engine, asysCmnd.DATA_ADDELEMENT);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);

		int ret = bundleCreate(p);

		if (ret == 0)
			ret = xmit(t);

		// m_fileIn is cleared after the send so a later create does not reuse this stream.
		m_fileIn = null;
		return ret;
	 }

	/**
	 * Retrieves object and Document (if applicable) contents. The object and Document may be saved on disk or brought down in memory
	 * @param localFile		Location on local machine where object will be downloaded to.
	 * @param filter		The name of the filter to apply to the object's content before it's exported.
	 * @param filterParms	String parameters to apply to the filter being used.
	 * @return	ReturnCode integer.
	 */
	public int getContent(String localFile, String filter, String filterParms)
	 {
		// A null or empty path keeps the previous m_localFile.
		if (localFile != null && localFile.length() > 0)
			m_localFile = localFile;

		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_GETCONTENT);
		p.setValue("EID", m_elementId);
		p.setValue("FILE", m_localFile);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		addAddressParms(p);

		return xmit(t);
	 }

	/**
	 * Retrieves object and Document (if applicable) contents. The object and Document may be saved on disk or brought down in memory
	 * @param localFile		Location on local machine where object will be downloaded to.
	 * @return	ReturnCode integer.
	 */
	public int getContent(String localFile)
	 {
		return getContent(localFile, "", "");
	 }

	/**
	 * Retrieves object and Document (if applicable) contents. The object and Document may be saved on disk or brought down in memory
	 * @param fileData		Stream receiving the downloaded content.
	 * @param filter		The name of the filter to apply to the object's content before it's exported.
	 * @param filterParms	String parameters to apply to the filter being used.
	 * @return	ReturnCode integer.
	 */
	public int getContent(ByteArrayOutputStream fileData, String filter, String filterParms)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_GETCONTENT);
		p.setValue("EID", m_elementId);
		// An empty FILE parameter with m_fileOut set sends the download to the stream instead of
		// to disk; m_fileOut is cleared afterwards.
		p.setValue("FILE", "");
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		addAddressParms(p);
		m_fileOut = fileData;

		int ret = xmit(t);
		m_fileOut = null;

		return ret;
	 }

	/**
	 * Deletes an object permanently from the specified datastore.
	 * @return	ReturnCode integer.
	 */
	public int delete()
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_DELELEMENT);
		p.setValue("EID", m_elementId);

		return xmit(t);
	 }


	/**
	 * Associates current object with a specified container.
	 * @param containerId	Id of the container object to associate current object with
	 * @return	ReturnCode integer.
	 */
	public int insertContainer(String containerId)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		// Here the container is the target and the current element is inserted, the reverse of
		// insert(), which uses the same request code.
		asysParmHashtable p = createParm(t, containerId, asysCmnd.DATA_INSERTELEMENT);
		p.setValue("eid", m_elementId);
		p.setValue("econid", containerId);

		return xmit(t);
	 }

	/**
	 * Associates current object with a container.
	 * @param elementId		Id of the object to insert in this container.
	 * @return	ReturnCode integer.
	 */
	public int insert(String elementId)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_INSERTELEMENT);
		p.setValue("eid", elementId);
		p.setValue("econid", m_elementId);

		return xmit(t);
	 }

	/**
	 * Removes current object from a specified container.
	 * @param containerId	Id of the container object to remove current object from.
	 * @return	ReturnCode integer.
	 */
	public int removeContainer(String containerId)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, containerId, asysCmnd.DATA_REMOVEELEMENT);
		p.setValue("eid", m_elementId);
		p.setValue("econid", containerId);

		return xmit(t);
	 }

	/**
	 * Removes current object from a container.
	 * @param elementId		Id of the object to remove from this container.
	 * @return	ReturnCode integer.
	 */
	public int remove(String elementId)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_REMOVEELEMENT);
		p.setValue("eid", elementId);
		p.setValue("econid", m_elementId);

		return xmit(t);
	 }

	/**
	 * Move the associated position of the current object in the specified container.
	 * @param containerId	Container where the current object's position will be moved to.
	 * @param orderBy		New order position where current objects position will be changed to.
	 * @return	ReturnCode integer.
	 */
	public int reorderContainer(String containerId, int orderBy)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, containerId, asysCmnd.NATIVE_USR_REORDERELEMENT);
		p.setValue("eid", m_elementId);
		p.setValue("econid", containerId);
		p.setValue("neworder", Integer.toString(orderBy));

		return xmit(t);
	 }

	/**
	 * Move the associated position of an object in the current container.
	 * @param elementId		The object which position within the current container will be moved to a new position.
	 * @param orderBy		The new position where elementId will be moved to.
	 * @return	ReturnCode integer.
	 */
	public int reorder(String elementId, int orderBy)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_REORDERELEMENT);
		p.setValue("eid", elementId);
		p.setValue("econid", m_elementId);
		p.setValue("neworder", Integer.toString(orderBy));

		return xmit(t);
	 }

	/**
	 * Retrieve all objects contained directly in the current object.
	 * @return	ReturnCode integer.
	 */
	public int getContainerElements()
	 {
		// A fresh collection is made on every call, so earlier contents are dropped; on failure
		// the collection's error is copied here.
		m_content = new asysDataElementColl(this.getConnect(), false);
		int ret = m_content.retrieve(m_elementId);

		if (ret != 0)
			setLastError(m_content);

		return ret;
	 }

	/**
	 * Assign an object that implements the SnooperListener interface to be notified of download progress.
	 * @param listener		Object which implements the SnooperListener. This object willl be notified when data is being down loaded from the server.
	 */
	public void setDownloadListener(asysSnooperListenerIF listener)
	 {
		m_listenerOut = listener;
	 }

	/**
	 * Retrieve all extended attributes for the object.
	 * @return	ReturnCode integer.
	 */
	public int retrieveAttrs()
	 {
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_GETELEMENTATTRS);
		p.setValue("eid", m_elementId);

		return xmit(t);
	 }

	/**
	 * Add/Update an extended attribute value for current object.
	 * @param attr			Name of the extended attribute.
	 * @param val			Value of the extended attribute.
	 * @return	ReturnCode integer.
	 */
	public int addAttr(String attr, String val)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_ADDELEMENTATTR);
		p.setValue("eid", m_elementId);
		p.setValue("attr", attr);
		p.setValue("value", val);
		int ret = xmit(t);

		// Add to hashtable if successful
		if (ret == 0)
			m_exAttrs.put(attr, val);

		return ret;
	 }

	/**
	 * Delete an extended attribute for current object.
	 * @param attr		Name of the extended attribute to delete.
	 * @return	ReturnCode integer.
	 */
	public int deleteAttr(String attr)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_DELELEMENTATTR);
		p.setValue("eid", m_elementId);
		p.setValue("attr", attr);
		int ret = xmit(t);

		// Remove from hashtable if successful
		if (ret == 0)
			m_exAttrs.remove(attr);

		return ret;
	 }
	 
	/**
	 * Retrieve typical properties for the object, such as: m_descr, m_userSClass and m_eClassId.
	 * @param elementId			Id of the element ID to retrieve.
	 * @param retrieveAttributes	Set to true to retrieve all general attributes and extended attributes; false to retrieve general attributes only.
	 * @return	ReturnCode integer.
	 */
	public int retrieveProps(String elementId, boolean retrieveAttributes)
	 {
		m_op = 4;

		// A null or empty ID keeps the current m_elementId.
		if (elementId != null && elementId.length() > 0)
			m_elementId = elementId;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_GETELEMENTPROPS);
		p.setValue("eid", m_elementId);
		int ret = xmit(t);

		// Get extended attributes, if the call succeeded
		if (ret == 0 && retrieveAttributes)
			ret = retrieveAttrs();

		return ret;
	 }
	 
	/**
	 * Retrieve content details for the object, such as: m_cClassId, m_contentSize and m_contentDate.
	 * @return	ReturnCode integer.
	 */
	public int retrieveContentDetails()
	 {
		m_op = 5;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, asysCmnd.DATA_GETELEMENTCCLASS);
		p.setValue("eid", m_elementId);
		int ret = xmit(t);

		return ret;
	 }
	 
	/**
	 * Method called internally after server response received. As part of response processing, the apis move any data received into attributes of this and any sub-objects of this object.
	 * @param t Transact object that makes up the response received.
	 * @return	ReturnCode from the response.
	 * 
	 */
	public int xmitResponse(asysTransact t)
	 {
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else
		 {	if (m_op == 1)	
		 	 {	// Nothing to do
		 	 }
			else if (m_op == 2)		// Create-Doc
			 {	asysParmHashtable p = (asysParmHashtable) t.m_parm;
				// After a create, the server-assigned ID replaces m_elementId when parameters came
				// back.
				if (p != null)	// Fill item ID properly
					m_elementId = p.getValue("elementid");
			 }
			else if (m_op == 3)		// Get-Exatts
				{m_exAttrs.clear();
				asysParmResult res = (asysParmResult) t.m_data;
		 		for (int idx = 0; idx < res.count(); idx++)
		 		 {	asysParmVector row = res.get(idx);
		 			m_exAttrs.put(row.get(3), row.get(4));
		 		 }
		 	 }
			else if (m_op == 4)
			 {
				asysParmHashtable p = (asysParmHashtable) t.m_parm;
				m_descr =  p.getValue("DESC");
				m_userSClass =  p.getValue("SCLA");
				m_eClassId =  p.getValue("ECLA");
			}
			else if (m_op == 5)
			 {
				asysParmHashtable p = (asysParmHashtable) t.m_parm;
				m_cClassId =  p.getValue("cclass");
				// A missing or non-numeric fsize makes parseLong throw NumberFormatException.
				m_contentSize =  Long.parseLong(p.getValue("fsize"));
				m_contentDate =  p.getValue("cdate");
			}
		 }
		
		return t.m_rCode;
	 }

	/**
	 * Returns current value of the requested field.
 	 * @param name			Name of the attribute. Values are:
 	 * ELEMENTID
	 * @return	Current value of the requested attribute.
	 */
	public String getField(String name)
	 {String ret = "";
	 
		if (name.equals("ELEMENTID"))
			ret = m_elementId;
		return ret;
	 }

	/**
	 * Returns the part of the element ID between the first and the last "::" separator.
	 */
	public String getShortID()
	{
		int pos = m_elementId.indexOf("::");
		int epos = m_elementId.lastIndexOf("::");
		// For example, "gw::path::CLS" gives "path". An ID with fewer than two "::" throws
		// StringIndexOutOfBoundsException.
		return m_elementId.substring(pos+2,epos);
	}

	/**
	 * Returns the part of the element ID before the first "::" separator.
	 */
	public String getGateway()
	{
		int pos = m_elementId.indexOf("::");
		// With no "::", pos is -1 and substring throws.
		return m_elementId.substring(0,pos);
	}


	public int getExAttrCount()
	{
		return m_exAttrs.size();
	}

	/**
	 * Returns the key at position nVal in Hashtable enumeration order, which is not insertion
	 * order and may change as the map changes; an index out of range gives the empty string.
	 */
	public String getExAttr(int nVal)
	{
		String ret = "";
		int enVal = 0;
		for (Enumeration e = m_exAttrs.keys() ; e.hasMoreElements() ;) {
			if (nVal == enVal) {
				ret = (String) e.nextElement();
				break;
			}
			enVal++;
			e.nextElement();
		}
		return ret;
	}

	public String getExAttrVal(String attr)
	{
			return (String) m_exAttrs.get(attr);
	}

	/**
	 * Looks up the key case-insensitively and returns def when nothing matches; the one-argument
	 * form is case-sensitive and returns null.
	 */
	public String getExAttrVal(String attr, String def)
	{
		for (Enumeration e = m_exAttrs.keys() ; e.hasMoreElements() ;) 	// for each EX attribute addded
		{	String tstAttr = (String) e.nextElement();
			if (tstAttr.equalsIgnoreCase(attr))
				return (String) m_exAttrs.get(tstAttr);
		}
		return def;
	}


 }
