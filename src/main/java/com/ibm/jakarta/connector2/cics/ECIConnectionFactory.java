/*
 * Produces CCI connection handles for ECI. A null ConnectionSpec falls back to the superclass's
 * no-argument getConnection. An ECIConnectionSpec becomes an ECIConnectionRequestInfo holding its
 * user name and password, which goes to the connection manager's allocateConnection together with
 * the managed connection factory. Each returned handle is then given this factory and the request
 * info, which ECIConnection later uses for reassociation and to read the non-managed flag.
 * Metadata is built once and cached, with local transaction support turned off for local protocol
 * under WAS z/OS.
 */
package com.ibm.jakarta.connector2.cics;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.ConnectionSpec;
import jakarta.resource.cci.ResourceAdapterMetaData;
import jakarta.resource.spi.ConnectionManager;
import jakarta.resource.spi.ResourceAdapterInternalException;

/**
 * Connection factory for ECI connections.
 */
public final class ECIConnectionFactory
extends CICSConnectionFactory
{

    /** Copyright Statement */
    static final String copyright_notice =
        "Licensed Materials - Property of IBM " +
        "5724-I81,5655-Y20 (c) Copyright IBM Corp. 2000, 2016 All Rights Reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with IBM Corp.";
        
    /** Version information for this class */
    public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";
    
    /**
     * Fixed values for getMetaData; of the three descriptions, only SHORT_DESC is applied there.
     */
    private static final String ADAPTER_NAME = "CICSECI";
    private static final boolean TXN_SUPPORT = true;
    private static final String SHORT_DESC = "CICS JEE ECI Resource Adapter";
    private static final String SHORT_DESC_CICSTS = "CICS JCA Local ECI connector";
    private static final String SHORT_DESC_CICSTSDEV = "CICS JCA Remote ECI connector";
    /**
     * The single interaction spec class name that is reported as supported.
     */
    private static final String[] INT_SPECS =
    { ECIInteractionSpec.class.getName() };

    /** Whether this factory is marked as non-managed */
    private boolean nonManaged = false;
        
	/**
     * Default constructor
	 */
    public ECIConnectionFactory()
    {
        super();
    } //- ECIConnectionFactory -//
    
	/**
     * Creates a factory with the given connection manager and managed connection factory
	 */
    public ECIConnectionFactory(final ConnectionManager cm, final ECIManagedConnectionFactory mcf) 
    {
        // cm and mcf are kept by the superclass, and getConnection uses them to allocate handles.
        super( cm, mcf );
    } //- ECIConnectionFactory -//

    /**
     * getConnection
     * 
     *  @param connSpec (ECIConnectionSpec) containing ECI connection-specific attributes
     * 
     */
     public jakarta.resource.cci.Connection getConnection(final ConnectionSpec connSpec)
     throws ResourceException
     {
        boolean trace = (getLogHelper().getRealTraceLevel() >= 2); 
		if (trace)
		{
			// String.valueOf keeps the trace working when the spec is null.
			getLogHelper().traceEntry(this, "getConnection()", String.valueOf( connSpec ) );
		}
        jakarta.resource.cci.Connection  conn = null;
        if( connSpec != null )
        {
        	// Any other ConnectionSpec type is treated as a caller error, not an internal one.
        	if(!( connSpec instanceof ECIConnectionSpec) )
        	{
        		getLogHelper().traceDebug(this, "ConnectionSpec supplied is not of type ECIConnectionSpec.");
        		CICSUserInputException clientException = new CICSUserInputException( CICSMessageHelper.getString( "ECI_CONN_SPEC_NOT_ECI" ) );
        	    getLogHelper().traceEx(this,clientException);
        	    throw clientException;     	
        	}
        	
        	ECIConnectionSpec eciConnSpec = (ECIConnectionSpec)connSpec;
        	// Request info carrying the credentials from the connection spec
        	ECIConnectionRequestInfo reqInfo = new ECIConnectionRequestInfo(eciConnSpec.getUserName(),eciConnSpec.getPassword() );
 
    		// The request info goes with mcf, so the manager gets the credentials from the spec
    		// along with the factory that creates managed connections.
    		conn = (jakarta.resource.cci.Connection)cm.allocateConnection(mcf, reqInfo );	
    		
    		// A null from the manager is reported as an internal adapter fault, not a user error.
    		if( conn == null )
    		{
    			getLogHelper().traceDebug(this, "Bad connection (null) returned by ConnectionManager.");
        	    ResourceAdapterInternalException internalException = new ResourceAdapterInternalException( CICSMessageHelper.getString( "FRAME_CF_BAD_CONN" ) );
        	    getLogHelper().traceEx(this,internalException);
        	    throw internalException;        		
    		}
    		
    		if(!( conn instanceof jakarta.resource.cci.Connection) )
    		{
    			getLogHelper().traceDebug(this, "Connection returned by ConnectionManager not of type jakarta.resource.cci.Connection." );
        	    ResourceAdapterInternalException internalException = new ResourceAdapterInternalException( CICSMessageHelper.getString( "ECI_CONN_NOT_ECI" ) );
        	    getLogHelper().traceEx(this,internalException);
        	    throw internalException;        		
    		}		
    		// ECIConnection.reassociateManagedConnection depends on this factory and request info
    		// to find the connection manager and mcf again later.
    		getLogHelper().traceDebug(this, "Connection is of type CICSConnection. Now setting connection factory info.");
            ((CICSConnection)conn).setConnectionFactory( this );
            ((CICSConnection)conn).setConnectionRequestInfo( reqInfo );    		
    	}
    	else
    	{
    		getLogHelper().traceDebug(this, "ConnectionSpec is null, calling getConnection() with no parameters.");    		
    		// No credentials are attached on this path; the superclass decides how the handle is
    		// obtained.
    		conn = this.getConnection();
    	}
    	if (trace)
		{
			getLogHelper().traceExit(this, "getConnection()", conn.toString() );
		}      	
        return( conn );
     } //- getConnection -//

     
    /**
     * getMetaData
     * 
     * Returns the ECIResourceAdapter MetaData
     */
     public ResourceAdapterMetaData getMetaData()
     {
		getLogHelper().traceEntry(this, "getMetaData()",null);
    	 
        // Built on the first call and reused, so later changes to the managed connection factory's
        // local or WAS z/OS settings are not reflected.
        if( raMeta == null )
        {
        	raMeta = new CICSResourceAdapterMetaData();
	    	((CICSResourceAdapterMetaData)  raMeta).setAdapterName( ADAPTER_NAME );
	    	((CICSResourceAdapterMetaData)  raMeta).setAdapterShortDescription( SHORT_DESC );
	    	((CICSResourceAdapterMetaData)  raMeta).setInteractionSpecsSupported( INT_SPECS );
		
	    	ECIManagedConnectionFactory mcf = (ECIManagedConnectionFactory)getManagedConnectionFactory(); 
	    	// Local protocol under WAS z/OS reports no local transaction support, the same check
	    	// that makes ECIConnection.getLocalTransaction throw NotSupportedException.
	    	if( mcf.isLocal() &&  mcf.isWasZOS())
	    	{
	    		((CICSResourceAdapterMetaData)  raMeta).setLocalTxnSupp(false);
	    	}
	    	else
	    	{
	    		((CICSResourceAdapterMetaData)  raMeta).setLocalTxnSupp(true);	    		
	    	}
    	
        }
        if( getLogHelper().getRealTraceLevel() >= 2 ) //In trace mode also trace the metadata
        {
        	getLogHelper().traceExit(this, "getMetaData()" , raMeta.toString() );
        }	    	
        return( raMeta );
     } //- getMetaData -//

     public String toString()
     {
         StringBuffer sb = new StringBuffer();
       
         sb.append( '[' );
         sb.append( super.toString() );
         sb.append( ']');
         return( sb.toString() );
     } //- toString -//    
     
     /**
      * setNonManaged
      * 
      * @param isNonManaged boolean
      * 
      */
     void setNonManaged(final boolean isNonManaged)
     {
     	// ECIConnection.call reads this on every request and passes it on to the managed
     	// connection.
     	nonManaged = isNonManaged;
     }
     
     /**
      * isNonManaged
      *      
      */
     boolean isNonManaged()
     {
     	return nonManaged;
     }
     

}
