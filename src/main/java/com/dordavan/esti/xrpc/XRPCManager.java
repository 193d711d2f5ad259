/*
 * Exposes XRPC server settings taken from configuration; each constant is the property key behind
 * one getter, and getConfigParam reads any key with a fallback default.
 */
package com.dordavan.esti.xrpc;

/**
 * XRPCManager service interface
 */
public interface XRPCManager
{
    public static final String XML_INDENT_PARAM = "xrpc.xml.indent";
    public static final String STREAM_HEADER_NAME_PARAM = "xrpc.stream.header.name";
    public static final String STREAM_HEADER_VALUE_PARAM = "xrpc.stream.header.value";
    public static final String GET_API_NAME_PARAM = "xrpc.default.api.name";
    public static final String GET_API_ARGS_PARAM = "xrpc.default.api.params";
    
    public boolean getIndent();
    public String getStreamHeaderName();
    public String getStreamHeaderValue();
    public String getDefaultAPIName();
    public String [] getDefaultAPIParams();
    public String getConfigParam(String key, String def);
}
