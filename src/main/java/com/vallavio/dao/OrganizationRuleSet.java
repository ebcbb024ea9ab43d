package com.vallavio.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a rule set. Each key has some associated value wrapped in the OrganizationRule
 */

public class OrganizationRuleSet {

    /**
     * Rules keyed by name; at most one rule per name.
     */
    private final Map<String, OrganizationRule> rules = new HashMap<>();

    public void addRule(String name, OrganizationRule organizationRule) {
        // An existing name is replaced by the new rule.
        rules.put(name, organizationRule);
    }

    public OrganizationRule getRule(String name) {
        // Returns null when no rule has that name.
        return rules.get(name);
    }

    public Map<String, OrganizationRule> getRules(){
        // Returns the live map, so changes alter this set.
        return this.rules;
    }

}
