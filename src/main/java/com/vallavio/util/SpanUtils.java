package com.vallavio.util;

import android.text.SpannableStringBuilder;

/**
 * Spannable helpers. SpannableStringBuilder.append(text, what, flags) exists only from API 21.
 */
public class SpanUtils {

    /** Appends text to builder and sets span over the appended part with the given flags. */
    public static SpannableStringBuilder append(SpannableStringBuilder builder, CharSequence text, Object span, int flags) {
        if (text == null) {
            return builder;
        }
        int start = builder.length();
        builder.append(text);
        builder.setSpan(span, start, builder.length(), flags);
        return builder;
    }
}
