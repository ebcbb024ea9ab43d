// Stand-in for the Radaee PDF SDK's com.radaee.pdf.Page (commercial SDK, not served by any
// registry): only the members the app calls, written from its callers. A page's text is the
// strings its content streams show; there are no glyph positions and no renderer.
package com.radaee.pdf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One page of a Document, from Document.GetPage. */
public class Page {

    private final String mText;

    Page(String text) {
        mText = text;
    }

    /** Loads the page's text objects; FindOpen needs it first. */
    public void ObjsStart() {
    }

    /** The matches of str in the page's text. */
    public Finder FindOpen(String str, boolean match_case, boolean whole_word) {
        String quoted = Pattern.quote(str);
        Pattern pattern = Pattern.compile(whole_word ? "\\b" + quoted + "\\b" : quoted,
                match_case ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        int count = 0;
        Matcher m = pattern.matcher(mText);
        while (m.find()) {
            count++;
        }
        return new Finder(count);
    }

    public void Close() {
    }

    /** The matches FindOpen found. */
    public static class Finder {
        private final int mCount;

        Finder(int count) {
            mCount = count;
        }

        public int GetCount() {
            return mCount;
        }

        public void Close() {
        }
    }
}
