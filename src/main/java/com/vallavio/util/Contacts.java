/*
 * Keeps an in-memory, sorted list of the device's contacts that have a phone number or email.
 * getInstance creates the single instance on first call and starts a background load. The
 * AsyncTask queries the contacts provider and, for each contact, looks up the first phone number
 * and first email; onPostExecute then swaps the finished list in. getContactsList returns a copy,
 * which stays empty until that load completes.
 */
package com.vallavio.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.vallavio.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Contacts {
    /**
     * Context passed to the first getInstance call; contexts given in later calls are ignored.
     */
    private Context mContext;
    private static Contacts sInstance;
    public static final String TAG = Contacts.class.getSimpleName();

    private static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER};


    /**
     * Replaced wholesale by onPostExecute rather than mutated, so copies handed out earlier keep
     * their contents.
     */
    private List<Contact> mContactsList = new ArrayList<Contact>();

    private Contacts(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so two first calls cannot both create and load an instance; the load starts
     * only once.
     */
    public static synchronized Contacts getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Contacts(context);
            sInstance.load();
        }
        return sInstance;
    }

    private void load() {
        ContactsLoaderAsyncTask asyncTask = new ContactsLoaderAsyncTask();
        asyncTask.execute();
    }

    public List<Contact> getContactsList() {
        return new ArrayList<>(mContactsList);
    }


    private class ContactsLoaderAsyncTask extends AsyncTask<Void, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(Void... voids) {
            List<Contact> contacts = new ArrayList<Contact>();
            Cursor contactData = null;
            try {
                contactData = mContext.getContentResolver()
                        .query(ContactsContract.Contacts.CONTENT_URI,
                                PROJECTION,
                                null,
                                null,
                                null);

                if (contactData == null) return contacts;

                // Columns are read by position in PROJECTION: 0 is the id, 1 the display name, 2
                // the has-phone flag.
                while (contactData.moveToNext()) {
                    long id = contactData.getLong(0);
                    String name = contactData.getString(1);
                    boolean hasPhoneNumber = contactData.getInt(2) > 0;

                    // Both lookups run one extra query each per contact, even when the contact has
                    // no phone number.
                    final String phoneNumber = extractPhoneNumber(id);
                    final String email = extractEmail(id);

                    // One contact can yield two entries, a PHONE entry and an EMAIL entry with the
                    // same id and name; a contact with neither yields none.
                    if (hasPhoneNumber && name != null && phoneNumber != null && !CommonUtil.isEmpty(phoneNumber)) {
                       Contact contact = new Contact(id, name, Contact.Type.PHONE, phoneNumber);
                        contacts.add(contact);
                    }

                    if (name != null && email != null && !CommonUtil.isEmpty(email)) {
                        Contact contact1 = new Contact(id, name, Contact.Type.EMAIL, email);
                        contacts.add(contact1);
                    }
                }
            } finally {
                if (contactData != null) {
                    contactData.close();
                }
            }

            // Ordered by Contact's natural ordering.
            Collections.sort(contacts);

            return contacts;
        }

        /**
         * Returns the DATA column of the first email row for the contact id, or null when the
         * query returns no cursor or no row; the cursor is closed on every path.
         */
        private String extractEmail(long id) {
            Cursor emailCursor = null;

            try {
                emailCursor = mContext.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(id)},
                                null);

                if (emailCursor == null) return null;
                if (!emailCursor.moveToFirst()) return null;

                final int emailColIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                return emailCursor.getString(emailColIndex);
            } finally {
                if (emailCursor != null) {
                    emailCursor.close();
                }
            }
        }

        /**
         * Uses the same pattern for phone numbers: the NUMBER column of the first matching row, or
         * null.
         */
        private String extractPhoneNumber(long id) {
            Cursor phoneNumberCursor = null;
            try {
                phoneNumberCursor = mContext.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(id)},
                                null);
                if (phoneNumberCursor == null) return null;
                if (!phoneNumberCursor.moveToFirst()) return null;

                final int phoneColIndex = phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                return phoneNumberCursor.getString(phoneColIndex);

            } finally {
                if (phoneNumberCursor != null) {
                    phoneNumberCursor.close();
                }
            }
        }

        /**
         * Runs on the main thread after doInBackground and publishes the list for getContactsList.
         */
        @Override
        protected void onPostExecute(List<Contact> contacts) {
            mContactsList = new ArrayList<Contact>(contacts);
        }
    }
}
