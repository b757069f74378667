/*
 * The common entry point that each importer implements: one URI goes in and an array of attachment
 * info entries comes out.
 */
package com.valrenex.tokknox.document.content;

import android.net.Uri;

import com.valrenex.tokknox.messaging.model.Attachment;

import java.io.IOException;

public interface ContentImporter {
    Attachment.Info[] importFrom(Uri dataSource) throws IOException;
}
