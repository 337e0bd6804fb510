/*
 * Immutable code and message. isSuccess and isFailure compare only the code with 0, so the message
 * never changes the outcome, and every negative helper code and every non-zero service code is a
 * failure.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

/**
 * Outcome of an in-app billing operation: the billing service's response code (0 is success, the
 * helper's own failures are negative) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
