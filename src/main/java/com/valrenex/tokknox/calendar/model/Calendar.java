package com.valrenex.tokknox.calendar.model;

/**
 * A calendar as the server describes it: its ID, owner, name and display information.
 */
public class Calendar {

    /**
     * Display information of a calendar.
     */
    public static class Info {
        // Color as RGB without alpha
        public int color;

        public Info() {
        }
    }

    private String _id;
    private String ownerId;
    private String name;
    private Info info;

    public String getId() {
        return _id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the display information, or null if the server sent none.
     */
    public Info getInfo() {
        return info;
    }
}
