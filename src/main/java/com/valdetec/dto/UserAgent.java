package com.valdetec.dto;

/**
 * The user agent as it is sent to the signal server (see SignalsUtil.toJson).
 */
public class UserAgent {

    protected String platform;
    protected String platformVersion;
    protected String product;
    protected String productVersion;
    protected String make;
    protected String model;

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getProduct() {
        return product;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }
}
