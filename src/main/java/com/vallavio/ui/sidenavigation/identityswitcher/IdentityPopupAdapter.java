/*
 * Backs a popup list of MiniIdentity entries. Each entry is drawn as one TextView whose styled
 * text stacks the name, the organization or else the email, and an optional third line chosen by
 * disableReason. setIdentities replaces the list and refreshes attached views. Until a list is
 * set, the adapter reports zero items and empty.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallavio.R;
import com.vallavio.util.SpanUtils;

import java.util.List;

public class IdentityPopupAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final Context ctx;
	private List<MiniIdentity> identities;
	

	
	public IdentityPopupAdapter(Context ctx) {
		this.ctx = ctx;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setIdentities(List<MiniIdentity> identities) {
		this.identities = identities;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return identities == null ? 0 : identities.size();
	}
	
	@Override
	public boolean isEmpty() {
		return identities == null || identities.isEmpty();
	}

	@Override
	public MiniIdentity getItem(int position) {
		return identities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the identity's id field, which is what makes the stable-ids promise
		// below hold.
		return identities.get(position).id;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returns false because some rows are disabled, as decided per position by isEnabled.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		MiniIdentity identity = identities.get(position);
		// Only disableReason 1, -1 or -2 makes a row selectable; 0 and any other value leave it
		// disabled.
		return identity.disableReason == 1 || identity.disableReason == -1 || identity.disableReason == -2;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		// A recycled row view is reused as is; only its text and enabled state are rewritten
		// below.
		if(ret == null) {
			ret = inflater.inflate(R.layout.identity_item_simple, parent, false);
		}
		MiniIdentity identity = getItem(position);
		
		TextView tv = ButterKnife.findById(ret, R.id.identity_item_holder);
		// The text view's enabled state mirrors the row's, so its styling follows whether the row
		// can be picked.
		tv.setEnabled(isEnabled(position));

		SpannableStringBuilder sb = new SpannableStringBuilder();

		TextAppearanceSpan span = new TextAppearanceSpan(ctx, R.style.TextAppearance_IdentityName);
		SpanUtils.append(sb, identity.name, span, 0);
		sb.append('\n');
		span = new TextAppearanceSpan(ctx, android.support.design.R.style.TextAppearance_AppCompat_Body1);
		// The second line shows the organization name and falls back to the email when the
		// organization is null or empty.
		SpanUtils.append(sb, TextUtils.isEmpty(identity.organization)?identity.email:identity.organization, span, 0);

		// Reason 0 adds the recovery key label, and -1 and -2 add the disabled message. Any other
		// value adds no third line; for example, reason 1 shows just name and organization.
		switch (identity.disableReason) {
            case 0:
                sb.append("\n");
                span = new TextAppearanceSpan(ctx, R.style.TextAppearanceRecoveryKey);
                SpanUtils.append(sb, identity.recoveryKeyLabel, span, 0);
                break;
            case -1:
            case -2:
                sb.append("\n");
                span = new TextAppearanceSpan(ctx, R.style.TextAppearanceError);
                SpanUtils.append(sb, ctx.getString(R.string.identity_disabled), span, 0);
                break;
		}
		tv.setText(sb);
		
		return ret;
	}

}
