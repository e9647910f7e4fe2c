/*
 * Checked exception that carries an SDKError; it sets no message or cause.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;

public class SDKException extends Exception {
    private SDKError error;

    public SDKException(SDKError error) {
        this.error = error;
    }

    public SDKError getError() {
        return error;
    }
}
