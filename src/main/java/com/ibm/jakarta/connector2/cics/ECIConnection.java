/*
 * Application-facing connection handle that checks it is still open and then passes ECI calls to
 * the ECIManagedConnection it is bound to. Before any use of that managed connection, it
 * reattaches one through a LazyAssociatableConnectionManager if the handle has been disassociated.
 * It records every ECIInteraction it creates so that close() can close them, and it keeps a single
 * CCILocalTransaction that is created on first request. createInteraction, call and
 * getLocalTransaction reject a closed handle with an IllegalStateException. The managed
 * connection's tracking-token setting decides which XCT commands go with each call.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.Callbackable;

import jakarta.resource.NotSupportedException;
import jakarta.resource.ResourceException;
import jakarta.resource.cci.Interaction;
import jakarta.resource.cci.LocalTransaction;
import jakarta.resource.cci.Record;
import jakarta.resource.spi.ConnectionManager;
import jakarta.resource.spi.LazyAssociatableConnectionManager;
import jakarta.resource.spi.ResourceAdapterInternalException;

import java.util.ArrayList;

/**
 * Connection handle used by applications to program to the Common Client Interface (CCI).
 * Requests are forwarded to the associated ECIManagedConnection.
 */
public final class ECIConnection
extends CICSConnection
{

    /** Copyright Statement */
    static final String copyright_notice =
        "Licensed Materials - Property of IBM " +
        "5724-I81,5655-Y20 (c) Copyright IBM Corp. 2000, 2020 All Rights Reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Version information for this class */
    public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";
    
    /**
     * Created on the first getLocalTransaction and reused afterwards; close() sets it back to
     * null, so toString then reports it as null.
     */
    private CCILocalTransaction     localTxn = null;
    
    /**
     * Set while close() runs, so a reentrant close on the same thread returns without repeating
     * the work; synchronized alone would let the same thread enter again.
     */
    private boolean alreadyClosing = false;
    
    /** List of interactions created by this connection */
    private ArrayList interactions = new ArrayList(10);
    
	/**
	 * Package-private so that only classes in this package
	 * can create new instances of this class
	 */
	ECIConnection(ECIManagedConnection managedConnection)
	{
		super(managedConnection);
	}
	
    /**
     * call
     * Forwards a request to the associated ECIManagedConnection. The XCT commands
     * passed on depend on the tracking token setting of the managed connection.
     * @param   spec              InteractionSpec
     * @param   record            Pass in request parameters 
     * @param   outputRecord      Pass in reply parameters
     * @param   async             the instance of the callbackable class, or null
     * @param   networkDetails    network details passed on to the managed connection
     * @param   xctCommands       XCT commands, or null
     */
    Callbackable call(ECIInteractionSpec spec, Record record, Record outputRecord,
            		  Callbackable async, byte[] networkDetails, String[] xctCommands) throws ResourceException
    {   
        Callbackable ret = null;
        
		// Trace level 2 or above turns on entry and exit tracing; reading it once means the spec
		// string is only built when tracing is on.
		boolean trace = (getLogHelper().getRealTraceLevel() >= 2); 
		if (trace)
		{
			getLogHelper().traceEntry(this, "call()", spec.toString() );
		}
		
		// A closed handle is rejected before the managed connection is touched.
		if( isClosed() )
		{   		
    		getLogHelper().traceDebug(this,"ECI Connection Closed");
    		jakarta.resource.spi.IllegalStateException illException = new jakarta.resource.spi.IllegalStateException( CICSMessageHelper.getString( "ECI_CONN_CLOSED" ) );
    		getLogHelper().traceEx( this,illException);
    		throw illException;    		
		}
        
        // getManagedConnection is overridden below to reassociate a disassociated handle first, so
        // mc is refreshed and bound before each call.
        mc = getManagedConnection();
        boolean nonManaged = false;
        CICSConnectionFactory ecicf = getConnectionFactory();
        // Only an ECIConnectionFactory carries the non-managed flag; any other factory leaves it
        // false.
        if (ecicf instanceof ECIConnectionFactory)
        {
          nonManaged = ((ECIConnectionFactory) ecicf).isNonManaged();
        }

        // Tracking token enabled: no XCT commands are passed on
        if(mc.getTrackingToken().equalsIgnoreCase("true"))
    	{
          // The comparisons ignore case, so "TRUE" also selects this branch; a tracking token that
          // is neither true nor false matches no branch and leaves ret null.
          ret = ((ECIManagedConnection)mc).call(this, spec, record, outputRecord, async, nonManaged, networkDetails, null);
    	}
        // Tracking token disabled and XCT commands supplied
        else if(mc.getTrackingToken().equalsIgnoreCase("false") && xctCommands != null)
        {
          ret = ((ECIManagedConnection)mc).call(this, spec, record, outputRecord, async, nonManaged, networkDetails, xctCommands);
        }
        // Tracking token disabled and no XCT commands supplied: XCT switched off
        else if(mc.getTrackingToken().equalsIgnoreCase("false") && xctCommands == null)
        {
          // The managed connection therefore gets a one-element array here, not null as in the
          // tracking-token branch.
          final String[] defaultCommands = {"xctOff"};
          ret = ((ECIManagedConnection)mc).call(this, spec, record, outputRecord, async, nonManaged, networkDetails, defaultCommands);
        }        
		
        if (trace)
		{
			// The exit trace shows the callback passed in, not the returned value; a synchronous
			// call with async null traces "null".
			if(async == null)
			{
				getLogHelper().traceExit(this, "call()", "null");
			}
			else
			{
				getLogHelper().traceExit(this, "call()", async.toString());
			}
		}    		           
        
        return ret;
        
    } //- call -//

    /**
     * cleanupCallback
     * 
     * Cleans up a callback handle by forwarding the call to the associated
     * ECIManagedConnection for processing
     * 
     * @param async the Callback to be cleaned
     */
    void cleanupCallback(Callbackable async)
    throws ResourceException 
    {
		// Forwards using the mc field as it stands, without the reassociation step that call()
		// performs through getManagedConnection.
		boolean trace = (getLogHelper().getRealTraceLevel() >= 2); 
		if (trace)
		{
			if(async == null)
			{
				getLogHelper().traceEntry(this, "call()", "null");
			}
			else
			{
				getLogHelper().traceEntry(this, "call()", async.toString());
			}
		}
    	
    	((ECIManagedConnection)mc).cleanupCallback(async);
    	
    	getLogHelper().traceExit(this, "cleanupCallback",null);
    }
    
	/**
	 * Removes a closing interaction from the tracked list; close() loops over a copy, so removals
	 * made during that loop do not disturb it.
	 */
	void interactionClosed(ECIInteraction ci)
	{
		boolean trace = (getLogHelper().getRealTraceLevel() >= 2); 
		if (trace)
		{
			getLogHelper().traceEntry(this, "interactionClosed()", ci.toString());
		}

		interactions.remove(ci);
		
		getLogHelper().traceExit(this, "interactionClosed()",null );
	}
	
    /**
     * Reattaches a disassociated handle to a managed connection through the connection factory's
     * manager; a handle that is still associated is left as it is.
     */
    private void reassociateManagedConnection( ) throws ResourceException
    {
        getLogHelper().traceEntry(this, "reassociateManagedConnection()",null);
        
        if( isDisassociated() )
        {
            ConnectionManager cm = getConnectionFactory().getConnectionManager();
            // Without a connection manager no managed connection can be obtained, so this fails as
            // an internal adapter error.
            if( cm == null )
            {
                //No connection manager to handle things.. throw exception
                getLogHelper().traceDebug(this, "Cannot find ConnectionManager");
                throw new ResourceAdapterInternalException("Cannot find ConnectionManager" );
            }
             
            // Only a LazyAssociatableConnectionManager can associate; with any other manager the
            // handle stays disassociated and no exception is raised here.
            if( cm instanceof LazyAssociatableConnectionManager )
            {
                getLogHelper().traceDebug(this, "Reassociating connection " + this + " to " + getConnectionFactory().mcf );
                LazyAssociatableConnectionManager lazyCm = (LazyAssociatableConnectionManager)cm;
                // The flag is cleared only after associateConnection returns, so a failure leaves
                // the handle marked disassociated and the next access tries again.
                lazyCm.associateConnection(this, getConnectionFactory().mcf, this.getConnectionRequestInfo());
                setDisassociated(false);
            }            
        }        
        
        getLogHelper().traceExit(this, "reassociateManagedConnection()",null);
    }
    
    @Override
    CICSManagedConnection getManagedConnection( ) throws ResourceException
    {
        try 
        {
            // Every access to the managed connection goes through reassociation first; failures
            // are traced and then rethrown unchanged.
            reassociateManagedConnection( );
            return super.getManagedConnection();
        } 
        catch( ResourceException resEx )
        {
            getLogHelper().traceEx(this, resEx);
            throw resEx;
        }        
    }    
    
    /**
     * close
     * Closes a connection handle to the common client interface
     */
    public synchronized void close()
    throws ResourceException
    {
		getLogHelper().traceEntry(this, "close()",null);
     
		// A reentrant call on the same thread sees alreadyClosing set and only traces the exit.
		if( !alreadyClosing )
		{
			alreadyClosing = true;
			
			if( !isClosed() )
	    	{    
	    		localTxn = null;   
	    	    	
	    		// Any interactions created on this connection must be closed
	    		ArrayList tmpList = (ArrayList)interactions.clone();	
	    		
	    		if( getLogHelper().getRealTraceLevel() >= 3 )
	    		{
	    			StringBuffer sb = new StringBuffer("There are ");
	    			sb.append( tmpList.size() );
	    			sb.append( " open interactions on this connection");
	    			
	    			getLogHelper().traceDebug(this, sb.toString());
	    		}	  

	    		// The loop runs over a clone because an interaction being closed may call
	    		// interactionClosed, which removes it from the live list and would shift the
	    		// indexes being walked.
	    		for( int i = 0; i < tmpList.size(); i++ )
	    		{
	    			ECIInteraction ci = (ECIInteraction )tmpList.get( i );
	    			
	    			if( !ci.isClosed() )
	    			{
	    				ci.close();
	    			}	    			
	    		}	    		
	    		
	    		interactions = null;	    			    		
	       	
	    		super.close();
	    		
	    		// alreadyClosing is reset only on the normal path; if closing an interaction or
	    		// the superclass close throws, it stays true and later close() calls do nothing.
	    		alreadyClosing = false;

	    	}	
			else
			{
			    getLogHelper().traceDebug(this, "close() called on already closed ECIConnection");
			}
		}	  
		
		getLogHelper().traceExit(this, "close()",null);		
    }

    
    /**
     * createInteraction
     * Creates a new client interactions
     */
    public Interaction createInteraction()
    throws ResourceException
    {
		getLogHelper().traceEntry(this, "createInteraction()",null);
    	
    	if( !isClosed() )
    	{    		
    		// Each new interaction is recorded so that close() can close it together with the
    		// handle.
    		ECIInteraction interaction = new ECIInteraction( this );
    		interactions.add( interaction );
    		getLogHelper().traceExit(this, "createInteraction()", interaction.toString() );
    		return( interaction );
    	}
    	else
    	{    		
    		getLogHelper().traceDebug(this,"ECI Connection Closed");
    		jakarta.resource.spi.IllegalStateException illException = new jakarta.resource.spi.IllegalStateException( CICSMessageHelper.getString( "ECI_CONN_CLOSED" ) );
    		getLogHelper().traceEx( this,illException);
    		throw illException;
    	}	    	
    } //- createInteraction -//
    
    

    /**
     * getLocalTransaction
     */
    public LocalTransaction getLocalTransaction()
    throws ResourceException
    {
		getLogHelper().traceEntry(this, "getLocalTransaction()",null);
    	
    	if( !isClosed() )
    	{    
    		ECIManagedConnection mConn = null;
    		try {
				// Goes through the overriding getManagedConnection, so a disassociated handle is
				// reattached before the protocol check.
				mConn = (ECIManagedConnection) getManagedConnection();   
			} catch (ResourceException e) {
				getLogHelper().traceEx(this, e);
				throw e;			
			}
    		
    		// Local transactions are refused only when the managed connection reports both local
    		// protocol and WAS z/OS managed mode; either one alone is allowed.
    		if ( mConn.isLocal() && mConn.isWasZOS()) {
    			getLogHelper().traceDebug(this, "WAS z/OS managed mode, and local protocol detected");
        		throw new NotSupportedException( CICSMessageHelper.getString( "ECI_CONN_TRAN_NOT_SUPPORTED" ) );
    		} else {
    			getLogHelper().traceDebug(this, "Not Local protocol or not WAS z/OS Managed mode");
    		}
    		
			// Repeated calls return the same instance until close() clears it.
			if( localTxn == null )
			{
				localTxn = new CCILocalTransaction( this );
				localTxn.setLog(getLogHelper());		    				
			}
			
			getLogHelper().traceExit(this, "getLocalTransaction()",localTxn.toString() );
			return( localTxn );	  	
    	}
    		
    	else
    	{    		
    		getLogHelper().traceDebug(this,"ECI Connection Closed");
    		jakarta.resource.spi.IllegalStateException illException = new jakarta.resource.spi.IllegalStateException( CICSMessageHelper.getString( "ECI_CONN_CLOSED" ) );
    		getLogHelper().traceEx( this,illException);
    		throw illException;
    	}	

    } //- getLocalTransaction -//
    

    /**
     * Reports Open or Closed and shows the local transaction only while open; for example, an open
     * handle without one yields "[<super> State=Open,  Local Transaction=null]".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer( "[" );
        sb.append( super.toString() );
      
        if( !isClosed() )
		{
			sb.append( " State=Open, ");
			sb.append( " Local Transaction="  );
			if( localTxn != null )
			{
				sb.append( localTxn.toString() );
			}
			else
			{
				sb.append( "null" );	
			}
		}
		else
		{
			sb.append( " State=Closed" );			
		}
        
		sb.append("]");        
        return( sb.toString() );
    } //- toString -//


}
