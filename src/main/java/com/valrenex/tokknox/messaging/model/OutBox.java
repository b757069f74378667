/*
 * Defines a queue of outgoing messages. addNewMessage takes attachments and returns a boolean.
 * Registered listeners hear when a message is added and when one is sent, and the sent callback
 * also receives a message id alongside the message.
 */
package com.valrenex.tokknox.messaging.model;

import java.util.List;

public interface OutBox {
    interface OnNewMessageAddedListener {
        void onNewMessageAdded(OutBox outbox, Message message);
    }

    interface OnNewMessageSentListener {
        void onNewMessageSent(OutBox outbox, String messageId, Message message);
    }

    boolean addNewMessage(List<Attachment> attachments);

    void addOnNewMessageAddedListener(OnNewMessageAddedListener listener);

    void removeOnNewMessageAddedListener(OnNewMessageAddedListener listener);

    void addOnNewMessageSentListener(OnNewMessageSentListener listener);

    void removeOnNewMessageSentListener(OnNewMessageSentListener listener);
}
