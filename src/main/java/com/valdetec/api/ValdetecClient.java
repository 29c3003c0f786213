package com.valdetec.api;

import com.valdetec.api.dto.Contact;
import com.valdetec.api.signals.SignalProvider;

import java.util.List;

/**
 * The cloud API. Every call blocks until the server answers and throws when it fails.
 */
public interface ValdetecClient {

    ApiConnection getConnection();

    SignalProvider getSignalProvider();

    void carbonEnable(boolean enabled, Integer version) throws Exception;

    /**
     * Asks the cloud to text a verification code to the number; returns the request code.
     */
    String sessionChallenge(String mobileNumber, String partnerId) throws Exception;

    /**
     * Returns the session key.
     */
    String sessionChallengeConfirm(String requestCode, String responseCode, String partnerId, String deviceType, String apiKey) throws Exception;

    void carbonRegister(String registrationId) throws Exception;

    void userUnenroll(String subscriptionPackage) throws Exception;

    /**
     * One page of the cloud contacts; an empty list past the end.
     */
    List<Contact> listContacts(int offset, int limit) throws Exception;
}
