/*
 * Lets the user pick a destination folder for the file passed in the launching intent, and returns
 * the choice as an activity result. With more than one cloud provider, a provider list is shown
 * first; otherwise the active provider's root opens straight in a folder chooser. The fragments
 * report back over the injected event bus: TargetProviderSelected swaps in the folder chooser, and
 * DestinationSelected finishes with RESULT_OK. Subclasses adjust the flow through the protected
 * hooks.
 */
package com.vallavio.ui.targetselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.dialog.SelectFolderDialog;
import com.vallavio.R;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

public class ChooseCopyDestinationActivity extends BaseCheckPinDDActivity implements TargetSelectorComponent.TargetSelectorComponentProvider {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.title)
    TextView titleView;

    @Inject
    EventBus bus;

    @Inject
    CloudFileService cloudFileService;

    /**
     * Parcelable read from the intent in onCreate and handed to the folder chooser.
     */
    protected CloudFile fileToPlace;

    /**
     * Component scoped to this activity. Child fragments get it through getComponent to inject
     * themselves, so it must exist before they attach.
     */
    private TargetSelectorComponent injector;

    public static void startForResult(Activity ctx, CloudFile fileToPlace) {
        Intent intent = new Intent(ctx, ChooseCopyDestinationActivity.class);
        intent.putExtra("com.vallavio.pro.file_to_place", fileToPlace);
        ctx.startActivityForResult(intent, 1111);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by back or up without picking a folder reports cancellation;
        // only DestinationSelected replaces it.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.activity_choose_destination);

        ButterKnife.inject(this);

        // Order matters here. Views must be bound before setupToolbar uses the toolbar, and
        // injection must run before the provider screen, which may call cloudFileService, and
        // before bus.register.
        extractIntentParams();
        prepareInjection();
        setupToolbar();

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            doSetupProviderSelector();
        }

        bus.register(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void doSetupProviderSelector() {
        if(shouldShowProviderSelector()) {
            // cloud providers fragment
            setupProviderSelector();
        }else{
            directlyLaunchFolderChooser();
        }
    }

    private void directlyLaunchFolderChooser() {
        CloudProvider provider = CloudProviderFactory.getActiveCloudProvider();
        CloudFile root = cloudFileService.findFileByFileId(provider.getRootFileId(), provider);

        prepareFolderSelectionScreen(provider, root);
    }

    protected boolean shouldShowProviderSelector() {
        return CloudProviderFactory.myCloudProvidersSize() > 1;
    }

    private void extractIntentParams() {
        fileToPlace = getIntent().getParcelableExtra("com.vallavio.pro.file_to_place");
    }

    private void prepareInjection() {
        injector = ApplicationGraphHolder.getInstance(this).getApplicationGraph().plusDestinationSelector();
        injector.inject(this);
    }

    protected void setupProviderSelector() {

        ChooseDestinationCloudProviderFragment fragment = ChooseDestinationCloudProviderFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(android.support.design.R.id.container, fragment).commit();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {

        String fullTitle = getString(R.string.choose_destination_fmt, title);

        SpannableStringBuilder ssb = new SpannableStringBuilder(fullTitle);
        // Finds the inserted title inside the formatted string so that only the text around it is
        // styled. For example, a full title of 'Copy to Docs now' with title 'Docs' gives start 8
        // and end 12: ranges 0..8 and 12..16 get the subtitle appearance, and 'Docs' keeps the
        // default.
        int start = fullTitle.indexOf((String) title);
        int end = start + title.length();

        // A start of zero means the title begins the string, so there is no prefix to style.
        if (start > 0) {
            TextAppearanceSpan prefixSubtitleSpan = new TextAppearanceSpan(toolbar.getContext(), android.support.design.R.style.TextAppearance_Widget_AppCompat_Toolbar_Subtitle);
            ssb.setSpan(prefixSubtitleSpan, 0, start, 0);
        }

        if (end < fullTitle.length()) {
            TextAppearanceSpan suffixSubtitleSpan = new TextAppearanceSpan(toolbar.getContext(), android.support.design.R.style.TextAppearance_Widget_AppCompat_Toolbar_Subtitle);
            ssb.setSpan(suffixSubtitleSpan, end, fullTitle.length(), 0);
        }

        titleView.setText(ssb);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_choose_destination, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_settings:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A container fragment that implements FileTreeTraveler gets the first chance to consume
        // back, so a folder chooser can step up a level before the activity leaves.
        Fragment content = getSupportFragmentManager().findFragmentById(android.support.design.R.id.container);
        if (content instanceof FileTreeTraveler) {
            FileTreeTraveler treeTraveler = (FileTreeTraveler) content;
            if (treeTraveler.canGoBack()) {
                treeTraveler.goBack();
                return;
            }
        }

        // if nothing else handles the event, pass it on
        super.onBackPressed();
    }

    /**
     * Implemented by container fragments that keep their own navigation history; canGoBack decides
     * whether goBack runs instead of the default back handling.
     */
    public interface FileTreeTraveler {
        boolean canGoBack();

        void goBack();
    }

    @Override
    protected void onDestroy() {

        bus.unregister(this);

        super.onDestroy();
    }

    public void onEvent(TargetProviderSelected event) {

        prepareFolderSelectionScreen(event.provider, event.root);
    }

    protected void prepareFolderSelectionScreen(CloudProvider provider, CloudFile root) {

        // The final true flag is the only difference from the move variant, which passes false.
        SelectFolderDialog folderSelectionFragment = SelectFolderDialog.getInstance(fileToPlace, root, provider, true);
        setupFolderChooser(folderSelectionFragment);
    }

    protected void setupFolderChooser(SelectFolderDialog folderSelectionFragment) {
        Fragment previous = getSupportFragmentManager().findFragmentById(android.support.design.R.id.container);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(android.support.design.R.id.container, folderSelectionFragment);
        // Only a replaced provider list goes on the back stack, so back from the chooser returns
        // to the list. When the chooser opens directly, there is nothing to return to.
        if (previous != null) {
            ft.addToBackStack("");
        }
        ft.commit();
    }

    public void onEvent(DestinationSelected event) {
        Intent data = new Intent();
        // The caller reads the source file and the picked target folder under these two keys.
        data.putExtra("com.vallavio.ui.targetselector.source file", event.source);
        data.putExtra("com.vallavio.ui.targetselector.target file", event.target);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public TargetSelectorComponent getComponent() {
        return injector;
    }
}
