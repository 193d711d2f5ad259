package com.dordavan.esti.security;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIContextFilter;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.services.ConfigStreamListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is a configurable context filter that can be used for HTTP header
 * filtering. Users can use this to specify which HTTP headers to select and
 * when.
 *
 * <p>Header filters can be specified in groups, where each group represents a
 * logical "OR". Only one filter from each group needs to successfully process
 * the request.</p>
 */

public class ESTIHeaderFilterBLC extends ESTIComponentBase implements ConfigStreamListener, ESTIContextFilter {
    private static final String BLC_NAME = "HeaderFilter";
    private static final String BLC_VERSION = "1.0.0.1";
    /**
     * Config file root element.
     */
    private static final String CONF_ROOT = "headers";
    /**
     * Header filter element.
     */
    private static final String CONF_FILTER = CONF_ROOT+"/filter";
    /**
     * Header group element.
     */
    private static final String CONF_GROUP = CONF_ROOT+"/select";
    /**
     * Header filter handler element.
     */
    private static final String CONF_HEADER = CONF_GROUP+"/header";
    /**
     * Header filter handler property element.
     */
    private static final String CONF_PROP = CONF_ROOT+"/property";
    private static final Logger LOG = Logger.getLogger(ESTIHeaderFilterBLC.class);
    /**
     * Parsed configuration options.
     */
    private HeaderConfig m_config;

    /**
     * Configure component and initialize services. Called automatically by
     * framework.
     *
     * @param confData Config file data stream.
     * @throws ESTIServerException On initialization failure.
     */

    public void initializeComponent(InputStream confData) throws ESTIServerException {
        m_config = getConfig(confData);
    }

    /**
     * Update the configuration dynamically.
     *
     * @param confData Config file data stream.
     * @throws ESTIServerException On update failure.
     */

    public void updateConfig(InputStream confData) throws ESTIServerException {
        // Parsing happens before assignment, so a failed update keeps the previous configuration.
        // Unlike the API security component, there is no registry check here.
        m_config = getConfig(confData);
        LOG.info("Updated BLC configuration");
    }

    /**
     * Returns the name of this component ("HeaderFilter").
     *
     * @return The component name.
     */

    public String getComponentName() {
        return BLC_NAME;
    }

    /**
     * Returns the version of this component.
     *
     * @return The component version.
     */

    public String getComponentVersion() {
        return BLC_VERSION;
    }
    
    /**
     * Create the header filter configuration using Apache Digester. This
     * method may be overridden for alternative parsing means.
     *
     * @param confData Configuration stream input.
     * @return The header filter configuration.
     * @throws ESTIServerException On parsing failure.
     */

    public HeaderConfig getConfig(InputStream confData) throws ESTIServerException {
        Digester digester = new Digester();
        digester.setValidating(false);
        digester.addObjectCreate(CONF_ROOT, HeaderConfig.class);
        digester.addCallMethod(CONF_FILTER, "addFilter", 2);
        digester.addCallParam(CONF_FILTER, 0, "type");
        digester.addCallParam(CONF_FILTER, 1);
        // Each select element collects its header entries in a list. At the end of the element,
        // addGroup turns that list into one group.
        digester.addObjectCreate(CONF_GROUP, ArrayList.class);
        digester.addObjectCreate(CONF_HEADER, HeaderConfigEntry.class);
        // Missing attributes arrive as null. HeaderConfig.initialize rejects a missing name or an
        // unknown type.
        digester.addCallMethod(CONF_HEADER, "init", 4);
        digester.addCallParam(CONF_HEADER, 0, "type");
        digester.addCallParam(CONF_HEADER, 1, "name");
        digester.addCallParam(CONF_HEADER, 2, "value");
        digester.addCallParam(CONF_HEADER, 3, "acl");
        digester.addSetNext(CONF_HEADER, "add");
        digester.addSetNext(CONF_GROUP, "addGroup");
        // Properties sit at the root level and are shared by all filters.
        digester.addCallMethod(CONF_PROP, "addProperty", 2);
        digester.addCallParam(CONF_PROP, 0, "key");
        digester.addCallParam(CONF_PROP, 1);
        HeaderConfig cf = null;
        try {
            // do not resolve external entities
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            InputSource input = new InputSource(confData);
            cf = (HeaderConfig)digester.parse(input);
        }
        catch(Exception e) {
            Exception cause = ( e instanceof SAXException ) ? ((SAXException)e).getException() : null;
            throw new ESTIServerException("Failed to parse configuration data", cause != null ? cause : e);
        }
        if(cf == null) throw new ESTIServerException("Invalid configuration data");
        // Filters are created only after the whole document is parsed. So every header sees all
        // filter types and properties, wherever they appear in the file.
        cf.initialize(BLC.getCurrentContext());
        return cf;
    }

    /**
     * Runs the configured header handlers on the context. Within each group,
     * processing stops at the first handler that returns true.
     *
     * @param ctx Request context data.
     * @return The context.
     * @throws ESTIException If a header handler fails.
     */

    public ESTIContext filterContext(ESTIContext ctx) throws ESTIException {
        // Every group runs in order, and a group where no handler returns true does not stop later
        // groups. A handler exception aborts the whole filter.
        List<HeaderConfigEntry[]> groups = m_config.getGroups();
        int size = groups.size();
        boolean debug = LOG.isDebugEnabled();
        for(int n = 0; n < size; n++) { // for each group
            HeaderConfigEntry[] group = groups.get(n);
            int len = group.length;
            for(int i = 0; i < len; i++) {
                HeaderConfigEntry header = group[i];
                // Header and group numbers are 1-based, matching the configuration error messages.
                if(debug) LOG.debug("Executing handler for header "+(i+1) + " \""+header.getName()+"\" (group "+(n+1)+"): "+header.getHandler().getClass().getName());
                if(header.getHandler().processHeader(ctx)) break;
            }
        }
        return ctx;
    }
}
