/*
 * Edits a text body passed in by the launching intent and returns it as an activity result, with a
 * case-insensitive find bar that marks one match in red. onCreate fills the editor from TEXT_BODY
 * and wires the buttons, and the search field's watcher and the previous and next controls drive
 * searchNextForKey and searchPreviousForKey. Those scan a snapshot of the text on a worker thread
 * and post any hit back to the main looper. searchedIndex is the shared state: it holds the start
 * offset of the highlighted match and anchors the next step. Back and accept both compare the
 * editor with oldText, so unchanged text finishes with RESULT_CANCELED and changed text is
 * returned with RESULT_OK or offered in a save dialog.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.widget.RTextView;

public class CreateTextActivity extends BaseCheckPinDDActivity {
    /**
     * Keys used both to read the incoming intent and to fill the result intent in saveText; they
     * are not final, so reassigning one changes both sides at once.
     */
    public static String TEXT_NAME = "TEXT_NAME";
    public static String TEXT_BODY = "TEXT_BODY";
    public static String TEXT_MODIFIED = "TEXT_MODIFIED";
    public static String TEXT_PARAM_FILE = "TEXT_PARAM_FILE";

    private EditText editText;
    private EditText searchText;
    private ScrollView scrollView;
    private Button clearBtn;

    /**
     * Text as first loaded, and the baseline that handleOnBack and saveText compare against; it
     * stays empty when TEXT_BODY is absent.
     */
    private String oldText = "";

    /**
     * Start offset of the match shown in red. The watcher briefly sets -1 to mean "search from the
     * start", and fixSearchIndex turns that back into 0.
     */
    private int searchedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_text);

        String textName = getIntent().getStringExtra(TEXT_NAME);
        RTextView titleTxt = (RTextView) findViewById(R.id.text_title);
        titleTxt.setText(textName);

        editText = (EditText) findViewById(R.id.edit_text_view);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        if(getIntent().hasExtra(TEXT_BODY)) {
            oldText = getIntent().getStringExtra(TEXT_BODY);
        }

        // setText can fail for very large bodies, so any Throwable is caught to show a message and
        // close instead of crashing; finish does not end onCreate, so the rest of the views are
        // still wired.
        try {
            editText.setText(oldText);
        }catch (Throwable t){
            Toast.makeText(this,"The text file is too large to edit",Toast.LENGTH_SHORT).show();
            finish();
        }

        // SHOW_IMPLICIT is only a request, so the system may decide not to show the keyboard.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        Button backBtn = (Button) findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnBack();
            }
        });

        Button acceptBtn = (Button) findViewById(R.id.accept_button);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             saveText();
                                         }
                                     }
        );

        clearBtn = (Button) findViewById(R.id.clear_button);
        // Hidden until the search field has text; afterTextChanged in the watcher toggles it.
        clearBtn.setVisibility(View.INVISIBLE);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher is detached while the field is emptied so that clearing does not
                // start a new search. The current match is painted black with the old key length
                // before the key is erased, and searchedIndex returns to 0.
                searchText.removeTextChangedListener(watcher);
                Spannable spannable = editText.getText();
                setBlack(spannable, searchedIndex, searchText.getText().toString().length());
                searchedIndex = 0;
                searchText.setText("");
                searchText.addTextChangedListener(watcher);
            }
        });

        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(watcher);
        LinearLayout searchPrevious = (LinearLayout) findViewById(R.id.search_previous);
        searchPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPreviousForKey();
            }
        });
        LinearLayout searchNext = (LinearLayout) findViewById(R.id.search_next);
        searchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNextForKey();
            }
        });
    }

    /**
     * Restarts the search on every change to the key. beforeTextChanged paints the current match
     * black while the old key length is still readable; afterTextChanged shows or hides the clear
     * button and sets searchedIndex to -1 so searchNextForKey scans from offset 0 with the new
     * key.
     */
    private TextWatcher watcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Spannable spannable = editText.getText();
            setBlack(spannable, searchedIndex, searchText.getText().toString().length());
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {
                clearBtn.setVisibility(View.VISIBLE);
            } else {
                clearBtn.setVisibility(View.INVISIBLE);
            }
            searchedIndex = -1;
            searchNextForKey();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the editor regains focus with the cursor
        // back at the start.
        editText.requestFocus();
        searchText.clearFocus();

        editText.setSelection(0);
    }

    /**
     * Clamps searchedIndex before it is used as an anchor or as a substring end: -1 becomes 0, and
     * a value past the text length, possible after the text was shortened, becomes length minus
     * one. For a 10-character text, 12 becomes 9, while 10 is kept, which substring(0, 10)
     * accepts.
     */
    private void fixSearchIndex() {
        if (searchedIndex == -1) {
            searchedIndex = 0;
        }

        if(searchedIndex > editText.getText().toString().length()){
            searchedIndex = editText.getText().toString().length()-1;
        }
    }

    /**
     * Finds the next case-insensitive occurrence after the current match. fromIndex is read before
     * fixSearchIndex runs, so after the watcher's -1 it is 0 and a match at offset 0 is found.
     * Example: text "abcabc" with key "BC" gives a hit at 1, and pressing next searches from 2 and
     * finds 4. When there is no further hit nothing changes, so the search does not wrap around.
     */
    private void searchNextForKey() {
        final Layout layout = editText.getLayout();
        if (searchText.getText().toString().length() != 0) {
            final int fromIndex = searchedIndex + 1;
            fixSearchIndex();
            final int oldSearchedIndex = searchedIndex;
            final String text = editText.getText().toString();
            final String key = searchText.getText().toString();
            // The text and key are copied into final strings first, so the worker only reads
            // values that later edits cannot change; the Layout captured above is used only inside
            // the posted main-thread runnable.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int newIndex = text.toLowerCase()
                            .indexOf(key.toLowerCase(),
                                    fromIndex);
                    if (newIndex != -1) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops this result if another search moved searchedIndex or the
                                // key changed while the worker ran, so an older, slower scan
                                // cannot replace a newer highlight.
                                if (searchedIndex != oldSearchedIndex || !key.equals(searchText.getText().toString())) {
                                    return;
                                }
                                searchedIndex = newIndex;
                                scrollView.scrollTo(0, layout.getLineTop(layout.getLineForOffset(searchedIndex)));
                                setColor(key, searchedIndex, oldSearchedIndex);
                            }
                        });
                    }
                }
            }).start();
        } else {
            // With an empty key, passing the line count to getLineTop gives the bottom of the last
            // line, so the view scrolls to the end of the text.
            int topIndex = layout.getLineCount();
            scrollView.scrollTo(0, layout.getLineTop(topIndex));
        }
    }

    /**
     * Searches only the text before the current match start and takes its last case-insensitive
     * occurrence. Example: text "abcabc", key "bc" and searchedIndex 4 scan "abca" and find 1;
     * from 1 only "a" is scanned, nothing is found and the highlight stays. With an empty key the
     * view scrolls to the top.
     */
    private void searchPreviousForKey() {
        final Layout layout = editText.getLayout();
        if (searchText.getText().toString().length() != 0) {
            fixSearchIndex();
            final int oldSearchedIndex = searchedIndex;
            final String text = editText.getText().toString().substring(0, searchedIndex);
            final String key = searchText.getText().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String oldStr = text.toLowerCase();
                    final int newIndex = oldStr.lastIndexOf(key.toLowerCase());
                    if (newIndex != -1) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (searchedIndex != oldSearchedIndex || !key.equals(searchText.getText().toString())) {
                                    return;
                                }
                                searchedIndex = newIndex;
                                scrollView.scrollTo(0, layout.getLineTop(layout.getLineForOffset(searchedIndex)));
                                setColor(key, searchedIndex, oldSearchedIndex);
                            }
                        });
                    }
                }
            }).start();
        } else {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Both ends are clamped to the current text, so an index or key length left from before an
     * edit cannot run past the end: for a 5-character text, start 3 and length 4 cover offsets 3
     * to 5. A new black span is added over the range; the earlier red span is not removed.
     */
    private void setBlack(Spannable spannable, int start, int length) {
        int begin = Math.min(Math.max(start, 0), spannable.length());
        int end = Math.min(begin + length, spannable.length());
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Paints the previous match at selectedIndex black with the current key's length, then adds a
     * red span over key.length() characters starting at index.
     */
    private void setColor(String key, int index, int selectedIndex) {
        Spannable spannable = editText.getText();
        setBlack(spannable, selectedIndex, key.length());
        spannable.setSpan(new ForegroundColorSpan(Color.RED), index, index + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Closes at once with RESULT_CANCELED when the editor still equals oldText. Otherwise a dialog
     * offers save through saveText, discard with RESULT_CANCELED, or cancel, whose null listener
     * only dismisses the dialog and keeps editing.
     */
    private void handleOnBack() {
        if (editText.getText().toString().equals(oldText)) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Do you want to save the changes?");
            dialog.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveText();
                }
            });
            dialog.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                }
            });
            dialog.setNeutralButton(R.string.cancel, null);
            dialog.create().show();
        }
    }

    @Override
    public void onBackPressed() {
        handleOnBack();
    }

    /**
     * Changed text is returned with RESULT_OK, along with the original name, TEXT_MODIFIED and
     * TEXT_PARAM_FILE when the caller supplied it. TEXT_MODIFIED is true only when a non-empty
     * body was loaded, so text that started empty reports false. Unchanged text ends with
     * RESULT_CANCELED, as in handleOnBack.
     */
    private void saveText() {
        if (editText.getText().toString().equals(oldText)) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(TEXT_BODY, editText.getText().toString());
            returnIntent.putExtra(TEXT_NAME, getIntent().getStringExtra(TEXT_NAME));
            returnIntent.putExtra(TEXT_MODIFIED, oldText.length() == 0 ? false : true);

            if (getIntent().hasExtra(TEXT_PARAM_FILE)) {
                returnIntent.putExtra(TEXT_PARAM_FILE, (Parcelable) getIntent().getParcelableExtra(TEXT_PARAM_FILE));
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }
}
