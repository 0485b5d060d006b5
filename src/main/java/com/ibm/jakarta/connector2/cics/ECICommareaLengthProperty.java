/*
 * Describes one property through the PropertyName interface with fixed answers: getName always
 * returns "commareaLength" and isTypeChanged always returns false. Instances hold no state, so
 * every instance gives the same results.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.connector2.migrator.PropertyName;

public class ECICommareaLengthProperty implements PropertyName {

    static final String copyright_notice = "Licensed Materials - Property of Example Vendor Inc. 5724-I81,5655-Y20 (c) Copyright Example Vendor Inc. 2000, 2012 All Rights Reserved."
            + " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
    public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";
    
    public String getName() {
        return "commareaLength";
    }
    
    public boolean isTypeChanged() {
        return false;
    }
}
