/*
 * Shows one file passed by intent, with the display name under FILENAME and the content URI under
 * EXTRA_STREAM. Images appear in a zoomable view loaded by Glide; every other MIME type is loaded
 * into a WebView in onResume. A wait layout stays visible until the page finishes loading, and
 * isFileLoaded checks it before any overflow action or share proceeds. For page content the
 * toolbar offers in-page search, jumps to the top or bottom, and font sizing by seek bar or double
 * tap, kept in step through isLargeFontSize. Intent extras and the file's cloud provider decide
 * whether the share, save, edit and overflow controls are visible.
 */
package com.vallavio.ui.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import com.vallavio.R;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jsibbold.zoomage.ZoomageView;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.model.Identity;
import com.vallavio.ui.export.dialogs.NoAvailAppDialog;
import com.vallavio.ui.externalfiles.TSForExternalFilesActivity;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles its own overflow menu clicks. The popup is built in onCreate but shown through
 * menuPopupHelper so that item icons appear.
 */
public class InternalViewerActivity extends SaveASTrustedSharingActivity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Intent extra keys. FILENAME gives the name used for the title, MIME detection and export;
     * PARAM_EDIT, which defaults to true, controls the edit item.
     */
    public static String FILENAME = "FILENAME";
    public static String PARAM_MONITOR = "PARAM_MONITOR";
    public static String PARAM_EDIT = "PARAM_EDIT";

    private String fileName = null;
    /**
     * Set from the page through the JavaScript bridge: the container's client height plus 200.
     */
    private int htmlPageHeight = 0;
    private String bottomText = null;
    private boolean isText = false;
    /**
     * Toggled by double tap and forced by the seek bar's two end positions, so the next double tap
     * flips from the current extreme.
     */
    private boolean isLargeFontSize = false;
    private WebView webView;
    private ZoomageView imageView;
    private LinearLayout textLayout;
    private LinearLayout waitLayout;
    private EditText searchText;
    private Button clearBtn;

    private boolean isSearchFieldShown;

    /**
     * Termination flag for the scrollWithDelay retry loop; true means the bottom was reached.
     */
    private boolean scrollToBottom;

    private PopupMenu popup;
    private MenuPopupHelper menuPopupHelper;

    /**
     * Decided once in onCreate from the MIME type of fileName; it selects the image path or the
     * WebView path.
     */
    private boolean fileIsImage;
    private SeekBar seekBar;


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        // The file is built from the path of uri, which onCreate reads from EXTRA_STREAM.
        File file = new File(uri.getPath());
        Uri contentUri;
        switch (item.getItemId()) {
            case R.id.edit_item: {
                // Editing takes the cloud file from "param file" and a path from "param comment",
                // alongside the local copy and its display name.
                if (isFileLoaded()) {
                    CloudFile cloudFile = getIntent().getParcelableExtra("param file");
                    getIntent().getBooleanExtra(PARAM_MONITOR, false);
                    String inPath = getIntent().getStringExtra("param comment");
                    editFile(file, fileName, cloudFile, inPath);
                }
                result = true;break;
            }
            case R.id.open_item: {
                if (isFileLoaded()) {
                    // FileProvider exposes the local file as a content URI, and the read-grant
                    // flag lets the receiving app open it.
                    contentUri = FileProvider.getUriForFile(this, "com.vallavio.pro.fileprovider", file);
                    Intent intent_open = new Intent(Intent.ACTION_VIEW);
                    intent_open.setDataAndType(contentUri, FileUtil.getFileMimeType(fileName));
                    intent_open.putExtra(Intent.EXTRA_STREAM, contentUri);
                    intent_open.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // startActivity throws when no installed app handles the MIME type; that case
                    // shows NoAvailAppDialog.
                    try {
                        startActivity(intent_open);
                    } catch (Exception e) {
                        NoAvailAppDialog dialog = NoAvailAppDialog.newInstance(fileName, "Can't open");
                        dialog.show(this, "");
                    }
                }
                result = true;break;
            }
            case R.id.export_item: {
                if (isFileLoaded()) {
                    // Exports go to an "ncc_export" folder under external storage, which is
                    // created on first use.
                    File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "ncc_export");
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdirs();
                    }
                    exportedFile = new File(mediaStorageDir, fileName);

                    try {
                        // Rejects names that resolve outside the export folder. For example,
                        // "../x" canonicalizes to the folder's parent and fails the prefix test.
                        // The trailing separator also stops a sibling folder such as "ncc_export2"
                        // from matching.
                        if (!exportedFile.getCanonicalPath().startsWith(mediaStorageDir.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        // Deleting first means an earlier export with the same name is replaced,
                        // not appended to.
                        exportedFile.delete();
                        exportedFile.createNewFile();
                        FileInputStream fis = new FileInputStream(file);
                        FileOutputStream fos = new FileOutputStream(exportedFile);
                        // The file is copied in 8 KiB chunks; read returns -1 at end of stream,
                        // which ends the loop.
                        byte[] buf = new byte[8*1024];
                        int n = 0;
                        while ((n = fis.read(buf, 0, buf.length)) != -1) {
                            fos.write(buf, 0, n);
                        }
                        fos.flush();
                        fos.close();
                        // exportFile is called only after the copy has been flushed and closed, so
                        // it sees the complete file.
                        exportFile(exportedFile, fileName);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                result = true;break;
            }
            case R.id.save_file_item: {
                if (isFileLoaded()) {
                    saveFile();
                }
                result = true;break;
            }
            case R.id.print_item: {
                if (isFileLoaded()) {
                    printFile();
                }
                result = true;break;
            }
            // Unknown items leave result false, which reports to the popup that the click was not
            // handled.
            default: {
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewer);

        Button overflowButton = (Button) findViewById(R.id.btn_more);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The helper is shown instead of popup.show() so that the forced icons take
                // effect.
                menuPopupHelper.show();
            }
        });
        popup = new PopupMenu(this, overflowButton);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.overflow_menu, popup.getMenu());
        // A missing PARAM_EDIT extra leaves editing available.
        boolean canEdit = getIntent().getBooleanExtra(PARAM_EDIT, true);
        if (!canEdit) {
            popup.getMenu().findItem(R.id.edit_item).setVisible(false);
        }
        // The print item is hidden below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            popup.getMenu().findItem(R.id.print_item).setVisible(false);
        }
        // The support PopupMenu's menu is a MenuBuilder, which this helper needs, so the cast
        // succeeds for menus built here.
        menuPopupHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), overflowButton,
                true, android.support.design.R.attr.actionOverflowMenuStyle);
        menuPopupHelper.setForceShowIcon(true);

        seekBar = (SeekBar) findViewById(R.id.text_size_seek_bar);

        textLayout = (LinearLayout) findViewById(R.id.layout_text);
        waitLayout = (LinearLayout) findViewById(R.id.layout_wait);
        searchText = (EditText) findViewById(R.id.search_edittext);
        searchText.addTextChangedListener(new TextWatcher() {
            // Every edit reruns the search across the whole page. The clear button shows only
            // while there is text, and it is assigned below, before any user edit can fire this
            // watcher.
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    clearBtn.setVisibility(View.VISIBLE);
                } else {
                    clearBtn.setVisibility(View.INVISIBLE);
                }
                webView.findAllAsync(searchText.getText().toString());
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });


        isSearchFieldShown = false;
        final FrameLayout layoutSearchBtn = (FrameLayout) findViewById(R.id.layout_search);
        final LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layout_back);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        clearBtn.setVisibility(View.INVISIBLE);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });
        Button searchBtn = (Button) findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the bar focuses the field and requests the keyboard. Closing it hides
                // the keyboard and clears the search.
                isSearchFieldShown = !isSearchFieldShown;
                layoutBack.setVisibility(isSearchFieldShown ? View.VISIBLE : View.GONE);
                if (isSearchFieldShown) {
                    searchText.requestFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }
                if (!isSearchFieldShown) {
                    webView.findAllAsync(null);
                }
            }
        });
        layoutBack.setVisibility(View.GONE);

        //***  BACK  ***//
        Button backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finishing so it does not stay open over the
                // previous screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                finish();
            }
        });

        Button shareBtn = (Button) findViewById(R.id.btn_share);
        shareBtn.setOnClickListener((v -> {
            if (isFileLoaded()) {
                CloudFile cloudFile = getIntent().getParcelableExtra("param file");
                // Files with no id, an empty id, or an id containing "external_" pick an identity
                // and open TSForExternalFilesActivity. All other files first go through the token
                // check with the "action_trusted_shared" action.
                if (cloudFile.getFileId() == null || cloudFile.getFileId().length() == 0 || cloudFile.getFileId().contains("external_")) {
                    pickIdentityForTS(identity -> TSForExternalFilesActivity.start(this, cloudFile, identity.getIdentityId()));
                } else {
                    preSendRequestToCheckToken(cloudFile, "action_trusted_shared", null);
                }
            }
        }));
        FrameLayout shareLayout = findViewById(R.id.layout_share);
        CloudFile file = getIntent().getParcelableExtra("param file");
        if (file != null) {
            // Files with no id, or no file extra at all, keep the share button only when
            // hasIdentityForTS finds an identity.
            if (file.getFileId() == null || file.getFileId().length() == 0) {
                checkExternalFileForTS(shareLayout);
            } else {
                CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(file);

                if (cloudProvider != null) {
                    // Provider types are compared by title. For MYSHARES and SHAREDWITHME, a file
                    // with a real, non-external id loses both the share button and the save item.
                    if (cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle()) ||
                            (cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.SHAREDWITHME.getTitle()))) {
                        if (file.getFileId() != null && file.getFileId().length() != 0 && !file.getFileId().contains("external_")) {
                            shareLayout.setVisibility(View.GONE);
                            popup.getMenu().findItem(R.id.save_file_item).setVisible(false);
                        }
                    }
                }

                // Files in an offline folder hide the share button and the whole overflow menu.
                if (file.isFolderOffline) {
                    shareLayout.setVisibility(View.GONE);
                    FrameLayout moreLayout = (FrameLayout) findViewById(R.id.layout_more);
                    moreLayout.setVisibility(View.GONE);
                }
            }
        } else {
            checkExternalFileForTS(shareLayout);
        }

        webView = (WebView) findViewById(R.id.web_view);
        imageView = (ZoomageView) findViewById(R.id.image_view);

        Intent intent = getIntent();
        if (intent != null) {
            fileName = getIntent().getStringExtra(FILENAME);
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        fileIsImage = false;
        if (fileName != null) {
            String mimeType = FileUtil.getFileMimeType(fileName);
            // Any MIME type containing "image" takes the image path; everything else, plain text
            // included, goes to the WebView.
            if (mimeType.contains("image")) {
                fileIsImage = true;
            }
        }

        if (fileIsImage) {
            popup.getMenu().findItem(R.id.edit_item).setVisible(false);
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(fileName);

        View topSplitLine = (View) findViewById(R.id.split_line_2);
        if (fileIsImage) {
            isText = false;
            waitLayout.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);

            layoutSearchBtn.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            topSplitLine.setVisibility(View.GONE);
        } else { // text document or text
            imageView.setVisibility(View.GONE);
            isText = true;
            // The WebView stays hidden behind the wait layout until onPageFinished swaps them,
            // which is what isFileLoaded relies on.
            waitLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            webView.getSettings().setJavaScriptEnabled(true);
            // The bridge is exposed to page scripts as "heightOut". After each load,
            // onPageFinished calls its getContentHeight with the clientHeight of the element whose
            // id is "container".
            webView.addJavascriptInterface(new JSGetHeightInterface(), "heightOut");

            layoutSearchBtn.setVisibility(View.VISIBLE);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    waitLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // about:blank is skipped and gets no height query.
                    if (! url.equals("about:blank")) {
                        webView.loadUrl("javascript:heightOut.getContentHeight(document.getElementById('container').clientHeight)");
                    }
                }
            });

            final GestureDetector gestureDetector = new GestureDetector(this,
                    new GestureDetector.SimpleOnGestureListener() {
                        // A double tap switches between the SMALLEST and LARGEST text sizes and
                        // moves the seek bar to 0 or 4 to match. Because setProgress here is not a
                        // user change, the seek bar listener does not reapply the size.
                        public boolean onDoubleTap(MotionEvent e) {
                            isLargeFontSize = ! isLargeFontSize;
                            if (isLargeFontSize) {
                                webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
                                seekBar.setProgress(4);
                            } else {
                                webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
                                seekBar.setProgress(0);
                            }
                            return true;
                        }
                    });

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only events the detector consumes, such as the double tap, report as
                    // handled; the return value decides whether the touch counts as consumed.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }


        //***  go previous  ***//
        LinearLayout previousLayout = (LinearLayout) findViewById(R.id.layout_previous);
        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the previous match of the current find; the next button moves forward.
                webView.findNext(false);
            }
        });


        //***  go next  ***//
        LinearLayout nextLayout = (LinearLayout) findViewById(R.id.layout_next);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.findNext(true);
            }
        });


        //***  go top  ***//
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.layout_top);
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.scrollTo(0,0);
            }
        });


        //***  go bottom  ***//
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing happens inside scrollWithDelay, which keeps retrying until the flag
                // becomes true.
                scrollToBottom = true;
                scrollWithDelay();
            }
        });

        //***  seekbar       ***//
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags apply a size, and positions 0 to 4 map to SMALLEST through
                // LARGEST. Only the two ends update isLargeFontSize. For example, at 2 (NORMAL)
                // the flag keeps its last value, so a double tap still toggles from the last
                // extreme.
                if (fromUser) {
                    if (progress == 0) {
                        webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
                        isLargeFontSize = false;
                    } else if (progress == 1) {
                        webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
                    } else if (progress == 2) {
                        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                    } else if (progress == 3) {
                        webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
                    } else if (progress == 4) {
                        webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
                        isLargeFontSize = true;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        if (fileIsImage) {
            // load the image from the uri
            try {
                // Glide loads into the view asynchronously. Only errors thrown while starting the
                // request reach the catch, which shows a toast and closes the viewer.
                Glide.with(this)
                        .load(uri)
                        .into(imageView);
            } catch (Throwable e) {
                Toast.makeText(this, "The image file is too large to load", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void checkExternalFileForTS(FrameLayout shareLayout) {
        // A null identity from hasIdentityForTS means trusted sharing has no identity to use, so
        // the share button is hidden.
        Identity identityForTS = hasIdentityForTS();
        if (identityForTS == null) {
            shareLayout.setVisibility(View.GONE);
        }
    }

    private void scrollWithDelay() {
        // pageDown(true) asks to jump to the bottom. The loop stops when it scrolls or the view
        // can no longer scroll down. Otherwise the attempt repeats every 200 ms, for example while
        // a page is still growing.
        scrollToBottom = webView.pageDown(true) || !webView.canScrollVertically(1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (! scrollToBottom) {
                    scrollWithDelay();
                }
            }
        }, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here reloads the page each time the activity resumes and shows the wait layout
        // again only until onPageFinished. Images are loaded once, in onCreate.
        if (uri != null && !fileIsImage) {
            webView.loadUrl(uri.toString());
        }
    }

    class JSGetHeightInterface {
        @JavascriptInterface
        public void getContentHeight(String height) {
            // The page passes clientHeight as a string, and the literal "undefined" is ignored.
            // For example, "1000" is stored as 1200.
            if (height != null && ! height.equals("undefined")) {
                htmlPageHeight = Integer.parseInt(height);
                htmlPageHeight += 200;
            }
        }
    }

    private void printFile() {
        CloudFile cloudFile = getIntent().getParcelableExtra("param file");

        // The job name comes from the cloud file in the "param file" extra, through
        // FileUtil.modifyFileName.
        String jobName = FileUtil.modifyFileName(cloudFile);
        // Images print the bitmap currently shown, scaled to fit the page. Other files print the
        // WebView's rendered content through its print adapter, using default attributes.
        if (fileIsImage) {
            PrintHelper printHelper = new PrintHelper(this);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            printHelper.printBitmap(jobName + " print job", bitmap);
        } else {
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        }
    }

    private boolean isFileLoaded() {
        boolean result = true;
        // Loaded means the wait layout is not visible. Images hide it in onCreate, so they count
        // as loaded at once; pages hide it in onPageFinished.
        if (waitLayout.getVisibility() == View.VISIBLE) {
            result = false;
        }
        // While not loaded, the caller skips the action and a toast asks the user to wait.
        if (!result) {
            Toast.makeText(this, "Please wait until the file is fully loaded", Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
