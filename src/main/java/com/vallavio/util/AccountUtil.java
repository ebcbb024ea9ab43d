/*
 * Removes cloud accounts from the device and reads account-related metadata. unlinkProvider drops
 * one provider's launcher shortcuts, announces it on the default event bus and unlinks it; with
 * full set it also deletes its rows, registry entry and local files. unlink runs the short form
 * for every provider, optionally informs the server, then wipes whole tables, keys, storage and
 * native client state. getFilesOwnerFriendlyName parses a file's XML comment for an owner name,
 * and checkAccesspolicy tests whether a folder policy's owner matches a stored identity.
 */
package com.vallavio.util;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.provider.DocumentsContract;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.UnlinkOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AccountUtil {

    /**
     * Event posted on EventBus.getDefault() before the provider's own unlink runs, carrying that
     * provider.
     */
    public static class CloudProviderUnlinkedEvent {
        public final CloudProvider cloudProvider;

        public CloudProviderUnlinkedEvent(CloudProvider cloudProvider) {
            this.cloudProvider = cloudProvider;
        }
    }

    /**
     * Performs the full unlink, including database rows and local files.
     */
    public static void unlinkProvider(Context context, CloudProvider cloudProvider) {
        unlinkProvider(context, cloudProvider, true);
    }

    /**
     * With full false, only the shortcuts, the event and the provider's own unlink run.
     * unlink(Context, boolean) uses that form because it clears the tables and files for all
     * accounts itself afterwards.
     */
    public static void unlinkProvider(Context context, CloudProvider cloudProvider, boolean full) {
        L.i("AccountUtil", "unlink");

        // Shortcut management exists only from API level 25, and a shortcut belongs to this
        // account when its id contains the account id. Dynamic shortcuts are removed and pinned
        // ones disabled, and each call is skipped when its list is empty.
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            ArrayList<String> dynamicShortcuts = new ArrayList<>();
            ArrayList<String> pinShortcuts = new ArrayList<>();

            List<ShortcutInfo> shortcutInfos = shortcutManager.getDynamicShortcuts();
            for (ShortcutInfo si : shortcutInfos) {
                if (si.getId().contains(cloudProvider.getAccountId())) {
                    dynamicShortcuts.add(si.getId());
                }
            }
            for (ShortcutInfo si : shortcutManager.getPinnedShortcuts()) {
                if (si.getId().contains(cloudProvider.getAccountId())) {
                    pinShortcuts.add(si.getId());
                }
            }
			if (dynamicShortcuts.size() > 0) shortcutManager.removeDynamicShortcuts(dynamicShortcuts);
			if (pinShortcuts.size() > 0) shortcutManager.disableShortcuts(pinShortcuts);
		}
        EventBus.getDefault().post(new CloudProviderUnlinkedEvent(cloudProvider));

        cloudProvider.unlink();

        if (full) {
            // Each of the four deletes targets one table and removes only rows whose provider type
            // and account id both equal this provider's, bound through the two ? placeholders in
            // that order.
            String where = NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
            String[] args = new String[]{cloudProvider.getCloudProviderType().name(), cloudProvider.getAccountId()};
            context.getContentResolver().delete(NccContent.CloudStorage.CONTENT_URI, where, args);

            where = NccContent.FolderPolicy.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.FolderPolicy.Columns.ACCOUNT_ID.getName() + " = ?";
            args = new String[]{cloudProvider.getCloudProviderType().name(), cloudProvider.getAccountId()};
            context.getContentResolver().delete(NccContent.FolderPolicy.CONTENT_URI, where, args);

            where = NccContent.RecentFilesStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.RecentFilesStorage.Columns.ACCOUNT_ID.getName() + " = ?";
            args = new String[]{cloudProvider.getCloudProviderType().name(), cloudProvider.getAccountId()};
            context.getContentResolver().delete(NccContent.RecentFilesStorage.CONTENT_URI, where, args);

            where = NccContent.FavouriteItemsStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID.getName() + " = ?";
            args = new String[]{cloudProvider.getCloudProviderType().name(), cloudProvider.getAccountId()};
            context.getContentResolver().delete(NccContent.FavouriteItemsStorage.CONTENT_URI, where, args);

            // The provider is then taken out of the factory's set, so lists built from
            // getMyCloudProviders no longer show it.
            CloudProviderFactory.removeMyCloudProvider(cloudProvider);


            // From API 19 observers of the document provider's roots are told they changed, so
            // they can reload the account list.
            if (CommonUtil.getOSVersion() >= 19) {
                context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri("com.vallavio.provider.NCCDocumentProvider"), null, false);
            }
            // A failure deleting local files is only printed; the method still returns normally.
            try {
                FileUtil.unlink(cloudProvider);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signs out every account: each provider gets the short unlink, then all tables and local
     * state are cleared regardless of earlier failures.
     */
    public static void unlink(Context context, boolean unlinkFromServer) {
        L.i("AccountUtil", "unlink all");
        Set<CloudProvider> myCloudProviders = null;

        // An IllegalStateException from the factory leaves the set null, so no provider is
        // unlinked one by one, but the table wipes below still run.
        try {
            myCloudProviders = CloudProviderFactory.getMyCloudProviders();
        } catch (IllegalStateException e) {
        }

        if (myCloudProviders != null) {
            for (CloudProvider cloudProvider : myCloudProviders) {
                unlinkProvider(context, cloudProvider, false);
            }
        }

        // Connection, data and request errors from the server call are only printed; local cleanup
        // proceeds either way.
        if (unlinkFromServer) {
            try {
                UnlinkOperation downloadFileOperation = new UnlinkOperation();
                Request request = new Request(56);
                downloadFileOperation.execute(context, request);
            } catch (ConnectionException e) {
                e.printStackTrace();
            } catch (DataException e) {
                e.printStackTrace();
            } catch (CustomRequestException e) {
                e.printStackTrace();
            }
        }

        // With a null selection, each delete removes every row of its table.
        context.getContentResolver().delete(NccContent.CloudStorage.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.OfflineStorage.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.Identity.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.FolderPolicy.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.RecentFilesStorage.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.FavouriteItemsStorage.CONTENT_URI, null, null);
        dropOrgPolicies(context);
        KeyStorage.getInstance().uninstall(context);
        LocalStorage.getInstance().unlink();
        // These two flags are written after LocalStorage.unlink, so they are what storage holds
        // afterwards whatever unlink cleared; the proxy setting is restored from
        // NccApplication.enableProxy.
        LocalStorage.getInstance().setBool("PREF_PROXY", NccApplication.enableProxy);
        LocalStorage.getInstance().setBool("offline_unlinking_account", true);

        FileUtil.unlink(context);

        NccClientAndroid.uninstall("");

        // A missing file makes delete return false without raising an error.
        File file = new File(context.getFilesDir(), "login.txt");
        file.delete();
    }

    /**
     * Clears organization policies through the application graph's policy manager.
     */
    private static void dropOrgPolicies(Context context) {
        GlobalComponent injector = ApplicationGraphHolder.getInstance(context).getApplicationGraph();
        injector.organizationPolicyManager().dropPolicies();
    }


    /**
     * Returns the text of the first fn found under an o element whose parent is ar, accepting only
     * o elements with exactly one fn; for example <ar><o><fn>Team</fn></o></ar> yields Team.
     * Without a match, the literal "Unknown" including its quotes is returned. Parse errors and a
     * null comment propagate as exceptions.
     */
    public static String getFilesOwnerFriendlyName(String fullpath) throws Exception {
        String name = "\"Unknown\"";
        String comment = NccClientAndroid.getFileComment(fullpath);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Doctype declarations are refused where the parser supports that feature; otherwise
        // parsing continues without it.
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser does not support the feature
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(comment));
        Document doc = dBuilder.parse(is);

        NodeList nList = doc.getElementsByTagName("o");
        for(int i = 0; i < nList.getLength(); i++) {
            Element o = (Element) nList.item(i);
            if(o.getParentNode().getNodeName().equals("ar")){
                // getElementsByTagName searches all descendants of o, not only direct children, so
                // nested fn elements count too.
                NodeList fnList = o.getElementsByTagName("fn");

                if(fnList.getLength() == 1) {
                    Element fn = (Element) fnList.item(0);
                    name = fn.getTextContent();
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Access is granted when there is no policy or no owner id; otherwise only if at least one
     * stored identity has the owner id as its account name.
     */
    public static boolean checkAccesspolicy(Context ctx, FolderPolicy policy) {
        boolean access = true;

        if (policy != null && policy.ownerID != null) {
                List<Identity> idenities = IdentityService.from(ctx).getIdentitiesByAccountName(policy.ownerID);
                if (idenities != null && idenities.size() > 0) {
                    access = true;
                } else {
                    access = false;
                }

        }
        return access;
    }
}
