/*
 * Adapts the trusted-sharing screen to add recipients to an existing share. It hides the option
 * panels, lists the addresses already shared with in a disabled message field, and cuts the pager
 * to one read-only file page. On share it sends the checked recipient list through the file's
 * cloud provider and handles the reply on the main thread. If the error text names existing
 * recipients, their tokens are marked selected before the error is toasted. On success it shows a
 * dialog whose close finishes the activity.
 */
package com.vallavio.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.myshares.RecipientsCallback;
import com.vallavio.model.Contact;
import com.vallavio.ui.fragment.ts.FileInfoFirst;
import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class AddTSRecipientsActivilty extends TrustedSharingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setScreen() {
        //hide settings
        mselectOptionLayout.setVisibility(View.GONE);
        mOptionsLayout.setVisibility(View.GONE);
        // set recipients already send to
        ArrayList<String> emails = getIntent().getStringArrayListExtra("TrustedSharingActivity.PARAM_EMAILS");
        String email = "";
        for (String e : emails) {
            if(email.length() != 0)
                email += ", " + e;
            else
                email += e;
        }
        customMessage.setText("This share is already send to: " + email);
        // Disabled so the user cannot edit the listing of existing recipients.
        customMessage.setEnabled(false);
    }

    @Override
    protected void setPageViewer() {
        //just add recipients, so first page is enough
        fileInfoFirst = FileInfoFirst.newInstanceNoEdit(mCloudFile);
        // The adapter reports exactly one page, so getItem is only asked for position 0, and any
        // other position throws.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return fileInfoFirst;

                    default:
                        throw new RuntimeException("impossible position: " + position);
                }
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
    }

    @Override
    protected void share() {
        ArrayList<String> to = checkForShare();

        // A request is sent only when checkForShare returns a non-null list; otherwise no dialog
        // opens.
        if(to != null){
            mProgressDialog = AppCompatProgressDialog.show(this, null, "Adding recipients...");
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();

            //send add recipients request
            String identityID = getIntent().getStringExtra("TrustedSharingActivity.PARAM_IDENTITY_ID");
            // The cast requires the provider for this file to be a MySharesCloudProvider; any
            // other type throws ClassCastException.
            MySharesCloudProvider cloudProvider = (MySharesCloudProvider) CloudProviderFactory.getCloudProvider(mCloudFile);
            cloudProvider.addRecipients(mCloudFile, identityID, to, new RecipientsCallback() {
                // Adding recipients only needs the patch result, so the get callback is left
                // empty.
                @Override
                public void onGetSuccessful(ArrayList<String> emails, String name) {}

                @Override
                public void onPatchSuccessful(final boolean status, final String error) {
                    final AddTSRecipientsActivilty ac = AddTSRecipientsActivilty.this;
                    // Posting to the main looper runs the dialog, token and toast updates on the
                    // UI thread, whichever thread delivers the callback.
                    Handler h = new Handler(ac.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            ac.hideProgressDialog();
                            if(status == false) {
                                //find recipients that are already shared
                                int index = error.indexOf("exist:");
                                if (index != -1){
                                    // find users in mContactsCompletionView and mark them as selected
                                    String email_temp = error.substring(index + 6);
                                    String[] emails = email_temp.trim().split(",");
                                    for(String email : emails) {
                                        //find contact by email
                                        List<Contact> contacts = (List)ac.mContactsCompletionView.getObjects();
                                        Contact emailObject = null;
                                        for (Contact c : contacts) {
                                            if (c.getValue().toLowerCase().equals(email.toLowerCase())) {
                                                emailObject = c;
                                                break;
                                            }
                                        }
                                        if (emailObject != null){
                                            //this user is already added, so mark its token as selected
                                            TokenCompleteTextView.TokenImageSpan objSpan = null;
                                            Editable text = ac.mContactsCompletionView.getText();
                                            // Tokens live as TokenImageSpans in the view's text,
                                            // so the whole text is scanned for the span whose
                                            // token is this contact.
                                            TokenCompleteTextView.TokenImageSpan[] spans = text.getSpans(0, text.length(), TokenCompleteTextView.TokenImageSpan.class);
                                            for (TokenCompleteTextView.TokenImageSpan span : spans) {
                                                if (span.getToken().equals(emailObject)) {
                                                    objSpan = span;
                                                    break;
                                                }
                                            }
                                            if(objSpan != null){
                                                // Selecting the token's view highlights a recipient
                                                // who already has the share, and invalidate redraws
                                                // the field so the change shows.
                                                objSpan.view.setSelected(true);
                                                ac.mContactsCompletionView.invalidate();
                                            }
                                        }
                                    }
                                }
                                // The raw error is toasted on every failure, whether or not any
                                // tokens were marked.
                                Toast.makeText(ac, error, Toast.LENGTH_SHORT).show();
                            }
                            else{
                                AddTSRecipientsSuccessDialog dialog = AddTSRecipientsSuccessDialog.newInstance();
                                // The activity finishes only when the dialog reports close, which
                                // happens from the dialog's timed auto-dismiss.
                                dialog.setCallback(new AddTSRecipientsSuccessDialog.AddTSRecipientsSuccessDialogCallback() {
                                    @Override
                                    public void onClose() {
                                        ac.finish();
                                    }
                                });
                                dialog.show(ac, null);
                            }
                        }
                    });
                }
            });
        }
    }
}
