package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonDescriptor;

/**
 * Turns an SMS into a carbon descriptor. The ruleset implementation returns null when the body
 * holds no recognised dot command.
 */
public interface SmsCarbonParser {

    /**
     * Parses the given SMS body and parses it into a carbon descriptor which will then be used
     * to issue a valid carbon command. A carbon command comes from any way possible. SMS is merely
     * one way.
     */
    CarbonDescriptor parse(String messageFrom, String messageTo, String body);
}
