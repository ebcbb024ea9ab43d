/*
 * Drives the identity switcher in the side navigation: it shows the current identity as two styled
 * lines and lets the user pick another identity from a single-choice dialog or a list popup.
 * Identity data arrives through EventBus as IdentityDataUpdatedEvent and is kept in fields that
 * the click handlers index into. A choice goes back on the bus as IdentitySelectedEvent. The
 * constructor must inject the views before it wires listeners, and the popup is built only after
 * the switcher's first layout.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import com.vallavio.R;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.ui.widget.RTextView;
import com.vallavio.util.SpanUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class IdentitySwitcherPresenterImpl implements AdapterView.OnItemClickListener, IdentitySwitcherPresenter {
  private final Context ctx;
  /**
   * Created on the constructing thread, so the delayed dialog dismissal runs on that thread's
   * looper.
   */
  private final Handler handler = new Handler();
  private final EventBus bus;
  private final IdentityPopupAdapter adapter;
  @InjectView(R.id.identity_switcher) View identitySwitcher;
  @InjectView(R.id.current_identity) RTextView currentIdentityView;
  @InjectView(R.id.change_identity_overflow) View changeIdentityOverflow;

  /**
   * Stays null until the first global layout builds it.
   */
  private ListPopupWindow popup;
  /**
   * Null until the first data event arrives; the dialog and the popup item clicks index into this
   * list by position.
   */
  private List<MiniIdentity> identities;
  private MiniIdentity currentIdentity;

  public IdentitySwitcherPresenterImpl(View parent, Context ctx, EventBus bus, IdentityPopupAdapter adapter) {
    this.ctx = ctx;
    this.bus = bus;
    this.adapter = adapter;
    ButterKnife.inject(this, parent);
    setupChangeIdentityPopup();
    createPopup();
    bus.register(this);
    // Follow the switcher's window attachment so a destroyed screen does not stay on the bus.
    identitySwitcher.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        // EventBus refuses a second registration of the same subscriber, and the constructor has
        // already registered, so this check skips the first attach after construction.
        if (!bus.isRegistered(IdentitySwitcherPresenterImpl.this)) {
          bus.register(IdentitySwitcherPresenterImpl.this);
        }
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        bus.unregister(IdentitySwitcherPresenterImpl.this);
      }
    });
  }

  private void setupChangeIdentityPopup() {
    changeIdentityOverflow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showIdentitySwitcherDialog();
      }
    });
  }

  private void showIdentitySwitcherDialog() {
    // indexOf gives -1 when the current identity is null or not in the list, and -1 leaves no item
    // checked.
    int checkedPosition = identities.indexOf(currentIdentity);
    AlertDialog.Builder bld = new AlertDialog.Builder(ctx)
        .setTitle(R.string.action_change_identity)
        .setSingleChoiceItems(adapter, checkedPosition, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, int which) {
            // which is an adapter position, and the adapter holds this same list, so it indexes
            // identities directly.
            handleItemClick(identities.get(which));
            // dismiss slightly later so the checked state is visible
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                dialog.dismiss();
              }
            }, 150);
          }
        });
    bld.show();
  }

  private void updatePopup() {
    // With one identity the overflow is hidden and an existing popup is dismissed; with three it
    // is shown and the adapter gets the list. While the popup is still null, the adapter is
    // updated even for a single identity.
    changeIdentityOverflow.setVisibility(identities.size() > 1 ? View.VISIBLE : View.GONE);
    if (popup != null && identities.size() <= 1) {
      popup.dismiss();
    } else {
      adapter.setIdentities(identities);
    }
  }

  @SuppressWarnings("deprecation")
  private void createPopup() {
    // the popup needs the switcher's measured width, so build it after the first layout
    identitySwitcher.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        doCreatePopup();

        // The listener removes itself after its first call so the popup is built only once; above
        // SDK 16 the newer removal method is used, otherwise the deprecated one.
        if (Build.VERSION.SDK_INT > 16) {
          identitySwitcher.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          identitySwitcher.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
  }

  private void doCreatePopup() {
    popup = new ListPopupWindow(ctx, null, R.attr.actionOverflowMenuStyle, 0);
    popup.setOnItemClickListener(this);
    popup.setModal(true);
    popup.setAnchorView(changeIdentityOverflow);
    popup.setDropDownGravity(Gravity.END);
    // The width is read once, after the first layout, so later size changes of the switcher do not
    // reach the popup.
    popup.setContentWidth(identitySwitcher.getWidth());
    popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
    popup.setAdapter(adapter);
  }

  /**
   * EventBus calls this for each posted data update; both fields are stored before the refresh
   * because updatePopup reads identities.
   */
  public void onEvent(IdentitySwitchController.IdentityDataUpdatedEvent event) {
    currentIdentity = event.currentIdentity;
    identities = event.latestIdentities;
    updateCurrentIdentity(currentIdentity);
    updatePopup();
  }

  private void updateCurrentIdentity(MiniIdentity currentIdentity) {
    // A null identity leaves the previously shown text unchanged.
    if (currentIdentity != null) {
      SpannableStringBuilder text = new SpannableStringBuilder();
      TextAppearanceSpan secondaryAppearance = new TextAppearanceSpan(ctx, R.style.TextAppearance_IdentityFirstLine);
      SpanUtils.append(text, currentIdentity.name, secondaryAppearance, 0);
      text.append('\n');
      TextAppearanceSpan textAppearance = new TextAppearanceSpan(ctx, R.style.TextAppearance_IdentitySecondLine);
      // The second line falls back to the email when organization is null or has no characters.
      SpanUtils.append(text, TextUtils.isEmpty(currentIdentity.organization) ? currentIdentity.email : currentIdentity.organization, textAppearance, 0);
      currentIdentityView.setText(text);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    handleItemClick(identities.get(position));
  }

  private void handleItemClick(MiniIdentity identity) {
    // The selection goes out on the bus before the popup is dismissed; the dialog path also ends
    // here.
    bus.post(new IdentitySelectedEvent(identity));
    popup.dismiss();
  }
}
