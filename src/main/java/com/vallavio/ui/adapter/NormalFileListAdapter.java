/*
 * Adapter for the standard file list, where each row has an overflow button that opens the file
 * menu. A tap on the button posts an OpenFileMenu event holding the row's file and the button
 * itself. The populate overrides run the base binding first and then decide whether the button is
 * shown. Offline, recent and search adapters extend this class and reuse its holder.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.view.View;

import butterknife.InjectView;
import butterknife.OnClick;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.dao.CloudFileService;

import de.greenrobot.event.EventBus;

public class NormalFileListAdapter extends FileListAdapter {
    private final EventBus bus;

    public NormalFileListAdapter(Context context, EventBus bus) {
        super(context);
        this.bus = bus;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_item_file;
    }

    @Override
    protected FileListAdapter.ViewHolder buildProvider(View view, Context ctx) {
        return new ViewHolder(view, ctx);
    }

    class ViewHolder extends FileListAdapter.ViewHolder {
        @InjectView(R.id.overflow)
        View overflow;

        public ViewHolder(View view, Context ctx) {
            super(view, ctx);
        }

        @OnClick(R.id.overflow)
        void onOverflowClick() {
            // The button view travels with the event so a listener has a view to place the menu
            // against.
            bus.post(new OpenFileMenu(file, overflow));
        }

        @Override
        protected void populateFileMetaInfo(CloudFile cloudFile) {
            super.populateFileMetaInfo(cloudFile);

            // Items inside an offline folder get no menu; every other file shows one.
            if (cloudFile.isFolderOffline) {
                this.overflow.setVisibility(View.GONE);
            } else {
                this.overflow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void populateViewOnFile(CloudFile cloudFile) {
            super.populateViewOnFile(cloudFile);

            // Offline items show their versioned view items; the offline icon is set INVISIBLE,
            // which hides it but keeps its space in the row.
            if (cloudFile.isFolderOffline) {
                versonedViewItems(cloudFile);

                mOfflineIcon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void populateViewOnFolder(CloudFile cloudFolder) {
            super.populateViewOnFolder(cloudFolder);

            // Shared items come first. Folders shared with me get a menu only on API 25 (N_MR1) or
            // later, while other shared folders always get one.
            if (cloudFolder instanceof ShareFile) {
                if (cloudFolder.getProviderType().equals(CloudProviderType.SHAREDWITHME.name())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        this.overflow.setVisibility(View.VISIBLE);
                    } else {
                        this.overflow.setVisibility(View.GONE);
                    }
                } else {
                    this.overflow.setVisibility(View.VISIBLE);
                }
            } else if (cloudFolder.isFolderOffline) {
                this.overflow.setVisibility(View.GONE);
            } else if (cloudFolder.getProviderType().equals(CloudProviderType.GOOGLE_TEAMDRIVE.name())) {
                // Team drive roots have no menu; nested folders do
                if (mParentFolder == null) {
                    // When the holder has no provider, one is taken from the factory for this
                    // folder. The parent is then looked up through CloudFileService, and the menu
                    // is hidden when no parent is found or the parent's path is "/".
                    CloudProvider cloudProvider = mCloudProvider;
                    if (cloudProvider == null) {
                        cloudProvider = CloudProviderFactory.getCloudProvider(cloudFolder);
                    }
                    CloudFileService cloudFileService = CloudFileService.getInstance();
                    CloudFile file = cloudFileService.findParentByFileId(cloudFolder.getFileId(), cloudProvider);
                    if (file != null && !file.getPath().equals("/")) {
                        this.overflow.setVisibility(View.VISIBLE);
                    } else {
                        this.overflow.setVisibility(View.GONE);
                    }
                } else if (!mParentFolder.getPath().equals("/")) {
                    this.overflow.setVisibility(View.VISIBLE);
                } else {
                    this.overflow.setVisibility(View.GONE);
                }
            } else {
                // Every other folder gets a menu.
                this.overflow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Event posted by a tap on the overflow button.
     */
    public static class OpenFileMenu {
        public final CloudFile file;
        public final View overflow;

        public OpenFileMenu(CloudFile file, View overflow) {
            this.file = file;
            this.overflow = overflow;
        }
    }

}
