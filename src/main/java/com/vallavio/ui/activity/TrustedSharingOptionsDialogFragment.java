/*
 * Shows a modal list of sharing policies with two header rows, lets the user tick exactly one
 * policy and reports its index through a callback when OK is pressed. newInstance flattens the
 * option strings into a list of Options, with headers marked as text and the preselected entry
 * marked as checked, and stores that list in the fragment arguments. onCreateView reads the same
 * list back and hands it to the adapter, so the row click handler, the checkbox handler and the OK
 * handler all change or read one shared list. The callback lives only in a field set through
 * setCallback, not in the arguments.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.ui.dialog.NccDialogFragment;

import java.util.ArrayList;

public class TrustedSharingOptionsDialogFragment extends NccDialogFragment {

    /**
     * Receives the original array index of the chosen option, or nothing when OK is pressed with
     * no option checked or no callback set.
     */
    private TrustedSharingOptionsDialogFragmentCallback callback;
    public void setCallback(TrustedSharingOptionsDialogFragmentCallback callback) {
        this.callback = callback;
    }

    public interface TrustedSharingOptionsDialogFragmentCallback {
        void onSelection (int selection);
    }

    /**
     * Entries with an index below countOfOrgPolicies go under the organization header, and the
     * rest go under the second header, which is inserted just before entry countOfOrgPolicies. For
     * example, three options with countOfOrgPolicies 2 and selectedOption 1 give [org header,
     * opt0, opt1 checked, my header, opt2]. If countOfOrgPolicies is at least the array length,
     * the second header never appears, and a selectedOption outside the array leaves every row
     * unchecked.
     */
    public static TrustedSharingOptionsDialogFragment newInstance(String[] orgOptios, int selectedOption, int countOfOrgPolicies){
        TrustedSharingOptionsDialogFragment fragment = new TrustedSharingOptionsDialogFragment();
        ArrayList<Options> availOptions = new ArrayList<>();
        // Only sizes the Bundle for its two entries, the option list and the policy count.
        final int count = 2;
        // Header rows carry index -1 and isText true, so clicks on them are ignored and they never
        // reach the callback.
        Options orgTitle = new Options(false, true, "Organization sharing policies", -1);
        availOptions.add(orgTitle);
        for (int i=0; i<orgOptios.length; i++){
            if(i == countOfOrgPolicies){
                Options officerTitle = new Options(false, true, "My sharing policies", -1);
                availOptions.add(officerTitle);
            }
            if (i == selectedOption){
                // The stored index is the position in the input array, not the list position,
                // which the headers shift; the callback relies on this.
                Options selectedOptionTempObj = new Options(true, false, orgOptios[i], i);
                availOptions.add(selectedOptionTempObj);
            } else{
                Options optionTempObj = new Options(false, false, orgOptios[i], i);
                availOptions.add(optionTempObj);
            }
        }
        Bundle args = new Bundle(count);
        args.putParcelableArrayList( "Options", availOptions);
        args.putInt("OrgPolicies", countOfOrgPolicies);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes also keeps the callback field, which
        // is not saved in the arguments.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("");
        View root = inflater.inflate(R.layout.trusted_sharing_options_dialog_view, container, false);
        Button mCancelButton= (Button)root.findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This is the same list instance the adapter holds as values, so changes made here show up
        // in the rows after notifyDataSetChanged.
        final ArrayList<Options> availOptions = getArguments().getParcelableArrayList("Options");

        ListView listView  = (ListView) root.findViewById(R.id.listview_dialog);
        final OptionsDialogAdapter adapter = new OptionsDialogAdapter(getActivity(), R.layout.selected_options_dialog_list_view_item, availOptions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Options sObj = adapter.getItem(position);
                if (sObj.isText) {
                    return;
                }
                // Every flag is cleared first, so the toggle below always ends checked. Exactly
                // one option row is checked after a click on one, and clicking the checked row
                // again keeps it selected.
                for (Options so : availOptions){
                    if(so.isChecked ==  true){
                        so.isChecked = false;
                    }
                }
                sObj.isChecked = !sObj.isChecked;
                adapter.notifyDataSetChanged();
            }
        });

        Button mOkButton= (Button)root.findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Options selectedOption = null;
                // The first checked entry wins; the toggle logic keeps at most one entry checked
                // at a time.
                for (Options so : availOptions){
                    if(so.isChecked ==  true){
                        selectedOption = so;
                        break;
                    }
                }
                // The dialog closes in every case, so pressing OK with nothing selected behaves
                // like Cancel.
                if (selectedOption != null && TrustedSharingOptionsDialogFragment.this.callback != null) {
                    TrustedSharingOptionsDialogFragment.this.callback.onSelection(selectedOption.index);
                }
                dismiss();
            }
        });
        return root;
    }

    /**
     * The list is not passed to the ArrayAdapter superclass, so getCount and getItem are
     * overridden to read values directly.
     */
    public class OptionsDialogAdapter extends ArrayAdapter {

        private Context context;
        private ArrayList<Options> values;
        int layoutResourceId;

        class ViewHolder {
            TextView fileName;
            CheckBox checkBox;
        }

        public OptionsDialogAdapter(Context _context, int layoutResourceId, ArrayList<Options> _value) {
            super(_context, layoutResourceId);
            this.context = _context;
            this.values = _value;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                holder = new ViewHolder();
                // Needs an Activity context, because the inflater is taken from the Activity; the
                // fragment passes getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(this.layoutResourceId, parent, false);
                holder.fileName = (TextView) row.findViewById(R.id.name);
                holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox);
                // Applies the same clear-then-set rule as the row click handler, so tapping the
                // checkbox itself also leaves exactly one option checked. The listener is attached
                // once per new row and finds its option through the tag that is refreshed on every
                // bind.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Options sObj = (Options) v.getTag();
                        for (Options so : values){
                            if(so.isChecked ==  true){
                                so.isChecked = false;
                            }
                        }
                        sObj.isChecked = !sObj.isChecked;
                        notifyDataSetChanged();
                    }
                });
                // The holder is stored under the layout resource id as its tag key, and that same
                // key is used to fetch it again when a row is recycled.
                row.setTag(this.layoutResourceId, holder);
            } else {
                holder = (ViewHolder) row.getTag(this.layoutResourceId);
            }
            final Options sObj = getItem(position);
            holder.fileName.setText(sObj.value);

            if (!sObj.isText) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(sObj.isChecked);
                // The tag is reset each time a row is bound, so a recycled checkbox always points
                // at the option it currently shows and not at an earlier one.
                holder.checkBox.setTag(sObj);
                holder.fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            } else {
                // Header rows hide the checkbox and use larger text; recycled rows switch back
                // because the visible branch sets visibility and size again.
                holder.checkBox.setVisibility(View.GONE);
                holder.fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            return row;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Options getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int i) {
            return super.getItemId(i);
        }
    }

    /**
     * Carries one row through the fragment arguments; headers use isText true and index -1.
     */
    public static class Options implements android.os.Parcelable {

        public String value;
        public boolean isChecked;
        public boolean isText;
        public int index;

        public Options(boolean _isChecked, boolean _isText, String _value, int index) {
            this.isChecked = _isChecked;
            this.value = _value;
            this.isText = _isText;
            this.index = index;
        }

        /**
         * The fields must be read in the order writeToParcel writes them: checked flag, text,
         * header flag, index. The booleans are stored as ints, 1 or 0.
         */
        protected Options(Parcel in) {
            isChecked = in.readInt() != 0;
            value = in.readString();
            isText = in.readInt() != 0;
            index = in.readInt();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt((isChecked ? 1 : 0));
            parcel.writeString(value);
            parcel.writeInt((isText ? 1 : 0));
            parcel.writeInt(index);
        }

        public static final Parcelable.Creator<Options> CREATOR = new Parcelable.Creator<Options>() {
            public Options createFromParcel(Parcel in) {
                return new Options(in);
            }

            public Options[] newArray(int size) {
                return new Options[size];
            }
        };
    }
}
