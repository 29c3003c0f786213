package com.valdetec.framework.pubsub;

/**
 * Names a sender uri. Its results are published on "/success" + uri and "/failure" + uri.
 */
public class UriAgent {

    private final String uri;

    public UriAgent(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public String getSuccessUri() {
        return "/success" + uri;
    }

    public String getFailureUri() {
        return "/failure" + uri;
    }

}
