/*
 * Immutable pair of a rule's raw string value, possibly empty when the server omits it, and
 * whether a user may override it.
 */
package com.vallavio.dao;

/**
 * Representation of single rule coming from the server
 */
public class OrganizationRule {

    private final String value;

    private final boolean canOverride;

    public OrganizationRule(String value, boolean canOverride) {
        this.value = value;
        this.canOverride = canOverride;
    }

    public String getValue() {
        return value;
    }

    public boolean getCanOverride() {
        return canOverride;
    }

}
