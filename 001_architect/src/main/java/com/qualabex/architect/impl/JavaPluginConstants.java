package com.qualabex.architect.impl;

/**
 * Internal constants that might be used by the JPC.
 * These are needed during construction so they're separate
 * from all the other constants.
 */
public class JavaPluginConstants {
    /** The JavaPluginCB class name. */
    public final static String JAVA_PLUGIN_CB_CLASS = "JavaPluginCB";
    /** The entry point for AppendStats. */
    public final static String PLUGIN_METH_APPENDSTATS = "AppendStats";
    /** The entry point for FatalError. */
    public final static String PLUGIN_METH_FATALERROR = "FatalError";
    /** The entry point for LogMessage. */
    public final static String PLUGIN_METH_LOGMESSAGE = "LogMessage";
    /** The entry point for ParentItems. */
    public final static String PLUGIN_METH_PARENTITEMS = "ParentItems";
    /** The entry point for ParentNext. */
    public final static String PLUGIN_METH_PARENTNEXT = "ParentNext";
    /** The entry point for SetError. */
    public final static String PLUGIN_METH_SETERROR = "SetError";
    /** The entry point for StepGetNumParents. */
    public final static String PLUGIN_METH_STEP_GETNUMPARENTS = "StepGetNumParents";
    /** The entry point for StepGetNumRows. */
    public final static String PLUGIN_METH_STEP_GETNUMROWS = "StepGetNumRows";
    /** The entry point for StepGetParent. */
    public final static String PLUGIN_METH_STEP_GETPARENT = "StepGetParent";
    /** The entry point for StepGetStatus. */
    public final static String PLUGIN_METH_STEP_GETSTATUS = "StepGetStatus";
    /** The entry point for UpdateStatus. */
    public final static String PLUGIN_METH_UPDATESTATUS = "UpdateStatus";
}
