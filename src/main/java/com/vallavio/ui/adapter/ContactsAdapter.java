/*
 * Shows contacts with a name, a value and a selection mark, and filters them by text. Rows are
 * drawn from mItems. The first filter run saves the full list in mOriginalValues, and each later
 * run rebuilds mItems from that snapshot, so a search can narrow and then widen again without
 * losing contacts. getItems gives back the full list rather than the subset on screen.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import com.vallavio.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.model.Contact;
import com.vallavio.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements Filterable {
    public static final String TAG = ContactsAdapter.class.getSimpleName();
    private final LayoutInflater mLayoutInflater;
    private List<Contact> mItems;
    private List<Contact> mOriginalValues;
    private ContactFilter filter;

    /**
     * The given list is copied, so later changes to the caller's list do not reach the adapter.
     */
    public ContactsAdapter(Context context, List<Contact> items) {
        this.mItems = new ArrayList<Contact>(items);
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Contact getItem(int i) {
        return mItems.get(i);
    }

    /**
     * Ids are declared stable because each one comes from the contact itself, not its position, so
     * a contact keeps its id when filtering moves it.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder h;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_contact, viewGroup, false);
            h = new ViewHolder(view);
            view.setTag(h);
        } else {
            h = (ViewHolder) view.getTag();
        }

        Contact contact = getItem(i);
        Utils.setValueOrHide(contact.getName(), h.name);
        Utils.setValueOrHide(contact.getValue(), h.value);
        // The image is set in both branches, so a reused row always shows the current contact's
        // selection.
        if (contact.isSelected())
            h.checkbox.setImageResource(R.drawable.contact_checked);
        else
            h.checkbox.setImageResource(R.drawable.contact_unchecked);

        return view;
    }

    public List<Contact> getItems() {
        return mOriginalValues != null ? mOriginalValues : mItems;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new ContactFilter();
        return filter;
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            FilterResults results = new FilterResults();
            // The snapshot is taken only once, before the first narrowing, so every later run
            // starts from all contacts and not from the previous result.
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<Contact>(mItems);
            }
            // A null or empty query returns a fresh copy of every contact.
            if (filter == null || filter.length() == 0) {
                ArrayList<Contact> list = new ArrayList<Contact>(mOriginalValues);
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<Contact> values = new ArrayList<Contact>(mOriginalValues);
                int count = values.size();
                ArrayList<Contact> newValues = new ArrayList<Contact>();
                for (int i = 0; i < count; i++) {
                    Contact contact = values.get(i);
                    // Matching is a case-sensitive substring test on the name or the value, and
                    // empty fields are skipped: for the query "an", "Joanne" matches but "Anna"
                    // does not.
                    if ((!TextUtils.isEmpty(contact.getName()) && contact.getName().contains(filter))
                            || (!TextUtils.isEmpty(contact.getValue()) && contact.getValue().contains(filter)))
                        newValues.add(contact);
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android's Filter calls publishResults on the UI thread, so mItems is replaced there
            // while performFiltering works on its own copies.
            mItems = (List<Contact>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    static class ViewHolder {
        @InjectView(R.id.name)
        TextView name;
        @InjectView(R.id.value)
        TextView value;
        @InjectView(R.id.checkbox)
        ImageView checkbox;

        private ViewHolder(View container) {
            ButterKnife.inject(this, container);
        }
    }
}
