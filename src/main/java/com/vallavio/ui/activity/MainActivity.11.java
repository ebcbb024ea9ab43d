package com.vallavio.ui.activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.Toast;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.Identity;
import com.vallavio.service.CopyMultiItems.ConflictController;
import com.vallavio.service.CopyMultiItems.CopyController;
import com.vallavio.service.MoveMultiItems.MoveController;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.adapter.LongPressFileListAdapter;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.targetselector.ChooseMoveDestinationActivity;
import com.vallavio.ui.targetselector.ChooseMultiItemsCopyDestinationActivity;
import com.vallavio.ui.targetselector.ChooseMultiItemsMoveDestinationActivity;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.radaee.viewlib.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {
	private FileListAdapter mFileListAdapter;

	private ArrayList<CloudFile> selectedFiles = new ArrayList<CloudFile>();
	private boolean allItemsAreSelected = false;

	private void onShortcutAction(CloudFile cloudFile, boolean shouldAdd) {
		// ShortcutManager exists only from API 25 (N_MR1). Older devices get a toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			ShortcutInfo pinShortcutInfo = null;
			try {
				shortcutManager.isRateLimitingActive();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The id combines account and file, e.g. account "a1" and file "f9" give "a1_f9".
			// Adding and re-enabling both match on this exact format.
			String shortcutID = cloudFile.getAccountId() + "_" + cloudFile.getFileId();
			if (shouldAdd) {
				// Check if the item was pinned, so it can be re-enabled
				boolean isPinned = false;
				// A pinned shortcut with the same id is rebuilt from its own label and intent. The
				// empty mime type means the icon comes from the label alone.
				List<ShortcutInfo> shortcutInfos = shortcutManager.getPinnedShortcuts();
				ShortcutInfo pinnedShortcut = null;
				for (ShortcutInfo si : shortcutInfos) {
					if (si.getId().equals(shortcutID)) {
						Icon icon = Icon.createWithResource(this, FileUtil.getNewDrawableResourceIcon(si.getShortLabel().toString(), ""));
						pinnedShortcut = new ShortcutInfo.Builder(this, si.getId())
								.setIcon(icon)
								.setShortLabel(si.getShortLabel().toString())
								.setIntent(si.getIntent())
								.build();
						isPinned = true;
						break;
					}
				}
				// Add shortcut
				if (isPinned && pinnedShortcut != null) {
					// Re-enable the shortcut because it was previously pinned
					shortcutManager.enableShortcuts(Arrays.asList(shortcutID));
					shortcutManager.addDynamicShortcuts(Arrays.asList(pinnedShortcut));
				} else if (shortcutManager.getDynamicShortcuts().size() < shortcutManager.getMaxShortcutCountPerActivity()) {
					CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile);
					Intent myIntent = new Intent(this, MainActivity.class);
					// The shortcut reopens MainActivity with ACTION_VIEW. These extras identify
					// the account and file the launch must show.
					myIntent.putExtra("param cloud provider account id", cloudFile.getAccountId());
					myIntent.putExtra("param cloud provider type", cloudFile.getProviderType());
					myIntent.putExtra("REQUEST_PARAM_CLOUD_PROVIDER_ACCOUNT_NAME", cp.getEmail());
					myIntent.putExtra("param file", cloudFile.getFileId());
					myIntent.putExtra("REQUEST_PARAM_FILE_NAME", FileUtil.modifyFileName(cloudFile));
					myIntent.setAction(Intent.ACTION_VIEW);
					String fileName = FileUtil.modifyFileName(cloudFile);
					Icon myIcon = Icon.createWithResource(this, FileUtil.getNewDrawableResourceIcon(fileName, cloudFile.mimeType));
					pinShortcutInfo = new ShortcutInfo.Builder(this, shortcutID)
							.setIcon(myIcon)
							.setShortLabel(FileUtil.modifyFileName(cloudFile))
							.setIntent(myIntent)
							.build();
					// addDynamicShortcuts returns false when the call is rate-limited, so the
					// failure toast covers that case too.
					if (shortcutManager.addDynamicShortcuts(Arrays.asList(pinShortcutInfo))) {
						Toast.makeText(this, "Shortcut is added", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "Failed to add shortcut", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Reached only for new shortcuts when the dynamic limit is full.
					Toast.makeText(this, "You reached the limit of dynamic shortcuts. Please remove some", Toast.LENGTH_SHORT).show();
				}
			} else {
				FileUtil.removeShortcut(this, cloudFile);
			}
		} else {
			Toast.makeText(this, "This feature is available in version 7 and above", Toast.LENGTH_SHORT).show();
		}
	}

	private void onMMSAction(CloudFile cloudFile) {
		try {
			File file;
			// A file saved for offline use is read from its local copy. Otherwise the download
			// cache path is checked. If neither file exists, it is downloaded in MMS mode.
			if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
				file = FileUtil.getOfflineFile(this, cloudFile);
			} else {
				file = FileUtil.getFilePath(cloudFile.getName(), cloudFile, true);
			}
			if (file.exists()) {
				mmsFile(file);
			} else {
				downloadFile(cloudFile, FileDownloadMode.MMS);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void onSelectAllAction() {
		// Toggle: a second call clears the selection. The list is cleared before refilling so
		// items are not added twice.
		allItemsAreSelected = !allItemsAreSelected;
		selectedFiles.clear();
		if (allItemsAreSelected) {
			for (int i = 0; i < mFileListAdapter.getCount(); i++) {
				CloudFile cloudFile = mFileListAdapter.getItem(i);
				selectedFiles.add(cloudFile);
			}
		}
		((LongPressFileListAdapter) mFileListAdapter).setSelectedFile(selectedFiles);
		mFileListAdapter.notifyDataSetChanged();
		updateTitleForSelection();
	}

	private void updateTitleForSelection() {
		// An empty title is shown when nothing is selected.
		if (selectedFiles.size() > 0) {
			setTitle(selectedFiles.size() + " selected");
		} else {
			setTitle("");
		}
	}

	private void onMultiSharingAction() {
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		Identity identity = hasIdentityForTS();
		if (identity != null) {
			// The counter holds -1 when TOP/HIGH files belong to different identities, and the
			// loop stops at the first mismatch. Files of other sensitivity are ignored. Example:
			// HIGH files with identities A, A, B give -1; TOP files A, A plus one LOW file give 2.
			int topSensitiveFiles = 0;
			String topSensitiveIdentityID = null;
			for (CloudFile cloudFile : selectedFiles) {
				// parsePolicy must run before the sensitivity and parsed identity are read below.
				cloudFile.parsePolicy(this);
				if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
					topSensitiveFiles++;
					if (topSensitiveIdentityID == null) {
						topSensitiveIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
					} else {
						String otherIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
						if (!topSensitiveIdentityID.equals(otherIdentityID)) {
							topSensitiveFiles = -1;
							break;
						}
					}
				}
			}
			// Not allowed for items with different identities
			if (topSensitiveFiles == -1) {
				showMessage(getString(2131362063), "It is not allowed to share Top/High Sensitive items with different identities");
				return;
			}
			// Contains Top/High sensitive files
			if (topSensitiveFiles != 0) {
				// Sensitive items need identity verification against the one shared identity
				// first. Without such items, sharing starts with a null identity.
				verifyIdentityDialog("action_trusted_shared_multi", topSensitiveIdentityID, null, null, false);
			} else {
				shareSelectedItems(null);
			}
		} else {
			showMessage(getString(2131362063), "You need to have a corporate account in order to use this feature");
		}
	}

	private void shareSelectedItems(final String topSensitiveIdentityID) {
		pickIdentityForTS(new HandleFileActivity.PickIdentity() {
			@Override
			public void onSelected(Identity identity) {
				TrustedSharingMultiItemsActivity.start(MainActivity.this, selectedFiles, identity.getIdentityId(), topSensitiveIdentityID);
				// This screen closes two seconds after the sharing screen is started.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.onBackPressed();
					}
				}, 2000);
			}
		});
	}

	private void onCopyAllAction() {
		// An empty selection stops here, before the destination chooser opens.
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		ChooseMultiItemsCopyDestinationActivity.startForResult(this);
	}

	@Override
	protected void copySelectedItemsToFolder(final CloudFile folder) {
		if (!folder.canAccess()) {
			MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(2131362214));
			dlg.show(this);
			return;
		}
		// While the activity is paused this retries every 500 ms, so the access check and dialogs
		// run again only after it resumes. There is no retry limit.
		if (pause) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					copySelectedItemsToFolder(folder);
				}
			}, 500);
		} else {
			boolean allowMove = checkCopyMoveRecursion(folder);
			if (!allowMove) {
				showMessage(getString(2131362063), "It is not allowed to copy a folder on itself");
				return;
			}
			// One shared-locked item blocks the whole operation. A locked folder gets the generic
			// message, while a locked file's message includes its name.
			CloudFile sharedLockedFile = checkForSharedLockedItem();
			if (sharedLockedFile != null) {
				String msg = getString(2131362213, FileUtil.modifyFileName(sharedLockedFile));
				if (sharedLockedFile.isDirectory()) {
					msg = getString(2131362214);
				}
				MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", msg);
				dlg.show(this);
			} else {
				int topSensitiveFiles = 0;
				String topSensitiveIdentityID = null;
				for (CloudFile cloudFile : selectedFiles) {
					cloudFile.parsePolicy(this);
					if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
						topSensitiveFiles++;
						if (topSensitiveIdentityID == null) {
							topSensitiveIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
						} else {
							String otherIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
							if (!topSensitiveIdentityID.equals(otherIdentityID)) {
								topSensitiveFiles = -1;
								break;
							}
						}
					}
				}
				// Not allowed for items with different identities
				if (topSensitiveFiles == -1) {
					showMessage(getString(2131362063), "It is not allowed to copy Top/High Sensitive items with different identities");
					return;
				}
				// Contains Top/High sensitive files
				if (topSensitiveFiles != 0) {
					// Sensitive items go through identity verification with the target folder
					// attached. Other selections go straight to the conflict check.
					verifyIdentityDialog("action_copy_multi", topSensitiveIdentityID, folder, null, false);
				} else {
					checkConflictBeforeCopingSelectedItemsToFolder(null, folder);
				}
			}
		}
	}

	/**
	 * Returns the first shared-locked item, or null when none is found or the selection is empty.
	 */
	private CloudFile checkForSharedLockedItem() {
		CloudFile sharedLockedFile = null;
		for (CloudFile cloudFile : selectedFiles) {
			if (cloudFile.sharedLocked) {
				sharedLockedFile = cloudFile;
				break;
			}
		}
		return sharedLockedFile;
	}

	private void checkConflictBeforeCopingSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		ConflictController conflictController = new ConflictController(MainActivity.this, selectedFiles, folder);
		conflictController.setCallback(new ConflictController.ConflictControllerCallback() {
			@Override
			public void onFinish(String fileName, boolean isFolder) {
				// A null name means no conflict, so copying starts at once. Otherwise the user
				// must confirm "Keep Both". Cancel leaves the selection untouched.
				if (fileName == null) {
					copyTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
				} else {
					NccAlertBuilder builder = new NccAlertBuilder(MainActivity.this);
					if (selectedFiles.size() == 1) {
						builder.setMessage("A file or folder \"" + fileName + "\" already exists. Do you want to keep both?");
					} else {
						builder.setMessage("File or folder with the same name already exists. Do you want to keep both?");
					}
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Do nothing
						}
					});
					builder.setPositiveButton("Keep Both", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							copyTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
						}
					});
					builder.show();
				}
			}
		});
		conflictController.check();
	}

	private void copyTopSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		CopyController copyController = new CopyController(MainActivity.this, selectedFiles, folder, topSensitiveIdentityID);
		copyController.setCallback(new CopyController.CopyControllerInterface() {
			@Override
			public void onFinish(String errorMessage) {
				// An empty message means every item was copied; otherwise it lists the failures.
				// It must not be null.
				if (errorMessage.length() == 0) {
					if (selectedFiles.size() > 1) {
						showCentreToast("Items are successfully uploaded");
					} else {
						showCentreToast("Item is successfully uploaded");
					}
				} else {
					showCentreToast("The following file(s) were not copied: " + errorMessage);
				}
				// The selection is cleared only on finish, not on cancel.
				selectedFiles.clear();
			}

			@Override
			public void onCancel() {
				showCentreToast("Process is canceled");
			}
		});
		copyController.start();

		// This screen is left right after the copy starts. Results arrive later through the
		// callback.
		onBackPressed();
	}

	private void onMoveAllAction() {
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		ChooseMultiItemsMoveDestinationActivity.startForResult(this);
	}

	@Override
	protected void moveSelectedItemsToFolder(final CloudFile folder) {
		if (!folder.canAccess()) {
			MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(2131362214));
			dlg.show(this);
			return;
		}
		if (pause) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					moveSelectedItemsToFolder(folder);
				}
			}, 500);
		} else {
			boolean allowMove = checkCopyMoveRecursion(folder);
			if (!allowMove) {
				showMessage(getString(2131362063), "It is not allowed to move a folder on itself");
				return;
			}
			CloudFile sharedLockedFile = checkForSharedLockedItem();
			if (sharedLockedFile != null) {
				String msg = getString(2131362213, FileUtil.modifyFileName(sharedLockedFile));
				if (sharedLockedFile.isDirectory()) {
					msg = getString(2131362214);
				}
				MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", msg);
				dlg.show(this);
			} else {
				int topSensitiveFiles = 0;
				String topSensitiveIdentityID = null;
				for (CloudFile cloudFile : selectedFiles) {
					cloudFile.parsePolicy(this);
					if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
						topSensitiveFiles++;
						if (topSensitiveIdentityID == null) {
							topSensitiveIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
						} else {
							String otherIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
							if (!topSensitiveIdentityID.equals(otherIdentityID)) {
								topSensitiveFiles = -1;
								break;
							}
						}
					}
				}
				// Not allowed for items with different identities
				if (topSensitiveFiles == -1) {
					showMessage(getString(2131362063), "It is not allowed to move Top/High Sensitive items with different identities");
					return;
				}
				// Contains Top/High sensitive files
				if (topSensitiveFiles != 0) {
					verifyIdentityDialog("action_move_multi", topSensitiveIdentityID, folder, null, false);
				} else {
					// Non-sensitive selections pass a null identity, as in the copy path.
					checkConflictBeforeMovingSelectedItemsToFolder(null, folder);
				}
			}
		}
	}

	private void checkConflictBeforeMovingSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		ConflictController conflictController = new ConflictController(MainActivity.this, selectedFiles, folder);
		conflictController.setCallback(new ConflictController.ConflictControllerCallback() {
			@Override
			public void onFinish(String fileName, boolean isFolder) {
				if (fileName == null) {
					moveTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					if (selectedFiles.size() == 1) {
						builder.setMessage("A file or folder \"" + fileName + "\" already exists. Do you want to keep both?");
					} else {
						builder.setMessage("File or folder with the same name already exists. Do you want to keep both?");
					}
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Do nothing
						}
					});
					builder.setPositiveButton("Keep Both", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							moveTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
						}
					});
					builder.create().show();
				}
			}
		});
		conflictController.check();
	}

	private void moveTopSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		MoveController moveController = new MoveController(MainActivity.this, selectedFiles, folder, topSensitiveIdentityID);
		moveController.setCallback(new CopyController.CopyControllerInterface() {
			@Override
			public void onFinish(String errorMessage) {
				// Same contract as the copy callback: an empty message means full success.
				if (errorMessage.length() == 0) {
					showCentreToast(2131362091);
				} else {
					showCentreToast("The following file(s) were not moved: " + errorMessage);
				}
				selectedFiles.clear();
			}

			@Override
			public void onCancel() {
				showCentreToast("Process is canceled");
			}
		});
		moveController.start();
		// Leaves this screen without waiting for the move to finish.
		onBackPressed();
	}

	/**
	 * Rejects a target that is one of the selected items or lies anywhere inside one. For each
	 * item the target's parent chain is walked up to the root (getParent returns null). Example:
	 * moving folder X into X/Y/Z fails because Z's ancestors are Y and then X. Returns false on
	 * the first match.
	 */
	private boolean checkCopyMoveRecursion(CloudFile folder) {
		boolean allowMove = true;
		for (CloudFile items : selectedFiles) {
			if (items.getFileId().equals(folder.getFileId())) {
				allowMove = false;
				break;
			} else {
				CloudFile parentFolder = folder.getParent(this);
				while (parentFolder != null) {
					if (items.getFileId().equals(parentFolder.getFileId())) {
						allowMove = false;
						break;
					}
					parentFolder = parentFolder.getParent(this);
				}
				if (!allowMove) {
					break;
				}
			}
		}
		return allowMove;
	}

	private void onMultiDeletionAction() {
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		NccAlertBuilder builder = new NccAlertBuilder(this);
		// With one item the dialog shows its name and whether it is a folder or a file.
		if (selectedFiles.size() > 1) {
			builder.setTitle("Delete " + selectedFiles.size() + " items?");
			builder.setMessage("Are you sure you want to delete these items?");
		} else {
			builder.setTitle(selectedFiles.get(0).getName());
			if (selectedFiles.get(0).isDirectory()) {
				builder.setMessage("Are you sure you want to delete this folder?");
			} else {
				builder.setMessage("Are you sure you want to delete this file?");
			}
		}
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Back is pressed before deletion starts, so the selection list must still hold
				// the items at this point.
				onBackPressed();
				multDeletionByStep();
			}
		});
		builder.show();

	}

	/**
	 * Precondition: selectedFiles is not empty. Shared-locked items at the head are dropped
	 * without a message, and the next head is tried. A deletable head is passed to
	 * deleteSingleCloudFile and is not removed from the list here.
	 */
	private void multDeletionByStep() {
		CloudFile cloudFile = selectedFiles.get(0);
		if (!cloudFile.sharedLocked) {
			deleteSingleCloudFile(cloudFile, cloudFile.isDirectory());
		} else {
			selectedFiles.remove(0);
			if (selectedFiles.size() > 0) {
				multDeletionByStep();
			}
		}
	}

	/**
	 * Shared-locked items are never sent for deletion; only a message is shown. A locked folder
	 * gets the generic text, while a file's name is included.
	 */
	public void onDeleteAction(final CloudFile cloudFile, final boolean isFolder) {
		if (!cloudFile.sharedLocked) {
			deleteFileRequest(cloudFile, isFolder);
		} else {
			MessageDialogFragment dlg;
			if (cloudFile.isDirectory()) {
				dlg = MessageDialogFragment.newInstance("e-Share", getString(2131362214));
			} else {
				dlg = MessageDialogFragment.newInstance("e-Share", getString(2131362213, FileUtil.modifyFileName(cloudFile)));
			}
			dlg.show(this);
		}
	}

	private void onMoveAction(final CloudFile file) {
		// Without a network the destination chooser is not opened.
		if (!CommonUtil.isNetworkAvailable(MainActivity.this)) {
			showMessage(MainActivity.this.getString(2131362063), MainActivity.this.getString(2131362173));
		} else {
			ChooseMoveDestinationActivity.startForResult(this, file);
		}
	}
}
