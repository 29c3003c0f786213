package com.valdetec.api.signals.dto;

/**
 * The server's answer to a bind: the clientId and token to reuse on the next bind.
 */
public class BindResult {

    private String clientId;
    private String token;

    public String getClientId() {
        return clientId;
    }

    public String getToken() {
        return token;
    }
}
