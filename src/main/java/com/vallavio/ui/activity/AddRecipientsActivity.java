/*
 * Shows the device's email contacts in a filterable list so the user can tick recipients, and
 * returns the chosen set when Done is tapped. The caller's current selection arrives as a
 * parcelable list extra: entries with an id of zero or less are kept aside as manually entered
 * contacts, while the others tick matching device contacts. Manual contacts are always counted as
 * selected and are returned ahead of ticked ones. Done is dimmed and disabled while the selected
 * count is zero, and each edit in the search box refilters the adapter.
 */
package com.vallavio.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.vallavio.R;
import com.vallavio.model.Contact;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.adapter.ContactsAdapter;
import com.vallavio.util.Contacts;

import java.util.ArrayList;
import java.util.List;

public class AddRecipientsActivity extends BaseCheckPinDDActivity implements TextWatcher {


    public static final String TAG = AddRecipientsActivity.class.getSimpleName();

    @InjectView(R.id.search)
    EditText search;
    @InjectView(R.id.list)
    ListView list;
    @InjectView(R.id.empty)
    View empty;
    @InjectView(R.id.done_layout)
    LinearLayout doneLayout;


    private ContactsAdapter adapter;
    private List<Contact> manualContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancel is the default, so leaving by back or onCancelClick returns nothing; only
        // onDoneClick sets RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_add_recipients);

        ButterKnife.inject(this);

        list.setEmptyView(empty);
        search.addTextChangedListener(this);
        List<Contact> contacts = new ArrayList<Contact>();
        // Before API 23 the permission is granted at install; from 23 on, contacts load only if it
        // is granted now, otherwise the list starts empty and a toast explains why.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            List<Contact> allContacts = Contacts.getInstance(this).getContactsList();
            for(Contact c: allContacts){
                if(c.getType() == Contact.Type.EMAIL) {
                    // Only EMAIL entries are kept, each copied into a new Contact, so ticking rows
                    // changes these copies and not the objects returned by Contacts.
                    contacts.add(new Contact(c.getId(), c.getName(), c.getType(),c.getValue()));
                }
            }

        } else {
            Toast.makeText(this,getString(R.string.no_read_contacts_permission),Toast.LENGTH_SHORT).show();
        }
        adapter = new ContactsAdapter(this, contacts);
        list.setAdapter(adapter);

        manualContacts = new ArrayList<Contact>(0);
        // getParcelableArrayListExtra returns null when the extra is missing, and the loop below
        // needs a list, so callers must always pass this key.
        ArrayList<Contact> selected = getIntent().getParcelableArrayListExtra("AddRecipiensActivity.EXTRA_SELECTED");
        for (Contact sc : selected) {

            if (sc.getId() <= 0) {
                manualContacts.add(sc);
            } else {
                for (Contact c : contacts) {
                    if (sc.getId() > 0 && sc.getId() == c.getId()) {
                        c.setSelected(true);
                        break;
                    }
                }
            }
        }
        // The initial state comes from the size of the incoming list rather than a recount of
        // ticked rows.
        doneLayout.setAlpha(selected.size() > 0 ? 1f : 0.4f);
        doneLayout.setEnabled(selected.size() > 0);
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> adapter, View v, int i, long l) {
        // The selection flag lives on the Contact itself, so toggling it and calling
        // notifyDataSetChanged keeps the rows and the count below in step.
        Contact item = (Contact) adapter.getAdapter().getItem(i);
        item.setSelected(!item.isSelected());
        ((BaseAdapter) adapter.getAdapter()).notifyDataSetChanged();

        // Recounts from scratch on every click: manual contacts plus each ticked item; e.g. 2
        // manual and 1 ticked gives 3 and enables Done, while 0 manual with the last tick removed
        // gives 0 and dims it to 0.4.
        ContactsAdapter contactsAdapter = (ContactsAdapter) list.getAdapter();
        int count = manualContacts.size();
        for (Contact c : contactsAdapter.getItems()) {
            if (c.isSelected()) {
                count++;
            }
        }
        doneLayout.setAlpha(count > 0 ? 1f : 0.4f);
        doneLayout.setEnabled(count > 0);

    }



    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        // Each keystroke starts a new filter pass on the adapter; the other two TextWatcher
        // callbacks do nothing.
        adapter.getFilter().filter(charSequence);

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @OnClick(R.id.done_layout)
    public void onDoneClick() {
        Intent data = new Intent();
        final ContactsAdapter contactsAdapter = (ContactsAdapter) list.getAdapter();
        // The adapter is fetched first because this local list hides the ListView field from here
        // on; manual contacts go first in the result, then ticked device contacts in adapter
        // order.
        ArrayList<Contact> list = new ArrayList<Contact>(manualContacts.size());
        list.addAll(manualContacts);
        for (Contact c : contactsAdapter.getItems()) {
            if (c.isSelected()) {
                list.add(c);
            }
        }

        data.putParcelableArrayListExtra("AddRecipientsActivity.RESULT_CONTACTS", list);
        setResult(RESULT_OK, data);
        finish();
    }

    @OnClick(R.id.cancel_layout)
    public void onCancelClick() {
        finish();
    }


}
