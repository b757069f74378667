package com.valrenex.tokknox.users.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * A manager for a user session
 */
public class Session {
    private static final String TAG = "Session";
    private static final String PREF_FILE = "Sessions.pref";
    private static final String PREF_KEY = "Current";

    /**
     * Compared with the stored session's version in restore; any mismatch discards the stored
     * session.
     */
    private static final int VERSION = 4;
    private static final Object currentLock = new Object();
    private static Session current;

    private int version;
    private String userId;
    private String username;
    private String displayName;
    private String orgId;
    private String orgName;
    private String role;
    private String authParams;
    private int orgCategory;
    private boolean requiredToChangePassword;

    // Values for the organization
    private Organization.Data orgData;
    private long orgLastModifiedMs;
    /**
     * Transient, so it is left out of the stored JSON; orgLastModifiedMs is the persisted value.
     */
    private transient DateTime orgLastModifiedTime;

    /**
     * Create a session instance with the minimum required information
     *
     * @param userId     ID of the current logged in user
     * @param username   Name used to log in
     * @param displayName Name used for display
     * @param authParams Authentication parameter for the user
     */
    public Session(String userId, String username, String displayName, String authParams) {

        // Validate user parameters
        if (StringUtils.isEmpty(userId)) {
            throw new IllegalArgumentException(
                    "Must supply the ID of the user");
        }

        if (StringUtils.isEmpty(username)) {
            throw new IllegalArgumentException(
                    "Must supply the login name of the user");
        }

        if (StringUtils.isEmpty(displayName)) {
            throw new IllegalArgumentException(
                    "Must supply the display name of the user");
        }

        if (StringUtils.isEmpty(authParams)) {
            throw new IllegalArgumentException(
                    "Must supply the authentication parameters of the user");
        }

        // Store basic values
        this.version = Session.VERSION;
        this.userId = userId;
        this.username = username;
        this.displayName = displayName;
        this.authParams = authParams;
    }

    /**
     * Restores the session from persistent store
     *
     * @return true when the restore is successful; otherwise, false
     */
    public static boolean restore(Context context) {
        // verify context has been set
        if (context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }

        synchronized (currentLock) {
            SharedPreferences prefFile = context.getSharedPreferences(Session.PREF_FILE, Context.MODE_PRIVATE);
            String sessionJSON = prefFile.getString(Session.PREF_KEY, null);

            // Perform the restore
            if (sessionJSON != null) {
                Gson gson = new Gson();

                try {
                    // Gson fills fields directly without running the constructor, so a restored
                    // session skips its argument checks and may hold null values.
                    current = gson.fromJson(sessionJSON, Session.class);

                    // A stored session written with a different VERSION is deleted and discarded,
                    // so bumping VERSION forces every user to sign in again.
                    if (current.version != Session.VERSION) {
                        prefFile.edit().remove(Session.PREF_KEY).commit();
                        TokKnoxLog.i(TAG, "Version of existing session is %d, but the app requires a version of %d. Existing session invalidated.", current.version, Session.VERSION);
                        current = null;

                    }
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                    TokKnoxLog.e(TAG, "Failed to restore session. Exception: %s", ex);
                    current = null;
                }
            } else {
                TokKnoxLog.i(TAG, "Existing session not found.");
                current = null;
            }

            // Returns whether a session is now current; the previous current session is replaced
            // on every call, even on failure.
            return current != null;
        }
    }

    /**
     * Gets the only session instance. Return null when nobody is logged in.
     *
     * @return active session
     */
    public static Session getCurrent() {
        synchronized (currentLock) {
            return Session.current;
        }
    }

    /**
     * Sets the only session instance
     *
     * @param session Session to make current/primary
     */
    public static void setCurrent(@NonNull Context context, Session session) {
        // Serialize session for storage
        String sessionJSON = null;
        if (session != null) {
            Gson gson = new Gson();
            sessionJSON = gson.toJson(session);
        }

        synchronized (currentLock) {
            SharedPreferences prefFile = context.getSharedPreferences(Session.PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor pref = prefFile.edit();

            if (sessionJSON != null) {
                pref.putString(Session.PREF_KEY, sessionJSON);
            } else {
                pref.remove(Session.PREF_KEY);
            }

            // commit() writes synchronously, so the stored value is saved before the in-memory
            // session changes.
            pref.commit();

            Session.current = session;
        }
    }

    /**
     * Gets the ID of the current logged in user
     *
     * @return user ID
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * Gets the login name of the current logged in user
     *
     * @return Login name
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Gets the display name of the current logged in user
     *
     * @return Display name
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Sets the organization associated with the logged in user
     *
     * @param id       Organization's unique ID
     * @param name     Organization's name
     * @param data     Infrastructure groups
     * @param category The category of the organization
     * @param lastModified The last time the organization's properties changed on the server
     */
    public void setOrgInformation(String id, String name, Organization.Data data, int category, DateTime lastModified) {
        this.orgId = id;
        this.orgName = name;
        this.orgData = data;
        this.orgCategory = category;
        // Throws if lastModified is null. Only the milliseconds are kept; the cached DateTime is
        // cleared so it is rebuilt from them on the next read.
        this.orgLastModifiedMs = lastModified.getMillis();
        this.orgLastModifiedTime = null;
    }

    /**
     * Gets the ID of the organization associated with the logged in user
     *
     * @return Organization's ID
     */
    public String getOrgId() {
        return this.orgId;
    }

    /**
     * Gets the name of the organization associated with the logged in user
     *
     * @return Organization's name
     */
    public String getOrgName() {
        return this.orgName;
    }

    /**
     * Gets the role designation within the organization that the user represents
     *
     * @return user's role
     */
    public String getRole() {
        return this.role;
    }

    /**
     * Sets the role designation within the organization that the user represents
     *
     * @param role user's role
     */
    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Gets the authentication parameters for the logged in user
     *
     * @return Authentication parameters
     */
    public String getAuthenticationParameters() {
        return this.authParams;
    }

    /**
     * Gets a value indicating if the user needs to change their password.
     *
     * @return true when password needs to be changed; false otherwise
     */
    public boolean isRequiredToChangePassword() {
        return this.requiredToChangePassword;
    }

    /**
     * Sets a value indicating if the user needs to change their password.
     *
     * @param value true when password needs to be changed; false otherwise
     */
    public void setRequiredToChangePassword(boolean value) {
        this.requiredToChangePassword = value;
    }

    /**
     * Gets the organization data
     *
     * @return organization data
     */
    public Organization.Data getOrgData() {
        return this.orgData;
    }

    /**
     * Gets the alert group ID from the organization infrastructure
     *
     * @return alert group ID or null
     */
    public String getAlertGroupId() {
        return this.orgData != null ? this.orgData.alertGroupId : null;
    }

    /**
     * Gets the video group ID from the organization infrastructure
     *
     * @return video group ID or null
     */
    public String getVideoGroupId() {
        return this.orgData != null ? this.orgData.videoGroupId : null;
    }

    /**
     * Gets the document group ID from the organization infrastructure
     *
     * @return document group ID or null
     */
    public String getDocumentGroupId() {
        return this.orgData != null ? this.orgData.documentGroupId : null;
    }

    /**
     * Gets the organization category
     *
     * @return organization category
     */
    public int getOrganizationCategory() {
        return this.orgCategory;
    }

    /**
     * Gets the time in which the local organization payload was last updated
     * on the server.
     *
     * @return the time in which the local organization payload was last updated
     * on the server
     */
    public DateTime getOrganizationLastModified() {
        // When no DateTime is cached, such as after restore (the field is transient), it is
        // rebuilt from milliseconds in the default time zone and not cached.
        return this.orgLastModifiedTime != null ? this.orgLastModifiedTime : new DateTime(this.orgLastModifiedMs);
    }

    /**
     * Sets the time in which the local organization payload was last updated
     * on the server.
     */
    public void setOrganizationLastModified(@NonNull DateTime lastModified) {
        this.orgLastModifiedMs = lastModified.getMillis();
        this.orgLastModifiedTime = lastModified;
    }

    @Override
    public String toString() {
        // Formats as username/orgId, for example "jdoe/null" before org information is set.
        return String.format("%s/%s", this.username, this.orgId);
    }
}
