package com.valdetec.devicecarbon;

public final class R {
    public static final class array {
        public static int roboguice_modules = 0x7f080000;
    }
    public static final class attr {
        public static int count = 0x7f010000;
        public static int mobileNumber = 0x7f010002;
        public static int text = 0x7f010001;
    }
    public static final class drawable {
        public static int application_icon = 0x7f020000;
        public static int application_icon_small = 0x7f020001;
        public static int archive = 0x7f020002;
        public static int background = 0x7f020003;
        public static int borderframe = 0x7f020004;
        public static int cloud_checkmark = 0x7f020005;
        public static int cloud_sync = 0x7f020006;
        public static int cloud_upload = 0x7f020007;
        public static int connected = 0x7f020008;
        public static int connecting = 0x7f020009;
        public static int connection_bar = 0x7f02000a;
        public static int contact_card_bg = 0x7f02000b;
        public static int disconnected = 0x7f02000c;
        public static int disconnected_notification = 0x7f02000d;
        public static int face_eco_holder = 0x7f02000e;
        public static int green_check = 0x7f02000f;
        public static int header_bg = 0x7f020010;
        public static int incomplete_registration_notification = 0x7f020011;
        public static int laptop_and_bubble = 0x7f020012;
        public static int mail = 0x7f020013;
        public static int phone_disconnected = 0x7f020014;
        public static int problem = 0x7f020015;
        public static int refresh = 0x7f020016;
        public static int register_online_at = 0x7f020017;
        public static int settings = 0x7f020018;
        public static int z = 0x7f020019;
        public static int valdetec_com = 0x7f02001a;
        public static int valdetec_info = 0x7f02001b;
        public static int valdetec_logo_motto = 0x7f02001c;
    }
    public static final class id {
        public static int center_image = 0x7f0a0001;
        public static int connection_bar = 0x7f0a000f;
        public static int connection_image = 0x7f0a0010;
        public static int connection_subtext = 0x7f0a0013;
        public static int connection_text = 0x7f0a0012;
        public static int contact_status = 0x7f0a0009;
        public static int contact_status_done = 0x7f0a000a;
        public static int contact_status_text = 0x7f0a000b;
        public static int counter_age = 0x7f0a0023;
        public static int counter_pings = 0x7f0a0024;
        public static int counter_reconnects = 0x7f0a0022;
        public static int etLoginPrompt = 0x7f0a0028;
        public static int etMobilePrompt = 0x7f0a002c;
        public static int faceeco_image = 0x7f0a0031;
        public static int imageAnimation = 0x7f0a002b;
        public static int initialization_table = 0x7f0a0005;
        public static int iv_connected_state = 0x7f0a001f;
        public static int iv_face_eco = 0x7f0a001b;
        public static int iv_face_eco_face = 0x7f0a001c;
        public static int iv_spinner = 0x7f0a0020;
        public static int linearLayout1 = 0x7f0a0011;
        public static int lv_logs = 0x7f0a002a;
        public static int lv_table = 0x7f0a0019;
        public static int m_default_options_menu = 0x7f0a003c;
        public static int main_screen = 0x7f0a0000;
        public static int max_connected = 0x7f0a0026;
        public static int max_disconnected = 0x7f0a0027;
        public static int message_status = 0x7f0a000c;
        public static int message_status_done = 0x7f0a000d;
        public static int message_status_text = 0x7f0a000e;
        public static int mi_call_alerts_toggle = 0x7f0a003a;
        public static int mi_call_logging_toggle = 0x7f0a003b;
        public static int mi_connect = 0x7f0a0042;
        public static int mi_debug = 0x7f0a0044;
        public static int mi_disconnect = 0x7f0a0043;
        public static int mi_force_connect = 0x7f0a0040;
        public static int mi_force_disconnect = 0x7f0a0041;
        public static int mi_ping = 0x7f0a0045;
        public static int mi_preferences_activity = 0x7f0a0046;
        public static int mi_refresh = 0x7f0a003f;
        public static int mi_settings = 0x7f0a003d;
        public static int mi_sync = 0x7f0a0038;
        public static int mi_upload = 0x7f0a0039;
        public static int my_scrollview = 0x7f0a0016;
        public static int name_bar = 0x7f0a0032;
        public static int name_text = 0x7f0a0033;
        public static int number_text = 0x7f0a0034;
        public static int om_cloud_sync_menu = 0x7f0a0037;
        public static int om_logs_activity = 0x7f0a003e;
        public static int register_at = 0x7f0a0004;
        public static int rl_db_dump = 0x7f0a0014;
        public static int rl_first_row = 0x7f0a0021;
        public static int rl_header_bg = 0x7f0a001a;
        public static int rl_holder = 0x7f0a0017;
        public static int rl_logs = 0x7f0a0029;
        public static int second_row = 0x7f0a0025;
        public static int session_status = 0x7f0a0006;
        public static int session_status_done = 0x7f0a0007;
        public static int session_status_text = 0x7f0a0008;
        public static int sp_db_tables = 0x7f0a0015;
        public static int text1 = 0x7f0a002d;
        public static int top_bar = 0x7f0a0030;
        public static int tvAppList = 0x7f0a002f;
        public static int tvWarningText = 0x7f0a002e;
        public static int tv_name = 0x7f0a001d;
        public static int tv_number = 0x7f0a001e;
        public static int v_table_header = 0x7f0a0018;
        public static int widget_counter_count = 0x7f0a0035;
        public static int widget_counter_text = 0x7f0a0036;
        public static int valdetec_logo = 0x7f0a0003;
        public static int valdetec_motto = 0x7f0a0002;
    }
    public static final class layout {
        public static int consumer_main = 0x7f030000;
        public static int db_dump_tab_activity = 0x7f030001;
        public static int debug_main = 0x7f030002;
        public static int login_prompt = 0x7f030003;
        public static int logs_tab_activity = 0x7f030004;
        public static int main_tab_activity = 0x7f030005;
        public static int mobile_number_prompt = 0x7f030006;
        public static int row_log_entry = 0x7f030007;
        public static int third_party_warning = 0x7f030008;
        public static int top_bar = 0x7f030009;
        public static int widget_counter = 0x7f03000a;
    }
    public static final class menu {
        public static int carbon_menu = 0x7f090000;
        public static int hud_activity_options_menu = 0x7f090001;
        public static int logs_activity_options_menu = 0x7f090002;
        public static int menu = 0x7f090003;
        public static int preferences_activity_menu = 0x7f090004;
    }
    public static final class raw {
        public static int gestures = 0x7f050000;
    }
    public static final class string {
        public static int app_carbon313 = 0x7f060087;
        public static int app_name = 0x7f060041;
        public static int app_name_att = 0x7f060089;
        public static int app_name_clear = 0x7f060081;
        public static int app_name_sprint = 0x7f060088;
        public static int app_name_tmo = 0x7f060083;
        public static int call_alerts_off = 0x7f06004a;
        public static int call_alerts_off_short = 0x7f06004b;
        public static int call_alerts_on = 0x7f060048;
        public static int call_alerts_on_short = 0x7f060049;
        public static int call_alerts_summary = 0x7f060054;
        public static int call_alerts_title = 0x7f060053;
        public static int call_logging_summary = 0x7f060056;
        public static int call_logging_title = 0x7f060055;
        public static int call_sync_off = 0x7f06004e;
        public static int call_sync_off_short = 0x7f06004f;
        public static int call_sync_on = 0x7f06004c;
        public static int call_sync_on_short = 0x7f06004d;
        public static int carrier = 0x7f06008a;
        public static int connect = 0x7f060043;
        public static int connected = 0x7f060073;
        public static int debug = 0x7f060065;
        public static int disconnect = 0x7f060044;
        public static int disconnected = 0x7f060074;
        public static int display_logs = 0x7f060067;
        public static int download_contacts_summary = 0x7f06005c;
        public static int download_contacts_title = 0x7f06005b;
        public static int finish_registering = 0x7f06007c;
        public static int finishing_setup = 0x7f06007b;
        public static int foreground_service_summary = 0x7f060062;
        public static int foreground_service_title = 0x7f060061;
        public static int hello = 0x7f06007f;
        public static int hello_clear = 0x7f060080;
        public static int hello_sprint = 0x7f060084;
        public static int hello_tmo = 0x7f060082;
        public static int hello_we_are_valdetec = 0x7f060086;
        public static int initial_contact_done = 0x7f060078;
        public static int initial_contact_wait = 0x7f060077;
        public static int initial_message_done = 0x7f06007a;
        public static int initial_message_wait = 0x7f060079;
        public static int initial_session_done = 0x7f060076;
        public static int initial_session_wait = 0x7f060075;
        public static int key_pref_call_alerts = 0x7f060004;
        public static int key_pref_call_logging = 0x7f060003;
        public static int key_pref_carbon_off = 0x7f06000e;
        public static int key_pref_carbon_on = 0x7f06000d;
        public static int key_pref_check_cloud_presence = 0x7f060014;
        public static int key_pref_device_carbon_category = 0x7f060013;
        public static int key_pref_download_contacts = 0x7f060007;
        public static int key_pref_flush_reliability_queue = 0x7f060012;
        public static int key_pref_foreground_service = 0x7f060009;
        public static int key_pref_hide_message_body = 0x7f060015;
        public static int key_pref_link_contacts = 0x7f060005;
        public static int key_pref_mobile_number = 0x7f060002;
        public static int key_pref_persistent_service = 0x7f06000a;
        public static int key_pref_resend_last_transaction = 0x7f060011;
        public static int key_pref_reset_session_key = 0x7f060000;
        public static int key_pref_signal_server_connect = 0x7f06000f;
        public static int key_pref_signal_server_disconnect = 0x7f060010;
        public static int key_pref_sms_fallback = 0x7f060001;
        public static int key_pref_sms_verification = 0x7f060008;
        public static int key_pref_timing_server = 0x7f06000c;
        public static int key_pref_upload_contacts = 0x7f060006;
        public static int key_pref_upload_logs = 0x7f06000b;
        public static int label_archive = 0x7f06001b;
        public static int label_date = 0x7f060019;
        public static int label_failure = 0x7f06001d;
        public static int label_refresh = 0x7f06001a;
        public static int label_session_key = 0x7f060018;
        public static int label_settings = 0x7f060017;
        public static int label_success = 0x7f06001c;
        public static int label_valdetec = 0x7f060016;
        public static int link_contacts_summary = 0x7f060058;
        public static int link_contacts_title = 0x7f060057;
        public static int mobile_number_title = 0x7f060052;
        public static int msg_carbon_off_summary = 0x7f060030;
        public static int msg_carbon_on_summary = 0x7f06002f;
        public static int msg_check_cloud_presence = 0x7f06003f;
        public static int msg_flush_reliability_queue = 0x7f060038;
        public static int msg_flush_reliability_queue_summary = 0x7f060033;
        public static int msg_hide_message_body_summary = 0x7f060040;
        public static int msg_resend_last_transaction = 0x7f06003b;
        public static int msg_resend_last_transaction_summary = 0x7f060034;
        public static int msg_reset_session_key_summary = 0x7f06002c;
        public static int msg_session_key_request = 0x7f060035;
        public static int msg_signal_server_connect = 0x7f060039;
        public static int msg_signal_server_connect_summary = 0x7f060032;
        public static int msg_signal_server_connected = 0x7f06003c;
        public static int msg_signal_server_connecting = 0x7f06003e;
        public static int msg_signal_server_disconnect = 0x7f06003a;
        public static int msg_signal_server_disconnect_summary = 0x7f060031;
        public static int msg_signal_server_disconnected = 0x7f06003d;
        public static int msg_sms_fallback_summary = 0x7f06002d;
        public static int msg_timing_server_summary = 0x7f06002e;
        public static int msg_turn_off_device_carbon = 0x7f060037;
        public static int msg_turn_on_device_carbon = 0x7f060036;
        public static int notification_incomplete_registration = 0x7f06006f;
        public static int notification_incomplete_registration_app = 0x7f060070;
        public static int notification_registration_help = 0x7f060071;
        public static int notification_title = 0x7f06006e;
        public static int persistent_service_summary = 0x7f06005e;
        public static int persistent_service_title = 0x7f06005d;
        public static int ping = 0x7f060068;
        public static int preferences = 0x7f060045;
        public static int refresh = 0x7f060042;
        public static int roundtrip = 0x7f060069;
        public static int service_connected = 0x7f06007d;
        public static int service_disconnected = 0x7f06007e;
        public static int sms_verification_summary = 0x7f060060;
        public static int sms_verification_title = 0x7f06005f;
        public static int sound = 0x7f060066;
        public static int start_roundtrips = 0x7f06006a;
        public static int start_toggling = 0x7f06006c;
        public static int stop_roundtrips = 0x7f06006b;
        public static int stop_toggling = 0x7f06006d;
        public static int sync_down = 0x7f060046;
        public static int sync_down_short = 0x7f060050;
        public static int sync_up = 0x7f060047;
        public static int sync_up_short = 0x7f060051;
        public static int text_carbon313 = 0x7f060085;
        public static int title_carbon_off = 0x7f060025;
        public static int title_carbon_on = 0x7f060024;
        public static int title_check_cloud_presence = 0x7f06002a;
        public static int title_device_carbon = 0x7f06001e;
        public static int title_flush_reliability_queue = 0x7f060028;
        public static int title_hide_message_body = 0x7f06002b;
        public static int title_resend_last_transaction = 0x7f060029;
        public static int title_reset_session_key = 0x7f060021;
        public static int title_signal_server_connect = 0x7f060026;
        public static int title_signal_server_disconnect = 0x7f060027;
        public static int title_sms_fallback = 0x7f060022;
        public static int title_timing_server = 0x7f060023;
        public static int title_turn_off_device_carbon = 0x7f060020;
        public static int title_turn_on_device_carbon = 0x7f06001f;
        public static int upload_contacts_summary = 0x7f06005a;
        public static int upload_contacts_title = 0x7f060059;
        public static int upload_logs_summary = 0x7f060064;
        public static int upload_logs_title = 0x7f060063;
        public static int valdetec_motto = 0x7f060072;
    }
    public static final class style {
        public static int MyTheme = 0x7f070000;
    }
    public static final class styleable {
        /** Attributes that can be used with a CounterView.
           @see #CounterView_count
           @see #CounterView_text
         */
        public static final int[] CounterView = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.valdetec.devicecarbon.R.attr#count}
          attribute's value can be found in the {@link #CounterView} array.
          @attr name com.valdetec.devicecarbon:count
        */
        public static final int CounterView_count = 0;
        /**
          <p>This symbol is the offset where the {@link com.valdetec.devicecarbon.R.attr#text}
          attribute's value can be found in the {@link #CounterView} array.
          @attr name com.valdetec.devicecarbon:text
        */
        public static final int CounterView_text = 1;
        /** Attributes that can be used with a FaceView.
           @see #FaceView_mobileNumber
         */
        public static final int[] FaceView = {
            0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.valdetec.devicecarbon.R.attr#mobileNumber}
          attribute's value can be found in the {@link #FaceView} array.
          @attr name com.valdetec.devicecarbon:mobileNumber
        */
        public static final int FaceView_mobileNumber = 0;
    }
    public static final class xml {
        public static int authenticator = 0x7f040000;
        public static int contacts = 0x7f040001;
        public static int settings = 0x7f040002;
        public static int sync_contacts = 0x7f040003;
    }
}
