/*
 * Application-side connection spec holding a user name and password for
 * ECIConnectionFactory.getConnection, which copies them into an ECIConnectionRequestInfo; the
 * no-argument form leaves both as the superclass sets them.
 */
package com.ibm.jakarta.connector2.cics;

public final class ECIConnectionSpec
extends CICSConnectionSpec
{
    /** Copyright Statement */
    static final String copyright_notice =
        "Licensed Materials - Property of IBM " +
        "5724-I81,5655-Y20 (c) Copyright IBM Corp. 2000, 2016 All Rights Reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Version information for this class */
    public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

    
    public ECIConnectionSpec( ) 
    {
        super();
    } //- ECIConnectionSpec -//
    
    
    /**
     * Both values go straight to the superclass setters, with no checks here.
     */
    public ECIConnectionSpec(String userName,String passWord ) 
    {
        super();
        super.setUserName( userName );
        super.setPassword( passWord );
    } //- ECIConnectionSpec -//
    
    
}
