/*
 * Shows a single-choice list of the user's identities and reports the chosen identity ID through
 * SelectIdentityCallback. newInstance stores the title and the optional default and enforced IDs
 * in the arguments. When the dialog is built, getIdentities writes each row's identity ID, the
 * default's position and the disabled positions back into those same arguments, and the list setup
 * and the click handler read them from there. Tapping a disabled row explains why it cannot be
 * chosen instead of selecting it.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.R;

import java.util.ArrayList;
import java.util.List;

public class SelectIdentityDialog extends BaseRetainDialog {

   /**
    * May be left unset; every use checks for null, so a plain selection then only dismisses the
    * dialog.
    */
   private SelectIdentityCallback mIdentityCallback;

   public SelectIdentityDialog() {
   }

   public void setmIdentityCallback(SelectIdentityCallback mIdentityCallback) {
      this.mIdentityCallback = mIdentityCallback;
   }

   /**
    * Relies on the base class's two-argument createArg, passing an empty message. "default" and
    * "enforced" are added only when non-null, so an absent key later reads as null, and a null
    * enforced ID blocks nothing.
    */
   private void createArg(String title, String defaultIdentityID, String enforcedIdentityId) {
      createArg(title, "");
      Bundle args = getArgs();
      if (defaultIdentityID != null) {
         args.putString("default", defaultIdentityID);
      }
      if (enforcedIdentityId != null) {
         args.putString("enforced", enforcedIdentityId);
      }
      setArguments(args);
   }

   public static SelectIdentityDialog newInstance(String title, String defaultIdentityID, String enforcedIdentityId) {
      SelectIdentityDialog dialog = new SelectIdentityDialog();
      dialog.createArg(title, defaultIdentityID, enforcedIdentityId);
      return dialog;
   }


   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getArgs().getString("title"));
      setupListView();
      builder.setView(mListView);
      builder.setNegativeButton(R.string.cancel, null);
      return builder.create();
   }

   ListView  mListView;
   DisabledAdapter mAdapter;

   private void setupListView() {
      mListView = new ListView(getActivity());
      // This call has to come before the reads below, because it is what writes "current",
      // "values" and "disabled". With no identities only "disabled" is written, so "current" reads
      // as the getInt default of 0.
      String[] identities = getIdentities(getArgs().getString("default"));

      mAdapter = new DisabledAdapter(getActivity(), identities);
      int current = getArgs().getInt("current");
      ArrayList<Integer> disabled = getArgs().getIntegerArrayList("disabled");
      // The current position joins the disabled ones, so its row is drawn disabled while
      // setItemChecked still shows it as checked.
      disabled.add(current);
      mAdapter.disabledItems.addAll(disabled);
      mListView.setAdapter(mAdapter);
      mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      mListView.setItemChecked(current, true);
      mListView.setOnItemClickListener(onItemClickListener);
   }

   /**
    * Handles three cases for the tapped position i. The current row shows a toast, a disabled row
    * explains itself, and any other row reports values[i] and closes the dialog.
    */
   AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
         int cur = getArgs().getInt("current");

         String[] values = getArgs().getStringArray("values");

         if (i != cur) {
            ArrayList<Integer> disabled = getArgs().getIntegerArrayList("disabled");
            if (disabled.contains(i)) {
               // Single-choice mode has already moved the check to the tapped row, so it is put
               // back on the current one.
               mListView.setItemChecked(cur, true);
               showPolicyPrompt(values[i]);
            } else {
               //if we are selecting a different one
               if ( i < values.length  && mIdentityCallback != null) {
                  mIdentityCallback.onSelectedIdentity(values[i]);
               }
               dismiss();
            }
         } else {
            Toast msg = Toast.makeText(getActivity(), "This identity is already selected", Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
         }
      }
   };

   /**
    * For a disabled identity, reason codes -1 and -2 are reported to the callback as a selection,
    * without dismissing. Any other reason shows the identity's recovery key label. An enabled
    * identity reaches this method only because a different enforced ID was set.
    */
   private void showPolicyPrompt(String identityID) {
      IdentityService service = IdentityService.from(getActivity());
      Identity identity = service.getIdentityByID(identityID);
      if (!identity.isEnable()) {

         // these disable reasons are resolved by selecting the identity again
         if (identity.getDisableReason() == -1
               || identity.getDisableReason() == -2) {

            showReAuthenticateMessage(identity);
         } else {
            Toast msg = Toast.makeText(getActivity(), identity.getRecoveryKeyLabel(), Toast.LENGTH_LONG);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
         }

      } else {
         //identity is enabled but another identity is enforced
         Toast msg = Toast.makeText(getActivity(), R.string.policy_identity_enforced, Toast.LENGTH_LONG);
         msg.setGravity(Gravity.CENTER, 0, 0);
         msg.show();
      }
   }

   private void showReAuthenticateMessage(Identity identity) {
      if (mIdentityCallback != null){
         mIdentityCallback.onSelectedIdentity(identity.getIdentityId());
      }
   }

   /**
    * Only the row view's enabled state is set. ArrayAdapter still reports every item as enabled,
    * so taps on disabled rows reach the click listener, which checks the disabled list itself.
    */
   public static class DisabledAdapter extends ArrayAdapter<String> {

      public List<Integer> disabledItems = new ArrayList<>();

      public DisabledAdapter(Context context, String[] objects) {
         super(context, R.layout.support_simple_spinner_dropdown_item, objects);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view = super.getView(position, convertView, parent);

         // Set the disabled state based on the position.
         view.setEnabled(!disabledItems.contains(position));

         return view;
      }
   }

   /**
    * Rows follow the order of getAllForSelect. An identity is disabled when it is not enabled, or
    * when an enforced ID is set and differs from its own. For example, with enforced "B" and
    * enabled identities A, B and C, positions 0 and 2 are disabled. "current" stays -1 when
    * currentIdentityID matches no identity.
    */
   private String[] getIdentities(String currentIdentityID) {
      IdentityService identityService = IdentityService.from(getActivity());

      ArrayList<Identity> identities = identityService.getAllForSelect();
      String[] items = new String[0];
      ArrayList<Integer> disabled = new ArrayList<>();

      if (identities.size() == 0) {
         //the user has no identities
      } else {
         String enforcedIdentityId = getEnforcedIdentity();
         items = new String[identities.size()];

         String[] values = new String[identities.size()];

         int current = -1;
         for (int i = 0; i < identities.size(); i++) {
            Identity identity = identities.get(i);
            values[i] = identity.getIdentityId();
            if (identity.getIdentityId().equals(currentIdentityID)) {
               current = i;
            }
            if (!identity.isEnable() || (enforcedIdentityId != null && !identity.getIdentityId().equals(enforcedIdentityId))) {
               //add to the disabled if not enabled or not the enforced identity.
               disabled.add(i);
            }

            // The label is the friendly name followed by the organization identity's friendly name
            // in parentheses, or else the identity's own name, with no space between them. For
            // example, "Laptop" with organization name "Office" gives "Laptop(Office)".
            StringBuilder builder = new StringBuilder();
            builder.append(identity.getFriendlyName());

            Identity corporateIdentity = identityService.getIdentityByID(identity.getOrganizationIdentityId());
            if (corporateIdentity != null) {
               builder.append("(").append(corporateIdentity.getFriendlyName()).append(")");
            } else if (!TextUtils.isEmpty(identity.getName())) {
              builder.append("(").append(identity.getName()).append(")");
            }
            items[i] = builder.toString();
         }
         getArgs().putInt("current", current);
         getArgs().putStringArray("values", values);
      }
      getArgs().putIntegerArrayList("disabled", disabled);

      return items;
   }

   private String getEnforcedIdentity() {
      return getArgs().getString("enforced");
   }

   public void show(Context context) {
      super.show(context, "SelectIdentityDialog");
   }

   public interface SelectIdentityCallback {
      void onSelectedIdentity(String identityId);
   }
}
