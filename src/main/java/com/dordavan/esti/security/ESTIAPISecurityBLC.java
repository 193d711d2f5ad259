package com.dordavan.esti.security;

import com.dordavan.esti.AuthorizationException;
import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIAPICallFilter;
import com.dordavan.esti.ESTIAPICallFilterChain;
import com.dordavan.esti.ESTIAPIMethodInfo;
import com.dordavan.esti.ESTIComponentInfo;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIRegistryUpdateListener;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.components.ESTIServiceHandler;
import com.dordavan.esti.services.ConfigStreamListener;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * API call filter for requiring authentication for accessing restricted APIs.
 * This security filter only controls access to particular APIs using roles
 * established by other filters in the call filter chain. It does not
 * authenticate anyone itself or establish any roles.
 */

public class ESTIAPISecurityBLC extends ESTIComponentBase implements ConfigStreamListener, ESTIAPISecurityService, ESTIRegistryUpdateListener, ESTIAPICallFilter {
    /**
     * Name reported by getComponentName, under which the framework registers this component.
     */
    private static final String COMPONENT_NAME = "APISecurity";
    private static final String BLC_VERSION = "3.0.0.2";
    /**
     * Config file root element.
     */
    private static final String CONF_ROOT = "security-config";
    /**
     * Access Rule element.
     */
    private static final String CONF_RULE = CONF_ROOT+"/rule";
    /**
     * Access Control List element.
     */
    private static final String CONF_ACL = CONF_ROOT+"/acl";
    /**
     * Registered BLC element.
     */
    private static final String CONF_BLC = CONF_ROOT+"/blc";
    /**
     * BLC API element.
     */
    private static final String CONF_API = CONF_BLC+"/api";
    /**
     * Allow access entry element.
     */
    private static final String CONF_ACL_ALLOW = CONF_ACL+"/allow";
    /**
     * Deny access entry element.
     */
    private static final String CONF_ACL_DENY = CONF_ACL+"/deny";
    /**
     * Referenced access control list element.
     */
    private static final String CONF_ACL_ACL = CONF_ACL+"/acl";
    /**
     * Allow BLC API access entry element.
     */
    private static final String CONF_API_ALLOW = CONF_API+"/allow";
    /**
     * Deny BLC API access entry element.
     */
    private static final String CONF_API_DENY = CONF_API+"/deny";
    /**
     * Reference to ACL access entry element.
     */
    private static final String CONF_API_ACL = CONF_API+"/acl";
    /**
     * Access denial reason when no BLC access rights are defined.
     */
    private static final String NO_BLC_DENY = "No BLC permissions";
    /**
     * Access denial reason when no API access rights are defined.
     */
    private static final String NO_API_DENY = "No API permissions";
    /**
     * Access denial reason when no ACL access rights are defined.
     */
    private static final String NO_ACL_DENY = "No ACL permissions";
    /**
     * Default ACL rules if undefined for requested ACL.
     */ 
    private static final String[] DEFAULT_ACL = new String[0];
    private static final Logger LOG = Logger.getLogger(ESTIAPISecurityBLC.class);
    /**
     * Current configuration.
     */
    private SecurityConfig m_config;

    /**
     * Configure component and initialize services. Called automatically by
     * framework with configuration stream. This class uses Apache Digester for
     * parsing configuration data.
     *
     * @param confData Config file data stream.
     * @throws ESTIServerException On initialization or service failure.
     */

    public void initializeComponent(InputStream confData) throws ESTIServerException {
        // The initial configuration is only parsed, not checked against the registry. updateConfig
        // and vetoRegistryUpdate run that check.
        m_config = getConfig(confData);
    }

    /**
     * Update the configuration dynamically.
     *
     * @param confData Config file data stream.
     * @throws ESTIServerException On update failure.
     */

    public void updateConfig(InputStream confData) throws ESTIServerException {
        // Parse into a local first so that a parse or validation failure leaves the active
        // configuration in place.
        SecurityConfig cf = getConfig(confData); // parse new config
        
        ESTIContext ctx = BLC.getCurrentContext();
        
        // Every BLC and API named in the new configuration must exist in the current registry, or
        // the update is rejected here.
        validateConfig(cf, ctx.getRegistryInfo().getComponentInfo());
        // Assigned only after validation passes, so callers never see a half-checked
        // configuration.
        m_config = cf; // validation passed
        LOG.info("Updated BLC configuration");
        }

    /**
     * Returns the name of this component ("APISecurity").
     *
     * @return The component name.
     */

    public String getComponentName() {
        return COMPONENT_NAME;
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
     * Returns the BLC service methods provided by this BLC ({@link
     * ESTIAPISecurityService}).
     *
     * @return The component service handlers.
     * @throws ESTIServerException On instantiation failure.
     */

    public ESTIServiceHandler[] getServiceHandlers() throws ESTIServerException {
        // This component exposes only the ESTIAPISecurityService interface, backed by this
        // instance.
        ESTIServiceHandler[] services = new ESTIServiceHandler[1];
        services[0] = new ESTIServiceHandler(ESTIAPISecurityService.class, this);
        return services;
    }

    /**
     * Create the security service configuration using Apache Digester. This
     * method may be overridden for alternative parsing means.
     *
     * @param confData Configuration stream input.
     * @return The security configuration.
     * @throws ESTIServerException On parsing failure.
     */

    public SecurityConfig getConfig(InputStream confData) throws ESTIServerException {
        Digester digester = new Digester();
        digester.setValidating(false);
        // Digester patterns match exact element paths. So "security-config/acl/acl" is a name
        // reference inside an ACL and does not create a new ACL object.
        digester.addObjectCreate(CONF_ROOT, SecurityConfig.class);
        digester.addCallMethod(CONF_RULE, "addRule", 2);
        digester.addCallParam(CONF_RULE, 0, "type");
        // Without an attribute name, the parameter is the element's body text, which here is the
        // rule value.
        digester.addCallParam(CONF_RULE, 1);
        digester.addObjectCreate(CONF_ACL, AccessControlList.class);
        digester.addSetProperties(CONF_ACL);
        digester.addCallMethod(CONF_ACL_ALLOW, "addAllowEntry", 3);
        digester.addCallParam(CONF_ACL_ALLOW, 0, "type");
        digester.addCallParam(CONF_ACL_ALLOW, 1, "op");
        digester.addCallParam(CONF_ACL_ALLOW, 2);
        digester.addCallMethod(CONF_ACL_DENY, "addDenyEntry", 3);
        digester.addCallParam(CONF_ACL_DENY, 0, "type");
        digester.addCallParam(CONF_ACL_DENY, 1, "op");
        digester.addCallParam(CONF_ACL_DENY, 2);
        digester.addCallMethod(CONF_ACL_ACL, "addACLEntry", 1);
        digester.addCallParam(CONF_ACL_ACL, 0, "name");
        digester.addSetNext(CONF_ACL, "addACL");
        // Each blc element yields a BLCAccessControl that collects its nested api lists. The
        // set-next rules attach each API to its BLC and each BLC to the root config at element
        // end.
        digester.addObjectCreate(CONF_BLC, BLCAccessControl.class);
        digester.addSetProperties(CONF_BLC);
        // An API entry reuses AccessControlList, so API permissions take the same allow, deny and
        // acl entries as a named ACL.
        digester.addObjectCreate(CONF_API, AccessControlList.class);
        digester.addSetProperties(CONF_API);
        digester.addCallMethod(CONF_API_ALLOW, "addAllowEntry", 3);
        digester.addCallParam(CONF_API_ALLOW, 0, "type");
        digester.addCallParam(CONF_API_ALLOW, 1, "op");
        digester.addCallParam(CONF_API_ALLOW, 2);
        digester.addCallMethod(CONF_API_DENY, "addDenyEntry", 3);
        digester.addCallParam(CONF_API_DENY, 0, "type");
        digester.addCallParam(CONF_API_DENY, 1, "op");
        digester.addCallParam(CONF_API_DENY, 2);
        digester.addCallMethod(CONF_API_ACL, "addACLEntry", 1);
        digester.addCallParam(CONF_API_ACL, 0, "name");
        digester.addSetNext(CONF_API, "addAPI");
        digester.addSetNext(CONF_BLC, "addBLC");
        SecurityConfig cf = null;
        try {
            // do not resolve external entities
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            InputSource input = new InputSource(confData);
            // Digester returns the root object created for "security-config". If the document's
            // root element does not match, nothing is created and the result is null.
            cf = (SecurityConfig)digester.parse(input);
        }
        catch(Exception e) {
            // SAXException wraps exceptions thrown from the add methods. Unwrapping reports that
            // underlying failure rather than the SAX wrapper.
            Exception cause = ( e instanceof SAXException ) ? ((SAXException)e).getException() : null;
            throw new ESTIServerException("Failed to parse configuration data", cause != null ? cause : e);
        }
        if(cf == null)throw new ESTIServerException("Invalid configuration data");
        // Runs after parsing completes, so initialization sees every rule, ACL and BLC regardless
        // of their order in the file.
        cf.initialize(BLC.getCurrentContext());
        return cf;
    }
    
    /**
    * Validates that the parameter configuration matches the current system state.
    */
    public void validateConfig(SecurityConfig cf, ESTIComponentInfo[] blcs) throws ESTIServerException {
        // Entries are removed while matching, so this works on a copy to keep the configuration's
        // own map intact.
        Map<String, BLCAccessControl> blc_map = new HashMap<String, BLCAccessControl>(cf.getBLCMap()); // working copy
        int size = blcs.length;
        for (int i = 0; i < size; i++) { // loop to find unknowns
            ESTIComponentInfo blc = blcs[i];
            String blc_name = blc.getName();
            // Removing each matched BLC leaves only configured names with no runtime component. A
            // BLC with no config entry yields null and needs no check.
            BLCAccessControl blc_conf = blc_map.remove(blc_name); // only once
            if(blc_conf != null) { // may be null if no config entry
                Map<String,AccessControlList> api_map = blc_conf.getAPIMap();
                for (AccessControlList api_conf : api_map.values()) {
                    String api_name = api_conf.getName();
                // Each API configured for a known BLC must resolve to a runtime method. The first
                // missing one aborts validation.
                if(blc.getAPIMethodInfo(api_name) == null)
                    throw new ESTIServerException("Configured API "+blc_name+'.'+api_name+" does not exist in runtime system");
                }
            }
        }
        // Leftover entries are BLCs that are configured but absent at runtime. Only the first one
        // found is reported.
        if(blc_map.size() > 0) { // only if entries remain
            Iterator<String> k = blc_map.keySet().iterator();
            if(k.hasNext()) throw new ESTIServerException("Configured BLC "+k.next()+" does not exist in runtime system");
        }
    }

    /**
     * Determines whether access to the API is allowed. If access is denied
     * by rules then an authorization exception is thrown.
     *
     * @param ctx Thread context data.
     * @param apiInfo API method information.
     * @param args Method arguments.
     * @param filters Call filter chain.
     * @return Method return value.
     * @throws ESTIException On API failure.
     * @throws IllegalAccessException On API failure.
     * @throws InvocationTargetException On API failure.
     */

    public Object executeAPICall(ESTIContext ctx, ESTIAPIMethodInfo apiInfo, Object[] args, ESTIAPICallFilterChain filters) throws ESTIException, IllegalAccessException, InvocationTargetException {
        // A null reason means allowed. Any non-null reason denies the call before the rest of the
        // chain runs.
        String reason = authorizeAPI(ctx, apiInfo.getFullAPIName(), apiInfo.getBLCName(), apiInfo.getLocalAPIName());
        if(reason != null) { // access denied
            if(LOG.isDebugEnabled()) LOG.debug("Access denied: "+apiInfo.getFullAPIName()+", Reason: "+reason);
            throw new AuthorizationException("Denied access to "+apiInfo.getFullAPIName()+" ("+reason+")");
        }
        return filters.executeAPICall(args);
    }

    /**
     * Denies when the BLC or API has no entry. Otherwise the API's access list decides, with null
     * meaning allowed.
     */
    private String authorizeAPI(ESTIContext ctx, String fullName, String blcName, String apiName) {
        BLCAccessControl blc = m_config.getAuthorizedBLC(blcName);
        if(blc == null) return NO_BLC_DENY;
        AccessControlList api = blc.getAuthorizedAPI(apiName);
        if(api == null) return NO_API_DENY;
        return api.authorizeAccess(ctx, fullName);
    }

    // ESTIAPISecurityService interface

    public String authorizeAPI(ESTIContext ctx, String fullName) {
        // The split is at the first dot only. For example, "Foo.bar.baz" yields BLC "Foo" and API
        // "bar.baz". A name without a dot is denied as if its BLC were unknown.
        int sep = fullName.indexOf('.');
        if(sep < 0) return NO_BLC_DENY; // invalid API name
        return authorizeAPI(ctx, fullName, fullName.substring(0, sep), fullName.substring(sep+1));
    }

    public String authorizeACL(ESTIContext ctx, String aclName) {
        AccessControlList acl = m_config.getACL(aclName);
        if(acl == null) return NO_ACL_DENY;
        // The ACL name is passed where the API path passes the full API name.
        return acl.authorizeAccess(ctx, aclName);
    }

    /**
     * Never returns null. Unknown or malformed names get the shared empty DEFAULT_ACL array.
     */
    public String[] getAPIRules(String fullName) {
        int sep = fullName.indexOf('.');
        if(sep < 0) return DEFAULT_ACL; // invalid API name
        String blc_name = fullName.substring(0, sep);
        String api_name = fullName.substring(sep+1);
        BLCAccessControl blc = m_config.getAuthorizedBLC(blc_name);
        if(blc == null) return DEFAULT_ACL; // no BLC info
        AccessControlList api = blc.getAuthorizedAPI(api_name);
        if(api == null) return DEFAULT_ACL; // no API info
        return api.getRules();
    }

    public String[] getACLRules(String aclName) {
        AccessControlList acl = m_config.getACL(aclName);
        if(acl == null) return DEFAULT_ACL; // no ACL info
        return acl.getRules();
    }

    /**
     * Throws if the active configuration names a BLC or API not present in the registry from the
     * current context. The check uses that registry, not the array argument.
     */
    public void vetoRegistryUpdate(ESTIComponentInfo[] blcs) throws ESTIServerException {
        ESTIContext ctx = BLC.getCurrentContext();
        validateConfig(m_config, ctx.getRegistryInfo().getComponentInfo());
        }

    public void privateRegistryUpdate(ESTIComponentInfo[] blcs) {
        }

    public void publicRegistryUpdate(ESTIComponentInfo[] blcs) {
        // NOP
        }
}
