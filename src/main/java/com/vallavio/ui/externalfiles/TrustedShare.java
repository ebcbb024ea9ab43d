/*
 * Drives a secure-share workflow against a REST service: create a share, register each file
 * upload, stream the file in chunks, then send the share. The caller is expected to go in that
 * order, since getShareID reports the mount, parent and share-message IDs that getUploadID needs,
 * getUploadID reports the upload ID that uploadStream needs, and send needs the share IDs. Each
 * step posts one request through SMNetworkConnection and reports through the matching callback set
 * beforehand. The chunked upload keeps its progress in instance fields, so one instance should run
 * a single upload at a time.
 */
package com.vallavio.ui.externalfiles;

import android.util.Log;

import com.vallavio.cloudprovider.shared.generic.callbacks.SendCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.ShareCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadDataCallback;
import com.vallavio.cloudprovider.shared.generic.network.SMNetworkConnection;
import com.vallavio.cloudprovider.shared.generic.network.SMNetworkConnectionCallback;
import com.vallavio.config.WSConfig;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get results only through the callback setters; a callback left null means that step's
 * outcome is silently dropped.
 */
public class TrustedShare {
	private String authToken;
    /**
     * bufferSize is the read size for each chunk and is reset to bufferSizeMax (1048576 bytes, 1
     * MiB) at the start of every upload; currentChunk is the zero-based chunk index used in the
     * upload URL.
     */
    private int bufferSize, bufferSizeMax = 1024*1024, currentChunk;
    /**
     * totalBytesRead counts bytes read so far, including any skipped resume offset; it is compared
     * with fileSize to decide whether the chunk being sent is the last one.
     */
    private long totalBytesRead, fileSize;
    private String identityID;
    
    private ShareCallback shareCallback;
    private UploadCallback uploadCallback;
    private UploadDataCallback uploadDataCallback;
    private SendCallback sendCallback;
    
    /**
     * Holds only the most recent request; each method overwrites it with a new connection.
     */
    private SMNetworkConnection smConnection;
    
	public TrustedShare(String operatorIdentityId) {
		// The token is read once here, so a token stored later in LocalStorage is not seen by this
		// instance.
		authToken = LocalStorage.getInstance().getAuthToken();
		this.identityID = operatorIdentityId;		
	}
	
	public void setShareCallback(ShareCallback shareCallback) {
		this.shareCallback = shareCallback;
	}
	
	public void setUploadCallback(UploadCallback uploadCallback) {
		this.uploadCallback = uploadCallback;
	}
	
	public void setUploadDataCallback(UploadDataCallback uploadDataCallback) {
		this.uploadDataCallback = uploadDataCallback;
	}
	
	public void setSendCallback(SendCallback sendCallback) {
		this.sendCallback = sendCallback;
	}
	
	/**
	 * Posts an "initialize" request and reports the new share's IDs to shareCallback. optionsList
	 * is read as a flat list in which a parent option with dependants is followed by its
	 * sub-options in fixed order, and the loop index is advanced past them.
	 */
	public void getShareID(List<String> contactsTo, ArrayList<OptionObj> optionsList, String name, String message, int sharingPolicyID) {
		JSONObject json = new JSONObject();
		try {
			JSONArray emails = new JSONArray();
			for (String contact: contactsTo) {
				emails.put(contact);
			}
			json.put("recipients", emails);
	        json.put("category", "TS");
	        
	        // A null or empty name falls back to the default share name.
	        if (name == null || name.length() == 0)
	        	json.put("share_name", "Secure Mail");
	        else
	        	json.put("share_name", name);
	        
	        json.put("action", "initialize");
	        
	        JSONObject options = new JSONObject();
	        json.put("identity_id", identityID);
	        // -1 means no sharing policy, and the field is then left out of the request.
	        if (sharingPolicyID != -1)
	        	json.put("sharing_policy_id", sharingPolicyID);
	        // The index is moved forward inside the body as well as by the loop, so each dependent
	        // entry is consumed exactly once.
	        for (int i = 0; i < optionsList.size(); i++) {
	        	OptionObj option = optionsList.get(i);
	        	// Plain options are sent as a boolean keyed by their field name; a flagged option
	        	// whose field is not one of the three handled below adds nothing.
	        	if (!option.hasDependants) {
	        		options.put(option.field, option.selected);
	        	} else {
	        		// Terms of use takes one follower entry; when unselected that follower is
	        		// skipped so it is not read as a top-level option.
	        		if (option.field.equals("require_terms_of_use")) {
	        			if (option.selected) {
	        				options.put(option.field, option.selected);
	        				OptionObj tos = optionsList.get(++i);
	        				options.put(tos.field, tos.selected);
	        			} else
	        				i++;
	        		} else if (option.field.equals("expiration")) {
	        			// Expiration takes four followers: one-time, one day, next week and
	        			// custom. They are checked in that order and each selected one overwrites
	        			// expire, so the last selected wins; for example one-time plus next week
	        			// gives one_time_link true and expiration 604800.
	        			if (option.selected) {
	        				// Expiration values are in seconds, so one day is 86400 and one week
	        				// 604800.
	        				int day = 24*60*60;
	        				int expire = 0;
	        				OptionObj oneTime = optionsList.get(++i);
	        				if (oneTime.selected) {
	        					expire = 1;//assign for expiration to have something
	        					options.put("one_time_link", true);
	        				}
	        				
	        				OptionObj onlyDay = optionsList.get(++i);
	        				if (onlyDay.selected) {
	        					expire = day;
	        				}
	        				
	        				OptionObj nextWeek = optionsList.get(++i);
	        				if (nextWeek.selected) {
	        					expire = 7*day;
	        				}
	        				
	        				// A selected custom entry must hold a whole number of seconds in
	        				// value, because it is parsed with Integer.parseInt.
	        				OptionObj custom = optionsList.get(++i);
	        				if (custom.selected) {
	        					expire = Integer.parseInt(custom.value);
	        				}
	        				
	        				// If only one-time is chosen, expiration is 1 so that the expiration
	        				// field still carries a non-zero value.
	        				options.put(option.field, expire);
	        			} else
	        				i = i+4;
	        		} else if (option.field.equals("pin")) {
	        			// The pin value comes from the following entry's value, not from a
	        			// boolean.
	        			if (option.selected) {
	        				OptionObj pinObj = optionsList.get(++i);
	        				options.put("pin", pinObj.value);
	        			} else
	        				i++;
	        		}
	        	}
	        }
	        
	        // The message goes inside the options object and is omitted when null or empty.
	        if (message != null && message.length() != 0)
	        	options.put("message", message);
	        
	        json.put("options", options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		URL url = CommonUtil.convertStringToUrl(WSConfig.BASE+"api/3.0/shares/");
		HashMap<String, String> headers = new HashMap<String, String>();
        // Every request in this class uses this authorization header built from the cached token.
        headers.put("Authorization", "NCC token="+authToken);
        headers.put("Content-Type", "application/json");
        smConnection = new SMNetworkConnection(url, json.toString(), headers, "POST");
        smConnection.setmCallback(new SMNetworkConnectionCallback() {
			
			@Override
			public void connectionFinished(int tag, byte[] data) {
				try {
					JSONObject res = new JSONObject(new String(data));
					// Only share_id is checked up front; a missing mount_id, parent_id or
					// share_message_id makes getString throw, which leads to the failure path
					// below with the request JSON attached.
					if (res.has("share_id")) {
						String sID = res.getString("share_id");
						String mID = res.getString("mount_id");
						String pID = res.getString("parent_id");
						String smID = res.getString("share_message_id");
						// When the server leaves out provider_privacy_override, file encryption
						// defaults to true.
						boolean encryptFiles = res.optBoolean("provider_privacy_override", true);
						if (shareCallback != null)
							shareCallback.onSuccess(sID, mID, pID, smID, encryptFiles);
					} else {
						if (shareCallback != null)
							shareCallback.onFailed("Share_id field is missing from response", "Share_id field is missing from response");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (shareCallback != null)
						shareCallback.onFailed(e.getMessage()+" request=" + json.toString(), e.getMessage());
				}
			}
			
			@Override
			public void connectionFailed(int tag, int errorCode, String message) {
				// The first argument is a detailed diagnostic including the request body; the
				// second strips the shares endpoint URL out of the server message.
				if (shareCallback != null)
					shareCallback.onFailed("Status code = "+errorCode+" msg="+message + " request=" + json.toString(), message.replace(WSConfig.BASE+"api/3.0/shares/", ""));
			}
		});
	}
	
	/**
	 * Registers one file under the share's mount and parent folder and reports the upload ID to
	 * uploadCallback. The file size is sent as an int, and overwrite is always true.
	 */
	public void getUploadID(String mID, String pID, String shareMessageID, int fs, String fileName, String path, boolean appendShareMessageID) {
		JSONObject json = new JSONObject();
		try {
			json.put("mount_id", mID);
			json.put("parent_id", pID);
			json.put("file_name", fileName);
			json.put("size", fs);
			json.put("overwrite", true);
			// The share message ID is included only when the caller asks for it.
			if (appendShareMessageID)
				json.put("share_message_id", shareMessageID);
			
			// An empty path is left out so the file goes directly under the parent.
			if(!CommonUtil.isEmpty(path))
				json.put("path", path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		URL url = CommonUtil.convertStringToUrl(WSConfig.BASE+"api/3.0/uploads/");
		HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "NCC token="+authToken);
        headers.put("Content-Type", "application/json");
        smConnection = new SMNetworkConnection(url, json.toString(), headers, "POST");
        smConnection.setmCallback(new SMNetworkConnectionCallback() {
			
			@Override
			public void connectionFinished(int tag, byte[] data) {
				try {
					JSONObject res = new JSONObject(new String(data));
					if (res.has("upload_id")) {
						String uID = res.getString("upload_id");
						String pID = res.getString("parent_id");
						if (uploadCallback != null)
							uploadCallback.onSuccess(uID, pID);
					} else {
						if (uploadCallback != null)
							uploadCallback.onFailed("upload_id field is missing from response");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (uploadCallback != null)
						uploadCallback.onFailed(e.getMessage());
				}
			}
			
			@Override
			public void connectionFailed(int tag, int errorCode, String message) {
				if (uploadCallback != null)
					uploadCallback.onFailed("Status code = "+errorCode+" msg="+message);
			}
		});
	}
	
	/**
	 * Starts a fresh upload from byte 0 by resetting the shared chunk counters before sending the
	 * first chunk.
	 */
	public void uploadStream(final String uID, final String mID, final String pID, InputStream inputStream, String fileName, long size) {
        bufferSize = bufferSizeMax;
        currentChunk = 0;
    	totalBytesRead = 0;
    	fileSize = size;
    	uploadChunk(uID, mID, pID, inputStream, fileName);
	}
	
	/**
	 * Resumes an upload by skipping the bytes already transferred and counting them as read, so
	 * the last-chunk test still compares against the full file size. Chunk numbering starts again
	 * at 0.
	 */
	public void uploadPartialStream(final String uID, final String mID, final String pID, InputStream inputStream, String fileName, long size, long transferred) {
        bufferSize = bufferSizeMax;
        currentChunk = 0;
    	totalBytesRead = 0;
    	fileSize = size;
    	
    	try {
	    	// InputStream.skip may skip fewer bytes than asked; in that case the upload is
	    	// reported as failed instead of sending data from the wrong offset.
	    	long skipped = inputStream.skip(transferred);
	    	if (skipped != transferred) {
	    		if (uploadDataCallback != null)
	    			uploadDataCallback.onFailed("Can not continue the upload of file "+fileName);
	    	} else {
	    		totalBytesRead = transferred;
	    		uploadChunk(uID, mID, pID, inputStream, fileName);
	    	}
    	} catch (IOException e) {
        	e.printStackTrace();
    		if (uploadDataCallback != null)
    			uploadDataCallback.onFailed("Can not continue the upload of file "+fileName);
        }
	}
	
	/**
	 * Sends one chunk as a multipart POST, and on a good reply calls itself again for the next
	 * chunk, so the chunks form a chain driven by the network callback. For example, with a
	 * 2621440-byte file and full reads, chunks 0 and 1 carry 1048576 bytes each and go to .../0/
	 * and .../1/, and chunk 2 carries the last 524288 bytes and goes to .../2-/.
	 */
	private void uploadChunk(final String uID, final String mID, final String pID, InputStream inputStream, String filePath) {
		try {
			String stringBoundary = "sm_boundary";
	        String contentType = String.format("multipart/form-data;boundary=%s", stringBoundary);
	        StringBuffer mString = new StringBuffer();
	        
	        // A single read call may return fewer bytes than bufferSize, and the chunk is then
	        // simply smaller. At end of stream it returns -1, which leaves the chunk empty.
	        byte[] data = new byte[bufferSize];
	        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        int nRead = inputStream.read(data, 0, data.length);
	        if (nRead != -1)
	        	byteStream.write(data, 0, nRead);

	        byteStream.flush();
	        byte[] bytes = byteStream.toByteArray();
	        
	        // The counter is updated before the URL is chosen, so it already includes this chunk
	        // when the last-chunk test runs.
	        totalBytesRead += bytes.length;
	        Log.d("read", "size = "+bytes.length);

	        mString.append(String.format("\r\n--%s\r\n", stringBoundary));
	        mString.append(String.format("Content-Disposition:form-data;name=\"parent_id\"\r\n\r\n%s\r\n--%s\r\n", pID, stringBoundary));
	        mString.append(String.format("Content-Disposition:form-data;name=\"mount_id\"\r\n\r\n%s\r\n--%s\r\n", mID, stringBoundary));
	        mString.append(String.format("Content-Disposition:form-data;name=\"file_name\"\r\n\r\n%s\r\n--%s\r\n", filePath, stringBoundary));
	        // Each chunk carries an MD5 of its own bytes only, not of the whole file.
	        mString.append(String.format("Content-Disposition:form-data;name=\"checksum\"\r\n\r\n%s\r\n--%s\r\n", CommonUtil.calculateMD5(bytes), stringBoundary));
	        // The chunk part uses a fixed placeholder filename; the real name travels in the
	        // file_name field.
	        mString.append(String.format("Content-Disposition:form-data;name=\"chunk\";filename=\"%s\"\r\n", "demo"));
	        mString.append("Content-Transfer-Encoding: binary\r\n\r\n");
	        
	        String end = String.format("\r\n--%s--\r\n", stringBoundary);
	        
	        URL url;
	        // A trailing "-" after the chunk index marks the final chunk, chosen once the bytes
	        // read reach the declared file size.
	        if (fileSize > totalBytesRead)	{
	        	url =  CommonUtil.convertStringToUrl(WSConfig.BASE+"api/3.0/uploads/"+uID+"/"+currentChunk+"/");
	        } else
	        	url =  CommonUtil.convertStringToUrl(WSConfig.BASE+"api/3.0/uploads/"+uID+"/"+currentChunk+"-/");
	        
	        HashMap<String, String> headers = new HashMap<String, String>();
	        headers.put("Authorization", "NCC token="+authToken);
	        headers.put("Content-Type", contentType);
	        
	        // The buffer is sized to the exact sum of header, chunk and trailer bytes, so array()
	        // returns the body with no padding.
	        ByteBuffer bbuf = ByteBuffer.allocate(mString.toString().getBytes().length + bytes.length + end.getBytes().length);
	        bbuf.put(mString.toString().getBytes());
	        bbuf.put(bytes);
	        bbuf.put(end.getBytes());
	        
	        smConnection = new SMNetworkConnection(url, bbuf.array(), headers, "POST");
	        smConnection.setmCallback(new SMNetworkConnectionCallback() {
				
				@Override
				public void connectionFinished(int tag, byte[] data) {
					try {
						JSONObject res = new JSONObject(new String(data));
						// The final chunk's reply must contain task_id, which is passed on as the
						// upload result.
						if(totalBytesRead >= fileSize) {//ALL finished
							if (res.has("task_id")) {
								String tID = res.getString("task_id");
								if (uploadDataCallback != null)
									uploadDataCallback.onSuccess(tID);
							} else {
								if (uploadDataCallback != null)
									uploadDataCallback.onFailed("task_id field is missing from response");
							}
						} else {//not yet finish
							// An intermediate reply must contain size before progress is reported
							// and the next chunk is read from the same stream.
							if (res.has("size")) {
								if (uploadDataCallback != null)
									uploadDataCallback.onProgress(totalBytesRead);
								
								currentChunk++;
								uploadChunk(uID, mID, pID, inputStream, filePath);
							} else {
								if (uploadDataCallback != null)
									uploadDataCallback.onFailed("size field is missing from response");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (uploadDataCallback != null)
							uploadDataCallback.onFailed(e.getMessage());
					}
				}
				
				@Override
				public void connectionFailed(int tag, int errorCode, String message) {
					if (uploadDataCallback != null)
						uploadDataCallback.onFailed("Status code = "+errorCode+" msg="+message);
				}
			});
		} catch (IOException e) {
	    	e.printStackTrace();
			if (uploadDataCallback != null)
				uploadDataCallback.onFailed(e.getMessage());
	    }
	}
	
	/**
	 * Posts the "send" action for a share whose files are uploaded, parsing the same flat option
	 * list as getShareID.
	 */
	public void send(ArrayList<OptionObj> optionsList, String name, String message, String shareID, String shareMessageID) {
		JSONObject json = new JSONObject();
		try {
	        json.put("category", "TS");
	        json.put("share_id", shareID);
	        json.put("share_message_id", shareMessageID);
	        
	        if (name == null || name.length() == 0)
	        	json.put("share_name", "Secure Mail");
	        else
	        	json.put("share_name", name);
	        
	        json.put("action", "send");
	        
	        JSONObject options = new JSONObject();
	        // Unlike in getShareID, identity_id goes inside options here rather than at the top
	        // level.
	        options.put("identity_id", identityID);
	        for (int i = 0; i < optionsList.size(); i++) {
	        	OptionObj option = optionsList.get(i);
	        	if (!option.hasDependants) {
	        		options.put(option.field, option.selected);
	        	} else {
	        		if (option.field.equals("require_terms_of_use")) {
	        			if (option.selected) {
	        				options.put(option.field, option.selected);
	        				OptionObj tos = optionsList.get(++i);
	        				options.put(tos.field, tos.selected);
	        			} else
	        				i++;
	        		} else if (option.field.equals("expiration")) {
	        			// Here expiration reads only the three fixed choices (one-time, one day,
	        			// next week), with the last selected one winning.
	        			if (option.selected) {
	        				int day = 24*60*60;
	        				int expire = 0;
	        				OptionObj oneTime = optionsList.get(++i);
	        				if (oneTime.selected) {
	        					expire = 1;//assign for expiration to have something
	        					options.put("one_time_link", true);
	        				}
	        				
	        				OptionObj onlyDay = optionsList.get(++i);
	        				if (onlyDay.selected) {
	        					expire = day;
	        				}
	        				
	        				OptionObj nextWeek = optionsList.get(++i);
	        				if (nextWeek.selected) {
	        					expire = 7*day;
	        				}
	        				
	        				options.put(option.field, expire);
	        				
	        			} else
	        				i = i+4;
	        		} else if (option.field.equals("pin")) {
	        			if (option.selected) {
	        				OptionObj pinObj = optionsList.get(++i);
	        				options.put("pin", pinObj.value);
	        			} else
	        				i++;
	        		}
	        	}
	        }
	        
	        if (message != null && message.length() != 0)
	        	options.put("message", message);
	        
	        json.put("options", options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		URL url = CommonUtil.convertStringToUrl(WSConfig.BASE+"api/3.0/shares/");
		HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "NCC token="+authToken);
        headers.put("Content-Type", "application/json");
        smConnection = new SMNetworkConnection(url, json.toString(), headers, "POST");
        smConnection.setmCallback(new SMNetworkConnectionCallback() {
			
			@Override
			public void connectionFinished(int tag, byte[] data) {
				// The response body is not inspected; any completed connection counts as success.
				if (sendCallback != null)
					sendCallback.onSuccess();
			}
			
			@Override
			public void connectionFailed(int tag, int errorCode, String message) {
				if (sendCallback != null)
					sendCallback.onFailed("Status code = "+errorCode+" msg="+message + " request=" + json.toString());
			}
		});
	}
}
