/*
 * Carries a Foursquare web API failure as a checked exception, with an integer reason code and an
 * error-type string alongside the message. Constructors without them leave the code 0 and the type
 * empty.
 */
package com.tellerix.android.foursquare.data;

public class FourSquareWebAPIException extends Exception {
    /**
     * RefreshFourSquareData treats a reason code of 0 as a failure worth one retry, so 0 must keep
     * meaning "no code supplied".
     */
    private int mReasonCode = 0;
    private String mErrorType = "";

    public FourSquareWebAPIException() {
    }

    public FourSquareWebAPIException(int rc, String et, String detailMessage) {
        super(detailMessage);
        mReasonCode = rc;
        mErrorType  = et;
    }

    public FourSquareWebAPIException(int rc, String et, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        mReasonCode = rc;
        mErrorType = et;
    }

    public FourSquareWebAPIException(Throwable throwable) {
        super(throwable);
    }

    public int getReasonCode() {
        return mReasonCode;
    }

    public String getErrorType() {
        return mErrorType;
    }
}
