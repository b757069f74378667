/*
 * Keeps the selected items in insertion order and notifies Observable observers after each add,
 * remove or clear that actually alters the set. Calls that change nothing send no notice.
 */
package com.valrenex.tokknox.utils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Set;

/**
 * A set of selected items that tells its observers about every change.
 */
public class Selections<T> extends Observable implements Iterable<T> {
    private final Set<T> items = new LinkedHashSet<>();

    public void add(T item) {
        if (items.add(item)) {
            notifyChanged();
        }
    }

    public void remove(T item) {
        if (items.remove(item)) {
            notifyChanged();
        }
    }

    public boolean contains(T item) {
        return items.contains(item);
    }

    public void clear() {
        if (!items.isEmpty()) {
            items.clear();
            notifyChanged();
        }
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    private void notifyChanged() {
        // setChanged must come first, because Observable's notifyObservers does nothing unless the
        // changed flag is set, and it resets the flag afterwards.
        setChanged();
        notifyObservers();
    }
}
