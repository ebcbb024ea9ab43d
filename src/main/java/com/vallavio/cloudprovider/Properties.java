/*
 * Derives an item's organization flag, security level and sensitivity from a raw policy string and
 * carries them, with the parsed FolderPolicy, through Android parcels. Callers store the raw text
 * with setPolicy and then call parseFromPolicy. That method resets everything for an empty policy
 * and otherwise picks an XML path or a comment path by the text's opening tag. The XML path reads
 * a DOM alongside FolderPolicy.fromXML, while the comment path reads sensitivity by regex and
 * counts recipient blocks. Both paths turn the numeric sensitivity into an enum through
 * sensitivityFromInt.
 */
package com.vallavio.cloudprovider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallavio.model.FolderPolicy;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Properties implements Parcelable {

    /**
     * Ordinals of these enums are written to and read from parcels, so reordering their constants
     * changes the meaning of parceled data.
     */
    public enum Sensitivity {
        NONE,
        LOW,
        MEDIUM,
        HIGH,
        TOP,
    }

    public enum SecurityLevel {
        NONE,
        PRIVATE,
        PRIVATE_SHARED,
    }

    public enum SharedAccess {
        OPEN,
        CLOSE,
    }

    private boolean mIsOrganization = false;
    private SecurityLevel mSecurityLevel = SecurityLevel.NONE;
    private Sensitivity mSensitivity = Sensitivity.NONE;
    private String mPolicy;
    private FolderPolicy parsedPolicy;


    /**
     * Matches the sensitivity name tag, optional whitespace, the v and int opening tags and
     * exactly one ASCII digit, so a match always ends with that digit. For example
     * "<n>sensitivity</n> <v><int>3" ends in '3'.
     */
    public static Pattern sensPattern = Pattern.compile("<n>sensitivity</n>\\s*<v>\\s*<int>\\d");

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two ints index values() of
     * their enum, so an ordinal out of range would throw.
     */
    private Properties(Parcel in) {
        mIsOrganization = in.readInt() > 0;
        mSecurityLevel = SecurityLevel.values()[in.readInt()];
        mSensitivity = Sensitivity.values()[in.readInt()];
        mPolicy = in.readString();
        parsedPolicy = in.readParcelable(FolderPolicy.class.getClassLoader());
    }

    public Properties() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.mIsOrganization ? 1 : 0);
        out.writeInt(this.mSecurityLevel.ordinal());
        out.writeInt(this.mSensitivity.ordinal());
        out.writeString(this.mPolicy);
        out.writeParcelable(parsedPolicy, 0);
    }

    public static final Parcelable.Creator<Properties> CREATOR = new Parcelable.Creator<Properties>() {
        public Properties createFromParcel(Parcel in) {
            return new Properties(in);
        }

        public Properties[] newArray(int size) {
            return new Properties[size];
        }
    };

    public boolean isOrganization() {
        return mIsOrganization;
    }

    public void setIsOrganization(boolean isOrganization) {
        this.mIsOrganization = isOrganization;
    }

    public Sensitivity getSensetivity() {
        return mSensitivity;
    }

    public void setSensetivity(Sensitivity sensetivity) {
        this.mSensitivity = sensetivity;
    }

    public SecurityLevel getSecurityLevel() {
        return mSecurityLevel;
    }

    public void setSecurityLevel(SecurityLevel securityLevel) {
        this.mSecurityLevel = securityLevel;
    }

    public String getPolicy() {
        return mPolicy;
    }

    public FolderPolicy getParsedPolicy() {
        return parsedPolicy;
    }

    public void setPolicy(String policy) {
        this.mPolicy = policy;
    }

    @Override
    public String toString() {
        String res = "Properties: " + mIsOrganization + ", " + mSecurityLevel.name() + ", " + mSensitivity.name() + ", " + mPolicy;
        return res;
    }

    public void parseFromComment(Context ctx) {
        // Sensitivity is read by regex straight from the raw text, whether or not
        // FolderPolicy.fromComment below succeeds.
        mSensitivity = Properties.getSensitivityFromComment(mPolicy);

        parsedPolicy = FolderPolicy.fromComment(mPolicy, ctx);
        if (parsedPolicy != null) {
            // A target ID that begins with a brace selects the shared level. An empty target ID,
            // or one that starts with any other character, means plain private.
            if (!CommonUtil.isEmpty(parsedPolicy.targetID) && parsedPolicy.targetID.startsWith("{")) {
                mSecurityLevel = SecurityLevel.PRIVATE_SHARED;
            } else {
                mSecurityLevel = SecurityLevel.PRIVATE;
            }

            // more than one recipient block means an organization policy
            int count = 0;
            int start = -1;
            // Searching from start + 1 moves past each tag just found, so every occurrence counts
            // once, and with start at -1 the first search begins at index 0. For example, text
            // holding two <rb> tags gives count 2.
            while ((start = mPolicy.indexOf("<rb>", start + 1)) > -1) {
                count++;
            }
            setIsOrganization(count > 1);
        } else {
            // When the comment yields no policy, the raw text is dropped too, so a later
            // parseFromPolicy call sees an empty policy.
            mPolicy = null;
            mSecurityLevel = SecurityLevel.NONE;
            mSensitivity = Sensitivity.NONE;
            mIsOrganization = false;
        }
    }

    public void parseFromPolicy(Context ctx)
    {
        // TextUtils.isEmpty treats both null and "" as empty, and either one resets all derived
        // state.
        if (TextUtils.isEmpty(getPolicy())) {
            mIsOrganization = false;
            mSensitivity = Sensitivity.NONE;
            mSecurityLevel = SecurityLevel.NONE;
            mPolicy = null;
            parsedPolicy = null;
        } else {
            // Dispatch is by prefix only. Text that starts with neither tag leaves every field,
            // parsedPolicy included, as it was.
            if (mPolicy.startsWith("<ncryptedbox")) {
                parseFromFolderPolicy();
            } else if (mPolicy.startsWith("<zipcipher")) {
                parseFromComment(ctx);
            }
        }
    }

    public void parseFromFolderPolicy() {
        String data = getPolicy();
        // parsedPolicy is replaced before the DOM parse, so it is updated even if the parse below
        // fails.
        parsedPolicy = FolderPolicy.fromXML(data);

        // The derived values are built in locals and applied together at the end. Any exception,
        // logged by the catches, therefore keeps the previous organization, security level and
        // sensitivity.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(data));
            org.w3c.dom.Document document = db.parse(inStream);

            boolean isOrganization = false;
            Sensitivity sensitivity = Sensitivity.NONE;

            NodeList organizationFriendlyNameElements = document.getElementsByTagName("organization-friendly-name");
            // Organization is set only when exactly one such element exists and its text is
            // non-empty. Zero elements, or several, leave it false.
            if (organizationFriendlyNameElements.getLength() == 1) {
                if (organizationFriendlyNameElements.item(0).getTextContent().length() > 0) {
                    isOrganization = true;
                }
            }

            SecurityLevel securityLevel;
            // A public policy gets no security level. Otherwise an empty folderID means private
            // and any non-empty folderID means private shared.
            if (parsedPolicy.isPublicPolicy()) securityLevel = SecurityLevel.NONE;
            else if (TextUtils.isEmpty(parsedPolicy.folderID)) securityLevel = SecurityLevel.PRIVATE;
            else securityLevel = SecurityLevel.PRIVATE_SHARED;

            // Takes the first <int> element anywhere in the document as the sensitivity value,
            // whatever its parent.
            NodeList sensitivityElements = document.getElementsByTagName("int");
            if (sensitivityElements.getLength() > 0) {
                Element auxTagSensitivityElement = (Element) sensitivityElements.item(0);

                String sensitivityText = auxTagSensitivityElement.getTextContent();

                if ((sensitivityText != null) && (sensitivityText.length() > 0)) {
                    int value = 0;
                    try {
                        // Text that is not a plain integer, such as " 2" with a leading space, is
                        // logged and leaves value at 0, which maps to NONE.
                        value = Integer.valueOf(sensitivityText);
                    } catch (NumberFormatException e) {
                        L.e("Properties", e);
                    }
                    sensitivity = sensitivityFromInt(value);
                }
            }

            setIsOrganization(isOrganization);
            setSecurityLevel(securityLevel);
            setSensetivity(sensitivity);
        }
        catch (ParserConfigurationException e) {
            L.e("Properties", e);
        } catch (SAXException e) {
            L.e("Properties", e);
        }
        catch (IOException e) {
            L.e("Properties", e);
        }
        catch (Exception e) {
            L.e("Properties", e);
        }
    }

    /**
     * Maps 1 to LOW through 4 to TOP. Zero, negatives and anything above 4 give NONE, so 3 gives
     * HIGH and 7 gives NONE.
     */
    public static Sensitivity sensitivityFromInt(int value) {
        Sensitivity sensitivity;
        switch (value) {
            case 1: sensitivity = Sensitivity.LOW;break;
            case 2: sensitivity = Sensitivity.MEDIUM;break;
            case 3: sensitivity = Sensitivity.HIGH;break;
            case 4: sensitivity = Sensitivity.TOP;break;
            default: sensitivity = Sensitivity.NONE;
        }
        return sensitivity;
    }

    /**
     * Only the first regex match counts. Its last character is the digit, which
     * Character.getNumericValue turns into 0 to 9, so "<int>2" yields MEDIUM while "<int>0" or a
     * missing tag yields NONE.
     */
    public static Sensitivity getSensitivityFromComment(String comment) {
        Sensitivity arrtibuteSensitivity = null;

        if (CommonUtil.isEmpty(comment)) {
            arrtibuteSensitivity = Sensitivity.NONE;
        } else {
            Matcher match = sensPattern.matcher(comment);
            if (match.find()) {
                String s = match.group(0);
                char sens = s.charAt(s.length()-1);
                int value = Character.getNumericValue(sens);
                arrtibuteSensitivity = Properties.sensitivityFromInt(value);
            } else {
                arrtibuteSensitivity = Sensitivity.NONE;
            }
        }

        return arrtibuteSensitivity;
    }

}
