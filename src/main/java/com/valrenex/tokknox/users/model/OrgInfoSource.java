package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

/**
 * A source of organization data: one organization by ID, or the organizations the signed-in user
 * belongs to. Every load is asynchronous; its outcome is reported to the registered listeners.
 */
public interface OrgInfoSource {

    /**
     * Receives the outcomes of the loads.
     */
    interface OrgInfoSourceListener {
        void onBelongingOrganizationsLoaded(@NonNull OrgInfoSource source, @NonNull OrganizationList orgs);

        /**
         * @param error the failure, usually a SpiceException; may be null
         */
        void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source, Exception error);

        void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org);

        void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgId);

        void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String orgId);
    }

    /**
     * Ignores every outcome, so a subclass overrides only the callbacks it needs.
     */
    class SimpleOrgInfoSourceListener implements OrgInfoSourceListener {
        @Override
        public void onBelongingOrganizationsLoaded(@NonNull OrgInfoSource source, @NonNull OrganizationList orgs) {
        }

        @Override
        public void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source, Exception error) {
        }

        @Override
        public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
        }

        @Override
        public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgId) {
        }

        @Override
        public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String orgId) {
        }
    }

    void addListener(OrgInfoSourceListener listener);

    void removeListener(OrgInfoSourceListener listener);

    /**
     * Loads one organization, from the cache alone when fromCache is true.
     */
    void load(String orgId, boolean fromCache);

    /**
     * Loads the organizations the signed-in user belongs to, from the network.
     */
    void loadBelongingOrganizations();
}
