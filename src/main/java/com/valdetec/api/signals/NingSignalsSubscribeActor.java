package com.valdetec.api.signals;

import com.google.gson.Gson;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;
import com.valdetec.api.JsonParser;
import com.valdetec.api.ServerResponse;
import com.valdetec.api.signals.dto.SubscribeResult;
import com.valdetec.concurrent.DefaultObservableFuture;
import com.valdetec.concurrent.ObservableFuture;

/**
 * Subscribes a bound client to a channel with a form POST to the subscribe url:
 * session, clientId, subscriptionId (when set) and channels. The reply is
 * {"success":true,"response":{"subscriptionId":..,"channels":[..]}}.
 */
public class NingSignalsSubscribeActor {

    private final AsyncHttpClient asyncHttpClient;
    private final String url;

    public NingSignalsSubscribeActor(AsyncHttpClient asyncHttpClient, String url) {
        this.asyncHttpClient = asyncHttpClient;
        this.url = url;
    }

    public ObservableFuture<SubscribeResult> subscribe(String sessionKey, String clientId, String subscriptionId, String channel) {
        final DefaultObservableFuture<SubscribeResult> future = new DefaultObservableFuture<SubscribeResult>(this);
        AsyncHttpClient.BoundRequestBuilder request = asyncHttpClient.preparePost(url)
                .addFormParam("session", sessionKey)
                .addFormParam("clientId", clientId)
                .addFormParam("channels", channel);

        if (subscriptionId != null) {
            request.addFormParam("subscriptionId", subscriptionId);
        }

        request.execute(new AsyncCompletionHandler<Void>() {
            @Override
            public Void onCompleted(Response response) {
                try {
                    String body = response.getResponseBody("UTF-8");
                    ServerResponse reply = response.getStatusCode() == 200 ? JsonParser.parseHttpResponse(body) : null;

                    if (reply == null || !reply.success) {
                        future.setFailure(new Exception("Subscribe failed: " + response.getStatusCode() + " " + body));
                    } else {
                        future.setSuccess(new Gson().fromJson(reply.responseAsObject().toString(), SubscribeResult.class));
                    }
                } catch (Exception e) {
                    future.setFailure(e);
                }

                return null;
            }

            @Override
            public void onThrowable(Throwable t) {
                future.setFailure(t);
            }
        });

        return future;
    }
}
