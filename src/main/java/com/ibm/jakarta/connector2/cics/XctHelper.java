/*
 * Wraps an optional context object of the class named in COM_IBM_WSSPI_XCT_XCT, reached only
 * through reflection, so this code loads and runs whether or not that class is present. A static
 * initializer looks up that class, its annotation array type and ten methods once. current() wraps
 * the object returned by the static current call, and begin(...) wraps what begin returns on an
 * already wrapped object. Every instance method reads the shared handle it needs and checks it and
 * its own wrapped object for null. When either is null it returns a default: an empty string,
 * false, a helper wrapping null, or nothing. Any reflective failure clears all shared handles, so
 * later calls on every instance return those defaults.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.T;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class XctHelper {

  /**
   * Method names on the context class; BEGIN and END are each looked up twice, once with no
   * parameters and once with an annotation array.
   */
  private static final String GET_ROOT_ID = "getRootId";
  private static final String GET_PARENT_ID = "getParentId";
  private static final String GET_ID = "getId";
  private static final String TO_STRING = "toString";
  private static final String IS_ENABLED = "isEnabled";
  private static final String END = "end";
  private static final String CURRENT = "current";
  private static final String BEGIN = "begin";
  private static final String COM_IBM_WSSPI_XCT_ANNOTATION_ANNOTATION = "com.ibm.wsspi.xct.annotation.Annotation";
  private static final String COM_IBM_WSSPI_XCT_XCT = "com.ibm.wsspi.xct.Xct";

  static final String copyright_notice = //
  "Licensed Materials - Property of IBM 5724-I81,5655-Y20 " + //
  "(c) Copyright IBM Corp. 2012 " + //
  "All Rights Reserved. " + //
  "US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //
  "by GSA ADP Schedule Contract with IBM Corp.";

  public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

  /**
   * The wrapped context; null when XCT is absent, when the call that produced it returned null, or
   * after a reflective call on this instance failed, and null makes every instance method return
   * its default.
   */
  private Object xctObj = null;

  /**
   * Shared handles filled once by the static initializer and cleared together by
   * nullStaticVariables; a null handle marks that operation as unavailable.
   */
  private static Class<? extends Object> xctClass;
  private static Class<? extends Object> annotationClass;
  private static Class<? extends Object> annotationArrayClass;

  private static Method beginMethod;
  private static Method beginAnnotationMethod;
  private static Method currentMethod;
  private static Method endMethod;
  private static Method endAnnotationMethod;
  private static Method isEnabledMethod;
  private static Method toStringMethod;
  private static Method getIdMethod;
  private static Method getParentIdMethod;
  private static Method getRootIdMethod;

  static {
    try {
      // If XCT is not available, all reflective handles are left null and
      // every operation becomes a no-op.
      xctClass = Class.forName(COM_IBM_WSSPI_XCT_XCT);
      annotationClass = Class.forName(COM_IBM_WSSPI_XCT_ANNOTATION_ANNOTATION);
      // A zero-length array is built only to get the array class of the annotation type, which
      // getMethod needs to find the overloads that take annotations as a varargs parameter.
      annotationArrayClass = Array.newInstance(annotationClass, 0).getClass();

      beginMethod = xctClass.getMethod(BEGIN);
      beginAnnotationMethod = xctClass.getMethod(BEGIN, annotationArrayClass);
      currentMethod = xctClass.getMethod(CURRENT);
      endMethod = xctClass.getMethod(END);
      endAnnotationMethod = xctClass.getMethod(END, annotationArrayClass);
      isEnabledMethod = xctClass.getMethod(IS_ENABLED);
      toStringMethod = xctClass.getMethod(TO_STRING);
      getIdMethod = xctClass.getMethod(GET_ID);
      getParentIdMethod = xctClass.getMethod(GET_PARENT_ID);
      getRootIdMethod = xctClass.getMethod(GET_ROOT_ID);
    }
    catch (ClassNotFoundException e) {
      T.ex(XctHelper.class, e);
      nullStaticVariables();
    }
    catch (SecurityException e) {
      T.ex(XctHelper.class, e);
      nullStaticVariables();
    }
    catch (NoSuchMethodException e) {
      T.ex(XctHelper.class, e);
      nullStaticVariables();
    }
  }

  /**
   * Private, so helpers are made only by current() and begin(); a null argument yields a helper
   * whose methods all return defaults.
   */
  private XctHelper(Object xctObj){
    this.xctObj = xctObj;
  }

  /**
   * Returns a helper wrapping the context that the reflected current method returns, or a helper
   * wrapping null when the handle is cleared or the call fails; the helper itself is never null.
   */
  public static XctHelper current() {

    XctHelper xh = new XctHelper(null);

    final Method method = currentMethod;
    if (method != null) {
      try {
        // Invoked with a null receiver, which reflection accepts only for a static method.
        xh = new XctHelper(method.invoke(null));
      }
      catch (IllegalArgumentException e) {
        T.ex(XctHelper.class, e);
        // There is no instance context to drop here, so only the shared handles are cleared.
        nullStaticVariables();
      }
      catch (IllegalAccessException e) {
        T.ex(XctHelper.class, e);
        nullStaticVariables();
      }
      catch (InvocationTargetException e) {
        T.ex(XctHelper.class, e);
        nullStaticVariables();
      }
    }

    return xh;
  }

  /**
   * Calls begin on the wrapped context and wraps its result in a new helper, leaving this helper's
   * context unchanged; if the handle or context is null, or the call fails, the result wraps null.
   */
  public XctHelper begin() {

    XctHelper xh = new XctHelper(null);

    final Method method = beginMethod;
    if ((method != null) && xctObj != null) {
      try {
        xh = new XctHelper(method.invoke(xctObj));
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        // Also drops this helper's own context, so its later calls return defaults even without
        // rereading the static handles.
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }

    return xh;
  }

  /**
   * Like begin(), but passes the objects of the given helpers as annotations. ah and each element
   * must be non-null, and each getObject() result must be null or an instance of the annotation
   * class. Otherwise the array building throws before the try block, and the exception reaches the
   * caller.
   */
  public XctHelper begin(final AnnotationHelper... ah) {

    XctHelper xh = new XctHelper(null);

    final Method method = beginAnnotationMethod;
    final Class<? extends Object> annClass = annotationClass;
    if ((method != null) && (annClass != null) && xctObj != null) {

      // The argument to invoke() must be an array as beginAnnotationMethod
      // takes a variable number of Annotation arguments.
      final Object o = Array.newInstance(annClass, ah.length);

      // Fills an array of the runtime annotation type; with no arguments it has length 0 and the
      // annotation overload is still called.
      for (int i = 0; i < ah.length; i++) {
        Array.set(o, i, ah[i].getObject());
      }

      try {
        xh = new XctHelper(method.invoke(xctObj, o));
      }
      catch (IllegalArgumentException e) {
        T.ex(XctHelper.class, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(XctHelper.class, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(XctHelper.class, e);
        nullStaticVariables();
        xctObj = null;
      }
    }

    return xh;
  }

  /**
   * Ends the wrapped context with annotations built as in begin(AnnotationHelper...), and does
   * nothing when the handle, annotation class or context is null.
   */
  public void end(final AnnotationHelper... ah) {

    final Method method = endAnnotationMethod;
    final Class<? extends Object> annClass = annotationClass;
    if ((method != null) && (annClass != null) && xctObj != null) {

      // The argument to invoke() must be an array as endAnnotationMethod takes
      // a variable number of Annotation arguments.

      final Object o = Array.newInstance(annClass, ah.length);

      for (int i = 0; i < ah.length; i++) {
        Array.set(o, i, ah[i].getObject());
      }

      try {
        method.invoke(xctObj, o);
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }
  }

  /**
   * Ends the wrapped context through the parameterless end overload; it is a no-op when the handle
   * or the context is null.
   */
  public void end() {

    final Method method = endMethod;
    if ((method != null) && xctObj != null) {

      try {
        method.invoke(xctObj);
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }
  }

  /**
   * Defaults to false when the handle or context is null or the call fails.
   */
  public boolean isEnabled() {

    boolean enabled = false;

    final Method method = isEnabledMethod;
    if ((method != null) && xctObj != null) {
      try {
        // The reflected result is cast to Boolean and unboxed into the primitive.
        enabled = (Boolean) method.invoke(xctObj);
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }

    return enabled;
  }

  /**
   * Delegates to the context's own toString and returns an empty string, rather than Object's
   * default text, when there is no context.
   */
  @Override
  public String toString() {

    String string = "";

    final Method method = toStringMethod;
    if ((method != null) && xctObj != null) {
      try {
        string = (String) method.invoke(xctObj);
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }

    return string;
  }

  /**
   * The three id getters share one pattern: the context's value cast to String, or an empty string
   * when the handle or context is null or the call fails.
   */
  public String getId() {

    String id = "";

    final Method method = getIdMethod;
    if ((method != null) && xctObj != null) {
      try {
        id = (String) method.invoke(xctObj);
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }

    return id;
  }

  /**
   * Parent id of the wrapped context, with the same defaults as getId.
   */
  public String getParentId() {

    String parentId = "";

    final Method method = getParentIdMethod;
    if ((method != null) && xctObj != null) {
      try {
        parentId = (String) method.invoke(xctObj);
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }

    return parentId;
  }

  /**
   * Root id of the wrapped context, with the same defaults as getId.
   */
  public String getRootId() {

    String rootId = "";

    final Method method = getRootIdMethod;
    if ((method != null) && xctObj != null) {
      try {
        rootId = (String) method.invoke(xctObj);
      }
      catch (IllegalArgumentException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (IllegalAccessException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
      catch (InvocationTargetException e) {
        T.ex(this, e);
        nullStaticVariables();
        xctObj = null;
      }
    }

    return rootId;
  }

  /**
   * Any reflective failure anywhere calls this, which disables XCT for every instance in the JVM,
   * not only the one that failed. The fields are not volatile and are written without locking, so
   * other threads may see the change late, and a half-finished lookup may leave some handles set.
   * Each method therefore reads the handles it uses once, into locals, so a clear between its null
   * check and the call cannot turn the call into a NullPointerException.
   */
  private static void nullStaticVariables() {
    xctClass = null;
    annotationClass = null;
    annotationArrayClass = null;

    beginMethod = null;
    beginAnnotationMethod = null;
    currentMethod = null;
    endMethod = null;
    endAnnotationMethod = null;
    isEnabledMethod = null;
    toStringMethod = null;
    getIdMethod = null;
    getParentIdMethod = null;
    getRootIdMethod = null;
  }

}
