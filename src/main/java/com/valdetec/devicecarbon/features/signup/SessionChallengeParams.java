package com.valdetec.devicecarbon.features.signup;

import java.io.Serializable;

public class SessionChallengeParams implements Serializable {
    private final String requestCode;
    private final String responseCode;

    public SessionChallengeParams(String requestCode, String responseCode) {
        this.requestCode = requestCode;
        this.responseCode = responseCode;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
