/*
 * Collects the header filter settings that the Digester builds from the configuration: filter type
 * names mapped to implementation classes, ordered groups of header entries, and shared properties.
 * The parser calls addFilter, addGroup and addProperty while reading, and initialize must run
 * afterwards, because it looks up each entry's type in the filled filter map and passes the full
 * property set to every filter. initialize then gives each header entry its own new filter
 * instance. getGroups hands the live list to the request-time code, which walks each group's array
 * in order.
 */
package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Representation of the configuration file.
 */

public class HeaderConfig {
    private HashMap<String, Class> m_filters = new HashMap<String, Class>();
    private ArrayList<HeaderConfigEntry[]> m_groups = new ArrayList<HeaderConfigEntry[]>();
    private Properties m_props = new Properties();

    public void addFilter(String type, String cname) throws ESTIServerException, ClassNotFoundException {
        // One-based position this filter would take, used only in error text; with two filters
        // already registered, a bad third one is reported as "filter 3".
        final int id = m_filters.size()+1;
        if(type == null || type.length() == 0)
            throw new ESTIServerException("Invalid filter "+id+": missing type");
        if(cname == null || cname.length() == 0)
            throw new ESTIServerException("Invalid filter "+id+": missing class name");
        // An unknown class name makes Class.forName throw ClassNotFoundException, which propagates
        // out of this method.
        Class impl = Class.forName(cname);
        if(!ESTIHeaderFilter.class.isAssignableFrom(impl))
            throw new ESTIServerException("Invalid filter "+id+": filter interface: "+cname);
        // put returns the earlier class only when the type was already registered, so a repeated
        // type raises an error.
        if(m_filters.put(type, impl) != null)
            throw new ESTIServerException("Invalid filter "+id+": duplicate type: "+type);
    }

    public void addGroup(List<HeaderConfigEntry> group) {
        // The group is copied into an array, and the array is what filterContext iterates.
        m_groups.add(group.toArray(new HeaderConfigEntry[group.size()]));
    }

    public List<HeaderConfigEntry[]> getGroups() {
        return m_groups;
    }

    public void addProperty(String key, String value) throws ESTIServerException {
        // setProperty returns the previous value, so a key that appears twice raises an error.
        if(m_props.setProperty(key, value) != null)
            throw new ESTIServerException("Duplicate property: "+key);
    }

    public Properties getProperties() {
        return m_props;
    }
    
    public void initialize(ESTIContext ctx) throws ESTIServerException {
        int size = m_groups.size();
        for(int n = 0; n < size; n++) { // for each group
            HeaderConfigEntry[] group = m_groups.get(n);
            int len = group.length;
            for(int i = 0; i < len; i++) {
                HeaderConfigEntry header = group[i];
                String name = header.getName();
                // Error positions are one-based: the second header of the first group is reported
                // as "header 2 (group 1)".
                if(name == null || name.length() == 0) // no name specified
                    throw new ESTIServerException("Missing name for header "+(i+1)+" (group "+(n+1)+")");
                String type = header.getType();
                Class impl = m_filters.get(type); // get filter class
                if(impl == null) // type invalid
                    throw new ESTIServerException("Invalid type for header "+(i+1)+" \""+name+"\" (group "+(n+1)+"): "+type);
                String acl = header.getACLName();
                try {
                    // Any failure here, whether from newInstance or from the filter's own
                    // initialize, is wrapped with the header position and type.
                    ESTIHeaderFilter filter = (ESTIHeaderFilter)impl.newInstance(); // instantiate filter
                    filter.initialize(ctx, name, header.getValue(), acl, m_props); // initialize filter
                    header.setHandler(filter); // bind filter to header
                }
                catch(Exception e) {
                    throw new ESTIServerException("Invalid configuration for header "+(i+1)+" \""+name+"\" (group "+(n+1)+"): failed to initialize filter: "+type, e);
                }
            }
        }
    }
}
