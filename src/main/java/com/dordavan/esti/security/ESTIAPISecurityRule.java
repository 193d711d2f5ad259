package com.dordavan.esti.security;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

/**
 * Interface for API access rules.
 */

public interface ESTIAPISecurityRule {
    /**
     * Access allowed.
     */
    public static final int ALLOW = 1;
    /**
     * Access denied.
     */
    public static final int DENY = 2;
    
    /**
     * Perform initialization operations using the BLC context.
     */
    public void initialize(ESTIContext ctx, String id, String type, String operator, String value) throws ESTIServerException;

    /**
     * Returns this rules interpretation of allowed access to an API.
     *
     * @param ctx Thread context.
     * @param action ALLOW or DENY, for the list that holds the rule.
     * @param name Full API name.
     * @return The rule outcome.
     */

    public String applies(ESTIContext ctx, int action, String name);
    
    /**
     * Returns the ID of this rule when instantiated from a registry.
     *
     * @return The rule ID, or NULL if undefined.
     */

    public String getID();

    /**
     * Return the rule type.
     */

    public String getType();

    /**
     * Return the rule operator.
     */

    public String getOperator();

    /**
     * Return the rule value.
     */

    public String getValue();

    /**
     * Return the ID of the least trusted roles for this rule.
     *
     * @return Role id.
     */

    public int getTrustedRoles();
}
