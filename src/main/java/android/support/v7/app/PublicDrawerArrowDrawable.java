/*
 * Makes the drawer arrow's progress animatable through a public Property and mirrors the icon
 * vertically once progress reaches an end. The Property reads and writes through getProgress and
 * setProgress, so animated values pass through the override below.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.util.Property;

public class PublicDrawerArrowDrawable extends DrawerArrowDrawable {

    public static final Property<PublicDrawerArrowDrawable, Float> PROPERTY_PROGRESS =
            new Property<PublicDrawerArrowDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(PublicDrawerArrowDrawable object) {
                    return object.getProgress();
                }

                @Override
                public void set(PublicDrawerArrowDrawable object, Float value) {
                    object.setProgress(value);
                }
            };

    private final Activity mActivity;

    public PublicDrawerArrowDrawable(Activity activity, Context themedContext) {
        super(themedContext);
        mActivity = activity;
    }

    @Override
    public void setProgress(float position) {
        // Only the exact end values change mirroring, so in-between frames keep the last setting:
        // reaching 1 turns it on and returning to 0 turns it off.
        if (position == 1) {
            setVerticalMirror(true);
        } else if (position == 0) {
            setVerticalMirror(false);
        }

        super.setProgress(position);
    }
}
