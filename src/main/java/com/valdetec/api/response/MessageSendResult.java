package com.valdetec.api.response;

import java.io.Serializable;

/**
 * Result type of the vendor client interfaces, which nothing implements; it has no members yet.
 */
public class MessageSendResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
