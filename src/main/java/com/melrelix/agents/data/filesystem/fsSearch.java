/*
 * Runs file-system searches for an index and routes every other element command to a helper
 * created in initialize. setDetails, startParms and initialize must run before handleTrans,
 * because dispatch needs m_fsCmdElement and searches read index settings from m_defs. A search
 * checks the request, resolves the working directory and record limit, and collects matching files
 * into a list of four-value rows, descending into subfolders when depth is infinity.
 * buildSearchResult then turns each row into an element id plus the requested columns, written
 * either to a list spool or to an in-memory result.
 */
package com.melrelix.agents.data.filesystem;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.agents.data.searchext.extConstant;
import com.melrelix.agents.data.searchext.extDefs;
import com.melrelix.agents.data.searchext.extUtil;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles search and element commands for a file system index.
 */

public class fsSearch
{
	//Attributes
	protected String m_szSearchObject = "";
	/**
	 * Element class names given to folder rows and file rows; startParms defaults them to Folder
	 * and File.
	 */
	protected String m_szEClassColl, m_szEClassFile;

	/**
	 * Default working directory from the WORKINGDIR attribute, stored without a trailing slash or
	 * backslash, or empty when unset.
	 */
	protected String m_WorkSpace;
	protected String m_szSearchDepth, m_szCaseSensitive;
	protected boolean m_blnOverwrite;
	protected String m_szAuthority;
	protected String m_szGatewayId;
	/**
	 * A value of -1 means no limit is configured; doSearch then caps results at 1,000,000.
	 */
	protected int m_nMaxRecord = -1;
	protected int m_nApiTimeout = 60;
	protected String m_contentType = "application/octet-stream";
	/**
	 * When set, stop deletes the webdav temporary files directly inside this directory.
	 */
	protected String m_szTempDir = null;
	
	protected asysAgentDbKernal m_kernal = null;
	protected extDefs m_defs = null;
	protected extUtil m_extUtil = null;
	protected fsCmdElement m_fsCmdElement = null;
	protected fsValidation m_fsValidation = null;
	protected String m_szFileSeparator = "/";	
	protected char m_cFileSeparator = '/';	
	
	/**
	 * Formats each file's last-modified time for the LastModified result column.
	 */
	protected SimpleDateFormat m_idFormatter = null;


	/**
	 * Fields are initialized before the constructor body runs, so the null check always passes and
	 * each instance gets its own formatter.
	 */
	public fsSearch()
	{
		if (m_idFormatter == null)
			m_idFormatter = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz" );
	}

	/**
	 * Removes only regular files whose names start with webdav and end in .tmp; subdirectories and
	 * other files are left alone, and a missing directory makes listFiles return null, which is
	 * skipped.
	 */
	public void stop()
	{
		if (m_szTempDir != null)
		{
			File f = new File(m_szTempDir);
			File [] flist = f.listFiles(new FilterFile());
			if (flist != null)
				for (int i=0; i<flist.length; i++)
				{
					File f1 = flist[i];
					f1.delete();
				}
		}
	}
	

	/**
	 * Stores the kernel, index definitions and gateway id; the gateway id goes into error
	 * reporting and into every element id built by buildSearchResult.
	 */
	protected void setDetails(String szSearchObj, asysAgentDbKernal szKernal, extDefs defs, String gatewayId)
	{
		m_szSearchObject= szSearchObj;
		m_kernal = szKernal;
		m_defs = defs;
		m_szGatewayId = gatewayId;
	}	

	/**
	 * Reads adapter-level defaults from the attribute table; unknown or malformed values fall back
	 * rather than fail, so configuration errors never stop startup.
	 */
	protected void startParms(String szAttrName, Hashtable htAttrs)
	{
		//Get necessary attributes
		m_WorkSpace = (String )htAttrs.get("WORKINGDIR");
		if (m_WorkSpace != null && m_WorkSpace.trim().length() > 0)
		{
			// Strips one trailing separator, so "C:\data\" becomes "C:\data"; only the last
			// character is removed.
			if (m_WorkSpace.charAt(m_WorkSpace.length() - 1) == '/' || m_WorkSpace.charAt(m_WorkSpace.length() - 1) == '\\')
				m_WorkSpace = m_WorkSpace.substring(0, m_WorkSpace.length() - 1);
		}
		else
			m_WorkSpace = "";
		
		// The File instance is only used to read the platform separator, which handleSearch
		// appends to working directories.
		File f = new File(m_WorkSpace);	
			
		m_szFileSeparator = f.separator;
		m_cFileSeparator = f.separatorChar;
		f = null;
		
		m_szEClassFile = (String) htAttrs.get("ECLASSFILE");
		if (m_szEClassFile == null || m_szEClassFile.trim().length() <= 0)
			m_szEClassFile = "File";

		m_szEClassColl = (String) htAttrs.get("ECLASSCOLL");
		if (m_szEClassColl == null || m_szEClassColl.trim().length() <= 0)
			m_szEClassColl = "Folder";


		// SEARCHDEPTH takes precedence over DEPTH; any value other than infinity, ignoring case,
		// becomes "1".
		String szTmp = (String )htAttrs.get("SEARCHDEPTH");
		if (szTmp == null)
			szTmp = (String )htAttrs.get("DEPTH");
		if (szTmp == null)
			m_szSearchDepth = "1";
		else
		{
			szTmp = szTmp.trim();
			if (szTmp.equalsIgnoreCase("infinity"))
				m_szSearchDepth = szTmp;
			else 
				m_szSearchDepth = "1";
		}


		// The value is not trimmed, so " 90" fails to parse and the timeout stays at 60; zero or
		// negative values are also ignored.
		szTmp = (String )htAttrs.get("APITIMEOUT");
		if (szTmp != null && szTmp.length()>0)
		{
			try
			{
				int n = Integer.parseInt(szTmp);
				if (n>0)
					m_nApiTimeout = n;
			}
			catch (Exception e)
			{
			}
		}


		// Only positive integers replace the default of -1.
		szTmp = (String )htAttrs.get("MAXRECORD");
		if (szTmp != null && szTmp.length()>0)
		{
			szTmp = szTmp.trim();
			try
			{
				int n = Integer.parseInt(szTmp);
				if (n>0)
					m_nMaxRecord = n;
			}
			catch (Exception e)
			{
			}
		}


		// Missing OVERWRITE means true; when present, only 1, y or yes (after trimming, any case)
		// give true.
		szTmp = (String)htAttrs.get("OVERWRITE");
		if (szTmp == null)
			m_blnOverwrite = true;
		else
		{
			szTmp = szTmp.trim();
			szTmp = szTmp.toLowerCase();
			if (szTmp.equals("1") || szTmp.equals("y")  || szTmp.equals("yes"))
				m_blnOverwrite = true;
			else
				m_blnOverwrite = false;
		}	
		
		
		szTmp = (String)htAttrs.get("AUTHORITY");
		if (szTmp == null)
			m_szAuthority = "1";
		else
		{
			szTmp = szTmp.trim();
			szTmp = szTmp.toLowerCase();
			if (szTmp.equals("1") || szTmp.equals("y")  || szTmp.equals("yes"))
				m_szAuthority = "1";
			else
				m_szAuthority = "0";
		}	

		// Defaults to case-sensitive; only 0, n or no turn it off, which is the reverse of the
		// yes-list used for OVERWRITE and AUTHORITY.
		szTmp = (String)htAttrs.get("CASESENSITIVE");
		if (szTmp == null)
			m_szCaseSensitive = "1";
		else
		{
			szTmp = szTmp.trim();
			szTmp = szTmp.toLowerCase();
			if (szTmp.equals("0") || szTmp.equals("n")  || szTmp.equals("no"))
				m_szCaseSensitive = "0";
			else
				m_szCaseSensitive = "1";
		}	
	}

	protected void endParms(String szAttrName)
	{
	}

	/**
	 * Creates the helpers only once, so repeated calls keep the same element handler bound to this
	 * search object.
	 */
	protected int initialize()
	{
		if (m_extUtil == null)
			m_extUtil = new extUtil();

		if (m_fsCmdElement == null)
			m_fsCmdElement = new fsCmdElement(this, m_extUtil);
		return 0;
	}

	//Handle the different requests
    protected void handleTrans(asysTransState ts, asysListMngr lMngr, String szMethod)
    {
		// Handlers append detail text here, and on failure it is passed with the return code to
		// setError.
		StringBuffer err = new StringBuffer();

		int rCode = 0;
		//Call appropriate method handler
		if (szMethod.equalsIgnoreCase("SEARCH"))
			rCode = handleSearch(ts, lMngr, err);
		else if (szMethod.equalsIgnoreCase("GETCONTENTS"))
			rCode = m_fsCmdElement.handleGetContents(ts, lMngr, err);
		else if (szMethod.equalsIgnoreCase("GETPROP"))
			rCode = m_fsCmdElement.handleGetProp(ts, err);

		else if (szMethod.equalsIgnoreCase("GETATTR"))
			rCode = m_fsCmdElement.handleGetAttr(ts, lMngr, err);
	    else if (szMethod.equalsIgnoreCase("ADDATTR"))
    		rCode = m_fsCmdElement.handleAddAttr(ts, err);
	    else if (szMethod.equalsIgnoreCase("DELETEATTR"))
    		rCode = m_fsCmdElement.handleDeleteAttr(ts, err);

		else if (szMethod.equalsIgnoreCase("GETCCLASS"))
    		rCode = m_fsCmdElement.handleGetCClass(ts, lMngr, err);
        else if (szMethod.equalsIgnoreCase("GETCONTENT"))
            rCode = m_fsCmdElement.handleGetContent(ts, err);

		else if (szMethod.equalsIgnoreCase("GETECLASSES"))
			rCode = m_fsCmdElement.handleGetEClasses(ts, err);
		else if (szMethod.equalsIgnoreCase("GETECLASSESATTR"))
			rCode = m_fsCmdElement.handleGetEClassesAttr(ts, err);
		else if (szMethod.equalsIgnoreCase("UPDATEELEMENTDESCR"))
			rCode = m_fsCmdElement.handleUpdateElementDescr(ts, err);
	    else if (szMethod.equalsIgnoreCase("REMOVEELEMENT"))
    		rCode = m_fsCmdElement.handleRemoveElement(ts, err);
	    else if (szMethod.equalsIgnoreCase("DELETEELEMENT"))
    		rCode = m_fsCmdElement.handleDeleteElement(ts, err);
	    else if (szMethod.equalsIgnoreCase("INSERTELEMENT"))
    		rCode = m_fsCmdElement.handleInsertElement(ts, err);
	    else if (szMethod.equalsIgnoreCase("ADDELEMENT"))
    		rCode = m_fsCmdElement.handleAddElement(ts, err);
		else if (szMethod.equalsIgnoreCase("GETELEMINFO"))
			rCode = m_fsCmdElement.handleGetElementInfo(ts, lMngr, err);

		else
		{
			// An unmatched method name is reported as unknown, with the name itself as the error
			// detail.
			rCode = extConstant.EXT_UNKNOWN_METHOD;
			err.append(szMethod);
		}
			
		// Zero from any handler sets the transaction state to 8; any other code is turned into an
		// error on the transaction.
		if (rCode != 0)
		{
			extConstant.setError(m_szGatewayId, rCode, ts, err);
		}
		else
			ts.m_state = 8;
    }


	/**
	 * Appends matches under workingDir to pl as vectors of absolute path, last-modified millis,
	 * length and a "1"/"0" folder flag. The method is synchronized, and its recursive calls
	 * re-enter the same lock.
	 */
	protected synchronized int doSearch(asysTransState ts, String szIndexId, String workingDir, String [][] szSearchArray, int nCount, int nMaxRecord, asysParmList pl, StringBuffer err)
	{
		int rCode = 0;
		asysParmHashtable p = (asysParmHashtable )ts.m_trans.m_parm;	
		fsFileFilter fsFilter = new fsFileFilter(szSearchArray, nCount);
		// The index-level CASESENSITIVE value overrides the adapter default; it is compared
		// without lowercasing, so only exact 0, n or no turn case sensitivity off.
		String szCaseSensitive = m_defs.getExtIndexAttr(szIndexId, "CASESENSITIVE", m_szCaseSensitive);
        if (szCaseSensitive.equals("0") || szCaseSensitive.equals("n") || szCaseSensitive.equals("no"))
        	szCaseSensitive = "0";
        else
        	szCaseSensitive = "1";
        
		fsFilter.setCaseSensitive(szCaseSensitive);
		File f = new File(workingDir);
		File [] flist = f.listFiles(fsFilter);
		// Zero or negative limits, such as the -1 default, become 1,000,000.
		if (nMaxRecord <= 0)
			nMaxRecord = 1000000;
		
		String szSearchDepth = m_defs.getExtIndexAttr(szIndexId, "SEARCHDEPTH", m_szSearchDepth);
		if (!szSearchDepth.equalsIgnoreCase("infinity"))
			szSearchDepth = "1";

		
		if (flist != null)
		{
			// The limit is checked before each add, so pl stops growing once it holds nMaxRecord
			// rows, counting rows from earlier directories.
			for (int i=0; i<flist.length && pl.count() < nMaxRecord; i++)
			{
				File f1 = flist[i];
				Vector v = new Vector();
				v.addElement(f1.getAbsolutePath());
				v.addElement(Long.toString(f1.lastModified()));
				v.addElement(Long.toString(f1.length()));
				if (f1.isDirectory())
					v.addElement("1");
				else
					v.addElement("0");
				pl.add(v);
			}
		}
		
		// For infinite depth the directory is listed again without the filter, so every subfolder
		// is searched, whether or not it matched.
		if (szSearchDepth.equalsIgnoreCase("infinity") && pl.count() < nMaxRecord)
		{
			flist = f.listFiles();
			if (flist != null)
			{
				for (int i=0; i<flist.length; i++)
				{
					File f1 = flist[i];
					if (f1.isDirectory() && pl.count() < nMaxRecord)
					{
						// Each recursive call shares pl and the limit; the last subfolder's return
						// code replaces earlier ones.
						rCode = doSearch(ts, szIndexId, f1.getAbsolutePath(), szSearchArray, nCount, nMaxRecord, pl, err);
					}
				}	
			}	

		}
	
		
		return rCode;
	}


	/**
	 * Validates the request, resolves the workspace and limits, runs doSearch and then formats the
	 * rows; any nonzero code returns at once.
	 */
	protected int handleSearch(asysTransState ts, asysListMngr lMngr, StringBuffer err)
	{
		int rCode = 0;
    	asysParmList searchFields = (asysParmList )ts.m_trans.m_data;
    	if (searchFields == null)
    		return extConstant.EXT_NO_DATA_RECEIVED;
    	
    	if (searchFields.count() == 0)
    		return extConstant.EXT_NO_SEARCHCRITERIA;

		asysParmHashtable p = (asysParmHashtable )ts.m_trans.m_parm;	
		String szIndexId = p.getValue("indexid");
		szIndexId = extUtil.convertExternalId(szIndexId);
		
		// Validation runs only when the index names modules; the validator is created on first use
		// and reused afterwards.
		String szSearchValidationModule = m_defs.getExtIndexFieldValue(szIndexId, "SEARCHVALIDATIONMODULE", "");
		if (szSearchValidationModule.length() > 0)
		{
			if (m_fsValidation == null)
			{
				m_fsValidation  = new fsValidation(this);
			}
			rCode = m_fsValidation.isSearchOk(ts, szSearchValidationModule, err);
			if (rCode != 0)
				return rCode;					
		}
		
		//Override lowest level with index level - Ex. WORKSPACE
		String szWorkSpace = m_defs.getExtIndexFieldValue(szIndexId, "WORKSPACE", m_WorkSpace);
		// The index attribute WORKSPACE wins over the index field value, which in turn wins over
		// the adapter WORKINGDIR.
		szWorkSpace = m_defs.getExtIndexAttr(szIndexId, "WORKSPACE", szWorkSpace);
		if (szWorkSpace == null || szWorkSpace.length() <= 0)
		{
			ts.m_resIns1 = szWorkSpace + " at " + szIndexId;
			return extConstant.EXT_INV_WORKINGDIR;
		}
		// A separator is added so that a drive root such as "C:" is treated as the root directory
		// rather than the current directory on that drive.
		if (szWorkSpace.charAt(szWorkSpace.length() - 1) != '/' && szWorkSpace.charAt(szWorkSpace.length() - 1) != '\\')
			szWorkSpace += m_szFileSeparator;
		File ftest = new File(szWorkSpace);	
		if (!ftest.exists() || ftest.isFile())
		{
			ts.m_resIns1 = szWorkSpace + " at " + szIndexId;
			return extConstant.EXT_INV_WORKINGDIR;
		}
		// getAbsolutePath drops the trailing separator, and the same string is later stripped from
		// result paths, so element ids start with a separator.
		szWorkSpace = ftest.getAbsolutePath();
		ftest = null;

		// Rows hold column, value and operator. Kept fields stay at their original index, so a
		// blank or "%" field leaves null slots there, while nCount counts only the kept fields.
		String [][]szSearchArray = new String[3][searchFields.count()];	
		asysParmField fld = null;
		int nCount = 0;

		for (int i=0; i<searchFields.count(); i++)
		{
			fld = (asysParmField)searchFields.get(i);
			// The operator is uppercased in place on the request's own field object.
			fld.m_colOper = fld.m_colOper.toUpperCase();
			if (fld.m_value.trim().length() > 0 && !fld.m_value.trim().equals("%"))
			{
				szSearchArray[0][i] = fld.m_col.trim();
				szSearchArray[1][i] = fld.m_value.trim();
				szSearchArray[2][i] = fld.m_oper.trim();
				
				nCount++;
			}
		}
		
		// The request's max parameter is used first, then the adapter MAXRECORD; an index-level
		// MAXRECORD overrides both.
		String szMaxRecord = p.getValue("max");
		if (szMaxRecord != null)
			szMaxRecord = szMaxRecord.trim();
		else
			szMaxRecord = Integer.toString(m_nMaxRecord);
		if (szIndexId != null)
			szMaxRecord = m_defs.getExtIndexAttr(szIndexId, "MAXRECORD", szMaxRecord);
        
		int nMaxRecord;
		try
		{
			// A non-numeric value falls back to m_nMaxRecord, for example "abc" gives -1, which
			// doSearch raises to 1,000,000.
			nMaxRecord = Integer.parseInt(szMaxRecord);
		}
		catch (Exception e)
		{
			nMaxRecord = m_nMaxRecord;
		}
			
		
		String islist = p.getValue("islist");
//This is the colList to be displayed, not needed for search engine as we can easily add more detail columns		
		Vector cols = m_extUtil.parseColList(p.getValue("collist"), false, ";");
		
		//Call the CUSTOM search here
		asysParmList pl = new asysParmList();
		rCode = doSearch(ts, szIndexId, szWorkSpace, szSearchArray, nCount, nMaxRecord, pl, err);
        if (rCode == 0)
        {
		    //Set generic field options
		    ts.m_resData = pl;			
			// The raw rows are placed in m_resData first because buildSearchResult reads them from
			// there and then replaces them with the formatted result.
			rCode = buildSearchResult(ts, szWorkSpace, islist, lMngr, cols, err);
        }

        return rCode;
	}

	/**
	 * Builds column headers and a row size, then converts each raw row into an element id, a
	 * security class and one value per requested column.
	 */
	protected int buildSearchResult(asysTransState ts, String szWorkingDir, String islist, asysListMngr lMngr, Vector cols, StringBuffer err)
	{
		asysParmHashtable p = (asysParmHashtable )ts.m_trans.m_parm;	
		String szIndexId = p.getValue("indexid");		
        int rc = 0;
		try
		{	
			asysParmResult res = new asysParmResult();
			asysParmVector colList = res.getColumnList();	
			asysParmVector colClass = res.getColumnClass();	
			
			//Build the headers from the requested columns
			// Row size starts at 96 bytes. Each special $...$ column adds 16; other columns add
			// their defined size or a fallback, e.g. Name adds 255.
			int maxrowsize = 96;
			int colsize = 0;
		
	        // Example: columns Name, FileSize and $ECLASS$ with no sizes defined for the index
	        // give 96 + 255 + 16 + 16 = 383.
	        for (int i=0; i<cols.size(); i++)
	        {
	        	String reqCol  = (String )cols.elementAt(i);
	        	if (reqCol.equals("$INDEXID$"))
	        	{
			        colList.add("Index ID");
			        colClass.add("");
			        maxrowsize += 16;
	        	}
	        	else if (reqCol.equals("$GATEWAY$"))
	        	{
			        colList.add("Adapter ID");
			        colClass.add("");
			        maxrowsize += 16;
	        	}
	        	else if (reqCol.equals("$SCLASS$"))
	        	{
			        colList.add("Security Class");
			        colClass.add("NONE");
			        maxrowsize += 16;
	        	}
	        	else if (reqCol.equals("$ECLASS$"))
	        	{
			        colList.add("Element Class");
			        colClass.add("");
			        maxrowsize += 16;
	        	}
	        	else if (reqCol.equals("$DESCR$"))
	        	{
			        colList.add("Description");
			        colClass.add("");
			        maxrowsize += 16;
	        	}
	        	else if (reqCol.equals("$ELEMENTID$"))
	        	{
			        colList.add("Element ID");
			        colClass.add("");
			        maxrowsize += 16;
	        	}
	        	else
	        	{
	        		//Get actual field size defined for the index
	        		int nFSize = m_defs.getExtFieldSize(szIndexId, reqCol);	
	        		// A positive size defined for the index overrides the built-in sizes for that
	        		// column.
	        		if (nFSize > 0)
	        			colsize = nFSize;
	        		else
	        		{
			        	if (reqCol.equals("FileSize"))
			        		colsize = 16;
			        	else if (reqCol.equals("LastModified"))
			        		colsize = 16;
			        	else if (reqCol.equals("Name"))
			        		colsize = 255;
			        	else if (reqCol.equals("ElementType"))
			        		colsize = 16;
			        	else //Unknown column, assume 16 bytes for now
			        		colsize = 16;	        			
	        		}
			        colList.add(reqCol);
			        colClass.add("");
	        		maxrowsize += colsize;
	        	}
	        }
        
	        //Now set the result Information
	    	asysParmHashtable pRet = new asysParmHashtable(); 
            pRet.setValue("rowsize", Integer.toString(maxrowsize));
            pRet.setValue("indexid", szIndexId);
	        
	        asysListSpool spool = null;
            // With islist "0", rows are kept in memory and no list id is returned; otherwise a
            // spool sized to the computed row length receives them.
            if (islist.equals("0"))
            	pRet.setValue("listid", "");
            else
            {
	            spool = lMngr.createList(maxrowsize, "USER_ANY");
			    pRet.setValue("listid", spool.m_listId);
			    spool.setColInfo(colList, colClass);
            }
	        ts.m_resParm = pRet;
	        
//Validate and find all records accordingly
//Vector size is already limited to max records can be matched/returned
			int totalRecs = 0;

			String sclass = m_defs.getUserSClass(szIndexId);
			if (sclass == null)
				sclass = "";
			
	        asysParmList vResult = (asysParmList )ts.m_resData;
	        if (vResult != null)
	        {
		        for (int j=0; j<vResult.count(); j++)
		        {			            	
		        	totalRecs ++;
		            Vector vRow = (Vector )vResult.m_items.get(j);
	        		asysParmVector row = new asysParmVector();
		        				            
		        	//0-Filename, 1=LastModified, 2=FileSize, 3=isFolder
		            //Add colList info here
		            String internalId = (String )vRow.get(0);
		            // Example: with working directory "/data/ws", "/data/ws/docs/a.txt" becomes
		            // "/docs/a.txt", the name becomes "a.txt" and the id part becomes
		            // "/docs/a.txt:IDX1".
		            if (internalId.startsWith(szWorkingDir))
		            	internalId = internalId.substring(szWorkingDir.length());  //strip the working directory prefix
		            String szName = internalId;
		            if (szName.charAt(szName.length() - 1) == '/' || szName.charAt(szName.length() - 1) == '\\')
		            	szName = szName.substring(0, szName.length() - 1);
		            // A backslash is searched first, and a forward slash is used only when the
		            // name contains no backslash.
		            int nPos = szName.lastIndexOf("\\");
	                if (nPos < 0)
	                    nPos = szName.lastIndexOf("/");
	                if (nPos >= 0)
	                    szName = szName.substring(nPos+1);
		            
		            internalId = internalId + ":" + szIndexId;
		            String szElementType = (String )vRow.get(3);
		            String eclass;		            
		            // The folder flag written by doSearch chooses the element class: "0" gives the
		            // file class, anything else the folder class.
		            if (szElementType.equals("0"))
		                eclass = m_szEClassFile;
		            else
		                eclass = m_szEClassColl;
		            
		            String eid = extUtil.makeExistingId(m_szGatewayId, internalId, eclass);		            
		        	String szDate = (String)vRow.get(1);
		        	// The millisecond timestamp saved by doSearch is parsed back here; a value
		        	// that cannot be parsed ends the build through the catch below.
		        	long lngDate = Long.parseLong(szDate);
		        	Date d = new Date(lngDate);
		        	String szFileSize = (String)vRow.get(2);
		        	String dateString = m_idFormatter.format(d);
		        	// The element id and security class always start the row, and the requested
		        	// columns follow in header order.
		        	row.setValues(eid, sclass);
	        		for (int i=0; i<cols.size(); i++)
			        {
			        	String reqCol  = (String )cols.elementAt(i);
			        	if (reqCol.equals("$INDEXID$"))
			        		row.add(szIndexId);
			        	else if (reqCol.equals("$GATEWAY$"))
			        		row.add(m_szGatewayId);
			        	else if (reqCol.equals("$SCLASS$"))
			        		row.add(sclass); 
			        	else if (reqCol.equals("$ECLASS$"))
			        		row.add(eclass); 
			        	else if (reqCol.equals("$DESCR$"))
			        		row.add((String )vRow.get(0));
			        	else if (reqCol.equals("$ELEMENTID$"))
			        		row.add(internalId);
			        	else if (reqCol.equals("FileSize"))
		        			row.add(szFileSize);
			        	else if (reqCol.equals("LastModified"))
		        			row.add(dateString);
		        		else if (reqCol.equals("Name"))
		        			row.add(szName);
			        	else if (reqCol.equals("ElementType"))
		        			row.add((String )vRow.get(3));
			        	else //Unknown column
			        		row.add("");
			        }
		            
		            
		            if (spool != null)
		            {
			            // If a spool write fails, the list is marked finished and closed before
			            // the spool error code is returned, so no partial list stays open.
			            if (!spool.addRow(row))
			            {
							err.append(spool.m_lastError);
							rc=extConstant.EXT_SPOOL_ERROR;	
							spool.setLastRow();
							lMngr.closeList(spool.m_listId);
						    return rc;
			            }
		            }
		            else
		            	res.add(row);
		        }
	        }
	        
			// totalrecs counts every row processed, whichever destination received it.
			pRet.setValue("totalrecs", Integer.toString(totalRecs));
		    if (spool != null)
		    {
		    	// When spooling, res holds only headers and no rows, because the rows went to the
		    	// list.
		    	ts.m_resData = res;
		    	spool.setLastRow();
		    }
		    else
		    	ts.m_resData = res;
		}
		catch (Exception se)
		{
			// Any exception during formatting is reported with its message as a build-result
			// error.
			err.append(se.getMessage());
			rc=extConstant.EXT_BUILDRESULT_ERROR;
		}
        return rc;
	}


	/**
	 * Accepts only regular files whose names start with webdav and end in .tmp; stop uses it to
	 * clear them from the temporary directory.
	 */
	public  class FilterFile implements FileFilter
	{
		public boolean accept(File f) 
		{
			if (f.getName().startsWith("webdav") && f.getName().endsWith(".tmp") && f.isFile())
				return true;
			return false;
		}
	}

}
