/*
 * Keeps the side navigation's identity list in sync. prepare registers this object on the event
 * bus and starts an IdentityLoader, and each finished load is turned into MiniIdentity entries and
 * posted as an IdentityDataUpdatedEvent. Selecting an identity with disableReason -1 or -2 only
 * posts DisabledIdentitySelected. Any other selection stores the choice, posts an update at once
 * and restarts the loader so a fresh list follows. destroy undoes prepare by unregistering from
 * the bus and dropping the loader.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.vallavio.model.Identity;
import com.vallavio.storage.LocalStorage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IdentitySwitchControllerImpl implements LoaderManager.LoaderCallbacks<IdentityLoader.Identities>, IdentitySwitchController {
    /**
     * The same id is used for init, restart and destroy, so it has to stay unique within this
     * LoaderManager.
     */
    private static final int SIDE_NAV_IDENTITY_LOADER = 1911;

    private LocalStorage localStorage;
    private LoaderManager loaderManager;
    private Context ctx;

    private List<MiniIdentity> latestIdentities;
    private MiniIdentity currentIdentity;
    private EventBus bus;

    public IdentitySwitchControllerImpl(LocalStorage localStorage, LoaderManager loaderManager, Context ctx, EventBus bus) {
        this.localStorage = localStorage;
        this.loaderManager = loaderManager;
        this.ctx = ctx;
        this.bus = bus;
    }

    @Override
    public void prepare() {
        bus.register(this);
        loaderManager.initLoader(SIDE_NAV_IDENTITY_LOADER, null, this);
    }

    @Override
    public void destroy() {
        bus.unregister(this);
        loaderManager.destroyLoader(SIDE_NAV_IDENTITY_LOADER);
    }
    /**
     * EventBus reaches these handlers by their onEvent name and parameter type, once prepare has
     * registered this object.
     */
    public void onEvent(IdentitySwitcherPresenter.IdentitySelectedEvent e) {
        if (e.identity.disableReason == -1 || (e.identity.disableReason == -2)) {
            bus.post(new DisabledIdentitySelected(e.identity.identityId));
            return;
        }

        localStorage.setCurrentIdentity(e.identity.identityId);
        // The posted list comes from the previous load. The restarted loader then delivers a list
        // read after the new id was stored.
        bus.post(new IdentityDataUpdatedEvent(e.identity, latestIdentities));
        loaderManager.restartLoader(SIDE_NAV_IDENTITY_LOADER, null, this);
    }


    /**
     * Disabled status is not checked here. The id is stored and the update is posted only when the
     * reload finishes.
     */
    public void onEvent(DisabledIdentityReAuthenticated e) {
        localStorage.setCurrentIdentity(e.identityId);
        loaderManager.restartLoader(SIDE_NAV_IDENTITY_LOADER, null, this);
    }

    @Override
    public Loader<IdentityLoader.Identities> onCreateLoader(int id, Bundle args) {
        return buildIdentityListLoader();
    }

    private Loader<IdentityLoader.Identities> buildIdentityListLoader() {
        return new IdentityLoader(ctx, localStorage);
    }

    @Override
    public void onLoadFinished(Loader<IdentityLoader.Identities> loader, IdentityLoader.Identities data) {
        // Data is null when the query returned no cursor; in that case nothing is posted and the
        // previous state stays.
        if(data != null) {
            extractIdentities(data);
            bus.post(new IdentityDataUpdatedEvent(currentIdentity, latestIdentities));
        }
    }

    @Override
    public void onLoaderReset(Loader<IdentityLoader.Identities> loader) {
    }

    /**
     * Rows are keyed by identity id, so for a duplicate id the later row's data is kept at the
     * first row's position. Rows with an empty account name are left out of the list, but they
     * remain in the map for organization lookups.
     */
    private void extractIdentities(IdentityLoader.Identities d) {
        Cursor c = d.cursor;
        // Cleared first so that a current identity from an earlier load never survives a list that
        // no longer holds it.
        currentIdentity = null;
        Map<String, Identity> identities = new LinkedHashMap<>(c.getCount());
        while(c.moveToNext()) {
            Identity id = Identity.from(c);
            identities.put(id.getIdentityId(), id);
        }

        List<MiniIdentity> miniIdentities = new ArrayList<>(c.getCount());
        //iterating over LinkedHashMap elements keeps them in insertion order
        for(Identity identity : identities.values()) {
            if(TextUtils.isEmpty(identity.getAccountName()))
                continue;
            String organizationName = findOrganizationName(identities, identity);
            MiniIdentity mi = new MiniIdentity(identity.getId(), identity.getIdentityId(),
                    identity.getFriendlyName(), identity.getName(), organizationName, identity.getDisableReason(), identity.getRecoveryKeyLabel());
            miniIdentities.add(mi);
            if(identity.getIdentityId().equals(d.currentIdentityId)) {
                currentIdentity = mi;
            }
        }
        // When the stored id matches no listed identity, the first entry in load order becomes
        // current and is saved. For example, if the stored id was removed and the rows are A then
        // B, A is picked. This happens before sorting, so the choice ignores disableReason.
        if(currentIdentity == null && miniIdentities.size() > 0) {
            currentIdentity = miniIdentities.get(0);
            LocalStorage.getInstance().setCurrentIdentity(currentIdentity.identityId);
        }
        //we want to try one of enabled identities instead of not enabled. This sorting should leave most of the ordering as a second priority, but take disableReason into account
        Collections.sort(miniIdentities, MiniIdentityDisableReasonComparator.INSTANCE);
        this.latestIdentities = miniIdentities;
    }

    /**
     * Looks up the organization among all loaded rows by its identity id. Returns null when the
     * identity has no organization id or no loaded row has that id.
     */
    private String findOrganizationName(Map<String, Identity> identities, Identity identity) {
        String organizationName = null;
        if(!TextUtils.isEmpty(identity.getOrganizationIdentityId())) {
            Identity organization = identities.get(identity.getOrganizationIdentityId());
            organizationName = organization != null?organization.getFriendlyName():null;
        }
        return organizationName;
    }

}
