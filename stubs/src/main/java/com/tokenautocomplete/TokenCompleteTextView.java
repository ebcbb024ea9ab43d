// Stand-in for com.tokenautocomplete.TokenCompleteTextView (the served com.splitwise:tokenautocomplete
// 2.0.8 and 3.0.2 keep init() private and TokenImageSpan.view protected; 1.x is not served): only
// the members the app calls, written from its callers.
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A text field that turns what the user enters into tokens: a chosen suggestion, or the typed text
 * through defaultObject, when a comma is typed, the editor action is pressed or the field loses
 * focus. Each token is a TokenImageSpan drawn from the view getViewForObject gives for its object.
 * Deleting into a token removes the whole token.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView implements TextView.OnEditorActionListener {

    private final MultiAutoCompleteTextView.Tokenizer mTokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
    private boolean initialized;
    private Object mSelectedObject;
    private boolean mEditing;
    private final List<TokenImageSpan> mSpansToRemove = new ArrayList<TokenImageSpan>();

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        setTokenizer(mTokenizer);
        setOnEditorActionListener(this);
        addTextChangedListener(new TokenTextWatcher());
    }

    /** The view a token is drawn from. */
    protected abstract View getViewForObject(Object object);

    /** The token object for typed text; may throw IllegalArgumentException to refuse it. */
    protected abstract Object defaultObject(String completionText);

    /** The token objects, in text order. */
    public List getObjects() {
        final Editable text = getText();
        TokenImageSpan[] spans = text.getSpans(0, text.length(), TokenImageSpan.class);
        Arrays.sort(spans, new Comparator<TokenImageSpan>() {
            @Override
            public int compare(TokenImageSpan a, TokenImageSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        List<Object> objects = new ArrayList<Object>();
        for (TokenImageSpan span : spans) {
            objects.add(span.getToken());
        }
        return objects;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        mSelectedObject = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /** Called with the chosen suggestion: it replaces the text being completed with a token. */
    @Override
    protected void replaceText(CharSequence text) {
        Object object = mSelectedObject;
        mSelectedObject = null;
        if (object == null) {
            completeTypedText();
            return;
        }
        insertToken(object);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_NULL) {
            completeCurrentText();
            return true;
        }
        return false;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            completeCurrentText();
        }
    }

    /** A highlighted suggestion wins over the typed text. */
    private void completeCurrentText() {
        if (isPopupShowing() && getListSelection() != ListView.INVALID_POSITION) {
            performCompletion();
        } else {
            completeTypedText();
        }
    }

    private void completeTypedText() {
        String typed = currentCompletionText();
        if (typed.trim().isEmpty()) {
            return;
        }
        Object object;
        try {
            object = defaultObject(typed.trim());
        } catch (IllegalArgumentException e) {
            return;
        }
        if (object != null) {
            insertToken(object);
        }
    }

    private int completionStart() {
        return mTokenizer.findTokenStart(getText(), Math.max(0, getSelectionEnd()));
    }

    private String currentCompletionText() {
        int end = Math.max(0, getSelectionEnd());
        return getText().subSequence(Math.min(completionStart(), end), end).toString();
    }

    /** Adds a token for the object at the end of the text. */
    public void addObject(Object object) {
        setSelection(getText().length());
        insertToken(object);
    }

    /** Replaces the text being completed with the token's text, covered by its span. */
    private void insertToken(Object object) {
        Editable text = getText();
        int end = Math.max(0, getSelectionEnd());
        int start = Math.min(completionStart(), end);
        SpannableStringBuilder token = new SpannableStringBuilder(mTokenizer.terminateToken(String.valueOf(object)));
        token.setSpan(new TokenImageSpan(getViewForObject(object), object), 0, token.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditing = true;
        try {
            text.replace(start, end, token);
        } finally {
            mEditing = false;
        }
        dismissDropDown();
    }

    /** One token in the text: its object and the view it is drawn from. */
    public class TokenImageSpan extends ReplacementSpan {

        public View view;
        private final Object token;

        public TokenImageSpan(View view, Object token) {
            this.view = view;
            this.token = token;
        }

        public Object getToken() {
            return token;
        }

        private void prepareView() {
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int widthSpec = maxWidth > 0 ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            prepareView();
            if (fm != null) {
                // Make the line tall enough for the view, keeping the text's baseline.
                int need = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (need > 0) {
                    fm.descent += need / 2;
                    fm.ascent -= need - need / 2;
                    fm.bottom = fm.descent;
                    fm.top = fm.ascent;
                }
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            prepareView();
            canvas.save();
            canvas.translate(x, bottom - view.getHeight());
            view.draw(canvas);
            canvas.restore();
        }
    }

    /** Turns a typed comma into a token and removes a token wholly once part of it is deleted. */
    private class TokenTextWatcher implements TextWatcher {

        private boolean mCommaTyped;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mEditing || count <= after || !(s instanceof Spanned)) {
                return;
            }
            TokenImageSpan[] spans = ((Spanned) s).getSpans(start, start + count, TokenImageSpan.class);
            for (TokenImageSpan span : spans) {
                int spanStart = ((Spanned) s).getSpanStart(span);
                int spanEnd = ((Spanned) s).getSpanEnd(span);
                if (spanStart < start + count && spanEnd > start) {
                    mSpansToRemove.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mCommaTyped = !mEditing && count > 0 && s.subSequence(start, start + count).toString().indexOf(',') >= 0;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mEditing) {
                return;
            }
            boolean complete = false;
            mEditing = true;
            try {
                for (TokenImageSpan span : mSpansToRemove) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    s.removeSpan(span);
                    if (start >= 0 && end > start) {
                        s.delete(start, end);
                    }
                }
                mSpansToRemove.clear();
                if (mCommaTyped) {
                    mCommaTyped = false;
                    int comma = Math.max(0, getSelectionEnd()) - 1;
                    if (comma >= 0 && s.charAt(comma) == ',') {
                        s.delete(comma, comma + 1);
                        complete = true;
                    }
                }
            } finally {
                mEditing = false;
            }
            if (complete) {
                completeTypedText();
            }
        }
    }
}
