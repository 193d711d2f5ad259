/*
 * Holds a named access control list. Configuration entries are collected first, and initialize
 * then turns them into allow and deny rule handlers, pulling in the built entries of other named
 * lists. authorizeAccess checks a request context against the deny handlers first and the allow
 * handlers second. It returns null when access is granted and a reason string when access is
 * refused. A nested list must be initialized before any list that refers to it, because its active
 * entries stay null until its own initialize finishes.
 */
package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AccessControlList
{
    /**
     * Reason returned when no deny rule matched and no allow rule granted access.
     */
    private static final String DEFAULT_DENY = "No applicable allow";
    /**
     * Shared empty array, so the handler arrays are never null, whether or not initialize has run.
     */
    private static final ESTIAPISecurityRule[] EMPTY_LIST = new ESTIAPISecurityRule[0];
    private static final Logger LOG = Logger.getLogger(ESTIAPISecurityService.class);

    private String m_name;
    /**
     * Entries in the order they were added. This order decides which of two entries with the same
     * key is kept.
     */
    private ArrayList<SecurityConfigEntry> m_entries = new ArrayList<SecurityConfigEntry>();
    /**
     * Null until initialize completes. Other lists read it to tell whether this one has been
     * initialized.
     */
    private ArrayList<SecurityConfigEntry> m_active;
    private ESTIAPISecurityRule[] m_allow = EMPTY_LIST;
    private ESTIAPISecurityRule[] m_deny = EMPTY_LIST;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name) throws ESTIServerException
    {
        if (name == null || name.length() == 0)
        {
            throw new ESTIServerException("Missing ACL name");
        }
        m_name = name;
    }

    public void addACLEntry(String name)
    {
        m_entries.add(new SecurityConfigEntry(name));
    }

    public void addAllowEntry(String type, String op, String value)
    {
        m_entries.add(new SecurityConfigEntry(type,op,value,true));
    }

    public void addDenyEntry(String type, String op, String value)
    {
        m_entries.add(new SecurityConfigEntry(type,op,value,false));
    }

    public List<SecurityConfigEntry> getConfigEntries()
    {
        return m_entries;
    }

    public List<SecurityConfigEntry> getActiveEntries()
    {
        return m_active;
    }

    public ESTIAPISecurityRule[] getAllowHandlers()
    {
        return m_allow;
    }

    public ESTIAPISecurityRule[] getDenyHandlers()
    {
        return m_deny;
    }

    /**
     * Deny handlers run first. A deny rule is skipped when the context holds any of its trusted
     * roles; otherwise the first rule whose applies returns a reason refuses access, and the
     * result is the rule type plus that reason. Allow handlers then run in order, and the first
     * one that either trusts one of the context's roles or applies grants access by returning
     * null.
     */
    public String authorizeAccess(ESTIContext ctx, String name)
    {
        ESTIAPISecurityRule rule;
        String reason;
        int size,i,ctx_roles;

        ctx_roles = ctx.getSecurityRoles();
        for (i=0,size=m_deny.length; i<size; i++)
        {
            rule = m_deny[i];
            // Roles are bit flags. With context roles 0b0101 and rule trusted roles 0b0100 the AND
            // is 4, so this deny rule is not evaluated for the context.
            if (((ctx_roles & rule.getTrustedRoles()) == 0) &&
                ((reason = rule.applies(ctx,ESTIAPISecurityRule.DENY,name)) != null))
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Access denied: " + name + ", ACL: " + m_name +
                              ", Rule: " + rule.getID() + ", Reason: " + reason);
                }
                return rule.getType() + ": " + reason;
            }
        }
        for (i=0,size=m_allow.length; i<size; i++)
        {
            rule = m_allow[i];
            // A trusted role grants access without calling applies on this rule.
            if ((ctx_roles & rule.getTrustedRoles()) > 0)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Access allowed: " + name + ", ACL: " + m_name +
                              ", Rule: " + rule.getID() + ", Reason: Trusted role " + ctx_roles);
                }
                return null;
            }
            if ((reason = rule.applies(ctx,ESTIAPISecurityRule.ALLOW,name)) != null)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Access allowed: " + name + ", ACL: " + m_name +
                              ", Rule: " + rule.getID() + ", Reason: " + reason);
                }
                return null;
            }
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Access denied: " + name + ", ACL: " + m_name + ", Reason: " + DEFAULT_DENY);
        }
        return DEFAULT_DENY;
    }

    /**
     * Entries are processed in order into a registry keyed by entry key, so the first entry with a
     * given key becomes active and later ones are skipped. A nested entry copies the active
     * entries of the named list, handlers included. A terminal entry gets a new handler built from
     * the rule class registered for its type. Failures throw with the one-based entry number and
     * the list name.
     */
    public void initialize(ESTIContext ctx, Map<String,Class> rules, Map<String,AccessControlList> acls)
                           throws ESTIServerException
    {
        ArrayList<SecurityConfigEntry> active = new ArrayList<SecurityConfigEntry>();
        ArrayList<ESTIAPISecurityRule> allow = new ArrayList<ESTIAPISecurityRule>();
        ArrayList<ESTIAPISecurityRule> deny = new ArrayList<ESTIAPISecurityRule>();
        HashMap<String,SecurityConfigEntry> registry = new HashMap<String,SecurityConfigEntry>();
        SecurityConfigEntry entry;
        String type;
        int i,n,size,len;

        for (i=0,size=m_entries.size(); i<size; i++)
        {
            entry = m_entries.get(i);

            if (entry.isACL())
            {
                // nested ACL
                type = entry.getValue();

                AccessControlList acl = acls.get(type);
                if (acl == null)
                {
                    throw new ESTIServerException("Invalid entry " + (i+1) + " for ACL " + m_name +
                                                  ": ACL not defined: " + type);
                }
                List<SecurityConfigEntry> entries = acl.getActiveEntries();
                if (entries == null)
                {
                    throw new ESTIServerException("Invalid entry " + (i+1) + " for ACL " + m_name +
                                                  ": ACL not initialized: " + type);
                }
                for (n=0,len=entries.size(); n<len; n++)
                {
                    entry = entries.get(n);
                    ESTIAPISecurityRule handler = entry.getHandler();
                    if (handler == null)
                    {
                        throw new ESTIServerException("Invalid entry " + (i+1) + " for ACL " + m_name +
                                                      ": ACL " + type + ": null handler " + (n+1));
                    }
                    // Entries taken from a nested list keep the handler set there, so both lists
                    // share the same handler object.
                    if (registry.put(entry.getKey(),entry) == null)
                    {
                        active.add(entry);
                        if (entry.isAllow())
                            allow.add(handler);
                        else
                            deny.add(handler);
                    }
                }
            }
            else if (registry.put(entry.getKey(),entry) == null)
            {
                // a terminal rule
                type = entry.getType();
                // Reached only for a key not seen before in this list, so a repeated terminal
                // entry is neither checked for a type nor instantiated.
                if ((type == null) || (type.length() == 0))
                {
                    throw new ESTIServerException("Invalid entry " + (i+1) + " for ACL " + m_name +
                                                  ": missing type");
                }

                Class impl = rules.get(type);
                if (impl == null)
                {
                    throw new ESTIServerException("Invalid entry " + (i+1) + " for ACL " + m_name +
                                                  ": unsupported type: " + type);
                }

                ESTIAPISecurityRule handler;
                try
                {
                    // The rule class needs a public no-argument constructor. Any failure here or
                    // in the handler's initialize is wrapped with the entry number and the type.
                    handler = (ESTIAPISecurityRule)impl.newInstance();
                    handler.initialize(ctx, entry.getKey(), type, entry.getOperator(), entry.getValue());
                }
                catch (Exception e)
                {
                    throw new ESTIServerException("Invalid entry " + (i+1) + " for ACL " + m_name +
                                                  ": failed to initialize rule: " + type, e);
                }

                entry.setHandler(handler);
                active.add(entry);
                if (entry.isAllow())
                    allow.add(handler);
                else
                    deny.add(handler);
            }
        }

        // An empty result leaves the previous array in place, which is the shared empty array on a
        // first call.
        if ((size = allow.size()) > 0)
            m_allow = allow.toArray(new ESTIAPISecurityRule[size]);
        if ((size = deny.size()) > 0)
            m_deny = deny.toArray(new ESTIAPISecurityRule[size]);

        // Set last, so on a first call a failed initialize leaves this list looking uninitialized
        // to any list that nests it.
        m_active = active;
        return;
    }

    /**
     * Lists handler IDs with deny first. With two deny and three allow handlers, indexes 0 and 1
     * hold deny IDs. Because d equals two after the first loop, the allow IDs fill indexes 2
     * through 4.
     */
    public String[] getRules()
    {
        int d,a,deny_len,allow_len;
        String[] acl;

        deny_len = m_deny.length;
        allow_len = m_allow.length;
        acl = new String[deny_len + allow_len];

        for (d=0; d<deny_len; d++)
        {
            acl[d] = m_deny[d].getID();
        }
        for (a=0; a<allow_len; a++)
        {
            acl[d + a] = m_allow[a].getID();
        }
        return acl;
    }
}
