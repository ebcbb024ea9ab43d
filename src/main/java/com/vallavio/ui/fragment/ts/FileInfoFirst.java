/*
 * Shows a cloud file's display name and type icon, and lets the user rename the shown title
 * through an edit dialog. A factory stores the file and an edit flag in the arguments;
 * onCreateView inflates and binds the views, then onViewCreated reads the arguments back to fill
 * them. The new name is kept only in the name view's text.
 */
package com.vallavio.ui.fragment.ts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.ui.dialog.EditBoxDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.FileUtil;
import com.vallavio.util.Utils;
import com.vallavio.R;

public class FileInfoFirst extends Fragment {
    @InjectView(R.id.icon)
    ImageView icon;
    @InjectView(R.id.name)
    public TextView name;
    @InjectView(R.id.edit_image_button)
    public ImageButton editImageButton;

    /**
     * Stores true under the edit flag, which onViewCreated turns into a visible edit button.
     */
    public static FileInfoFirst newInstance(CloudFile cloudFile) {
        Bundle args = new Bundle();
        args.putParcelable("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFile);
        args.putBoolean("PARAM_NO_EDIT", true);
        FileInfoFirst fileInfoFirst = new FileInfoFirst();
        fileInfoFirst.setArguments(args);
        return fileInfoFirst;
    }

    /**
     * Stores false under the edit flag, so the edit button is hidden; tapping the name view still
     * opens the rename dialog.
     */
    public static FileInfoFirst newInstanceNoEdit(CloudFile cloudFile) {
        Bundle args = new Bundle();
        args.putParcelable("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFile);
        args.putBoolean("PARAM_NO_EDIT", false);
        FileInfoFirst fileInfoFirst = new FileInfoFirst();
        fileInfoFirst.setArguments(args);
        return fileInfoFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_info_first, container, false);
        // Binding must follow inflation, because onViewCreated uses these fields right after this
        // returns.
        ButterKnife.inject(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CloudFile mCloudFile = getArguments().getParcelable("TrustedSharingActivity.PARAM_CLOUD_FILE");
        boolean noEdit = getArguments().getBoolean("PARAM_NO_EDIT");
        editImageButton.setVisibility(noEdit ? View.VISIBLE : View.GONE);


        // The title is derived from the file name by two helpers; the same title later picks the
        // file's icon.
        String title = Utils.modifyFileName(NccClientAndroid.getNameFromTracking(mCloudFile.getName()), mCloudFile);
        name.setText(title);
        editImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeName(name.getText().toString());
            }
        });
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeName(name.getText().toString());
            }
        });
        // Folders get a shared or plain folder icon; other files get an icon chosen from the
        // lowercased title and the MIME type.
        if (mCloudFile.isDirectory()) {
            if (mCloudFile.shared) {
                icon.setImageResource(R.drawable.ic_folder_shared_large);
            } else {
                icon.setImageResource(R.drawable.ic_folder_large);
            }
        } else {
            icon.setImageResource(FileUtil.getDrawableResourceIcon(title.toLowerCase(), mCloudFile.mimeType));
        }
    }

    /**
     * Opens an edit dialog prefilled with the current title. On accept, a non-blank entry replaces
     * the name view text; blank or whitespace-only input, and cancel, leave it unchanged.
     */
    private void changeName(String name) {
        EditBoxDialog dlg = EditBoxDialog.newInstance(getString(R.string.edit_name), null, name);
        dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                if (selectedValue.trim().length() != 0)
                    FileInfoFirst.this.name.setText(selectedValue);
            }

            @Override
            public void onCancel(String selectedValue) {

            }
        });
        dlg.yesButtonName = "Accept";
        dlg.noButtonName = "Cancel";
        dlg.show(getActivity());
    }
}
