package com.vallavio.provider;

import android.content.Context;

import java.io.Serializable;

/**
 * Basic document object that holds data about a provider's document.
 *
 */
public class DocumentObj implements Serializable{

	public DocumentObj(Context context){
		super();
	}

	public String parentID = "";
	public String displayName = "";
	public String docID = "";
	public String mimeType = "";
	public String providerID = "";
	public String providerType = "";
	public String fileID = "";
}
