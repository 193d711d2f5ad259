package com.dordavan.esti.xrpc;

import com.dordavan.esti.xrpc.protocol.XRPCCall;
import com.dordavan.esti.xrpc.protocol.XRPCClient;
import com.dordavan.esti.xrpc.protocol.XRPCConnectionHandler;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * ESTIClient is a subclass of XRPCClient that implements the authentication
 * schemes used by applications connecting to ESTI servers.
 * <p>
 * The client supports a call sequence starting with a login call if the
 * manageSession() method was called with a set of login arguments. The
 * returned session ID is then used as an authentication token. If the
 * login arguments specify an existing session ID (SessionAuth) an
 * authentication call providing that session ID is used instead.
 * <p>
 * The API names used to login and to verify the current session are
 * configurable using the setLoginAPIName() and setAuthAPIName() methods.
 */
public class ESTIClient extends XRPCClient {

    public static final String LOGIN_API_NAME = "Session.createSession";
    public static final String AUTH_API_NAME = "Session.loadSession";
	
	public static final String SESSION_AUTH = "SessionAuth";
	public static final String IP_AUTH = "IPAuth";
	public static final String TRUSTED_IP_AUTH = "TrustedIPAuth";
	public static final String HK_TOKEN_AUTH = "HKTokenAuth";
	public static final String ROUTER_AUTH = "RoutedUserAuth";
	public static final String USERNAME_AUTH = "UsernameAuth";
	
	public static final String AUTH_TYPE_KEY = "Type";
	public static final String AUTH_SID_KEY = "SID";
	public static final String AUTH_PRODUCT_KEY = "Product";
	public static final String AUTH_IP_KEY = "IP";
	
	/**
	 * Name tag used while no session ID is known, either before a login call has returned or after
	 * the session settings were cleared.
	 */
	private static final String SESSION_NA = "\"N/A\" (SID=N/A)";
	private static final String AUTH_TYPE_REQUIRED = "Type required";
	private static final String AUTH_PRODUCT_REQUIRED = "Product required";
	private static final String AUTH_SID_REQUIRED = "SID required for SessionAuth";

    private String m_loginAPIName = LOGIN_API_NAME;
    private String m_authAPIName = AUTH_API_NAME;
    private Map m_loginArgs;
    private String m_sessionID;
    private String m_productCode;

    /**
     * Creates a new client without a connection.
     */
    public ESTIClient()
    {
        updateNameTag();
    }
    
    /**
     * Creates a new client connecting to the given URL.
     */
    public ESTIClient(String url)
    throws MalformedURLException
    {
		super(url);
        updateNameTag();
    }
    
    /**
     * Creates a new client using a user-defined HTTP connection handler.
     */
    public ESTIClient(XRPCConnectionHandler conn)
    {
        super(conn);
        updateNameTag();
    }

    /**
     * Returns the current session ID or null if no session exists.
     */
    public String getSessionID()
    {
        return m_sessionID;
    }

    /**
     * Returns the product code used for this client's session. Or null
     * if no session exists.
     * @return product code
     */
    public String getProductCode()
    {
        return m_productCode;
    }

    /**
     * Configures the client to authenticate the session with the provided
     * ID and product code (SessionAuth).
     * @param sid session ID
     * @param product code used by the session
     * @throws IllegalArgumentException if session parameters are invalid
     */
    public void manageSession(String sid, String product)
    {
	    // Both values are checked before any field is assigned, so a rejected call leaves the
	    // previous session settings in place.
	    if ( sid == null )
	    	throw new IllegalArgumentException(AUTH_SID_REQUIRED);
	    if ( product == null )
	    	throw new IllegalArgumentException(AUTH_PRODUCT_REQUIRED);
		Map login_args = new HashMap();
		login_args.put(AUTH_TYPE_KEY, SESSION_AUTH);
		login_args.put(AUTH_SID_KEY, sid);
		login_args.put(AUTH_PRODUCT_KEY, product);
		m_loginArgs = login_args;
		// The fields must be set before newAuthCall(), which copies m_sessionID and m_productCode
		// into the call parameters when it is built.
		m_sessionID = sid;
		m_productCode = product;
        setInitCall(newAuthCall());
        updateNameTag();
    }

    /**
     * Configures the client to authenticate the session using the specified
     * login arguments. The arguments must follow the ESTI authentication
     * protocol and may either omit or provide the session ID. In the latter
     * case an authentication call is used. Otherwise the client will send a
     * login call and obtain the session ID from the response. If login
     * arguments are null then the session settings are cleared.
     * @param loginArgs login arguments
     * @throws IllegalArgumentException if session parameters are invalid
     */
    public void manageSession(Map loginArgs)
    {
        // Null clears every session field and removes the init call, so later calls go out without
        // login or authentication.
        if ( loginArgs == null )
        {
			m_loginArgs = null;
			m_sessionID = null;
			m_productCode = null;
			setInitCall(null);
	        updateNameTag();
	        return;
        }
	        
    	// All checks run before any field changes, so an invalid map leaves the earlier settings
    	// untouched. A non-String value throws ClassCastException rather than
    	// IllegalArgumentException.
    	String type = (String)loginArgs.get(AUTH_TYPE_KEY);
	    if ( type == null )
	    	throw new IllegalArgumentException(AUTH_TYPE_REQUIRED);
	    
	    String product = (String)loginArgs.get(AUTH_PRODUCT_KEY);
	    if ( product == null )
	    	throw new IllegalArgumentException(AUTH_PRODUCT_REQUIRED);

	    // Only SessionAuth reuses a known SID. Every other type is sent as a login call, and the
	    // SID is taken from the response.
	    if ( type.equals(SESSION_AUTH) )
	    {
		    String sid = (String)loginArgs.get(AUTH_SID_KEY);
		    if ( sid == null )
		    	throw new IllegalArgumentException(AUTH_SID_REQUIRED);
			// Use current session
			m_loginArgs = loginArgs;
			m_sessionID = sid;
			m_productCode = product;
	        setInitCall(newAuthCall());
	        updateNameTag();
        }
        else
        {
        	// Start session with login call
			m_loginArgs = loginArgs;
			// A null session ID is what makes ESTIAuthCall adopt the SID returned by the login
			// call.
			m_sessionID = null;
			m_productCode = product;
	        setInitCall(newLoginCall());
	        updateNameTag();
        }
    }

    /**
     * Used by client implementations to create a client authentication call
     * using current session parameters. The default implementation uses the
     * ESTI client authentication protocol, which is subclassed to update the
     * session ID with the current ID if necessary.
     * @return authentication call
     */
    protected XRPCCall newAuthCall()
    {
        // The API name and parameters are read at build time, so later changes apply only to calls
        // built afterwards.
        XRPCCall call = new ESTIAuthCall(m_authAPIName);
        call.addParameter(AUTH_SID_KEY, m_sessionID);
        call.addParameter(AUTH_PRODUCT_KEY, m_productCode);
        return call;
    }

    /**
     * Used by client implementations to create a client login call using
     * client login arguments. The default implementation uses the ESTI client
     * authentication protocol, which is subclassed to update the session ID
     * with the current ID if necessary.
     * @return login call
     */
    protected XRPCCall newLoginCall()
    {
        XRPCCall call = new ESTIAuthCall(m_loginAPIName);
        // The whole login argument map is added as one unnamed parameter.
        call.addParameter(null, m_loginArgs);
        return call;
    }

    /**
     * Updates the current name tag using the current session ID.
     */
    protected void updateNameTag()
    {
	    // For example, product "P1" and SID "42" give "P1" (SID=42) with the quotes included.
	    setNameTag(m_sessionID == null ? SESSION_NA :
						  "\""+m_productCode+"\" (SID="+m_sessionID+")");
    }

    /**
     * Returns the current login arguments or null if none were set.
     */
    public Map getLoginArgs()
    {
        return m_loginArgs;
    }
    
    /**
     * Returns the name of the XRPC API called to create a new session (login).
     * The default method name is Session.createSession.
     */
    public String getLoginAPIName()
    {
        return m_loginAPIName;
    }
    
    /**
     * Sets the name of the XRPC API called to create a new session and starts
     * using that method name in the subsequent calls.
     */
    public void setLoginAPIName(String name)
    {
        // Read only when a login call is next built. An init call that already exists keeps its
        // old name.
        m_loginAPIName = name;
    }
    
    /**
     * Returns the name of the XRPC API called to load and already existing session
     * by authenticating it. The default method name is Session.loadSession.
     */
    public String getAuthAPIName()
    {
        return m_authAPIName;
    }
    
    /**
     * Sets the name of the XRPC API called to load an existing session and starts
     * configuring that method name in the subsequent calls.
     */
    public void setAuthAPIName(String name)
    {
        m_authAPIName = name;
    }

	// Login or authentication call that records the session ID returned
	// by the server.
	
    private final class ESTIAuthCall extends XRPCCall
    {
	    public ESTIAuthCall(String name)
	    {
			super(name);
	    }

		public void processReturnValue(Object value)
		{
	        // Base processing runs first, so the error set below is applied after it.
	        super.processReturnValue(value);
	        String sid = null;
	        try
	        {
	            // A non-String return value leaves sid null and is handled like a missing SID.
	            sid = (String)value;
	        }
	        catch (ClassCastException ccex) { }
			
			if ( sid == null || sid.length() == 0 )
			{
	            super.setError(getClientResponseErrorCode(),
			                   "Authentication call ("+
			                   super.getName()+") failed to return SID");
			}
			else if ( m_sessionID == null )
			{
			    // Client initialized (login)
				m_sessionID = sid;
		        // After a login, the init call is replaced by an authentication call carrying the
		        // new SID, so the next init authenticates instead of logging in again. With
		        // SessionAuth, m_sessionID is already set, so a returned SID is checked for
		        // presence but never stored.
		        setInitCall(newAuthCall());
		        updateNameTag();
			}
		}
    }
}
