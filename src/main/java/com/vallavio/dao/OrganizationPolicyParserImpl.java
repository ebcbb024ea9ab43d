/*
 * Turns a server JSON array of organization policies into OrganizationPolicy objects. The string
 * entry point parses the text and hands the array to the array entry point, which parses each
 * element on its own and logs and drops any element that throws, so one bad policy does not stop
 * the rest. Each policy reads folder, default-share-settings, share-options, corporate and
 * features sections. Flat rule arrays go through parseRuleSet, share options through
 * parseShareOptionsRuleSet, and corporate provider entries through parseCorporateCloudProvider.
 * Rule sets are filled in place, so a later addRule with an existing name replaces the earlier
 * rule.
 */
package com.vallavio.dao;

import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of OrganizationPolicyParser
 */

public class OrganizationPolicyParserImpl implements OrganizationPolicyParser {

    /**
     * Throws JSONException only when the text is not a JSON array; errors inside single policies
     * are handled by the array overload.
     */
    @Override
    public List<OrganizationPolicy> parseOrganizationPolicies(String responseJSON) throws JSONException {
        final JSONArray jsonObject = new JSONArray(responseJSON);

        return parseOrganizationPolicies(jsonObject);
    }

    @Override
    public List<OrganizationPolicy> parseOrganizationPolicies(JSONArray jArray){
        // Capacity matches the input, but the result can be shorter because failing elements are
        // skipped: 3 elements where one lacks "version" give 2 policies.
        final List<OrganizationPolicy> policies = new ArrayList<>(jArray.length());
        for (int i = 0; i < jArray.length(); i++) {
            try {
                final OrganizationPolicy orgPolicy = parseOrganizationPolicy(jArray.getJSONObject(i));
                policies.add(orgPolicy);
            } catch (JSONException e) {
                L.e("Organization",e);
            }
        }

        return policies;

    }

    private OrganizationPolicy parseOrganizationPolicy(JSONObject jsonObject) throws JSONException {
        // Only the identity id is optional and becomes null when absent; every other key read
        // below with a get method is required, and a missing one fails the whole policy.
        final String identityID = jsonObject.optString("organization-identity-id", null);
        final String version = jsonObject.getString("version");
        final JSONArray folderArray = jsonObject.getJSONArray("folder");
        final OrganizationRuleSet folderRuleSet = new OrganizationRuleSet();
        parseRuleSet(folderArray, folderRuleSet);
        final JSONArray defaultShareSettingsArray = jsonObject.getJSONArray("default-share-settings");

        final OrganizationRuleSet defaultShareSettingsRuleSet = new OrganizationRuleSet();
        parseRuleSet(defaultShareSettingsArray, defaultShareSettingsRuleSet);

        final ArrayList<ShareOptionRuleSet> shareOptionsList = new ArrayList<>();
        final JSONArray shareOptionsArray = jsonObject.getJSONArray("share-options");
        for (int i = 0; i < shareOptionsArray.length(); i++) {
            final ShareOptionRuleSet shareOptionsRuleSet = new ShareOptionRuleSet();
            parseShareOptionsRuleSet(shareOptionsArray.getJSONObject(i), shareOptionsRuleSet);
            shareOptionsList.add(shareOptionsRuleSet);
        }

        final JSONArray corporateArray = jsonObject.getJSONArray("corporate");
        // Provider entries are pulled out first, then the same array goes to parseRuleSet, which
        // skips any element whose rule value is not an object, such as one holding only
        // "corporate-providers" with an array.
        final List<CorporateCloudProviderRule> corporateCloudProviderRule = parseCorporateCloudProvider(corporateArray);
        final CorporateRuleSet corporateRuleSet = new CorporateRuleSet(corporateCloudProviderRule);
        parseRuleSet(corporateArray, corporateRuleSet);

        // Corporate entries with either of these two keys are copied and merged into the default
        // share settings; because addRule overwrites, they replace any rule of the same name read
        // from default-share-settings.
        final JSONArray encryptedArray = new JSONArray();

        for (int i = 0; i < corporateArray.length(); i++) {
            final JSONObject ruleJson = corporateArray.getJSONObject(i);
            if (ruleJson.has("saving_data_on_non_encrypted_devices") || ruleJson.has("handle-zip-files")) {
                encryptedArray.put(ruleJson);
            }
        }


        parseRuleSet(encryptedArray, defaultShareSettingsRuleSet);


        // Only real JSON booleans are kept; a string "true" or a number is dropped, so such a
        // feature is simply missing from the map.
        JSONObject featuresObj = jsonObject.getJSONObject("features");
        Map<String,Boolean> features = new HashMap<>();
        Iterator<String> keys = featuresObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (featuresObj.get(key) instanceof Boolean) {
                features.put(key, featuresObj.getBoolean(key));
            }
        }


        return new OrganizationPolicy(identityID, version, folderRuleSet, defaultShareSettingsRuleSet, shareOptionsList, corporateRuleSet,features);

    }

    /**
     * Builds one rule per provider inside every corporate element that has a corporate-providers
     * array. All four provider fields are required, so a missing one throws and fails the policy,
     * while an unknown provider type just skips that entry.
     */
    private List<CorporateCloudProviderRule> parseCorporateCloudProvider(final JSONArray corporateArray) throws JSONException {
        final ArrayList<CorporateCloudProviderRule> cList = new ArrayList<>();
        for (int i = 0; i < corporateArray.length(); i++) {
            final JSONObject ruleJson = corporateArray.getJSONObject(i);
            if (ruleJson.has("corporate-providers")){
                final JSONArray cloudProviderRuleObj = ruleJson.getJSONArray("corporate-providers");
                for (int k = 0; k < cloudProviderRuleObj.length(); k++) {
                    final JSONObject cloudProviderRule = cloudProviderRuleObj.getJSONObject(k);
                    final String providerType = cloudProviderRule.getString("provider-type");
                    final String companyName = cloudProviderRule.getString("company-name");
                    final String companyID = cloudProviderRule.getString("company-id");
                    final boolean see = cloudProviderRule.getBoolean("secure_email_enabled");

                    CloudProviderType cp = null;
                    // Locale.US keeps the upper-casing independent of the device locale, so the
                    // name always matches the constant; any Throwable from valueOf leaves cp null.
                    try {
                        cp = CloudProviderType.valueOf(providerType.toUpperCase(Locale.US));
                    }catch (final Throwable ignorred){}
                    if (cp != null){
                        final CorporateCloudProviderRule ccr = new CorporateCloudProviderRule(cp, companyName,companyID,see);

                        // Overrides use the same one-key rule format as other rule arrays and fill
                        // the provider's own rule set.
                        if (cloudProviderRule.has("overrides")){
                            parseRuleSet(cloudProviderRule.getJSONArray("overrides"),ccr.getOverrides());
                        }

                        cList.add(ccr);
                    }

                }

            }

        }

        return cList;
    }

    /**
     * Each element is expected to be a single-key object such as
     * {"handle-zip-files":{"value":"1","can-override":"true"}}, whose key is the rule name; only
     * the first name is used. Elements whose value is not an object are skipped, and objects
     * lacking value or can-override add nothing.
     */
    private void parseRuleSet(final JSONArray rulesJson, final OrganizationRuleSet ruleSet) throws JSONException {
        for (int i = 0; i < rulesJson.length(); i++) {
            final JSONObject ruleJson = rulesJson.getJSONObject(i);
            final String ruleName = ruleJson.names().getString(0);
            final JSONObject ruleValueJson;
            try {
                ruleValueJson = ruleJson.getJSONObject(ruleName);
            } catch (JSONException e) {
                continue;
            }
            if (ruleValueJson.has("value") && ruleValueJson.has("can-override")) {
                final String value = ruleValueJson.getString("value");
                // parseBoolean gives true only for the text true in any letter case; "yes" or "1"
                // become false.
                final boolean canOverride = Boolean.parseBoolean(ruleValueJson.getString("can-override"));
                final OrganizationRule rule = new OrganizationRule(value, canOverride);
                ruleSet.addRule(ruleName, rule);
            }
        }
    }

    /**
     * Maps one flat share option onto named rules. Each rule takes its value from a key and its
     * override flag from that key plus _auo; missing keys give an empty value and false. Some
     * stored names differ from the server keys (pin_required becomes pin-protected,
     * expiration_seconds becomes expiration), so lookups must use the first argument of addRule.
     */
    public void parseShareOptionsRuleSet(JSONObject ruleJson, final ShareOptionRuleSet ruleSet) throws JSONException {
        ruleSet.description = ruleJson.getString("description");
        ruleSet.name = ruleJson.getString("name");
        // description, name and id are required; groupID falls back to 0 and isDefault to false.
        ruleSet.id = ruleJson.getInt("id");
        ruleSet.groupID = ruleJson.optInt("terms_of_use_group_id", 0);
        // Always false here because these options come from the server.
        ruleSet.isCustomPreset = false;
        ruleSet.isDefault = ruleJson.optBoolean("is_default", false);
        final OrganizationRule rule = new OrganizationRule(ruleJson.optString("can_read"), ruleJson.optBoolean("can_read_auo"));
        ruleSet.addRule("can-read", rule);

        final OrganizationRule rule1 = new OrganizationRule(ruleJson.optString("can_create"), ruleJson.optBoolean("can_create_auo"));
        ruleSet.addRule("can-create", rule1);

        final OrganizationRule rule2 = new OrganizationRule(ruleJson.optString("can_edit"), ruleJson.optBoolean("can_edit_auo"));
        ruleSet.addRule("can-edit", rule2);

        final OrganizationRule rule3 = new OrganizationRule(ruleJson.optString("can_delete"), ruleJson.optBoolean("can_delete_auo"));
        ruleSet.addRule("can-delete", rule3);

        final OrganizationRule rule4 = new OrganizationRule(ruleJson.optString("can_download"), ruleJson.optBoolean("can_download_auo"));
        ruleSet.addRule("can-download", rule4);

        final OrganizationRule rule5 = new OrganizationRule(ruleJson.optString("watermark"), ruleJson.optBoolean("watermark_auo"));
        ruleSet.addRule("watermark", rule5);

        final OrganizationRule rule6 = new OrganizationRule(ruleJson.optString("login_required"), ruleJson.optBoolean("login_required_auo"));
        ruleSet.addRule("login-required", rule6);

        final OrganizationRule rule7 = new OrganizationRule(ruleJson.optString("require_terms_of_use"), ruleJson.optBoolean("require_terms_of_use_auo"));
        ruleSet.addRule("require_terms_of_use", rule7);

        final OrganizationRule rule8 = new OrganizationRule(ruleJson.optString("show_terms_once"), ruleJson.optBoolean("show_terms_once_auo"));
        ruleSet.addRule("show_terms_once", rule8);

        final OrganizationRule rule9 = new OrganizationRule(ruleJson.optString("one_time_link"), ruleJson.optBoolean("one_time_link_auo"));
        ruleSet.addRule("one-time-link", rule9);

        final OrganizationRule rule10 = new OrganizationRule(ruleJson.optString("send_pin_on_email"), ruleJson.optBoolean("send_pin_on_email_auo"));
        ruleSet.addRule("send-pin-on-email", rule10);

        final OrganizationRule rule11 = new OrganizationRule(ruleJson.optString("pin_required"), ruleJson.optBoolean("pin_required_auo"));
        ruleSet.addRule("pin-protected", rule11);

        final OrganizationRule rule12 = new OrganizationRule(ruleJson.optString("expiration_seconds"), ruleJson.optBoolean("expiration_seconds_auo"));
        ruleSet.addRule("expiration", rule12);

        final OrganizationRule rule13 = new OrganizationRule(ruleJson.optString("apply_branding"), ruleJson.optBoolean("apply_branding_auo"));
        ruleSet.addRule("apply_branding_on_shares", rule13);

        // Limits have no override flag in the payload, so they and pin_security_options are stored
        // as not overridable.
        final OrganizationRule rule14 = new OrganizationRule(ruleJson.optString("max_recipients"), false);
        ruleSet.addRule("max_amount_of_recipients", rule14);

        final OrganizationRule rule15 = new OrganizationRule(ruleJson.optString("max_expiration_seconds"), false);
        ruleSet.addRule("max-expiration", rule15);

        final OrganizationRule rule16 = new OrganizationRule(ruleJson.optString("secure_conversation_enabled"), ruleJson.optBoolean("secure_conversation_enabled_auo"));
        ruleSet.addRule("secure_conversation_enabled", rule16);

        final OrganizationRule rule17 = new OrganizationRule(ruleJson.optString("only_message_owner"), ruleJson.optBoolean("only_message_owner_auo"));
        ruleSet.addRule("only_message_owner", rule17);

        final OrganizationRule rule18 = new OrganizationRule(ruleJson.optString("pin_security_options"), false);
        ruleSet.addRule("pin_security_options", rule18);

    }


}
