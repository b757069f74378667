package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.Message;

/**
 * A message reply: the message fields and the status fields arrive in one flat JSON object, which
 * is why this type extends Message. The reply counts as a success only when result is "OK".
 */
public class MessageApiResponse extends Message {
    public int errorCode;
    public String errorMessage;
    public String result;

    public boolean isSucceeded() {
        return "OK".equals(result);
    }
}
