package com.valdetec.vendor;

import com.valdetec.api.response.MessageSendResult;
import com.valdetec.concurrent.ObservableFuture;

/**
 * send may throw before any future exists, so callers have to handle both that exception and a
 * failed future.
 */
public interface AsyncVendorClient2 {
	/**
	 * 
	 * Sends outgoing messages for the client.
	 * 
	 * @param apiKey
	 *            : API Key or session token.
	 * @param sender
	 *            : Sender of the message.
	 * @param content
	 *            : Contents of the message.
	 * @param conversationToken
	 *            : Conversation token.
	 * @return : Message send result.
	 * @throws Exception
	 *             : Exception to be thrown in case sending fails.
	 */
	public ObservableFuture<MessageSendResult> send(String apiKey, String sender, String content, String conversationToken) throws Exception;
}
