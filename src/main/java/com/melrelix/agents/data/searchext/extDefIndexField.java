/*
 * Plain holder for one index field's definition, filled by extDefIndexFields from table rows or
 * from an add request and returned by its getExtField lookups. The constructor's defaults (empty
 * strings, zero order and type, size 64) remain for any value not set afterwards.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmVector;

public class extDefIndexField
{
    //***
    //*** This class describes each index field. We return this class to the
    //*** caller when they call getExtField()
    //***
    
    public String       m_FieldId;
    public String       m_FieldDesc;
    public int          m_nFieldOrder;
    public String       m_FieldMap;
    public int          m_nFieldSize;
    public int          m_nFieldType;
    public String       m_FieldMask;
    public String       m_FieldSearchValidationModule;
    
    //***
    //*** Constructor
    //***
    public extDefIndexField()
    {
        this.m_FieldId                  = "";
        this.m_FieldDesc                = "";
        this.m_nFieldOrder              = 0;
        this.m_FieldMap                 = "";
        // 64 is the size a field keeps when nothing sets one; readDB and addField both overwrite
        // it.
        this.m_nFieldSize               = 64;
        this.m_nFieldType               = 0;
        this.m_FieldMask                = "";
        this.m_FieldSearchValidationModule = "";
    }
    
    //***
    //*** Add index field details to a result set
    //***
    public void updateResAdminRow(asysParmVector row)
    {
        // Writes eight values in the order of the last eight column names that makeFieldResult
        // declares, with numbers as decimal text.
        row.setValues(m_FieldId, m_FieldDesc,
            Integer.toString(m_nFieldOrder),
            m_FieldMap,
            Integer.toString(m_nFieldSize),
            Integer.toString(m_nFieldType),
            m_FieldMask,
            m_FieldSearchValidationModule);
    }
}
