package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;

/**
 * Declares an interface for authenticating access to API calls and obtaining
 * the access control lists (rules) that control such access. This interface
 * can be useful if additional security logic is desired outside the scope of
 * allowing the filter to actually handle API security.
 */

public interface ESTIAPISecurityService {
    /**
     * Returns whether execution of the API is authorized for the active
     * principals in the current context.
     *
     * @param ctx Thread context data.
     * @param fullName Full name of API (BLC.api).
     * @return Empty string or NULL if allowed, or reason text if denied.
     */

    public String authorizeAPI(ESTIContext ctx, String fullName);

    /**
     * Returns whether access to the ACL is authorized for the active
     * principals in the current context.
     *
     * @param ctx Thread context data.
     * @param aclName ACL name.
     * @return Empty string or NULL if allowed, or reason text if denied.
     */

    public String authorizeACL(ESTIContext ctx, String aclName);

    /**
     * Returns the access rules for the ACL associated with the API call. The
     * array is guaranteed not-NULL.
     *
     * @param fullName Full name of API (BLC.api).
     * @return Authorization rules for API.
     */

    public String[] getAPIRules(String fullName);

    /**
     * Returns the access control list rules for the ACL name given. The array
     * is guaranteed not-NULL.
     *
     * @param aclName ACL name.
     * @return Authorization rules for ACL name.
     */

    public String[] getACLRules(String aclName);
}
