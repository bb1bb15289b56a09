/*
 * Fetches lists of volumes, or volume counts, through the inherited connection and keeps the
 * listed volumes as asysAdmVolume objects. Each retrieve method records in m_op which kind of
 * request it sent and returns xmit's result. xmitResponse reads m_op to decide how to read the
 * reply rows: list replies become volume objects appended to m_volumes, and count replies set
 * allVolumesCnt. findVolume, getCollCount and getCollObject then read the collected list.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmVolumeColl extends asysApiBase
{
	/**
	 * Remembers which request was sent last so xmitResponse can read the reply: 1 for volumes, 2
	 * for archive volumes, 3 for unassigned volumes, 4 for a count.
	 */
	private int m_op;

	private asysWebMsg m_wMsg = null;
	/**
	 * Rows from list replies are appended here. Nothing in this class clears it, so a second
	 * retrieve on the same object adds to the earlier results.
	 */
	public Vector m_volumes;
	/**
	 * Shared by both count getters. It holds the value from whichever count request last
	 * succeeded, and 0 before any.
	 */
	private int allVolumesCnt = 0;

	public asysAdmVolumeColl(asysConnectBase cb, boolean saveOrg, asysWebMsg wMsg) 
	{
		m_volumes = new Vector();
		setConnect(cb);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	public int retrieveVolumes(String sessionId)
	{
		m_op = 1;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		
		createParm(req, sessionId, asysCmnd.NATIVE_ADM_GETVOLUMES);
		
		return xmit(req);
	}

	public int retrieveAllVolumesCount(String sessionId)
	{
		m_op = 4;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		createParm(req, sessionId, asysCmnd.NATIVE_ADM_GETVOLUMES_CNT);
		
		return xmit(req);
	}
	
	public int getAllVolumesCount()
	{
		return allVolumesCnt;
	}
	
	/**
	 * startPos and rowNum are sent as decimal text for paging; their meaning and range are left to
	 * the back end.
	 */
	public int retrieveVolumes(String sessionId, int startPos, int rowNum)
	{
		m_op = 1;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable parm = createParm(req, sessionId, asysCmnd.NATIVE_ADM_GETVOLUMES);

		parm.setValue("startpos", Integer.toString(startPos));
		parm.setValue("rownum", Integer.toString(rowNum));
		
		return xmit(req);
	}

	public int retrieveArchiveVolumes(String sessionId, String archiveId)
	{
		m_op = 2;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable parm = createParm(req, sessionId, asysCmnd.NATIVE_ADM_GETARCHIVEVOLUMES);
		
		parm.setValue("archiveid", archiveId);
		
		return xmit(req);
	}
	
	public int retrieveArchiveVolumes(String sessionId, String archiveId, int startPos, int rowNum)
	{
		m_op = 2;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable parm = createParm(req, sessionId, asysCmnd.NATIVE_ADM_GETARCHIVEVOLUMES);
		
		parm.setValue("archiveid", archiveId);
		parm.setValue("startpos", Integer.toString(startPos));
		parm.setValue("rownum", Integer.toString(rowNum));
		
		return xmit(req);
	}
	
	public int retrieveAllArchiveVolumesCount(String sessionId, String archiveId)
	{
		m_op = 4;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable parm = createParm(req, sessionId, asysCmnd.NATIVE_ADM_GETARCHIVEVOLUMES_CNT);
		
		parm.setValue("archiveid", archiveId);
		
		return xmit(req);
	}
	
	/**
	 * Returns the same field as getAllVolumesCount.
	 */
	public int getAllArchiveVolumesCount()
	{
		return allVolumesCnt;
	}
	public int retrieveUnassignedVolumes(String sessionId)
	{
		m_op = 3;
		
		asysTransact req = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		
		createParm(req, sessionId, asysCmnd.NATIVE_ADM_GETUNASSIGNEDVOLUMES);
		
		return xmit(req);
	}


	// Method required by base class
	// ----------------------------------------------
	@Override
	public int xmitResponse(asysTransact trans)
	{

		if (trans.m_rCode != 0)
		{
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if ((m_op == 1) || (m_op == 2) || (m_op == 3))
		{
			// Each row is read by position, with columns 0 and 1 skipped. Columns 2 to 8 always
			// give Id, description, max, left, recover, status and admin class.
			asysParmResult pres = (asysParmResult) trans.m_data;

			for (int i = 0; i < pres.count(); ++i)
			{
				asysParmVector vec = pres.get(i);    
    
				asysAdmVolume volume = new asysAdmVolume(getConnect(), m_wMsg);
    
				volume.m_volumeId = vec.get(2);
				volume.m_descr = vec.get(3);
				volume.m_maxSpace = vec.get(4);
				volume.m_spaceLeft = vec.get(5);
				volume.m_recoverSpace = vec.get(6);
				volume.m_status = vec.get(7);
				volume.m_adminSClass = vec.get(8);
				// Rows of 11 or more columns also carry the physical parameter and usable space at
				// 9 and 10, and an archive row's fill order then sits at 11; a shorter archive row
				// has its fill order at 9. For example, a 10-column archive row gives fillOrder
				// from column 9, a 12-column one from column 11.
				if (vec.count() > 10)
				{
					volume.m_parmPhysical = vec.get(9);
					volume.m_usableSpace = vec.get(10);	
                    
					if (m_op == 2)
					{
						volume.m_fillOrder = vec.get(11);	
					}
				}
				else if (m_op == 2)
				{
					volume.m_fillOrder = vec.get(9);
				}
    
				m_volumes.addElement(volume);
			}
		}else if(m_op == 4){
			asysParmResult pres = (asysParmResult) trans.m_data;
			// only the first row carries the count
			int i = 0;
			// An empty result leaves the previous count in place.
			if (i < pres.count())
			{
				asysParmVector vec = pres.get(i);    
				String tmp = vec.get(2);
				allVolumesCnt=Integer.parseInt(tmp);
			}
		}
		
		// When saveOrg was true at construction, the reply's original data is kept in m_xmlData
		// for any op, even on error.
		if (m_saveOrg)
		{
			m_xmlData = trans.m_orgData;
		}
		return trans.m_rCode;
	}

	/**
	 * A linear search that returns the first volume whose Id equals the argument exactly, or null
	 * when none match or the list is empty.
	 */
	public asysAdmVolume findVolume(String volumeId)
	{
		asysAdmVolume ret = null;
		
		for (int i = 0; i < m_volumes.size(); ++i)
		{
			ret = (asysAdmVolume) m_volumes.elementAt(i);
			if (ret.m_volumeId.equals(volumeId))
			{
				break;
			}
			ret = null;
		}
		return ret;
	}

	@Override
	public int getCollCount()
	{
		return m_volumes.size();
	}

	@Override
	public asysApiBase getCollObject(int index)
	{
		// Out-of-range indexes return null instead of throwing.
		if ((index < 0) || (index >= m_volumes.size()))
		{
			return null;
		}
		return (asysApiBase) m_volumes.elementAt(index);
	}

}
