/*
 * Keeps an in-memory cache of notification definitions and notification channels loaded from the
 * asysNotify, asysNotifyTo, asysChannelOut, asysChannel and asysChannelAttr tables, and applies
 * admin edits to the database and the cache. Each public method is synchronized, and nearly all of
 * them first call cacheSet, which loads everything once through cache() on the first call that has
 * a connection; after that, reads are served from memory. Mutations run SQL through executeSql and
 * change cached objects only after the statement succeeded. NotifyClass and ChannelClass reload
 * their detail lists from the database after each detail change. setUnicode supplies the table
 * prefix and SQL build options used by every statement, so it must run before the first load for
 * those settings to shape the cached data.
 */
package com.melrelix.agents.data.notify;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

public class defs
{
	/**
	 * Status codes returned by the int-returning public methods: OK on success, NEEDCON when a
	 * database call was needed but the connection was null, and DBERROR for a failed statement or
	 * an id missing from the cache.
	 */
	public static final int		OK=0;
	public static final int		NEEDCON=1;
	public static final int		DBERROR=2;


	/**
	 * True only after cache() has loaded both master tables and every detail list without a SQL
	 * error; cacheSet reads it so that the full load happens once.
	 */
	private boolean				m_cached=false;
	/**
	 * Notifications in sorted order, used for listing, paired with m_notifies, which holds the
	 * same objects keyed by NotifyId for lookup; create and delete must update both.
	 */
	private Vector				m_notifyVector=new Vector();
	private Hashtable			m_notifies=new Hashtable();
	/**
	 * The same pairing for channels: an ordered list for listing and a Hashtable keyed by
	 * ChannelId for lookup.
	 */
	private Vector				m_channelVector=new Vector();
	private Hashtable			m_channels=new Hashtable();
	/**
	 * All three values are passed to asysSqlUtils.buildSql or prefixed to every table name,
	 * including the statements built inside the inner classes.
	 */
	private boolean				m_isUnicode=false;
	private int					m_dbType=1;
	private String				m_prefix="";

	//-----------------------------------------------------------------------
	public void setUnicode(boolean flag,int dbType,String prefix)
	{
		m_isUnicode=flag;
		m_dbType=dbType;
		m_prefix=prefix;
	}
	//-----------------------------------------------------------------------
	private boolean cache(Object con,StringBuffer err)
	{
		Connection					dbcon=(Connection)con;
		m_cached=false;
		m_notifyVector.clear();
		m_notifies.clear();
		m_channelVector.clear();
		m_channels.clear();
		try
		{
			java.sql.Statement s=dbcon.createStatement();
			// Ordering by NotifyId gives m_notifyVector its sorted starting order, which
			// createNotify then maintains.
			asysSqlUtils su=new asysSqlUtils("select * from "+m_prefix+"asysNotify order by NotifyId");
			java.sql.ResultSet rs=s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				NotifyClass nc=new NotifyClass();
				nc.readDb(rs);
				m_notifyVector.addElement(nc);
				m_notifies.put(nc.m_NotifyId,nc);
			}
			rs.close();
			s.close();
			for (int i=0;i<m_notifyVector.size();i++)
			{
				NotifyClass nc=(NotifyClass)m_notifyVector.elementAt(i);
				// Each notification runs two more queries here, and each channel runs one more
				// below, so a load costs 2 + 2N + M queries. For example, 3 notifications and 2
				// channels make 2 + 6 + 2 = 10 queries.
				nc.readDetails(dbcon);
			}
			s=dbcon.createStatement();
			su=new asysSqlUtils("select * from "+m_prefix+"asysChannel order by ChannelId");
			rs=s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				ChannelClass cc=new ChannelClass();
				cc.readDb(rs);
				m_channelVector.addElement(cc);
				m_channels.put(cc.m_ChannelId,cc);
			}
			rs.close();
			s.close();
			for (int i=0;i<m_channelVector.size();i++)
			{
				ChannelClass cc=(ChannelClass)m_channelVector.elementAt(i);
				cc.readDetails(dbcon);
			}
			// Reached only when every query above has succeeded.
			m_cached=true;
			return true;
		}
		catch (java.sql.SQLException se)
		{
			// err is appended to, never reset, so a caller's buffer can gather messages from
			// several failures.
			err.append("JDBC error :: "+se.getMessage());
		}
		return false;
	}
	//-----------------------------------------------------------------------
	public boolean deleteNotifyDb(Connection con,String id,StringBuffer err)
	{
		asysSqlUtils				su=new asysSqlUtils("delete from "+m_prefix+"asysChannelOut where NotifyId=%s");
		su.setParms(id);
		String						sql0=su.buildSql(m_isUnicode,m_dbType);
		su=new asysSqlUtils("delete from "+m_prefix+"asysNotifyTo where NotifyId=%s");
		su.setParms(id);
		String						sql1=su.buildSql(m_isUnicode,m_dbType);
		su=new asysSqlUtils("delete from "+m_prefix+"asysNotify where NotifyId=%s");
		su.setParms(id);
		String						sql2=su.buildSql(m_isUnicode,m_dbType);

		boolean ret=executeSql(con,sql0,err);
		if (ret)
			ret=executeSql(con,sql1,err);
		if (ret)
			ret=executeSql(con,sql2,err);
		return ret;
	}
	//-----------------------------------------------------------------------
	public boolean deleteChannelDb(Connection con,String id,StringBuffer err)
	{
		asysSqlUtils				su=new asysSqlUtils("delete from "+m_prefix+"asysChannelOut where ChannelId=%s");
		su.setParms(id);
		String						sqlOut=su.buildSql(m_isUnicode,m_dbType);
		su=new asysSqlUtils("delete from "+m_prefix+"asysChannelAttr where ChannelId=%s");
		su.setParms(id);
		String						sql0=su.buildSql(m_isUnicode,m_dbType);
		su=new asysSqlUtils("delete from "+m_prefix+"asysChannel where ChannelId=%s");
		su.setParms(id);
		String						sql1=su.buildSql(m_isUnicode,m_dbType);

		// Notification links and attributes are removed before the channel row, and the channel
		// row is deleted only if that succeeded.
		boolean ret=executeSql(con,sqlOut,err);
		if (ret)
			ret=executeSql(con,sql0,err);
		if (ret)
			ret=executeSql(con,sql1,err);
		return ret;
	}
	//-----------------------------------------------------------------------
	public class NotifyClass
	{
		public String				m_NotifyId;
		public String				m_Descr;
		public String				m_Component;
		public String				m_Subject;
		public String				m_Body;
		public String				m_AdminSClass;
		public int					m_RepeatCount;
		public int					m_RepeatInterval;
		public int					m_HistoryFlg;
		public int					m_ErrorFlg;

		//---------------------------------------------------------
		public boolean addDb(Connection	con,String id,String descr,String comp,String subject,String body,String adminSClass,int repeatCnt,int repeatInt,int historyFlg,int errorFlg,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("insert into "+m_prefix+"asysNotify values (%s,%s,%s,%s,%s,%s,%d,%d,%d,%d)");
			su.setParms(id,descr,comp,subject,body,adminSClass,Integer.toString(repeatCnt),Integer.toString(repeatInt),Integer.toString(historyFlg),Integer.toString(errorFlg));
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);

			if (ret)
			{
				m_NotifyId=id;
				m_Descr=descr;
				m_Component=comp;
				m_Subject=subject;
				m_Body=body;
				m_AdminSClass=adminSClass;
				m_RepeatCount=repeatCnt;
				m_RepeatInterval=repeatInt;
				m_HistoryFlg=historyFlg;
				m_ErrorFlg=errorFlg;
			}
			return ret;
		}
		//---------------------------------------------------------
		public boolean updateDb(Connection con,String id,String descr,String comp,String subject,String body,String adminSClass,int repeatCnt,int repeatInt,int historyFlg,int errorFlg,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("update "+m_prefix+"asysNotify set Descr=%s,Component=%s,Subject=%s,Body=%s,AdminSClass=%s,RepeatCount=%d,RepeatInterval=%d,HistoryFlg=%d,ErrorFlg=%d "+
				"where NotifyId=%s");
			su.setParms(descr,comp,subject,body,adminSClass,Integer.toString(repeatCnt),Integer.toString(repeatInt),Integer.toString(historyFlg),Integer.toString(errorFlg),m_NotifyId);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);

			if (ret)
			{
				m_Descr=descr;
				m_Component=comp;
				m_Subject=subject;
				m_Body=body;
				m_AdminSClass=adminSClass;
				m_RepeatCount=repeatCnt;
				m_RepeatInterval=repeatInt;
				m_HistoryFlg=historyFlg;
				m_ErrorFlg=errorFlg;
			}
			return ret;
		}
		//---------------------------------------------------------
		public void readDb(java.sql.ResultSet rs)throws java.sql.SQLException
		{
			m_NotifyId=rs.getString("NotifyId").trim();
			m_Descr=rs.getString("Descr").trim();
			m_Component=rs.getString("Component");
			if (m_Component==null)
				m_Component="";
			m_Subject=rs.getString("Subject").trim();
			m_Body=rs.getString("Body").trim();
			m_AdminSClass=rs.getString("AdminSClass").trim();
			m_RepeatCount=rs.getInt("RepeatCount");
			m_RepeatInterval=rs.getInt("RepeatInterval");
			m_HistoryFlg=rs.getInt("HistoryFlg");
			m_ErrorFlg=rs.getInt("ErrorFlg");
		}
		//---------------------------------------------------------
		public void updateResAdminRow(asysParmVector row)
		{
			row.setValues("",m_AdminSClass,m_NotifyId,m_Descr,m_Component,m_Subject,m_Body,m_AdminSClass,Integer.toString(m_RepeatCount),Integer.toString(m_RepeatInterval),Integer.toString(m_HistoryFlg),Integer.toString(m_ErrorFlg));
		}

		/**
		 * m_tos and m_toTypes are parallel: index i of each describes the same asysNotifyTo row,
		 * so they are filled and cleared together.
		 */
		public Vector				m_tos=new Vector();
		public Vector				m_toTypes=new Vector();
		/**
		 * Inside this class this field shadows the outer m_channels Hashtable, so an unqualified
		 * m_channels here means the vector of linked channel ids.
		 */
		public Vector				m_channels=new Vector();
		//---------------------------------------------------------
		public void readDetails(Connection con)throws java.sql.SQLException
		{
			java.sql.Statement s=con.createStatement();
			asysSqlUtils su=new asysSqlUtils("select * from "+m_prefix+"asysNotifyTo where NotifyId=%s order by Destination");
			su.setParms(m_NotifyId);
			java.sql.ResultSet rs=s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				m_tos.addElement(rs.getString("Destination").trim());
				// Unlike Destination, the type is stored as read, with no trim and no null
				// mapping.
				m_toTypes.addElement(rs.getString("DestinationType"));
			}
			rs.close();
			s.close();
			s=con.createStatement();
			su=new asysSqlUtils("select * from "+m_prefix+"asysChannelOut where NotifyId=%s order by ChannelId");
			su.setParms(m_NotifyId);
			rs=s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				m_channels.addElement(rs.getString("ChannelId").trim());
			}
			rs.close();
			s.close();
		}
		//---------------------------------------------------------
		public void updateToAdminResult(asysParmResult res)
		{
			for (int i=0;i<m_tos.size();i++)
			{
				asysParmVector rec=new asysParmVector();
				rec.setValues("","",(String)m_tos.elementAt(i),(String)m_toTypes.elementAt(i));
				res.add(rec);
			}
		}
		//---------------------------------------------------------
		public void updateChannelAdminResult(asysParmResult res)
		{
			for (int i=0;i<m_channels.size();i++)
			{
				asysParmVector rec=new asysParmVector();
				rec.setValues("","",(String)m_channels.elementAt(i));
				res.add(rec);
			}
		}
		//---------------------------------------------------------
		public boolean addTo(Connection con,String dest,String type,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("insert into "+m_prefix+"asysNotifyTo values(%s,%s,%s)");
			su.setParms(m_NotifyId,dest,type);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);
			if (ret)
				ret=refreshDetails(con,err);
			return ret;
		}
		//---------------------------------------------------------
		public boolean removeTo(Connection con,String dest,String type,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("delete from "+m_prefix+"asysNotifyTo where NotifyId=%s and Destination=%s and DestinationType=%s");
			su.setParms(m_NotifyId,dest,type);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);
			if (ret)
				ret=refreshDetails(con,err);
			return ret;
		}
		//---------------------------------------------------------
		public boolean addChannel(Connection con,String channelId,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("insert into "+m_prefix+"asysChannelOut values(%s,%s)");
			su.setParms(m_NotifyId,channelId);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);
			if (ret)
				ret=refreshDetails(con,err);
			return ret;
		}
		//---------------------------------------------------------
		public boolean removeChannel(Connection con,String channelId,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("delete from "+m_prefix+"asysChannelOut where NotifyId=%s and ChannelId=%s");
			su.setParms(m_NotifyId,channelId);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);
			if (ret)
				ret=refreshDetails(con,err);
			return ret;
		}
		//---------------------------------------------------------
		private boolean refreshDetails(Connection con,StringBuffer err)
		{
			m_tos.clear();
			m_toTypes.clear();
			m_channels.clear();
			try
			{
				readDetails(con);
				return true;
			}
			catch (java.sql.SQLException se)
			{
				err.append("JDBC error :: "+se.getMessage());
			}
			return false;
		}
	}
	//-----------------------------------------------------------------------
	public class ChannelClass
	{
		public String				m_ChannelId;
		public String				m_Descr;
		public String				m_ImplClass;
		public String				m_IdAttr;
		public String				m_AdminSClass;

		//---------------------------------------------------------
		public boolean addDb(Connection	con,String id,String descr,String implClass,String idAttr,String adminSClass,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("insert into "+m_prefix+"asysChannel values (%s,%s,%s,%s,%s)");
			su.setParms(id,descr,implClass,idAttr,adminSClass);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);

			if (ret)
			{
				m_ChannelId=id;
				m_Descr=descr;
				m_ImplClass=implClass;
				m_IdAttr=idAttr;
				m_AdminSClass=adminSClass;
			}
			return ret;
		}
		//---------------------------------------------------------
		public boolean updateDb(Connection con,String id,String descr,String implClass,String idAttr,String adminSClass,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("update "+m_prefix+"asysChannel set Descr=%s,ImplClass=%s,IdAttr=%s,AdminSClass=%s where ChannelId=%s");
			su.setParms(descr,implClass,idAttr,adminSClass,id);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);

			if (ret)
			{
				m_Descr=descr;
				m_ImplClass=implClass;
				m_IdAttr=idAttr;
				m_AdminSClass=adminSClass;
			}
			return ret;
		}
		//---------------------------------------------------------
		public void readDb(java.sql.ResultSet rs)throws java.sql.SQLException
		{
			m_ChannelId=rs.getString("ChannelId").trim();
			m_Descr=rs.getString("Descr").trim();
			m_ImplClass=rs.getString("ImplClass");
			m_IdAttr=rs.getString("IdAttr");
			m_AdminSClass=rs.getString("AdminSClass").trim();
		}
		//---------------------------------------------------------
		public void updateResAdminRow(asysParmVector row)
		{
			row.setValues("",m_AdminSClass,m_ChannelId,m_Descr,m_ImplClass,m_IdAttr,m_AdminSClass);
		}
		//---------------------------------------------------------
		public void updateResAdminRowPlain(asysParmVector row)
		{
			row.setValues(m_Descr,m_ImplClass,m_IdAttr,m_AdminSClass);
		}

		/**
		 * Parallel vectors: the name and value at the same index form one attribute, and after
		 * readDetails the values are never null.
		 */
		public Vector				m_attrs=new Vector();
		public Vector				m_attrVals=new Vector();
		//---------------------------------------------------------
		public void readDetails(Connection con)throws java.sql.SQLException
		{
			java.sql.Statement s=con.createStatement();
			asysSqlUtils su=new asysSqlUtils("select * from "+m_prefix+"asysChannelAttr where ChannelId=%s");
			su.setParms(m_ChannelId);
			java.sql.ResultSet rs=s.executeQuery(su.buildSql(m_isUnicode,m_dbType));
			while (rs.next())
			{
				m_attrs.addElement(rs.getString("AttrName").trim());
				String val=rs.getString("AttrValue");
				if (val==null)
					val="";
				m_attrVals.addElement(val);
			}
			rs.close();
			s.close();
		}
		//---------------------------------------------------------
		public void updateAttrAdminResult(asysParmResult res)
		{
			for (int i=0;i<m_attrs.size();i++)
			{
				asysParmVector rec=new asysParmVector();
				rec.setValues("","",(String)m_attrs.elementAt(i),(String)m_attrVals.elementAt(i));
				res.add(rec);
			}
		}
		//---------------------------------------------------------
		public boolean addAttr(Connection con,String attr,String val,StringBuffer err)
		{
			asysSqlUtils su=null;
			boolean found=false;
			for (int i=0;i<m_attrs.size();i++)
			{
				String aName=(String)m_attrs.elementAt(i);
				if (aName.equals(attr))
				{
					found=true;
					break;
				}
			}
			// an existing attribute is updated, a new one inserted
			if (found)
			{
				su=new asysSqlUtils("update "+m_prefix+"asysChannelAttr set AttrValue=%s where ChannelId=%s and AttrName=%s");
				su.setParms(val,m_ChannelId,attr);
			}
			else
			{
				su=new asysSqlUtils("insert into "+m_prefix+"asysChannelAttr values (%s,%s,%s)");
				su.setParms(m_ChannelId,attr,val);
			}
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);
			if (ret)
				ret=refreshDetails(con,err);
			return ret;
		}
		//---------------------------------------------------------
		public boolean removeAttr(Connection con,String attr,StringBuffer err)
		{
			asysSqlUtils su=new asysSqlUtils("delete from "+m_prefix+"asysChannelAttr where ChannelId=%s and AttrName=%s");
			su.setParms(m_ChannelId,attr);
			String sql=su.buildSql(m_isUnicode,m_dbType);
			boolean ret=executeSql(con,sql,err);
			if (ret)
				ret=refreshDetails(con,err);
			return ret;
		}
		//---------------------------------------------------------
		private boolean refreshDetails(Connection con,StringBuffer err)
		{
			m_attrs.clear();
			m_attrVals.clear();
			try
			{
				readDetails(con);
				return true;
			}
			catch (java.sql.SQLException se)
			{
				err.append("JDBC error :: "+se.getMessage());
			}
			return false;
		}
	}
	//-----------------------------------------------------------------------
	public synchronized String getNotifyAdminSClass(Object con,String id,StringBuffer err)
	{
		String						sret="";
		int							ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(id);
			if (nc==null)
				err.append("Notify "+id+" not found");
			else
				sret=nc.m_AdminSClass;
		}
		return sret;
	}
	//-----------------------------------------------------------------------
	public synchronized int getNotifyAdminResults(Object con,asysParmResult res,StringBuffer err)
	{
		int							ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			res.getColumnList().setValues("NOTIFYID","DESCR","COMPONENT","SUBJECT","BODY","ADMINSCLASS","REPEATCOUNT","REPEATINT","HISTORYFLG","ERRORFLG");
			res.getColumnClass().setValues("","","","","","","","","","");
			for (int i=0;i<m_notifyVector.size();i++)
			{
				NotifyClass nc=(NotifyClass)m_notifyVector.elementAt(i);
				asysParmVector row=new asysParmVector();
				nc.updateResAdminRow(row);
				res.add(row);
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int getNotifyToAdminResult(Object con,String notifyId,asysParmResult res,StringBuffer err)
	{
		int							ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(notifyId);
			if (nc==null)
			{
				err.append("Notification "+notifyId+" not found");
				ret=DBERROR;
			}
			else
			{
				nc.updateToAdminResult(res);
				ret=OK;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int getNotifyChannelAdminResult(Object con,String notifyId,asysParmResult res,StringBuffer err)
	{
		int							ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(notifyId);
			if (nc==null)
			{
				err.append("Notification "+notifyId+" not found");
				ret=DBERROR;
			}
			else
			{
				nc.updateChannelAdminResult(res);
				ret=OK;
				// fill each row with the channel's own columns
				for (int i=0;i<res.count();i++)
				{
					asysParmVector row=res.get(i);
					ChannelClass cc=(ChannelClass)m_channels.get(row.get(2));
					cc.updateResAdminRowPlain(row);
				}
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int createNotify(Object con,String id,String descr,String comp,String subject,String body,String adminSClass,int repeatCount,int repeatInt,int historyFlg,int errorFlg,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=new NotifyClass();
			if (!nc.addDb((Connection)con,id,descr,comp,subject,body,adminSClass,repeatCount,repeatInt,historyFlg,errorFlg,err))
				return DBERROR;

			m_notifies.put(id,nc);
			boolean inserted=false;
			for (int i=0;i<m_notifyVector.size();i++)
			{
				NotifyClass tst=(NotifyClass)m_notifyVector.elementAt(i);
				int compare=tst.m_NotifyId.compareToIgnoreCase(nc.m_NotifyId);
				if (compare > 0)
				{
					m_notifyVector.insertElementAt(nc,i);
					inserted=true;
					break;
				}
			}
			if (!inserted)
				m_notifyVector.addElement(nc);
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int updateNotify(Object con,String id,String descr,String comp,String subject,String body,String adminSClass,int repeatCount,int repeatInt,int historyFlg,int errorFlg,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(id);
			if (nc==null)
			{
				err.append("Notification "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!nc.updateDb((Connection)con,id,descr,comp,subject,body,adminSClass,repeatCount,repeatInt,historyFlg,errorFlg,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int deleteNotify(Object con,String id,StringBuffer err)
	{
		int ret=OK;
		if (con==null)
			return NEEDCON;
		if (deleteNotifyDb((Connection)con,id,err))
		{
			m_notifies.remove(id);
			for (int i=0;i<m_notifyVector.size();i++)
			{
				NotifyClass nc=(NotifyClass)m_notifyVector.elementAt(i);
				if (nc.m_NotifyId.equals(id))
				{
					m_notifyVector.removeElementAt(i);
					break;
				}
			}
		}
		else
			ret=DBERROR;
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int addNotifyTo(Object con,String id,String dest,String type,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(id);
			if (nc==null)
			{
				err.append("Notification "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!nc.addTo((Connection)con,dest,type,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int removeNotifyTo(Object con,String id,String dest,String type,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(id);
			if (nc==null)
			{
				err.append("Notification "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!nc.removeTo((Connection)con,dest,type,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int addNotifyChannel(Object con,String id,String channelId,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(id);
			if (nc==null)
			{
				err.append("Notification "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!nc.addChannel((Connection)con,channelId,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int removeNotifyChannel(Object con,String id,String channelId,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(id);
			if (nc==null)
			{
				err.append("Notification "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!nc.removeChannel((Connection)con,channelId,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized String getChannelAdminSClass(Object con,String id,StringBuffer err)
	{
		String						sret="";
		int							ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			ChannelClass cc=(ChannelClass)m_channels.get(id);
			if (cc==null)
				err.append("Channel "+id+" not found");
			else
				sret=cc.m_AdminSClass;
		}
		return sret;
	}
	//-----------------------------------------------------------------------
	public synchronized int getChannelAdminResults(Object con,asysParmResult res,StringBuffer err)
	{
		int							ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			res.getColumnList().setValues("CHANNEL","DESCR","IMPLCLASS","IDATTR","ADMINSCLASS");
			res.getColumnClass().setValues("","","","","");
			for (int i=0;i<m_channelVector.size();i++)
			{
				ChannelClass cc=(ChannelClass)m_channelVector.elementAt(i);
				asysParmVector row=new asysParmVector();
				cc.updateResAdminRow(row);
				res.add(row);
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int getChannelAttrsAdminResult(Object con,String channelId,asysParmResult res,StringBuffer err)
	{
		int							ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			ChannelClass cc=(ChannelClass)m_channels.get(channelId);
			if (cc==null)
			{
				err.append("Channel "+channelId+" not found");
				ret=DBERROR;
			}
			else
			{
				cc.updateAttrAdminResult(res);
				ret=OK;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int createChannel(Object con,String id,String descr,String implClass,String idAttr,String adminSClass,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			ChannelClass cc=new ChannelClass();
			if (!cc.addDb((Connection)con,id,descr,implClass,idAttr,adminSClass,err))
				return DBERROR;

			m_channels.put(id,cc);
			boolean inserted=false;
			for (int i=0;i<m_channelVector.size();i++)
			{
				ChannelClass tst=(ChannelClass)m_channelVector.elementAt(i);
				int compare=tst.m_ChannelId.compareToIgnoreCase(cc.m_ChannelId);
				if (compare > 0)
				{
					m_channelVector.insertElementAt(cc,i);
					inserted=true;
					break;
				}
			}
			if (!inserted)
				m_channelVector.addElement(cc);
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int updateChannel(Object con,String id,String descr,String implClass,String idAttr,String adminSClass,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			ChannelClass cc=(ChannelClass)m_channels.get(id);
			if (cc==null)
			{
				err.append("Notification channel "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!cc.updateDb((Connection)con,id,descr,implClass,idAttr,adminSClass,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int deleteChannel(Object con,String id,StringBuffer err)
	{
		int ret=OK;
		if (con==null)
			return NEEDCON;
		if (deleteChannelDb((Connection)con,id,err))
		{
			m_channels.remove(id);
			// removeElement drops one occurrence per call, so the loop repeats until none remain.
			for (int i=0;i<m_notifyVector.size();i++)
			{
				NotifyClass nc=(NotifyClass)m_notifyVector.elementAt(i);
				while (nc.m_channels.removeElement(id));
			}
			for (int i=0;i<m_channelVector.size();i++)
			{
				ChannelClass cc=(ChannelClass)m_channelVector.elementAt(i);
				if (cc.m_ChannelId.equals(id))
				{
					m_channelVector.removeElementAt(i);
					break;
				}
			}
		}
		else
			ret=DBERROR;
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int addChannelAttr(Object con,String id,String attr,String val,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			ChannelClass cc=(ChannelClass)m_channels.get(id);
			if (cc==null)
			{
				err.append("Notification channel "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!cc.addAttr((Connection)con,attr,val,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized int removeChannelAttr(Object con,String id,String attr,StringBuffer err)
	{
		if (con==null)
			return NEEDCON;
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			ChannelClass cc=(ChannelClass)m_channels.get(id);
			if (cc==null)
			{
				err.append("Notification channel "+id+" not found");
				ret=DBERROR;
			}
			else
			{
				if (!cc.removeAttr((Connection)con,attr,err))
					ret=DBERROR;
			}
		}
		return ret;
	}
	//-----------------------------------------------------------------------
	public synchronized NotifyClass getNotifyClass(Object con,String notifyId,StringBuffer err)
	{
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			NotifyClass nc=(NotifyClass)m_notifies.get(notifyId);
			if (nc==null)
				err.append("Notification "+notifyId+" not found");
			else
				return nc;
		}
		return null;
	}
	//-----------------------------------------------------------------------
	public synchronized ChannelClass getChannelClass(Object con,String channelId,StringBuffer err)
	{
		int ret=cacheSet((Connection)con,err);
		if (ret==OK)
		{
			ChannelClass cc=(ChannelClass)m_channels.get(channelId);
			if (cc==null)
				err.append("Channel "+channelId+" not found");
			else
				return cc;
		}
		return null;
	}
	//-----------------------------------------------------------------------
	// loads the cache on first use
	private int cacheSet(Object con,StringBuffer err)
	{
		if (!m_cached)
		{
			if (con==null)
				return NEEDCON;
			if (!cache(con,err))
				return DBERROR;
		}
		return OK;
	}
	//-----------------------------------------------------------------------
	private boolean executeSql(Connection con,String sql,StringBuffer err)
	{
		try
		{
			java.sql.Statement s=con.createStatement();
			s.executeUpdate(sql);
			s.close();
			return true;
		}

		catch (java.sql.SQLException se)
		{
			err.append("JDBC error :: "+se.getMessage());
		}
		return false;
	}
	//-----------------------------------------------------------------------
}
