/*
 * Holds one folder's encryption policy (key identifiers, owner, identity, recovery keys and a
 * sensitivity level) and converts it between three forms. toXml writes folder configuration XML,
 * and fromXML reads it back through fromDocument. buildComment writes a zipcipher comment, and
 * fromComment, getTargetKeyID and ownerIdentityIdFromComment read it. Parcelable support carries
 * the fields between Android components. New policies come from the create overloads, which take
 * keys and identities from NccClientAndroid and IdentityService. The comment readers share the
 * static helpers getNodesByPath, findNode and getTextByPath.
 */
package com.vallavio.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.IdentityService;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FolderPolicy implements Parcelable {

	/**
	 * Read from foldermasterkeyid in the folder XML, and from the fmk child of the target entry in
	 * a comment. A non-empty value is what makeSharedSecurely requires, and what makes
	 * buildComment write fmk and fe.
	 */
	public String fmk;
	public String folderEntropy;
	/**
	 * When fmk and folderEntropy are both set, buildComment writes this as the v2:rk value of the
	 * target recovery entry. makeSharedSecurely copies it into targetID.
	 */
	public String folderKey;
	public String folderID;
	/**
	 * toXml writes only a value starting with "{" into targetkeyid. Anything else, including the
	 * empty string that create sets, is written as empty text.
	 */
	public String targetID;
	/**
	 * isPublicPolicy is true when this is null or empty. fromComment chooses it among the
	 * comment's recovery entries with discoverRecoveryKeyOrder.
	 */
	public String recoveryKeyID;
	public String ownerID;
	public Identity identity;
	/**
	 * Only fromDocument sets this. toXml does not read it, and whenever it writes membership the
	 * value is open.
	 */
	public Properties.SharedAccess sharedAccess;
	/**
	 * Zero means no sensitivity tag. toXml writes tags for any non-zero value, buildComment only
	 * for values above zero.
	 */
	public int sensivity;

	public String organizationFriendlyName;

	/**
	 * Returns null for empty input, for a parser that cannot be built, or for XML that fails to
	 * parse; the last two cases are logged. Otherwise the result is non-null, because fromDocument
	 * always builds a policy.
	 */
	public static FolderPolicy fromXML(String xml) {
		FolderPolicy folderPolicy = null;
		if (!CommonUtil.isEmpty(xml)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				L.e("FolderPolicy", e);
				return folderPolicy;
			}

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			Document document = null;
			try {
				document = db.parse(is);
			} catch (Exception e) {
				L.e("FolderPolicy", e);
				return folderPolicy;
			}

			folderPolicy = fromDocument(document);
		}
		return folderPolicy;
	}

	/**
	 * Looks up each field by element name through CommonUtil.getTextFromNode, so an element can
	 * sit anywhere in the document. It reads the element names that toXml writes.
	 */
	public static FolderPolicy fromDocument(Document document) {
		FolderPolicy folderPolicy = new FolderPolicy();
		folderPolicy.folderID = CommonUtil.getTextFromNode(document, "folderid");
		folderPolicy.targetID = CommonUtil.getTextFromNode(document, "targetkeyid");
		folderPolicy.recoveryKeyID = CommonUtil.getTextFromNode(document, "recoverykeyid");
		folderPolicy.ownerID = CommonUtil.getTextFromNode(document, "ownerid");

		folderPolicy.fmk = CommonUtil.getTextFromNode(document, "foldermasterkeyid");
		folderPolicy.folderEntropy = CommonUtil.getTextFromNode(document, "folderentropy");
		folderPolicy.folderKey = CommonUtil.getTextFromNode(document, "folderkeyid");

		// Open is the default. Only membership text exactly equal to "closed" switches to CLOSE,
		// so any other value or an absent element leaves OPEN.
		folderPolicy.sharedAccess = Properties.SharedAccess.OPEN;

		if (CommonUtil.getTextFromNode(document, "membership") != null) {
			if (CommonUtil.getTextFromNode(document, "membership").equals("closed")) {
				folderPolicy.sharedAccess = Properties.SharedAccess.CLOSE;
			} else {
				folderPolicy.sharedAccess = Properties.SharedAccess.OPEN;
			}
		}


		// Only the first identity element is used, and only its direct children are read. An empty
		// identity element, which addIdentitytoXML writes when identity is null, still produces a
		// non-null empty Identity here.
		NodeList identitytag = document.getElementsByTagName("identity");
		if (identitytag.getLength() > 0) {

			Identity identity = new Identity();
			NodeList identityNode = identitytag.item(0).getChildNodes();
			for (int i = 0; i < identityNode.getLength(); i++) {
				Node node = identityNode.item(i);

				// Names match case-insensitively, and the organization name goes on the policy
				// rather than on the Identity. Empty friendly names are skipped, but recoverykeyid
				// and id are passed on even when their text is empty.
				if ("organization-friendly-name".equalsIgnoreCase(node.getNodeName()) && !CommonUtil.isEmpty(node.getTextContent())) {
					folderPolicy.organizationFriendlyName = node.getTextContent();
				}

				if ("friendly-name".equalsIgnoreCase(node.getNodeName()) && !CommonUtil.isEmpty(node.getTextContent())) {
					identity.setFriendlyName(node.getTextContent());
				}
				if ("recoverykeyid".equalsIgnoreCase(node.getNodeName())) {
					identity.readRecoveryKeys(node.getTextContent());
				}
				if ("id".equalsIgnoreCase(node.getNodeName())) {
					identity.setIdentityId(node.getTextContent());
				}
			}
			folderPolicy.identity = identity;
		}
		folderPolicy.sensivity = parseSensivity(document);

		return folderPolicy;
	}

	/**
	 * Parses comment itself and walks each r entry under /zipcipher/rc. Each entry with an rb
	 * child is appended to the caller's recoveryKeys list as an NccKey. Returns null for empty or
	 * unparseable input, an empty string when no rb-less entry exists, and otherwise the key text
	 * of the last rb-less entry, since each one overwrites the previous.
	 */
	public static String getTargetKeyID(String comment, List<NccKey> recoveryKeys) {

		if(CommonUtil.isEmpty(comment)) {
			return null;
		}
		String targetKeyID = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			L.e("FolderPolicy", e);
			return null;
		}

		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(comment));
		Document document = null;
		try {
			document = db.parse(is);
		} catch (Exception e) {
			L.e("FolderPolicy", e);
			return null;
		}

		NodeList rkNodeList = getNodesByPath(document, "/zipcipher/rc/r");
		// Reset from null to empty, so a well-formed comment without a target entry returns ""
		// rather than null.
		targetKeyID="";
		for (int i = 0; i < rkNodeList.getLength(); i++) {
			NodeList rkElementNodes = rkNodeList.item(i).getChildNodes();

			Node rkRB = findNode(rkElementNodes, "rb");
			// entries without a recovery blob carry the target key, the others are recovery keys
			if(rkRB == null) {
				targetKeyID = getRKNodeValue(document, rkElementNodes);
			} else {
				Node rkRkNode = findNode(rkElementNodes, "rk");
				NccKey rkKey = new NccKey();
				// Backup entries are looked up with the plain rk name, which matches the rk
				// element buildComment writes for them whatever the version.
				rkKey.ID = rkRkNode == null ? "" : rkRkNode.getTextContent();
				NodeList rkNodes = rkRB.getChildNodes();
				// If rb has several CDATA children, the last one wins. Other children, such as
				// whitespace text from indentation, are ignored.
				for (int j = 0; j < rkNodes.getLength(); j++) {
					if(rkNodes.item(j).getNodeType() == Node.CDATA_SECTION_NODE) {
						rkKey.value = rkNodes.item(j).getTextContent();
					}
				}
				recoveryKeys.add(rkKey);
			}
		}
		return targetKeyID;
	}

	/**
	 * Picks the element name from the root ver attribute: "2" means v2:rk, and any other value or
	 * a missing attribute means rk. The parsers in this file use the factory default, which is not
	 * namespace-aware, so findNode matches the prefixed name literally. Returns an empty string
	 * when the element is missing.
	 */
	private static  String getRKNodeValue(Document document, NodeList rkElementNodes) {
		String rkNodeValue = null;
		String ver = document.getDocumentElement().getAttribute("ver");
		String rkNodeName;
		if("2".equals(ver)) {
			rkNodeName = "v2:rk";
		} else {
			rkNodeName = "rk";
		}

		Node rkRkNode = findNode(rkElementNodes, rkNodeName);
		rkNodeValue = rkRkNode == null ? "" : rkRkNode.getTextContent();
		return rkNodeValue;
	}

	/**
	 * Builds a policy from a zipcipher comment, returning null only for empty or unparseable
	 * input. The comment is parsed here and parsed again inside getTargetKeyID, which also
	 * collects the backup recovery keys into recoveryKeysAll. Fields absent from the comment stay
	 * null or zero, and sharedAccess is never set.
	 */
	public static FolderPolicy fromComment(String comment, Context ctx) {

		if (CommonUtil.isEmpty(comment)) {
			return null;
		}

		FolderPolicy folderPolicy = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			L.e("FolderPolicy", e);
			return null;
		}

		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(comment));
		Document document;
		try {
			document = db.parse(is);
		} catch (Exception e) {
			L.e("FolderPolicy", e);
			return null;
		}

		folderPolicy = new FolderPolicy();

		String idenRecoveryKeyID = null;
		List<NccKey> recoveryKeysAll = new ArrayList<NccKey>(3);

		folderPolicy.targetID = getTargetKeyID(comment, recoveryKeysAll);
		NodeList rkNodeList = getNodesByPath(document, "/zipcipher/rc/r");
		// The rb-less target entry supplies folderKey, fmk and folderEntropy. With several such
		// entries the last one wins, and a missing fmk or fe child gives an empty string.
		for (int i = 0; i < rkNodeList.getLength(); i++) {
			NodeList rkElementNodes = rkNodeList.item(i).getChildNodes();

			Node rkRB = findNode(rkElementNodes, "rb");
			if(rkRB == null) {
				folderPolicy.folderKey = getRKNodeValue(document, rkElementNodes);
				Node rkFmkIDNode = findNode(rkElementNodes, "fmk");
				folderPolicy.fmk = rkFmkIDNode == null ? "" : rkFmkIDNode.getTextContent();

				Node rkFolderEntropyNode = findNode(rkElementNodes, "fe");
				folderPolicy.folderEntropy = rkFolderEntropyNode == null ? "" : rkFolderEntropyNode.getTextContent();
			}
		}

		// With one backup key, that key serves as both the policy recovery key and the identity
		// recovery key; with none, both stay null. With two or more, only the first two count, and
		// discoverRecoveryKeyOrder decides which goes to the policy while the identity gets the
		// other. Example: keys A then B, where A belongs to a known company identity, gives order
		// 1, so recoveryKeyID is A and the identity gets B. Order 0 falls back to the same split.
		if(recoveryKeysAll.size() == 1){
			folderPolicy.recoveryKeyID = recoveryKeysAll.get(0).ID;
			idenRecoveryKeyID = recoveryKeysAll.get(0).ID;

		}else if(recoveryKeysAll.size() > 1){
			switch (discoverRecoveryKeyOrder(recoveryKeysAll, ctx)){
				case 1:
					folderPolicy.recoveryKeyID = recoveryKeysAll.get(0).ID;
					idenRecoveryKeyID = recoveryKeysAll.get(1).ID;
					break;
				case 2:
					folderPolicy.recoveryKeyID = recoveryKeysAll.get(1).ID;
					idenRecoveryKeyID = recoveryKeysAll.get(0).ID;
					break;
				default:
					folderPolicy.recoveryKeyID = recoveryKeysAll.get(0).ID;
					idenRecoveryKeyID = recoveryKeysAll.get(1).ID;
					break;
			}
		}

		NodeList owner_idList = getNodesByPath(document, "/zipcipher/ar/o/id");
		if(owner_idList.getLength() > 0){
			folderPolicy.ownerID = owner_idList.item(0).getTextContent();
		}

		// Only the first int under the tag path is used. A value that does not parse is swallowed,
		// and sensivity stays 0.
		NodeList intList = getNodesByPath(document, "/zipcipher/tags/t/v/int");
		if(intList.getLength() > 0){
			String sensitivity = intList.item(0).getTextContent();
			try {
				folderPolicy.sensivity = Integer.parseInt(sensitivity); //use only first record
			} catch (Exception ex) {
			}
		}

		// The owner block is preferred, and the author block under ar/a is read only when ar/o has
		// no iid. Either way, organizationFriendlyName comes from the same block's ofn and may be
		// null.
		String idenID = getTextByPath(document, "/zipcipher/ar/o/iid");
		if (idenID != null) {
			Identity identity = new Identity();
			identity.setIdentityId(idenID);
			identity.setFriendlyName(getTextByPath(document, "/zipcipher/ar/o/fn"));
			identity.readRecoveryKeys(idenRecoveryKeyID);
			folderPolicy.identity = identity;
			folderPolicy.organizationFriendlyName = getTextByPath(document, "/zipcipher/ar/o/ofn");
		} else {
			idenID = getTextByPath(document, "/zipcipher/ar/a/iid");
			if (idenID != null) {
				Identity identity = new Identity();
				identity.setIdentityId(idenID);
				identity.setFriendlyName(getTextByPath(document, "/zipcipher/ar/a/ifn"));
				identity.readRecoveryKeys(idenRecoveryKeyID);
				folderPolicy.identity = identity;
				folderPolicy.organizationFriendlyName = getTextByPath(document, "/zipcipher/ar/a/ofn");
			}
		}

		return folderPolicy;
	}

	/**
	 * Returns 1 when the first key is taken as the company key and 2 when the second is. It judges
	 * from whichever identity IdentityService finds, checking the first key before the second.
	 * Example: a first key mapping to a personal identity gives 2, an unknown first key with a
	 * second key mapping to a personal identity gives 1, and neither found gives 0. The list must
	 * hold at least two entries.
	 */
	private static int discoverRecoveryKeyOrder(List<NccKey> recoveryKeysAll, Context ctx){
		IdentityService identityService = IdentityService.from(ctx);
		String recoveryKeyID1 = recoveryKeysAll.get(0).ID;
		String recoveryKeyID2 = recoveryKeysAll.get(1).ID;

		Identity identity1 = identityService.getIdentityByRecoveryKey(recoveryKeyID1);
		Identity identity2 = identityService.getIdentityByRecoveryKey(recoveryKeyID2);

		// neither recovery key belongs to a known identity
		if(identity1 == null && identity2 == null){
			return 0;
		}

		if(identity1 != null) {
			return identity1.isCompany() ? 1 : 2;
		}else{
			return !identity2.isCompany() ? 1 : 2;
		}
	}

	/**
	 * Returns only the owner identity id at /zipcipher/ar/o/iid, without the author fallback that
	 * fromComment uses. Returns null when the comment cannot be parsed or has no owner block.
	 */
	public static String ownerIdentityIdFromComment(String comment) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			L.e("FolderPolicy", e);
			return null;
		}

		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(comment));
		Document document;
		try {
			document = db.parse(is);
		} catch (Exception e) {
			L.e("FolderPolicy", e);
			return null;
		}

		return getTextByPath(document, "/zipcipher/ar/o/iid");
	}

	/**
	 * Gives the first match's text content, or null when the path matches nothing.
	 */
	private static String getTextByPath(Document document, String path) {
		NodeList nodeList = getNodesByPath(document, path);
		return nodeList.getLength() > 0 ? nodeList.item(0).getTextContent() : null;
	}

	/**
	 * Searches only the given list, not deeper descendants, and compares node names exactly and
	 * case-sensitively. Returns the first match or null.
	 */
	public static Node findNode(NodeList nodeList, String name) {
		Node result = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (name.equals(node.getNodeName())) {
				result = node;
				break;
			}
		}
		return result;
	}

	/**
	 * Compiles the path afresh on each call. On an XPath error it logs and returns null instead of
	 * a list.
	 */
	public static NodeList getNodesByPath(Document document, String path) {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		NodeList rkNodeList = null;
		try {
			XPathExpression xPathExpression = xpath.compile(path);
			rkNodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			L.e("FolderPolicy", e);
		}
		return rkNodeList;
	}

	/**
	 * Takes the first int element anywhere in the document, whatever its parent. Returns 0 when
	 * there is none, when its text is empty, or when it does not parse as an integer.
	 */
	private static int parseSensivity(Document document) {
		int result = 0;

		NodeList sensetivityElements = document.getElementsByTagName("int");

		if(sensetivityElements.getLength() > 0) {
			Node sensetivityElement = sensetivityElements.item(0);

			String targetKeyId = sensetivityElement.getTextContent();


			if(targetKeyId != null && targetKeyId.length() > 0) {
				try {
					result = Integer.valueOf(targetKeyId);
				} catch (NumberFormatException e) {
					L.e("FolderPolicy", e);
				}
			}
		}

		return result;
	}

	/**
	 * Turns an FMK-based policy into a shared one: the folder key becomes the target key and a
	 * fresh GUID replaces folderID. A policy without fmk is rejected with IllegalStateException,
	 * and its fields stay unchanged.
	 */
	public void makeSharedSecurely() {
		if (TextUtils.isEmpty(fmk)) {
			throw new IllegalStateException("Legacy policies should be replaced with FMK ready privacy policy");
		} else {
			targetID = folderKey;
			folderID = CommonUtil.generateGUID();
		}
	}

	/**
	 * Writes the policy as a version 2 zipcipher comment, with children in this order: header
	 * CDATA, the rc recovery collection, optional tags, then the ar audit record. fromComment and
	 * getTargetKeyID read this output back. ctx serves the identity lookups.
	 */
	public String buildComment(Context ctx, NccKey identityRecoveryKey, List<NccKey> backupRecoveryKeys, String folderEntropy, String recoveryCollectionKeyId) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);
		DocumentBuilder parser = dbFactory.newDocumentBuilder();
		Document document = parser.newDocument();

		Element zipcipherNode, nodeRecoveryCollection;
		zipcipherNode = document.createElement("zipcipher");
		zipcipherNode.setAttribute("ver", String.valueOf(2));
		document.appendChild(zipcipherNode);
		zipcipherNode.appendChild(getHead(document));

		nodeRecoveryCollection = document.createElement("rc");
		// The folderEntropy parameter, not the field, becomes the rcid attribute, and only when
		// identityRecoveryKey is non-null; otherwise rcid is empty.
		nodeRecoveryCollection.setAttribute("rcid", identityRecoveryKey == null ? "" : folderEntropy);

		zipcipherNode.appendChild(nodeRecoveryCollection);
		// The field is reached with this. because the parameter of the same name shadows it. With
		// fmk and that field both set, the target entry carries folderKey plus fmk and fe.
		// Otherwise a bare entry holding targetID is written only when folderID and targetID are
		// both non-empty; with neither, rc has no target entry and a reader gets an empty
		// targetID.
		if (!TextUtils.isEmpty(fmk) && !TextUtils.isEmpty(this.folderEntropy)) {
			buildFolderMasterKeyRecoveryNode(document, nodeRecoveryCollection);
		} else {
			if (!TextUtils.isEmpty(folderID) && !TextUtils.isEmpty(targetID)) {
				buildRKNode(document, nodeRecoveryCollection, targetID);
			}
		}

        L.d( "FolderPolicy", "backupKeys: " + backupRecoveryKeys);
		if (backupRecoveryKeys != null) {
			// Each non-null backup key becomes an r entry. Its rk holds the key ID, and its rb
			// holds, as CDATA, the NccClientAndroid.encryptRSA result for the key value and
			// recoveryCollectionKeyId. Null entries are skipped.
			for (NccKey backupRecoveryKey : backupRecoveryKeys) {
				if (backupRecoveryKey != null) {
					String encryptedKey = NccClientAndroid.encryptRSA(backupRecoveryKey.value, recoveryCollectionKeyId);

					Element rNode = document.createElement("r");
					Element recoveryKeyNode = document.createElement("rk");
					recoveryKeyNode.setTextContent(backupRecoveryKey.ID);
					Element recoveryKeyBlobNode = document.createElement("rb");
					CDATASection recoveryKeyValue = document.createCDATASection(encryptedKey);
					recoveryKeyBlobNode.appendChild(recoveryKeyValue);
					rNode.appendChild(recoveryKeyNode);
					rNode.appendChild(recoveryKeyBlobNode);
					nodeRecoveryCollection.appendChild(rNode);
				}
			}
		}

		// Only positive sensitivities are written here, whereas addSensitivityToXML writes any
		// non-zero one.
		if (sensivity > 0) {
			Element senNode = getSensivityNode(document);
			zipcipherNode.appendChild(senNode);
		}
		Identity currentIdentity;
		// The author is the stored identity matching this policy's identity id. The personal
		// identity is used instead when the policy has no identity or the lookup finds nothing.
		if (identity == null) {
			currentIdentity = IdentityService.from(ctx).getPersonalIdentity();
		} else {
			currentIdentity = getIdentityByID(ctx, identity.getIdentityId());
			if (currentIdentity == null) {
				currentIdentity = IdentityService.from(ctx).getPersonalIdentity();
			}
		}
		addNodeAR(ctx, document, zipcipherNode, currentIdentity);
		String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		String tmpComment = prettyPrint(document);
		// Only this exact declaration string is removed, and only when it starts the output.
		if(tmpComment.startsWith(xmlv)) {
			tmpComment = tmpComment.substring(xmlv.length());
		}
		return tmpComment;
	}

	/**
	 * Adds fmk and fe after the v2:rk child, so fromComment finds all three in one rb-less entry.
	 * Here folderEntropy is the field.
	 */
	private void buildFolderMasterKeyRecoveryNode(Document document, Element nodeRecoveryCollection) {
		Element nodeRecovery = buildRKNode(document, nodeRecoveryCollection, folderKey);

		Element fmkNode = document.createElement("fmk");
		fmkNode.setTextContent(fmk);
		nodeRecovery.appendChild(fmkNode);

		Element feNode = document.createElement("fe");
		feNode.setTextContent(folderEntropy);
		nodeRecovery.appendChild(feNode);
	}

	/**
	 * Appends the new r to the collection before returning it, so callers can keep adding children
	 * to it. The key element always uses the v2:rk name, which matches the ver attribute of 2.
	 */
	private Element buildRKNode(Document document, Element nodeRecoveryCollection, String value) {
		Element nodeRecovery = document.createElement("r");
		nodeRecoveryCollection.appendChild(nodeRecovery);

		Element nodeRecoveryKey = document.createElement("v2:rk");
		nodeRecoveryKey.setTextContent(value);
		nodeRecovery.appendChild(nodeRecoveryKey);

		return nodeRecovery;
	}

	/**
	 * Builds the ar audit record: a fresh GUID in fid (not folderID), a timestamp in fv, an o
	 * owner block only when the policy has an identity, and an a author block for currentIdentity
	 * when it is non-null.
	 */
	private void addNodeAR(Context ctx, Document document, Element zipcipherNode, Identity currentIdentity) {
		// Changes the process-wide default time zone to UTC. DateFormat.format below formats in
		// the default zone, so this line is what makes the timestamp UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long nowLong = cal.getTimeInMillis();

		String nowString = DateFormat.format("yyyyMMddHHmmss.", nowLong).toString();
		// Milliseconds are appended without padding. For 14:03:07, 5 ms gives a string ending
		// "140307.5", and 250 ms gives one ending "140307.250".
		long ms = (nowLong % 1000);
		nowString += ms;

		Element auditRecordNode, auditRecordNodeFolderID, auditRecordNodeFileTime, auditRecordNodeOwner;
		auditRecordNode = document.createElement("ar");
		zipcipherNode.appendChild(auditRecordNode);

		auditRecordNodeFolderID = document.createElement("fid");
		auditRecordNodeFolderID.setTextContent(CommonUtil.generateGUID());
		auditRecordNode.appendChild(auditRecordNodeFolderID);

		auditRecordNodeFileTime = document.createElement("fv");
		auditRecordNodeFileTime.setTextContent(nowString);
		auditRecordNode.appendChild(auditRecordNodeFileTime);

		Element auditRecordNodeOwnerIdentity, auditRecordOwnerIdentityFriendlyName;
		// The owner block writes ownerID as id. fromComment reads its iid back as the identity and
		// its ofn as the organization name; ofn is written only when organizationFriendlyName is
		// non-null.
		if (identity != null) {
			auditRecordNodeOwner = document.createElement("o");
			Element auditRecordNodeOwnerID = document.createElement("id");
			auditRecordNodeOwnerID.setTextContent(this.ownerID);
			auditRecordNodeOwner.appendChild(auditRecordNodeOwnerID);

			auditRecordNodeOwnerIdentity = document.createElement("iid");
			auditRecordNodeOwnerIdentity.setTextContent(identity.getIdentityId());

			auditRecordOwnerIdentityFriendlyName = document.createElement("fn");
			auditRecordOwnerIdentityFriendlyName.setTextContent(identity.getFriendlyName());

			auditRecordNodeOwner.appendChild(auditRecordNodeOwnerIdentity);
			auditRecordNodeOwner.appendChild(auditRecordOwnerIdentityFriendlyName);

			if (this.organizationFriendlyName != null) {
				Element auditRecordAuthorOrganization = document.createElement("ofn");
				auditRecordAuthorOrganization.setTextContent(this.organizationFriendlyName);
				auditRecordNodeOwner.appendChild(auditRecordAuthorOrganization);
			}

			auditRecordNode.appendChild(auditRecordNodeOwner);
		}

		// The author id is the account name. ofn is written only when the author has an
		// organization identity id and IdentityService can resolve it.
		if (currentIdentity != null) {
			Element auditRecordNodeAuthor = document.createElement("a");

			Element auditRecordNodeAuthorID = document.createElement("id");
			auditRecordNodeAuthorID.setTextContent(currentIdentity.getAccountName());

			Element auditRecordNodeAuthorIdentity = document.createElement("iid");
			auditRecordNodeAuthorIdentity.setTextContent(currentIdentity.getIdentityId());

			Element auditRecordNodeAuthorIdentityFriendlyName = document.createElement("fn");
			auditRecordNodeAuthorIdentityFriendlyName.setTextContent(currentIdentity.getFriendlyName());
			auditRecordNodeAuthor.appendChild(auditRecordNodeAuthorID);
			auditRecordNodeAuthor.appendChild(auditRecordNodeAuthorIdentity);
			auditRecordNodeAuthor.appendChild(auditRecordNodeAuthorIdentityFriendlyName);

			if (!CommonUtil.isEmpty(currentIdentity.getOrganizationIdentityId())){
				Identity organizationIdentity = getIdentityByID(ctx,currentIdentity.getOrganizationIdentityId());

				if (organizationIdentity != null) {
					Element auditRecordAuthorOrganization = document.createElement("ofn");
					auditRecordAuthorOrganization.setTextContent(organizationIdentity.getFriendlyName());
					auditRecordNodeAuthor.appendChild(auditRecordAuthorOrganization);
				}
			}
			auditRecordNode.appendChild(auditRecordNodeAuthor);
		}
	}

	private Identity getIdentityByID(Context ctx, String id){
		IdentityService identityService = IdentityService.from(ctx);
		return identityService.getIdentityByID(id);
	}

	/**
	 * Produces tags/t with n set to sensitivity and v/int holding the value. This is the shape
	 * fromComment reads through /zipcipher/tags/t/v/int.
	 */
	private Element getSensivityNode(Document document) {
		Element tGroupNode;
		tGroupNode = document.createElement("tags");

		Element tNode = document.createElement("t");
		Element nNode = document.createElement("n");
		nNode.setTextContent("sensitivity");

		Element vNode = document.createElement("v");

		Element intNode = document.createElement("int");
		intNode.setTextContent(String.valueOf(sensivity));

		tGroupNode.appendChild(tNode);
		tNode.appendChild(nNode);
		tNode.appendChild(vNode);
		vNode.appendChild(intNode);

		return tGroupNode;
	}

	/**
	 * Builds a new FMK-based policy for identity, or for the personal identity when identity is
	 * null. The folder master key ID and the entropy come from NccClientAndroid, and folderKey is
	 * a new GUID. targetID is empty, so toXml writes no folderid or membership. The recovery key
	 * is the organization identity's active one when the organization id resolves, and otherwise
	 * the identity's own.
	 */
	public static FolderPolicy create(Context ctx, Identity identity) {
		FolderPolicy result = new FolderPolicy();
		result.targetID = "";
		IdentityService identityService = IdentityService.from(ctx);

		if (identity == null) {
			identity = identityService.getPersonalIdentity();
		}

		NccKey nccKey = NccClientAndroid.getFolderMasterKey(identity.getIdentityId());
		result.fmk = nccKey.ID;
		result.folderEntropy = NccClientAndroid.generateFolderEntropy();
		result.folderKey = CommonUtil.generateGUID();
		result.identity = identity;
		result.ownerID = identity.getAccountName();
		Identity corporateIdentity = identityService.getIdentityByID(identity.getOrganizationIdentityId());
		if(corporateIdentity == null) {
			result.organizationFriendlyName = "";
			result.recoveryKeyID = identity.getActiveRecoveryKeyId();
		} else {
			result.organizationFriendlyName = corporateIdentity.getFriendlyName();
			result.recoveryKeyID = corporateIdentity.getActiveRecoveryKeyId();
		}

		return result;
	}

	/**
	 * Uses the identity stored as current in LocalStorage. If that id resolves to nothing, the
	 * other overload falls back to the personal identity.
	 */
	public static FolderPolicy create(Context ctx) {
		LocalStorage localStorage = LocalStorage.getInstance();
		String currentIdentityID = localStorage.getCurrentIdentityID();

		IdentityService identityService = IdentityService.from(ctx);
		Identity identity = identityService.getIdentityByID(currentIdentityID);

		return create(ctx, identity);
	}

	public FolderPolicy() {
	}

	/**
	 * Header text, placed as the first child of zipcipher in a CDATA section. None of the readers
	 * in this class look at it.
	 */
	private CDATASection getHead(Document doc) {
		String comment = "\nCreated by Acmebox Version 2.16.1.10";
		comment += "(Android)\nCopyright (C) Acmebox. All rights reserved.\n";
		CDATASection cdataSection = doc.createCDATASection(comment);
		return cdataSection;
	}

	/**
	 * Serializes with UTF-8 and two-space indentation; the indent-amount key is the Apache xslt
	 * property name. TransformerException propagates to the caller.
	 */
	public static String prettyPrint(Document xml) throws TransformerException {
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Callers cut the declaration off; a JDK transformer writes it with standalone="no", which their cut misses.
		tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		Writer out = new StringWriter();
		tf.transform(new DOMSource(xml), new StreamResult(out));
		return out.toString();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor exactly. identity is preceded by a 1/0
	 * presence flag. sharedAccess is not written, so it does not survive parceling.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fmk);
		dest.writeString(folderEntropy);
		dest.writeString(folderKey);
		dest.writeString(folderID);
		dest.writeString(targetID);
		dest.writeString(recoveryKeyID);
		dest.writeString(ownerID);
		dest.writeInt(identity == null ? 0 : 1);
		if (identity != null) {
			identity.writeToParcel(dest);
		}
		dest.writeInt(sensivity);
		dest.writeString(organizationFriendlyName);
	}

	private FolderPolicy(Parcel parcel) {
		fmk = parcel.readString();
		folderEntropy = parcel.readString();
		folderKey = parcel.readString();
		folderID = parcel.readString();
		targetID = parcel.readString();
		recoveryKeyID = parcel.readString();
		ownerID = parcel.readString();
		// Only a flag of 1 reads an Identity, and any other value leaves identity null.
		if (parcel.readInt() == 1) {
			identity = new Identity(parcel);
		}
		sensivity = parcel.readInt();
		organizationFriendlyName = parcel.readString();
	}

	public static final Parcelable.Creator<FolderPolicy> CREATOR = new Parcelable.Creator<FolderPolicy>() {
		public FolderPolicy createFromParcel(Parcel parcel) {
			return new FolderPolicy(parcel);
		}

		public FolderPolicy[] newArray(int size) {
			return new FolderPolicy[size];
		}
	};

	/**
	 * Writes the folder configuration form that fromXML reads. folderid and membership (always
	 * open) are written only for a targetID starting with "{"; otherwise targetkeyid is empty and
	 * neither element is present. Returns null if no parser or serializer can be made.
	 */
	public String toXml() {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);
		DocumentBuilder parser;
		try {
			parser = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			L.e("FolderPolicy", e);
			return null;
		}
		Document document = parser.newDocument();
		Element folder = null;
		Element ownerID = null;
		Element recoveryKeyID = null;
		Element targetKeyID = null;
		Element root = document.createElement("ncryptedbox");
		document.appendChild(root);
		Element configuration = document.createElement("configuration");
		root.appendChild(configuration);
		folder = document.createElement("folder");
		configuration.appendChild(folder);
		ownerID = document.createElement("ownerid");
		ownerID.setTextContent(this.ownerID);
		folder.appendChild(ownerID);
		recoveryKeyID = document.createElement("recoverykeyid");
		recoveryKeyID.setTextContent(this.recoveryKeyID);
		folder.appendChild(recoveryKeyID);
		targetKeyID = document.createElement("targetkeyid");
		folder.appendChild(targetKeyID);
		if (!CommonUtil.isEmpty(targetID) && targetID.startsWith("{")) {
			targetKeyID.setTextContent(targetID);
			Element folderIdElem = document.createElement("folderid");
			folderIdElem.setTextContent(folderID);
			folder.appendChild(folderIdElem);

			Element membershipEl = document.createElement("membership");
			membershipEl.setTextContent("open");
			folder.appendChild(membershipEl);
		} else {
			targetKeyID.setTextContent("");
		}

		setupFolderKeyFields(document, folder);
		addIdentitytoXML(document, folder);
		addSensitivityToXML(document, folder);

		return getXMLString(document);
	}

	/**
	 * Same layout as toXml but without folderid, membership, folderkeyid and folderentropy. Two
	 * policies that differ only in those fields produce equal strings.
	 */
	public String toXmlForComparison() {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);
		DocumentBuilder parser;
		try {
			parser = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			L.e("FolderPolicy", e);
			return null;
		}
		Document document = parser.newDocument();
		Element folder = null;
		Element ownerID = null;
		Element recoveryKeyID = null;
		Element targetKeyID = null;
		Element root = document.createElement("ncryptedbox");
		document.appendChild(root);
		Element configuration = document.createElement("configuration");
		root.appendChild(configuration);
		folder = document.createElement("folder");
		configuration.appendChild(folder);
		ownerID = document.createElement("ownerid");
		ownerID.setTextContent(this.ownerID);
		folder.appendChild(ownerID);
		recoveryKeyID = document.createElement("recoverykeyid");
		recoveryKeyID.setTextContent(this.recoveryKeyID);
		folder.appendChild(recoveryKeyID);
		targetKeyID = document.createElement("targetkeyid");
		folder.appendChild(targetKeyID);
		if (!CommonUtil.isEmpty(targetID) && targetID.startsWith("{")) {
			targetKeyID.setTextContent(targetID);
		} else {
			targetKeyID.setTextContent("");
		}

		setupFolderKeyFieldsForComparison(document, folder);
		addIdentitytoXML(document, folder);
		addSensitivityToXML(document, folder);

		return getXMLString(document);
	}

	private void setupFolderKeyFieldsForComparison(Document document, Element folder) {
		Element folderMasterKeyNode = document.createElement("foldermasterkeyid");
		folderMasterKeyNode.setTextContent(fmk);
		folder.appendChild(folderMasterKeyNode);
	}

	/**
	 * The order of elements here sets the output order. fromDocument looks elements up by name, so
	 * reading does not depend on it.
	 */
	private void setupFolderKeyFields(Document document, Element folder) {
		Element folderKeyNode = document.createElement("folderkeyid");
		folderKeyNode.setTextContent(folderKey);
		folder.appendChild(folderKeyNode);

		Element folderMasterKeyNode = document.createElement("foldermasterkeyid");
		folderMasterKeyNode.setTextContent(fmk);
		folder.appendChild(folderMasterKeyNode);

		Element folderEntropyNode = document.createElement("folderentropy");
		folderEntropyNode.setTextContent(folderEntropy);
		folder.appendChild(folderEntropyNode);
	}

	/**
	 * The identity element is always appended, and it stays empty when identity is null.
	 * recoverykeyid comes from the identity's active recovery key, not from the policy's
	 * recoveryKeyID.
	 */
	public void addIdentitytoXML(Document document, Element folder) {
		Element identityElement = document.createElement("identity");
		folder.appendChild(identityElement);
		if (identity != null) {
			Element friendlyName = document.createElement("friendly-name");
			friendlyName.setTextContent(identity.getFriendlyName());
			identityElement.appendChild(friendlyName);

			Element orgFriendlyName = document.createElement("organization-friendly-name");
			orgFriendlyName.setTextContent(organizationFriendlyName);
			identityElement.appendChild(orgFriendlyName);

			Element idenRecoveryKeyID = document.createElement("recoverykeyid");
			idenRecoveryKeyID.setTextContent(identity.getActiveRecoveryKeyId());
			identityElement.appendChild(idenRecoveryKeyID);

			Element idElement = document.createElement("id");
			idElement.setTextContent(identity.getIdentityId());
			identityElement.appendChild(idElement);
		}
	}

	/**
	 * Any non-zero value is written, negative included. Zero writes nothing, and parseSensivity
	 * then reads 0 back.
	 */
	public void addSensitivityToXML(Document doc, Element rootElement) {
		if (this.sensivity != 0) {
			Element tagsElement = doc.createElement("tags");
			rootElement.appendChild(tagsElement);

			Element tElement = doc.createElement("t");
			tagsElement.appendChild(tElement);

			Element nElement = doc.createElement("n");
			nElement.setTextContent("sensitivity");
			tElement.appendChild(nElement);

			Element vElement = doc.createElement("v");
			tElement.appendChild(vElement);

			Element intElement = doc.createElement("int");
			intElement.setTextContent(String.valueOf(this.sensivity));
			vElement.appendChild(intElement);
		}
	}

	/**
	 * Returns null if serialization fails. The declaration check is the same as in buildComment.
	 */
	public String getXMLString(Document doc) {
		String Xml;
		String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		try {
			Xml = prettyPrint(doc);
		} catch (TransformerException e) {
			L.e("FolderPolicy", e);
			return null;
		}

		if(Xml.startsWith(xmlv)) {
			Xml = Xml.substring(xmlv.length());
		}

		return Xml;
	}

	/**
	 * A policy is public when it has no recovery key, whether null or empty.
	 */
	public boolean isPublicPolicy() {
		return TextUtils.isEmpty(recoveryKeyID);
	}
}
