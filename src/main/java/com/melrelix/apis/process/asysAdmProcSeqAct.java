package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/**
 * This API provides methods used to maintain a process sequence activity
 * <p>
 * A process sequence activity represents a single activity in a process sequence
 * <p>
 */
public class asysAdmProcSeqAct extends asysApiBase
{
  /**
   * m_op is 1 for changes whose reply is not kept, 2 for outputs and 3 for the parameter map.
   */
  private int            m_op;

  /** Process id to be used when communicating with server */
  public  String         m_procId = "";
  /** 'staging' / 'runtime' - indicates where to get the process structure in the engine */ 
  public  String         m_from = "staging";
  /** Activity id */
  public  String         m_actId = "";
  /** Description */
  public  String         m_descr = "";
  /** Id of the activity handler */
  public  String         m_handlerId = "";
  /** Activity handler type */
  public  String         m_handlerType = "";
  
  /**
   * This is null until retrieveOutputs succeeds, and getOutCount, getOutId and getOutAction use it
   * directly. m_pm works the same way with retrieveParmMap.
   */
  private asysParmResult m_outs;
  private asysParmResult m_pm;

  /**
   * Constructor
   * 
   * @param  c        The connection to use
   */
  public asysAdmProcSeqAct( asysConnectBase c )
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
    m_procId = id;
    m_from = from;
  }

  /**
   * Retrieve the outputs of the activity from the current engine
   * 
   * @return nonzero on error - see getLastError
   */
  public int retrieveOutputs()
  {
    m_op = 2;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    // Every request is keyed by m_procId. asysAdmProcSeq sets it through setInfo on the activities
    // it builds.
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_GETACTOUT );
    p.setValue( "from", m_from );
    p.setValue( "actid", m_actId );
    return xmit( t );
  }

  /**
   * Retrieve the parameter mapping for the activity from the current engine
   * 
   * @return nonzero on error - see getLastError
   */
  public int retrieveParmMap()
  {
    m_op = 3;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_GETACTPARMMAP );
    p.setValue( "from", m_from );
    p.setValue( "actid", m_actId );
    return xmit( t );
  }

  /**
   * Adds a new activity (asysAdmProcSeqAct)
   * 
   * @return nonzero on error - see getLastError
   */
  public int create()
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    // create, delete and update send no "from" value, unlike the retrieve methods.
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_ADDACT );
    p.setValue( "actid", m_actId );
    p.setValue( "descr", m_descr );
    p.setValue( "handlerid", m_handlerId );
    p.setValue( "handlertype", m_handlerType );
    return xmit( t );
  }

  /**
   * Deletes an activity
   * 
   * @return nonzero on error - see getLastError
   */
  public int delete()
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_DELACT );
    p.setValue( "actid", m_actId );
    return xmit( t );
  }

  /**
   * Updates an activity
   * 
   * @return nonzero on error - see getLastError
   */
  public int update()
  {
    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_UPDACT );
    p.setValue( "actid", m_actId );
    p.setValue( "descr", m_descr );
    p.setValue( "handlerid", m_handlerId );
    p.setValue( "handlertype", m_handlerType );
    return xmit( t );
  }

  /**
   * Add an output to the outputs mapping list
   * 
   * @param  output     The output name
   * @param  action     The action to execute
   * @return nonzero on error - see getLastError
   */
  public int addOutput( String output, String action )
  {
    int  ret;

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_ADDACTOUT );
    p.setValue( "actid", m_actId );
    p.setValue( "output", output );
    p.setValue( "action", action );
    // After a successful change the outputs are read again, so m_outs matches the server. The
    // re-read's return code is then what the caller gets.
    ret =  xmit( t );
    if ( ret == 0 )
      ret = retrieveOutputs();
    return ret;
  }

  /**
   * Delete an output from the outputs mapping list
   * 
   * @param  action     The action to execute
   * @return nonzero on error - see getLastError
   */
  public int deleteOutput( String action )
  {
    int  ret;

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_DELACTOUT );
    p.setValue( "actid", m_actId );
    p.setValue( "action", action );
    ret =  xmit( t );
    if ( ret == 0 )
      ret = retrieveOutputs();
    return ret;
  }

  /**
   * Add a parameter mapping to the parameter mapping list
   * 
   * @param  src        Process field name
   * @param  parm       Parameter name
   * @param  parmType   Parameter type
   * @return nonzero on error - see getLastError
   */
  public int addParmMap( String src, String parm, String parmType )
  {
    int  ret;

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_ADDACTPARMMAP );
    p.setValue( "actid", m_actId );
    p.setValue( "src", src );
    p.setValue( "parm", parm );
    p.setValue( "parmtype", parmType );
    ret =  xmit( t );
    // After a successful change the parameter map is read again. The return code of that read is
    // returned.
    if ( ret == 0 )
      ret = retrieveParmMap();
    return ret;
  }

  /**
   * Delete parameter mapping
   * 
   * @param  parm       Parameter name
   * @return nonzero on error - see getLastError
   */
  public int deleteParmMap( String parm )
  {
    int  ret;

    m_op = 1;
    asysTransact t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
    asysParmHashtable p = createParm( t, m_procId, asysCmnd.PROCESS_ADMSEQ_DELACTPARMMAP );
    p.setValue( "actid", m_actId );
    p.setValue( "parm", parm );
    ret =  xmit( t );
    if ( ret == 0 )
      ret = retrieveParmMap();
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
    // On error the cached outputs and parameter map keep their previous contents.
    if ( t.m_rCode != 0 )
      setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
    else
      if ( m_op != 1 )
        if ( m_op == 2 )
          m_outs = (asysParmResult) t.m_data;
        else if ( m_op == 3 )
          m_pm = (asysParmResult) t.m_data;

    return t.m_rCode;
  }

  /**
   * Assumes a previous call to retrieveOutputs()
   * 
   * @return the number of rows of most recently retrieved output data
   */
  public int getOutCount()
  {
    return m_outs.count();
  }

  /**
   * Get the output id by row
   */
  public String getOutId( int idx )
  {
    // There is no range check here, so idx must be below getOutCount(). The parameter map getters
    // below work the same way.
    asysParmVector row = m_outs.get( idx );
    return row.get( 0 );
  }

  /**
   * Get the output action by row
   */
  public String getOutAction( int idx )
  {
    asysParmVector row = m_outs.get( idx );
    return row.get( 1 );
  }

  /**
   * Assumes a previous call to retrieveParmMap()
   * 
   * @return the number of rows of most recently retrieved parameter map data
   */
  public int getParmMapCount()
  {
    return m_pm.count();
  }

  /**
   * Get the parameter field name by row
   */
  public String getParmMapSrc( int idx )
  {
    asysParmVector row = m_pm.get( idx );
    return row.get( 0 );
  }

  /**
   * Get the parameter name by row
   */
  public String getParmMapParm( int idx )
  {
    asysParmVector row = m_pm.get( idx );
    return row.get( 1 );
  }

  /**
   * Get the parameter type by row
   */
  public String getParmMapType( int idx )
  {
    asysParmVector row = m_pm.get( idx );
    return row.get( 2 );
  }
}
