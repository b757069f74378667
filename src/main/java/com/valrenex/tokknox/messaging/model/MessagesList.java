package com.valrenex.tokknox.messaging.model;

import java.util.ArrayList;

/**
 * A page of messages, with the total number of messages the server holds for the conversation.
 * Gson writes a list as a bare array, so the total is not kept in the cache or the saved state.
 */
public class MessagesList extends ArrayList<Message> {

    private int grandTotal;

    public MessagesList() {
        super();
    }

    public int getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(int grandTotal) {
        this.grandTotal = grandTotal;
    }
}
