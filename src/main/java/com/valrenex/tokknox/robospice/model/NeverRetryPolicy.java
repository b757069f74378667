package com.valrenex.tokknox.robospice.model;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;

/**
 * Retry policy for requests that must run at most once, such as ones that create data.
 */
public class NeverRetryPolicy implements RetryPolicy {

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void retry(SpiceException e) {
        // Nothing to count down
    }

    @Override
    public long getDelayBeforeRetry() {
        return 0L;
    }
}
