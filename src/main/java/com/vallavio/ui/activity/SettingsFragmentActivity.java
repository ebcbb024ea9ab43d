/*
 * Runs the settings screen: it shows stored preferences, toggles them on click, and starts the
 * unlink and diagnostics-upload flows. onCreate sets the layout and injects the views. onResume
 * copies LocalStorage values and the shared proxy flag into the controls and decides whether the
 * fingerprint row shows, and the click handlers write changes back through LocalStorage. Unlinking
 * checks the local database for offline folders and downloaded files, asks for confirmation, then
 * hands off to a background task that waits on a stored flag before unlinking and restarting at
 * the splash screen. Progress and confirmation dialogs are built by numeric id in onCreateDialog.
 */
package com.vallavio.ui.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.config.WSConfig;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.provider.NccContent;
import com.vallavio.service.OfflineFolders.OFAvailabilityIntentService;
import com.vallavio.service.OfflineFolders.OFSetIntentService;
import com.vallavio.service.OfflineFolders.OFSyncIntentService;
import com.vallavio.service.OfflineFolders.OFUnSetIntentService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.activity.settings.SecureViewStatus;
import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.util.SpanUtils;
import com.vallavio.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * The annotated fields are filled by ButterKnife.inject in onCreate and are null before that, so
 * nothing may touch them earlier.
 */
public class SettingsFragmentActivity extends BaseCheckPinDDActivity {

	@InjectView(R.id.app_version)               TextView mAppVersionTextView;
	@InjectView(R.id.cbEnablePIN)               CompoundButton mPINCheckBox;
	@InjectView(R.id.enable_proxy)              CompoundButton mPROXYCheckBox;
	@InjectView(R.id.cbEnableFingerPrint)       CompoundButton mFingerPrintCheckBox;
	@InjectView(R.id.fingerprint)               LinearLayout mFingerPrintLayout;
	@InjectView(R.id.enable_shareme)            CompoundButton mSharemeCheckBox;
	@InjectView(R.id.radioAlways)               RadioButton mRadioAlways;
	@InjectView(R.id.radioAsk)                  RadioButton mRadioAsk;
	@InjectView(R.id.radioNever)                RadioButton mRadioNever;
	@InjectView(R.id.crashSettings)             LinearLayout mCrashLayout;
	@InjectView(R.id.recentItemsLimit)          TextView mRecentItemsLimit;
	@InjectView(R.id.awake)       				LinearLayout mAwakeLayout;
	@InjectView(R.id.cbEnableAwake)             CompoundButton mAwakeCheckBox;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 1101 is the request code onResume passes to requestPermissions; an empty grantResults
		// leaves the fingerprint row as onResume left it.
		if (requestCode == 1101) {
			if (grantResults.length > 0 ) {
				// Only the first result is read because a single permission is requested.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					checkForFingerPrint();
				}else{
					mFingerPrintLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setupToolbar();

		// Injection must follow setContentView, because it finds views in the layout just set, and
		// must come before prepareVersion and the visibility calls that use the fields.
		ButterKnife.inject(this);

		prepareVersion();

		// The keep-awake row is offered only from API 26; below that it is hidden and the checkbox
		// is left unset. Despite its name, pinEnabled holds keepDeviceAwake().
		if (Build.VERSION.SDK_INT < 26) {
			mAwakeLayout.setVisibility(View.GONE);
		} else {
			LocalStorage localStorage = LocalStorage.getInstance();
			boolean pinEnabled = localStorage.keepDeviceAwake();

			mAwakeCheckBox.setChecked(pinEnabled);
		}

		// Hide this. Used only for debugging.
		mCrashLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the fingerprint row only when four conditions all hold: the stored fingerprint flag is
	 * on, hardware is detected, at least one fingerprint is enrolled, and the keyguard is secure.
	 * For example, the flag off with enrolled hardware gives GONE. It is reached from onResume's
	 * API 23+ branch and from the permission callback.
	 */
	private void checkForFingerPrint() {
		// check whether we have finger print enabled locally or not
		boolean fingerPrintEnabled = LocalStorage.getInstance().isFingerPrintEnabled();
		final KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
		final FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        if (fingerPrintEnabled && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure()) {
			mFingerPrintLayout.setVisibility(View.VISIBLE);
		} else {
			mFingerPrintLayout.setVisibility(View.GONE);
		}
	}

	private void setupToolbar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds the version text in three parts: the label with a newline, a newline carrying the
	 * spacer appearance, and the version string in its own text appearance, each added through
	 * SpanUtils.append.
	 */
	private void prepareVersion() {
		SpannableStringBuilder verStr = new SpannableStringBuilder(getString(R.string.version_label));
		verStr.append("\n");

		TextAppearanceSpan tas1Build = new TextAppearanceSpan(this, R.style.TextAppearance_BuildSpacer);
		SpanUtils.append(verStr, "\n", tas1Build, 0);

		TextAppearanceSpan tasAppVer = new TextAppearanceSpan(this, R.style.TextAppearance_AppVersion);

		SpanUtils.append(verStr, "2.16.1.10", tasAppVer, 0);
		mAppVersionTextView.setText(verStr);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 are the progress dialogs for UnlinkAsyncTask and preUploadDiagnosticsTask,
		// and 3 is the upload confirmation opened by onUpload. Any other id returns null, so no
		// dialog is shown for it.
		switch (id) {
		case 1:
			return prepareProgressDialog("Please wait", "Unlinking");

		case 2:
			return prepareProgressDialog("Please wait", "Uploading");

		case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.ok, onOK);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setTitle(R.string.upload_diagnostics_title);
			builder.setMessage(R.string.upload_diagnostics_msg);
			return builder.create();
		}

		return null;
	}

	/**
	 * The dialog cannot be cancelled, so it stays up until dismissDialog is called with the same
	 * id.
	 */
	private AppCompatProgressDialog prepareProgressDialog(String title, String msg) {
		AppCompatProgressDialog dialog = new AppCompatProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Each confirmation in dialog 3 starts a new UploadTask.
	 */
	DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			new UploadTask().execute();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// For request code 255, any result other than RESULT_OK closes the app through
		// CloseAppActivity; other codes get no handling here beyond the superclass call.
		switch(requestCode){
		case 255:
			if (RESULT_OK != resultCode) {
				CloseAppActivity.call(this);
			}
			break;
		}
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
		switch (item.getItemId()) { 
		// The up arrow enabled in setupToolbar just finishes the activity.
		case android.R.id.home:                 
			finish();
			return true; 
		} 

		return super.onOptionsItemSelected(item);
	} 

	@Override
	protected void onResume() {
		super.onResume();

		// Controls are reloaded on every resume, not only on creation, so changes made in screens
		// opened from here, such as PinSettingsActivity, appear on return.
		LocalStorage localStorage = LocalStorage.getInstance();
		mPINCheckBox.setChecked(localStorage.isPinEnabled());
		mFingerPrintCheckBox.setChecked(localStorage.isFingerPrintEnabled());
		mSharemeCheckBox.setChecked(localStorage.isShowMeEnabled());
		mRecentItemsLimit.setText("" + localStorage.getRecentItemsLimit());
		mPROXYCheckBox.setChecked(NccApplication.enableProxy);
		SecureViewStatus svs = localStorage.getSecureViewStatus();
		// Any status other than Always or Ask, null included, checks Never.
		if (svs == SecureViewStatus.Always)
			mRadioAlways.setChecked(true);
		else if (svs == SecureViewStatus.Ask)
			mRadioAsk.setChecked(true);
		else
			mRadioNever.setChecked(true);

		// The row starts visible and is then narrowed: it is hidden below API 23 or without
		// hardware, and when the permission is missing a request goes out with code 1101 and its
		// answer arrives in onRequestPermissionsResult.
		mFingerPrintLayout.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT < 23) {
			mFingerPrintLayout.setVisibility(View.GONE);
		}else{
			final FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
			if(fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{android.Manifest.permission.USE_FINGERPRINT}, 1101);

				}else{
					checkForFingerPrint();
				}
			}else{
				mFingerPrintLayout.setVisibility(View.GONE);
			}
		}

		// On API 23+ with hardware, this last step overrides the result above. The row is shown
		// only when PIN is enabled and a fingerprint can be used (permission granted, fingerprints
		// enrolled, secure keyguard). A pending permission answer can still change it afterwards.
		if (Build.VERSION.SDK_INT >= 23) {
			final FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				boolean usable = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
						&& fingerprintManager.hasEnrolledFingerprints() && getSystemService(KeyguardManager.class).isKeyguardSecure();
				mFingerPrintLayout.setVisibility(mPINCheckBox.isChecked() && usable ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Every time the screen leaves the foreground, a local broadcast asks receivers to re-check
	 * recent-files status, which also covers a limit changed here.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Intent intent = new Intent("CHECK_RECENT_FILES_STATUS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Walks the running services that ActivityManager reports and matches on class name. From API
	 * 26 that list holds only the app's own services, which these checks use.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Unlinking is refused while the set, availability or sync offline-folder service is running.
	 * Otherwise the method notes whether any row is marked as an offline folder and collects each
	 * non-directory row with a non-empty local revision; COALESCE maps a null revision to '' so
	 * such rows are left out. With neither found it asks for plain confirmation, and otherwise it
	 * warns that offline content goes too.
	 */
	@OnClick(R.id.unlink) void onUnlink() {

		boolean serviceIsRunning = (isMyServiceRunning(OFSetIntentService.class)) || (isMyServiceRunning(OFAvailabilityIntentService.class)) || (isMyServiceRunning(OFSyncIntentService.class));

		if (!serviceIsRunning) {
			// A one-element array lets the dialog's anonymous listener read a value set later in
			// this method.
			final boolean[] hasOfflineFolders = {false};
			final ArrayList<CloudFile> ocList = new ArrayList<>();
			// The helper is opened on its own here and closed once both queries have been read,
			// before any dialog appears.
			DatabaseHelper dbHelper = new DatabaseHelper(this, "NccProvider.db");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor offlineCursor = db.query(true, "cloudStorage", NccContent.CloudStorage.PROJECTION,
					NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + "=" + 1, null, null, null, null, null);
			if (offlineCursor != null) {
				if (offlineCursor.moveToFirst()) {
					hasOfflineFolders[0] = true;
				}
				offlineCursor.close();

			}
			Cursor cursor = db.query(true, "cloudStorage", NccContent.CloudStorage.PROJECTION,
					NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " =" + 0 + " and " + "COALESCE (" + NccContent.CloudStorage.Columns.LOCAL_REV.getName() + ",''" + ")" + " <>'' " , null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						CloudFile cf = new CloudFile(cursor);
						ocList.add(cf);
					} while (cursor.moveToNext());

				}
				cursor.close();
			}
			dbHelper.close();
			// Example: zero offline folders and zero downloaded files take the plain path, which
			// stores the flag as true before starting UnlinkAsyncTask.
			if (!hasOfflineFolders[0] && ocList.size() == 0) {
				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.unlink_confirm))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.unlink_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								LocalStorage.getInstance().setBool("offline_unlinking_account", true);
								new UnlinkAsyncTask().execute();
							}
						})
						.setNegativeButton(android.R.string.no, null).show();
			} else {
				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.unlink_offline_confirm))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Each local copy is deleted; an IOException for one file is
								// printed and the loop moves on to the next.
								for (CloudFile cf : ocList) {
									try {
										File file = FileUtil.getOfflineFile(SettingsFragmentActivity.this, cf);
										FileUtil.delete(file);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								// With offline folders, the unset service is started with both
								// unlink extras and the flag is then stored as false. Without them
								// the flag is stored as true. UnlinkAsyncTask waits until the flag
								// reads true.
								if (hasOfflineFolders[0]) {
									Intent i = new Intent(SettingsFragmentActivity.this, OFUnSetIntentService.class);
									i.putExtra("offline_unlinking_account", true);
									i.putExtra("offline_unlinking_provider", true);
									startService(i);
								}

								if (hasOfflineFolders[0]) {
									LocalStorage.getInstance().setBool("offline_unlinking_account", false);
								} else {
									LocalStorage.getInstance().setBool("offline_unlinking_account", true);
								}
								new UnlinkAsyncTask().execute();
							}
						})
						.setNegativeButton(android.R.string.cancel, null).show();
			}
		}else{
			new AlertDialog.Builder(this)
					.setMessage("You can not unlink your Acmevault account because folders are being synced. Please, try again, when this process is over")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton("OK", null)
					.show();
		}

	}

	@OnClick(R.id.upload_diagnistic) void onUpload() {
		showDialog(3);
	}

	@OnClick(R.id.terms_of_use) void onTerms() {
		String url = "https://www.provider.example/terms-of-service";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@OnClick(R.id.pinSettings) void onPinSettings() {
		Intent intent = new Intent(this, PinSettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Flips the proxy flag shared through NccApplication, persists it under PREF_PROXY, and sets
	 * the checkbox from the new value.
	 */
	@OnClick(R.id.proxySettings) void onProxySettings() {
		NccApplication.enableProxy = !NccApplication.enableProxy;
		LocalStorage.getInstance().setBool("PREF_PROXY", NccApplication.enableProxy);
		mPROXYCheckBox.setChecked(NccApplication.enableProxy);
	}

	/**
	 * Fingerprint unlock can change only while a PIN is enabled. Turning it on copies the current
	 * PIN into the fingerprint PIN slot, turning it off stores an empty string there, and the
	 * checkbox then shows the new value.
	 */
	@OnClick(R.id.fingerprint) void onFingerPrintSettings() {
		LocalStorage localStorage = LocalStorage.getInstance();
		if(localStorage.isPinEnabled()){
			boolean fingerPrintEnabled = LocalStorage.getInstance().isFingerPrintEnabled();
			fingerPrintEnabled = !fingerPrintEnabled ? true : false;
			LocalStorage.getInstance().setFingerPrintEnabled(fingerPrintEnabled);
			if(fingerPrintEnabled){
				String pin =  LocalStorage.getInstance().getPin();
				LocalStorage.getInstance().setPinFingerPrint(pin);
			}else {
				LocalStorage.getInstance().setPinFingerPrint("");
			}
			mFingerPrintCheckBox.setChecked(fingerPrintEnabled);
		}else{
			Toast.makeText(this, "You need to enable PIN first", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flips the ShareMe flag, but a request to disable is turned back to enabled, with an alert,
	 * when getMyCloudProviders returns a set of exactly 2; the final value is stored and shown
	 * either way.
	 */
	@OnClick(R.id.shareme) void onSharemeSettings() {
		LocalStorage localStorage = LocalStorage.getInstance();
		boolean enabled = localStorage.isShowMeEnabled();
		enabled = !enabled ? true : false;
		// when disabling ShareMe while no other provider is linked, keep it enabled
		if (!enabled) {
			Set<CloudProvider> myclouds = CloudProviderFactory.getMyCloudProviders();
			if (myclouds.size() == 2) {
				new AlertDialog.Builder(this)
						.setMessage("You need to link a provider first")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton("OK", null)
						.show();
				enabled = true;
			}
		}
		localStorage.setShowShareMe(enabled);
		mSharemeCheckBox.setChecked(enabled);
	}

	/**
	 * The picker limits the value to 0..100. Set stores the limit and enables recent items only
	 * above 0. Example: 0 stores limit 0, disables the feature and empties the recent list; 25
	 * stores 25 and enables it.
	 */
	@OnClick(R.id.recentItemsLimitSettings) void onRecentItemsLimitSettings() {
		final NumberPicker np = new NumberPicker(this);
		np.setMinValue(0);
		np.setMaxValue(100);

		np.setValue(LocalStorage.getInstance().getRecentItemsLimit());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set the number of entries");
		builder.setView(np);

		builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LocalStorage.getInstance().setRecentItemsLimit(np.getValue());
				mRecentItemsLimit.setText("" + np.getValue());
				boolean enabled = np.getValue() > 0 ? true : false;
				LocalStorage.getInstance().setRecentItemsEnabled(enabled);
				// if limit is 0, remove all recent entries
				if (!enabled)
					getContentResolver().delete(NccContent.RecentFilesStorage.CONTENT_URI, null, null);
			}
		});

		// Cancel closes the dialog without touching the stored limit.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * Flips only the stored keep-awake flag; the checkbox changes its own checked state on click,
	 * so it is not set here.
	 */
	@OnClick(R.id.cbEnableAwake) void onAwakeSettings() {
		LocalStorage localStorage = LocalStorage.getInstance();

		boolean enabled = localStorage.keepDeviceAwake();
		enabled = !enabled ? true : false;
		localStorage.setDeviceAwake(enabled);
	}

	/**
	 * Throws an uncaught RuntimeException on the main thread.
	 */
	@OnClick(R.id.tvCrashNow) void onCrashNow() {
		throw new RuntimeException("This is a crash");
	}

	/**
	 * Stores CRASH_APP_START as true and tells the user what the next launch will do.
	 */
	@OnClick(R.id.tvCrashStart) void onCrashStart() {
		LocalStorage.getInstance().setBool(NccApplication.CRASH_APP_START, true);
		Toast.makeText(this, "The app will crash the next time you start it", Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the secure-view status for the clicked radio button only when the click left it
	 * checked; any other view id is ignored.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		LocalStorage localStorage = LocalStorage.getInstance();

		// Check which radio button was clicked
		switch(view.getId()) {
		case R.id.radioAlways:
			if (checked)
				localStorage.setSecureViewStatus(SecureViewStatus.Always);
			break;
		case R.id.radioAsk:
			if (checked)
				localStorage.setSecureViewStatus(SecureViewStatus.Ask);
			break;
		case R.id.radioNever:
			if (checked)
				localStorage.setSecureViewStatus(SecureViewStatus.Never);
			break;
		}
	}

	/**
	 * Shows dialog 1, unlinks off the main thread, then dismisses the dialog, shows a toast and
	 * restarts at SplashActivity in a fresh task.
	 */
	private class UnlinkAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// wait until the unlinking flag is set
			boolean unlinking = LocalStorage.getInstance().getBool("offline_unlinking_account",false);
			// Rereads the stored flag with no pause until it is true; when onUnlink stored true
			// before execute, the first read already ends the wait.
			while (!unlinking){
				unlinking = LocalStorage.getInstance().getBool("offline_unlinking_account",false);
			}
			L.d("SettingsFragmentActivity","unlink");
			// The account is unlinked with true passed to AccountUtil, and cookies for
			// WSConfig.BASE are cleared after that.
			AccountUtil.unlink(SettingsFragmentActivity.this, true);
			CookieCleaner.from(SettingsFragmentActivity.this).clearCookieByUrl(WSConfig.BASE);


			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			dismissDialog(1);
			Toast.makeText(SettingsFragmentActivity.this, "Unlinked", Toast.LENGTH_SHORT).show();
			final Intent intent = new Intent(SettingsFragmentActivity.this, SplashActivity.class);
			intent.putExtra("UnlinkStatus", true);
			// NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
			// back cannot return to screens opened before the unlink; finish() then ends this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			SettingsFragmentActivity.this.finish();
		}
	}

	/**
	 * Base-class hooks around the diagnostics upload: dialog 2 is shown before the upload and
	 * dismissed after it, then a toast reports success or failure according to aBoolean.
	 */
	@Override
	protected void preUploadDiagnosticsTask() {
		showDialog(2);
	}

	@Override
	protected void proUploadDiagnosticsTask(Boolean aBoolean) {
		dismissDialog(2);
		showCenteredToast(aBoolean ? R.string.diagnostics_uploaded : R.string.diagnostics_upload_failed);
	}

	/**
	 * Centres the short toast on screen by combining both centre gravities with zero offsets.
	 */
	public void showCenteredToast(int resID) {
		Toast msg = Toast.makeText(this, resID, Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		msg.show();
	}
}
