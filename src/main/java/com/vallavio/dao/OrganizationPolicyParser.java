/*
 * Turns policy JSON into OrganizationPolicy lists. The string overload may throw JSONException,
 * while the array overload declares none.
 */
package com.vallavio.dao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface OrganizationPolicyParser {

    List<OrganizationPolicy> parseOrganizationPolicies(String jsonStr) throws JSONException;

    List<OrganizationPolicy> parseOrganizationPolicies(JSONArray jsonArr);
}
