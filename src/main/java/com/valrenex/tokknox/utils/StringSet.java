package com.valrenex.tokknox.utils;

import java.util.Collection;
import java.util.HashSet;

/**
 * A set of strings, such as IDs, with a concrete type so that it can be a RoboSpice result and be
 * stored and sent as JSON.
 */
public class StringSet extends HashSet<String> {

    public StringSet() {
        super();
    }

    public StringSet(Collection<String> strings) {
        super(strings);
    }
}
