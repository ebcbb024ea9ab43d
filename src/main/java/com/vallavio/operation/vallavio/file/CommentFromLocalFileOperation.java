/*
 * Reads the "local path" string from the request, gets that file's comment from NccClientAndroid,
 * and returns it in a Bundle under "comment".
 */
package com.vallavio.operation.vallavio.file;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.nativelib.NccClientAndroid;

public class CommentFromLocalFileOperation implements RequestService.Operation {

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		// No check is made here for a missing path or a null comment; the value is passed through
		// as it comes.
		String localPath = request.getString("local path");
		String comment = NccClientAndroid.getFileComment(localPath);
		Bundle b = new Bundle();
		b.putString("comment", comment);
		return b;
	}

}
