/*
 * Base for audit reports about user actions on cloud files. The constructor stamps an operation ID
 * and a time and builds the user, version and volume nodes. A subclass's startAction then fills
 * items, locations, policies and identities through addPolicy, getPolicy, addIdentity and the
 * location helpers, and endAction marks the items with the outcome. toString serializes everything
 * through appendToString, which subclasses extend. The helpers share the node lists as state, and
 * addIdentity and addPolicy check getByID before adding, so repeated calls update an existing
 * entry.
 */
package com.vallavio.audit;

import android.content.Context;
import android.os.Build;

import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class UserAction {
    protected AuditNode mUser;
    protected AuditNode mVersion;
    protected AuditNodeList mVolumes;
    protected AuditNode mAction;
    protected AuditNodeList mIdentities;

    protected AuditNodeList mItems;
    protected AuditNodeList mLocations;
    protected AuditNodeList mPolicies;
    /**
     * Same value as the OperationID written into the Action node.
     */
    public String id;
    /**
     * Written to the report as DateTime.
     */
    protected String mDate;
    public String date;
    protected String mPolicyType;
    Context mContext;
    LocalStorage mLocalStorage;

    public UserAction(Context context) {
        mContext = context;
        mLocalStorage = LocalStorage.getInstance();
        mAction = new AuditNode("Action");
        id = CommonUtil.generateGUID();
        mAction.put("OperationID", id);
        // One Date feeds both formats so the two strings agree. The first format ends in a literal
        // Z, and the second is compact with milliseconds.
        Date date = new Date();
        mDate = CommonUtil.getDate(date, "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
        this.date = CommonUtil.getDate(date, "yyyyMMddHHmmss.SSS");

        mIdentities = new AuditNodeList("Identities");
        buildUserNode();
        buildVersionNode();
        buildVolumesArrayNode();
        mItems = new AuditNodeList("Items");
        mLocations = new AuditNodeList("Locations");
        mPolicies = new AuditNodeList("Policies");
    }

    /**
     *User object building.
     */
    protected void buildUserNode() {
        mUser = new AuditNode("User");
        mUser.put("Account", mLocalStorage.getDeviceId());
        mUser.put("app-version", CommonUtil.getPackageCode(mContext));
        mUser.put("os-version", "Android " + Build.VERSION.SDK_INT);
        mUser.put("platform", CommonUtil.getDeviceName());
        mUser.put("validation_server", "0");
    }

    protected void buildVersionNode() {
        mVersion = new AuditNode("Version");
        mVersion.put("Major", "2");
        mVersion.put("Minor", "0");
    }

    protected void buildVolumesArrayNode() {
        mVolumes = new AuditNodeList("Volumes");
        AuditNode volumeNode = new AuditNode();
        volumeNode.put("Type", "/DropBox/");
        volumeNode.put("VolumeID", "1");
        volumeNode.put("SymbolicLink", "");
        mVolumes.put(volumeNode);
    }

    /**
     *
     * @return Create and fill audit report from gathered data.
     */
    @Override
    public String toString() {
        // The output is the JSON text of whatever appendToString managed to add, so an exception
        // there yields a partial object rather than a failure.
        JSONObject parent = new JSONObject();
        appendToString(parent);
        return parent.toString();
    }

    /**
     * Populates target JSONObject with report data.
     * @param parent - object to populate.
     */
    public void appendToString(JSONObject parent) {
        // Sections are added in a fixed order. The first exception stops the remaining ones and is
        // only logged. PolicyType appears only when it is non-empty.
        try {
            mAction.addNodeToRoot(parent);
            parent.put("DateTime", mDate);
            mIdentities.addNodeToRoot(parent);
            mItems.addNodeToRoot(parent);
            mLocations.addNodeToRoot(parent);
            mPolicies.addNodeToRoot(parent);
            mUser.addNodeToRoot(parent);
            mVersion.addNodeToRoot(parent);
            mVolumes.addNodeToRoot(parent);
            if (!CommonUtil.isEmpty(mPolicyType)) {
                parent.put("PolicyType", mPolicyType);
            }
        } catch (Exception e) {
            L.e("UserAction", e);
        }
    }

    public abstract void startAction(CloudFile file, FolderPolicy policy, Identity identity, String comment);

    /**
     * Adds identity to {@link #mIdentities}.
     * @param identity - identity to add.
     * @return Converted {@link Identity} into {@link AuditNode}.
     */
    protected AuditNode addIdentity(Identity identity) {
        // The lookup comes first, so an identity is listed once; an existing node is reused and
        // can still receive the organization fields below.
        AuditNode node = mIdentities.getByID(identity.getIdentityId());
        if (node == null) {
            node = new AuditNode(null, "IdentityID");
            node.put("IdentityID", identity.getIdentityId());
            node.put("FriendlyName", identity.getFriendlyName());
            mIdentities.put(node);
        }
        // With an organization ID known to the identity service, the organization's name, ID and
        // active recovery key are copied onto this node.
        if (!CommonUtil.isEmpty(identity.getOrganizationIdentityId())) {
            IdentityService identitySerice = IdentityService.from(mContext);
            Identity orgId = identitySerice.getIdentityByID(identity.getOrganizationIdentityId());
            if (orgId != null) {
                node.put("OrginizationFriendlyName", orgId.getFriendlyName());
                node.put("OrganizationIdentityID", orgId.getIdentityId());
                node.put("OrginizationRecoveryKeyID", orgId.getActiveRecoveryKeyId());

                // The organization is also listed as its own identity, but only once.
                if (mIdentities.getByID(orgId.getIdentityId()) == null) {
                    AuditNode orgNode = new AuditNode(null, "IdentityID");
                    orgNode.put("IdentityID", orgId.getIdentityId());
                    orgNode.put("FriendlyName", orgId.getFriendlyName());
                    mIdentities.put(orgNode);
                }
            }
        }
        return node;
    }

    /**
     * Unlike addPolicy, a public policy is still recorded with its fields here, and any non-null
     * policy gets a fresh GUID.
     */
    protected AuditNode createPolicy(FolderPolicy policy, String identityId) {
        AuditNode node = new AuditNode(null, "PolicyID");
        String id = policy == null ? "{00000000-0000-0000-0000-000000000000}" : CommonUtil.generateGUID();
        node.put("PolicyID", id);
        node.put("OperatorIdentityID", identityId);
        if (policy != null) {
            node.put("FolderID", policy.folderID);
            node.put("OwnerID", policy.ownerID);
            node.put("RecoveryKeyID", policy.recoveryKeyID);
            node.put("TargetKeyID", policy.targetID);

            Identity identity = policy.identity;
            if (identity != null) {
                addIdentity(policy.identity);
                node.put("OwnerIdentityID", identity.getIdentityId());
            }

            // The Keys value is built the same way as in addPolicy when no comment is given.
            StringBuilder sb = new StringBuilder();
            if (!CommonUtil.isEmpty(policy.recoveryKeyID)) {
                sb.append(policy.recoveryKeyID);
            }
            if (policy.identity != null && policy.identity.getActiveRecoveryKeyId() != null &&
                    sb.lastIndexOf(policy.identity.getActiveRecoveryKeyId()) == -1) {
                sb.append(policy.identity.getActiveRecoveryKeyId());
            }
            node.put("Keys", sb.toString());
        } else {
            // With no policy, only the operator's identity is recorded, and only if the identity
            // service knows it.
            IdentityService identitySerice = IdentityService.from(NccApplication.getAppContext());
            Identity orgId = identitySerice.getIdentityByID(identityId);
            if (orgId != null) {
                addIdentity(orgId);
            }
        }

        return node;
    }

    /**
     * createPolicy runs first, so identities are added even when an equal policy already exists
     * and the new node is then dropped.
     */
    protected AuditNode getPolicy(FolderPolicy policy, String identityId) {
        AuditNode newNode = createPolicy(policy, identityId);
        AuditNode node = null;
        for (int i = 0; i < mPolicies.length(); i++) {
            try {
                // A read error on one entry is logged and the scan moves on.
                if (policyEquals(newNode, (AuditNode) mPolicies.get(i))) {
                    node = (AuditNode)mPolicies.get(i);
                    break;
                }
            } catch (JSONException e) {
                L.e("UserAction", e);
            }
        }
        if (node == null) {
            node = newNode;
            mPolicies.put(node);
        }
        return node;
    }

    protected boolean policyEquals(AuditNode node, AuditNode node1) {
        // PolicyID is left out, so nodes with different GUIDs still match. optString gives an
        // empty string for a missing key, so a key absent from both nodes counts as equal.
        String[] equalProperties = {"FolderID", "Keys", "OperatorIdentityID", "OwnerID", "OwnerIdentityID",
                "RecoveryKeyID", "TargetKeyID"};
        for (String key : equalProperties) {
            String val = node.optString(key);
            String val1 = node1.optString(key);
            if (!val.equals(val1)) {
                return false;
            }
        }
        return true;
    }

    protected void addPolicy(FolderPolicy policy, String id, String comment, String identityId) {
        // An existing node with this ID is updated in place, and its fields are overwritten.
        AuditNode node = mPolicies.getByID(id);
        if (node == null) {
            node = new AuditNode(null, "PolicyID");
            node.put("PolicyID", id);
            mPolicies.put(node);
        }
        node.put("OperatorIdentityID", identityId);
        // A public policy is treated like a missing one, so only the operator is recorded.
        if (policy != null && !policy.isPublicPolicy()) {
            node.put("FolderID", policy.folderID);
            node.put("OwnerID", policy.ownerID);
            node.put("RecoveryKeyID", policy.recoveryKeyID);
            node.put("TargetKeyID", policy.targetID);

            Identity identity = policy.identity;
            if (identity != null) {
                addIdentity(policy.identity);
                node.put("OwnerIdentityID", identity.getIdentityId());
            }
            // Without a comment the Keys come from the policy; with one, they come from the
            // recovery keys in the comment XML.
            if (comment == null) {
                StringBuilder sb = new StringBuilder();
                if (!CommonUtil.isEmpty(policy.recoveryKeyID)) {
                    sb.append(policy.recoveryKeyID);
                }
                // Example: recoveryKeyID "{A}" with active key "{B}" gives "{A}{B}"; if the active
                // key is "{A}", the result stays "{A}".
                if (policy.identity != null && policy.identity.getActiveRecoveryKeyId() != null &&
                        sb.lastIndexOf(policy.identity.getActiveRecoveryKeyId()) == -1) {
                    sb.append(policy.identity.getActiveRecoveryKeyId());
                }
                node.put("Keys", sb.toString());
            } else {
                node.put("Keys", getRecoveryKeysFromComment(comment));
            }

        } else {
            IdentityService identitySerice = IdentityService.from(NccApplication.getAppContext());
            Identity orgId = identitySerice.getIdentityByID(identityId);
            if (orgId != null) {
                addIdentity(orgId);
            }
        }
    }

    /**
     * Extract recovery's keys
     *
     * @param data - zipcipher XML comment.
     * @return Concatenated recovery key IDs, empty if none can be read.
     */
    protected String getRecoveryKeysFromComment(String data) {
        // Null or empty input returns an empty string without parsing.
        if (CommonUtil.isEmpty(data)) {
            return "";
        }
        StringBuilder keysList = new StringBuilder();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The comment comes from a shared file, so DTDs and entity expansion are refused
        try {
            // If the parser rejects this feature, parsing still goes ahead after the error is
            // logged.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            L.e("UserAction", e);
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e("UserAction", e);
            // Every failure path returns the still-empty builder, so callers get an empty string
            // rather than an exception.
            return keysList.toString();
        }

        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(data));
        Document doc;
        try {
            doc = db.parse(is);
        } catch (Exception e){
            L.e("UserAction", e);
            return keysList.toString();
        }

        XPath xPath = XPathFactory.newInstance().newXPath();

        XPathExpression expr;
        NodeList nodeList = null;
        try {
            // Only rk elements under zipcipher, rc and r, starting from the document root, are
            // read.
            expr = xPath.compile("/zipcipher/rc/r/rk");
            nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            L.e("UserAction", e);
            return keysList.toString();
        }
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String rk = node.getTextContent();
            // Example: rk texts "{X}", "abc" and "{Y}" yield "{X}{Y}". Empty entries and entries
            // without braces are skipped, and keys are joined with no separator.
            if (!CommonUtil.isEmpty(rk) && rk.startsWith("{") && rk.endsWith("}")) {
                keysList.append(rk);
            }
        }

        return keysList.toString();
    }

    /**
     * Returns the first location with exactly this path. When none matches, it creates one with a
     * fresh ID on volume 1 and adds it. Unlike createNewLocation, it sets no PolicyID.
     */
    protected AuditNode findLocationByPath(String path) {
        AuditNode node = null;
        for (int i = 0; i < mLocations.length(); i++) {
            try {
                AuditNode location = (AuditNode) mLocations.get(i);
                if (location.optString("Path").equals(path)) {
                    node = location;
                    break;
                }
            } catch (Exception e) {
                L.e("UserAction", e);
            }
        }
        if (node == null) {
            node = new AuditNode(null, "LocationID");
            node.put("LocationID", CommonUtil.generateGUID());
            node.put("Path", path);
            node.put("VolumeID", "1");
            mLocations.put(node);
        }
        return node;
    }

    /**
     * Builds a new location on every call with no duplicate check, and the caller has to put it
     * into mLocations.
     */
    public AuditNode createNewLocation(String path, String policy) {
        AuditNode node = new AuditNode(null, "LocationID");
        node.put("LocationID", CommonUtil.generateGUID());
        node.put("Path", path);
        node.put("PolicyID", policy);
        node.put("VolumeID", "1");
        return node;
    }

    /**
     * Marks every item with a boolean outcome. An item that fails to read is skipped after its
     * stack trace is printed.
     */
    public void endAction(boolean succeeded) {
        for (int i = 0; i < mItems.length(); i++) {
            try {
                AuditNode item = (AuditNode) mItems.get(i);
                item.put("OperationSucceeded", succeeded);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
