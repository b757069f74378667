package com.valrenex.tokknox.users.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of {@link User} objects, with a concrete type so it can be read from JSON and cached.
 */
public class UsersList extends ArrayList<User> {
    public UsersList() {
    }

    public UsersList(int capacity) {
        super(capacity);
    }

    public UsersList(Collection<? extends User> items) {
        super(items);
    }
}
