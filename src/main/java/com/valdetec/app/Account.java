package com.valdetec.app;

/**
 * The user's account with the cloud: its session key, mobile number and on/off switch.
 */
public interface Account {

    String getSessionKey();

    void setSessionKey(String sessionKey);

    String getMobileNumber();

    void reset();

    boolean isOn();

    void setOn(boolean isOn);
}
