/*
 * Wraps an annotation object whose class is found only at run time, so the connector can build and
 * nest annotations when that class is present and do nothing when it is not. The static
 * initializer looks up the class, its String constructor and its two add overloads once. The
 * constructor and both add methods then call these by reflection, and each add keeps whatever it
 * returns as the new wrapped object. Any reflective failure clears the shared lookups, so every
 * later call, in every instance, does no work and just returns the helper.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.T;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AnnotationHelper {

	static final String copyright_notice="Licensed Materials - Property of Example Vendor Inc. 5724-I81,5655-Y20 (c) Copyright Example Vendor Inc. 2012 All Rights Reserved."+
			                             " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

	public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

	/**
	 * The wrapped annotation. It stays null when the class or constructor is unavailable or
	 * construction failed, and every add then skips its work.
	 */
	private Object annotationObj = null;
	
	private static Class<? extends Object> annotationClass;
	
	/**
	 * The Annotation[] class is needed because getMethod matches parameter types exactly, and the
	 * nesting add takes an array of annotations.
	 */
	private static Class<? extends Object> annotationArrayClass;
	
	private static Constructor<?> stringCtor;
	
	private static Method addStringMethod;
	
	private static Method addAnnotationMethod;
	    
    static {
		try {
	        annotationClass = Class.forName("com.ibm.wsspi.xct.annotation.Annotation");
	        annotationArrayClass = Array.newInstance(annotationClass, 0).getClass();
	        stringCtor = annotationClass.getConstructor(String.class);
	        addStringMethod = annotationClass.getMethod("add", String[].class);
	        addAnnotationMethod = annotationClass.getMethod("add", annotationArrayClass);
		} catch (ClassNotFoundException cnfe) {
			T.ex(AnnotationHelper.class, cnfe);
			// All five lookups are cleared together, by any failing thread, so each caller reads the
			// ones it uses once, into locals, and tests those for null before invoking them.
			nullStaticVariables();
		} catch (SecurityException se) {
			T.ex(AnnotationHelper.class, se);
			nullStaticVariables();
		} catch (NoSuchMethodException nsme) {
			T.ex(AnnotationHelper.class, nsme);
			nullStaticVariables();
		}
	}
	
	/**
	 * Constructs an AnnotationHelper object for the specified name
	 * 
	 * @param annotationName - the name of the new Annotation object to create
	 */
	public AnnotationHelper(String annotationName) {
		final Constructor<?> ctor = stringCtor;
		if (ctor != null) {
			try {
				this.annotationObj = ctor.newInstance(annotationName);
			} catch (IllegalArgumentException iae) {
				T.ex(this, iae);
				// A failure here disables the helper for all instances, not just this one. Helpers
				// built earlier keep their object, but their add calls find a null method and
				// return unchanged.
				nullStaticVariables();
				this.annotationObj = null;
			} catch (InstantiationException ie) {
				T.ex(this, ie);
				nullStaticVariables();
				this.annotationObj = null;
			} catch (IllegalAccessException iape) {
				T.ex(this, iape);
				nullStaticVariables();
				this.annotationObj = null;
			} catch (InvocationTargetException ite) {
				T.ex(this, ite);
				nullStaticVariables();
				this.annotationObj = null;
			}
		}
	}
	
	/**
	 * Adds the specified AnnotationHelpers to this AnnotationHelper (if possible)
	 *
	 * @param annotations - the AnnotationHelpers to add to this AnnotationHelper
	 * 
	 * @return this AnnotationHelper, for chained calls
	 */
	public AnnotationHelper add(AnnotationHelper... annotations) {
		final Method method = AnnotationHelper.addAnnotationMethod;
		final Class<? extends Object> annClass = AnnotationHelper.annotationClass;
		if (this.annotationObj != null && method != null && annClass != null) {
			// A typed Annotation[] is built rather than an Object[] because invoke checks the
			// argument against the exact parameter type. Each element is the other helper's
			// wrapped object, which may be null.
			Object annArray = Array.newInstance(annClass, annotations.length);
			for(int loop = 0; loop < annotations.length; loop++) {
				Array.set(annArray, loop, annotations[loop].getObject());
			}
			try {
				// The return value of add replaces the wrapped object, so chained calls keep
				// working on whatever the add method handed back.
				this.annotationObj = method.invoke(this.annotationObj, annArray);
			} catch (IllegalArgumentException iae) {
				T.ex(this, iae);
				nullStaticVariables();
				this.annotationObj = null;
			} catch (IllegalAccessException iape) {
				T.ex(this, iape);
				nullStaticVariables();
				this.annotationObj = null;
			} catch (InvocationTargetException ite) {
				T.ex(this, ite);
				nullStaticVariables();
				this.annotationObj = null;
			}
		}
		return this;		
	}
	
	/**
	 * Adds the specified Strings to this Annotation (if possible)
	 * 
	 * @param values - the Strings to add to this Annotation
	 * 
	 * @return this AnnotationHelper, for chained calls
	 */
	public AnnotationHelper add(String ...values) {
		
		final Method method = AnnotationHelper.addStringMethod;
		if (this.annotationObj != null && method != null) {
			try {
				// The String[] is wrapped in an Object[] so that invoke passes it as the single
				// varargs parameter. Passed directly, its elements would be spread as separate
				// arguments, and a two-element array would then fail on argument count.
				this.annotationObj = method.invoke(this.annotationObj, new Object[]{values});
			} catch (IllegalArgumentException iae) {
				T.ex(this, iae);
				nullStaticVariables();
				this.annotationObj = null;
			} catch (IllegalAccessException iape) {
				T.ex(this, iape);
				nullStaticVariables();
				this.annotationObj = null;
			} catch (InvocationTargetException ite) {
				T.ex(this, ite);
				nullStaticVariables();
				this.annotationObj = null;
			} 
		}
		
		return this;		
	}

	/**
	 * Returns the wrapped Annotation Object
	 * 
	 * @return the Annotation object wrapped by this AnnotationHelper
	 */
	public Object getObject() {
		// This is null when the helper is disabled, and a parent's add(AnnotationHelper...) then
		// receives a null element from it.
		return this.annotationObj;
	}
	
	private static void nullStaticVariables() {
		annotationClass = null;
		annotationArrayClass = null;
		stringCtor = null;
		addStringMethod = null;
		addAnnotationMethod = null;
	}
}
