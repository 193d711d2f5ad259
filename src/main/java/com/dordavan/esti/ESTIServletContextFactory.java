package com.dordavan.esti;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ESTIServletContextFactory is used to create {@link ESTIContext} objects,
 * optionally from a Servlet request and response. All contexts are created by
 * the shared {@link ESTIRuntime} instance held by this class.
 */
public class ESTIServletContextFactory
{

   // ------ PROTECTED CLASS VARIABLES ------

   protected static ESTIRuntime s_runtime = new ESTIRuntime();
   
   
   // ------ PUBLIC CONTEXT METHODS ------

   /** 
    * <p>Creates a new context without a service name, headers or properties.
    */
   public static ESTIContext newContext( long start ) throws ESTIException
   {
      // Every argument after start is null and the secure flag is false, so the context carries no
      // request data, client address or properties.
      return s_runtime.createContext( start, null, null, null, null, false );
   }

   /** 
    * <p>Creates a new context for the given service name.
    */
   public static ESTIContext newContext( long start, String serviceName ) throws ESTIException
   {
      return s_runtime.createContext( start, serviceName, null, null, null, false );
   }

   /** 
    * <p>Creates a new context for the given service name. This method is useful
    * for HTTP request handlers, since it allows access to request headers.
    */
   public static ESTIContext newContext( long start, String serviceName, ESTIRequestHeaders headers ) throws ESTIException
   {
      return s_runtime.createContext( start, serviceName, headers, null, null, false );
   }

   /** 
    * <p>Creates a new context for the given service name, request headers,
    * client address and security flag.
    */
   public static ESTIContext newContext( long start, String serviceName, ESTIRequestHeaders headers, String clientIP, boolean secure ) throws ESTIException
   {
      return s_runtime.createContext( start, serviceName, headers, null, clientIP, secure );
   }

   /** 
    * <p>Creates a new context for the given service name, request headers,
    * client address and security flag. The properties object allows server
    * containers to pass configuration properties and request data through
    * with the context instance.
    */
   public static ESTIContext newContext( long start, String serviceName, ESTIRequestHeaders headers, ESTIContextProperties properties, String clientIP, boolean secure ) throws ESTIException
   {
      return s_runtime.createContext( start, serviceName, headers, properties, clientIP, secure );
   }

   /**
    * <p>Creates a new context from an HTTP request. The request headers, the
    * mapped request attributes, the remote address and the security flag are
    * passed to the context.
    */
   public static ESTIContext newContext( HttpServletRequest request, long start ) throws ESTIException
   {
      // A null response makes every response-header call on the headers object a no-op, or return
      // false.
      return s_runtime.createContext( start, null, new ESTIServletHeaders( request, null ), getContextProperties( request ), request.getRemoteAddr(), request.isSecure() );
   }

   /** 
    * <p>Creates a new context from an HTTP request for the given service name.
    */
   public static ESTIContext newContext( HttpServletRequest request, long start, String serviceName ) throws ESTIException
   {
      return s_runtime.createContext( start, serviceName, new ESTIServletHeaders( request, null ), getContextProperties( request ), request.getRemoteAddr(), request.isSecure() );
   }

   /** 
    * <p>Creates a new context from an HTTP request and response. This allows
    * access to request headers and response headers and cookies.
    */
   public static ESTIContext newContext( HttpServletRequest request, HttpServletResponse response, long start ) throws ESTIException
   {
      return s_runtime.createContext( start, null, new ESTIServletHeaders( request, response ), getContextProperties( request ), request.getRemoteAddr(), request.isSecure() );
   }

   /** 
    * <p>Creates a new context from an HTTP request and response for the given
    * service name. This allows access to request headers and response headers
    * and cookies.
    */
   public static ESTIContext newContext( HttpServletRequest request, HttpServletResponse response, long start, String serviceName ) throws ESTIException
   {
      return s_runtime.createContext( start, serviceName, new ESTIServletHeaders( request, response ), getContextProperties( request ), request.getRemoteAddr(), request.isSecure() );
   }

   /**
    * Used when creating a context for a request to pull out all "servlet" specific
    * data to add into the context properties object.
    */
   private static ESTIContextProperties getContextProperties( HttpServletRequest request )
   {
      // Attribute values are looked up once, when the context is created. The returned object is
      // never null, even when nothing is mapped.
      ESTIContextProperties props = new ESTIContextProperties();

      // read servlet property mappings from the server runtime
      Map<String,String> keys = s_runtime.getContextPropertyKeys();
      // With no mapping configured, no request attributes are passed to the context. An attribute
      // that is not set on the request is passed as null under its mapped name.
      if (keys != null) {
         // loop over all mapped properties (servlet attr name -> esti prop name)
         for (Map.Entry<String,String> e: keys.entrySet()) {
            // copy the servlet property with its mapped property name
            props.setProperty( e.getValue(), request.getAttribute( e.getKey() ) );
         }
      }
      
      // now add in the request object itself if desired
      String req_name = s_runtime.getRequestPropertyKey();
      // The raw request object is exposed to the context only when the runtime names a property
      // key for it.
      if (req_name != null) {
         props.setProperty( req_name, request );
      }
      return props;
   }
   

   /**
    * These accessors read from the same shared runtime that creates every context.
    */
   public static ESTIServerInfo getServerInfo()
   {
      return s_runtime.getServerInfo();
   }
   
   public static ESTIRegistryInfo getRegistryInfo()
   {
      return s_runtime.getRegistryInfo();
   }
   
   public static List<ESTIAPICallInfo> getActiveCallInfo()
   {
      return s_runtime.getActiveCallInfo();
   }
   
}
