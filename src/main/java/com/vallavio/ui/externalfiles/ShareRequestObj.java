/*
 * Gathers everything about one share request: message texts, recipients, options, the encrypted
 * and decrypted file lists and server IDs. It also owns a working folder on disk named after a
 * fresh item ID. A new instance creates that folder with "encrypted" and "decrypted" subfolders,
 * and save writes the whole object as JSON into an "item" file there. Parcelable support lets the
 * request pass between components, and the Parcel constructor creates no folders.
 */
package com.vallavio.ui.externalfiles;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.vallavio.NccApplication;
import com.vallavio.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareRequestObj implements Parcelable {
    public String itemID;
    public File mainFolder;
    public File encryptedFolder;
    public File decryptedFolder;
    public String subject;
    public String originalMessage;
    public String modifiedMessage;

    public ArrayList<String> recipientsToList;
    public ArrayList<OptionObj> optionsList;
    public ArrayList<ShareFileObj> encryptedFileList;
    public ArrayList<ShareFileObj> decryptedFileList;

    public String shareMessageID;

    public String mountID;
    public String sharedID;
    public String parentID;

    public ShareRequestObj() {
        // A new ID for each instance gives each request its own folder under
        // NccApplication.shareFolder.
        itemID = CommonUtil.generateGUIDForFiles();
        recipientsToList = new ArrayList<>();
        optionsList = new ArrayList<>();
        encryptedFileList = new ArrayList<ShareFileObj>();
        decryptedFileList = new ArrayList<ShareFileObj>();
        sharedID = "";
        parentID = "";
        mountID = "";
        shareMessageID = "";

        subject = "";
        originalMessage = "";
        modifiedMessage = "";

        mainFolder = new File(NccApplication.shareFolder, itemID);
        if (!mainFolder.exists())
            mainFolder.mkdirs();

        // The layout on disk is shareFolder/<itemID>/decrypted and shareFolder/<itemID>/encrypted,
        // each made only if absent; mkdirs also creates missing parents.
        decryptedFolder = new File(mainFolder, "decrypted");
        if (!decryptedFolder.exists())
            decryptedFolder.mkdirs();

        encryptedFolder = new File(mainFolder, "encrypted");
        if (!encryptedFolder.exists())
            encryptedFolder.mkdirs();
    }

    /**
     * Reads in the same order writeToParcel writes. Folders are rebuilt from their paths and are
     * not created on disk.
     */
    public ShareRequestObj(Parcel in) {
        String name = in.readString();
        mainFolder = new File(name);
        name = in.readString();
        encryptedFolder = new File(name);
        name = in.readString();
        decryptedFolder = new File(name);
        itemID = in.readString();
        subject = in.readString();
        originalMessage = in.readString();
        modifiedMessage = in.readString();
        // Each list is read with the class loader of its element type, so the parcelled OptionObj
        // and ShareFileObj items can be rebuilt through their CREATOR fields.
        recipientsToList = in.readArrayList(String.class.getClassLoader());
        optionsList = in.readArrayList(OptionObj.class.getClassLoader());
        encryptedFileList = in.readArrayList(ShareFileObj.class.getClassLoader());
        decryptedFileList = in.readArrayList(ShareFileObj.class.getClassLoader());
        sharedID = in.readString();
        parentID = in.readString();
        mountID = in.readString();
        shareMessageID = in.readString();
    }

    /**
     * Replaces the item file in mainFolder with Gson's JSON of this object's fields; mainFolder
     * must already exist. I/O errors are printed and not rethrown, so callers get no signal that
     * the write failed.
     */
    public void save() {
        File itemFile = new File(mainFolder, "item");
        try {
            itemFile.delete();
            itemFile.createNewFile();
            Gson gson = new Gson();
            FileOutputStream fileOutputStream = new FileOutputStream(itemFile);
            try {
                // getBytes encodes the JSON text with the platform default charset.
                fileOutputStream.write(gson.toJson(this).getBytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Folder paths go first as strings, followed by the ID and the texts, the four lists and
        // the server IDs. The Parcel constructor must read in this exact order.
        out.writeString(mainFolder.getPath());
        out.writeString(encryptedFolder.getPath());
        out.writeString(decryptedFolder.getPath());
        out.writeString(itemID);
        out.writeString(subject);
        out.writeString(originalMessage);
        out.writeString(modifiedMessage);

        out.writeList(recipientsToList);
        out.writeList(optionsList);
        out.writeList(encryptedFileList);
        out.writeList(decryptedFileList);
        out.writeString(sharedID);
        out.writeString(parentID);
        out.writeString(mountID);
        out.writeString(shareMessageID);
    }

    public static final Parcelable.Creator<ShareRequestObj> CREATOR
            = new Parcelable.Creator<ShareRequestObj>() {
        public ShareRequestObj createFromParcel(Parcel in) {
            return new ShareRequestObj(in);
        }

        public ShareRequestObj[] newArray(int size) {
            return new ShareRequestObj[size];
        }
    };
}
