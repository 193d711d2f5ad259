package com.dordavan.esti.security;

/**
 * <p>
 * Security configuration data model class for an entry of the
 * ESTI security configuration. This class holds the
 * configuration attributes common to all security rule and ACL
 * configuration file entries.
 * </p>
 *
 * @see     SecurityConfig
 * @see     AccessControlList
 * @see     ESTIAPISecurityService
 */
public class SecurityConfigEntry
{
   public
   SecurityConfigEntry(
      final String      type,
      final String      op,
      final String      value,
      final boolean     allow)
   {
      m_type = type;
      // A missing operator defaults to "=".
      m_operator = op != null ? op : "=";
      m_value = value;
      m_allow = allow;
      
      updateKey();
   }

   /**
    * ACL entry for a named security rule list (i.e. not an allow/deny rule).
    *
    * @param        name
    *               ACL name
    */
   public
   SecurityConfigEntry(
      final String      name)
   {
      m_type = "ACL";
      // "-" marks a list entry. m_allow stays false, so the key begins with "List".
      m_operator = "-";
      m_value = name;
      m_acl = true;
      
      updateKey();
   }
   
   public String
   getType()
   {
      return m_type;
   }
   
   public String
   getOperator()
   {
      return m_operator;
   }
   
   public String
   getValue()
   {
      return m_value;
   }
   
   public boolean
   isAllow()
   {
      return m_allow;
   }
   
   public boolean
   isACL()
   {
      return m_acl;
   }
   
   public ESTIAPISecurityRule
   getHandler()
   {
      return m_handler;
   }
   
   public void 
   setHandler(
      final ESTIAPISecurityRule     handler)
   {
      m_handler = handler;
   }

   public String
   getKey()
   {
      return m_key;
   }
   
   /**
    * Builds the key "<Allow|Deny|List> type operator value", e.g. "Allow IP = 10.0.0.*" or "List
    * ACL - admins"; a null value appears as "null". In this class only the constructors call it,
    * and no setter changes its inputs.
    */
   protected void
   updateKey()
   {
      StringBuilder sb = new StringBuilder();
      if (m_acl) {
         sb.append("List ");
      }
      else if (m_allow) {
         sb.append("Allow ");
      }
      else {
         sb.append("Deny ");
      }
      sb.append(m_type);
      sb.append(' ');
      sb.append(m_operator);
      sb.append(' ');
      sb.append(m_value);
      
      m_key = sb.toString();
   }
   
   // data
   private String                    m_type;
   private String                    m_operator;
   private String                    m_value;
   private boolean                   m_allow;
   private boolean                   m_acl;
   private ESTIAPISecurityRule       m_handler; 
   
   private String                    m_key;
}
