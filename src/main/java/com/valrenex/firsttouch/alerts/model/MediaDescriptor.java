package com.valrenex.firsttouch.alerts.model;

/**
 * The media file of an attachment: its name on the server (getFile) and, for audio, its length.
 */
public class MediaDescriptor {

    private String fileName;
    private long durationMs;

    public String getName() {
        return fileName;
    }

    public long getDurationInMilliseconds() {
        return durationMs;
    }
}
