/*
 * Holds the user name and password from an ECIConnectionSpec, stored through the superclass
 * setters. Its equals counts any two ECIConnectionRequestInfo objects as equal whatever
 * credentials they hold, and anything else as unequal.
 */
package com.ibm.jakarta.connector2.cics;

public final class ECIConnectionRequestInfo
extends CICSConnectionRequestInfo
{
    /** Copyright Statement */
    static final String copyright_notice =
        "Licensed Materials - Property of IBM " +
        "5724-I81,5655-Y20 (c) Copyright IBM Corp. 2000, 2016 All Rights Reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Version information for this class */
    public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

    
    public ECIConnectionRequestInfo(final String userName,final String password )
    {
        super();
        setUserName( userName );
        setPassword(password );
    } //- ECIConnectionRequestInfo -//
    
	/**
     * Does this object equal another object
     */
    public boolean equals(final Object object)
    {
        // null fails instanceof, so equals(null) returns false.
        if( object instanceof ECIConnectionRequestInfo )
        {
            return( true );
        }
        else
        {
            return( false );
        }
    } //- equals -//
    
}
