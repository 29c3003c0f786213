package com.valdetec.android.util;

import java.io.Serializable;

/**
 * One phone row of a contact: the number, its ContactsContract Phone.TYPE and its label.
 */
public class PhoneInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String number;
    private final int type;
    private final String label;

    public PhoneInfo(String number, int type, String label) {
        this.number = number;
        this.type = type;
        this.label = label;
    }

    @Override
    public String toString() {
        return "PhoneInfo{number='" + number + "', type=" + type + ", label='" + label + "'}";
    }
}
