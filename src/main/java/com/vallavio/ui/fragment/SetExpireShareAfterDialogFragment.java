/*
 * Lets the user pick a share expiry as a count plus a unit, where unit index 0 to 3 means minutes,
 * hours, days or 30-day months, and all amounts are in seconds. The creator passes the previous
 * expiry, its unit and a cap in seconds. onCreateDialog injects and restyles the pickers, lists
 * only the units the cap allows, then seeds the pickers. From then on, the unit listener resets
 * the count range on each unit change, and the count listener switches the labels between singular
 * and plural. The host activity must implement the receiver interface.
 */
package com.vallavio.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.R;
import com.vallavio.ui.dialog.NccDialogFragment;
import com.vallavio.util.L;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SetExpireShareAfterDialogFragment extends NccDialogFragment {

    private static final String TAG = SetExpireShareAfterDialogFragment.class.getSimpleName();
    /**
     * Cap in seconds. A 0 from the arguments becomes Integer.MAX_VALUE, so maxValue falls back to
     * each unit's own limit and every unit label is shown.
     */
    private int maxExpiration;
    @InjectView(R.id.number_picker_duration)
    NumberPicker durationPicker;
    @InjectView(R.id.unit_picker)
    NumberPicker unitPicker;

    private ExpirationTimeReceiver expirationTimeReceiver;

    public interface ExpirationTimeReceiver {
        void onExpirationChosen(int duration, int unit);

        void onCancel();
    }

    /**
     * Each unit gets a count range starting at 1 whose top is the unit's own limit clipped by the
     * cap. For example, with a cap of 172800 seconds, choosing days gives 1 to 2 and choosing
     * hours gives 1 to 24.
     */
    private NumberPicker.OnValueChangeListener unitListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            switch (newVal) {
                case 0:
                    durationPicker.setMinValue(1);
                    durationPicker.setMaxValue(maxValue(60, 0));
                    break;
                case 1:
                    durationPicker.setMinValue(1);
                    durationPicker.setMaxValue(maxValue(24, 1));
                    break;
                case 2:
                    durationPicker.setMinValue(1);
                    durationPicker.setMaxValue(maxValue(30, 2));
                    break;
                case 3:
                    durationPicker.setMinValue(1);
                    durationPicker.setMaxValue(maxValue(12, 3));
                    break;
            }
        }
    };

    public static SetExpireShareAfterDialogFragment newInstance(int previousExpiration, int unit, int maxExpiration) {
        Bundle args = new Bundle(3);
        args.putInt("previousExpiration", previousExpiration);
        args.putInt("unit", unit);
        args.putInt("max", maxExpiration);

        SetExpireShareAfterDialogFragment f = new SetExpireShareAfterDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement ExpirationTimeReceiver makes this cast throw
        // ClassCastException.
        expirationTimeReceiver = (ExpirationTimeReceiver) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxExpiration = getArguments().getInt("max");
        if (maxExpiration == 0) maxExpiration = Integer.MAX_VALUE;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_set_expire_share_after, null);
        ButterKnife.inject(this, view);
        // Runs after injection because it writes into both picker fields.
        fixDividers();

        int expiration = getArguments().getInt("previousExpiration");
        int unit = getArguments().getInt("unit");

        int value = 0;
        // Converts the previous expiry into a count in its unit, used only to choose singular or
        // plural labels; for example, 7200 seconds in unit 1 gives 2, hence plural.
        if (unit == 0)
            value = expiration / 60;
        else if (unit == 1)
            value = expiration / (24 * 60 * 60 / 24);
        else if (unit == 2)
            value = expiration / (24 * 60 * 60);
        else if (unit == 3)
            value = expiration / (30 * 24 * 60 * 60);
        final String[] unitValues = prepareUnitsScale(value);

        unitPicker.setDisplayedValues(unitValues);
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(unitValues.length - 1);
        unitPicker.setOnValueChangedListener(unitListener);

        setupInitialExpiration(expiration, unit);
        // Labels are rebuilt from the count actually set, which can differ from the earlier
        // estimate after the clipping and fallback in setupInitialExpiration.
        unitPicker.setDisplayedValues(prepareUnitsScale(durationPicker.getValue()));

        builder.setView(view);
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The receiver gets the count and the unit index, not a value in seconds.
                expirationTimeReceiver.onExpirationChosen(durationPicker.getValue(), (unitPicker.getValue()));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                expirationTimeReceiver.onCancel();
            }
        });

        // Blocking descendant focus keeps the pickers' text fields from taking focus, so values
        // change by scrolling rather than typing.
        unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        durationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Switch unit labels between singular and plural when crossing 1
                if (oldVal == 1 || newVal == 1) {
                    // Both label sets have the same length for a given cap, so the unit range set
                    // earlier stays valid while unitListener is detached during the swap.
                    unitPicker.setOnValueChangedListener(null);
                    final String[] unitValues = prepareUnitsScale(newVal);
                    unitPicker.setDisplayedValues(unitValues);
                    unitPicker.setOnValueChangedListener(unitListener);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing by back press or outside touch reports a cancel, just like the Cancel button.
        expirationTimeReceiver.onCancel();
    }

    /**
     * Colors the private selection divider of both pickers by reflection; if that fails, it is
     * only logged and the default divider stays.
     */
    private void fixDividers() {
        try {
            Field mSelectionDivider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            mSelectionDivider.setAccessible(true);
            mSelectionDivider.set(durationPicker, new ColorDrawable(getResources().getColor(R.color.ncc_accent)));
            mSelectionDivider.set(unitPicker, new ColorDrawable(getResources().getColor(R.color.ncc_accent)));
        } catch (Exception e) {
            L.d(TAG, "failed to fix NumberPicker divider color");
        }
    }

    private int maxValue(int unitMax, int unit) {
        int unitMultiplier;
        switch (unit) {
            case 1:
                unitMultiplier = 60 * 60;
                break;
            case 2:
                unitMultiplier = 24 * 60 * 60;
                break;
            case 3:
                unitMultiplier = 30 * 24 * 60 * 60;
                break;
            default:
                unitMultiplier = 60;
        }
        // Clips the unit's full span in seconds to the cap, then converts back to a count by
        // integer division; for example, a cap of 5400 seconds gives hours min(86400, 5400) / 3600
        // = 1, and days 0.
        return Math.min(unitMax * unitMultiplier, maxExpiration) / unitMultiplier;
    }

    private String[] prepareUnitsScale(int value) {
        boolean isPlural = value > 1;

        final List<String> units = new ArrayList<>(4);
        if (isPlural) {
            units.add("Minutes");

            // A unit is listed only when the cap exceeds one whole unit, and the thresholds rise,
            // so the list is always a prefix of minutes, hours, days, months and each index still
            // matches its unit.
            if (maxExpiration > 60 * 60)
                units.add("Hours");

            if (maxExpiration > 24 * 60 * 60)
                units.add("Days");

            if (maxExpiration > 30 * 24 * 60 * 60)
                units.add("Months");
        } else {
            units.add("Minute");

            if (maxExpiration > 60 * 60)
                units.add("Hour");

            if (maxExpiration > 24 * 60 * 60)
                units.add("Day");

            if (maxExpiration > 30 * 24 * 60 * 60)
                units.add("Month");
        }

        final String[] unitValues = units.toArray(new String[units.size()]);
        return unitValues;
    }

    /**
     * Only the top of the count range is clipped by the cap; the minimum and the chosen count are
     * applied as given.
     */
    private void setupPicker(int unit, int minValue, int maxValue, int value) {
        unitPicker.setValue(unit);
        durationPicker.setMinValue(minValue);
        durationPicker.setMaxValue(maxValue(maxValue, unit));
        durationPicker.setValue(value);
    }

    /**
     * Each unit above minutes falls back to the next smaller unit when the clipped range has no
     * room above 1. For example, a cap of 5400 seconds with unit 2 gives days max 0, then hours
     * max 1, and ends on minutes with range 1 to 60. Any unit outside 0 to 3 selects 7 days.
     */
    private void setupInitialExpiration(int expiration, int unit) {
        switch (unit) {
            case 0:
                int minutes = expiration / 60;

                setupPicker(0, 1, 60, minutes);
                break;
            case 1:
                int hours = expiration / (60 * 60);

                setupPicker(1, 1, 24, hours);
                if (durationPicker.getMaxValue() == 0 || durationPicker.getMaxValue() <= durationPicker.getMinValue()) {
                    setupInitialExpiration(expiration, unit - 1);
                    break;
                }
                break;
            case 2:
                int days = expiration / (24 * 60 * 60);

                setupPicker(2, 1, 30, days);
                if (durationPicker.getMaxValue() == 0 || durationPicker.getMaxValue() <= durationPicker.getMinValue()) {
                    setupInitialExpiration(expiration, unit - 1);
                    break;
                }
                break;
            case 3:
                int months = expiration / (30 * 24 * 60 * 60);

                setupPicker(3, 1, 12, months);
                if (durationPicker.getMaxValue() == 0 || durationPicker.getMaxValue() <= durationPicker.getMinValue()) {
                    setupInitialExpiration(expiration, unit - 1);
                    break;
                }
                break;
            default:
                setupPicker(2, 1, 30, 7);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        expirationTimeReceiver = null;
    }
}
