package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.robospice.model.ApiResponse;

/**
 * Reply of the message list calls: the messages, and for a conversation's history the number of
 * messages the server holds for it.
 */
class MessagesListResponse extends ApiResponse {
    public MessagesList messages;
    public int total;

    MessagesList toMessagesList() {
        MessagesList list = (messages != null) ? messages : new MessagesList();
        list.setGrandTotal(Math.max(total, list.size()));
        return list;
    }
}
