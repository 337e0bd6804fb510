/*
 * Stand-in for Google Play services' PendingResult, which no registry serves: the stand-in's calls
 * finish before they return, so await() hands back the result at once.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
