package com.valdetec.signals2.presence;

/**
 * The device's user agent. The setters fill the fields of the JSON-side user agent: build is the
 * product, version the platform version, and the make-model string "model:manufacturer" gives
 * model and make.
 */
public class UserAgent extends com.valdetec.dto.UserAgent {

    private UserAgentCategory category;

    public UserAgent() {
        platform = "Android";
    }

    public void setBuild(String build) {
        product = build;
    }

    public void setVersion(String version) {
        platformVersion = version;
    }

    public void setMakeModel(String makeModel) {
        int colon = makeModel.indexOf(':');
        model = colon < 0 ? makeModel : makeModel.substring(0, colon);
        make = colon < 0 ? null : makeModel.substring(colon + 1);
    }

    public UserAgentCategory getCategory() {
        return category;
    }

    public void setCategory(UserAgentCategory category) {
        this.category = category;
    }
}
