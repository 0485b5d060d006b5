/*
 * Looks up an optional metrics class by name and caches handles to its methods and integer
 * constants, so this adapter can call that class only when it is present. A static initializer
 * runs once on class load and either fills every handle and constant or, on any failure it
 * catches, clears them all through resetFields. Each static wrapper then checks its handle, calls
 * the method reflectively with the ConnectionEventListener as the target object, and turns any
 * reflection failure into a neutral result. createDetailInfo builds the property set that the
 * four-argument postInteration can pass along.
 */
package com.ibm.jakarta.connector2.cics;

import jakarta.resource.spi.ConnectionEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class InteractionMetricsHelper {

  static final String copyright_notice =
    "Licensed Materials - Property of Acme Systems 5724-I81,5655-Y20 " +
    "(c) Copyright Acme Systems 2007, 2012 All Rights Reserved. US " +
    "Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Acme Systems.";

  public static final String CLASS_VERSION =
    "%Z% %W% %I% %E% %U%";

  /**
   * Reflective handles filled by the static initializer; a null class handle marks the metrics
   * class as absent, and each wrapper tests it before invoking.
   */
  private static Class   interactionMetrics            = null;
  private static Method  getCorrelator                 = null;
  private static Method  getTranDetailLevel            = null;
  private static Method  isInteractionMetricsEnabled   = null;
  private static Method  preInteraction                = null;
  private static Method  postInteraction1               = null;
  private static Method  postInteraction2              = null;

  /**
   * Copies of the metrics class's integer constants; they stay 0 when that class cannot be loaded.
   */
  public static int RM_ARM_ABORT          = 0;
  public static int RM_ARM_FAILED         = 0;
  public static int RM_ARM_GOOD           = 0;
  public static int RM_ARM_UNKNOWN        = 0;
  public static int TRAN_DETAIL_LEVEL_BASIC    = 0;
  public static int TRAN_DETAIL_LEVEL_EXTENDED = 0;
  public static int TRAN_DETAIL_LEVEL_PERF     = 0;

  static {
    try {
      //Since the com.ibm.websphere.j2c.InteractionMetrics does not have to exist then we have to resort to
      //a little bit of Java magic !
      interactionMetrics          = Class.forName("com.ibm.websphere.j2c.InteractionMetrics");
      // A null parameter-type array selects the no-argument overload.
      getCorrelator               = interactionMetrics.getDeclaredMethod("getCorrelator", (Class[])null);
      getTranDetailLevel          = interactionMetrics.getDeclaredMethod("getTranDetailLevel", (Class[])null);
      isInteractionMetricsEnabled = interactionMetrics.getDeclaredMethod("isInteractionMetricsEnabled", (Class[])null);
      preInteraction              = interactionMetrics.getDeclaredMethod("preInteraction", String[].class);
      postInteraction1             = interactionMetrics.getDeclaredMethod("postInteraction", Object.class, int.class);
      postInteraction2            = interactionMetrics.getDeclaredMethod("postInteraction", Object.class, int.class, Properties.class);
      RM_ARM_ABORT                = interactionMetrics.getField("RM_ARM_ABORT").getInt(interactionMetrics);
      RM_ARM_FAILED               = interactionMetrics.getField("RM_ARM_FAILED").getInt(interactionMetrics);
      RM_ARM_GOOD                 = interactionMetrics.getField("RM_ARM_GOOD").getInt(interactionMetrics);
      RM_ARM_UNKNOWN              = interactionMetrics.getField("RM_ARM_UNKNOWN").getInt(interactionMetrics);
      TRAN_DETAIL_LEVEL_BASIC     = interactionMetrics.getField("TRAN_DETAIL_LEVEL_BASIC").getInt(interactionMetrics);
      TRAN_DETAIL_LEVEL_EXTENDED  = interactionMetrics.getField("TRAN_DETAIL_LEVEL_EXTENDED").getInt(interactionMetrics);
      TRAN_DETAIL_LEVEL_PERF      = interactionMetrics.getField("TRAN_DETAIL_LEVEL_PERF").getInt(interactionMetrics);
    } catch (ClassNotFoundException cnfe){
      // Clearing every field here means no partial set of handles survives after a later lookup
      // fails.
      resetFields();
    } catch (SecurityException se){
      resetFields();
    } catch (NoSuchMethodException nsme){
      resetFields();
    } catch (IllegalArgumentException iae){
      resetFields();
    } catch (IllegalAccessException iae){
      resetFields();
    } catch (NoSuchFieldException nsfe){
      resetFields();
    }
  }


  public InteractionMetricsHelper(){
    //Nothing to do
  }

  /**
   * Calls getCorrelator on the listener itself, so the listener must be an instance of the loaded
   * class; otherwise invoke throws IllegalArgumentException and null is returned. Null is also
   * returned when the class is absent.
   */
  public static byte[] getCorrelator(ConnectionEventListener closeEventLister){
    byte[] correlator = null;
    if (interactionMetrics != null && getCorrelator != null){
      try{
        correlator = (byte[])getCorrelator.invoke(closeEventLister,(Object[])null);
      } catch (IllegalArgumentException iae){
        correlator = null;
      } catch (IllegalAccessException iae){
        correlator = null;
      } catch (InvocationTargetException ite){
        correlator = null;
      }
    }
    return correlator;
  }

  /**
   * Returns 0 when the class is absent or the reflective call fails, so 0 is the default level.
   */
  public static int getTranDetailLevel(ConnectionEventListener closeEventLister){
    int level = 0;
    if (interactionMetrics != null && getTranDetailLevel != null){
      try{
        level = ((Integer)getTranDetailLevel.invoke(closeEventLister,(Object[])null)).intValue();
      } catch (IllegalArgumentException iae){
        level = 0;
      } catch (IllegalAccessException iae){
        level = 0;
      } catch (InvocationTargetException ite){
        level = 0;
      }
    }
    return level;
  }

  /**
   * Returns false when the class is absent or any reflective failure occurs, so callers can use it
   * as the gate before other metrics calls.
   */
  public static boolean isInteractionMetricsEnabled(ConnectionEventListener closeEventLister){
    boolean enabled = false;
    if (interactionMetrics != null && isInteractionMetricsEnabled != null){
      try{
        enabled = ((Boolean)isInteractionMetricsEnabled.invoke(closeEventLister,(Object[])null)).booleanValue();
      } catch (IllegalArgumentException iae){
        enabled = false;
      } catch (IllegalAccessException iae){
        enabled = false;
      } catch (InvocationTargetException ite){
        enabled = false;
      }
    }
    return enabled;
  }

  /**
   * Forwards the cookie from preInteraction and a result code, with rc autoboxed for invoke; any
   * reflective failure is ignored, so metrics never make the caller's request fail.
   */
  public static void postInteration(ConnectionEventListener closeEventLister,Object rmCookie, int rc){
    if (interactionMetrics != null && postInteraction1 != null){
      try{
        postInteraction1.invoke(closeEventLister,rmCookie,rc);
      } catch (IllegalArgumentException iae){
        // Nothing to do.
      } catch (IllegalAccessException iae){
        // Nothing to do.
      } catch (InvocationTargetException ite){
        // Nothing to do.
      }
    }
  }

  /**
   * Same as the three-argument form but also passes props, such as the set built by
   * createDetailInfo.
   */
  public static void postInteration(ConnectionEventListener closeEventLister,Object rmCookie, int rc,Properties props){
    if (interactionMetrics != null && postInteraction2 != null){
      try{
        postInteraction2.invoke(closeEventLister,rmCookie,rc,props);
      } catch (IllegalArgumentException iae){
        // Nothing to do.
      } catch (IllegalAccessException iae){
        // Nothing to do.
      } catch (InvocationTargetException ite){
        // Nothing to do.
      }
    }
  }

  /**
   * Returns the object produced by the metrics class, or null when it is absent or the call fails.
   */
  public static Object preInteraction(ConnectionEventListener closeEventLister, String[] stringHolder){
    Object obj = null;
    if (interactionMetrics != null && preInteraction != null){
      try{
        // The array is wrapped in an Object[] because a bare String[] would be spread by invoke as
        // the argument list rather than passed as the single String[] parameter.
        obj = preInteraction.invoke(closeEventLister,new Object[]{stringHolder});
      } catch (IllegalArgumentException iae){
        obj = null;
      } catch (IllegalAccessException iae){
        obj = null;
      } catch (InvocationTargetException ite){
        obj = null;
      }
    }
    return obj;
  }

  /**
   * Fills properties only when the level equals the extended constant; for any other level an
   * empty Properties is returned. Properties rejects null values, so the metadata getters must not
   * return null on this path.
   */
  public static Properties createDetailInfo(int transDetailLevel, CICSResourceAdapterMetaData mdata){
    Properties props = new Properties();
    if (transDetailLevel == TRAN_DETAIL_LEVEL_EXTENDED){
      props.setProperty("AdapterName",mdata.getAdapterName());
      props.setProperty("AdapterShortDescription",mdata.getAdapterShortDescription());
      props.setProperty("AdapterVendorName",mdata.getAdapterVendorName());
      props.setProperty("AdapterVersion",mdata.getAdapterVersion());
      StringBuffer buf = new StringBuffer();
      String[] interactionSpecs = mdata.getInteractionSpecsSupported();
      // Joins the supported specs with " + ", for example {"A","B","C"} gives "A + B + C". The
      // array must have at least one element, since index 0 is read unconditionally.
      buf.append(interactionSpecs[0]);
      for(int i = 1;i < interactionSpecs.length;i++){
        buf.append(" + ");
        buf.append(interactionSpecs[i]);
      }
      props.setProperty("InteractionSpecsSupported",buf.toString());
      props.setProperty("SpecVersion",mdata.getSpecVersion());
    }

    return props;
  }

  /**
   * Restores every handle to null and every constant to 0.
   */
  private static void resetFields(){
    interactionMetrics          = null;
    getCorrelator               = null;
    getTranDetailLevel          = null;
    isInteractionMetricsEnabled = null;
    preInteraction              = null;
    postInteraction1             = null;
    postInteraction2            = null;
    RM_ARM_ABORT                = 0;
    RM_ARM_FAILED               = 0;
    RM_ARM_GOOD                 = 0;
    RM_ARM_UNKNOWN              = 0;
    TRAN_DETAIL_LEVEL_BASIC     = 0;
    TRAN_DETAIL_LEVEL_EXTENDED  = 0;
    TRAN_DETAIL_LEVEL_PERF      = 0;
  }

}
