/*
 * Base class for process agent classes: it holds one process definition's identity, state and
 * security classes, and offers default handlers that subclasses override. setEnv must come before
 * any other call, because nearly every method reaches the agent through m_env. The staging
 * handlers run an edit cycle on the versioned element named by m_elementId: getCheckoutStatus
 * reads the holder and current revision, then checkout, unCheckout or checkin act on it in the
 * requesting user's name, and each handler answers the request itself through m_env.respond. The
 * gateway helpers build engine-command transactions, copy the caller's credentials into them and
 * copy the gateway's reply back onto the original transaction.
 */
package com.melrelix.agents.process;

import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asys.asysUsrIndex;
import com.melrelix.apis.asys.asysUsrVersionElement;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

// Base class for all process agent process classes

public class procBase
{
	/**
	 * State codes kept in m_state and tested by isProcEnabled; m_state starts at 0, which matches
	 * none of them.
	 */
	public static final int PROC_DISABLED = 1;
	public static final int PROC_ENABLED = 2;
	public static final int PROC_ERROR = 3;

	public static final String TYPEPROCESS = "1";
	public static final String TYPESTAFFRES = "2";
	public static final String TYPEINVOKE = "3";
	public static final String TYPESUBPROC = "4";
	public static final String TYPEQUEUEMNGR = "5";
	public static final String TYPETIMEMNGR = "6";

	/**
	 * String forms of enabled and disabled; the int forms below equal PROC_ENABLED (2) and
	 * PROC_DISABLED (1).
	 */
	public static final String ENABLED = "1";
	public static final String DISABLED = "2";

	public static final int IENABLED = 2;
	public static final int IDISABLED = 1;

	/**
	 * Element that every versioning, retrieve and delete call acts on; makeDefElement sets it, and
	 * it must be set before any staging handler runs.
	 */
	public String m_elementId;
	/**
	 * Index values written to the process table by makeDefElement; m_state is stored there as its
	 * decimal string, and m_userSClass is also the class checked by checkUserAuthority.
	 */
	public String m_id = "";
	public String m_descr = "";
	public String m_procClass = "";
	public int m_state = 0;
	public String m_userSClass = "";
	public String m_adminSClass = "";
	
	/**
	 * Null until setEnv, so any method that uses it before then throws NullPointerException.
	 */
	protected asysAgentProcess m_env = null;
	
	public Vector m_queue = new Vector();
	
	public boolean m_inProgress = false;
	public boolean m_ready = false;
	public boolean m_inError = false;

	public procBase()
	{
	}
	
	public void setEnv( asysAgentProcess env)
	{
		m_env = env;
	}
	
	/**
	 * The default reports readiness to the agent at once.
	 */
	public void initialize()
	{
		m_env.procReady( this);
	}
	
	public boolean create( String actor)
	{
		return true;
	}
	
	public void start()
	{
	}
	
	public void start2()
	{
	}
	
	/**
	 * The default answers every request immediately through procRespond without doing any work.
	 */
	public void handleRequest( trans tr)
	{
		m_env.procRespond( tr);
	}
	
	public void handleResponse( trans tr)
	{
	}
	
	public void handleExternalRequest( trans tr)
	{
	}
	
	public void handleExternalResponse( trans tr)
	{
	}
	
	public void addHandlers( asysParmResult res)
	{
	}
	
	public void addExptHandlers( asysParmResult res)
	{
	}
	
	/**
	 * Null means this class has no summary to give.
	 */
	public String getSummaryStatus()
	{
		return null;
	}

	/**
	 * Builds an engine-command transaction whose parameter object is a fresh table carrying cmd as
	 * its sub-command; callers then add their named values to that table.
	 */
	public asysTransact getGatewayTrans( int cmd)
	{
		asysTransact out;

		out = m_env.newTransact( asysCmnd.DATA_ENGINECMD, 2);
		asysParmHashtable p = new asysParmHashtable();
		p.m_subCmd = cmd;
		out.m_parm = p;
		
		return out;
	}
	
	/**
	 * Copies user, password and auth code from src, so the gateway call runs under the caller's
	 * identity.
	 */
	public asysTransact getGatewayTrans( int cmd, asysTransact src)
	{
		asysTransact out;
		
		out = getGatewayTrans( cmd);
		out.m_user = src.m_user;
		out.m_pswd = src.m_pswd;
		out.m_authCode = src.m_authCode;

		return out;
	}

	/**
	 * A null reply means transmission failed and sets rCode 3, reason 5082 on org. Otherwise org
	 * always takes the reply's parm and data, but takes its error fields only when rCode is
	 * non-zero, so a success leaves org's earlier codes as they were.
	 */
	public void setGatewayResults( asysTransact in, asysTransact org)
	{
		if( in == null)
		{
			org.m_rCode = 3;
			org.m_reason1 = 5082;
			org.m_errMsg = "Unable to send to PROCESS database gateway.";
		}
		else
		{
			org.m_parm = in.m_parm;
			org.m_data = in.m_data;
			if( in.m_rCode != 0)
			{
				org.m_rCode = in.m_rCode;
				org.m_reason1 = in.m_reason1;
				org.m_reason2 = in.m_reason2;
				org.m_errMsg = in.m_errMsg;
			}
		}
	}
	
	/**
	 * Copies every entry of src's table into dst, replacing values of the same name; both parms
	 * must be asysParmHashtable or the casts throw ClassCastException.
	 */
	public void setParms( asysTransact src, asysTransact dst)
	{
		asysParmHashtable psrc, pdst;
		String name;

		psrc = (asysParmHashtable)src.m_parm;
		pdst = (asysParmHashtable)dst.m_parm;

		for( Enumeration e = psrc.m_table.keys(); e.hasMoreElements();)
		{
			name = (String)e.nextElement();
			pdst.setValue( name, psrc.getValue( name));
		}
	}

	public boolean isProcEnabled()
	{
		if( m_state == PROC_ENABLED)
			return true;
		else
			return false;
	}
	
	/**
	 * Sets "checked" to the checkout holder, which is empty when nobody holds it, and "status" to
	 * the staging status in the request's own parameters, then answers with them.
	 */
	protected void handleGetStagingInfo( trans tr, modelBase staging)
	{
		StringBuffer checkedUser = new StringBuffer();
		StringBuffer curRev = new StringBuffer();
		StringBuffer err = new StringBuffer();
		
		if( !getCheckoutStatus( checkedUser, curRev, err))
		{
			m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
			return;
		}
		
		asysParmHashtable p = (asysParmHashtable)tr.m_req.m_parm;
		
		p.setValue( "checked", checkedUser.toString());
		p.setValue( "status", staging.m_status);
		m_env.respond( tr.m_req);
		
		return;
	}

	/**
	 * Returns true once the seeding step below has started, even if writing the staging file then
	 * fails; every other path returns false.
	 */
	protected boolean handleReserveStaging( trans tr, modelBase staging, modelBase newStaging, String stagingFile, modelBase prod)
	{
		boolean newObject = false;
		// checkProcAuthority has already copied the gateway's error onto tr.m_req, so this plain
		// respond carries that refusal.
		if (!checkProcAuthority("ADMIN_REVISE", tr.m_req))
		{
			m_env.respond(tr.m_req);
		} else
		{
			StringBuffer checkedUser = new StringBuffer();
			StringBuffer curRev = new StringBuffer();
			StringBuffer err = new StringBuffer();
			if (!getCheckoutStatus(checkedUser, curRev, err))
			{
				m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
			}
			else
			{
				// A holder exists: the same user gets success with no new checkout, so repeating a
				// reservation is harmless, while anyone else gets 5013.
				if( checkedUser.length() > 0)
				{
					if( !tr.m_req.m_user.equals( checkedUser.toString()))
					{
						m_env.respond( tr.m_req, 3, 5013, "The definition is currently checked out to user %1 for edit.", checkedUser.toString(), "");
					}
					else
					{
						m_env.respond( tr.m_req);
					}
				}
				else
				{
					// Nobody holds it, so check the element out in the requester's name.
					if( !checkout( tr.m_req.m_user, err))
					{
						m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
					}
					else
					{
						// First reservation: seed the staging copy from production
						if (staging.m_status.length() == 0)
						{
							// An empty staging status means no staging copy exists yet, so the new
							// copy is marked changed, filled from prod, stamped with the user and
							// written to stagingFile.
							newObject = true;
							newStaging.m_changes = true;
							newStaging.copy(prod);
							newStaging.updateStatus(tr.m_req.m_user, m_env);
							if( !newStaging.saveDetails( stagingFile, err))
							{
								m_env.respond( tr.m_req, 3, 5100, "Error writing definitions to server file %1 (%2).", stagingFile, err.toString());
								return newObject;
							}
						}
						m_env.respond( tr.m_req);
					}
				}
			}
		}
		
		return newObject;
	}
	
	/**
	 * Stamps the status with the requester and writes the file; there is no checkout check here.
	 */
	protected void handleSaveStaging( trans tr, modelBase staging, String stagingFile)
	{
		StringBuffer err = new StringBuffer();
		
		staging.updateStatus( tr.m_req.m_user, m_env);
		if( !staging.saveDetails( stagingFile, err))
		{
			m_env.respond( tr.m_req, 3, 5100, "Error writing definitions to server file %1 (%2).", stagingFile, err.toString());
		}
		else
			m_env.respond( tr.m_req);
		
		return;
	}
	
	/**
	 * Only the holder may commit. The new revision is the current one plus one, so curRev "4" is
	 * checked in as "5" and "5" is appended to lastRev. If respondOk is false, success is left for
	 * the caller to answer, but failures are always answered here.
	 */
	protected boolean handleCommitStaging( trans tr, String stagingFile, String def, StringBuffer lastRev, boolean respondOk)
	{
		boolean commited = false;
		StringBuffer checkedUser = new StringBuffer();
		StringBuffer curRev = new StringBuffer();
		StringBuffer err = new StringBuffer();

		if( !getCheckoutStatus( checkedUser, curRev, err))
		{
			m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
		}
		else
		{
			if( !tr.m_req.m_user.equals( checkedUser.toString()))
			{
				m_env.respond( tr.m_req, 3, 5014, "The definition is not currently checked out to you.");
			}
			else
			{
				// parseInt throws NumberFormatException if the stored revision is empty or not
				// numeric.
				int rev = Integer.parseInt( curRev.toString());
				rev++;
				if( !checkin( tr.m_req.m_user, Integer.toString( rev), stagingFile, def, err))
				{
					m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
				}
				else
				{
					lastRev.append( Integer.toString( rev));
					commited = true;
					try
					{
						// A staging file that fails to delete is ignored, since File.delete
						// reports failure by returning false; the check-in stands either way.
						File f = new File( stagingFile);
						f.delete();
					}
					catch( Exception e)
					{
					}

					if( respondOk)
						m_env.respond( tr.m_req);
				}
			}
		}
		
		return commited;
	}
	
	/**
	 * Returns true when the checkout is released or nobody held it; in both cases the local
	 * staging file is deleted and success is sent.
	 */
	protected boolean handleClearStaging( trans tr, String stagingFile)
	{
		boolean cleared = false;
		StringBuffer checkedUser = new StringBuffer();
		StringBuffer curRev = new StringBuffer();
		StringBuffer err = new StringBuffer();

		if( !getCheckoutStatus( checkedUser, curRev, err))
		{
			m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
		}
		else
		{
			// Only the holder's checkout is released; when nobody holds the checkout the request
			// still counts as cleared and deletes the local staging file.
			if( tr.m_req.m_user.equals( checkedUser.toString()))
			{
				// Releases the checkout in the holder's name, which here equals the requester.
				if( !unCheckout( checkedUser.toString(), err))
				{
					m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
					return cleared;
				}
				else
					cleared = true;
			}
			else if( checkedUser.length() > 0)
			{
				m_env.respond( tr.m_req, 3, 5013, "The definition is currently checked out to user %1 for edit.", checkedUser.toString(), "");
				return cleared;
			}
			else
				cleared = true;

			try
			{
				File f = new File( stagingFile);
				f.delete();
			}
			catch( Exception e)
			{
			}

			m_env.respond( tr.m_req);
		}
		
		return cleared;
	}
	
	/**
	 * Only the holder may release. Others get 5014 when nobody holds it or 5013 naming the holder,
	 * and unlike clear, the staging file is left in place.
	 */
	protected void handleReleaseStaging( trans tr)
	{
		StringBuffer checkedUser = new StringBuffer();
		StringBuffer curRev = new StringBuffer();
		StringBuffer err = new StringBuffer();

		if( !getCheckoutStatus( checkedUser, curRev, err))
		{
			m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
		}
		else
		{
			if( !tr.m_req.m_user.equals( checkedUser.toString()))
			{
				if( checkedUser.length() == 0)
				{
					m_env.respond( tr.m_req, 3, 5014, "The definition is not currently checked out to you.");
				}
				else
				{
					m_env.respond( tr.m_req, 3, 5013, "The definition is currently checked out to user %1 for edit.", checkedUser.toString(), "");
				}
			}
			else
			{
				if( !unCheckout( tr.m_req.m_user, err))
				{
					m_env.respond( tr.m_req, 3, 5012, "An error occurred due to an XDS error (%1).", err.toString(), "");
				}
				else
					m_env.respond( tr.m_req);
			}
		}
	}

	/**
	 * First asks the gateway to delete this id's temporary row in the process table and stops on
	 * any failure. It then creates the element with the index values, info and "wfserver"
	 * attribute, records its short id and adds revision control. A failure in that last step
	 * leaves m_elementId already pointing at the created element.
	 */
	protected boolean makeDefElement( String sClass, String eClass, String file, StringBuffer err)
	{
		int ret;
		asysTransact out, in;

		asysConnectGateway c = new asysConnectGateway( m_id, m_env.m_cmnds, false);
		out = getGatewayTrans( asysCmnd.PROCESS_DB_DELTEMPPROC);
		asysParmHashtable p = (asysParmHashtable)out.m_parm;
		p.setValue( "table", m_env.m_procTable);
		p.setValue( "id", m_id);
		in = c.xmit( out);
		// Null means the gateway could not be reached; the connection keeps the reason.
		if( in == null)
		{
			err.append( c.m_lastError);
			return false;
		}
		else
			if( in.m_rCode != 0)
			{
				err.append( in.m_errMsg);
				return false;
			}
		
		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);

		asysUsrElement e = new asysUsrElement( asys);
		e.m_archive = m_env.m_defArchive;
		e.addIndexValue( m_env.m_procTable, "Id", m_id);
		e.addIndexValue( m_env.m_procTable, "Descr", m_descr);
		e.addIndexValue( m_env.m_procTable, "ProcClass", m_procClass);
		e.addIndexValue( m_env.m_procTable, "State", Integer.toString( m_state));
		e.addIndexValue( m_env.m_procTable, "UserSClass", m_userSClass);
		e.addIndexValue( m_env.m_procTable, "AdminSClass", m_adminSClass);
		e.setInfo( m_descr, sClass, eClass, file);
		e.setExAttribute( "wfserver", m_env.m_localAgents.getOurTarget());
		if( (ret = e.create( m_env.m_xvarmGateway)) != 0)
		{
			err.append( e.m_lastError);
			return false;
		}
		m_elementId = e.getShortID();
			
		asysUsrVersionElement ve = new asysUsrVersionElement( asys);
		ret = ve.addRevisionControl( e.m_elementId, "1", "0", "Added by PROCESS agent");
		if( ret != 0)
		{
			err.append( ve.m_lastError);
			return false;
		}

		return true;
	}

	/**
	 * Writes the content of this definition's element into file.
	 */
	protected boolean retrieveElement( String file, StringBuffer err)
	{
		int ret;

		asysConnectSrvr c = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrElement e = new asysUsrElement( c);
		e.m_elementId = m_elementId;
		ret = e.getContent( file);
		if( ret != 0)
		{
			err.append( e.m_lastError);
			return false;
		}

		return true;
	}


	/**
	 * Same as above for any element id, such as a revision's component id from getAllRevisions.
	 */
	protected boolean retrieveElement( String eid, String file, StringBuffer err)
	{
		int ret;

		asysConnectSrvr c = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrElement e = new asysUsrElement( c);
		e.m_elementId = eid;
		ret = e.getContent( file);
		if( ret != 0)
		{
			err.append( e.m_lastError);
			return false;
		}

		return true;
	}

	protected boolean deleteDefElement( StringBuffer err)
	{
		int ret;

		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrElement e = new asysUsrElement( asys);
		e.m_elementId = m_elementId;
		ret = e.delete();
		if( ret != 0)
		{
			err.append( e.m_lastError);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Descr and AdminSClass are always written, even when empty, but UserSClass only when
	 * non-empty, so a null or empty uClass keeps the stored value.
	 */
	protected boolean updateDefIdx( String eid, String descr, String uClass, String aClass, StringBuffer err)
	{
		int ret;

		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrIndex idx = new asysUsrIndex( asys);
		idx.setIndex( m_env.m_procTable);
		idx.addIndexValue( "Descr", descr);
		if( uClass != null && uClass.length() > 0)
			idx.addIndexValue( "UserSClass", uClass);
		idx.addIndexValue( "AdminSClass", aClass);
		ret = idx.update( eid);
		if( ret != 0)
		{
			err.append( idx.m_lastError);
			return false;
		}
		return true;
	}

	/**
	 * Results are appended, so callers pass empty buffers; the handlers treat an empty checkedUser
	 * as "no holder".
	 */
	protected boolean getCheckoutStatus( StringBuffer checkedUser, StringBuffer curRev, StringBuffer err)
	{
		int ret;
		
		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrVersionElement ve = new asysUsrVersionElement( asys);
		ret = ve.retrieveStatus( m_elementId);
		if( ret != 0)
		{
			err.append( ve.m_lastError);
			return false;
		}
		
		checkedUser.append( ve.m_checkedUser);
		curRev.append( ve.m_currentRev);
		
		return true;
	}

	/**
	 * The gateway reply is copied onto t whatever the outcome, so on false the caller can answer t
	 * directly with the error it carries.
	 */
	protected boolean checkProcAuthority( String auth, asysTransact t)
	{
		asysTransact out, in;
		
		out = getGatewayTrans( asysCmnd.PROCESS_DB_HASPROCAUTH, t);
		asysParmHashtable p = (asysParmHashtable)out.m_parm;
		p.setValue( "id", m_id);
		p.setValue( "table", m_env.m_procTable);
		p.setValue( "auth", auth);
		
		asysConnectGateway c = new asysConnectGateway( m_id, m_env.m_cmnds, false);
		in = c.xmit( out);
		setGatewayResults( in, t);
		if( in == null || in.m_rCode != 0)
			return false;

		return true;
	}
	
	/**
	 * Same check as checkProcAuthority, but against this process's user security class and the
	 * caller's user name.
	 */
	protected boolean checkUserAuthority( String auth, asysTransact t)
	{
		asysTransact out, in;
		
		out = getGatewayTrans( asysCmnd.PROCESS_DB_HASPROCUSRAUTH, t);
		asysParmHashtable p = (asysParmHashtable)out.m_parm;
		p.setValue( "usersclass", m_userSClass);
		p.setValue( "user", t.m_user);
		p.setValue( "auth", auth);

		asysConnectGateway c = new asysConnectGateway( m_id, m_env.m_cmnds, false);
		in = c.xmit( out);
		setGatewayResults( in, t);
		if( in == null || in.m_rCode != 0)
			return false;
		
		return true;
	}
	
	/**
	 * Sends all of the request's parameters for verification. Success returns true and leaves t
	 * untouched; failure copies the error onto t and answers it here, so callers must not respond
	 * again.
	 */
	public boolean checkUserCredentials( asysTransact t)
	{
		asysTransact out, in;
		
		out = getGatewayTrans( asysCmnd.NATIVE_VERIFYUSER, t);
		setParms( t, out);
		
		asysConnectGateway c = new asysConnectGateway( m_id, m_env.m_cmnds, false);
		in = c.xmit( out);
		if( in != null && in.m_rCode == 0)
		{
			return true;
		}
		setGatewayResults(in, t);
		m_env.respond( t);

		return false;
	}

	protected boolean unCheckout( String checkedUser, StringBuffer err)
	{
		int ret;
	
		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrVersionElement ve = new asysUsrVersionElement( asys);
		// Impersonation makes the release count as done by the holder rather than by the agent.
		ve.m_impersonate = checkedUser;
		ret = ve.unCheckOut( m_elementId, "1", "XPROC", false);
		if( ret != 0)
		{
			err.append( ve.m_lastError);
			return false;
		}
	
		return true;
	}

	protected boolean checkout( String checkedUser, StringBuffer err)
	{
		int ret;
	
		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrVersionElement ve = new asysUsrVersionElement( asys);
		// Checks out in checkedUser's name, so later status reads report that user as holder.
		ve.m_impersonate = checkedUser;
		ret = ve.checkOut( m_elementId, "1", "XPROC", 0, false);
		if( ret != 0)
		{
			err.append( ve.m_lastError);
			return false;
		}
	
		return true;
	}

	protected boolean checkin( String checkedUser, String rev, String file, String eClass, StringBuffer err)
	{
		int ret;
	
		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrVersionElement ve = new asysUsrVersionElement( asys);
		ve.m_impersonate = checkedUser;
		
		// Joins gateway, element and class with "::"; for example, gateway G, element E7 and class
		// C give "G::E7::C".
		String fullEid = m_env.m_xvarmGateway + "::" + m_elementId + "::" + eClass;
		ret = ve.checkIn( fullEid, "1", "1", rev, "XPROC", file, "", m_env.m_defArchive, false);
		if( ret != 0)
		{
			err.append( ve.m_lastError);
			return false;
		}
	
		return true;
	}

	/**
	 * Walks the revisions of the first version, indexes 0, 1, 2 and so on, until an empty revision
	 * is returned. Each revision and its component id are appended to revs and eids together, so
	 * the same index pairs them: two revisions take three calls, the third returning empty.
	 */
	protected boolean getAllRevisions( Vector revs, Vector eids, StringBuffer err)
	{
		int ret;

		asysConnectSrvr asys = new asysConnectSrvr( m_id, m_env.m_cmnds, false);
		asysUsrVersionElement ve = new asysUsrVersionElement( asys);
		ret = ve.retrieveRevisionTree( m_elementId);
		if( ret != 0)
		{
			err.append( ve.m_lastError);
			return false;
		}
		
		StringBuffer user = new StringBuffer();
		StringBuffer when = new StringBuffer();
		String ver = ve.getRevTVersion( 0, user);
		int revIdx = 1;
		String rev = ve.getRevTRevision( ver, 0, user, when);
		while( rev.length() > 0)
		{
			String eid = ve.getCompId( ver, rev);
			revs.addElement( rev);
			eids.addElement( eid);
			rev = ve.getRevTRevision( ver, revIdx, user, when);
			revIdx++;
		}
		return true;
	}

	// Whether a file named by a request lies in the edit folder, the one folder whose files
	// clients read and write
	protected boolean isInEditDir( String fName) throws java.io.IOException
	{
		// Canonical paths resolve ".." and links, so "edit/../x" falls outside. The added
		// separator keeps a sibling such as "editx" from matching and excludes the edit folder
		// itself. IOException comes from canonicalizing either path.
		return new File( fName).getCanonicalPath().startsWith( new File( m_env.m_editDir).getCanonicalPath() + File.separator);
	}

	// Auth codes have the form "user##purpose"
	protected String parseAuthCode( String authCode)
	{
		// Only the first "##" splits the code, and pos must be above 0, so "u1##edit" gives "u1"
		// while "##edit" or a code without "##" gives "".
		int pos = authCode.indexOf( "##");
		if( pos > 0)
			return authCode.substring( 0, pos);

		return "";
	}

	protected String makeAuthCode( String user, String purpose)
	{
		// parseAuthCode gets user back only when user contains no "##" and is not empty.
		return user + "##" + purpose;
	}
}
