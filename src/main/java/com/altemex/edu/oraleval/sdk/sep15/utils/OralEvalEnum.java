package com.altemex.edu.oraleval.sdk.sep15.utils;

/**
 * Evaluation modes, each with the language it evaluates.
 */
public enum OralEvalEnum {
    OnlineUS("en-US"),
    OnlineCH("zh-CN");

    private final String mode;

    OralEvalEnum(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
