package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

/**
 * Implements a security rule that matches the caller's ESTI server
 * context service name.
 * The service name of the caller is obtained from the current ESTI context.
 * </p>
 * <p>
 * The following operators are supported:
 * <ul>
 *   <li>"<code>=</code>" is a positive rule match</li>
 *   <li>"<code>!=</code>" is a negatve rule match</li>
 * </ul>
 * </p>
 * <p>
 * The "<code>value</code>" is the ESTI server context service name.
 * If the value is an asterisk ("<code>*</code>"), then any service name is
 * matched, otherwise matching requires an exact match
 * of the context service name and the configured value.
 * </p>
 *
 * @see     IPAddressRule
 */
public class ServiceNameRule implements 
               ESTIAPISecurityRule
{
   // "hidden" constructor
   public
   ServiceNameRule()
   {
   }
   
   public
   ServiceNameRule(
      final ESTIContext       ctx,
      final String            id,
      final String            type,
      final String            op,
      final String            value)
   throws ESTIServerException
   {
      // Unlike IPAddressRule there are no arrays to allocate, so initialize is called directly.
      initialize(ctx, id, type, op, value);
   }
   
   @Override
   public void
   initialize(
      final ESTIContext       ctx,
      final String            id,
      final String            type,
      final String            op,
      final String            value)
   throws ESTIServerException
   {
      m_id = id;
      m_type = type;
      
      if (op == null) {
         throw new ESTIServerException("Operator = null");
      }
      else if (op.equals("=")) {
         m_equals = true;
      }
      else if (op.equals("!=")) {
         m_equals = false;
      }
      else {
         throw new ESTIServerException("Invalid operator: " + op);
      }
      m_operator = op;
      
      if (value == null) {
         throw new ESTIServerException("Value = null");
      }
      
      // A '*' must be the whole value; "svc*" is rejected.
      m_wild = value.indexOf('*') >= 0;
      if (m_wild) {
         if (value.length() != 1) {
            throw new ESTIServerException("Invalid value: " + value);
         }
      }
      m_value = value;
   }

   @Override
   public String
   applies(
      final ESTIContext       ctx,
      final int               action,
      final String            name)
   {
      final String service = ctx.getServiceName();
      
      // With "=", returns the service name on a match and null otherwise. "!=" inverts this, so
      // "!= *" always returns null because a wildcard always matches.
      final String matched = matches(service);
      
      if (m_equals) {
         return matched;
      }
      else if (matched != null) {
         return null;
      }
      else {
         // A missing service name is reported as the literal "null" to keep the result non-null.
         return service != null ? service : "null";
      }
   }

   @Override
   public String
   getID()
   {
      return m_id;
   }
   
   @Override
   public String
   getType()
   {
      return m_type;
   }

   @Override
   public String
   getOperator()
   {
      return m_operator;
   }

   @Override
   public String
   getValue()
   {
      return m_value;
   }
   
   @Override
   public int
   getTrustedRoles()
   {
      return ESTIContext.LOCAL_CALL;
   }
   
   public String
   matches(String service)
   {
      // m_value is non-null after initialize, so a null service name fails an exact match.
      if (!m_wild) {
         if (!m_value.equals(service)) {
            return null;
         }
      }
      
      // A wildcard matches even a missing name, which is returned as "null".
      return service != null ? service : "null";
   }
   
   // data
   private String  m_id;
   private String  m_type;
   private String  m_operator;
   private String  m_value;
   private boolean m_wild;
   private boolean m_equals;
}
