/*
 * A JSON array of audit nodes that also indexes each node by its ID, so a node can be fetched by
 * ID and the array can be attached under its name to a session object.
 */
package com.vallavio.audit;

import com.vallavio.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditNodeList extends JSONArray {
    private Map<String, AuditNode> map = new HashMap<>();
    private String mName;

    public AuditNodeList(String name) {
        mName = name;
    }

    public void addNodeToRoot(JSONObject sessionData) throws JSONException {
        sessionData.put(mName, this);
    }

    public JSONArray put(AuditNode auditNode) {
        super.put(auditNode);
        String id = auditNode.getID();
        // A node with an empty ID stays in the array but getByID cannot find it; a repeated ID
        // replaces the earlier map entry.
        if (!CommonUtil.isEmpty(id)) {
            map.put(id, auditNode);
        }
        return this;
    }

    public AuditNode getByID(String id) {
        return map.containsKey(id) ? map.get(id) : null;
    }
}
