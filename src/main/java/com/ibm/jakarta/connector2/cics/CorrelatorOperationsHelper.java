/*
 * Calls a correlator conversion method on a class that may be absent at run time, and returns null
 * whenever it cannot. The static initializer looks up the class and its byte[] method once.
 * getEWLMCorrelator checks both before invoking, and any invocation failure clears them, so every
 * later call returns null without trying again.
 */
package com.ibm.jakarta.connector2.cics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper to use reflection to call the CorrelatorOperations:getEWLMCorrelator method.
 *  
 */
public class CorrelatorOperationsHelper {

	static final String copyright_notice="Licensed Materials - Property of Example Vendor Inc. 5724-I81,5655-Y20 (c) Copyright Example Vendor Inc. 2007, 2012 All Rights Reserved."+
									      " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

	public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%"; //$NON-NLS-1$

	private static Class correlatorOperations=null;
	private static Method getEWLMCorrelator=null;

	static {
		//handle if the CorrelatorOperations class can be loaded
		try {
			correlatorOperations = Class.forName("com.ibm.wlm.arm40SDK.utils.CorrelatorOperations"); //$NON-NLS-1$
			// If the class loads but the method lookup fails, the class stays set and the method
			// stays null. The check in getEWLMCorrelator requires both to be set.
			getEWLMCorrelator = correlatorOperations.getDeclaredMethod("getEWLMCorrelator", new Class[] {byte[].class}); //$NON-NLS-1$
		} catch ( ClassNotFoundException cnfe) {
			//ignore
		} catch (SecurityException se) {
			//ignore
		} catch (NoSuchMethodException nsme) {
			//ignore
		}
	
	}//static clause

	/**
	 * Simply calls the CorrelatorOperations:getEWLMCorrelator byte[] method
	 * using reflection.
	 * @param bytes - the correlator passed to CorrelatorOperations:getEWLMCorrelator
	 * @return the CorrelatorOperations:getEWLMCorrelator byte[] method return if
	 *         available - 'null' otherwise
	 */
	public static byte[] getEWLMCorrelator(byte[] bytes) {
		byte[] retCorrelator = null;
		//the CorrelatorOperations class may not be available
		if (correlatorOperations != null && getEWLMCorrelator != null) {
			try {
				// The Class object is passed as the receiver, which invoke ignores when the method
				// is static. The byte array is wrapped in an Object[] so it reaches the method as
				// one argument.
				retCorrelator = (byte[])getEWLMCorrelator.invoke(correlatorOperations, new Object[]{bytes});
			} catch (IllegalArgumentException iae) {
				//reset the values to null and ignore the exception
				resetFields();
			} catch (IllegalAccessException iape) {
				//reset the values to null and ignore the exception
				resetFields();
			} catch (InvocationTargetException ite) {
				//reset the values to null and ignore the exception
				resetFields();
			}
		}
		
		// The result is null when the class or method is unavailable and when the call failed. A
		// null returned by the method itself also comes back unchanged.
		return retCorrelator;
	}//CorrelatorOperationsHelper.getEWLMCorrelator
	
	private static void resetFields() {
		correlatorOperations=null;
		getEWLMCorrelator=null;
	}//CorrelatorOperationsHelper.resetFields


}
