package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * This API provides methods used to maintain a process sequence
 * <p>
 * A process sequence is a list of activities (asysAdmProcSeqAct objects)
 */
public class asysAdmProcSeq extends asysApiBase
{
  /**
   * m_op selects how xmitResponse handles the reply. 1 is a change whose reply is not kept, 2 is
   * activities, 3 is fields and 4 is field types.
   */
  private int            m_op;

  /** Process id to be used when communicating with server */
  public  String         m_id = "";
  /** 'staging' / 'runtime' - indicates where to get the process structure in the engine */ 
  public  String         m_from = "staging";
  
  /**
   * This stays null until retrieveActivities succeeds or makeSubset fills it. findActivity,
   * makeSubset, getCollCount and getCollObject use it directly, so calling them earlier throws.
   */
  private Vector         m_acts;
  /**
   * These stay null until retrieveFields or retrieveFieldTypes succeeds. The count and row getters
   * use them directly.
   */
  private asysParmResult m_fields;
  private asysParmResult m_fieldTypes;

  /**
   * Constructor
   * 
   * @param  c        The connection to use
   */
  public asysAdmProcSeq( asysConnectBase c )
  {
    setConnect( c );
  }

  /**
   * Set process information
   * 
   * @param  id     Process id
   * @param  from   'staging' / 'runtime' - indicates where to get the process structure in the engine
   */
  public void setInfo( String id, String from )
  {
    m_id = id;
    m_from = from;
  }

  /**
   * Retrieve activity collection of process sequence from the current engine
   * 
   * @return nonzero on error - see getLastError
   */
  public int retrieveActivities()
  {
    m_op = 2;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    // Activity and field requests are keyed by m_id and m_from, so setInfo must be called first.
    asysParmHashtable p = createParm( t, m_id, asysCmnd.PROCESS_ADMSEQ_GETACTS );
    p.setValue( "from", m_from );
    return xmit( t );
  }

  /**
   * Retrieve the field types defined in the system from the current engine
   * 
   * @return nonzero on error - see getLastError
   */
  public int retrieveFieldTypes()
  {
    m_op = 4;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    // Field types use the admin key rather than the process id, so this call does not depend on
    // setInfo.
    createParm( t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETFIELDTYPES );
    return xmit( t );
  }

  /**
   * Retrieve process variables from current engine
   * 
   * @return nonzero on error - see getLastError
   */
  public int retrieveFields()
  {
    m_op = 3;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_id, asysCmnd.PROCESS_ADMSEQ_GETFIELDS );
    p.setValue( "from", m_from );
    return xmit( t );
  }

  /**
   * Add a field to process fields
   * 
   * @param  fieldId    Field name
   * @param  descr      Field description
   * @param  type       Field type id
   * @param  len        Field length
   * @return nonzero on error - see getLastError
   */
  public int addField( String fieldId, String descr, String type, int len )
  {
    int  ret;

    // m_op is 1 so the change reply is not stored. The follow-up retrieveFields switches it to 3.
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_id, asysCmnd.PROCESS_ADMSEQ_ADDFIELD );
    p.setValue( "fieldid", fieldId );
    p.setValue( "descr", descr );
    p.setValue( "type", type );
    p.setValue( "len", Integer.toString( len ) );
    ret = xmit( t );
    // After a successful change the fields are read again, so m_fields matches the server. In that
    // case the result returned is the return code of the re-read.
    if ( ret == 0 )
      ret = retrieveFields();
    return ret;
  }

  /**
   * Delete the field from the process fields
   * 
   * @param  fieldId    Field name
   * @return nonzero on error - see getLastError
   */
  public int deleteField( String fieldId )
  {
    int  ret;

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_id, asysCmnd.PROCESS_ADMSEQ_DELFIELD );
    p.setValue( "fieldid", fieldId );
    ret = xmit( t );
    if ( ret == 0 )
      ret = retrieveFields();
    return ret;
  }

  /**
   * Update a process field
   * 
   * @param  fieldId    Field name
   * @param  descr      Field description
   * @param  type       Field type id
   * @param  len        Field length
   * @return nonzero on error - see getLastError
   */
  public int updateField( String fieldId, String descr, String type, int len )
  {
    int  ret;

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_id, asysCmnd.PROCESS_ADMSEQ_UPDFIELD );
    p.setValue( "fieldid", fieldId );
    p.setValue( "descr", descr );
    p.setValue( "type", type );
    p.setValue( "len", Integer.toString( len ) );
    ret = xmit( t );
    if ( ret == 0 )
      ret = retrieveFields();
    return ret;
  }

  /**
   * Process XML DATA response
   * 
   * @param t       response for transaction
   * @return return code
   */
  public int xmitResponse( asysTransact t )
  {
    asysAdmProcSeqAct a;
    asysParmResult res;
    asysParmVector row;

    if ( t.m_rCode != 0 )
      setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
    else
      if ( m_op != 1 )
        if ( m_op == 2 )
        {
          // The list is replaced on every retrieve, so earlier activities are dropped, not merged.
          m_acts = new Vector();
          res = (asysParmResult) t.m_data;
          for ( int i = 0; i < res.count(); i++ )
          {
            row = res.get( i );
            a = new asysAdmProcSeqAct( getConnect() );
            // Each activity inherits this process id and source, so its own requests address the
            // same process structure.
            a.setInfo( m_id, m_from );
            a.m_actId       = row.get( 0 );
            a.m_descr       = row.get( 1 );
            a.m_handlerId   = row.get( 2 );
            a.m_handlerType = row.get( 3 );
            m_acts.addElement( a );
          }
        }
        else
          if ( m_op == 3 )
            m_fields = (asysParmResult) t.m_data;
          else if ( m_op == 4 )
            m_fieldTypes = (asysParmResult) t.m_data;

    return t.m_rCode;
  }

  /**
   * Find an activity
   * 
   * @param   id   the activity id
   * @return  an asysAdmProcSeqAct object, or null if not found
   */
  public asysAdmProcSeqAct findActivity( String id )
  {
    asysAdmProcSeqAct  ret = null;

    for ( int i = 0; i < m_acts.size(); i++ )
    {
      ret = (asysAdmProcSeqAct) m_acts.elementAt( i );
      if ( ret.m_actId.equals( id ) )
        break;
      ret = null;
    }
    return ret;
  }

  /**
   * Find an activity and return its description
   * 
   * @return the description of the activity, or an empty string if the activity is not found
   */
  public String findActivityDescr( String id )
  {
    asysAdmProcSeqAct  a = findActivity( id );
    if ( a != null )
      return a.m_descr;
    return "";
  }

  /**
   * Create a sequence object, excluding a particular activity from the list of
   * activities that is copied.
   * 
   * @return the new object with a subset of activities from the original
   */
  public asysAdmProcSeq makeSubset( String id )
  {
    // The new sequence has no process id or source set. The activities in it are the same objects
    // as in this sequence, not copies.
    asysAdmProcSeq  seq = new asysAdmProcSeq( getConnect() );
    asysAdmProcSeqAct  a;

    seq.m_acts = new Vector();
    for ( int i = 0; i < m_acts.size(); i++ )
    {
      a = (asysAdmProcSeqAct) m_acts.elementAt( i );
      // Every activity whose id equals id is left out. If no activity matches, the subset holds
      // all of them.
      if ( !a.m_actId.equals( id ) )
        seq.m_acts.addElement( a );
    }
    return seq;
  }

  /**
   * Get collection object count
   */
  public int getCollCount()
  {
    return m_acts.size();
  }

  /**
   * Get collection object by index
   * 
   * @return an asysAdmProcSeqAct object
   */
  public asysApiBase getCollObject( int index )
  {
    if ( index < 0 || index >= m_acts.size() )
      return null;
    return (asysApiBase) m_acts.elementAt( index );
  }


  /*
   * Field methods
   */

  /**
   * Assumes a previous call to retrieveFields()
   * 
   * @return the number of rows of most recently retrieved field data
   */
  public int getFieldCount()
  {
    return m_fields.count();
  }

  /**
   * Gets the field id by row
   */
  public String getFieldId( int idx )
  {
    // An index out of range gives an empty string rather than throwing.
    if ( idx >= 0 && idx < m_fields.count() )
    {
      asysParmVector row = m_fields.get( idx );
      return row.get( 0 );
    }
    return "";
  }

  /**
   * Gets the field desc by row, previous call to retrieveFields()
   */
  public String getFieldDescr( int idx )
  {
    if ( idx >= 0 && idx < m_fields.count() )
    {
      asysParmVector row = m_fields.get( idx );
      return row.get( 1 );
    }
    return "";
  }

  /**
   * Gets the field type by row, previous call to retrieveFields()
   */
  public String getFieldType( int idx )
  {
    if ( idx >= 0 && idx < m_fields.count() )
    {
      asysParmVector row = m_fields.get( idx );
      return row.get( 2 );
    }
    return "";
  }

  /**
   * Gets the field length by row, previous call to retrieveFields()
   */
  public String getFieldLen( int idx )
  {
    if ( idx >= 0 && idx < m_fields.count() )
    {
      asysParmVector row = m_fields.get( idx );
      return row.get( 3 );
    }
    return "";
  }


  /*
   * Field type methods
   */

  /**
   * Assumes a previous call to retrieveFieldTypes()
   * 
   * @return the number of rows of most recently retrieved field type data
   */
  public int getFieldTypeCount()
  {
    return m_fieldTypes.count();
  }

  /**
   * Gets the field Type id value by row
   */
  public String getFieldTypeId( int idx )
  {
    if ( idx >= 0 && idx < m_fieldTypes.count() )
    {
      asysParmVector row = m_fieldTypes.get( idx );
      return row.get( 0 );
    }
    return "";
  }

  /**
   * Gets the field Type description value by row
   */
  public String getFieldTypeDescr( int idx )
  {
    if ( idx >= 0 && idx < m_fieldTypes.count() )
    {
      asysParmVector row = m_fieldTypes.get( idx );
      return row.get( 1 );
    }
    return "";
  }
}
