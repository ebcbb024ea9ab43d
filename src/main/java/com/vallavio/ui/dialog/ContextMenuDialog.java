/*
 * Shows a list of string-resource menu items in a dialog and forwards the tapped item's title id
 * to MainActivity along with an opaque caller bundle. The items travel as a parcelable list inside
 * the fragment arguments, so the same list backs both the adapter rows and the click lookup by
 * position. The fragment is retained across configuration changes, and onDestroyView keeps the
 * retained dialog from being dismissed when its view is torn down.
 */
package com.vallavio.ui.dialog;

import com.vallavio.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialog extends NccDialogFragment {

  /**
   * A menu row whose title and disableNote are string resource ids; disableNote is the message
   * shown when a disabled row is tapped.
   */
  public static class ContextMenuItem implements Parcelable {
    public final int title;
    public final boolean enabled;
    public final int disableNote;

    /**
     * Enabled row with disableNote 0, which is never shown because the note is only used for
     * disabled rows.
     */
    public ContextMenuItem(int title) {
      this(title, 0, true);
    }

    public ContextMenuItem(int title, int disableNote, boolean enabled) {
      this.title = title;
      this.disableNote = disableNote;
      this.enabled = enabled;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeInt(title);
      out.writeInt(disableNote);
      // Booleans go into the parcel as 1 or 0; the Parcel constructor must read the three ints in
      // this same order.
      out.writeInt(enabled?1:0);
    }

    public static final Parcelable.Creator<ContextMenuItem> CREATOR = new Parcelable.Creator<ContextMenuItem>() {
      public ContextMenuItem createFromParcel(Parcel in) {
        return new ContextMenuItem(in);
      }

      public ContextMenuItem[] newArray(int size) {
        return new ContextMenuItem[size];
      }
    };

    public ContextMenuItem(Parcel in) {
      title = in.readInt();
      disableNote = in.readInt();
      enabled = in.readInt()==1;
    }
  }

  private static class ContextMenuAdapter extends BaseAdapter {
    private final List<ContextMenuItem> items;
    private final LayoutInflater li;

    /**
     * The styled attribute array is obtained and recycled straight away; its value is not read.
     */
    private ContextMenuAdapter(Context ctx, List<ContextMenuItem> items) {
      this.items = items;
      li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      TypedArray a = ctx.obtainStyledAttributes(new int[]{android.R.attr.textColorAlertDialogListItem});
      a.recycle();
    }

    @Override public int getCount() {
      return items.size();
    }

    @Override public ContextMenuItem getItem(int position) {
      return items.get(position);
    }

    @Override public boolean hasStableIds() {
      return true;
    }

    /**
     * Ids are the title resource ids, so two rows with the same title report the same id.
     */
    @Override public long getItemId(int position) {
      return items.get(position).title;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses recycled rows; the cast below requires the root of item_context_menu to be a
      // TextView.
      if (convertView == null) {
        convertView = li.inflate(R.layout.item_context_menu, parent, false);
      }
      TextView menuItemView = (TextView) convertView;
      final ContextMenuItem mi = getItem(position);
      menuItemView.setText(mi.title);
      // A disabled row is only drawn disabled, and tapping it still reaches onItemClick, which
      // shows the disable note instead.
      menuItemView.setEnabled(mi.enabled);
      return convertView;
    }
  }

  public static ContextMenuDialog newInstance(ArrayList<ContextMenuItem> items, String title, Bundle bundle) {
    ContextMenuDialog dlg = new ContextMenuDialog();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putParcelableArrayList("items", items);
    args.putBundle("bundle", bundle);
    dlg.setArguments(args);
    return dlg;
  }

  /**
   * pos indexes the same list the adapter shows, since both read "items" from the arguments.
   * Clicks are ignored unless the host activity is MainActivity.
   */
  DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int pos) {
      if (getActivity() instanceof MainActivity) {
        List<ContextMenuItem> items = getArgs().getParcelableArrayList("items");
        ContextMenuItem mi = items.get(pos);
        if (mi.enabled) {
          ((MainActivity) getActivity()).onContextDialogSelected(getArgs().getBundle("bundle"), mi.title);
        } else {
          Toast.makeText(getActivity(), mi.disableNote, Toast.LENGTH_SHORT).show();
        }
      }
    }
  };

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Retained so the argument-backed list and listener survive rotation; paired with the
    // onDestroyView override below.
    setRetainInstance(true);
    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    String title = getArgs().getString("title");
    if (title != null) {
      adb.setTitle(title);
    }

    ContextMenuAdapter adapter = new ContextMenuAdapter(getActivity(), getArgs().getParcelableArrayList("items"));
    adb.setAdapter(adapter, onItemClick);
    Dialog dlg = adb.create();
    dlg.setCanceledOnTouchOutside(true);
    return dlg;
  }

  /**
   * A fresh bundle is returned but not attached when arguments are missing, so each such call gets
   * a new empty bundle.
   */
  private Bundle getArgs() {
    Bundle args = getArguments();
    if (args == null) {
      args = new Bundle();
    }
    return args;
  }

  /**
   * Clearing the dismiss message stops the retained dialog from being dismissed when its view is
   * destroyed during a configuration change.
   */
  @Override public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  public void show(Context context) {
    super.show(context, "ContextMenuDialog");
  }
}
