/*
 * Finds a license data object and a license controller at run time by trying the classes zzvA to
 * zzvZ, then zwvA to zwvZ, in com.melrelix.base.opt, and keeping the first of each that can be
 * built with no arguments. initialize gives the data object a directory and port and passes it to
 * the controller. It stores both objects only when every step succeeds. Until then acquire reports
 * an error, release and close do nothing, and the retrieve methods return null.
 */
package com.melrelix.base;

import com.melrelix.base.opt.zwv;
import com.melrelix.base.opt.zzv;

import java.io.File;
import java.lang.reflect.Constructor;

public class asysLicenseMngr {
	private zzv m_data;
	private zwv m_controller;
	private String m_szConfigFile;
	private int m_nPortNumber;
	private String m_hostName;
	private String m_licFilePath;

	public asysLicenseMngr(String szConfigFile, int nPortNumber) {
		m_szConfigFile = szConfigFile;
		m_nPortNumber = nPortNumber;
	}
	
	public asysLicenseMngr(String szConfigFile, int nPortNumber, String ipaddr, String licFilePath) {
		m_szConfigFile = szConfigFile;
		m_nPortNumber = nPortNumber;
		m_hostName = ipaddr;
		m_licFilePath = licFilePath;
	}
	
	public boolean initialize(StringBuffer err) {
		zzv lData = null;
		zwv lController = null;
		// The 26 letters are the class name suffixes, tried in order.
		String cEnds = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i=0; i<26; i++) {
			try {
				String cName = "com.melrelix.base.opt." 
					+ "zzv" + cEnds.charAt(i);
				Class dClass = Class.forName(cName);
				Object[] args = new Object[0];
				@SuppressWarnings("unchecked")
				Constructor[] cons = dClass.getConstructors();
				// Uses the first public constructor with an empty argument list. Any failure, such
				// as a missing class or a constructor that needs arguments, is swallowed and the
				// next letter is tried.
				lData = (zzv)cons[0].newInstance(args);
				break;
			}
			catch (Exception e) {
			}
		}
		if (lData == null) {
			err.append("Can't find a license data manager");
			return false;
		}
		String szPath = "";
		// An explicit license directory wins and gets a separator appended. Otherwise the config
		// file's directory is used with its trailing separator, e.g. C:\cfg\app.ini gives C:\cfg\.
		if (m_licFilePath!=null && !m_licFilePath.equalsIgnoreCase("")) {
			szPath = m_licFilePath + File.separatorChar;
		}
		else {
			//  get path to licence file from config
			int nIdx = m_szConfigFile.lastIndexOf("\\");
			// A backslash is looked for before a slash. A separator at index 0 is not accepted, so
			// a path like "/app.ini" leaves szPath empty.
			if (nIdx > 0) {
				szPath = m_szConfigFile.substring(0,nIdx+1);
			}
			else {
				nIdx = m_szConfigFile.lastIndexOf("/");
				if (nIdx > 0) szPath = m_szConfigFile.substring(0,nIdx+1);
			}
		}
		lData.setPath(szPath, m_nPortNumber);
		//  get controller
		for (int i=0; i<26; i++) {
			try {
				String cName = "com.melrelix.base.opt." 
					+ "zwv" + cEnds.charAt(i);
				Class lClass = Class.forName(cName);
				Object[] args = new Object[0];
				@SuppressWarnings("unchecked")
				Constructor[] cons = lClass.getConstructors();
				lController = (zwv)cons[0].newInstance(args);
				break;
			}
			catch (Exception e) {
			}
		}
		if (lController == null) {
			err.append("Can't find a license controller");
			return false;
		}
		// On failure this returns without storing either object, so the manager stays
		// uninitialized.
		if (!lController.a(lData, err, m_hostName)) {
			return false;
		}
		m_data = lData;
		m_controller = lController;
		return true;
	}

	public boolean acquire(String feature, int count, StringBuffer err) {
		if (m_controller != null) {
			return m_controller.b(feature, count, err);
		}
		// Reached only when initialize has not succeeded.
		err.append("No license controller");
		return false;
	}

	public void release(String feature, int count) {
		if (m_controller != null) {
			m_controller.d(feature, count);
		}
	}

	public void close() {
		if (m_controller != null) {
			m_controller.e();
		}
	}
	
	public asysParmList retrieve() {
		if (m_data != null) {
			return m_data.g();
		}
		return null;
	}
	
	public asysParmNameValue retrieveLicenseStatus() {
		if (m_data != null) {
			return m_data.h();
		}
		return null;
	}
}
