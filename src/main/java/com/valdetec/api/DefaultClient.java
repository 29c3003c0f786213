/*
 * Holds the API host and the relative request paths as string constants, with no behaviour of its
 * own.
 */
package com.valdetec.api;

public class DefaultClient {

    /**
     * Copied from ApiConnectionConfiguration.API_HOST when the class is initialized;
     * NonSessionedClient uses it as its connection base and as the prefix of face URLs.
     */
    public static final String host = ApiConnectionConfiguration.API_HOST;

    private static final String LOGIN = "user/login";
    private static final String USER_GET = "user/get";
    private static final String MESSAGE_SEND = "message/send";
    private static final String CONTACT_SAVE = "contact/save";
    public static final String APTGET_INSTALL = "aptget/install";
    /**
     * NonSessionedClient sends this path to read the minimum supported and marketplace version
     * numbers.
     */
    public static final String VERSION_CHECK = "version/com.valdetec.zipgroups.sidekick";
    public final static String TINY_URL_SAVE = "v1/tinyUrl/save";
    public static final String CARBON_ON = "v1/carbon/on";
    public static final String CARBON_OFF = "v1/carbon/off";
    public final static String CARBON_ENABLED = "v1/carbon/enabled";
    public static final String CARBON_ENABLE = "v1/carbon/enable";

    private static final String DOTJOIN_CONFIG = "carbon/join/set";
    private static final String CHALLENGE_REQUEST = "session/v2/challenge";
    private static final String CHALLENGE_CONFIRM = "session/challenge/confirm";
    private static final String GROUP_MESSAGE_LIST = "v1/group/message/list";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_MESSAGES = "messages";
}
