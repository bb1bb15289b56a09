package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysSqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores maps under the key "ENGINE:FIELDMAP" in m_FieldMaps. m_vFieldMaps keeps the same keys
 * upper case and sorted ascending, ignoring case.
 */
public class extDefIndexFieldMap
{
    //***
    //*** This class keeps track of Field Maps. A field map appears as follows
    //*** GatewayId:FieldMap=FieldName. So for example,
    //*** NITIS:cl_mimeUniqueName=dAlternateDocId
    //*** This translates a search for any mail document to mean that we give back
    //*** an ImagingRequestors DocId, instead of an Exchange Requestors DocId.
    //***
    
    protected Hashtable         m_FieldMaps = new Hashtable();
    protected Vector            m_vFieldMaps = new Vector();
    
    private extDefs             m_parent = null;
    
    //***
    //*** Constructor
    //***
    public extDefIndexFieldMap(extDefs parent)
    {
        m_parent = parent;
    }
    
    //***
    //*** Clear (empty) the field maps
    //***
    protected void clear()
    {
        // Only the hashtable is emptied. The sorted m_vFieldMaps keeps its keys.
        m_FieldMaps.clear();
    }
    
    //***
    //*** Get size of the field maps
    //***
    protected void size()
    {
        // The count is computed and thrown away. Callers get nothing back.
        m_FieldMaps.size();
    }
    
    //***
    //*** Read in a Field Map from the table
    //***
    protected void readDB(ResultSet rs) throws SQLException
    {
        String      gatewayId, fieldMap, fieldName;
        
        gatewayId = rs.getString("EngineId").trim();
        fieldMap = rs.getString("FieldMap").trim();
        fieldName = rs.getString("FieldName").trim();
        
        // Rows are keyed upper case, matching lookups, which upper-case their key.
        m_FieldMaps.put((gatewayId + ":" + fieldMap).toUpperCase(), fieldName);
        
        // checkFieldMap ignores duplicates silently, unlike addFieldMap1, which reports them.
        checkFieldMap(gatewayId + ":" + fieldMap);
    }
    
    //***
    //*** Add a Field Map to the table
    //***
    protected boolean addDB(Connection con, String szGatewayId, String fieldMap, String fieldName, StringBuffer err)
    {
        boolean     ret = false;
        String      sql = null;
        
        // we were given a null Engine Id, so lets make it "ALL"
        if (szGatewayId == null || szGatewayId.trim().length() <= 0)
        {
            szGatewayId = "ALL";
        }
        
        asysSqlUtils su = new asysSqlUtils("insert into " + m_parent.m_prefix + "asysExtFieldMap values (%s,%s,%s)");
        fieldMap = fieldMap.toUpperCase();
        String      key = (szGatewayId + ":" + fieldMap).toUpperCase();
        // A duplicate is rejected before the row is inserted, with the message in err.
        if (addFieldMap1(key, err) != 0)
        {
            return(false);
        }
        su.setParms(szGatewayId, fieldMap, fieldName);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        ret = m_parent.executeSql(con, sql, err);
        
        // add field map to array
        if (ret)
        {
            m_FieldMaps.put(key, fieldName);
        }
        else
        {
            deleteFieldMap1(key);
        }
        
        return(ret);
    }
    
    //***
    //*** Update a row in the asysExtFieldMap table
    //***
    protected boolean updateDB(Connection con, String oldGatewayId, String newGatewayId,
            String oldFieldMap, String newFieldMap, String newFieldName, StringBuffer err)
    {
        boolean     ret = false;
        String      sql = null;
        
        // we were given a null Engine Id, so lets make it "ALL"
        if (newGatewayId == null || newGatewayId.trim().length() <= 0)
        {
            newGatewayId = "ALL";
        }
        // Only the field maps are upper-cased. oldGatewayId is used as given, so it must match the
        // stored case and cannot be blank, because it is not changed to ALL.
        oldFieldMap = oldFieldMap.toUpperCase();
        newFieldMap = newFieldMap.toUpperCase();
        
        asysSqlUtils su = new asysSqlUtils("update " + m_parent.m_prefix + "asysExtFieldMap set EngineId=%s, FieldMap=%s, FieldName=%s where EngineId=%s and FieldMap=%s");
        su.setParms(newGatewayId, newFieldMap, newFieldName, oldGatewayId, oldFieldMap);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        ret = m_parent.executeSql(con, sql, err);
        
        // add field map to array
        if (ret)
        {
            // The sorted m_vFieldMaps is moved from the old key to the new one as well.
            m_FieldMaps.remove((oldGatewayId + ":" + oldFieldMap).toUpperCase());
            m_FieldMaps.put((newGatewayId + ":" + newFieldMap).toUpperCase(), newFieldName);
            deleteFieldMap1(oldGatewayId + ":" + oldFieldMap);
            checkFieldMap(newGatewayId + ":" + newFieldMap);
        }
        
        return(ret);
    }
    
    //***
    //*** Delete a Field Map from the table
    //***
    protected boolean deleteDB(Connection con, String fieldMap, StringBuffer err)
    {
        boolean     ret = false;
        String      sql = null;
        
        // A map given with no "engine:" prefix is taken to belong to ALL.
        String      szGatewayId = "ALL";
        fieldMap = fieldMap.toUpperCase();
        
        // check if we need to extract Engine Id from field map
        int nPos = fieldMap.indexOf(":");
        if (nPos >= 0)
        {
            szGatewayId = fieldMap.substring(0, nPos);
            fieldMap = fieldMap.substring(nPos+1);
        }
        
        // do query
        asysSqlUtils su = new asysSqlUtils("delete from " + m_parent.m_prefix + "asysExtFieldMap where EngineId=%s and FieldMap=%s");
        su.setParms(szGatewayId, fieldMap);
        sql = su.buildSql(m_parent.m_isUnicode, m_parent.m_dbType);
        ret = m_parent.executeSql(con, sql, err);
        
        // remove from local repositories
        if (ret)
        {
            m_FieldMaps.remove(szGatewayId + ":" + fieldMap);
            deleteFieldMap1(szGatewayId + ":" + fieldMap);
        }
        
        return(ret);
    }
    
    //***
    //*** Return the Field Name given the Field Map
    //***
    protected String getFieldMap1(String fieldMap)
    {
        String szFieldMap = null;
        // Upper-casing the whole key also upper-cases the engine part, matching the stored keys,
        // which are kept upper case.
        fieldMap = fieldMap.toUpperCase();
        
        //
        // we assume here that string is in correct format which is
        // engine:fieldmap where Engine can be the short option (ie. "NITIS"
        // or "ExchangeMailEngine" or "ALL", or an engine Id) and fieldmap is the
        // standard fieldmap value (ie. cl_mimeUniqueName) which is case insensitive
        //
        int nPos = fieldMap.indexOf(":");
        if (nPos >= 0)
        {
            // they gave engine:field...
            szFieldMap = (String) m_FieldMaps.get(fieldMap);
        }
        else
        {
            // they gave just field...
            szFieldMap = getFieldMap2(fieldMap);
        }
        
        return(szFieldMap);
    }
    
    //***
    //*** Return the Field Name given the Field Map
    //***
    protected String getFieldMap2(String fieldMap)
    {
        String szFieldMap = null;
        fieldMap = fieldMap.toUpperCase();
        
        // search generic first...
        szFieldMap = "ALL:" + fieldMap;
        // A generic ALL mapping takes priority over a mapping specific to this engine.
        szFieldMap = (String) m_FieldMaps.get(szFieldMap);
        
        // now, if not found, search for this engines field
        if (szFieldMap == null)
        {
            // nope, not found. so let's see if they have a custom name
            szFieldMap = (m_parent.m_ourEngine + ":" + fieldMap).toUpperCase();
            szFieldMap = (String) m_FieldMaps.get(szFieldMap);
        }
        
        return(szFieldMap);
    }
    
    //***
    //*** Check the vector holding field Maps for this field map
    //***
    private void checkFieldMap(String fieldMap)
    {
        boolean     blnFound = false;
        int         nCmp = 0;
        
        fieldMap = fieldMap.toUpperCase();
        
        for (int i=0; i<m_vFieldMaps.size(); i++)
        {
            String field = (String) m_vFieldMaps.elementAt(i);
            // This is an insertion sort step. The first entry that sorts after the key marks where
            // it goes, and no greater entry means it goes at the end.
            nCmp = field.compareToIgnoreCase(fieldMap);
            if (nCmp == 0)
            {
                blnFound = true;
                break;
            }
            else if (nCmp > 0)
            {
                // found it before...
                blnFound = true;
                m_vFieldMaps.insertElementAt(fieldMap, i);
                break;
            }
        }
        
        if (blnFound == false)
        {
            m_vFieldMaps.addElement(fieldMap);
        }
    }
    
    //***
    //*** Add a field map to local memory holding places
    //***
    private int addFieldMap1(String fieldMap, StringBuffer err)
    {
        boolean     blnFound = false;
        int         ret, nCmp = 0;
        
        fieldMap = fieldMap.toUpperCase();
        ret = 0;
        
        for (int i=0; i<m_vFieldMaps.size(); i++)
        {
            String field = (String) m_vFieldMaps.elementAt(i);
            nCmp = field.compareToIgnoreCase(fieldMap);
            if (nCmp == 0)
            {
                // Return code 3 marks a duplicate key. Any non-zero value makes addDB fail.
                ret = 3;
                err.append("Duplicate Field Map [ " + fieldMap + "]");
                blnFound = true;
                break;
            }
            else if (nCmp > 0)
            {
                // found it before...
                blnFound = true;
                m_vFieldMaps.insertElementAt(fieldMap, i);
                break;
            }
        }
        
        if (blnFound == false)
        {
            m_vFieldMaps.addElement(fieldMap);
        }
        
        return(ret);
    }
    
    //***
    //*** Delete a field map from local memory holding places
    //***
    private void deleteFieldMap1(String fieldMap)
    {
        int         nCmp = 0;
        
        fieldMap = fieldMap.toUpperCase();
        
        for (int i=0; i<m_vFieldMaps.size(); i++)
        {
            String field = (String) m_vFieldMaps.elementAt(i);
            nCmp = field.compareToIgnoreCase(fieldMap);
            if (nCmp == 0)
            {
                m_vFieldMaps.remove(i);
                break;
            }
            else if (nCmp > 0)
            {
                // passed its sorted position, so it is not there
                break;
            }
        }
    }
    
    //***
    //*** Format the field map so that we get the Engine Id and composite
    //*** Field Map
    //***
    protected void updateResAdminRow(asysParmVector row, String fieldMap, String fieldName)
    {
        // A map with no engine prefix is shown under ALL.
        String gatewayId = "ALL";
        
        fieldMap = fieldMap.toUpperCase();
        
        // check if we need to extract Engine Id from field map
        int nPos = fieldMap.indexOf(":");
        if (nPos >= 0)
        {
            gatewayId = fieldMap.substring(0, nPos);
            fieldMap = fieldMap.substring(nPos+1);
        }
        // The first cells are left blank. The engine goes in the third cell, then the map, then
        // the field name.
        row.setValues("", "", gatewayId, fieldMap, fieldName);
    }
}
