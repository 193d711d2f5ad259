/*
 * Takes the client IP from a named request header and writes it into the context, replacing the IP
 * the context held. initialize must run first: it records the header name, the value and an
 * optional ACL name, and when an ACL is named it fetches the security service and checks that the
 * ACL has rules. processHeader then reads the header, requires exactly one value, applies the ACL
 * if there is one, and swaps in the new IP.
 */
package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIRequestHeaders;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.UnauthorizedRequestException;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClientIPHeaderFilter implements ESTIHeaderFilter
{
    private static final Logger LOG = Logger.getLogger(ClientIPHeaderFilter.class);

    private String m_name;
    private String m_value;
    private String m_acl;
    private ESTIAPISecurityService m_security;

    public void initialize(ESTIContext ctx, String name, String value, String acl, Properties conf)
                           throws ESTIServerException
    {
        m_name = name;
        m_value = value;
        m_acl = acl;

        // With no ACL name, no security service is fetched and processHeader applies no
        // authorization.
        if (m_acl != null)
        {
            m_security = (ESTIAPISecurityService)ctx.getService(ESTIAPISecurityService.class);
            String rules[] = m_security.getACLRules(m_acl);
            if (rules == null || rules.length == 0)
            {
                throw new ESTIServerException("No rules defined for ACL: " + m_acl);
            }
        }
        return;
    }

    /**
     * Returns false and leaves the client IP alone when there are no headers or no value for this
     * name. Returns true once the IP has been replaced.
     */
    public boolean processHeader(ESTIContext ctx) throws ESTIException
    {
        boolean debug = LOG.isDebugEnabled();
        if (debug)
        {
            LOG.debug("Processing " + m_name + " header");
        }

        ESTIRequestHeaders headers = ctx.getHeaders();
        if (headers == null)
        {
            return false;
        }

        Enumeration values = headers.getRequestHeaders(m_name);
        if (values == null || !values.hasMoreElements())
        {
            return false;
        }

        String ip = (String)values.nextElement();
        // Two or more values for the header are refused outright instead of picking one.
        if (values.hasMoreElements())
        {
            if (debug)
            {
                LOG.debug("Duplicate " + m_name + " header values: \"" + ip + "\" and \"" +
                          values.nextElement() + "\"");
            }
            throw new UnauthorizedRequestException("Duplicate header " + m_name);
        }

        // Authorization runs before the IP is replaced, so the ACL sees the context with its
        // original client IP.
        if (m_acl != null)
        {
            String reason = m_security.authorizeACL(ctx, m_acl);
            if (reason != null)
            {
                if (debug)
                {
                    LOG.debug("Authorization failed for " + m_name + " header, ACL=" + m_acl +
                              " (" + reason + ")");
                }
                throw new UnauthorizedRequestException("Header \"" + m_name + "\", ACL=" +
                                                       m_acl + " (" + reason + ")");
            }
        }

        if (debug)
        {
            LOG.debug("Replacing client IP: " + ctx.getClientIP() + " with " +
                      m_name + " header value: " + ip);
        }
        ctx.setClientIP(ip);

        return true;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public String getACLName()
    {
        return m_acl;
    }
}
