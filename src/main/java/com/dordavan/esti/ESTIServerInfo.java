package com.dordavan.esti;

import com.dordavan.esti.types.SourceFormat;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

//=============================================================================

/**
 * ESTI BLC core source version information class
 */
public class ESTIServerInfo
{
      //---------//
     //-- API --//
    //---------//
    
    /** The initialization property denoting the node instance identifier. */
    public static final String INIT_NODE_ID = "server.node.id";

    /** The initialization property for the component registry update config file. */
    public static final String INIT_REG_FILE = "server.registry.config.file";

    /** The initialization property for the asynchronous callback URL. */
    public static final String INIT_CALLBACK_URL = "server.callback.url";

    /** The initialization property denoting the version tag. */
    public static final String INIT_SERVER_VERSION = "server.version.tag";

    /** The initialization property denoting the server name. */
    public static final String INIT_SERVER_NAME = "server.custom.name";

    /** The initialization property denoting the JAR build date. */
    public static final String INIT_BUILD_DATE = "server.build.date";

    /** The initialization property denoting third-party configuration directory path. */
    public static final String INIT_BLC_CONF_DIR = "server.config.dir";
    
    /** The initialization property for the logging component configuration file (including Log4J). */
    public static final String INIT_LOG_CONF_FILE = "server.logging.config.file";

    /** The initialization property to enable component registry config file-monitoring. */
    public static final String INIT_CONF_MONITOR = "server.config.monitor";

    /**
     * The initialization property denoting the (comma-separated) list of
     * property names which are copied into context properties. Empty entries
     * are ignored.
     * <p>
     * <em>NOTE:</em> no properties are exposed by default
     */
    public static final String INIT_CTX_PROP_LIST = "server.ctx.prop.list";

    /**
     * The initialization property denoting the prefix for property names
     * listed by {@link #INIT_CTX_PROP_LIST} as well as for the native
     * protocol request property key named {@link #NATIVE_REQUEST_KEY}.
     */
    public static final String INIT_CTX_PROP_PREF = "server.ctx.prop.prefix";
    
    /**
     * The context property key for native protocol requests which implement
     * {@link ESTIRequestHeaders}.  An implicit system initialization
     * property prefix {@link #INIT_CTX_PROP_PREF} is inserted prior to
     * forming the context property key.
     */
    public static final String NATIVE_REQUEST_KEY = "protocol.request";
    
    //-----------------------------//

    /**
     * Initializes server information.
     *
     * @param name Native server name
     * @param tag Native server version tag (JAR <Impl-Version> property)
     * @param props Initialization properties (EnvContext, ServletContext)
     *
     * @throws ESTIServerException Initialization failed
     */
    public void initialize(String name, String tag, Properties props)
        throws ESTIServerException
    {
        // Each instance may be initialized once; a second call throws, which is why the runtime
        // builds a new instance on every start.
        if (m_initialized) {
            throw new ESTIServerException("ESTIServerInfo already initialized: " +
                            m_versionTag);
        }
        // These are assigned before the tag is parsed, so after an invalid tag they hold the new
        // values while m_initialized stays false.
        m_name = name;
        m_versionTag = tag;
        m_props = props;

        if (tag == null || !parseVersionTag(tag)) {

            throw new ESTIServerException("Invalid version tag format: " + tag +
                ", expected: {name}-{major}.{minor}.[{patch}.]{build}");
        }
        // With null props, the build date stays "Undefined" and the node ID stays "??".
        if (m_props != null) {

            m_buildDate = m_props.getProperty(INIT_BUILD_DATE, UNDEFINED);
            m_nodeID = m_props.getProperty(INIT_NODE_ID, UNKNOWN_2);
            m_nodeSrc = SRC_NODE + m_nodeID;
            
        }
        
        m_versionDate = m_versionName + " (" + m_buildDate + ")";
        m_versionID = m_versionName + " (" + m_nodeID + ")";
        m_initialized = true;
    }

    public String getMajor()
    {
        // Stays "?" until a tag parses; the minor, patch and build getters behave the same way.
        return m_major;
    }

    public String getMinor()
    {
        return m_minor;
    }

    public String getPatch()
    {
        return m_patch;
    }

    public String getBuild()
    {
        return m_build;
    }

    /**
     * Native server version.
     * <p>
     * Ex: 9.0.xx-m2
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * Native server version tag.
     */
    public String getVersionTag()
    {
        return m_versionTag;
    }

    /**
     * Server name, uppercase with underscores replaced by spaces.
     * <p>
     * Ex: ACME PORTAL
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Full server name and version.
     * <p>
     * Ex: ACME PORTAL 9.0.xx-m2
     */
    public String getVersionName()
    {
        return m_versionName;
    }

    /**
     * Full server name, version and build date.
     * <p>
     * Ex: ACME PORTAL 9.1.1-1 (yyyymmddHHMMss)
     */
    public String getVersionDate()
    {
        return m_versionDate;
    }

    /**
     * Full server name, version and node ID.
     * <p>
     * Ex: ACME PORTAL 9.1.1 (node01)
     */
    public String getVersionID()
    {
        return m_versionID;
    }

    /**
     * Build date formatted as yyyymmddHHMMss.
     */
    public String getBuildDate()
    {
        return m_buildDate;
    }

    /**
     * ID of this server node.
     */
    public String getNodeID()
    {
        return m_nodeID;
    }
    
    /**
     * Appends the application ID marker to the given string buffer instance.
     * <p>
     * <code>Ex: {Prefix}-"{Name}" {Agent} (V{Version})</code>
     *
     * @param buf The buffer
     * @param agent Agent name (Optional)
     * @return Given buffer instance
     */
    public StringBuilder appendAppID(StringBuilder buf, String agent)
    {
        return SourceFormat.appendAppID(buf, m_name, agent, m_version);
    }
    
    /**
     * Returns the application ID for the specified agent name.
     * <p>
     * <code>Ex: {Prefix}-"{Name}" {Agent} (V{Version})</code>
     *
     * @param agent Agent name (Optional)
     * @return Application ID
     */
    public String getAppID(String agent)
    {
        return SourceFormat.appendAppID(new StringBuilder(),
                m_name, agent, m_version).toString();
    }

    /**
     * Appends the BLC framework source ID to the given string buffer instance.
     * <p>
     * <code>Ex: {Prefix}-"{Name}" {Agent} (V{Version}), node.id={NodeID}</code>
     *
     * @param buf The buffer
     * @param agent Agent name (Optional)
     * @return Given buffer instance
     */
    public StringBuilder appendSourceID(StringBuilder buf, String agent)
    {
        SourceFormat.appendAppID(buf, m_name, agent, m_version);
        // The source ID is the app ID plus ", node.id=" and the node ID, which is "??" before
        // initialization.
        return buf.append(m_nodeSrc);
    }
    
    /**
     * Returns the BLC framework source ID for the specified agent name.
     * <p>
     * <code>Ex: {Prefix}-"{Name}" {Agent} (V{Version}), node.id={NodeID}</code>
     *
     * @param agent Agent name (Optional)
     * @return Source ID
     */
    public String getSourceID(String agent)
    {
        StringBuilder buf = new StringBuilder();
        SourceFormat.appendAppID(buf, m_name, agent, m_version);
        return buf.append(m_nodeSrc).toString();
    }

    //-----------------------------//
    /**
     * True if initialized.
     */
    public boolean isInitialized()
    {
        return m_initialized;
    }

    /**
     * Returns the (initialization) property value.  If no property exists
     * for the specified name, the default value is returned.
     */
    public String getProperty(String name, String defaultValue)
    {
        // props are null before initialize, or when it was given null; the default value is
        // returned then.
        if (m_props == null) {
            return defaultValue;
        }
        return m_props.getProperty(name, defaultValue);
    }
    
    /**
     * Returns an Enumeration instance containing all (initialization)
     * property keys.
     */
    public Enumeration propertyNames()
    {
        if (m_props == null) {
            // An empty enumeration rather than null, so callers can iterate without a check.
            return Collections.enumeration(Collections.emptySet());
        }
        return m_props.propertyNames();
    }

    //-----------------------------//
    /**
     * Parses the version tag to determine the version and name for
     * this application server core.
     */
    private boolean parseVersionTag(String tag)
    {
        int end;
        // Only the first hyphen separates name from version; later hyphens stay in the version,
        // e.g. "x-9.0.xx-m2" has version "9.0.xx-m2" and build "xx-m2".
        if ((end = tag.indexOf('-')) < 0) {
            return false;
        }
        // An explicitly given name takes precedence and is used as given, without uppercasing.
        if (m_name == null || m_name.length() == 0) {
            m_name = tag.substring(0, end).toUpperCase().replace('_', ' ');
        }
        int start = (end + 1);
        // Set before the dot checks, so a tag like "x-9" fails with m_version already "9".
        m_version = tag.substring(start);

        if ((end = tag.indexOf('.', start)) < 0) {
            return false;
        }
        m_major = tag.substring(start, end);

        start = (end + 1);

        if ((end = tag.indexOf('.', start)) < 0) {
            return false;
        }
        m_minor = tag.substring(start, end);

        start = (end + 1);

        if ((end = tag.indexOf('.', start)) < 0) {
            // The patch part is optional: with only two dots it is "0" and the remainder is the
            // build.
            m_patch = "0";
        } else {
            m_patch = tag.substring(start, end);

            start = (end + 1);
        }
        m_build = tag.substring(start);

        // Set only when parsing succeeds; otherwise the "Undefined ?.?.?.?" default remains.
        m_versionName = m_name + ' ' + m_version;
        return true;
    }

    public String toString()
    {
        return "Tag=" + m_versionTag +
               ", Full=" + m_versionName +
               ", Version=" + m_version +
               ", Name=" + m_name +
               ", Major=" + m_major +
               ", Minor=" + m_minor +
               ", Patch=" + m_patch +
               ", Build=" + m_build +
               ", Properties=" + m_props;
    }
    
    //-----------------------------//

    //-- source ID attributes
    private String m_major = UNKNOWN;
    private String m_minor = UNKNOWN;
    private String m_patch = UNKNOWN;
    private String m_build = UNKNOWN;
    private String m_name = UNDEFINED;
    private String m_version = UNKNOWN_X4;
    private String m_versionTag = UNDEFINED;
    private String m_versionName = VNAME_UNDEFINED;
    private String m_versionDate = VDATE_UNDEFINED;
    private String m_versionID = VNODE_UNDEFINED;
    private String m_buildDate = UNDEFINED;
    private String m_nodeID = UNKNOWN_2;
    private String m_nodeSrc = SNODE_UNDEFINED;
    private Properties m_props = null;
    private boolean m_initialized = false;
    
    //-- defaults
    private static final String SRC_NODE = ", node.id=";
    private static final String UNDEFINED = "Undefined";
    private static final String UNKNOWN = "?";
    private static final String UNKNOWN_2 = "??";
    private static final String UNKNOWN_X4 = "?.?.?.?";
    /**
     * The defaults read "Undefined ?.?.?.?", "Undefined ?.?.?.? (Undefined)" and "Undefined
     * ?.?.?.? (??)".
     */
    private static final String VNAME_UNDEFINED = UNDEFINED + ' ' + UNKNOWN_X4;
    private static final String VDATE_UNDEFINED = VNAME_UNDEFINED + " (" + UNDEFINED + ')';
    private static final String VNODE_UNDEFINED = VNAME_UNDEFINED + " (" + UNKNOWN_2 + ')';
    private static final String SNODE_UNDEFINED = SRC_NODE + UNKNOWN_2;
}
//=============================================================================
