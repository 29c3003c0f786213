/*
 * Classifies a push registration reply intent by reading its error and registration_id extras and
 * fixing its type at construction. An intent with none of error, registration_id or unregistered
 * throws, so every instance holds one of the three types.
 */
package com.valdetec.android.push;

import android.content.Intent;

import com.valdetec.util.StringUtil;

import java.io.Serializable;

/**
 * Classifies a registration response intent. Precedence is error, then registration_id, then
 * unregistered.
 */
public class RegistrationEvent implements Serializable {

    /**
     * These values serve as switch cases in both push features.
     */
    public static final int REGISTER = 0;
    public static final int UNREGISTER = 1;
    public static final int ERROR = 2;

    /**
     * Marked transient, so serialization keeps only error, ID and type, and the intent is null
     * after deserialization.
     */
    private final transient Intent intent;
    private final String error;
    private final String registrationId;
    private final int type;

    public RegistrationEvent(Intent intent) {
        this.intent = intent;

        if (this.intent == null)
            throw new RuntimeException("Intent cannot be null!");

        this.error = intent.getStringExtra("error");
        this.registrationId = intent.getStringExtra("registration_id");

        if (StringUtil.exists(getError())) {
            // this is a failed event.
            type = ERROR;
        } else if (StringUtil.exists(getRegistrationId())) {
            // success of registration
            type = REGISTER;
        } else {
            // probably unregister; confirm
            if (!StringUtil.exists(intent.getStringExtra("unregistered"))) {
                throw new RuntimeException("Unknown type");
            }

            type = UNREGISTER;
        }
    }

    /**
     * Only ERROR counts as unsuccessful. REGISTER and UNREGISTER both return true.
     */
    public boolean isSuccessful() {
        return type != ERROR;
    }

    public String getError() {
        return error;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public int getEventType() {
        return type;
    }
}
