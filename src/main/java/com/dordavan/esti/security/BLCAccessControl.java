/*
 * Maps API names to their access control lists for one named BLC, with the name "*" reserved for a
 * single default list. initialize builds the default list and every named list. getAuthorizedAPI
 * returns the named list or falls back to the default.
 */
package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

import java.util.HashMap;
import java.util.Map;

public class BLCAccessControl
{
    private String m_name;
    private HashMap<String,AccessControlList> m_apis = new HashMap<String,AccessControlList>();
    private AccessControlList m_default;

    public String getName()
    {
        return m_name;
    }
    
    public void setName(String name) throws ESTIServerException
    {
        if (name == null || name.length() == 0)
        {
            throw new ESTIServerException("Missing BLC name");
        }
        m_name = name;
    }

    public void addAPI(AccessControlList acl) throws ESTIServerException
    {
        if (acl == null)
        {
            throw new ESTIServerException("API = null for BLC " + m_name);
        }
        String name = acl.getName();
        if (name == null || name.length() == 0)
        {
            throw new ESTIServerException("Missing API name for BLC " + m_name);
        }
        // "*" never enters the name map, and only one default is allowed.
        if (name.equals("*")) // default API ACL
        {
            if (m_default != null)
            {
                throw new ESTIServerException("Duplicate default API for BLC " + m_name);
            }
            m_default = acl;
            return;
        }
        // A name already in the map throws.
        if (m_apis.put(name,acl) != null)
        {
            throw new ESTIServerException("Duplicate API " + name + " for BLC " + m_name);
        }
    }

    /**
     * A default added through addAPI is initialized along with the others; otherwise the supplied
     * def is adopted as it is, without being initialized here. The shared acls map is passed on so
     * that lists can nest lists named there.
     */
    public void initialize(ESTIContext ctx, Map<String,Class> rules,
                           Map<String,AccessControlList> acls,
                           AccessControlList def) throws ESTIServerException
    {
        if (m_default != null)
        {
            m_default.initialize(ctx,rules,acls);
        }
        else
        {
            m_default = def;
        }
        for (AccessControlList acl : m_apis.values())
        {
            acl.initialize(ctx,rules,acls);
        }
    }

    public AccessControlList getAPI(String name)
    {
        return m_apis.get(name);
    }

    public AccessControlList getDefaultAPI()
    {
        return m_default;
    }

    /**
     * Returns the default list when the name is unknown. That default is null if no "*" list was
     * added and no non-null def was given to initialize.
     */
    public AccessControlList getAuthorizedAPI(String name)
    {
        AccessControlList api = m_apis.get(name);
        return ((api != null) ? api : m_default);
    }

    public Map<String,AccessControlList> getAPIMap()
    {
        return m_apis;
    }

    public int getAPICount()
    {
        return m_apis.size();
    }
}
