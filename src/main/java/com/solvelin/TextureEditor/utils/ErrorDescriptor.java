/*
 * Builds one-line text descriptions of throwables for logs and reports. The public overloads all
 * lead to one private builder. It writes the class name, the message in quotes when there is one,
 * and a trace location. Only at the top level does it add a bracketed block with
 * D.appendStandardInfo output, every cause in the chain and an optional extra note. Causes are
 * described by the same builder with that block turned off. Any failure while describing is caught
 * and added as a short '##' error instead of being thrown.
 */
package com.solvelin.TextureEditor.utils;

import com.zalvotec.debug.D;

public class ErrorDescriptor {
    /**
     * Package prefix passed with every trace lookup made by this class.
     */
    private static final String PACKAGE_PREFIX = "com.solvelin.TextureEditor.";
    /** Appends a short description of the error; never throws */
    public static void appendShortError(StringBuilder sb, final String prefix, final Throwable ex) {
        try {
            sb.append(prefix);
            if(ex != null){
                sb.append(ex.getMessage());
                // Uses the exception's own stack trace from index 0, so the location comes from
                // where the exception was created, not from the caller describing it.
                sb.append('@').append(getTrace(ex.getStackTrace()));
            }
            else sb.append("[null]");
        } catch (Throwable ignored){
            sb.append("####").append(ignored.getMessage()); // last fallback
        }
    }

    /** Extensive info. about exception or "[null]" if exception is null */
    public static String getExceptionInfo(Throwable e) {
        return getExceptionInfo(e, null);
    }
    public static String getExceptionInfo(Throwable e, String add) {
        return getExceptionInfo(e, add, true);
    }
    /**
     * showStdInfo is true only for the outer call; the calls for causes pass false, so the
     * standard info and the note appear once, inside one pair of brackets. Example: an IOException
     * "x" caused by an EOFException with no message gives 'java.io.IOException "x" at T1 [<std>,
     * cause=(java.io.EOFException at T2)]'.
     */
    private static String getExceptionInfo(Throwable e, String add, boolean showStdInfo) {
        if(e == null) return "[null]";
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(e.getClass().getName());
            if(e.getMessage() != null) sb.append(" \"").append(e.getMessage()).append("\"");
            sb.append(" at ").append(getTrace(e.getStackTrace()));
            if (showStdInfo) {
                sb.append(" [");
                D.appendStandardInfo(sb);
                // extract from nested exceptions
                while (true) {
                    // e is reassigned to move down the chain; each cause is listed flat after the
                    // one before, and nested calls skip this loop, so no cause is described twice.
                    Throwable cause = e.getCause();
                    if (cause == null) break;
                    else {
                        sb.append(", cause=(");
                        sb.append(getExceptionInfo(cause, null, false));
                        sb.append(")");
                        e = cause;
                    }
                }
                if(add != null) sb.append(" | ").append(add);
                sb.append(']');
            }
        }
        catch (Throwable e2){ appendShortError(sb, "##", e2); }
        // Text written before a failure stays in sb; the catch only adds the '##' note after it.
        return sb.toString();
    }

    /** Returns info about current program line, ~suited for debugging purpose */
    public static String getTrace(){ return getTrace(Thread.currentThread().getStackTrace(), 3); } // skips the frames of the trace helpers themselves
    /**
     * Frame 0 is the top of the exception's stack, unlike the no-argument getTrace, which skips
     * helper frames.
     */
    private static String getTrace(StackTraceElement[] trace){ return getTrace(trace, 0); }
    private static String getTrace(StackTraceElement[] trace, int index){ return D.getTrace(trace, index, PACKAGE_PREFIX); }
}
