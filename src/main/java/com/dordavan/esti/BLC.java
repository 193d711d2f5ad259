/*
 * Keeps one ESTIContext per thread in a ThreadLocal, so code on that thread can reach it without
 * passing it along; getCurrentContext throws when none was set, getOptionalCurrentContext returns
 * null.
 */
package com.dordavan.esti;

/**
 * Maintains the ESTIContext for the currently executing thread.
 */
public class BLC
{

    private static ThreadLocal s_currentContext = new ThreadLocal();

    public static void setCurrentContext(ESTIContext ctx)
    {
        s_currentContext.set(ctx);
    }

    public static ESTIContext getCurrentContext()
            throws ESTIServerException
    {
        ESTIContext ctx = (ESTIContext) s_currentContext.get();
        if(ctx == null) throw new ESTIServerException("Failed to get current ESTIContext");
        return ctx;
    }

    public static ESTIContext getOptionalCurrentContext()
    {
        return (ESTIContext) s_currentContext.get();
    }
}
