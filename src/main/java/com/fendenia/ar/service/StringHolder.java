package com.fendenia.ar.service;

/**
 * Event posted on the EventBus with the reason a license update failed.
 */
public class StringHolder {

    private final String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
