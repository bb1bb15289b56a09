/*
 * Keeps an in-memory cache of the asysVolume table, one VolumeClass per row held both in a Vector
 * and in a Hashtable keyed by id, and uses it to choose volumes for new data and to track their
 * space. Most public methods first call cacheSet, which loads the whole table once; farm callers
 * instead reload every row, or just the affected row, on each call. A write goes through
 * reserveSpace, which adds the block-rounded size to the volume's m_reserved and may record a
 * token and a timestamped inspector entry. Then commitSpaceChange or cancelSpaceChange takes that
 * reservation off again. With asysAgentData.m_batchUpdate set, space changes stay in memory until
 * callInspectationWithUpdate writes them. callInspectation releases inspector reservations older
 * than a time limit, and a timer releases token reservations whose last-used time is over an hour
 * old.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.asysAgent;
import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.data.asys.nativeSql;
import com.melrelix.agents.data.asys.nativeUtils;
import com.melrelix.agents.data.asysAgentData;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.Timer;
import com.melrelix.util.TimerAction;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class asysVolume
{
    /**
     * Usage algorithm codes passed to reserveSpace, commitSpaceChange and recoverSpace. The two
     * PHYSICAL codes pick a volume without reserving or counting any space, so commitSpaceChange,
     * recoverSpace and cancelSpaceChange return early for them.
     */
    public static final int USAGE_ROUNDROBIN = 1;
    public static final int USAGE_FILLCOMPLETELY = 2;
    public static final int USAGE_PHYSICAL_ROUNDROBIN = 3;
    public static final int USAGE_PHYSICAL_FILLCOMPLETELY = 4;
    
    /**
     * Values of VolumeClass.m_Status. reserveSpace only picks VOLSTAT_WRITEABLE volumes, and the
     * space methods switch a volume to VOLSTAT_READONLY once its SpaceLeft falls below 100*1024.
     */
    public final static int VOLSTAT_WRITEABLE = 1;
    public final static int VOLSTAT_READONLY = 2;

    /**
     * Return codes of the int methods: NEEDCON when a connection is needed but null, and also when
     * a commit or rollback fails in the space form of update. DBERROR is returned when loading or
     * writing fails.
     */
    public final static int OK = 0;
    public final static int NEEDCON = 1;
    public final static int DBERROR = 2;

    /**
     * True only after a full load has succeeded. cacheSet reloads while it is false, and setCache
     * clears it.
     */
    private boolean m_volumesCached = false;
    /**
     * m_volumeVector and m_volumes hold the same VolumeClass objects: the vector in load or insert
     * order, the table keyed by VolumeId. Each method that adds, replaces or removes a volume
     * changes both.
     */
    private Vector m_volumeVector = new Vector();
    private Hashtable m_volumes = new Hashtable();
    private boolean m_isUnicode = false;
    /**
     * Set by setUnicode. m_prefix is put before the table name in every statement; the other two
     * steer how asysSqlUtils formats values.
     */
    private int m_dbType = 1;
    private String m_prefix = "";
    /**
     * Maps keys of the form volumeId + "::" + rounded size to a Vector of Long timestamps, one per
     * open reservation of that size, oldest first. It is filled only when
     * asysAgentData.m_bUsingInspector is set.
     */
    private Hashtable m_reserveInspectation = new Hashtable();
    /**
     * True for the duration of callInspectation. While it is true, delReserveVolume only counts
     * releases in m_deletedVolumes instead of editing the timestamp lists.
     */
    public boolean m_isInspectorRunning = false;
    /**
     * m_deletedVolumes maps an inspector key to an Integer count of releases made while the
     * inspector ran. m_updatedVolumes holds ids, with empty-string values, whose space changed in
     * batch mode and still has to be written.
     */
    private Hashtable m_deletedVolumes = new Hashtable();
    private Hashtable m_updatedVolumes = new Hashtable();
    /**
     * Tracer id read lazily from asysAgent.m_debuggingMap under "RESERVEVOLUME". While it is null
     * or empty, callInspectation writes no trace messages.
     */
    private String m_debuggerId = "";
    private asysLogIF m_log;

    /**
     * CLEAN_REPEAT_TIME is handed to the TimerAction. CLEAN_RETENTION_TIME is compared in
     * milliseconds, so a token must be more than 60*60*1000 = 3,600,000 ms old to be released.
     */
    private final static int CLEAN_REPEAT_TIME = 120; //secs
    private final static int CLEAN_RETENTION_TIME = 60*60; //secs
    private TimerAction clearTimer;
    /**
     * Caller token mapped to its reservation record. reserveSpace adds with putIfAbsent, so a
     * second reservation under the same token keeps the first record. Entries leave through
     * commitSpaceChange, cancelSpaceChange or the clean timer.
     */
    private ConcurrentMap<Long, ReservedVolumeToken> reservedVolumeTokenMap = new ConcurrentHashMap<Long,ReservedVolumeToken>();
    
    /**
     * Remembers which volume a token reserved space on and the rounded size, so the clean timer
     * can subtract exactly that size from the volume's m_reserved. lastUsedTime starts as the
     * construction time.
     */
    class ReservedVolumeToken {
    	private long token;
    	private String volumeId;
    	private long reservedSize;
    	private long lastUsedTime = 0;
    	
    	public ReservedVolumeToken(long token, String volumeId, long reservedSize) {
    		lastUsedTime = System.currentTimeMillis();
    		this.token = token;
    		this.volumeId = volumeId;
    		this.reservedSize = reservedSize;
    	}
    	
        public long getToken() {
			return token;
		}

		public void setToken(long token) {
			this.token = token;
		}

		public String getVolumeId() {
			return volumeId;
		}

		public void setVolumeId(String volumeId) {
			this.volumeId = volumeId;
		}

		public long getReservedSize() {
			return reservedSize;
		}

		public void setReservedSize(long reservedSize) {
			this.reservedSize = reservedSize;
		}

		public long getLastUsedTime() {
			return lastUsedTime;
		}

		public void setLastUsedTime(long lastUsedTime) {
			this.lastUsedTime = lastUsedTime;
		}
    	
    }
    
    /**
     * Only builds the clean timer; no table data is read until the first cacheSet call that has a
     * connection.
     */
    public asysVolume() {
    	// Seach for "incorrect" old reserved volume token and reset the reserved volume size
    	clearTimer = new TimerAction(Timer.getInstance(), CLEAN_REPEAT_TIME) {
    		// Sums the sizes of all released tokens and logs the total at debug level 4, only when
    		// it is positive and a log is set. Example: a token of 8192 made at time T is dropped
    		// at the first run after T + 3,600,000 ms.
    		protected void work() {
    			long size = 0;
    			for (ReservedVolumeToken rtoken: reservedVolumeTokenMap.values()) {
    				// If unused and last used by a certain time
    				if (rtoken.getLastUsedTime() != 0 && (System.currentTimeMillis() - rtoken.getLastUsedTime()) > (CLEAN_RETENTION_TIME*1000L)) {
    			        // The entry is removed from the map only after its size is subtracted; when the
    			        // inspector is on, the inspector gives the size back instead.
    			        // Commit and cancel remove the same token, so a reservation is released by
    			        // only one path.
    			        VolumeClass v = (VolumeClass)m_volumes.get(rtoken.getVolumeId());
    			        // Locks the asysVolume instance, the same monitor the synchronized methods
    			        // use, so this subtraction cannot interleave with reserveSpace or
    			        // commitSpaceChange.
    			        synchronized (asysVolume.this)
    			        {
    			        	if (!asysAgentData.m_bUsingInspector) v.m_reserved -= rtoken.getReservedSize();
    			        }
    					reservedVolumeTokenMap.remove(rtoken.getToken());
    					size+=rtoken.getReservedSize();
    				}
    			}
    			if (size > 0 && m_log != null) m_log.debug(4, "Volume incorrect sizes has been modified (size = %1)", size+"","");
    		}
    	};
    }
    
    /**
     * The log may stay null; the clean timer writes to it only when set.
     */
    public void setLog(asysLogIF log)
    {
        m_log = log;
    }

    public void stop()
    {
    }
    
    /**
     * Must be called before any SQL is built, since every statement in this class reads these
     * three values.
     */
    public void setUnicode(boolean isUnicode, int dbType, String prefix)
    {
        m_isUnicode = isUnicode;
        m_dbType = dbType;
        m_prefix = prefix;
    }
    
    /**
     * Full reload. Both collections and the cached flag are cleared first, so on any failure the
     * cache stays empty and the next cacheSet tries again, with the reason in err. Each row
     * becomes a new VolumeClass, so m_reserved and m_usageAlgorithm on the old objects are not
     * carried over.
     */
    private boolean cache(Object con, StringBuffer err)
    {
        Connection dbcon = (Connection) con;
        
        m_volumesCached = false;
        m_volumeVector.clear();
        m_volumes.clear();
        
        // The tracer id is fetched only while it is still empty, so once a non-empty id has been
        // read, later changes in the map are not picked up.
        if (m_debuggerId == null || m_debuggerId.length() < 1) {
        	m_debuggerId = (String)asysAgent.m_debuggingMap.get("RESERVEVOLUME");
        }
       
        try
        {
            Statement s = dbcon.createStatement();
            ResultSet rs = s.executeQuery("select * from " + m_prefix + "asysVolume order by VolumeId");
            while (rs.next())
            {
                VolumeClass vc = new VolumeClass();
                vc.readDb(rs);
                m_volumeVector.addElement(vc);
                m_volumes.put(vc.m_VolumeId,vc);
            }
            rs.close();
            s.close();
            // The cache is marked valid only after every row was read without error.
            m_volumesCached = true;
            return true;
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
        catch (Exception e)
        {
            err.append("FATAL error :: " + e.getMessage());
            return false;
        }
    }

    /**
     * Re-reads a single row and swaps it into both collections. The cached flag is cleared during
     * the read and restored to its earlier value only on success, so an SQLException leaves the
     * whole cache stale and forces a full reload next time. The replaced volume moves to the end
     * of m_volumeVector with m_reserved back at 0. If no row matches, the cached entry is left
     * alone.
     */
    private synchronized boolean cache(Object con, String volid, StringBuffer err)
    {
        Connection dbcon = (Connection) con;
        boolean wasCached = m_volumesCached;

        m_volumesCached = false;
        
        PreparedStatement s = null;
        ResultSet rs = null;

        try
        {
            s = dbcon.prepareStatement("select * from " + m_prefix + "asysVolume where VolumeId = ?");
            // When asysAgentData.volumeidVarchar is false, the id is bound after
            // nativeUtils.fillBlank(volid,16); otherwise it is bound unchanged.
            if (! asysAgentData.volumeidVarchar) {
                s.setString(1,nativeUtils.fillBlank(volid,16));
            }
            else {
                s.setString(1,volid);
            }
            rs = s.executeQuery();
            while (rs.next())
            {
                // Remove from top-level cache
                m_volumes.remove(volid);
                // Remove from vector cache
                for (int i=0 ; i<m_volumeVector.size() ; i++)
                {
                    VolumeClass v = (VolumeClass) m_volumeVector.elementAt(i);
                    if (v.m_VolumeId.equals(volid))
                    {
                        m_volumeVector.removeElementAt(i);
                        break;
                    }
                }
                // Add new
                VolumeClass vc = new VolumeClass();
                vc.readDb(rs);
                m_volumeVector.addElement(vc);
                m_volumes.put(vc.m_VolumeId,vc);
            }
            rs.close();
            s.close();
            m_volumesCached = wasCached;
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: " + se.getMessage());
            return false;
        }
        finally
        {
            try {if (s != null) s.close();} catch (Exception e) {}
            try {if (rs != null) rs.close(); } catch (Exception e) {}
        }
        return true;
    }

    /**
     * Formats the id through asysSqlUtils according to m_isUnicode and m_dbType and runs the
     * delete. No commit is made here.
     */
    private boolean deleteDb(Connection con, String id, StringBuffer err)
    {
        asysSqlUtils su = new asysSqlUtils("delete from " + m_prefix + "asysVolume where VolumeId=%s");
        su.setParms(id);
        String sql1 = su.buildSql(m_isUnicode,m_dbType);

        boolean ret = executeSql(con,sql1,err);
        
        return ret;
    }

    /**
     * Batch-mode flush. It runs callInspectation, writes SpaceLeft and Status of each id in
     * m_updatedVolumes through nativeSql.updateVolume, then commits once. Ids whose volume is no
     * longer cached are dropped without a write. err always receives "Error" first, and each
     * failure appends "#" plus its message, so the return value, not err, signals success.
     */
    public boolean callInspectationWithUpdate(Object tcon, long currentTime, int limitTime, StringBuffer err) {
        if(tcon == null) {
        	err.append("DB Connection is null.");
        	return false;
        }

    	boolean res = true;
    	callInspectation(currentTime, limitTime);
    	err.append("Error");
        Connection con = (Connection) tcon;
        Enumeration item = m_updatedVolumes.keys();
        Vector done = new Vector();
        
        while (item.hasMoreElements()) {
            String volid = (String) item.nextElement();
            // Access memory copy of volume
            m_updatedVolumes.remove(volid);
            done.addElement(volid);
            VolumeClass vc = (VolumeClass)m_volumes.get(volid);
            if (vc != null) {
            	StringBuffer sb = new StringBuffer();
            	// A failed write makes the result false, but the loop goes on and that id stays
            	// out of m_updatedVolumes.
            	if (!nativeSql.updateVolume(con,volid,vc.m_SpaceLeft,
                        vc.m_Status,m_isUnicode,m_prefix,sb)) {
                    res = false;
                    err.append("#");
                    err.append(sb.toString());
            	}
            }
        }
    	try {
    		con.commit();
    	} catch (Exception e){
    		res = false;
    		err.append("#");
    		err.append(e.getMessage());
    		// If the commit fails, every id taken in this call is put back into m_updatedVolumes
    		// so the next call writes it again.
    		for (int i = 0; i < done.size(); i++) m_updatedVolumes.put(done.elementAt(i), "");
    	}
    	
    	return res;
    }
    
    /**
     * Releases inspector reservations whose timestamp plus limitTime seconds lies before
     * currentTime, both in milliseconds. For each expired timestamp, it subtracts the size encoded
     * in the key from the cached volume's m_reserved. Runs in three stages: apply releases counted
     * during an earlier run, scan every key, then drop keys whose lists emptied.
     */
    public void callInspectation(long currentTime, int limitTime) {
    	m_isInspectorRunning = true;
    	Enumeration reservedVolumes = null;
    	
        if(m_debuggerId != null && m_debuggerId.length() > 0) {
        	asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysVolume", "*** Volume Inspector Started ***");
        }

    	// 유보 로직임을 모니터링할 테이블에 대해 유보로직이 적용중일때 삭제된 volume의 목록 정비 
    	synchronized (m_reserveInspectation) {
    		synchronized(m_deletedVolumes) {
    			// For each counted key, removes that many oldest timestamps from its list, or the
    			// whole key when the list runs out or is absent, then forgets the count. Example:
    			// a count of 2 on a list of 3 leaves 1 timestamp.
    			Enumeration dEm = m_deletedVolumes.keys();
    			String key = null;
    			Integer cnt = null;
    			Vector timestampList = null;
    			while (dEm.hasMoreElements()) {
    				key = (String)dEm.nextElement();
    				cnt = (Integer)m_deletedVolumes.get(key);
    				timestampList = (Vector)m_reserveInspectation.get(key);
    				if (timestampList != null && timestampList.size() > 0) {
    					for (int i = 0; i<cnt.intValue(); i++) {
    						if (timestampList.size() <= 0) {
    							m_reserveInspectation.remove(key);
    							break;
    						}
    						timestampList.remove(0);
    					}
    				} else {
    					m_reserveInspectation.remove(key);
    				}
    				m_deletedVolumes.remove(key);
    			}
    			// The key enumeration is taken under both locks but walked after they are
    			// released.
    			reservedVolumes = m_reserveInspectation.keys();
    		}
    	}
    	Vector delVols = new Vector();
    	while (reservedVolumes != null && reservedVolumes.hasMoreElements()) {
    		String key = (String)reservedVolumes.nextElement();
    		int iterCnt = 0;
    		int cnt = 0;
    		Vector timestampList = (Vector)m_reserveInspectation.get(key);
    		if (timestampList != null) {
    			Enumeration timestamp = timestampList.elements();
    			while (timestamp.hasMoreElements()) {
    				Long writeTime = (Long)timestamp.nextElement();
    				// 예약한 파일이 처리 유보 임계 시간(limitTime) 을 초과하지 않았는지 판단
    				long wTime = writeTime.longValue() + (limitTime * 1000L);
    				if(m_debuggerId != null && m_debuggerId.length() > 0) {
    					asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysVolume", 
    					key+"[" + cnt++ + "] is remained " + (wTime - currentTime) + " milliseconds.");
    				}
    				// Example: writeTime 1,000,000 and limitTime 600 give wTime 1,600,000; at
    				// currentTime 1,700,000 the entry has expired and the head of the list is
    				// removed.
    				if (currentTime > wTime) {
    					// 유보설정시간 초과
    					// 대상 볼륨의 사용량을 예약 설정 전으로 복원
    					timestampList.remove(0);
    					iterCnt++;
    				}
    				
    			}
    			// Emptied keys are only collected here; they are removed later after a second
    			// check under the lock.
    			if(timestampList.size() < 1) {
    				delVols.addElement(key);
    			}
    			
    			if (iterCnt > 0) {
    				// 예약 볼륨의 사용량을 복원하는 코드
    				String[] keyVal = key.split("::");
    				// Same monitor as the synchronized reserve and commit methods, so m_reserved
    				// is not changed by two threads at once.
    				synchronized (this) {
    					VolumeClass vc =(VolumeClass)m_volumes.get(keyVal[0]);
    					if (vc != null) {
    						vc.m_reserved -= (Long.parseLong(keyVal[1])*iterCnt);
    						if(m_debuggerId != null && m_debuggerId.length() > 0) {
    							asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysVolume", 
    							key+ "(*" + iterCnt + ") was deleted forcefully.");
    						}
    					}    						
    				}
    			} 
    		}
    	}
    	
    	// A collected key is removed only if its list is still empty, since addReserveVolume may
    	// have appended a timestamp after the scan.
    	synchronized (m_reserveInspectation) {
    		Vector tmp = null;
    		Enumeration em = delVols.elements();
    		while (em.hasMoreElements()) {
    			String key = (String)em.nextElement();
    			tmp = (Vector)m_reserveInspectation.get(key);
    			if (tmp == null || tmp.size() < 1) {
    				m_reserveInspectation.remove(key);
    			}
    		}
    	}

    	if(m_debuggerId != null && m_debuggerId.length() > 0) {
    		asysAgent.m_debugTracer.logMessage(m_debuggerId, "asysVolume", 
    		"*** Volume Inspector Stopped ***");
    	}

    	m_isInspectorRunning = false;
    }

    /**
     * Appends asysAgentData.getCurrentTimeMillis to the key's list, creating the list on first
     * use. Does nothing unless inspector mode is on. reserveSpace calls it with volid + "::" +
     * rounded size.
     */
    private void addReserveVolume(String key) {
    	if (!asysAgentData.m_bUsingInspector) return;
    	
    	Long item = new Long(asysAgentData.getCurrentTimeMillis());
    	Vector rtlist = new Vector();
    	synchronized (m_reserveInspectation) {
    		if (m_reserveInspectation.containsKey(key)) {
    			rtlist = (Vector)m_reserveInspectation.get(key);
    		} else {
    			m_reserveInspectation.put(key, rtlist);
    		}
    		rtlist.addElement(item);
    	}
    }
    
    /**
     * Counterpart of addReserveVolume, called on commit and cancel with the same key format, so
     * size and blocksize must round to the value used at reservation. It removes the key's oldest
     * timestamp. While callInspectation runs, it instead counts the release, and the next run
     * applies the count at its start.
     */
    private void delReserveVolume(String key) {
    	if (!asysAgentData.m_bUsingInspector) return;
    	
    	// 삭제 대상 볼륨에 대해 유보로직을 적용중이고 inspector가 동작중이지 않으면만 삭제한다.
    	// inspector가 동작중인 경우는 삭제된 볼륨에 대한 목록을 취합한다.
    	// 내부 볼륨 정비가 필요하다.
    	synchronized (m_deletedVolumes) {
    		if (m_isInspectorRunning) {
    			Integer cnt = (Integer)m_deletedVolumes.get(key);
    			if (cnt != null) {
    				int tmp = cnt.intValue();
    				m_deletedVolumes.put(key, new Integer(++tmp));
    			} else {
    				m_deletedVolumes.put(key, new Integer(1));
    			}
    		} else {
    			Vector timestampList = (Vector)m_reserveInspectation.get(key);
    			if (timestampList != null && timestampList.size() > 0){
    				timestampList.remove(0);
    			}
    		}
    	}

    }

    

    /**
     * One cached asysVolume row plus in-memory state: m_reserved, the space promised to writes not
     * yet committed, and m_usageAlgorithm, the algorithm of the last reserveSpace that looked at
     * it. Space free for a new reservation is m_SpaceLeft - m_reserved.
     */
    public class VolumeClass
    {
        public String m_VolumeId = "";
        public String m_Descr = "";
        public long m_MaxSpace = 0;
        public long m_SpaceLeft = 0;
        public String m_parmPhysical = "";
        public long m_usablePhysicalSpace = 0;
        public int m_RecoverSpace = 0;
        public int m_Status = 0;
        public String m_AdminSClass = "";
        /**
         * Raised by reserveSpace and lowered by commitSpaceChange, cancelSpaceChange,
         * callInspectation and the clean timer. It is never written to the database.
         */
        public long m_reserved = 0;
        public boolean m_lastUsed = false;
        public int m_usageAlgorithm = 0;

        /**
         * Inserts the row using asysSqlUtils placeholders, %s for text and %d for numbers. The
         * values are copied into this object only when the insert succeeds. No commit is made
         * here.
         */
        public boolean addDb(Connection con, String id, String descr, long max, long left,
                             int recover, int status, String adminSClass, String parmPhysical, 
                             long usableSpace, StringBuffer err)
        {
            asysSqlUtils su = new asysSqlUtils("insert into " + m_prefix + "asysVolume (VolumeId,Descr,MaxSpace,SpaceLeft,RecoverSpace,Status,AdminSClass,Parameter,UsableSpace) values (%s,%s,%d,%d,%d,%d,%s,%s,%d)");
            su.setParms(id,descr,
                        Long.toString(max),
                        Long.toString(left),
                        Integer.toString(recover),
                        Integer.toString(status), adminSClass, parmPhysical,
                        Long.toString(usableSpace));
            String sql = su.buildSql(m_isUnicode,m_dbType);
            boolean ret = executeSql(con,sql,err);
            if (ret)
            {
                m_VolumeId = id;
                m_Descr = descr;
                m_MaxSpace = max;
                m_SpaceLeft = left;
                m_parmPhysical = parmPhysical;
                m_usablePhysicalSpace = usableSpace;
                m_RecoverSpace = recover;
                m_Status = status;
                m_AdminSClass = adminSClass;
            }
            return ret;
        }

        /**
         * Updates every column but the id through asysSqlUtils.executePreparedSql. The values are
         * copied into this object only when at least one row changed. Zero rows appends "updated
         * row is 0." to err and returns false.
         */
        public boolean updateDb(Connection con, String id, String descr, long max, long left,
                                int recover, int status, String adminSClass, String parmPhysical, 
                                long usableSpace, StringBuffer err)
        {
            int count = asysSqlUtils.executePreparedSql
                        (con,
                         "update " + m_prefix + "asysVolume set Descr=%s, MaxSpace=%d, SpaceLeft=%d, RecoverSpace=%d, Status=%d, AdminSClass=%s, Parameter=%s, UsableSpace=%d where VolumeId=%s",
                         new String[] {descr,
                         Long.toString(max),
                         Long.toString(left),
                         Integer.toString(recover),
                         Integer.toString(status),adminSClass,parmPhysical,Long.toString(usableSpace),id},
                         new int[] {0,0,0,0,0,0,0,0,16},
                         m_isUnicode,
                         m_dbType,
                         err);

            if (count > 0)
            {
                m_VolumeId = id;
                m_Descr = descr;
                m_MaxSpace = max;
                m_SpaceLeft = left;
                m_parmPhysical = parmPhysical;
                m_usablePhysicalSpace = usableSpace;
                m_RecoverSpace = recover;
                m_Status = status;
                m_AdminSClass = adminSClass;
                return true;
            }
            else
            {
                err.append("updated row is 0.");
                return false;
            }
        }

        /**
         * String columns are trimmed and a null Parameter becomes an empty string. m_reserved and
         * m_usageAlgorithm are left as they are.
         */
        public void readDb(ResultSet rs) throws SQLException
        {
            m_VolumeId = rs.getString("VolumeId").trim();
            m_Descr = rs.getString("Descr").trim();
            m_MaxSpace = rs.getLong("MaxSpace");
            m_SpaceLeft = rs.getLong("SpaceLeft");
            String parm = rs.getString("Parameter");
            if (parm == null) parm = "";
            m_parmPhysical = parm.trim();
            m_usablePhysicalSpace = rs.getLong("UsableSpace");
            m_RecoverSpace = rs.getInt("RecoverSpace");
            m_Status = rs.getInt("Status");
            m_AdminSClass = rs.getString("AdminSClass").trim();
        }

        /**
         * Fills one result row with an empty value and m_AdminSClass, followed by the fields in
         * the column order the getAdmin methods declare.
         */
        public void updateResAdminRow(asysParmVector row)
        {
            row.setValues("",m_AdminSClass,m_VolumeId,m_Descr,
                          Long.toString(m_MaxSpace),
                          Long.toString(m_SpaceLeft),
                          Integer.toString(m_RecoverSpace),
                          Integer.toString(m_Status),m_AdminSClass,
                          m_parmPhysical,
                          Long.toString(m_usablePhysicalSpace));
        }
    }
    
    /**
     * Returns m_AdminSClass of the cached volume. It returns "" when the id is not cached, with a
     * message in err, or when the cache cannot be loaded.
     */
    public synchronized String getAdminSClass(Object con, String id, StringBuffer err)
    {
        String sret = "";
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            VolumeClass v = (VolumeClass) m_volumes.get(id);
            if (v == null)
            {
                err.append("Volume " + id + " not found");
            }
            else
            {
                sret = v.m_AdminSClass;
            }
        }
        return sret;
    }

    /**
     * After declaring the nine columns, adds one row per cached volume in m_volumeVector order.
     * Returns the cacheSet code.
     */
    public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err)
    {
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            res.getColumnList().setValues("VOLUMEID","DESCR","MAXSPACE","SPACELEFT","RECOVER","STATUS","ADMINSCLASS","PHYSICALPARM","USABLESPACE");
            res.getColumnClass().setValues("","","","","","","","","");
            for (int i=0 ; i<m_volumeVector.size() ; i++)
            {
                VolumeClass vc = (VolumeClass) m_volumeVector.elementAt(i);
                asysParmVector row = new asysParmVector();
                vc.updateResAdminRow(row);
                res.add(row);
            }
        }
        return ret;
    }
    
    /**
     * Paged form that starts at index startPos and adds at most rowNum rows. Example: with 12
     * volumes, startPos 10 and rowNum 5 give the rows at indexes 10 and 11.
     */
    public synchronized int getAdminResults(Object con, asysParmResult res, StringBuffer err, int startPos, int rowNum )
    {
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            res.getColumnList().setValues("VOLUMEID","DESCR","MAXSPACE","SPACELEFT","RECOVER","STATUS","ADMINSCLASS","PHYSICALPARM","USABLESPACE");
            res.getColumnClass().setValues("","","","","","","","","");
            int i = startPos;
            for (int cnt=0; i<m_volumeVector.size() && cnt<rowNum; cnt++, i++)
            {
                VolumeClass vc = (VolumeClass) m_volumeVector.elementAt(i);
                asysParmVector row = new asysParmVector();
                vc.updateResAdminRow(row);
                res.add(row);
            }
        }
        return ret;
    }

    /**
     * Returns a single ROWCNT row holding the number of cached volumes, for use with the paged
     * form.
     */
    public synchronized int getAdminResultsCnt(Object con, asysParmResult res, StringBuffer err)
    {
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            res.getColumnList().setValues("ROWCNT");
            res.getColumnClass().setValues("");
            asysParmVector row = new asysParmVector();
            row.setValues("","NONE",Integer.toString(m_volumeVector.size()));
            res.add(row);
        }
        return ret;
    }
    
    /**
     * Lists the cached volumes named by the ArchiveVolumeClass entries in volumes, in that order,
     * adding each entry's m_FillOrder for the FILLORDER column. Entries whose volume is not cached
     * are skipped.
     */
    public synchronized int getAdminArchiveResults(Object con, Vector volumes, asysParmResult res,
                                                   StringBuffer err)
    {
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            res.getColumnList().setValues("VOLUMEID","DESCR","MAXSPACE","SPACELEFT","RECOVER","STATUS",
                                          "ADMINSCLASS","PHYSICALPARM","USABLESPACE","FILLORDER");
            res.getColumnClass().setValues("","","","","","","","","","");
            for (int i=0 ; i<volumes.size() ; i++)
            {
                asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass) volumes.elementAt(i);
                VolumeClass vc = (VolumeClass) m_volumes.get(avc.m_VolumeId);
                if (vc != null)         // How did this happen??
                {
                    asysParmVector row = new asysParmVector();
                    vc.updateResAdminRow(row);
                    row.setValues(Integer.toString(avc.m_FillOrder));
                    res.add(row);
                }
            }
        }
        return ret;
    }
    
    /**
     * startPos and rowNum count positions in volumes, not rows returned, so skipped entries make a
     * page shorter than rowNum.
     */
    public synchronized int getAdminArchiveResults(Object con, Vector volumes, asysParmResult res,
            StringBuffer err, int startPos, int rowNum) {
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            res.getColumnList().setValues("VOLUMEID","DESCR","MAXSPACE","SPACELEFT","RECOVER","STATUS",
                                          "ADMINSCLASS","PHYSICALPARM","USABLESPACE","FILLORDER");
            res.getColumnClass().setValues("","","","","","","","","","");
            int i = startPos;
            for (int cnt = 0; i<volumes.size() && cnt < rowNum; cnt++, i++)
            {
                asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass) volumes.elementAt(i);
                VolumeClass vc = (VolumeClass) m_volumes.get(avc.m_VolumeId);
                if (vc != null)         // How did this happen??
                {
                    asysParmVector row = new asysParmVector();
                    vc.updateResAdminRow(row);
                    row.setValues(Integer.toString(avc.m_FillOrder));
                    res.add(row);
                }

            }
        }
        return ret;
    }
    
    /**
     * Counts only entries whose volume is cached, matching the number of rows the listing forms
     * produce.
     */
    public synchronized int getAdminArchiveResultsCnt(Object con, Vector volumes, asysParmResult res, StringBuffer err)
    {
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            res.getColumnList().setValues("ROWCNT");
            res.getColumnClass().setValues("");
            int cnt = 0;
            for (int i=0 ; i<volumes.size() ; i++)
            {
                asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass) volumes.elementAt(i);
                VolumeClass vc = (VolumeClass) m_volumes.get(avc.m_VolumeId);
                if (vc != null)         // How did this happen??
                {
                    cnt++;
                }
            }
            asysParmVector row = new asysParmVector();
            row.setValues("","NONE",Integer.toString(cnt));
            res.add(row);
        }
        return ret;
    }
    
    /**
     * Lists cached volumes whose id is not a key of avols.
     */
    public synchronized int getUnassignedAdminResults(Object con, Hashtable avols, asysParmResult res, StringBuffer err)
    {
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            res.getColumnList().setValues("VOLUMEID","DESCR","MAXSPACE","SPACELEFT","RECOVER","STATUS","ADMINSCLASS","PHYSICALPARM","USABLESPACE");
            res.getColumnClass().setValues("","","","","","","","","");
            for (int i=0 ; i<m_volumeVector.size() ; i++)
            {
                VolumeClass vc = (VolumeClass) m_volumeVector.elementAt(i);
                if (!avols.containsKey(vc.m_VolumeId))
                {
                    asysParmVector row = new asysParmVector();
                    vc.updateResAdminRow(row);
                    res.add(row);
                }
            }
        }
        return ret;
    }

    /**
     * Inserts the row, then adds the volume to the map. It goes into m_volumeVector before the
     * first id that compares greater ignoring case, or at the end. Example: with A01 and B02
     * cached, a05 goes in at index 1. No commit is made here.
     */
    public synchronized int create(Object con, String id, String descr, long max, long left,
                                   int recover, int status, String adminSClass, String parmPhysical, 
                                   long usableSpace, StringBuffer err)
    {
        if (con == null)
        {
            return NEEDCON;
        }
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            VolumeClass v = new VolumeClass();
            if (! v.addDb((Connection) con,id,descr,max,left,recover,status,adminSClass,parmPhysical,
                          usableSpace,err))
            {
                return DBERROR;
            }
            m_volumes.put(v.m_VolumeId,v);
            boolean inserted = false;
            for (int i=0 ; i<m_volumeVector.size() ; i++)
            {
                VolumeClass tst = (VolumeClass) m_volumeVector.elementAt(i);
                int compare = tst.m_VolumeId.compareToIgnoreCase(v.m_VolumeId);
                if (compare > 0)
                {
                    m_volumeVector.insertElementAt(v,i);
                    inserted = true;
                    break;
                }
            }
            if (! inserted)
            {
                m_volumeVector.addElement(v);
            }
            return ret;
        }
        return ret;
    }

    /**
     * Rewrites every column of a cached volume. An id not in the cache appends a message to err
     * but leaves the result OK. No commit is made here.
     */
    public synchronized int update(Object con, String id, String descr, long max, long left,
                                   int recover, int status, String adminSClass, String parmPhysical, 
                                   long usableSpace, StringBuffer err)
    {
        if (con == null)
        {
            return NEEDCON;
        }
        int ret = cacheSet((Connection) con, err);
        if (ret == OK)
        {
            VolumeClass v = (VolumeClass) m_volumes.get(id);
            if (v == null)
            {
                err.append("Volume " + id + " not found");
            }
            else
            {
                if (! v.updateDb((Connection) con,id,descr,max,left,recover,status,adminSClass,
                                 parmPhysical,usableSpace,err))
                {
                    ret = DBERROR;
                }
            }
        }
        return ret;
    }
    
    /**
     * Runs the delete and then drops the id from both collections, without loading or consulting
     * the cache first. An id that is not cached still yields OK once the statement runs. No commit
     * is made here.
     */
    public synchronized int delete(Object con, String id, StringBuffer err)
    {
        int ret = OK;
        if (con == null)
        {
            return NEEDCON;
        }
        if (deleteDb((Connection) con,id,err))
        {
            m_volumes.remove(id);
            for (int i=0 ; i<m_volumeVector.size() ; i++)
            {
                VolumeClass v = (VolumeClass) m_volumeVector.elementAt(i);
                if (v.m_VolumeId.equals(id))
                {
                    m_volumeVector.removeElementAt(i);
                    return ret;
                }
            }
            return ret;
        }
        ret = DBERROR;
        return ret;
    }
    
    /**
     * Sets MaxSpace and SpaceLeft of a cached volume, derives a new status, and writes the row
     * with the other columns unchanged. It then commits on success or rolls back on failure.
     */
    public synchronized int update(Object con, String id, long max, long left, int autowritable, StringBuffer err)
    {
        if (con == null)
        {
            return NEEDCON;
        }
        int ret = cacheSet((Connection) con, err);
        if (ret == OK)
        {
            VolumeClass v = (VolumeClass) m_volumes.get(id);
            if (v == null)
            {
                err.append("Volume " + id + " not found");
            }
            else
            {
                int status = v.m_Status;
                // A max of 0 means keep the cached MaxSpace.
                if (max == 0)
                {
                    max = v.m_MaxSpace;
                }
                // With asysAgentData.m_usablespaceCheck set, the usable physical space is capped
                // at max before the status test.
                if (max < v.m_usablePhysicalSpace && asysAgentData.m_usablespaceCheck) {
                	v.m_usablePhysicalSpace = max;
                }
                // The status rules apply in order. Used space at or above usable space means
                // read-only; otherwise free space under 0.5% of max means read-only; otherwise
                // autowritable 1 means writeable; otherwise the status is kept. Example: max
                // 1,000,000, left 4,000, usable 1,000,000 give used 996,000 below usable, but
                // 4,000 < 5,000, so read-only.
                if ((max - left) >= v.m_usablePhysicalSpace)
                {
                    status = VOLSTAT_READONLY;
                }
                else if (left < (long) (max * 0.005))
                {
                    status = VOLSTAT_READONLY;
                }
                else if (autowritable == 1)
                {
                    status = VOLSTAT_WRITEABLE;
                }

                Connection connection = (Connection) con;
                // Descr, RecoverSpace, AdminSClass and the physical parameter are passed back
                // unchanged from the cache. updateDb copies the new max, left and status into v
                // only if a row changed.
                if (! v.updateDb((Connection) con,id,v.m_Descr,max,left,v.m_RecoverSpace,
                                 status,v.m_AdminSClass,v.m_parmPhysical,v.m_usablePhysicalSpace,err))
                {
                    ret = DBERROR;
                }

                try
                {
                    if (ret == OK)
                    {
                        connection.commit();
                    }
                    else
                    {
                        connection.rollback();
                    }
                }
                 catch (Exception e)
                {
                    err.append(e.getMessage());
                    // Returns NEEDCON when the commit or rollback fails.
                    ret = NEEDCON;
                }
            }
        }
        return ret;
    }

    // Round up space
    public long getSystemSize(long len, int blocksize)
    {
        // Rounds len up to a multiple of blocksize: 0 stays 0, any len below blocksize becomes
        // blocksize, and a blocksize of 0 or 1 leaves len as is. Example: len 5000 with blocksize
        // 4096 gives rest 904, padding 3192, result 8192; len 100 gives 4096.
        if (len == 0)
        {
            return 0;
        }
        if (len == 0)
        {
            return 0;
        }
        if (len < blocksize)
        {
            return blocksize;
        }
        if (blocksize <= 1)
        {
            return len;
        }
        long rest = len % blocksize;
        if (rest > 0)
        {
            rest = blocksize - rest;
        }
        return len+rest;
    }
    
    /**
     * Token -1 means no ReservedVolumeToken is kept.
     */
    public synchronized String reserveSpace(Object con, Vector vols, int usageAlgorithm, 
                                            long size, int blocksize, boolean farm,
                                            StringBuffer err)
    {
    	return reserveSpace(con, vols, usageAlgorithm, size, blocksize, farm, err, -1);
    }
    
    /**
     * Picks a writeable volume from vols and, for the non-physical algorithms, reserves the
     * block-rounded size on it by raising m_reserved. Returns the volume id, or "" with a message
     * in err when none fits or the algorithm is unknown. The reservation must be released with
     * commitSpaceChange or cancelSpaceChange using the same size, blocksize and token.
     */
    public synchronized String reserveSpace(Object con, Vector vols, int usageAlgorithm, long size, int blocksize, boolean farm, StringBuffer err, long volumeToken)
    {
        String ret = "";
        int cache = OK;
        
        // Farm callers with a non-physical algorithm reload the whole table first. This rebuilds
        // every VolumeClass, so m_reserved restarts from zero.
        if (farm && usageAlgorithm != USAGE_PHYSICAL_ROUNDROBIN && usageAlgorithm != USAGE_PHYSICAL_FILLCOMPLETELY)
        {
            synchronized (this)
            {
                cache = cacheSetFarm((Connection) con,err);
            }
        }
        else
        {
            cache = cacheSet((Connection) con,err);
        }
        if (cache == OK)
        {
            // Round robin starts one past the entry marked m_usedLast and clears that mark.
            // Example: with 3 entries marked at index 1, the order tried is 2, 0, 1. With no mark
            // or an empty list it starts at 0.
            if (usageAlgorithm == USAGE_ROUNDROBIN || usageAlgorithm == USAGE_PHYSICAL_ROUNDROBIN)
            {
                int lastIdx = -1;
                for (int i=0 ; i<vols.size() ; i++)
                {
                    asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass) vols.elementAt(i);
                    if (avc.m_usedLast)
                    {
                        lastIdx = i;
                        avc.m_usedLast = false;
                        break;
                    }
                }
                if (lastIdx == -1)
                {
                    lastIdx = 0;
                }
                else
                {
                    lastIdx = (lastIdx + 1) % vols.size();
                }
                for (int i=0 ; i<vols.size() ; i++)
                {
                    int idx = (i + lastIdx) % vols.size();
                    asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass) vols.elementAt(idx);
                    String volid = avc.m_VolumeId;
                    VolumeClass vc = (VolumeClass) m_volumes.get(volid);
                    if (vc != null)
                    {
                        vc.m_usageAlgorithm = usageAlgorithm;
                    }
                    if (vc != null && vc.m_Status == VOLSTAT_WRITEABLE)
                    {
                        // Physical round robin only needs a non-empty physical parameter, and it
                        // takes the first such volume without reserving anything.
                        if (usageAlgorithm != USAGE_PHYSICAL_ROUNDROBIN ||
                            (vc.m_parmPhysical != null && vc.m_parmPhysical.length() >= 1))
                        {
                            if (usageAlgorithm == USAGE_PHYSICAL_ROUNDROBIN)
                            {
                                ret = volid;
                                avc.m_usedLast = true;
                                break;
                            }
                            long sysSize = getSystemSize(size,blocksize);
                            // Free space must exceed the rounded size strictly. Example: SpaceLeft
                            // 100,000, reserved 90,000, a 5,000 write with blocksize 4096 gives
                            // sysSize 8192; 10,000 > 8192, so m_reserved becomes 98,192.
                            if ((vc.m_SpaceLeft - vc.m_reserved) > sysSize)
                            {
                                vc.m_reserved += sysSize;
                                ret = volid;
                                avc.m_usedLast = true;
                                // A token record is kept only for non-negative tokens. The
                                // inspector key carries the rounded size so callInspectation can
                                // subtract it later.
                                if (volumeToken >= 0)
                                	reservedVolumeTokenMap.putIfAbsent(volumeToken, new ReservedVolumeToken(volumeToken, volid, sysSize));
                                if (asysAgentData.m_bUsingInspector) addReserveVolume(volid+"::"+Long.toString(sysSize));
                                break;
                            }
                        }
                    }
                }
                // When nothing fits, the cleared m_usedLast mark is not set again, so the next
                // call starts from index 0.
                if (ret.equals(""))
                {
                    err.append("No more volume space available in archive");
                }
                return ret;
            }
            else if (usageAlgorithm == USAGE_FILLCOMPLETELY || usageAlgorithm == USAGE_PHYSICAL_FILLCOMPLETELY)
            {
                // Fill completely always scans vols from the start and takes the first volume that
                // qualifies, so earlier volumes fill before later ones. m_usedLast is not touched.
                for (int i=0 ; i<vols.size() ; i++)
                {
                    asysArchive.ArchiveVolumeClass avc = (asysArchive.ArchiveVolumeClass) vols.elementAt(i);
                    String volid = avc.m_VolumeId;
                    VolumeClass vc = (VolumeClass) m_volumes.get(volid);
                    if (vc != null)
                    {
                        vc.m_usageAlgorithm = usageAlgorithm;
                    }
                    if (vc != null && vc.m_Status == VOLSTAT_WRITEABLE)
                    {
                        if (usageAlgorithm != USAGE_PHYSICAL_FILLCOMPLETELY || 
                            (vc.m_parmPhysical != null && vc.m_parmPhysical.length() >= 1))
                        {
                            if (usageAlgorithm == USAGE_PHYSICAL_FILLCOMPLETELY)
                            {
                                ret = volid;
                                break;
                            }
                            long sysSize = getSystemSize(size,blocksize);
                            if ((vc.m_SpaceLeft - vc.m_reserved) > sysSize)
                            {
                                vc.m_reserved += sysSize;
                                ret = volid;
                                if (volumeToken >= 0)
                                	reservedVolumeTokenMap.putIfAbsent(volumeToken, new ReservedVolumeToken(volumeToken, volid, sysSize));
                                if (asysAgentData.m_bUsingInspector) addReserveVolume(volid+"::"+Long.toString(sysSize));
                                break;
                            }
                        }
                    }
                }
                if (ret.equals(""))
                {
                    err.append("No more volume space available in archive");
                }
                return ret;
            }
            else
            {
                err.append("Unknown archive volume usage algorithm " + Integer.toString(usageAlgorithm));
            }
        }
        return ret;
    }
    
    /**
     * Adds size, or subtracts it when negative, to SpaceLeft after rounding its magnitude to
     * blocksize. Marks the volume read-only below 100*1024 and clamps SpaceLeft at 0, then writes
     * and commits unless in batch mode. m_reserved is unchanged, and farm callers re-read only
     * this row first.
     */
    public synchronized int updateSpace(Object con, String volid, long size, int blocksize,
                                        boolean farm, boolean isUnicode, StringBuffer err)
    {
        int ret = OK;
        VolumeClass vc = null;
        
        if (con == null)
        {
            return NEEDCON;
        }
        if (!farm)
        {
            ret = cacheSet((Connection) con,err);
        }
        else
        {
            ret = cacheSetFarm((Connection) con,volid,err);
        }
        if (ret == OK)
        {
            vc = (VolumeClass) m_volumes.get(volid);
            if (vc != null)
            {
                // Rounding is applied to the absolute value. Example: size -5000 with blocksize
                // 4096 lowers SpaceLeft by 8192, and size 5000 raises it by 8192.
                vc.m_SpaceLeft = vc.m_SpaceLeft + (size < 0 ? -getSystemSize(-size,blocksize) : getSystemSize(size,blocksize));
                if (vc.m_SpaceLeft < 100*1024)     // 100 k
                {
                    vc.m_Status = VOLSTAT_READONLY;
                }
                if (vc.m_SpaceLeft < 0)
                {
                    vc.m_SpaceLeft = 0;
                }
            }
            else
            {
                err.append("Volume " + volid + " no longer found on commit update");
                ret = DBERROR;
            }
        }

        if (ret == OK && !asysAgentData.m_batchUpdate)
        {
            int count = -1;
            // A status of 0 writes only SpaceLeft; any other status writes Status as well.
            if (vc.m_Status == 0)
            {
                count = asysSqlUtils.executePreparedSql
                            (con,
                             "update " + m_prefix + "asysVolume set SpaceLeft=%d where VolumeId=%s",
                             new String[] {Long.toString(vc.m_SpaceLeft),volid},
                             new int[] {0,16},
                             isUnicode,m_dbType,err);
            }
            else
            {
                count = asysSqlUtils.executePreparedSql
                            (con,
                             "update " + m_prefix + "asysVolume set SpaceLeft=%d,Status=%d where VolumeId=%s",
                             new String[] {Long.toString(vc.m_SpaceLeft),Integer.toString(vc.m_Status),volid},
                             new int[] {0,0,16},
                             isUnicode,m_dbType,err);
            }
            if (count < 1)
            {
                err.append("Volume " + volid + " was not updated");
                ret = DBERROR;
            }
        }

        // In batch mode nothing is written or committed here; the id is queued in m_updatedVolumes
        // even when ret is not OK.
        if (! asysAgentData.m_batchUpdate) {
        	try {
        		Connection connection = (Connection) con;
        		if (ret == OK)
        		{
        			connection.commit();
        		}
        		else
        		{
        			connection.rollback();
        		}
        	} catch (Exception ex) {
        		err.append(ex.getMessage());
        		ret = DBERROR;
        	}
        } else {
        	m_updatedVolumes.put(volid, "");
        }
        return ret;
    }

    
    /**
     * Token -1 means no ReservedVolumeToken is removed.
     */
    public int commitSpaceChange(Object con, String volid, int usageAlgorithm, long size,
            long sizeafter, int blocksize, boolean farm, boolean isUnicode, StringBuffer err)
    {
    	return commitSpaceChange(con, volid, usageAlgorithm, size, sizeafter, blocksize, farm, isUnicode,  err, -1);
    }
    
    /**
     * Finalizes a reservation by lowering SpaceLeft by the space used and m_reserved by the space
     * reserved. It clears the token and inspector entry, then writes and commits unless in batch
     * mode. Physical algorithms reserved nothing and return OK at once. The cache load and the
     * update each hold the instance lock separately, not across both.
     */
    public int commitSpaceChange(Object con, String volid, int usageAlgorithm, long size, long sizeafter, int blocksize, boolean farm, boolean isUnicode, StringBuffer err, long volumeToken)
    {
        if (usageAlgorithm == USAGE_PHYSICAL_ROUNDROBIN ||
            usageAlgorithm == USAGE_PHYSICAL_FILLCOMPLETELY)
        {
            return OK;
        }
        int ret = OK;
        VolumeClass vc = null;

        if (con == null)
        {
            return NEEDCON;
        }
        if (!farm)
        {
            synchronized (this)
            {
                ret = cacheSet((Connection) con,err);
            }
        }
        else
        {
            // The single-row reload gives this volume a new VolumeClass whose m_reserved starts at
            // 0.
            ret = cacheSetFarm((Connection) con,volid,err);
        }
        synchronized (this)
        {
            if (ret == OK)
            {
                vc = (VolumeClass) m_volumes.get(volid);
                if (vc != null)
                {
                    synchronized (vc)
                    {
                        long sysSize = getSystemSize(size,blocksize);
                        // A sizeafter of -1 or less, or one equal to size, means the reserved
                        // amount was used. Otherwise SpaceLeft drops by the rounded sizeafter
                        // while m_reserved still drops by the rounded size. Example: size 10,000,
                        // sizeafter 3,000, blocksize 4096 give 12,288 and 4,096.
                        if ((sizeafter <= -1) || (size == sizeafter))
                        {
                            vc.m_SpaceLeft = vc.m_SpaceLeft - sysSize;
                            vc.m_reserved   = vc.m_reserved   - sysSize;

                            if (vc.m_SpaceLeft < 100*1024)     // 100 k
                            {
                                vc.m_Status = VOLSTAT_READONLY;
                            }
                            if (vc.m_SpaceLeft < 0)
                            {
                                vc.m_SpaceLeft = 0;
                            }
                        }
                        else
                        {
                        	// Unlike the branch above, this one does not clamp SpaceLeft at 0.
                        	long sysSizeAfter = getSystemSize(sizeafter,blocksize);

                            vc.m_SpaceLeft = vc.m_SpaceLeft - sysSizeAfter;
                            vc.m_reserved = vc.m_reserved - sysSize;
                            if (vc.m_SpaceLeft < 100*1024)     // 100 k
                            {
                                vc.m_Status = VOLSTAT_READONLY;
                            }
                        }
                        if (volumeToken >= 0)
                        	reservedVolumeTokenMap.remove(volumeToken);
                        // The key is rebuilt from the rounded size, so it matches the key
                        // reserveSpace stored.
                        if (asysAgentData.m_bUsingInspector) delReserveVolume(volid+"::"+Long.toString(sysSize));
                    }
                }
                else
                {
                    err.append("Volume " + volid + " no longer found on commit update");
                    ret = DBERROR;
                }
            }

            // A status of 0 writes only SpaceLeft. In batch mode the id is queued instead and
            // nothing is committed.
            if (ret == OK && !asysAgentData.m_batchUpdate)
            {
                int count = -1;
                if (vc.m_Status == 0)
                {
                    count = asysSqlUtils.executePreparedSql
                                (con,
                                 "update " + m_prefix + "asysVolume set SpaceLeft=%d where VolumeId=%s",
                                 new String[] {Long.toString(vc.m_SpaceLeft),volid},
                                 new int[] {0,16},
                                 isUnicode,m_dbType,err);
                }
                else
                {
                    count = asysSqlUtils.executePreparedSql
                                (con,
                                 "update " + m_prefix + "asysVolume set SpaceLeft=%d,Status=%d where VolumeId=%s",
                                 new String[] {Long.toString(vc.m_SpaceLeft),Integer.toString(vc.m_Status),volid},
                                 new int[] {0,0,16},
                                 isUnicode,m_dbType,err);
                }
                if (count < 1)
                {
                    err.append("Volume " + volid + " was not updated");
                    ret = DBERROR;
                }
            }

            if (! asysAgentData.m_batchUpdate) {
            	try
            	{
            		Connection connection = (Connection) con;
            		if (ret == OK)
            		{
            			connection.commit();
            		}
            		else
            		{
            			connection.rollback();
            		}
            	}
            	catch (Exception ex)
            	{
            		err.append(ex.getMessage());
            		ret = DBERROR;
            	}
            } else {
            	m_updatedVolumes.put(volid, "");
            }
            return ret;
        }
    }

    public synchronized void cancelSpaceChange(String volid, long size, int blocksize)
    {
    	cancelSpaceChange(volid, size, blocksize, -1);
    }
    
    /**
     * Gives back a reservation without touching SpaceLeft or the database. It decides by the
     * algorithm stored on the volume by the last reserveSpace, not by the caller, and does nothing
     * for an id that is not cached.
     */
    public synchronized void cancelSpaceChange(String volid, long size, int blocksize, long volumeToken)
    {
        VolumeClass vc = (VolumeClass) m_volumes.get(volid);
        if (vc != null)
        {
            if (vc.m_usageAlgorithm == USAGE_PHYSICAL_FILLCOMPLETELY ||
                vc.m_usageAlgorithm == USAGE_PHYSICAL_ROUNDROBIN)
            {
                return;
            }

            long sysSize = getSystemSize(size,blocksize);
            vc.m_reserved = vc.m_reserved - sysSize;
            if (volumeToken >= 0)
            	reservedVolumeTokenMap.remove(volumeToken);
            if (asysAgentData.m_bUsingInspector) delReserveVolume(volid+"::"+Long.toString(sysSize));
        }
    }
    
    /**
     * Adds freed space back only when the volume's RecoverSpace is 1, making it writeable above
     * 100*1024 when autowritable is 1. The row is written only when space was added. Outside batch
     * mode the connection is committed either way, with no rollback branch.
     */
    public int recoverSpace(Object con, String volid, int usageAlgorithm, long size, int blocksize,
                            int autowritable, boolean farm, boolean isUnicode, StringBuffer err)
    {
        if (usageAlgorithm == USAGE_PHYSICAL_ROUNDROBIN ||
            usageAlgorithm == USAGE_PHYSICAL_FILLCOMPLETELY)
        {
            return OK;
        }
        int ret = OK;
        VolumeClass vc = null;

        if (con == null)
        {
            return NEEDCON;
        }
        if (!farm) {
            synchronized (this) {
                ret = cacheSet(con, err);
            }
        }
        else
        {
            ret = cacheSetFarm(con,volid,err);
        }
        synchronized (this) {
            if (ret == OK)
            {
                vc = (VolumeClass) m_volumes.get(volid);
                if (vc == null)
                {
                    err.append("Volume " + volid + " no longer exists.");
                    return DBERROR;
                }

                synchronized (vc)
                {
                    if (vc.m_RecoverSpace == 1)
                    {
                        vc.m_SpaceLeft = vc.m_SpaceLeft + getSystemSize(size,blocksize);
                        if (vc.m_SpaceLeft > 100*1024 && autowritable == 1)     // 100 k
                        {
                            vc.m_Status = VOLSTAT_WRITEABLE;
                        }
                        if (vc.m_SpaceLeft < 0)
                        {
                            vc.m_SpaceLeft = 0;
                        }
                    }
                    else
                    {
                        // Clearing vc skips the database write below for volumes that do not
                        // recover space.
                        vc = null;
                    }
                }
            }

            if (ret == OK && !asysAgentData.m_batchUpdate)
            {
                int count = -1;
                if (vc != null)
                {
                    if (vc.m_Status == 0)
                    {
                        count = asysSqlUtils.executePreparedSql
                                (con,
                                "update " + m_prefix + "asysVolume set SpaceLeft=%d where VolumeId=%s",
                                new String[] {Long.toString(vc.m_SpaceLeft),volid},
                                new int[] {0,16},
                                isUnicode,m_dbType,err);
                    }
                    else
                    {
                        count = asysSqlUtils.executePreparedSql
                                (con,
                                "update " + m_prefix + "asysVolume set SpaceLeft=%d,Status=%d where VolumeId=%s",
                                new String[] {Long.toString(vc.m_SpaceLeft),Integer.toString(vc.m_Status),volid},
                                new int[] {0,0,16},
                                isUnicode,m_dbType,err);
                    }
                    if (count < 1)
                    {
                        err.append("Volume " + volid + " was not updated");
                        ret = DBERROR;
                    }
                }
            }

            if (! asysAgentData.m_batchUpdate) {
                try
                {
                    Connection connection = (Connection) con;
                    connection.commit();
                }
                catch (Exception ex)
                {
                    err.append(ex.getMessage());
                    ret = DBERROR;
                }
            } else {
            	// In batch mode the id is queued even when no space was added.
            	m_updatedVolumes.put(volid, "");
            }
            return ret;
        }
            
    
    }

    /**
     * Returns the cached ids in m_volumeVector order, or null when the cache cannot be loaded.
     */
    public synchronized Vector getBatchVolumes(Object con, boolean isUnicode, StringBuffer err)
    {
        Vector vret = null;
        int ret = cacheSet((Connection) con,err);
        if (ret == OK)
        {
            vret = new Vector();
            for (int i=0 ; i<m_volumeVector.size() ; i++)
            {
                VolumeClass vc = (VolumeClass) m_volumeVector.elementAt(i);
                vret.addElement(vc.m_VolumeId);
            }
        }
        return vret;
    }

    /**
     * Returns the cached VolumeClass object itself, so changes made through it change the cache.
     * Returns null with a message in err when the id is absent.
     */
    public synchronized VolumeClass getVolume(Object con, String id, StringBuffer err) {
    	VolumeClass ret = null;
    	int cache = cacheSet((Connection) con,err);
    	if (cache == OK) {
    		ret = (VolumeClass)m_volumes.get(id);
    		if (ret == null) {
    			err.append("Volume " + id + " not found");
    		}
    	}
    	return ret;
    }
    
    /**
     * Loads the table only when it is not already cached. A null connection is accepted while the
     * cache is valid and gives NEEDCON only when a load is needed.
     */
    private int cacheSet(Object con, StringBuffer err)
    {
        if (! m_volumesCached)
        {
            if (con == null)
                return NEEDCON;
            if (! cache(con,err))
                return DBERROR;
        }
        return OK;
    }

    /**
     * Forces the next cacheSet call to reload the full table.
     */
    public void setCache()
    {
        m_volumesCached = false;
    }
    
    /**
     * Unlike cacheSet, always reloads the whole table, and a null connection always gives NEEDCON.
     */
    private int cacheSetFarm(Object con, StringBuffer err)
    {
        if (con == null)
        {
            return NEEDCON;
        }
        return cache(con,err) ? OK : DBERROR;
    }

    /**
     * Always re-reads just this volume's row.
     */
    private int cacheSetFarm(Object con, String volid, StringBuffer err)
    {
        if (con == null)
        {
            return NEEDCON;
        }
        return cache(con,volid,err) ? OK : DBERROR;
    }

    /**
     * Runs one update statement without committing. On SQLException it appends the message to err,
     * closes the statement and returns false.
     */
    private boolean executeSql(Connection con, String sql, StringBuffer err)
    {
        Statement s = null;
        try
        {
            s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
            return true;
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: " + se.getMessage());
            try {if (s != null) s.close();} catch (Exception e) {}
            return false;
        }
    }

    /**
     * Same as executeSql but returns the affected row count, or -1 on SQLException.
     */
    private int executeSqlCount(Connection con, String sql, StringBuffer err)
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement();
            int count = statement.executeUpdate(sql);
            statement.close();
            return count;
        }
        catch (SQLException se)
        {
            err.append("JDBC error :: " + se.getMessage());
            try {if (statement != null) statement.close();} catch (Exception e) {}
            return -1;
        }
    }

}
