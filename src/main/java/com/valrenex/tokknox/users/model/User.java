package com.valrenex.tokknox.users.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * A member of the current organization, as returned by the user APIs. Built with no arguments so
 * its fields can be filled from serialized data; the setters are used to build an update.
 */
public class User {
    private String userId;
    private String email;
    private String firstName;
    private String lastName;
    private String displayName;
    /**
     * Mobile phone number; the API calls it phoneNumber.
     */
    private String phoneNumber;
    private String homePhoneNumber;
    private String workPhoneNumber;
    private String address;
    private String role;
    /**
     * False while the user has never signed in to the app.
     */
    private boolean registered;
    /**
     * True for a user who joined the organization recently.
     */
    private boolean newcomer;
    /**
     * Organization-specific fields. Values are strings or booleans; null until one is set.
     */
    private Map<String, Object> extras;
    /**
     * Last modified timestamp in ISO8601 format
     */
    private String lastModified;

    public User() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMobilePhoneNumber() {
        return phoneNumber;
    }

    public void setMobilePhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public String getHomePhoneNumber() {
        return homePhoneNumber;
    }

    public void setHomePhoneNumber(String number) {
        this.homePhoneNumber = number;
    }

    public String getWorkPhoneNumber() {
        return workPhoneNumber;
    }

    public void setWorkPhoneNumber(String number) {
        this.workPhoneNumber = number;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isNewcomer() {
        return newcomer;
    }

    /**
     * Returns the extra under the key as text, or null when it is not set.
     */
    public String getStringExtras(String key) {
        Object value = (extras != null) ? extras.get(key) : null;
        return (value != null) ? value.toString() : null;
    }

    /**
     * Sets an extra; a null value removes the key.
     */
    public void setExtras(String key, Object value) {
        if (value == null) {
            if (extras != null) {
                extras.remove(key);
            }
        } else {
            if (extras == null) {
                extras = new HashMap<>();
            }
            extras.put(key, value);
        }
    }

    /**
     * The live map of extras, or null when none was ever set.
     */
    public Map<String, Object> getAllExtras() {
        return extras;
    }

    /**
     * Null when the server sent no timestamp.
     */
    public DateTime getLastModified() {
        return StringUtils.isNotBlank(lastModified) ? DateTime.parse(lastModified) : null;
    }
}
