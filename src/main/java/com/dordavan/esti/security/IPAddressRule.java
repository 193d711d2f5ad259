package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

/**
 * Implements a security rule that matches the caller's IP address.
 * The IP address of the caller is obtained from the current ESTI context.
 * This is a standard ESTI security rule used in configuration with the
 * "IP" type.
 * </p>
 * <p>
 * The following operators are supported:
 * <ul>
 *   <li>"<code>=</code>" is a positive rule match</li>
 *   <li>"<code>!=</code>" is a negatve rule match</li>
 * </ul>
 * </p>
 * <p>
 * The "<code>value</code>" is the IP address in the standard form of four
 * integer values with each value in the range 0-255, with each value separated
 * with a "." (period). This may be specified in one of three ways:
 *   <ol>
 *   <li><b>Simple:</b> Each of the four values can be a simple integer in the range 0-255.</li>
 *   <li><b>Wildcard:</b> Any of the four values can be a "*" (asterisk) to indicate
 *       any valid value for that octet.</li>
 *   <li><b>Range:</b> Any of the four values can be a range of values separated with a "-" (dash).</li>
 *   </ol>
 * </p>
 * <p>
 * The simple form can be used by itself as a security rule implementation
 * without specifiying any ID, type, operator, or value. When used in this
 * fashion, a single constructor parameter specifies the IP address constraint
 * and the ESTI security rule will be satisfied if the caller's IP address
 * matches the constraint value exactly.
 * </p>
 *
 * @see     ServiceNameRule
 */
public class IPAddressRule implements 
               ESTIAPISecurityRule
{
   // "hidden" constructor
   public
   IPAddressRule()
   {
      // Four octet slots, filled and checked by initialize. Every constructor runs this one first,
      // so the arrays exist before initialize writes to them.
      m_elems = new String[IP4];
      m_elemType = new char[IP4];
      
      // Per octet, the low and high bounds of a range, stored as chars because both lie in 0-255.
      m_elemRange = new char[IP4][2];
   }

   // "hidden" constructor
   public
   IPAddressRule(
      final String            ip)
   throws ESTIServerException
   {
      this();
      
      // initialize as "simple" rule:
      initialize(null, null, "IP", "=", ip);
   }

   // "hidden" constructor
   public
   IPAddressRule(
      final String            id,
      final String            type,
      final String            ip)
   throws ESTIServerException
   {
      this();
      
      initialize(null, id, type, "=", ip);
   }
   
   public
   IPAddressRule(
      final ESTIContext       ctx,
      final String            id,
      final String            type,
      final String            op,
      final String            ip)
   throws ESTIServerException
   {
      this();
      
      initialize(ctx, id, type, op, ip);
   }
   
   @Override
   public void
   initialize(
      final ESTIContext       ctx,
      final String            id,
      final String            type,
      final String            op,
      final String            ip)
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
      
      if (ip == null) {
         throw new ESTIServerException("IP = null");
      }
      m_value = ip;
      
      m_simple = true;
      
      // splitIP4 only finds the first three dots, so "1.2.3.4.5" leaves "4.5" as the last octet,
      // which then fails the number parse below.
      if (!splitIP4(ip, m_elems)) {
         throw new ESTIServerException("Bad IP (4): " + ip);
      }
      
      // validate elements
      for (int jj = 0; jj < IP4; ++jj) {
         String el = m_elems[jj];
         
         int dash = -1;
         
         // A '*' anywhere in an octet must be the whole octet; "1*" is rejected.
         if (el.indexOf('*') >= 0) {
            if (el.length() != 1) {
               throw new ESTIServerException("Bad IP (wildcard): " + ip);
            }
            m_elemType[jj] = EL_WILD;
            m_simple = false;
         }
         else if ((dash = el.indexOf('-')) >= 0) {
            int value1, value2;
            try {
               // For "10-20", dash is 2, giving bounds 10 and 20. A leading dash such as "-5"
               // leaves an empty low part, which fails the parse.
               value1 = Integer.parseInt(el.substring(0, dash));
               value2 = Integer.parseInt(el.substring(dash+1));
            }
            catch (NumberFormatException nfex) {
               throw new ESTIServerException("Bad IP (range format): " + ip, nfex);
            }
            // Both bounds must lie in 0-255 and be in order: "20-10" is rejected, while "7-7" is
            // accepted.
            if (value1 < 0 || value1 > 255 || value2 < value1 || value2 > 255) {
               throw new ESTIServerException("Bad IP (range values): " + ip);
            }
            m_elemRange[jj][0] = (char)value1;
            m_elemRange[jj][1] = (char)value2;
            m_elemType[jj] = EL_RANGE;
            m_simple = false;
         }
         else {
            int value;
            try {
               value = Integer.parseInt(el);
            }
            catch (NumberFormatException nfex) {
               throw new ESTIServerException("Bad IP (format): " + ip, nfex);
            }
            if (value < 0 || value > 255) {
               throw new ESTIServerException("Bad IP (value): " + ip);
            }
            m_elemType[jj] = EL_SIMPLE;
         }
      }
   }

   @Override
   public String
   applies(
      final ESTIContext       ctx,
      final int               action,
      final String            name)
   {
      final String ip = ctx.getClientIP();
      
      // With "=", the caller's IP is returned on a match and null otherwise. "!=" inverts this,
      // and returns the literal "null" for a missing IP so the result stays non-null.
      final String matched = matches(ip);
      
      if (m_equals) {
         return matched;
      }
      else if (matched != null) {
         return null;
      }
      else {
         return ip != null ? ip : "null";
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
   
   public boolean
   isSimple()
   {
      return m_simple;
   }
   
   public String
   matches(String ip)
   {
      // A missing client IP never matches.
      if (ip == null) {
         return null;
      }
      
      if (m_simple) {
         return ip.equals(m_value) ? ip : null;
      }
      
      final String[] elems = new String[IP4];
      if (!splitIP4(ip, elems)) {
         // failed to split the input IP
         return null;
      }
      
      for (int jj = 0; jj < IP4; ++jj) {
         char el = m_elemType[jj];
         
         if (el == EL_SIMPLE) {
            // simple value
            if (!m_elems[jj].equals(elems[jj])) {
               return null;
            }
         }
         else if (el == EL_WILD) {
            // wildcard value
         }
         else if (el == EL_RANGE) {
            // range value
            char value;
            try {
               // A negative octet wraps in the char cast, e.g. -1 becomes 65535, and so falls
               // above any upper bound.
               value = (char)Integer.parseInt(elems[jj]);
            }
            catch (NumberFormatException nfex) {
               // An unparseable octet gets the maximum char value, which exceeds every upper bound
               // of 255, so the range test fails.
               value = '\uffff';
            }
            if (value < m_elemRange[jj][0] || value > m_elemRange[jj][1]) {
               return null;
            }
         }
      }
      
      // success
      return ip;
   }
   
   public static boolean
   splitIP4(
      String                  ip,
      String[]                elems)
   {
      // break IP into parts text for later quick processing
      int idx = 0, idx1;
      if ((idx1 = ip.indexOf('.', idx)) < 0) {
         // not a valid IPv4
         return false;
      }
      elems[0] = ip.substring(idx, idx1);
      idx = idx1+1;
      if ((idx1 = ip.indexOf('.', idx)) < 0) {
         // not a valid IPv4
         return false;
      }
      elems[1] = ip.substring(idx, idx1);
      idx = idx1+1;
      if ((idx1 = ip.indexOf('.', idx)) < 0) {
         // not a valid IPv4
         return false;
      }
      elems[2] = ip.substring(idx, idx1);
      idx = idx1+1;
      elems[3] = ip.substring(idx);
      return true;
   }
   
   // data
   private static final int IP4      = 4;
   
   private static final char EL_SIMPLE = 0;
   private static final char EL_WILD   = 1;
   private static final char EL_RANGE  = 2;
   
   private String    m_id;
   private String    m_type;
   private String    m_operator;
   private String    m_value;
   private boolean   m_simple;
   private boolean   m_equals;
   
   private String[]  m_elems;
   private char[]    m_elemType;     // 0 = normal, 1 = wildcard, 2 = range
   private char[][]  m_elemRange;    // first, second range elements
}
