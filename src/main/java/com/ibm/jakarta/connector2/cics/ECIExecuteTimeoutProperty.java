/*
 * Implements the migrator package's PropertyName interface for the property named executeTimeout
 * and reports that its type has not changed; both answers are constants, so every instance behaves
 * the same.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.connector2.migrator.PropertyName;

public class ECIExecuteTimeoutProperty
implements PropertyName
{
    /** Copyright Statement */
    static final String copyright_notice =
        "Licensed Materials - Property of IBM " +
        "5724-I81,5655-Y20 (c) Copyright IBM Corp. 2000, 2012 All Rights Reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Version information for this class */
    public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

	/** 
     * @return the name of the property
	 */
    public String getName()
    {
    	// Returned exactly as written, so anything that matches property names against it needs
    	// this same spelling and case.
    	return ("executeTimeout");
    } //- getName -//

	/** 
     * @return a value representing whether the property type has changed
	 */
    public boolean isTypeChanged()
    {
    	// Always false for this property.
    	return false;
    } //- isTypeChanged -//
}
