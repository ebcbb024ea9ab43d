/*
 * Builds a 500 ms horizontal shake animation for a view; the caller must start the returned
 * animator.
 */
package com.vallavio.util;

import com.vallavio.R;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class AnimationUtil {
    public static ObjectAnimator nope(View view) {
        final int delta = view.getResources().getDimensionPixelOffset(R.dimen.shake_delta);
        // Offsets alternate between -delta and +delta at fractions 0.10 to 0.90, spaced 0.16
        // apart, and are 0 at both ends; over 500 ms that is a first swing at 50 ms and then one
        // every 80 ms.
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.42f, -delta),
                Keyframe.ofFloat(.58f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0)
        );
        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).
                setDuration(500);
    }
}
