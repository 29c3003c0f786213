package com.valdetec.devicecarbon;

public class Constants {

    public static final String GENERIC_SELF_THREAD_SHORT_CODE = "20000";

    public static final String TMO_SELF_THREAD_SHORT_CODE = "2288";

    public static final int DB_SYNC_LIMIT = 150;

//--------------------------  Carbon Settings Keys

    public static final String KEY_CHECKED_TCS = "checkedTCs";

    public static final String KEY_ACTIVITY_STARTED = "activityStarted";

    // Last registration reminder
    public static final String KEY_LAST_REGISTRATION_REMINDER =
            "lastRegistrationReminder";

    public static final String KEY_CONTACTS_SYNCED = "contactsSynced";

    // Initial usage synced
    public static final String KEY_INITIAL_USAGE_SYNCED = "initialUsageSynced";

    public static final String KEY_HTTP_CONNECTION_FAIL_COUNT =
            "httpConnectionFailureCount";

    public static final String KEY_HTTP_CONNECTION_SUCCESS_COUNT =
            "httpConnectionSuccessCount";

    public static final String KEY_SMS_CONNECTION_FAIL_COUNT =
            "smsConnectionFailureCount";

    public static final String KEY_SMS_CONNECTION_SUCCESS_COUNT =
            "smsConnectionSuccessCount";

    // Push Registration Keys
    public static final String KEY_PUSH_REGISTRATION_ID = "pushRegistrationId";

    public static final String KEY_PUSH_REGISTRATION_ERROR =
            "pushRegistrationError";

    public static final String KEY_COMPLETED_REGISTRATION =
            "completedRegistration";

    // Signal connection settings
    public static final String KEY_SIGNAL_CONNECTED = "signalConnected";

    // Logging Settings
    public static final String KEY_SESSION_NUMBER = "sessionNumber";

    // Device Settings
    public static final String KEY_ACTIVE_HANDSET = "activeHandset";

    public static final String KEY_CARBON_ENABLED = "carbonEnabled";

    public static final String KEY_VALDETEC_API_CLIENTS = "valdetecApiClients";

    public static final String KEY_CONTACT_SYNC_SENT = "contactSyncSent";

    public static final String KEY_MESSAGE_SYNC_SENT = "messageSyncSent";

    public static final String KEY_CARBON_INBOUND_COUNT =
            "carbonInboundCount";

    public static final String KEY_CARBON_OUTBOUND_COUNT =
            "carbonOutboundCount";

    public static final String KEY_MESSAGES_SYNCED = "messagesSynced";

    public static final String KEY_KEEP_ALIVE_WAKELOCK = "keepAliveWakelock";

    public static final String KEY_ON_SIGNAL_WAKELOCK = "onSignalWakelock";

    public static final String KEY_CARBON_DELETE_D_C_COUNT =
            "carbonDeleteDC";

    public static final String KEY_CARBON_DELETE_C_D_COUNT =
            "carbonDeleteCD";

    public static final String KEY_CARBON_READ_D_C_COUNT = "carbonReadDC";

    public static final String KEY_CARBON_READ_C_D_COUNT = "carbonReadCD";

    public static final String KEY_NETWORK_DOWN_COUNT = "networkDownCount";

    public static final String KEY_NETWORK_UP_COUNT = "networkUpCount";

    public static final String KEY_SIGNAL_CONNECTIONS = "signalConnections";

    public static final String KEY_SIGNAL_DISCONNECTS = "signalDisconnects";

    public static final String KEY_SIGNAL_CONNECTS = "signalConnects";

    public static final String KEY_SIGNAL_PINGS = "signalPings";

    public static final String KEY_SIGNAL_PONGS = "signalPongs";

    public static final String KEY_SIGNAL_PONG_TIMEOUTS =
            "signalPongTimeouts";

    public static final String KEY_SIGNAL_WAKELOCK_ON_COUNT =
            "signalWakelockOnCount";

    public static final String KEY_SIGNAL_WAKELOCK_OFF_COUNT =
            "signalWakelockOffCount";

    public static final String KEY_KEEP_ALIVE_WAKELOCK_ON_COUNT =
            "keepAliveWakelockOnCount";

    public static final String KEY_KEEP_ALIVE_WAKELOCK_OFF_COUNT =
            "keepAliveWakelockOffCount";

    public static final String KEY_PACKAGES_LOGGED = "packagesLogged";

    public static final String KEY_CARBON_RETRY_COUNT = "carbonRetryCount";

    public static final String KEY_CARBON_PROXY_COUNT = "carbonProxyCount";

    public static final String KEY_CARBON_PROXY_RETRY_COUNT =
            "carbonProxyRetryCount";

    public static final String KEY_CARBON_PROXY_DONE_COUNT =
            "carbonProxyDone";

    public static final String KEY_CARBON_WAKEUP_FAIL_COUNT =
            "carbonWakeupFailCount";
    
    public static final String KEY_DUPED_PROXIES = "dupedProxies";
    
    public static final String KEY_DUPED_HANDSETKEYS = "dupedHandsetKeys";
    
    public static final String KEY_SIGNUP_INITIATED = "signupInitiated";
    
    public static final String KEY_ACCOUNT_INITIALIZED =
            "accountInitialized";

//-------------------------------------------------------------------------

    public static class Extra {
        public static final String SESSION_KEY = "SESSION_KEY";
        public static final String MSG_IDS = "MSG_IDS";
        public static final String SUCCESS = "success";
        public static final String READ = "READ";
        public static final String CARBON_DESCRIPTOR = "CARBON_DESCRIPTOR";
        public static final String CARBON_DESCRIPTOR_LIST = "CARBON_DESCRIPTOR_LIST";
        public static final String TIMESTAMP = "TIMESTAMP";
        public static final String SIGNAL = "SIGNAL";
        public static final String ID = "ID";
        public static final String THREADID = "THREADID";
        public static final String CONTEXT = "CONTEXT";
        public static final String MSGID = "MSGID";
        public static final String BODY = "BODY";

        public static final String DATA = "data";
        public static final String THREAD_ID = "THREAD_ID";
        public static final String FRIEND_ADDRESS = "FRIEND_ADDRESS";

        public static final String PROXY_SMS = "PROXY_SMS";
        
        public static final String AFFECTED_IDS = "affectedIDs";
        
        public static final String THREAD_IDS = "threadedIDs";
        
        public static final String LOCKED_IDS = "lockedIDs";
    }

    public static class Actions {
        public static final String SMS_OUTBOUND = "com.valdetec.devicecarbon.SMS_OUTBOUND";
        public static final String SMS_INBOUND = "com.valdetec.devicecarbon.SMS_INBOUND";
    }

    public enum Carrier {
        ATT,
        Tmo,
        Sprint,
        Verizon,
        CellSouth, USCell, SouthernWine, Valdetec
    }

    public enum Handset {
        Sidekick, GT2, Doubleshot, Hercules, Flip, Ancora, Other
    }

    public static final String UNKNOWN = "unknown";

    public static final String IS_ON = "IS_ON";

    public static final String SIGNUP = ".signup ";
    
    public static final String RELIABLE_DELIVERY_PROXY_SMS_STRATEGY = "proxy_sms";
    
    public static final String RELIABLE_DELIVERY_CARBON_STRATEGY = "carbon_sync";

    public final static class IntentActions {

        public static final String DOT_COMMAND_RECEIVED = "com.valdetec.carbon.DOT_CMD_RECEIVED";

        public static final String SMS_RECEIVED = "com.valdetec.carbon.SMS_RECEIVED";
    }

    public static final class ExtraKeys {

        public static final String KEY_BUNDLE_DATA = "data";

        public static final String BODY = "body";

        public static final String AAA = "body";

        public static final String SRC_ADDRESS = "sourceAddress";

    }

    public static final int PHONE_TYPE = 1;

    public final static String WIFI = "wifi";

    public final static String MOBILE = "mobile";

    public final static String WIMAX = "wimax";

    // for stored property for the last processed mms's from mms content uri
    public static final String LAST_MMS_NDX = "LAST_MMS_NDX";

    public static final String DISCONNECTED = "disconnected";

    public static final String ANDROID_SMS_URI = "content://sms";

    public static final String ANDROID_SMS_SENT_URI = "content://sms/sent/#";

    public static final String ANDROID_MMS_URI =
            "content://mms-sms/pending?protocol=mms";

    public static final String ANDROID_MMS_CONVFULL_URI =
            "content://mms-sms/complete-conversations";

    public static final String ANDROID_MMS_CONV_URI =
            "content://mms-sms/conversations";

    public static final String ANDROID_SMSMMS_URI = "content://mms-sms";

    public static final String ANDROID_MMS_ALL_URI = "content://mms-sms/";
    
}
