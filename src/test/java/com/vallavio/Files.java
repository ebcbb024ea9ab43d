package com.vallavio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.ui.activity.AddCloudProviderActivity;
import com.vallavio.ui.adapter.FileListAdapter;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

/** The file jobs' common steps: a Box account linked as the user does it, and the main screen's file list. */
public final class Files {
    private Files() {
    }

    /**
     * Signs the account in and links its Box account (already added to the server with
     * Server.addCloudAccount("box", email, boxPassword, ...)) through the sign-in page; returns the
     * main screen showing the Box root, drawer shut.
     */
    public static Activity linkBox(Device device, String email, String password, String boxPassword,
                                   String... organizations) throws Exception {
        Activity main = SignIn.as(device, email, password, organizations);
        ListView drawer = main.findViewById(R.id.navigation_list);
        int addEntry = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter().getCount();
        drawer.performItemClick(null, addEntry, addEntry);
        Activity add = device.settle();
        assertTrue(String.valueOf(add), add instanceof AddCloudProviderActivity);
        GridView grid = add.findViewById(R.id.cloudproviders_gridview);
        int box = Arrays.asList(CloudProviderType.getAvailProviders()).indexOf(CloudProviderType.BOX);
        grid.performItemClick(grid.getChildAt(box), box, box);
        Activity auth = device.settle();
        WebView web = auth.findViewById(R.id.auth_web_view);
        Browser browser = new Browser();
        browser.open(shadowOf(web).getLastLoadedUrl());
        String redirect = browser.submit(Map.of("login", email, "password", boxPassword));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        Browser.back(device, auth);
        Browser.back(device, add);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        device.settle();
        names(device, main);
        return main;
    }

    /** The names the file list shows, once its loader has delivered the new cursor. */
    public static List<String> names(Device device, Activity main) throws InterruptedException {
        StickyListHeadersListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && (list.getAdapter() == null || ((FileListAdapter) list.getAdapter()).getCursor() == null
                || ((FileListAdapter) list.getAdapter()).getCursor().isClosed()); i++) {
            Thread.sleep(100);
            device.settle();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CloudFile) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the row that shows the name (opens a folder or a file); returns the screen in front. */
    public static Activity open(Device device, Activity main, String name) throws InterruptedException {
        StickyListHeadersListView list = main.findViewById(android.R.id.list);
        int position = position(device, main, name);
        list.getWrappedList().performItemClick(null, position, position);
        return device.settle();
    }

    /** Taps the row's overflow button; returns the menu dialog it shows. */
    public static AlertDialog menu(Device device, Activity main, String name) throws InterruptedException {
        StickyListHeadersListView list = main.findViewById(android.R.id.list);
        int position = position(device, main, name);
        list.getAdapter().getView(position, null, list.getWrappedList()).findViewById(R.id.overflow).performClick();
        device.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the entry of a list dialog (a menu) that shows the text; returns the screen in front. */
    public static Activity choose(Device device, AlertDialog menu, String text) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return device.settle();
            }
        }
        throw new AssertionError("No entry " + text + " in the menu");
    }

    private static int position(Device device, Activity main, String name) throws InterruptedException {
        int position = names(device, main).indexOf(name);
        assertTrue("No row " + name, position >= 0);
        return position;
    }

    /**
     * Taps the overflow button of the row as the list shows it; returns the menu dialog. Unlike
     * menu(), it works more than once: ButterKnife's click debounce re-enables clicks through a
     * post on the tapped view, which runs only for a view attached to the window.
     */
    public static AlertDialog shownMenu(Device device, Activity main, String name) throws InterruptedException {
        ListView list = ((StickyListHeadersListView) main.findViewById(android.R.id.list)).getWrappedList();
        int position = position(device, main, name);
        list.setSelection(position);
        device.settle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.overflow).performClick();
        device.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The names the file list shows once they meet the check (the app's own threads and loaders do the work). */
    public static List<String> namesWhen(Device device, Activity main, java.util.function.Predicate<List<String>> check)
            throws InterruptedException {
        List<String> names = names(device, main);
        for (int i = 0; i < 100 && !check.test(names); i++) {
            Thread.sleep(100);
            device.settle();
            names = names(device, main);
        }
        return names;
    }

    /** Adds the Box account with the given files (path to text) to the server. */
    public static void boxAccount(String email, String boxPassword, String... pathsAndTexts) {
        Server.addCloudAccount("box", email, boxPassword, email, false);
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Server.addCloudFile("box", email, pathsAndTexts[i], pathsAndTexts[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Taps the drawer row of the linked provider of that type (e.g. My Shares); returns the main screen. */
    public static Activity provider(Device device, Activity main, CloudProviderType type) {
        ListView drawer = Screens.openDrawer(device, main);
        android.widget.ListAdapter rows = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((com.vallavio.cloudprovider.CloudProvider) rows.getItem(i)).getCloudProviderType() == type) {
                drawer.performItemClick(null, i, i);
                device.settle();
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
                device.settle();
                return main;
            }
        }
        throw new AssertionError("No drawer row of " + type);
    }

    /** Creates a folder in the folder shown, from the toolbar, ticking "Encrypt folder" or not; the app then shows the new folder. */
    public static void newFolder(Device device, Activity main, String name, boolean encrypt) {
        ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.new_folder_menu_action, 0);
        device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.folder_name)).setText(name);
        ((android.widget.CheckBox) dialog.findViewById(R.id.folder_encrypt_checkbox)).setChecked(encrypt);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    /** The offline record of that name, as the Offline view lists it. */
    public static CloudFile offline(String name) {
        try (android.database.Cursor offlines = com.vallavio.dao.CloudFileService.from(org.robolectric.RuntimeEnvironment.getApplication()).getOfflines()) {
            while (offlines.moveToNext()) {
                CloudFile file = new CloudFile(offlines);
                if (name.equals(file.getName())) {
                    return file;
                }
            }
        }
        throw new AssertionError("No offline file " + name);
    }

    /** Runs the app, its AsyncTasks and threads too, until the screen shows the view. */
    public static void awaitShown(Device device, Activity screen, int id) throws InterruptedException {
        for (int i = 0; i < 100 && screen.findViewById(id).getVisibility() != android.view.View.VISIBLE; i++) {
            Thread.sleep(100);
            Screens.settleTasks(device);
        }
        assertTrue("not shown: " + screen.getResources().getResourceEntryName(id),
                screen.findViewById(id).getVisibility() == android.view.View.VISIBLE);
    }

    /** shownMenu(), then waits for the menu, which the app builds on a thread of its own once it has read the file's comment. */
    public static AlertDialog awaitMenu(Device device, Activity main, String name) throws InterruptedException {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        shownMenu(device, main, name);
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && (menu == before || !(menu instanceof AlertDialog) || ((AlertDialog) menu).getListView() == null); i++) {
            Thread.sleep(100);
            device.settle();
            menu = ShadowDialog.getLatestDialog();
        }
        return (AlertDialog) menu;
    }

    /**
     * Leaves a screen opened from the main screen (back): it finishes, and the main screen is
     * restarted and resumed as the system does it (Device leaves it stopped; its loaders start
     * again only through the activity's perform* calls); returns it.
     */
    public static Activity back(Device device, Activity screen, Activity main) {
        screen.finish();
        device.settle();
        resume(main);
        device.settle();
        return main;
    }

    /** The main screen restarted and resumed as the system does it when the screen over it has gone. */
    public static void resume(Activity main) {
        shadowOf(android.os.Looper.getMainLooper()).runPaused(() -> {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, main, "performRestart",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "back"));
        });
    }

    /**
     * A file encrypted as the app encrypts uploads into a private folder of the signed-in user
     * (policy, keys and encryption through the app's own operations); returns the .zip it wrote.
     */
    public static java.io.File encrypted(Device device, String name, String text) throws java.io.IOException {
        return encrypted(device, com.vallavio.model.FolderPolicy.create(org.robolectric.RuntimeEnvironment.getApplication()), name, text);
    }

    /** The same, in a folder of that policy (e.g. one of an organization's identity). */
    public static java.io.File encrypted(Device device, com.vallavio.model.FolderPolicy policy, String name, String text) throws java.io.IOException {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        java.io.File plain = new java.io.File(context.getCacheDir(), name);
        java.nio.file.Files.write(plain.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        android.os.Bundle keys = Requests.run(device, com.vallavio.requestmanager.CloudProviderRequestFactory
                .getKeysFromPolicy(policy));
        android.os.Bundle encrypted = Requests.run(device, com.vallavio.requestmanager.CloudProviderRequestFactory.getEncrypt(
                plain.getPath(), keys.getParcelable("parsed policy"), keys.getParcelable("target key"),
                keys.getParcelableArrayList("active recovery keys")));
        plain.delete();
        return new java.io.File(encrypted.getString("resultPath"));
    }

    /**
     * Runs the app, letting a second of its timers' time pass each round, until the condition
     * holds: what the app does on threads of its own (reading a picked file, uploads, file events)
     * finishes in real time.
     */
    public static void until(Device device, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            device.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the overflow of the provider's row in the drawer, then the popup's entry at that position (0 rename, 1 unlink). */
    public static void providerMenu(Device device, ListView drawer, com.vallavio.cloudprovider.CloudProvider provider, int entry) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (provider.equals(drawer.getAdapter().getItem(i))) {
                drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.overflow).performClick();
                device.settle();
                ListView menu = (ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                menu.performItemClick(null, entry, entry);
                device.settle();
                return;
            }
        }
        throw new AssertionError("No drawer row of " + provider.getDisplayName());
    }

    /** The names the drawer's provider rows show. */
    public static List<String> drawerNames(ListView drawer) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i) instanceof com.vallavio.cloudprovider.CloudProvider) {
                android.view.View row = drawer.getAdapter().getView(i, null, drawer);
                names.add(String.valueOf(((android.widget.TextView) row.findViewById(R.id.display_name)).getText()));
            }
        }
        return names;
    }

    /**
     * In a destination chooser (copy or move, of one item or several): Box, then its folder of that
     * name, then Select; the chooser closes and the main screen comes back to the front.
     */
    public static void chooseFolder(Device device, Activity main, Activity chooser, String folder) throws InterruptedException {
        selectFolder(device, main, chooser, folder);
        back(device, chooser, main);
    }

    /** The same up to the Select button, which is tapped; the chooser is left to close. */
    public static void selectFolder(Device device, Activity main, Activity chooser, String folder) throws InterruptedException {
        ListView providers = chooser.findViewById(R.id.cloud_providers);
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            if (providers.getAdapter().getItem(i) instanceof com.vallavio.cloudprovider.box.BoxCloudProvider) {
                providers.performItemClick(providers.getChildAt(i), i, i);
            }
        }
        device.settle();
        StickyListHeadersListView folders = chooser.findViewById(R.id.folder_list);
        for (int i = 0; i < 50 && (folders.getAdapter() == null || folders.getAdapter().getCount() == 0); i++) {
            Thread.sleep(100);
            device.settle();
        }
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folder.equals(((CloudFile) folders.getAdapter().getItem(i)).getName())) {
                int row = i + folders.getWrappedList().getHeaderViewsCount();
                folders.getWrappedList().performItemClick(null, row, row);
            }
        }
        namesWhen(device, main, names -> true);
        device.settle();
        chooser.findViewById(R.id.select_folder_select).performClick();
    }

    /** The row's menu, "Change protection", then the entry of the protection menu the app shows next. */
    public static void protection(Device device, Activity main, String name, String entry) throws InterruptedException {
        choose(device, awaitMenu(device, main, name), main.getString(R.string.menu_change_protection));
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int position = dialogRows().indexOf(entry);
        assertTrue("No entry " + entry + " in " + dialogRows(), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        device.settle();
    }

    /** The texts of the rows of the list dialog in front (a menu built on an adapter of its own). */
    public static List<String> dialogRows() {
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText()));
        }
        return rows;
    }

    private static ListView listIn(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Accepts the app's "link it on the portal" prompt, then does the browser's part on the portal page the app shows:
     * follows its link (through the Box sign-in with the login, when given) and plays the script of the page the
     * portal returns, which reports to the app's bridge. Returns the page's screen, which is finishing.
     */
    public static Activity portal(Device device, Activity main, String link, Map<String, String> login) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity page = device.settle();
        assertTrue(String.valueOf(page), page instanceof com.vallavio.ui.activity.DropBoxRequestTokenActivity);
        WebView web = page.findViewById(R.id.webView);
        java.util.regex.Matcher href = java.util.regex.Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"")
                .matcher(shadowOf(web).getLastLoadData().data);
        assertTrue(href.find());
        Browser browser = new Browser();
        String url = href.group(1).replace("&amp;", "&");
        if (login != null) {
            browser.open(url);
            url = browser.submit(login);
        }
        java.util.regex.Matcher script = java.util.regex.Pattern.compile("vallaVioSSOLogin\\.result\\('([^']*)'\\)").matcher(browser.open(url));
        assertTrue(script.find());
        ((com.vallavio.ui.activity.DropBoxRequestTokenActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("vallaVioSSOLogin"))
                .result(script.group(1));
        // the system brings the main screen back as the page closes, before the app's next request is answered
        BrowserApp.resume(main);
        return page;
    }

    /** On the save-to screen: taps the Box row (or its offline row), the folder's select button and OK on the name. */
    public static void saveTo(Device device, Activity chooser, boolean offline) {
        assertTrue(String.valueOf(chooser), chooser instanceof com.vallavio.ui.targetselector.ChooseSaveToDestinationActivity);
        ListView providers = chooser.findViewById(R.id.cloudProviders);
        int row = 0;
        while (((com.vallavio.cloudprovider.CloudProvider) providers.getAdapter().getItem(row)).getCloudProviderType() != CloudProviderType.BOX) {
            row += 2;
        }
        row += offline ? 1 : 0;
        providers.performItemClick(providers.getAdapter().getView(row, null, providers), row, row);
        device.settle();
        chooser.findViewById(R.id.select_folder_select).performClick();
        device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settleTasks(device);
    }
}
