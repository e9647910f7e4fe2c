package com.altemex.edu.oraleval.sdk.sep15;

/**
 * An online error: its category, its code and the exception behind it.
 */
public class SDKError {
    public enum ErrorCategory {
        Device, Network, Server, Unknown_word
    }

    public ErrorCategory category;
    public int errno;
    public Throwable exp;

    public SDKError(ErrorCategory category, int errno, Throwable exp) {
        this.category = category;
        this.errno = errno;
        this.exp = exp;
    }

    @Override
    public String toString() {
        return category + ":" + errno + (exp == null ? "" : " " + exp);
    }
}
