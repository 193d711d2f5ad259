package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIRequestHeaders;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.UnauthorizedRequestException;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * Implements an ESTI request header filter used to identify
 * a "secure" HTTP(S) request to an ESTI server.
 * This does not implement encryption of ESTI API requests.
 * Instead, it recognizes when the client has indicated that
 * the ESTI API request is indeed "secure".
 * </p>
 * <p>
 * The header to be filtered is indicated in the configuration policy
 * with the "<code>name</code>" attribute.
 * The header is only filtered if its exact value matches the value
 * indicated in the configuration policy if the "<code>value</code>"
 * attribute is specified. Otherwise, the header is only filtered using
 * its presence.
 * The header is only verified if the named ACL is defined and associated
 * with the request header.
 * </p>
 * <p>
 * The filter will report an error under two conditions:
 * <ol>
 * <li>No rules are defined for the configured ACL.</li>
 * <li>The authorization check specified by the configured ACL failed.</li>
 * </ol>
 * </p>
 */
public class SecureRequestHeaderFilter implements 
               ESTIHeaderFilter
{
   public
   SecureRequestHeaderFilter()
   {
   }
   
   @Override
   public void
   initialize(
      final ESTIContext       ctx,
      final String            name,
      final String            value,
      final String            acl,
      final Properties        conf)
   throws ESTIServerException
   {
      // A null acl skips the ACL check, both here and in processHeader.
      m_name = name;
      m_value = value;
      m_acl = acl;
      
      if (m_acl != null) {
         // The ACL must have at least one rule, so an empty ACL is reported when the filter is
         // configured.
         m_security = (ESTIAPISecurityService)ctx.getService(ESTIAPISecurityService.class);
         String[] rules = m_security.getACLRules(m_acl);
         if (rules == null || rules.length == 0) {
            throw new ESTIServerException("No rules defined for ACL: " + m_acl);
         }
      }
   }
   
   @Override
   public boolean
   processHeader(
      final ESTIContext   ctx)
   throws ESTIException
   {
      final boolean debug = LOG.isDebugEnabled();
      
      if (debug) {
         LOG.debug("Processing " + m_name + " header");
      }

      ESTIRequestHeaders headers = ctx.getHeaders();
      // Without headers the request is left unmarked.
      if (headers == null) {
         return false;
      }
      
      String secure = headers.getRequestHeader(m_name);
      if (secure != null) {
         // A null configured value means the header's presence is enough. Otherwise the value must
         // match exactly, case included.
         if (m_value == null || m_value.equals(secure)) {
            if (m_acl != null) {
               // A non-null result means the ACL refused the request; that result is put into the
               // error text.
               final String name = m_security.authorizeACL(ctx, m_acl);
               if (name != null) {
                  // failed authorization
                  if (debug) {
                     LOG.debug("Authorization failed for " + m_name + " header, ACL=" + m_acl + " (" + name + ")");
                  }
                  // Throwing, rather than returning false, rejects the request instead of treating
                  // it as not secure.
                  throw new UnauthorizedRequestException("Header \"" + m_name + "\", ACL=" + m_acl + " (" + name + ")");
               }
            }
            if (debug) {
               LOG.debug("Setting secure request status based on header " + m_name + ": " + secure);
            }
            // The request is marked secure only after any ACL check has passed.
            ctx.setSecure(true);
            return true;
         }
      }
      
      return false;
   }
   
   @Override
   public String
   getName()
   {
      return m_name;
   }
   
   @Override
   public String
   getValue()
   {
      return m_value;
   }
   
   @Override
   public String
   getACLName()
   {
      return m_acl;
   }
   
   // data
   private static final Logger LOG = Logger.getLogger(SecureRequestHeaderFilter.class);

   private String    m_name;
   private String    m_value;
   private String    m_acl;
   
   private ESTIAPISecurityService m_security;
}
