package com.dordavan.esti;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adapts a servlet request and response to ESTIRequestHeaders. Either may be null. Request reads
 * then return null, response writes do nothing, and containsResponseHeader returns false.
 */
public class ESTIServletHeaders implements ESTIRequestHeaders
{
   // -- PRIVATE CLASS INSTANCE VARIABLES --
   
   private HttpServletRequest m_request;
   private HttpServletResponse m_response;
   
   // -- PUBLIC INSTANCE CONSTRUCTORS ---

   public ESTIServletHeaders( HttpServletRequest request, HttpServletResponse response ) {
      m_request = request;
      m_response = response;
   }
   
   
   // -- PUBLIC INTERFACE METHODS --

   @Override
   public String getRequestHeader(String name)
   {
      if (m_request == null) return null;
      // get HTTP header value
      return m_request.getHeader( name );
   }

   @Override
   public Enumeration getRequestHeaders(String name)
   {
      if (m_request == null) return null;
      // get HTTP header(s) enumeration
      return m_request.getHeaders( name );
   }

   @Override
   public String getRequestCookie(String name)
   {
      // getCookies returns null when the request has no cookies. Names match ignoring case, and
      // the first match wins.
      if (m_request == null) return null;
      
      // get service request cookies
      Cookie[] cookies = m_request.getCookies();
      // determine number of cookies
      int size = cookies != null ? cookies.length : 0;
      // find the requested cookie and its value
      for( int i=0; i<size; i++ )
         if (cookies[i].getName().equalsIgnoreCase( name ))
            return cookies[i].getValue();
      
      // cookie did not exist
      return null;
   }

   @Override
   public void addResponseHeader(String name, String value)
   {
      if (m_response == null) return;
         
      // addHeader keeps existing values with this name, whereas setResponseHeader replaces them.
      m_response.addHeader( name, value );
   }
   
   @Override
   public boolean containsResponseHeader(String name)
   {
      if (m_response == null) return false;
         
      return m_response.containsHeader( name );
   }

   @Override
   public void setResponseHeader(String name, String value)
   {
      if (m_response == null) return;
         
      m_response.setHeader( name, value );
   }

   @Override
   public void addResponseCookie(String name, String value)
   {
      if (m_response == null) return;
         
      // value must not be null, since its length is read next.
      Cookie cookie = new Cookie( name, value );
      // an empty value removes the cookie from the client
      if (value.length() == 0) cookie.setMaxAge( 0 );
      m_response.addCookie( cookie );
   }
   
}
