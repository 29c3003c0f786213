package com.valdetec.api.signals.dto;

import java.util.List;

/**
 * The server's answer to a subscribe.
 */
public class SubscribeResult {

    private String subscriptionId;
    private List<String> channels;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public List<String> getChannels() {
        return channels;
    }
}
