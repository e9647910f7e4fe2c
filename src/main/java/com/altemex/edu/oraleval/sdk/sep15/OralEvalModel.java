package com.altemex.edu.oraleval.sdk.sep15;

/**
 * The reference text as JSON, with the language of the evaluation mode.
 */
public class OralEvalModel {
    private String displayText;
    private String language;

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
