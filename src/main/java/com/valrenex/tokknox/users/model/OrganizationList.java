package com.valrenex.tokknox.users.model;

import java.util.ArrayList;

/**
 * A list of {@link Organization} objects, with a concrete type so it can be read from JSON and cached.
 */
public class OrganizationList extends ArrayList<Organization> {
    public OrganizationList() {
    }

    public OrganizationList(int capacity) {
        super(capacity);
    }
}
