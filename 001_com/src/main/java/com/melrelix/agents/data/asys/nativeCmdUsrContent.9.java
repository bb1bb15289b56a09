package com.melrelix.agents.data.asys;
import com.melrelix.agents.data.asysadmin.asysArchive;
import com.melrelix.agents.data.asysadmin.asysEngines;
import com.melrelix.agents.data.asysadmin.domainSnapshot;
import com.melrelix.base.asysTransState;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Looks up archive, server, volume and filter definitions for content requests, recording failures
 * on the transaction state: state 1 with m_needPool set to the content pool asks for a retry once
 * that pool is available, state 8 with a result code and reason ends the request.
 */
public class nativeCmdUsrContent
{
	private nativeMain m_env;

	/**
	 * A null result with an empty err means the lookup could not complete yet and is to be
	 * retried; a null result with text in err is a hard error 6703.
	 */
	public  asysArchive.ArchiveClass getArchive(asysTransState ts, String archiveId, StringBuffer err)
	{
		asysArchive.ArchiveClass ret = null;
		
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		ret = m_env.m_archives.getArchive(con, archiveId, err);

		if (ret == null)
		{
			if (err.length() == 0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
			}
		}

		return ret;
	}

	/**
	 * Unlike the other lookups this uses no database connection and never asks for a retry; a
	 * missing server is always error 6710.
	 */
	public  asysEngines.Server getServer(asysTransState ts, String serverId, StringBuffer err)
	{
		asysEngines.Server ret = null;
		
		ret = m_env.m_shEngineDefs.getServer(serverId);

		if (ret == null)
		{
			ts.m_resRcode   = 3;
			ts.m_resReason  = 6710;
			ts.m_resDefMsg  = "No server record found for server id %1.";
			ts.m_resIns1    = serverId;
			ts.m_state      = 8;
		}

		return ret;
	}

	private static AtomicLong volumeToken = new AtomicLong(0);
	/**
	 * Returns "" unless space was reserved; the parameter volumeToken hides the static field of
	 * the same name, so the caller's value is the one passed to reserveSpace.
	 */
	public  String findArchiveVolume(	asysTransState ts, 
											asysArchive.ArchiveClass a, 
											long size, 
											int blocksize, 
											StringBuffer err,
											long volumeToken)
	{
		String vol = "";
		
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		Vector vols = m_env.m_archives.getArchiveVolumes(con, a.m_ArchiveId, err);
		if (vols != null)
		{
			vol = m_env.m_volumes.reserveSpace(con, vols, a.m_UsageAlgorithm, size, blocksize, m_env.m_kernal.m_shell.m_farmEnabled, err, volumeToken);
			if (vol.equals(""))
			{
				if (err.length() == 0)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
				}
				else
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6704;
					ts.m_resDefMsg  = "Error accessing the volume definition tables (%1).";
					ts.m_resIns1    = err.toString() + " - " + a.m_ArchiveId;
					ts.m_state      = 8;
				}
			}
		}
		else
		{
			if (err.length() == 0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
			}
		}

		return vol;
	}

	/**
	 * Expects getVolumeArchive to return "" rather than null on failure, since the result is
	 * compared with equals.
	 */
	public  String getVolumeArchive(asysTransState ts, String volId, StringBuffer err)
	{
		String ret = null;
		
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);

		ret = m_env.m_archives.getVolumeArchive(con, volId, err);

		if (ret.equals(""))
		{
			if (err.length() == 0)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
			}
			else
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
			}
		}

		return ret;
	}


	// Called when a retrieve is attempted
	public  int selectNextArchive(nativeTrans t, asysTransState ts)
	{
		// Returns 0 when the transaction was pointed at a new archive and 1 otherwise; on 1, ts
		// tells whether to retry (state 1) or fail (state 8).
		int ret = 1;

		if (t.m_curTry >= t.m_locs.size())
		{
			ts.m_resRcode   = 3;
			ts.m_resReason  = 6716;
			ts.m_resDefMsg  = "There are no available archives that can access content for element %1, last local path %2.";
			ts.m_resIns1    = t.m_elementId;
			ts.m_resIns2    = t.m_fileKey;
			ts.m_state      = 8;
		}
		else
		{
			StringBuffer err = new StringBuffer();

			nativeTrans.ContentLoc cloc = null;
			String archiveId = "";
			domainSnapshot dss = (domainSnapshot) t.m_domainInfo;

			if (dss != null)
			{
				// If the preference matches none of the locations, the loop ends with cloc on the
				// last location, so that location's volume is used with the preferred archive.
				archiveId = dss.nextChoice(t.m_curTry);


				// Validate the preference against the choices
				for (int i = 0; i < t.m_locs.size(); i++)
				{
					cloc= (nativeTrans.ContentLoc)t.m_locs.elementAt(i);

					// An empty archive id here means getVolumeArchive has already set ts to retry
					// or error; returning 1 leaves m_curTry unchanged so the same attempt can run
					// again.
					String tstArc = getVolumeArchive(ts, cloc.m_volumeId, err);

					if (tstArc.equals(""))
						return ret;

					if (tstArc.equals(archiveId))
						break;
				}

				if (archiveId.equals(""))
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6764;
					ts.m_resDefMsg  = "An internal error occurred evaluating source domain %1 for a multiple location retrieval.";
					ts.m_resIns1    = dss.m_srcDomain;
					ts.m_state      = 8;				
				}
			}
			else
			{
				// Just use the next location in line.
				cloc= (nativeTrans.ContentLoc)t.m_locs.elementAt(t.m_curTry);
				archiveId = getVolumeArchive(ts, cloc.m_volumeId, err);
			}

			if (!archiveId.equals(""))
			{
				// Because this is not our first rodeo, we need to clean up
				// any filter info on the transaction that we may have set before and account for the user filters
				t.m_filters       = "";
				t.m_filterParms   = "";

				if (t.m_userFilters.length() > 0)
				{
					String modules = validateUserFilters(t, ts, archiveId, 2);

					if (modules.length() == 0)
						return ret;

					t.m_filters     = modules;
					t.m_filterParms = t.m_userFilterParms;
				}


				// Get the archive
				asysArchive.ArchiveClass a = getArchive(ts, archiveId, err);

				if (a != null)
				{
					if (addDefaultFilters(t, ts, archiveId, 2))
					{
						// Get the server info
						com.melrelix.agents.data.asysadmin.asysEngines.Server s = getServer(ts, a.m_ServerId, err);

						if (s != null)
						{
							// Now we can finally go to the next one in the preference list
							t.m_targetAgent = archiveId;
							t.m_targetMach  = s.m_Address;
							t.m_targetPort  = s.m_Port;
							t.m_targetVol   = cloc.m_volumeId;
							t.m_fileSize    = cloc.m_fileSize;
							t.m_blockSize   = cloc.m_blockSize;
							t.m_fileKey     = cloc.m_fileKey;
							ret             = 0;

							// Update the current try
							t.m_curTry++;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * A list starting with "$" is returned as given without any checks. Otherwise each
	 * ";"-separated filter is resolved to its module for the document type, which is the part of
	 * m_fullId after the last "::" (for "A::B::memo" it is "memo"). The modules are returned
	 * ";"-joined, and "" is returned after setting ts if any step fails.
	 */
	public  String validateUserFilters(nativeTrans t, asysTransState ts, String archiveId, int fType)
	{
		if (t.m_userFilters.startsWith("$"))
			return t.m_userFilters;

		// Get the short ID from the long description
		String eid = t.m_fullId;

		String filters = t.m_userFilters;

		int pos = eid.lastIndexOf("::");
		String type = eid;
		if (pos > 0)
			type = eid.substring(pos + 2, eid.length());

		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err  = new StringBuffer();
		StringBuffer mRet = new StringBuffer();

		StringTokenizer st = new StringTokenizer(filters, ";");
		while (st.hasMoreTokens())
		{
			String filter = st.nextToken();

			filter = filter.trim();

			// Make sure the filter and the document type are legit
			String module = m_env.m_filters.getFilterModule(con, filter, type, fType, err);
			// An empty module with no error text means a retry, not an error.
			if (module.length() == 0 && err.length() > 0)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6706;
				ts.m_resDefMsg  = "Error accessing the filter definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return "";
			}
			else
			{
				if (module.length() == 0)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return "";
				}
			}

			if (mRet.length() == 0)
				mRet.append(module);
			else
				mRet.append(";"+module);

			// Make sure the filter is legit for the archive
			int ret = m_env.m_archives.isArchiveFilter(con, archiveId, filter, err);
			// isArchiveFilter returns 1 for retry and 2 for error; any other value accepts the
			// filter.
			if (ret == 1)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool_Content;
				return "";
			}
			else if (ret == 2)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return "";
			}
		}

		return mRet.toString();
	}

	/**
	 * Returns false once ts has been set. Default-no-override filters (kind 2) are always added
	 * and forbid user filters. Plain default filters (kind 1) are added only when the caller named
	 * no user filters. Filter names and parameters are appended in step, keeping the two ";" lists
	 * aligned by position.
	 */
	public  boolean addDefaultFilters(nativeTrans t, asysTransState ts, String archiveId, int fType)
	{
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
		StringBuffer err = new StringBuffer();
		Vector filters = new Vector();
		Vector parms   = new Vector();

		// Do default-no-override filters
		int ret = m_env.m_archives.getArchiveFilters(con, archiveId, 2, filters, parms, err);
		if (ret == 1)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
			return false;
		}
		else if (ret == 2)
		{
			ts.m_resRcode   = 3;
			ts.m_resReason  = 6703;
			ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
			ts.m_resIns1    = err.toString();
			ts.m_state      = 8;
			return false;
		}
		else
		{
			if (filters.size() > 0)
			{
				// Get the short ID from the long description
				String eid = t.m_fullId;

				int pos = eid.lastIndexOf("::");
				String type = eid;
				if (pos > 0)
					type = eid.substring(pos + 2, eid.length());

				// See whether the filters are appropriate for this document
				ret = m_env.m_filters.filterFilterList(con, filters, parms, type, fType, err);
				if (ret == 1)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return false;
				}
				else if (ret == 2)
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6706;
					ts.m_resDefMsg  = "Error accessing the filter definition tables (%1).";
					ts.m_resIns1    = err.toString();
					ts.m_state      = 8;
					return false;
				}

				// Copy filters to the transaction
				for (int i = 0; i < filters.size(); i++)
				{
					if (t.m_filters.length() == 0)
					{
						t.m_filters = (String)filters.elementAt(i);
						t.m_filterParms = (String)parms.elementAt(i);
					}
					else
					{
						t.m_filters = t.m_filters + ";" + (String)filters.elementAt(i);
						t.m_filterParms = t.m_filterParms + ";" + (String)parms.elementAt(i);
					}
				}
			}
		}

		// A caller that specifies filters themselves while default-no-override filters
		// are assigned gets an error; without user filters the default filters are added.
		if (t.m_userFilters.length() > 0)
		{
			if (filters.size() > 0)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6781;
				ts.m_resDefMsg  = "A user filter cannot be specified when a default-no-override filter is assigned to an archive.";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return false;
			}
		}
		else
		{
			String eid = t.m_fullId;
			int pos = eid.lastIndexOf("::");
			String type = eid;
			if (pos > 0)
				type = eid.substring(pos + 2, eid.length());

			// Reusing the vectors, so they are cleared to keep the kind 2 results from mixing into
			// the kind 1 list.
			filters.clear();
			parms.clear();

			ret = m_env.m_archives.getArchiveFilters(con, archiveId, 1, filters, parms, err);
			// Any nonzero result here, including 1, is treated as a hard error, with no retry as
			// above.
			if (ret != 0)
			{
				ts.m_resRcode   = 3;
				ts.m_resReason  = 6703;
				ts.m_resDefMsg  = "Error accessing the archive definition tables (%1).";
				ts.m_resIns1    = err.toString();
				ts.m_state      = 8;
				return false;
			}

			if (filters.size() > 0)
			{
				ret = m_env.m_filters.filterFilterList(con, filters, parms, type, fType, err);
				if (ret == 1)
				{
					ts.m_state = 1;
					ts.m_db.m_needPool = m_env.m_dbPool_Content;
					return false;
				}
				else if (ret == 2)
				{
					ts.m_resRcode   = 3;
					ts.m_resReason  = 6706;
					ts.m_resDefMsg  = "Error accessing the filter definition tables (%1).";
					ts.m_resIns1    = err.toString();
					ts.m_state      = 8;
					return false;
				}

				// Copy filters to the transaction.
				for (int i = 0; i < filters.size(); i++)
				{
					if (t.m_filters.length() == 0)
					{
						t.m_filters = (String)filters.elementAt(i);
						t.m_filterParms = (String)parms.elementAt(i);
					}
					else
					{
						t.m_filters = t.m_filters + ";" + (String)filters.elementAt(i);
						t.m_filterParms = t.m_filterParms + ";" + (String)parms.elementAt(i);
					}
				}
			}
		}

		return true;
	}
}
