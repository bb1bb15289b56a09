/*
 * Handles administrative requests on external index definitions with their fields, and on external
 * element class definitions with their attributes. Each handler reads its inputs from the
 * parameter table p and hands the database work to a defs object. Each change handler first calls
 * a check...AdminLevel method, which resolves the admin security class and then either confirms
 * the needed access token or requests it and stops. The defs call reports through an int code and
 * an err buffer, which set...Results turns into state on ts: a pool to connect, an error reply,
 * result data, or plain completion. Change handlers then mark the touched pools for commit on OK
 * and for rollback otherwise, while the read handlers skip the admin check and attach an ADMIN_*
 * filter token to their results.
 */
package com.melrelix.agents.data.common;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

/**
 * Has no fields of its own. All per-request state lives in the asysTransState passed to each
 * method, and the pool names and defs object come from the caller.
 */
public class cmdBase {
	/**
	 * Reads with no admin check. Both connections are fetched even when getCon yields null and are
	 * handed to getAdminResults, whose NEEDCON code lets setExtIndexResults ask for the missing
	 * pool. On success the rows go out under the ADMIN_* filter token.
	 */
	protected void handleGetExtIndexes(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		Object				con,mcon;
		asysParmResult		res;
		StringBuffer		err;
		int					ret;

		mcon = ts.m_db.getCon(mainPool);
		con = ts.m_db.getCon(defPool);
		res = new asysParmResult();
		err = new StringBuffer();
		ret = defs.getAdminResults(con,mcon,res,err);
		setExtIndexResults(ret, res, ts, err,"ADMIN_*",mainPool,defPool);
	}

	/**
	 * Same flow as handleGetExtIndexes, but lists the fields of the index named by the indexid
	 * parameter, passed to getFieldResults exactly as getValue returns it.
	 */
	protected void handleGetIndexFields(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		Object				mcon,con;
		int					ret;
		asysParmResult		res;
		StringBuffer		err;
		String				indexId;
		
		mcon = ts.m_db.getCon(mainPool);
		con = ts.m_db.getCon(defPool);
		res = new asysParmResult();
		err = new StringBuffer();
		indexId = p.getValue("indexid");
			
		ret = defs.getFieldResults(indexId, con,mcon,res,err);
		setExtIndexResults(ret,res,ts,err,"ADMIN_*",mainPool,defPool);
	}

	/**
	 * The new index has no stored record yet, so the requested adminsclass itself is checked for
	 * ADMIN_CREATE, with exists false. Connections are taken and createIndex run only after that
	 * passes. Because res is null, success ends with m_state 8 rather than returned data.
	 */
	protected void handleAddIndex(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		String adminSClass;
		StringBuffer		err;
		Object				mcon,con;
		int					ret;
		
		err = new StringBuffer();

		adminSClass = p.getValue("adminsclass");
		if (checkExtIndexAdminLevel(ts,adminSClass,"ADMIN_CREATE",false,null,err,mainPool,defPool,defs) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			ret = defs.createIndex(con,mcon,p.getValue("indexid"),
					p.getValue("descr"),
					p.getValue("usersclass"),
					p.getValue("adminsclass"),
					0,p.getValue("php"),
					p.getValue("workspace"),
					p.getValue("smodule"),err);
			setExtIndexResults(ret,null,ts,err,"",mainPool,defPool);
			// Index creation writes through both connections, so both pools are committed or
			// rolled back together on the single return code.
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(mainPool);
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(mainPool);
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Looks up the stored admin class of indexid and needs ADMIN_DELETE on it. The delete touches
	 * both pools, so both commit or both roll back depending on the code from deleteIndex.
	 */
	protected void handleDelIndex(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		StringBuffer		err;
		Object				mcon,con;
		String				id;
		int					ret;
		
		err = new StringBuffer();
		id = p.getValue("indexid");
		if (checkExtIndexAdminLevel(ts,id,"ADMIN_DELETE",true,null,err,mainPool,defPool,defs) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			ret = defs.deleteIndex(con, mcon,id,err);
			setExtIndexResults(ret, null, ts, err,"",mainPool,defPool);
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(mainPool);
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(mainPool);
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Needs ADMIN_UPDATE on the index's current admin class and, if adminsclass changes, rights on
	 * both the old and the new class before updateIndex runs.
	 */
	protected void handleUpdIndex(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		StringBuffer err;
		Object				mcon,con;
		int					ret;
		String				usersClass;
		String				adminSClass;
		String				workspace;
		String				smodule;
		String				php;
		String				id;
		String				descr;
		StringBuffer		oldSClass;

		err = new StringBuffer();
		oldSClass = new StringBuffer();
		id = p.getValue("indexid");
		// Because && short-circuits, checkChangeSClass runs only after the level check passes, and
		// by then oldSClass has been filled through the adminRet argument.
		if (checkExtIndexAdminLevel(ts,id,"ADMIN_UPDATE",true,oldSClass,err,mainPool,defPool,defs)	== true &&
			checkChangeSClass(ts,oldSClass.toString(),p.getValue("adminsclass")) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			descr = p.getValue("descr");
			usersClass = p.getValue("usersclass");
			adminSClass = p.getValue("adminsclass");
			php = p.getValue("php");
			workspace = p.getValue("workspace");
			smodule = p.getValue("smodule");
			ret = defs.updateIndex(con,mcon,id,descr,usersClass,adminSClass,
					php,workspace,smodule,err);
			setExtIndexResults(ret, null, ts, err,"",mainPool,defPool);
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(mainPool);
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(mainPool);
				ts.setPoolRollback(defPool);
			}
		}
	}

	//
	// Enabling an index only commits or rolls back the definition pool.
	//
	protected void handleEnableIndex(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		StringBuffer err;
		Object				mcon,con;
		int					ret;
		String				id;

		err = new StringBuffer();
		id = p.getValue("indexid");
		if (checkExtIndexAdminLevel(ts,id,"ADMIN_UPDATE",true,null,err,mainPool,defPool,defs) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			// A missing or non-numeric enable value throws NumberFormatException here, after the
			// admin check but before enableIndex runs, so no pool commit or rollback is set.
			ret = defs.enableIndex(con,mcon,id,Integer.parseInt(p.getValue("enable")),err);
			setExtIndexResults(ret, null, ts, err,"",mainPool,defPool);
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Adding a field counts as an update of its index, so ADMIN_UPDATE on the index's stored admin
	 * class is required. The index comes from indexid, while the field's own key comes from the id
	 * parameter.
	 */
	protected void handleAddIndexField(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		StringBuffer err;
		Object				mcon,con;
		int					ret;
		String				id,fieldId;
		String				descr,map,mask;
		int					size;
		int					enable;
		String				searchVM;

		err = new StringBuffer();
		id = p.getValue("indexid");
		if (checkExtIndexAdminLevel(ts,id,"ADMIN_UPDATE",true,null,err,mainPool,defPool,defs) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			descr = p.getValue("descr");
			fieldId = p.getValue("id");
			map = p.getValue("map");
			size = Integer.parseInt(p.getValue("size"));
			// New fields are always created enabled, since no enable value is read from the
			// request.
			enable = 1;
			mask = p.getValue("mask");
			searchVM = p.getValue("searchvm");
			// Only the definition pool is committed or rolled back, even though mcon is passed in.
			ret = defs.addIndexField(con,mcon,id,fieldId,descr,map,size,enable,mask,searchVM,err);
			setExtIndexResults(ret, null, ts, err,"",mainPool,defPool);
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Mirrors handleAddIndexField, including the fixed enable of 1, so an update also leaves the
	 * field enabled. A size that does not parse as an int throws before updateIndexField is
	 * reached.
	 */
	protected void handleUpdIndexField(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		StringBuffer err;
		Object				mcon,con;
		int					ret;
		String				id,fieldId;
		String				descr,map,mask;
		int					size;
		int					enable;
		String				searchVM;

		err = new StringBuffer();
		id = p.getValue("indexid");
		if (checkExtIndexAdminLevel(ts,id,"ADMIN_UPDATE",true,null,err,mainPool,defPool,defs) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			descr = p.getValue("descr");
			fieldId = p.getValue("id");
			map = p.getValue("map");
			size = Integer.parseInt(p.getValue("size"));
			enable = 1;
			mask = p.getValue("mask");
			searchVM = p.getValue("searchvm");
			ret = defs.updateIndexField(con,mcon,id,fieldId,descr,map,size,enable,mask,searchVM,err);
			setExtIndexResults(ret, null, ts, err,"",mainPool,defPool);
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Removes the field named by id from the index named by indexid under ADMIN_UPDATE, committing
	 * or rolling back only the definition pool.
	 */
	protected void handleDelIndexField(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		StringBuffer err;
		Object				mcon,con;
		int					ret;
		String				id;
		String				fieldId;

		err = new StringBuffer();
		id = p.getValue("indexid");
		if (checkExtIndexAdminLevel(ts,id,"ADMIN_UPDATE",true,null,err,mainPool,defPool,defs) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			fieldId = p.getValue("id");
			ret = defs.deleteIndexField(con,mcon,id,fieldId,err);
			setExtIndexResults(ret, null, ts, err,"",mainPool,defPool);
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	protected void handleReorderIndexField(asysTransState ts, asysParmHashtable p,
			String mainPool, String defPool, defsExtIndex defs) {
		StringBuffer err;
		Object				mcon,con;
		int					ret;
		String				id,fieldId;
		int					direction;

		//
		// Moves the field within the index in the given direction; requires
		// ADMIN_UPDATE on the index.
		//
		err = new StringBuffer();
		id = p.getValue("indexid");
		if (checkExtIndexAdminLevel(ts,id,"ADMIN_UPDATE",true,null,err,mainPool,defPool,defs) == true) {
			mcon = ts.m_db.getCon(mainPool);
			con = ts.m_db.getCon(defPool);
			fieldId = p.getValue("id");
			// direction is passed through as parsed, and its accepted values are decided inside
			// updateIndexFieldOrder. A non-numeric value throws before the call.
			direction = Integer.parseInt(p.getValue("direction"));
			ret = defs.updateIndexFieldOrder(con,mcon,id,fieldId,direction,err);
			setExtIndexResults(ret, null, ts, err,"",mainPool,defPool);
			if (ret == defsExtIndex.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Element class reads use only the definition pool, so a NEEDCON result can only ask for
	 * defPool. No admin check is made, and results carry the ADMIN_* filter token.
	 */
	protected void handleGetExtEClasses(asysTransState ts, asysParmHashtable p,
			String defPool, defsExtEClass defs) {
		Object				con;
		asysParmResult		res;
		StringBuffer		err;
		int					ret;
		
		con = ts.m_db.getCon(defPool);
		res = new asysParmResult();
		err = new StringBuffer();
		ret = defs.getAdminResults(con, res, err);
		setExtEClassResults(ret, res, ts, err,"ADMIN_*",defPool);
	}

	/**
	 * As with indexes, the requested adminsclass is checked for ADMIN_CREATE, since no class
	 * record exists yet.
	 */
	protected void handleAddEClass(asysTransState ts, asysParmHashtable p,
			String defPool, defsExtEClass defs) {
		String adminSClass;
		StringBuffer		err;
		Object				con;
		int					ret;
		
		err = new StringBuffer();
		
		adminSClass = p.getValue("adminsclass");
		if (checkExtEClassAdminLevel(ts,adminSClass,"ADMIN_CREATE",false,null,err,defPool,defs) == true) {
			con = ts.m_db.getCon(defPool);
			// The three container values are parsed inside the argument list, so a bad one throws
			// after the connection is fetched but before create runs.
			ret = defs.create(con, p.getValue("classid"),
					p.getValue("descr"), 
					Integer.parseInt(p.getValue("icontainer")),
					Integer.parseInt(p.getValue("econtainer")),
					Integer.parseInt(p.getValue("dcontainer")),
					p.getValue("usersclass"),
					adminSClass, err);
			setExtEClassResults(ret, null, ts, err,"",defPool);
			if (ret == defsExtEClass.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Checks ADMIN_DELETE against the stored admin class of classid, and only then deletes and
	 * commits or rolls back the definition pool.
	 */
	protected void handleDelEClass(asysTransState ts, asysParmHashtable p,
			String defPool, defsExtEClass defs) {
		StringBuffer		err;
		Object				con;
		String				id;
		int					ret;
		
		err = new StringBuffer();
		id = p.getValue("classid");
		if (checkExtEClassAdminLevel(ts,id,"ADMIN_DELETE",true,null,err,defPool,defs) == true) {
			con = ts.m_db.getCon(defPool);
			ret = defs.delete(id,con,err);
			setExtEClassResults(ret, null, ts, err,"",defPool);
			if (ret == defsExtEClass.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Same two-step check as handleUpdIndex: first ADMIN_UPDATE on the current admin class, then,
	 * only if that passes, checkChangeSClass between the class copied into oldSClass and the
	 * requested adminsclass.
	 */
	protected void handleUpdEClass(asysTransState ts, asysParmHashtable p,
			String defPool, defsExtEClass defs) {
		StringBuffer		err;
		Object				con;
		int					ret;
		String				id;
		StringBuffer		oldSClass;

		err = new StringBuffer();
		oldSClass = new StringBuffer();
		id = p.getValue("classid");
		if (checkExtEClassAdminLevel(ts,id,"ADMIN_UPDATE",true,oldSClass,err,defPool,defs) == true &&
			checkChangeSClass(ts,oldSClass.toString(),p.getValue("adminsclass")) == true) {
			con = ts.m_db.getCon(defPool);
			ret = defs.update(con,id,
					p.getValue("descr"),
					Integer.parseInt(p.getValue("icontainer")),
					Integer.parseInt(p.getValue("econtainer")),
					Integer.parseInt(p.getValue("dcontainer")),
					p.getValue("usersclass"),
					p.getValue("adminsclass"),err);
			setExtEClassResults(ret, null, ts, err,"",defPool);
			if (ret == defsExtEClass.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Lists the attributes of the class named by eclassid, a different parameter name from the
	 * classid read by the attribute change handlers.
	 */
	protected void handleGetEClassAttrs(asysTransState ts, asysParmHashtable p,
			String defPool, defsExtEClass defs) {
		Object					con;
		asysParmResult		res;
		StringBuffer			err;
		int						ret;
		
		con = ts.m_db.getCon(defPool);
		res = new asysParmResult();
		err = new StringBuffer();
		ret = defs.getAttrResults(p.getValue("eclassid"),con, res, err);
		setExtEClassResults(ret, res, ts, err,"ADMIN_*",defPool);
	}

	/**
	 * Attribute changes count as updates of the class, so ADMIN_UPDATE on its stored admin class
	 * is needed before addAttr stores the attr and val pair.
	 */
	protected void handleAddEClassAttr(asysTransState ts, asysParmHashtable p,
			String defPool, defsExtEClass defs) {
		StringBuffer		err;
		Object				con;
		int					ret;
		String				id;

		err = new StringBuffer();
		id = p.getValue("classid");
		if (checkExtEClassAdminLevel(ts,id,"ADMIN_UPDATE",true,null,err,defPool,defs) == true) {
			con = ts.m_db.getCon(defPool);
			ret = defs.addAttr(con,id,p.getValue("attr"),p.getValue("val"),err);
			setExtEClassResults(ret, null, ts, err,"",defPool);
			if (ret == defsExtEClass.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Removes the named attr from the class under ADMIN_UPDATE, with commit or rollback on the
	 * definition pool only.
	 */
	protected void handleDelEClassAttr(asysTransState ts, asysParmHashtable p,
			String defPool, defsExtEClass defs) {
		StringBuffer		err;
		Object				con;
		int					ret;
		String				id;

		err = new StringBuffer();
		id = p.getValue("classid");
		if (checkExtEClassAdminLevel(ts,id,"ADMIN_UPDATE",true,null,err,defPool,defs) == true) {
			con = ts.m_db.getCon(defPool);
			ret = defs.deleteAttr(con,id,p.getValue("attr"),err);
			setExtEClassResults(ret, null, ts, err,"",defPool);
			if (ret == defsExtEClass.OK) {
				ts.setPoolCommit(defPool);
			} else {
				ts.setPoolRollback(defPool);
			}
		}
	}

	/**
	 * Tests the code for NEEDCON, then for DBERROR. Any other code, OK or not, is decided by res
	 * alone: data present gives m_state 7 with the access filter token, and absent gives m_state
	 * 8. The access string is used only when res is non-null.
	 */
	protected void setExtIndexResults(int ret, asysParmResult res, asysTransState ts, 
		StringBuffer err, String access,String mainPool,String defPool) {
		
		//
		// ret 1: a pool connection is missing, ret 2: database error.
		//
		if (ret == defsExtIndex.NEEDCON) {
			ts.m_state = 1;
			// Only one pool is named per pass, and defPool is tested first; when it is connected,
			// the missing one is taken to be mainPool. Example: with both connections null,
			// m_needPool becomes defPool.
			Object con = ts.m_db.getCon(defPool);
			if (con == null) ts.m_db.m_needPool = defPool;
			else ts.m_db.m_needPool = mainPool;
		}
		else if (ret == defsExtIndex.DBERROR) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6431;
			ts.m_resDefMsg = "Error accessing the database external index/field tables (%1).";
			// The err text from the defs call is carried out in m_resIns1 next to the default
			// message.
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}
		else if (res != null) {
			ts.m_resData = res;
			ts.m_auth.addFilterResToken(access);
			ts.m_state = 7;
		}
		else ts.m_state = 8;
	}

	/**
	 * Returns true only when the caller already holds level on the admin class. With exists true,
	 * the class is looked up from the stored index id and copied into adminRet if one is given.
	 * With exists false, id is used as the class itself. A missing token is requested by adding it
	 * and setting m_state 7, and false is returned so the handler stops.
	 */
	protected boolean checkExtIndexAdminLevel(asysTransState ts, String id, String level, boolean exists,
				StringBuffer adminRet, StringBuffer err, String mainPool, String defPool, defsExtIndex defs) {
		boolean okContinue;
		String adminSClass;
		Object mcon,con;
		
		okContinue = false;
		mcon = ts.m_db.getCon(mainPool);
		con = ts.m_db.getCon(defPool);
		if (exists == true) {
			adminSClass = defs.getAdminSClass(con,mcon,id,err);
			if (adminRet != null) adminRet.append(adminSClass);
		}
		else adminSClass = id;
		// Outcomes by class and err: a class with no err goes to the token test, and an empty
		// class with err is a DBERROR. An empty class with no err is treated as NEEDCON, so an
		// empty adminsclass on a create also asks for a pool. A non-empty class with err text
		// matches no branch and returns false without touching m_state here.
		if ((adminSClass.length() != 0) && (err.length() == 0)) {
			if (ts.m_auth.getAccessToken(adminSClass,level) == null) {
				ts.m_auth.addAccessToken(adminSClass,level);
				ts.m_state = 7;
			}
			else okContinue = true;
		} else if ((adminSClass.length() == 0) && (err.length() > 0)) {
			setExtIndexResults(defsExtIndex.DBERROR,null,ts,err,"",mainPool,defPool);
		} else if ((adminSClass.length() == 0) && (err.length() == 0)) {
			setExtIndexResults(defsExtIndex.NEEDCON,null,ts,err,"",mainPool,defPool);
		}
		return okContinue;		
	}

	/**
	 * Same mapping as setExtIndexResults with a different reason code. Only one pool is involved,
	 * so NEEDCON names defPool without testing which connection is null.
	 */
	protected void setExtEClassResults(int ret, asysParmResult res, asysTransState ts, 
			StringBuffer err,String access,String defPool) {
		if (ret == defsExtEClass.NEEDCON) {
			ts.m_state = 1;
			ts.m_db.m_needPool = defPool;
		}
		else if (ret == defsExtEClass.DBERROR) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6430;
			ts.m_resDefMsg = "Error accessing the database external element class tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}
		else if (res != null) {
			ts.m_resData = res;
			ts.m_auth.addFilterResToken(access);
			ts.m_state = 7;
		}
		else ts.m_state = 8;
	}
	
	/**
	 * Element class version of checkExtIndexAdminLevel, looking up the admin class through the
	 * definition connection only. Its outcomes and return value follow the same four cases.
	 */
	protected boolean checkExtEClassAdminLevel(asysTransState ts, String id, String level, boolean exists,
			StringBuffer adminRet, StringBuffer err, String defPool, defsExtEClass defs) {
		boolean okContinue;
		String adminSClass;
		Object con;
		
		okContinue = false;
		con = ts.m_db.getCon(defPool);
		if (exists == true) {
			adminSClass = defs.getAdminSClass(con,id,err);
			if (adminRet != null) adminRet.append(adminSClass);
		}
		else adminSClass = id;
		if ((adminSClass.length() != 0) && (err.length() == 0)) {
			if (ts.m_auth.getAccessToken(adminSClass,level) == null) {
				ts.m_auth.addAccessToken(adminSClass,level);
				ts.m_state = 7;
			}
			else okContinue = true;
		} else if ((adminSClass.length() == 0) && (err.length() > 0)) {
			setExtEClassResults(defsExtEClass.DBERROR,null,ts,err,"",defPool);
		} else if ((adminSClass.length() == 0) && (err.length() == 0)) {
			setExtEClassResults(defsExtEClass.NEEDCON,null,ts,err,"",defPool);
		}
		return okContinue;
	}

	/**
	 * Returns true when the old and new admin classes are equal. Otherwise it needs ADMIN_DELETE
	 * on the old class and ADMIN_CREATE on the new one. Both tests run, so a caller lacking both
	 * tokens has both requested in one pass, ending with m_state 7 and false.
	 */
	private boolean checkChangeSClass(asysTransState ts, String oldId, String newId) {
		boolean okContinue;
		
		okContinue = true;
		// oldId comes from StringBuffer.toString and so is never null, while newId is whatever
		// getValue returned for adminsclass.
		if (!oldId.equals(newId)) {
			if (ts.m_auth.getAccessToken(oldId,"ADMIN_DELETE") == null) {
				ts.m_auth.addAccessToken(oldId,"ADMIN_DELETE");
				ts.m_state = 7;
				okContinue = false;
			}
			if (ts.m_auth.getAccessToken(newId,"ADMIN_CREATE") == null) {
				ts.m_auth.addAccessToken(newId,"ADMIN_CREATE");
				ts.m_state = 7;
				okContinue = false;
			}
		}
		return okContinue;	
	}
	
}
