/*
 * Declares the ECI resource adapter for a Jakarta Connectors container. The @Connector annotation
 * supplies the deployment metadata: the adapter's highest transaction level is XA,
 * reauthentication is enabled, and a set of Java permission grants is requested, including socket
 * name resolution, property reads, logging control, native library loading, thread changes,
 * security provider registration, file access under the user's home directory and private
 * credential reads. Behaviour other than identity comes from CICSResourceAdapter, while this class
 * fixes equals and hashCode so that all instances count as one adapter.
 */
package com.ibm.jakarta.connector2.cics;

import jakarta.resource.spi.AuthenticationMechanism;
import jakarta.resource.spi.Connector;
import jakarta.resource.spi.ResourceAdapter;
import jakarta.resource.spi.SecurityPermission;
import jakarta.resource.spi.TransactionSupport;

/**
 * XATransaction here is only the adapter-wide ceiling; each ECIManagedConnectionFactory reports
 * its own level from its XA Support property, where "on" gives XA, "none" gives no transactions
 * and any other value gives local transactions.
 */
@Connector(description="CICS JEE ECI Resource Adapter",
				   displayName="ECIResourceAdapter",
		   vendorName="IBM", 
		   eisType="CICS",
		   version="9.3.0.0",
		   licenseRequired=true,
		   transactionSupport = TransactionSupport.TransactionSupportLevel.XATransaction, 
		   reauthenticationSupport=true, 
		   authMechanisms = {@AuthenticationMechanism()},
		   securityPermissions = {
			   @SecurityPermission(
					   permissionSpec = "grant{permission java.net.SocketPermission \"*\", \"resolve\";};"), 
			   @SecurityPermission(
					   permissionSpec = "grant{permission java.util.PropertyPermission \"*\", \"read\";};"),
		       @SecurityPermission(
		    		   permissionSpec = "grant{permission java.util.logging.LoggingPermission \"control\", \"\";};"),
	           @SecurityPermission(
	                    permissionSpec = "grant{permission java.io.FilePermission \"${user.home}" +
	                              "${file.separator}" +
	                	       		  "ibm" + 
	                              "${file.separator}" +
	                              "ctg" + 
	                              "${file.separator}" +
	                              "-\", \"read,write,delete\";};"),
			   @SecurityPermission(
					   permissionSpec = "grant{permission java.lang.RuntimePermission \"loadLibrary.*\", \"\";};"),
			   @SecurityPermission(
					   permissionSpec = "grant{permission java.lang.RuntimePermission \"shutdownHooks\", \"\";};"),
			   @SecurityPermission(
			           permissionSpec = "grant{permission java.lang.RuntimePermission \"modifyThread\", \"\";};"),
			   @SecurityPermission(
		               permissionSpec = "grant{permission java.lang.RuntimePermission \"modifyThreadGroup\", \"\";};"),
			   @SecurityPermission(
		               permissionSpec = "grant{permission java.lang.RuntimePermission \"readFileDescriptor\", \"\";};"),
			   @SecurityPermission(
		               permissionSpec = "grant{permission java.lang.RuntimePermission \"writeFileDescriptor\", \"\";};"),
			   @SecurityPermission(
		               permissionSpec = "grant{permission java.lang.RuntimePermission \"accessDeclaredMembers\", \"\";};"),
			   @SecurityPermission(
					   permissionSpec = "grant{permission java.security.SecurityPermission \"putProviderProperty.IBMJSSE\", \"\";};"),
			   @SecurityPermission(
					   permissionSpec = "grant{permission java.security.SecurityPermission \"insertProvider.IBMJSSE\", \"\";};"),	
			   @SecurityPermission(
			           permissionSpec = "grant{permission java.security.SecurityPermission \"putProviderProperty.IBMJCE\", \"\";};"),
				@SecurityPermission(
			           permissionSpec = "grant{permission java.security.SecurityPermission \"insertProvider.IBMJCE\", \"\";};"),
			   @SecurityPermission(
				           permissionSpec = "grant{permission javax.security.auth.PrivateCredentialPermission \"* * \\\"*\\\"\",\"read\";};"),
			   @SecurityPermission(
			           permissionSpec = "grant{permission java.lang.RuntimePermission \"accessClassInPackage.sun.io\", \"\";};")
			   })
					
@SuppressWarnings("serial")
	
public final class ECIResourceAdapter extends CICSResourceAdapter implements ResourceAdapter
{

        static final String copyright_notice =
                "Licensed Materials - Property of IBM "
                        + "5724-I81,5655-Y20 "
                        + "(c) Copyright IBM Corp. 2004, 2018 "
                        + "All Rights Reserved. US Government Users Restricted Rights - Use, "
                        + "duplication or disclosure restricted by GSA ADP Schedule Contract with "
                        + "IBM Corp.";
                        
        /** A string representing the version id */
        public final static String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

	// The container creates the adapter as a JavaBean, so a public no-argument constructor must
	// stay.
	public ECIResourceAdapter() 
	{
	}

    /**
    * Compare two ECIResourceAdapter objects.
    * 
    * @param obj
    */
	@Override
	public boolean equals(Object obj) 
	{
		// Equality ignores every configuration field, so two adapters with different settings
		// still compare equal.
		boolean equal = false;
		
		// Any ECIResourceAdapter matches; null and other types fail this test and give false.
		if(obj instanceof ECIResourceAdapter) 
		{
		  equal = true;
		}
		return equal;
	}

	/**
	 * @return int
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() 
	{ 
	  // A fixed hash of a constant string keeps hashCode consistent with equals, since all
	  // instances are equal and so must share one hash value.
	  return ("ECIResourceAdapter").hashCode();
	}

}
