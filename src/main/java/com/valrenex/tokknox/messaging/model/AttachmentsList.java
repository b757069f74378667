package com.valrenex.tokknox.messaging.model;

import java.util.ArrayList;

/**
 * A list of attachments, concrete so that it can be cached and read back with Gson.
 */
public class AttachmentsList extends ArrayList<Attachment> {

    public AttachmentsList() {
        super();
    }

    public AttachmentsList(int capacity) {
        super(capacity);
    }
}
