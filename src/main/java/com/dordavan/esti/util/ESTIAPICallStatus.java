package com.dordavan.esti.util;

import com.dordavan.esti.ESTIAPICallInfo;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.session.ESTISession;

import java.util.Comparator;

/**
 * Internal class used to compare active call info.
 */
public class ESTIAPICallStatus
{
    /**
     * The thread the API call is running in.
     */
    public Thread  thread;

    /**
     * The ID of the customer the request is running for.
     */
    public String  customerID;

    /**
     * The name of the customer the request is running for.
     */
    public String  customerName;

    /**
     * The ID of the session the request is running in.
     */
    public String  sessionID;

    /**
     * The fully-qualified name of the API call.
     */
    public String  callName;

    /**
     * The time the API call started.
     */
    public long    startTime;

    /**
     * The (approximate) running time of the call.
     */
    public long    runTime;

    /**
     * The service the call was run on.
     */
    public String  service;

    /**
     * The service-specific name tag the call was run on.
     */
    public String  nametag;

    /**
     * The service source the call was run on.
     */
    public String  source;

    /**
     * The IP address of the client that made the request.
     */
    public String  clientIP;

    /**
     * The API call parameters.
     */
    public String  params[][];

    /**
     * Creates a new API call status object.
     */
    public ESTIAPICallStatus()
    {
    }

    /**
     * Creates a new API call status object for the specified call info.
     * 
     * @param ci             the API call info.
     * @param nowms          the current timestamp.
     * @param call_params_p  if true then the API call parameters will be included.
     */
    public ESTIAPICallStatus(ESTIAPICallInfo ci, long nowms, boolean call_params_p)
    {
        load(ci, nowms, call_params_p);
    }

    /**
     * Initializes an API call status object with the specified call info.
     * 
     * @param ci             the API call info.
     * @param nowms          the current timestamp.
     * @param call_params_p  if true then the API call parameters will be included.
     */
    public void load(ESTIAPICallInfo ci, long nowms, boolean call_params_p)
    {
        thread = ci.getThread();

        ESTIContext ctx = ci.getESTIContext();
        ESTISession sess = ctx.getSession();

        if (sess != null)
        {
            customerID = sess.getCustomerID();
            customerName = sess.getCustomerName();
        }

        sessionID = ctx.getSessionID();

        callName = ci.getFullAPIName();
        startTime = ci.getStartTime();
        runTime = nowms - startTime;

        service = ctx.getServiceName();
        nametag = ctx.getNameTag();
        source = ctx.getSource();
        clientIP = ctx.getClientIP();

        if (call_params_p)
            params = ci.getParameterInfo();
    }

    /**
     * Compares two strings, treating null as the least value.
     * 
     * @param str1  the first string.
     * @param str2  the second string.
     *
     * @return  the comparison result.
     */
    public static int compareStrings(String str1, String str2)
    {
        if (str1 == null)
            return (str2 == null) ? 0 : -1;

        if (str2 == null)
            return 1;

        return str1.compareTo(str2);
    }

    /**
     * Returns the comparator for the specified field in an API call status object.
     * 
     * @param field  the name of the ESTIAPICallStatus field.
     * 
     * @return  the comparator for the specified field, or null if the field is unknown.
     */
    public static Comparator<ESTIAPICallStatus> getComparator(String field)
    {
        if (field == null)
            return null;
        else if (field.equals("ClientIP"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.clientIP, cs2.clientIP);
                }
            };
        }
        else if (field.equals("CustomerID"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.customerID, cs2.customerID);
                }
            };
        }
        else if (field.equals("CustomerName"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.customerName, cs2.customerName);
                }
            };
        }
        else if (field.equals("SessionID"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.sessionID, cs2.sessionID);
                }
            };
        }
        else if (field.equals("APIName"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.callName, cs2.callName);
                }
            };
        }
        else if (field.equals("Time"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    if (cs1.runTime == cs2.runTime)
                        return 0;
                    else
                        return (cs1.runTime > cs2.runTime) ? -1 : 1;
                }
            };
        }
        else if (field.equals("Service"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.service, cs2.service);
                }
            };
        }
        else if (field.equals("Nametag"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.nametag, cs2.nametag);
                }
            };
        }
        else if (field.equals("Source"))
        {
            return new Comparator<ESTIAPICallStatus>()
            {
                @Override
                public int compare(ESTIAPICallStatus cs1, ESTIAPICallStatus cs2)
                {
                    return compareStrings(cs1.source, cs2.source);
                }
            };
        }
        else
            return null;
    }
}
