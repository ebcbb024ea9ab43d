/*
 * Holds a file's cloud identifiers, comment, local path and pending and edit flags, and builds a
 * FileMonitorObj from them by matching a row of the cloudStorage table.
 */
package com.vallavio.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.provider.NccContent;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.io.Serializable;

public class HandleObj implements Serializable{
	public String fileID;
	public String accountID;
	public String providerType;
	public String comment;
	public String filePath;
	public boolean pending;
	public boolean canEdit;
	
	/**
	 * New objects start as not pending and editable.
	 */
	public HandleObj(String fileID, String accountID, String providerType,
			String comment, String filePath) {
		super();
		this.fileID = fileID;
		this.accountID = accountID;
		this.providerType = providerType;
		this.comment = comment;
		this.filePath = filePath;
		this.pending = false;
		this.canEdit = true;
	}
	
	/**
	 * Returns null unless a row matches all three IDs and the local file exists; if several rows
	 * match, the first is used. The result copies this object's fields, takes openFileDate from
	 * the file's last-modified time, stores the file's MD5 and sets toBeUploaded to false.
	 */
	public FileMonitorObj returnFileMonitorObj(SQLiteDatabase database){
		FileMonitorObj fmo = null;
		String selection = "file_id=? and account_id=? and provider_type=?";
		Cursor cursor = database.query("cloudStorage", NccContent.CloudStorage.PROJECTION, selection, 
				new String[]{fileID, accountID, providerType}, null, null, null);
		CloudFile cloudFile = null;
		cursor.moveToFirst();
		if(cursor.getCount() > 0)
			cloudFile = new CloudFile(cursor);
		// The cursor is closed before the file is read, whether or not a row was found.
		cursor.close();
		File file = new File(filePath);
		if(cloudFile != null && file != null && file.exists()){
			fmo = new FileMonitorObj();
			fmo.cloudFile = cloudFile;
			fmo.canEdit = this.canEdit;
			fmo.pending = this.pending;
			fmo.toBeUploaded = false;
			fmo.comment = this.comment;
			fmo.filePath = this.filePath;
			fmo.openFileDate = file.lastModified();
			fmo.md5 = FileUtil.calculateMD5(file);
		}
		return fmo;
	}
}
