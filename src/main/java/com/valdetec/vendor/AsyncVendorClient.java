/*
 * Declares a deprecated asynchronous client for a messaging vendor. Every operation except the two
 * connection accessors takes a session key as its first argument and returns an ObservableFuture.
 * A future of Void only signals completion, and a future of Boolean answers a yes-or-no query.
 */
package com.valdetec.vendor;

import com.valdetec.api.ApiConnection;
import com.valdetec.api.dto.Contact;
import com.valdetec.api.dto.Conversation;
import com.valdetec.api.dto.EnrollmentResult;
import com.valdetec.api.dto.MessageToken;
import com.valdetec.api.response.MessageListResult;
import com.valdetec.concurrent.ObservableFuture;

import java.util.List;
import java.util.Set;

/**
 * Deprecated, so new callers should not build on this interface.
 */
@Deprecated
public interface AsyncVendorClient {

    ApiConnection getConnection();

    void setConnection(ApiConnection connection);

    ObservableFuture<EnrollmentResult> enrollUser(String sessionKey);

    ObservableFuture<List<Contact>> listContacts(String sessionKey);

    ObservableFuture<List<Conversation>> listConversations(String sessionKey);

    /**
     * Sends one body to a set of recipients; the future yields a list of MessageTokens.
     */
    ObservableFuture<List<MessageToken>> sendMessage(String sessionKey, Set<String> recipients, String body);

    /**
     * Single-recipient form of the set-based send, with the same list-of-tokens result.
     */
    ObservableFuture<List<MessageToken>> sendMessage(String sessionKey, String recipient, String body);

    ObservableFuture<MessageListResult> listMessages(String sessionKey);

    /**
     * Paged form of listMessages: offset and limit choose which window of messages the result
     * holds.
     */
    ObservableFuture<MessageListResult> listMessages(String sessionKey, int offset, int limit);

    ObservableFuture<Void> readMessages(String sessionKey, Set<String> messageTokens);

    ObservableFuture<Void> deleteMessages(String sessionKey, Set<String> messageTokens);

    ObservableFuture<Void> deleteConversation(String sessionKey, String conversationToken);

    ObservableFuture<Boolean> carbonEnabled(String sessionKey);

    ObservableFuture<Boolean> carbonInstalled(String sessionKey);

    ObservableFuture<Void> suggestCarbon(String sessionKey);

    ObservableFuture<Void> deleteContacts(String sessionKey, Set<String> contactTokens);

    ObservableFuture<Contact> getContact(String sessionKey, String contactToken);

    ObservableFuture<Contact> saveContact(String sessionKey, Contact contact);

    ObservableFuture<Contact> saveUser(String sessionKey, Contact contact);

    ObservableFuture<Void> readConversation(String sessionKey, String token);

    /**
     * These three textline calls also declare Exception, so they may throw directly rather than
     * only through the future they return.
     */
    ObservableFuture<Void> textlineProvision(String sessionKey) throws Exception;

    ObservableFuture<Void> textlineEnroll(String sessionKey, String costCode) throws Exception;

    ObservableFuture<Void> textlineUnenroll(String sessionKey) throws Exception;

    ObservableFuture<Boolean> userExists(String sessionKey);

    ObservableFuture<Void> deactivateUser(String sessionKey);

}
