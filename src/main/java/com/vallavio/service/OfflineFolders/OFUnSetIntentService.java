/*
 * Takes offline folders back online: it deletes their local copies, clears their offline flags in
 * the cloudStorage table and deletes their server subscription. A single folder passed in the
 * intent is handled first; only when it is absent and the account-unlinking flag is set are all
 * offline directory rows collected and handled. The single-folder path cleans files before
 * unsubscribing, while the account path unsubscribes first. When a provider is being unlinked,
 * only files are deleted and the server call is made: database rows, in-memory flags, the toast
 * and the broadcast are all skipped.
 */
package com.vallavio.service.OfflineFolders;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//call this service when unselect an offline folder or unlink an account
public class OFUnSetIntentService extends GenericFolderIntentService {

	public OFUnSetIntentService() {
		super("OFUnSetIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A folder extra takes priority, so offline_unlinking_account is read but ignored whenever
		// a folder is passed.
		final CloudFile folder = (CloudFile)intent.getParcelableExtra("param folder");
		boolean unlinking_provider = intent.getBooleanExtra("offline_unlinking_provider", false);
		boolean unlinking_account = intent.getBooleanExtra("offline_unlinking_account", false);
		if (folder != null) {
			makeOfflineFoldersBackOnline(folder, unlinking_provider);
			unsubscribeFromFolder(folder, unlinking_provider);
		} else if (unlinking_account) {
			ArrayList<CloudFile> foldersToDelete = new ArrayList<>();
			// Both flags must equal 1, so this selects every row that is a directory marked
			// offline.
			Cursor cursor = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION, NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + "=1 and "+ NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + "=1 ", null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						CloudFile child = new CloudFile(cursor);
						foldersToDelete.add(child);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// The persisted flag is set before any folder is processed and is not reset in this
			// class.
			LocalStorage.getInstance().setBool("offline_unlinking_account", true);	//mark that the account is being unlinked
			// All rows are copied into the list and the cursor is closed before any row of the
			// same table is updated.
			for (CloudFile child: foldersToDelete) {
				unsubscribeFromFolder(child, unlinking_provider);
				makeOfflineFoldersBackOnline(child, unlinking_provider);
			}
		}
	}

	private void unsubscribeFromFolder(final CloudFile folder, boolean unlinking_provider) {
		try {
			// The subscription is identified only by the folder's subscribeID; db and headers are
			// inherited fields.
			String cmd = WSConfig.BASE + "api/3.0/subscriptions/versioned-views/" +
					folder.subscribeID;

			// A ConnectionException is only logged, so local cleanup already done stays in place.
			NccNetworkConnection.executeDELETEWithCustomHeader(OFUnSetIntentService.this, cmd, "", headers);

			if (!unlinking_provider) {
				// The service handles intents on a worker thread, so the toast is posted to the
				// main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NccApplication.getAppContext(), "Folder " + folder.getName() + " is now online", Toast.LENGTH_SHORT).show();
					}
				});
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_FROMDB"));
			}

		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}

	private void makeOfflineFoldersBackOnline(CloudFile folder, boolean unlinking_provider) {
		// Only rows whose PARENT_ID equals this folder's id are matched, meaning direct children,
		// not deeper descendants.
		Cursor cursor = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION, NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=? ", new String[]{String.valueOf(folder.getId())}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					CloudFile child = new CloudFile(cursor);
					//delete local file in .vallaVio folder if exists
					try {
						// An IOException for one child is logged and the loop moves on to the next
						// child.
						File file = FileUtil.getOfflineFolderFile(child);
						FileUtil.delete(file);
						if (!unlinking_provider) {
							//update database
							ContentValues contentValues = new ContentValues();
							contentValues.put(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(), 0);
							contentValues.put(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(), 0);
							// Children also get SUBSCRIBE_ID emptied, which the folder's own row
							// update below does not do.
							contentValues.put(NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName(), "");
							db.update("cloudStorage", contentValues, "_id=?", new String[]{String.valueOf(child.getId())});
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		//delete local folder in .vallaVio
		try {
			File file = FileUtil.getOfflineFolderFile(folder);
			FileUtil.delete(file);
			//delete the parent folder if this was the last folder in it
			File parentFolder = file.getParentFile();
			// list() returns null when the path is not a readable directory; in that case, or when
			// it is empty, the parent is deleted.
			if (parentFolder.list() == null || parentFolder.list().length == 0) {
				parentFolder.delete();
			}

			if (!unlinking_provider) {
				//update database
				ContentValues contentValues = new ContentValues();
				contentValues.put(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(), 0);
				contentValues.put(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(), 0);
				db.update("cloudStorage", contentValues, "_id=?", new String[]{String.valueOf(folder.getId())});

				//and in memory
				folder.isFolderOffline = false;
				folder.fileSyncStatus = MainActivity.SyncState.Normal;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
