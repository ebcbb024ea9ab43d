/*
 * Lets the user browse one cloud location's folders, or the offline files list, and pick a
 * destination, which is posted on the event bus as DestinationSelected. The factory methods put
 * the start folder, the file or uri to place, the provider and the location id into the arguments;
 * onCreate reads them back, and onCreateView builds the list and opens the start folder. Moving to
 * a folder goes through setCurrentFolder and applyPath: cursor loader 1 shows the folder's rows
 * from the local content provider, and a list request (type 1) is sent through the request
 * manager. When that request finishes, the loader is restarted with the current search text. A
 * header row can start a create-folder request (type 19), and the visible flag makes results that
 * arrive after onPause be ignored.
 */
package com.vallavio.ui.dialog;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.adapter.ChooseOfflineDestinationFileFileAdapter;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;
import com.vallavio.ui.targetselector.DestinationSelected;
import com.vallavio.ui.targetselector.TargetSelectorComponent;
import com.vallavio.util.L;
import com.vallavio.util.Utils;

import de.greenrobot.event.EventBus;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.apache.commons.io.FilenameUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the callbacks for loader id 1, the pull-to-refresh listener, the listener for list
 * (type 1) and create-folder (type 19) requests, and the back-navigation handler that the hosting
 * activity queries.
 */
public class SelectFolderDialog extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                            SwipeRefreshLayout.OnRefreshListener,
                                                            RequestManager.RequestListener,
                                                            ChooseCopyDestinationActivity.FileTreeTraveler {

    /**
     * Filled in onActivityCreated by the host activity's component; it is null before that.
     */
    @Inject
    EventBus bus;

    /**
     * These six fields are set by ButterKnife.inject in loadViews and are null until onCreateView
     * has run.
     */
    @InjectView(R.id.empty_folder_list) TextView mEmptyTextView;
    @InjectView(R.id.folder_list) StickyListHeadersListView mListView;
    @InjectView(R.id.select_folder_select) Button mSelectButton;
    @InjectView(R.id.target_file_name) TextView targetFileName;
    @InjectView(R.id.bottom_bar) View bottomBar;
    @InjectView(R.id.locations_list_swipe_refresh) SwipeRefreshLayout swipeRefresh;

    private CloudProviderRequestManager mRequestManager;
    private FileListAdapter mAdapter;
    /**
     * Lives in the activity's layout, not in this fragment's view, so the progress indicator is
     * shared with the host.
     */
    private SmoothProgressBar mProgressBar;
    /**
     * The folder whose children are listed. It is null for the offline files location and is
     * written back into the arguments on pause.
     */
    private CloudFile mCurrentFolder;
    private CloudProvider provider;
    /**
     * A string resource id used as the location key; the switches and checks branch on it.
     */
    private int mLocationID;
    /**
     * Set in onCreateView and onResume and cleared in onPause; onRequestFinished does nothing
     * while it is false.
     */
    private boolean visible = false;
    /**
     * Tracks whether newFolderHeader is attached, so that onLoadFinished only re-adds it after
     * goBack has removed it.
     */
    private boolean newFolderViewIsShown = false;
    /**
     * Inflated once in addNewFolderHeader and reused each time the header is attached again.
     */
    private View newFolderHeader = null;
    /**
     * Assigned in setupSearch; canGoBack, goBack and onFileItemClick expect the options menu to
     * have been created.
     */
    private MenuItem searchMenuItem;
    /**
     * Null when the dialog was started through the uri factory; several methods branch on that.
     */
    private CloudFile fileToPlace;
    private Uri uri;

    /**
     * Used to place an existing cloud file. The location id comes from the provider type, and
     * passing false for placeFileParamIsCopy relabels the select button "Move".
     */
    public static SelectFolderDialog getInstance(CloudFile fileToPlace, CloudFile currentFolder, CloudProvider cloudAccount, boolean placeFileParamIsCopy) {
        SelectFolderDialog dlg = new SelectFolderDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("current folder", currentFolder);
        bundle.putParcelable("file", fileToPlace);
        // The provider is stored as its type name plus account id so that onCreate can rebuild it
        // through CloudProviderFactory.
        bundle.putString("provider type", cloudAccount.getCloudProviderType().name());
        bundle.putString("provider account", cloudAccount.getAccountId());
        bundle.putInt("location id", cloudAccount.getCloudProviderType().getLocationStringId());
        bundle.putBoolean("param_copy_action", placeFileParamIsCopy);
        dlg.setArguments(bundle);
        return dlg;
    }

    /**
     * Used to place content given by a uri. The "file" argument is stored as null, which sends
     * onCreateView and onMoveClick down their uri branches; the copy flag is always true here.
     */
    public static SelectFolderDialog getInstance(Uri uri, CloudProvider cloudAccount, int locationId, CloudFile currentFolder) {
        SelectFolderDialog dlg = new SelectFolderDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("current folder", currentFolder);
        bundle.putParcelable("file", null);
        bundle.putParcelable("uri", uri);
        bundle.putString("provider type", cloudAccount.getCloudProviderType().name());
        bundle.putString("provider account", cloudAccount.getAccountId());
        bundle.putInt("location id", locationId);
        bundle.putBoolean("param_copy_action", true);
        dlg.setArguments(bundle);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not run, and searchMenuItem would never be
        // assigned.
        setHasOptionsMenu(true);

        mCurrentFolder = getArgs().getParcelable("current folder");
        fileToPlace = getArgs().getParcelable("file");
        uri = getArgs().getParcelable("uri");

        String providerType = getArgs().getString("provider type");
        String providerAccount = getArgs().getString("provider account");

        provider = CloudProviderFactory.getCloudProvider(providerType, providerAccount);
        // Both factory methods store the location id. The fallback derives it from the provider
        // type, in the same way the first factory does.
        if (getArgs().containsKey("location id")) {
            mLocationID = getArgs().getInt("location id");
        } else {
            mLocationID = provider.getCloudProviderType().getLocationStringId();
        }
    }

    /*                     interface: ChooseCopyDestinationActivity.FileTreeTraveler                         */
    @Override
    public boolean canGoBack() {
        // Returns true while search is expanded, so that back collapses it first. Otherwise it
        // returns false for the offline location or at the provider root. Example: in a subfolder
        // of a drive location with search closed, the root id differs from the folder id, so the
        // result is true.
        return searchMenuItem.isActionViewExpanded() || !((mLocationID == R.string.title_offline_files) || provider.getRootFileId().equals(getCurrentFolder().getFileId()));
    }

    @Override
    public void goBack() {
        // Collapsing an expanded search takes priority over moving up a folder.
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        } else {
            // The header is detached before moving up; onLoadFinished re-adds it if
            // addNewFolderHeader's rules allow it for the new folder.
            if (newFolderViewIsShown) {
                newFolderViewIsShown = false;
                if (newFolderHeader != null)
                    mListView.removeHeaderView(newFolderHeader);
            }
            // setCurrentFolder updates the title and the arguments, and applyPath then reloads the
            // list for the parent.
            final CloudFile parent = getCurrentFolder().getParent(getActivity());
            setCurrentFolder(parent);
            applyPath();
        }
    }
    /*                                     END (interface: ChooseCopyDestinationActivity.FileTreeTraveler)  */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The shared request manager is fetched each time the view is created; onPause removes
        // this listener from it.
        mRequestManager = NccApplication.getRequestManager();

        View v = inflater.inflate(R.layout.dlg_select_folder, container, false);
        // loadViews must run before setupListView, because it fills mListView through ButterKnife.
        loadViews(v);
        setupListView();

        // The flag is set before setupStartFolder sends the first list request.
        visible = true;

        setupStartFolder();

        final Button dlg_select_select = (Button) v.findViewById(R.id.select_folder_select);
        // A missing flag counts as copy, which keeps the default button text.
        boolean copyFile = getArgs().getBoolean("param_copy_action", true);
        if (!copyFile)
            dlg_select_select.setText("Move");

        // With no cloud file to place, the uri's last path segment is shown as the target name.
        if (fileToPlace == null) {
            targetFileName.setText(uri.getLastPathSegment());
        } else {
            targetFileName.setText(Utils.modifyFileName(NccClientAndroid.getNameFromTracking(fileToPlace.getName()), fileToPlace));
        }

        // setImportantForAutofill exists only on API 26 and above; it keeps the list and
        // everything in it out of autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((TargetSelectorComponent.TargetSelectorComponentProvider) getActivity()).getComponent().inject(this);
    }

    private void setupListView() {
        // The header is added before setAdapter, because older ListView versions only accept
        // headers added before an adapter is set.
        addNewFolderHeader();

        // The offline location uses its own adapter; every other location uses the plain file list
        // adapter.
        mAdapter = (mLocationID == R.string.title_offline_files) ? new ChooseOfflineDestinationFileFileAdapter(getActivity()) : new FileListAdapter(getActivity());

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count header rows, which handleFileItemClick relies on to tell the
                // new-folder header apart from files.
                handleFileItemClick(parent, position);
            }
        });
    }

    private void addNewFolderHeader() {
        // The header is shown everywhere except the offline location and the "/" root (or no
        // folder yet) of drive and dropbox. Example: drive at "/" shows no header, while private
        // drive at "/" shows one.
        if (!(mLocationID == R.string.title_offline_files) && !(((mLocationID == R.string.drive) || (mLocationID == R.string.title_dropbox)) && (mCurrentFolder == null || mCurrentFolder.getFileId().equals("/")))) {
            if (newFolderHeader == null) {
                // The wrapped list is passed only as the parent for layout parameters;
                // attachToRoot is false, so addHeaderView does the attaching.
                newFolderHeader = LayoutInflater.from(getActivity()).inflate(R.layout.file_new_folder, mListView.getWrappedList(), false);
            }
            // There is no guard here; onLoadFinished only calls this method when
            // newFolderViewIsShown is false.
            mListView.addHeaderView(newFolderHeader);
            newFolderViewIsShown = true;
        }
    }

    private void loadViews(View v) {
        ButterKnife.inject(this, v);

        // Found in the activity's view tree; showProgress and dismissProgress toggle it.
        mProgressBar = ButterKnife.findById(getActivity(), R.id.main_progress_bar);

        swipeRefresh.setColorSchemeResources(R.color.files_green);
        swipeRefresh.setOnRefreshListener(this);

        // The offline location labels the button "Save". setupStartFolder sends no list request
        // there, so pull to refresh is turned off.
        if (mLocationID == R.string.title_offline_files) {
            mSelectButton.setText("Save");
            swipeRefresh.setEnabled(false);
        }
    }

    private void setupStartFolder() {
        // Cloud locations start from the folder given in the arguments, or else the root row from
        // the local database, or else an in-memory root, and then load through applyPath.
        switch (mLocationID) {
            case R.string.drive:
            case R.string.title_dropbox:
            case R.string.title_private_drive:
            case R.string.title_private_dropbox:
            case R.string.title_palm_cloud:
            case R.string.title_ncrypted_partner_organization:
            case R.string.title_motorola_cloud:
                if (mCurrentFolder == null)
                    mCurrentFolder = CloudFileService.from(getActivity()).findFileByFileId(getCurrentProvider().getRootFileId(), getCurrentProvider());
                // When the database has no root row yet, a placeholder directory carrying the
                // provider's root id stands in for it.
                if (mCurrentFolder == null) {
                    mCurrentFolder = getCurrentProvider().getInstanceCloudFile("");
                    mCurrentFolder.setFileId(getCurrentProvider().getRootFileId());
                    mCurrentFolder.setDirectory(true);
                }
                applyPath();
                break;

            case R.string.title_offline_files:
                // Hiding the progress bar lets onLoadFinished show the empty message when there
                // are no offline files.
                mCurrentFolder = null;
                dismissProgress();
                startLoader(1, null);
                break;

            default:
                // Any other location id makes onCreateView fail, because it calls this method.
                throw new UnsupportedOperationException("Not Implemented");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_select_folder, menu);
        // setupSearch assigns searchMenuItem, which back handling and folder clicks use later.
        setupSearch(menu);
    }

    private void setupSearch(Menu menu) {
        final MenuItem closeItem = menu.findItem(R.id.menu_close);
        searchMenuItem = menu.findItem(R.id.menu_search);
        // Search is hidden for the offline location, since the offline query ignores any filter.
        searchMenuItem.setVisible(mLocationID != R.string.title_offline_files);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // The close item is hidden while search is expanded and shown again on collapse; returning
        // true lets the expand or collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                closeItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                closeItem.setVisible(true);
                return true;
            }
        });

        // Every text change restarts the loader with the new filter. Submit returns false, which
        // leaves the default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateFilter(newText);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search reloads without a filter.
                updateFilter(null);
                return false;
            }
        });
    }

    private void updateFilter(String filter) {
        // The filter goes into a copy of the arguments, so it is passed only as loader arguments
        // and never stored in the fragment's arguments.
        final Bundle bundle = new Bundle(getArgs());
        bundle.putString("filter", filter);
        // startLoader restarts an existing loader, so the new filter takes effect right away.
        startLoader(1, bundle);
    }

    private CloudFile getCurrentFolder() {
        return mCurrentFolder;
    }

    private CloudProvider getCurrentProvider() {
        // Prefers the provider built in onCreate. Otherwise it uses the current folder's provider,
        // or the active provider when there is no folder.
        return provider != null ? provider : (mCurrentFolder == null ? CloudProviderFactory.getActiveCloudProvider() : CloudProviderFactory.getCloudProvider(mCurrentFolder));
    }

    private Bundle getArgs() {
        Bundle args = getArguments();
        // With no arguments set, an empty bundle is attached, so reads return defaults and later
        // writes are kept.
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    private void newFolderShowDialog() {
        EnterFolderNameDialog dlg;
        // If a fragment tagged CreateFolderDialog is already present, no second dialog is opened.
        dlg = (EnterFolderNameDialog) getFragmentManager().findFragmentByTag("CreateFolderDialog");
        if (dlg == null) {
            final String title = getString(R.string.click_new_folder);
            final String msg = getString(R.string.enter_new_folder);
            dlg = EnterFolderNameDialog.newInstance(title, msg, getCurrentFolder().isNCryptedBox());
            // The listener's second value, named isPublic, is passed on as sendNewCreate's
            // isFolderEncrypted.
            dlg.setmListener(new EnterFolderNameDialog.NameSelectedListener() {
                @Override
                public void onNameSelected(String name, boolean isPublic) {
                    sendNewCreate(name, isPublic);
                }
            });
            dlg.show(getActivity());
        }
    }

    /**
     * The folder is written into the arguments so it can be restored. A null folder leaves
     * mCurrentFolder unchanged and sets the location's name as the title; the root gets the
     * location name and any other folder its own name.
     */
    private void setCurrentFolder(CloudFile folder) {
        final CloudProvider currentProvider = getCurrentProvider();
        getArgs().putParcelable("current folder", folder);
        String current;
        if (folder != null) {
            mCurrentFolder = folder;
            if (currentProvider.getRootFileId().equals(folder.getFileId())) {
                current = getString(mLocationID);
            } else {
                current = folder.getName();
            }
        } else {
            current = getString(mLocationID);
        }
        getActivity().setTitle(current);
    }

    private void applyPath() {
        CloudFile file = getCurrentFolder();
        // With no folder, the root row is looked up in the local database and made current.
        if (file == null) {
            file = CloudFileService.from(getActivity()).findFileByFileId(getCurrentProvider().getRootFileId(), getCurrentProvider());
            setCurrentFolder(file);
        }
        if (mCurrentFolder != null) {
            // A parent id of 0 marks a top-level folder, whose title is the provider's display
            // name; this overrides the title set by setCurrentFolder.
            if (mCurrentFolder.getParentId() == 0) {
                getActivity().setTitle(provider.getDisplayName());
            } else {
                getActivity().setTitle(file.getName());
            }
        } else {
            getActivity().setTitle(provider.getDisplayName());
        }
        // The loader shows the rows already stored for the folder while the list request fetches
        // fresh ones.
        startLoader(1, null);
        // The spinner stops in onRequestFinished or in one of the error callbacks for type 1.
        swipeRefresh.setRefreshing(true);
        executeFileListRefresh(file);
    }

    private void executeFileListRefresh(CloudFile file) {
        executeFileListRefresh(file, false);
    }

    private void executeFileListRefresh(CloudFile file, boolean fullRefresh) {
        if (fullRefresh) {
            // Only onRefresh asks for a full refresh, which clears the folder's stored hash before
            // the request is built.
            file.setHash(null);
        }
        Request listFiles = CloudProviderRequestFactory.getFileListRequest(file);
        // Results arrive in this fragment's request callbacks as request type 1.
        mRequestManager.execute(listFiles, this);
    }

    private void sendNewCreate(final String name, boolean isFolderEncrypted) {
        final String current = getCurrentFolder().getFileId();
        // A child with the same name under the current folder, found in the local database, stops
        // the request and shows a toast instead.
        CloudFile folder = CloudFileService.from(getActivity()).findFileByParentFileId(current, name, CloudProviderFactory.getCloudProvider(getCurrentFolder()));
        if (folder != null) {
            showToastAtCenter(getString(R.string.new_folder_exists));
        } else {
            // The result comes back as request type 19; the progress bar stays visible until that
            // request finishes or fails.
            Request request = CloudProviderRequestFactory.newFolder(current, name, getCurrentFolder(), isFolderEncrypted);
            mRequestManager.execute(request, this);
            showProgress();
        }
    }

    private void showToastAtCenter(CharSequence msg) {
        final Toast tmsg = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        // The toast is centred on screen with no offset.
        tmsg.setGravity(Gravity.CENTER, 0, 0);
        tmsg.show();
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void dismissProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // SwipeRefreshLayout shows its own spinner here; the callbacks for type 1 stop it.
        executeFileListRefresh(getCurrentFolder(), true);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Results that arrive after onPause are ignored.
        if (visible) {
            dismissProgress();
            switch (request.getRequestType()) {

                // file listing
                case 1: {
                    swipeRefresh.setRefreshing(false);
                    // At the root, or with no folder, the folder is replaced by the root row from
                    // the database when one exists, for example in place of the placeholder made
                    // in setupStartFolder.
                    if (mCurrentFolder == null || mCurrentFolder.getFileId().equals(provider.getRootFileId())) {
                        CloudFileService cloudFileService = CloudFileService.from(getActivity());
                        CloudFile root = cloudFileService.findFileByFileId(provider.getRootFileId(), provider);
                        if (root != null)
                            mCurrentFolder = root;
                    }
                    // Reloads with whatever is typed in the search box, so an active filter is
                    // kept after the refresh.
                    updateFilter(searchMenuItem == null ? null : ((SearchView) MenuItemCompat.getActionView(searchMenuItem)).getQuery().toString());
                }
                break;

                // new folder
                case 19: {
                    final CloudFile folder = resultData.getParcelable("result folder");
                    if (folder != null) {
                        // After a create, the list moves into the new folder and reloads from the
                        // local database only; no list request is sent for it.
                        setCurrentFolder(folder);
                        startLoader(1, null);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        // Only later execute calls register this fragment again. The current folder is stored so
        // that arguments read later start from it.
        mRequestManager.removeRequestListener(this);
        getArgs().putParcelable("current folder", mCurrentFolder);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // Connection errors only end the matching progress display and show no message.
        switch (request.getRequestType()) {
            case 1:
                swipeRefresh.setRefreshing(false);
                break;
            case 19:
                dismissProgress();
                break;
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        switch (request.getRequestType()) {
            case 1:
                swipeRefresh.setRefreshing(false);
                break;
            case 19:
                dismissProgress();
                break;
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        // The DataDroid error code defaults to 0 when it is absent.
        int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
        switch (request.getRequestType()) {
            case 1:
                swipeRefresh.setRefreshing(false);
                break;

            case 19:
                dismissProgress();
                // 1030 shows the folder-exists message and 1043 the cannot-create message; any
                // other code only hides the progress bar.
                if (errorCode == 1030) {
                    showToastAtCenter(getString(R.string.new_folder_exists));
                } else if (errorCode == 1043) {
                    showToastAtCenter(getString(R.string.new_folder_cannot_create));
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        // The empty message is hidden on every (re)load; onLoadFinished decides whether to show it
        // again.
        mEmptyTextView.setVisibility(View.GONE);
        switch (id) {
            case 1:
                L.d("LOADER", "create " + mCurrentFolder);
                Loader<Cursor> cursorLoader;

                final boolean isFavorite = mLocationID == R.string.title_offline_files;

                final String filter = args == null ? null : args.getString("filter");

                if (isFavorite) {
                    final Uri uri = getArgs().getParcelable("uri");
                    final String fileName = uri.getLastPathSegment();
                    final String fileExtension = FilenameUtils.getExtension(fileName);

                    // The offline query lists every offline file sorted by cloud provider and
                    // ignores the filter.
                    cursorLoader = CloudFileService.from(getActivity()).getOfflineFiles("", MainActivity.SortingType.byCloudProvider);
                } else {
                    final CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(mCurrentFolder);
                    final String currentFolder = String.valueOf(mCurrentFolder.getId());
                    String sel = null;
                    String[] selArgs = null;
                    String sortString = null;
                    // For a folder with id -1 no selection or sort is built, so the loader queries
                    // the whole table without a sort order.
                    if (mCurrentFolder.getId() != -1) {
                        // Example: folder id 42 with no filter gives "(PARENT_ID = ? )  and
                        // PROVIDER_TYPE = ? and ACCOUNT_ID = ?" with arguments {"42", type name,
                        // account id}.
                        sel = "(" + NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ? ";
                        if (TextUtils.isEmpty(filter)) {
                            sel += ") ";
                            sel += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
                            sel += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
                            selArgs = new String[]{currentFolder, cloudProvider.getCloudProviderType().name(), cloudProvider.getAccountId()};
                        } else {
                            // With a filter, the name must start with the typed text: "rep"
                            // matches "report.pdf" but not "prep.txt".
                            sel += " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like ?||'%' )";
                            sel += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
                            sel += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
                            selArgs = new String[]{currentFolder, filter, cloudProvider.getCloudProviderType().name(), cloudProvider.getAccountId()};
                        }
                        // Case-insensitive name order is the default, replaced by the provider's
                        // own order, which depends on whether the folder is its root.
                        String sortOrder = NccContent.CloudStorage.Columns.NAME.getName() + " COLLATE NOCASE";
                        if (cloudProvider != null && mCurrentFolder != null) {
                            sortOrder = cloudProvider.sortItemsFromDB(cloudProvider.getRootFileId().equals(mCurrentFolder.getFileId()));
                        }
                        sortString = sortOrder;
                    }

                    cursorLoader = new CursorLoader(getActivity(), NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, sel, selArgs, sortString);
                }
                return cursorLoader;
        }
        // Only loader id 1 is supported.
        throw new IllegalArgumentException("Invalid loader id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case 1:
                // Re-adds the header after goBack has removed it, subject to addNewFolderHeader's
                // location rules.
                if (!newFolderViewIsShown) {
                    addNewFolderHeader();
                }
                mAdapter.changeCursor(cursor);
                // The empty message is not shown while the progress bar is visible, for example
                // during a folder create.
                if ((cursor.getCount() == 0) && (mProgressBar.getVisibility() != View.VISIBLE)) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }

                break;
            default:
                throw new IllegalArgumentException("Invalid loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case 1:
                // Drops the adapter's cursor so the reset loader's data is no longer referenced.
                mAdapter.changeCursor(null);
                break;
            default:
                throw new IllegalArgumentException("Invalid loader id: " + cursorLoader.getId());
        }

    }

    protected void startLoader(int loaderId, Bundle args) {
        final LoaderManager loaderManager = getLoaderManager();

        final Loader<Object> loader = loaderManager.getLoader(loaderId);

        // initLoader is used the first time. restartLoader is used afterwards, because initLoader
        // on an existing loader would keep its old arguments.
        if (loader == null) {
            loaderManager.initLoader(loaderId, args, this);
        } else {
            loaderManager.restartLoader(loaderId, args, this);
        }

    }

    /**
     * Bound by ButterKnife with debouncing. It sends the chosen destination as a
     * DestinationSelected event and rejects the "/" root of drive and dropbox.
     */
    @OnClick(R.id.select_folder_select)
    void onMoveClick() {
        final CloudFile folder = getCurrentFolder();
        // For the offline location the first test is false, so the null folder there is never
        // read.
        if (!((mLocationID == R.string.drive || mLocationID == R.string.title_dropbox) && folder.getFileId().equals("/"))) {
            if (getArgs().getParcelable("file") == null) {
                final Uri uri = getArgs().getParcelable("uri");
                String fileName = uri.getLastPathSegment();
                // A name like "report.pdf.zip" loses its last four characters and becomes
                // "report.pdf"; "archive.zip" has only one dot and is kept as is.
                if (fileName.length() > 4 && fileName.matches(".+\\.[a-z_0-9A-Z]+\\.zip")) {
                    fileName = fileName.substring(0, fileName.length() - 4);
                }

                final EditBoxDialog dlg = EditBoxDialog.newInstance(getString(R.string.title_edit_file_name), null, fileName);
                dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                    @Override
                    public void onOkay(String selectedValue) {
                        if (mCurrentFolder != null) {
                            String fileName = selectedValue;
                            // Inside an NCrypted box the edited name gets ".zip" appended again;
                            // elsewhere it is posted unchanged.
                            if (mCurrentFolder.isNCryptedBox()) {
                                fileName += ".zip";
                            }
                            CloudFile file = new CloudFile("");
                            file.setName(fileName);
                            sendTargetSelectedEvent(file);
                        } else {
                            CloudFile file = new CloudFile("");
                            file.setName(selectedValue);
                            sendTargetSelectedEvent(file);
                        }
                    }

                    @Override
                    public void onCancel(String selectedValue) {

                    }
                });
                dlg.show(getActivity());
            } else {
                // An existing cloud file is posted as it is, with no rename step.
                sendTargetSelectedEvent(fileToPlace);
            }
        } else {
            showToastAtCenter(getString(R.string.no_such_folder_allowed));
        }
    }

    private void sendTargetSelectedEvent(CloudFile file) {
        // The event carries the file, the destination folder (null for the offline location), the
        // provider and the location id.
        bus.post(new DestinationSelected(file, getCurrentFolder(), provider, mLocationID));
    }

    private void handleFileItemClick(AdapterView<?> adapterView, int position) {
        // Position 0 is the new-folder header only when a header is attached; otherwise it is the
        // first file.
        if ((position == 0) && position < mListView.getHeaderViewsCount()) {
            newFolderShowDialog();
        } else {
            // The adapter view's own adapter is used, because it counts header rows in its
            // positions.
            CloudFile cloudFile = (CloudFile) adapterView.getAdapter().getItem(position);
            switch (mLocationID) {
                case R.string.drive:
                case R.string.title_dropbox:
                case R.string.title_private_drive:
                case R.string.title_private_dropbox:
                case R.string.title_palm_cloud:
                case R.string.title_ncrypted_partner_organization:
                case R.string.title_motorola_cloud:
                    onFileItemClick(cloudFile);
                    break;
                case R.string.title_offline_files:
                    onOfflineFilesClick(cloudFile);
                    break;

                default:
                    throw new UnsupportedOperationException("Not Implemented");
            }
        }
    }

    private void onOfflineFilesClick(CloudFile cloudFile) {
        // Directories in the offline list are ignored; choosing a file asks before overwriting it.
        if (!cloudFile.isDirectory()) {
            showFavorOverwritePrompt(cloudFile);
        }
    }

    private void showFavorOverwritePrompt(final CloudFile file) {
        final PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.title_overwrite_file), getString(R.string.overwrite_file, file.getFriendlyName()));
        dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                // Confirming posts the chosen offline file itself as the target.
                sendTargetSelectedEvent(file);
            }

            @Override
            public void onCancel(String selectedValue) {
            }
        });
        dlg.show(getActivity());
    }

    private void onFileItemClick(CloudFile cloudFile) {
        // Clicks on files do nothing in cloud locations; only folders are entered.
        if (cloudFile.isDirectory()) {
            // Search is collapsed before navigating, and the list is scrolled back to the top
            // afterwards.
            searchMenuItem.collapseActionView();
            setCurrentFolder(cloudFile);
            applyPath();
            mListView.setSelection(0);
        }
    }

}
