package com.vallavio.dao;

/**
 * Share rules plus metadata; the parser sets fields directly.
 */
public class ShareOptionRuleSet extends OrganizationRuleSet {

    public String description;
    public String name;
    public int id;
    public int groupID;
    public boolean isDefault = false;
    /**
     * Flag that indicates that the share option is not from the server, but custom created
     */
    public boolean isCustomPreset = false;
}
