/*
 * Stand-in for the sign-in service (component "Session") that ESTIClient logs
 * in to through Session.createSession and Session.loadSession. It keeps the
 * sessions it created in memory, accepts any login arguments that name a Type
 * and a Product, and registers the session package's SessionLifecycleImpl as
 * the SessionLifecycle service. It checks no credentials.
 */
package com.dordavan.esti.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.InvalidInputException;
import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.components.ESTIServiceHandler;
import com.dordavan.esti.session.ESTISessionImpl;
import com.dordavan.esti.session.SessionLifecycle;
import com.dordavan.esti.session.SessionLifecycleImpl;
import com.dordavan.esti.session.SessionNotActiveException;
import com.dordavan.esti.xrpc.ESTIClient;

public class SessionService extends ESTIComponentBase
{
	private final SessionLifecycleImpl m_lifecycle = new SessionLifecycleImpl();
	private final Map<String, ESTISessionImpl> m_sessions = new ConcurrentHashMap<String, ESTISessionImpl>();

	public String getComponentName()
	{
		return "Session";
	}

	public ESTIAPIHandler[] getAPIHandlers()
	{
		return new ESTIAPIHandler[] {
			new ESTIAPIHandler("createSession", false),
			new ESTIAPIHandler("loadSession", false)
		};
	}

	public ESTIServiceHandler[] getServiceHandlers()
	{
		return new ESTIServiceHandler[] { new ESTIServiceHandler(SessionLifecycle.class, m_lifecycle) };
	}

	/** Creates a session for the login arguments and returns its ID. */
	public String createSession(Map loginArgs) throws ESTIException
	{
		if (loginArgs == null || loginArgs.get(ESTIClient.AUTH_TYPE_KEY) == null
				|| loginArgs.get(ESTIClient.AUTH_PRODUCT_KEY) == null) {
			throw new InvalidInputException("Type and Product required");
		}
		ESTISessionImpl session = new ESTISessionImpl(UUID.randomUUID().toString());
		m_sessions.put(session.getSessionID(), session);
		ESTIContext ctx = BLC.getCurrentContext();
		ctx.setSession(session);
		m_lifecycle.notifySessionCreated(ctx);
		return session.getSessionID();
	}

	/** Attaches a known session to the request's context and returns its ID. */
	public String loadSession(String sid, String product) throws ESTIException
	{
		ESTISessionImpl session = sid != null ? m_sessions.get(sid) : null;
		if (session == null) {
			throw new SessionNotActiveException("Session not active: " + sid);
		}
		BLC.getCurrentContext().setSession(session);
		return sid;
	}
}
