package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Security configuration data model.
 * </p>
 *
 * This data model holds all security objects that control access
 * to an ESTI server, with keys to each major type that are used
 * to perform lookups. Note that this is a simple holding object
 * for the configuration; the full data model is a composite of all
 * the objects that are connected to each other, including the
 * <code>AccessControlList</code> object which is created from multiple
 * configuration entries.
 * </p>
 * <p>
 * The following classes complete the data model:
 * <ol>
 * <li><code>BLCAccessControl</code> represents a "<code>blc</code>" XML
 *        configuration element.
 * </ol>
 * </p>
 *
 * @see     SecurityConfigEntry
 * @see     BLCAccessControl
 * @see     AccessControlList
 */
public class SecurityConfig
{
   public SecurityConfig()
   {
      m_rules = new HashMap<String,Class>();
      
      m_lists = new ArrayList<AccessControlList>();
      m_acls  = new HashMap<String,AccessControlList>();

      m_blcs  = new HashMap<String,BLCAccessControl>();
   }

   public void
   addRule(
      final String               type,
      final String               cname)
   throws ESTIServerException, ClassNotFoundException
   {
      // One-based number of the rule being added, used only in error messages. With two rules
      // already held, errors read "Invalid rule 3".
      final int id = m_rules.size() + 1;

      if (type == null || type.length() == 0) {
         throw new ESTIServerException("Invalid rule " + id + ": missing type");
      }
      else if (cname == null || cname.length() == 0) {
         throw new ESTIServerException("Invalid rule " + id + ": missing class name");
      }
      
      // An unknown class propagates ClassNotFoundException. A loaded class must implement
      // ESTIAPISecurityRule.
      Class rule = Class.forName(cname);
      if (!ESTIAPISecurityRule.class.isAssignableFrom(rule)) {
         throw new ESTIServerException("Invalid rule " + id + ": rule interface: " + cname);
      }
      
      if (m_rules.put(type, rule) != null) {
         throw new ESTIServerException("Invalid rule " + id + ": duplicate type: " + type);
      }
   }
   
   public void
   addBLC(
      final BLCAccessControl     blc)
   throws ESTIServerException
   {
      if (blc == null) {
         throw new ESTIServerException("BLC = null");
      }
      
      String name = blc.getName();
      if (name == null || name.length() == 0) {
         throw new ESTIServerException("Missing BLC name");
      }
      
      // "*" names the single default BLC, which is held apart from m_blcs. So getBLC("*") returns
      // null, and getBLCCount excludes it.
      if (name.equals("*")) {
         if (m_default != null) {
            throw new ESTIServerException("Duplicate default BLC");
         }
         m_default = blc;
      }
      else {
         if (m_blcs.put(name, blc) != null) {
            throw new ESTIServerException("Duplicate BLC " + name);
         }
      }
   }

   public void
   addACL(
      final AccessControlList    acl)
   throws ESTIServerException
   {
      if (acl == null) {
         throw new ESTIServerException("ACL = null");
      }
      
      String name = acl.getName();
      if (name == null || name.length() == 0) {
         throw new ESTIServerException("Missing ACL name");
      }
      
      if (m_acls.put(name, acl) != null) {
         throw new ESTIServerException("Duplicate ACL " + name);
      }
      else {
         // m_lists keeps insertion order, which initialize follows; m_acls serves lookups by name.
         m_lists.add(acl);
      }
   }

   public BLCAccessControl
   getBLC(
      final String               name)
   {
      return m_blcs.get(name);
   }
   
   public BLCAccessControl
   getDefaultBLC()
   {
      return m_default;
   }
   
   public BLCAccessControl
   getAuthorizedBLC(
      final String               name)
   {
      BLCAccessControl blc = m_blcs.get(name);
      // Falls back to the default BLC, which is null when none was added.
      return blc != null ? blc : m_default;
   }
   
   public Map<String, BLCAccessControl>
   getBLCMap()
   {
      // Returns the live map, so changes made by callers affect this config.
      return m_blcs;
   }

   public int
   getBLCCount()
   {
      return m_blcs.size();
   }
   
   public AccessControlList
   getACL(
      final String               name)
   {
      return m_acls.get(name);
   }

   public List<AccessControlList>
   getACLs()
   {
      // Returns the live list, in the order the ACLs were added.
      return m_lists;
   }

   public void
   initialize(
      final ESTIContext          ctx)
   throws ESTIServerException
   {
      // initialize ACLs in the order they were added
      for (AccessControlList acl : m_lists) {
         // All ACLs are initialized before any BLC, each receiving the full map of ACLs by name.
         acl.initialize(ctx, m_rules, m_acls);
      }
      
      // initialize default BLC first so it can be used by others as default
      AccessControlList def_api = null;
      if (m_default != null) {
         // The default BLC may hold no API entries; only its default API is passed on to the other
         // BLCs.
         if (m_default.getAPICount() != 0) {
            throw new ESTIServerException("Default BLC cannot secure specific APIs");
         }
         // The default BLC has no default of its own, hence null.
         m_default.initialize(ctx, m_rules, m_acls, null);
         def_api = m_default.getDefaultAPI();
      }
      
      // initialize each BLC
      for (BLCAccessControl blc : m_blcs.values()) {
         // Every other BLC gets the default's API, or null when no default BLC exists. HashMap
         // iteration gives no fixed order among them.
         blc.initialize(ctx, m_rules, m_acls, def_api);
      }
   }
   
   // data
   private HashMap<String, Class>               m_rules; 

   private ArrayList<AccessControlList>         m_lists;
   private HashMap<String, AccessControlList>   m_acls;

   private HashMap<String, BLCAccessControl>    m_blcs;
   private BLCAccessControl                     m_default;
}
