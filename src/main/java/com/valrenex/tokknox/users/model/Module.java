/*
 * Value object built in steps: created with an ID, then given an icon and any number of localized
 * names.
 */
package com.valrenex.tokknox.users.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the organization's dashboard: a module ID with its icon and localized names.
 */
public class Module {
    private String id;
    private ImageFile icon;
    private List<LocalizedText> names;

    public Module(String id) {
        this.id = id;
    }

    public void setIcon(ImageFile icon) {
        this.icon = icon;
    }

    public void addName(LocalizedText name) {
        // The list is created on the first add. getNames returns a fresh empty list when none
        // exist, so adding to that list leaves the module unchanged.
        if (names == null) {
            names = new ArrayList<>();
        }
        names.add(name);
    }

    public String getId() {
        return id;
    }

    /**
     * Null until setIcon is called.
     */
    public ImageFile getIcon() {
        return icon;
    }

    public List<LocalizedText> getNames() {
        return names != null ? names : new ArrayList<LocalizedText>(0);
    }
}
