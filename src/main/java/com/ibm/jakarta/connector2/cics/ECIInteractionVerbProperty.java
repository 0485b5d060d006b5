/*
 * Supplies the migrator, through the PropertyName interface, with the fixed name "interactionVerb"
 * for the interaction verb property, and reports that its type does not change.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.connector2.migrator.PropertyName;

/**
 * 
 * 
 * 
 *         Used by the migrator to specify the name of the interaction verb property.
 * 
 * 
 * @see ECIConnectionSpec ECIConnectionSpec
 * @see ECIInteractionSpec
 */

public class ECIInteractionVerbProperty implements PropertyName {
	
  /**
   * copyright notice
   */
  static final String copyright_notice = "Licensed Materials - Property of Example Corp. 5724-I81,5655-Y20 (c) Copyright Example Corp. 2000, 2012 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  /**
   * Class version for debugging 
   */
  public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";
    
	/**
	 * This name must match the property name the migrator looks for.
	 */
	public String getName() {		
		return "interactionVerb";
	}

	/**
	 * Always false, so the property's type is kept unchanged.
	 */
	public boolean isTypeChanged() {
		return false;
	}

	
}
