package com.valrenex.tokknox.users.model;

import java.util.ArrayList;

/**
 * A list of {@link Group} objects, with a concrete type so it can be read from JSON and cached.
 */
public class GroupsList extends ArrayList<Group> {
    public GroupsList() {
    }

    public GroupsList(int capacity) {
        super(capacity);
    }
}
