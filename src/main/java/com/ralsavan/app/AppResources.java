/*
 * Holds the app's resource identifiers as int fields, grouped into one nested holder class per
 * resource kind: color, drawable, mipmap, plurals, raw, string, style and xml. Nothing here looks
 * anything up; callers read a field such as AppResources.string.app_name and pass the number on.
 * Every id in a nested class shares the same upper 16 bits, and those bits differ between classes.
 * Within each class the values rise in the order the fields are declared, so no two ids in the
 * file are equal. The fields are public and static but not final.
 */
package com.ralsavan.app;

/**
 * Resource ids of the app.
 */
public final class AppResources {

    /**
     * The private constructor, like the one in each nested class, stops instances from being made,
     * so these classes only act as namespaces for static fields.
     */
    private AppResources() { }

    /**
     * Class names are lowercase, so a field is reached as
     * AppResources.color.ic_launcher_background, with the resource kind as the middle segment of
     * the path.
     */
    public static final class color {
        private color() { }
        /**
         * These fields are not final, so they are not compile-time constants. Java will not accept
         * them as switch case labels or annotation values, and each read fetches the field's
         * current value instead of a number inlined at compile time.
         */
        public static int ic_launcher_background = 0x7f05005f;

    }

    /**
     * Drawable ids. The launcher entries here are separate from the mipmap launcher icon and the
     * launcher background color, and each of them has its own id.
     */
    public static final class drawable {
        private drawable() { }
        /**
         * ic_launcher_fg and ic_launcher_foreground are separate entries with adjacent but
         * different ids, so using one in place of the other changes which resource is referenced.
         */
        public static int ic_launcher_fg = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
        /**
         * wolf_logo is the image entry. Its text description is a separate id,
         * string.wolf_logo_desc.
         */
        public static int wolf_logo = 0x7f0700e6;

    }

    /**
     * Mipmap ids. ic_launcher here is a different number from drawable.ic_launcher_fg and
     * color.ic_launcher_background, even though the names overlap.
     */
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;

    }

    /**
     * Plurals ids, for text whose wording depends on a count. notif_new_messages is a different id
     * from the string entry notif_new_message.
     */
    public static final class plurals {
        private plurals() { }
        public static int notif_new_messages = 0x7f0e0001;

    }

    /**
     * Raw ids. The two msg_ entries pair up by name and sit at consecutive ids.
     */
    public static final class raw {
        private raw() { }
        public static int msg_received = 0x7f0f0000;
        public static int msg_sent = 0x7f0f0001;

    }

    /**
     * String ids, by far the largest group. Fields appear in alphabetical order of name, and the
     * ids rise in the same order, so a name's place in the list matches its place among the
     * values.
     */
    public static final class string {
        private string() { }
        /**
         * The action_ prefix groups short names such as back, cancel, ok, retry and send. These
         * are separate ids from similarly named screen entries such as thread_send or
         * newchat_copy, so reading one never yields the other.
         */
        public static int action_back = 0x7f10001b;
        public static int action_cancel = 0x7f10001c;
        public static int action_close = 0x7f10001d;
        public static int action_confirm = 0x7f10001e;
        public static int action_continue = 0x7f10001f;
        public static int action_delete = 0x7f100020;
        public static int action_done = 0x7f100021;
        public static int action_next = 0x7f100022;
        public static int action_ok = 0x7f100023;

        public static int action_retry = 0x7f100024;
        public static int action_send = 0x7f100025;
        public static int app_name = 0x7f100027;
        public static int brand_tagline = 0x7f10002f;

        /**
         * Opposite call_ states, such as call_mute and call_unmute or call_camera_on and
         * call_camera_off, each have their own id rather than sharing one.
         */
        public static int call_accept = 0x7f100030;
        public static int call_camera_off = 0x7f100031;
        public static int call_camera_on = 0x7f100032;
        public static int call_connecting = 0x7f100033;
        public static int call_decline = 0x7f100034;
        public static int call_ended = 0x7f100035;
        public static int call_flip_camera = 0x7f100036;
        public static int call_hangup = 0x7f100037;
        public static int call_incoming_video = 0x7f100038;
        public static int call_incoming_voice = 0x7f100039;
        public static int call_mute = 0x7f10003a;
        public static int call_no_answer = 0x7f10003b;

        public static int call_perm_denied = 0x7f100043;
        public static int call_ringing = 0x7f100044;
        public static int call_speaker = 0x7f100045;
        public static int call_unavailable = 0x7f100046;
        public static int call_unmute = 0x7f100047;
        public static int call_video = 0x7f100048;
        public static int call_voice = 0x7f100049;

        public static int chats_empty_subtitle = 0x7f10004d;
        public static int chats_empty_title = 0x7f10004e;
        public static int chats_lock = 0x7f10004f;
        public static int chats_muted = 0x7f100050;
        public static int chats_new_chat = 0x7f100051;
        public static int chats_self_notes = 0x7f100052;
        public static int chats_title = 0x7f100053;
        public static int chats_unread_count = 0x7f100054;
        public static int countdown_desc = 0x7f100058;
        public static int login_action = 0x7f100066;
        public static int login_bad_auth = 0x7f100067;
        public static int login_error_generic = 0x7f100068;
        public static int login_have_account = 0x7f100069;
        public static int login_new_account = 0x7f10006a;
        public static int login_not_found = 0x7f10006b;
        public static int login_password_hint = 0x7f10006c;
        public static int login_restoring = 0x7f10006d;
        public static int login_subtitle = 0x7f10006e;
        public static int login_title = 0x7f10006f;
        public static int login_username_hint = 0x7f100070;
        public static int media_attach = 0x7f1000cf;
        public static int media_attach_file = 0x7f1000d0;
        public static int media_cancelled = 0x7f1000d1;
        public static int media_failed = 0x7f1000d2;
        public static int media_file = 0x7f1000d3;
        public static int media_file_download = 0x7f1000d4;
        public static int media_file_unavailable = 0x7f1000d5;
        public static int media_open = 0x7f1000d6;
        public static int media_opened = 0x7f1000d7;
        public static int media_pause = 0x7f1000d8;
        public static int media_perm_camera_denied = 0x7f1000d9;
        public static int media_perm_mic_denied = 0x7f1000da;
        public static int media_photo = 0x7f1000db;
        public static int media_pick_gallery = 0x7f1000dc;
        public static int media_play = 0x7f1000dd;
        public static int media_record = 0x7f1000de;
        public static int media_recording = 0x7f1000df;
        public static int media_removed = 0x7f1000e0;
        public static int media_slide_cancel = 0x7f1000e1;
        public static int media_take_photo = 0x7f1000e2;
        public static int media_tap_view_once = 0x7f1000e3;
        public static int media_too_large = 0x7f1000e4;
        public static int media_unavailable = 0x7f1000e5;
        public static int media_video = 0x7f1000e6;
        public static int media_view_once = 0x7f1000e7;
        public static int media_view_once_file = 0x7f1000e8;
        public static int media_view_once_on = 0x7f1000e9;
        public static int media_view_once_photo = 0x7f1000ea;
        public static int media_view_once_video = 0x7f1000eb;
        public static int media_voice = 0x7f1000ec;
        public static int nav_calls = 0x7f10012b;
        public static int nav_chats = 0x7f10012c;
        public static int nav_settings = 0x7f10012d;
        /**
         * Several screens keep their own copy and copied pair: newchat_, thread_ and
         * wizard_handle_ each define separate ids for them.
         */
        public static int newchat_copied = 0x7f10012f;
        public static int newchat_copy = 0x7f100130;

        public static int newchat_error_generic = 0x7f100131;
        public static int newchat_not_found = 0x7f100132;
        public static int newchat_not_found_detailed = 0x7f100133;
        public static int newchat_searching = 0x7f100134;
        public static int newchat_self = 0x7f100135;
        public static int newchat_start = 0x7f100136;
        public static int newchat_subtitle = 0x7f100137;
        public static int newchat_title = 0x7f100138;
        public static int newchat_username_hint = 0x7f100139;
        public static int newchat_your_handle = 0x7f10013a;
        public static int newchat_your_handle_caption = 0x7f10013b;

        public static int notif_channel_calls = 0x7f10013d;
        public static int notif_channel_calls_desc = 0x7f10013e;
        public static int notif_channel_messages = 0x7f10013f;
        public static int notif_channel_messages_desc = 0x7f100140;
        public static int notif_channel_service = 0x7f100141;
        public static int notif_channel_service_desc = 0x7f100142;
        public static int notif_incoming_call = 0x7f100143;
        public static int notif_new_message = 0x7f100144;
        public static int notif_service_running = 0x7f100145;
        public static int setup_create_account = 0x7f100154;
        public static int setup_creating = 0x7f100155;
        public static int setup_error_generic = 0x7f100156;
        public static int setup_password_mismatch = 0x7f100157;
        public static int setup_password_too_short = 0x7f100158;
        public static int setup_pin_confirm_title = 0x7f100159;
        /**
         * setup_pin_ covers three names, decoy, destroy and real, each with a _help and a _title
         * id. Alongside them are confirm, duplicate, length and mismatch entries.
         */
        public static int setup_pin_decoy_help = 0x7f10015a;
        public static int setup_pin_decoy_title = 0x7f10015b;
        public static int setup_pin_destroy_help = 0x7f10015c;
        public static int setup_pin_destroy_title = 0x7f10015d;
        public static int setup_pin_duplicate = 0x7f10015e;
        public static int setup_pin_length = 0x7f10015f;
        public static int setup_pin_mismatch = 0x7f100160;
        public static int setup_pin_real_help = 0x7f100161;
        public static int setup_pin_real_title = 0x7f100162;
        public static int setup_step_password_confirm_hint = 0x7f100163;
        public static int setup_step_password_help = 0x7f100164;
        public static int setup_step_password_hint = 0x7f100165;
        public static int setup_step_password_title = 0x7f100166;
        public static int setup_step_pins_help = 0x7f100167;
        public static int setup_step_pins_title = 0x7f100168;
        public static int setup_step_username_help = 0x7f100169;
        public static int setup_step_username_hint = 0x7f10016a;
        public static int setup_step_username_title = 0x7f10016b;
        public static int setup_subtitle = 0x7f10016c;
        public static int setup_title = 0x7f10016d;
        public static int setup_username_invalid = 0x7f10016e;
        public static int setup_username_taken = 0x7f10016f;
        public static int splash_loading = 0x7f100172;
        public static int thread_copied = 0x7f100177;
        public static int thread_copy = 0x7f100178;

        public static int thread_delete_after_read = 0x7f100179;
        public static int thread_delete_after_read_on = 0x7f10017a;
        public static int thread_disappearing = 0x7f10017b;
        public static int thread_empty = 0x7f10017c;
        public static int thread_empty_encrypted = 0x7f10017d;
        public static int thread_encrypted_notice = 0x7f10017e;
        public static int thread_input_hint = 0x7f10017f;
        public static int thread_message_actions = 0x7f100180;

        public static int thread_react = 0x7f100181;
        public static int thread_reply = 0x7f100182;
        public static int thread_reply_cancel = 0x7f100183;
        public static int thread_reply_you = 0x7f100184;
        public static int thread_scroll_to_bottom = 0x7f100185;
        public static int thread_send = 0x7f100186;
        public static int thread_status_delivered = 0x7f100187;
        public static int thread_status_failed = 0x7f100188;
        public static int thread_status_sending = 0x7f100189;
        public static int thread_status_sent = 0x7f10018a;
        public static int thread_title_fallback = 0x7f10018b;
        /**
         * ttl_ entries are named by duration (30s, 5m, 1h, 1d, 1w), plus off. They are declared in
         * name order, not duration order, so ttl_1d comes before ttl_1h and ttl_30s comes after
         * ttl_1w.
         */
        public static int ttl_1d = 0x7f10018e;
        public static int ttl_1h = 0x7f10018f;
        public static int ttl_1w = 0x7f100190;
        public static int ttl_30s = 0x7f100191;
        public static int ttl_5m = 0x7f100192;
        public static int ttl_off = 0x7f100193;
        /**
         * unlock_dot_empty and unlock_dot_filled are two separate ids, one for each dot state.
         */
        public static int unlock_dot_empty = 0x7f100194;
        public static int unlock_dot_filled = 0x7f100195;
        public static int unlock_key_delete = 0x7f100196;
        public static int unlock_locked = 0x7f100197;
        public static int unlock_subtitle = 0x7f100198;
        public static int unlock_title = 0x7f100199;
        public static int unlock_working = 0x7f10019a;
        public static int unlock_wrong = 0x7f10019b;
        public static int wizard_backspace = 0x7f10019c;
        public static int wizard_create_cta = 0x7f10019d;
        public static int wizard_done_subtitle = 0x7f10019e;
        public static int wizard_done_title = 0x7f10019f;
        public static int wizard_enter_cta = 0x7f1001a0;
        public static int wizard_handle_caption = 0x7f1001a1;
        public static int wizard_handle_copied = 0x7f1001a2;
        public static int wizard_handle_copy = 0x7f1001a3;
        /**
         * wizard_key_ has three families, decoy, destroy and real. Each family has a plain, a
         * _short and a _teach variant, making nine ids in all, listed family by family.
         */
        public static int wizard_key_decoy = 0x7f1001a4;
        public static int wizard_key_decoy_short = 0x7f1001a5;
        public static int wizard_key_decoy_teach = 0x7f1001a6;
        public static int wizard_key_destroy = 0x7f1001a7;
        public static int wizard_key_destroy_short = 0x7f1001a8;
        public static int wizard_key_destroy_teach = 0x7f1001a9;
        public static int wizard_key_real = 0x7f1001aa;
        public static int wizard_key_real_short = 0x7f1001ab;
        public static int wizard_key_real_teach = 0x7f1001ac;
        public static int wizard_keys_progress = 0x7f1001ad;
        public static int wizard_keys_ready_subtitle = 0x7f1001ae;
        public static int wizard_keys_ready_title = 0x7f1001af;
        public static int wizard_keys_redo = 0x7f1001b0;
        public static int wizard_keys_subtitle = 0x7f1001b1;
        public static int wizard_keys_title = 0x7f1001b2;
        public static int wizard_p1_subtitle = 0x7f1001b3;
        public static int wizard_p1_title = 0x7f1001b4;
        public static int wizard_password_rule = 0x7f1001b5;
        public static int wizard_pin_confirm = 0x7f1001b6;
        public static int wizard_pin_create = 0x7f1001b7;
        public static int wizard_pin_duplicate = 0x7f1001b8;
        public static int wizard_pin_mismatch = 0x7f1001b9;
        public static int wizard_sealing = 0x7f1001ba;
        public static int wizard_username_rule = 0x7f1001bb;
        /**
         * wolf_logo_desc pairs by name with drawable.wolf_logo. The wordmark_ entries that follow
         * are four separate ids (chat, dot, of, wolfs), listed by name.
         */
        public static int wolf_logo_desc = 0x7f1001bc;
        public static int wordmark_chat = 0x7f1001bd;
        public static int wordmark_dot = 0x7f1001be;
        public static int wordmark_of = 0x7f1001bf;
        public static int wordmark_wolfs = 0x7f1001c0;

    }

    /**
     * Style ids. Base_Theme_RalsaVan and Theme_RalsaVan are distinct numbers, so referring to one
     * does not pick up the other.
     */
    public static final class style {
        private style() { }
        public static int Base_Theme_RalsaVan = 0x7f110078;
        public static int Theme_RalsaVan = 0x7f110278;

    }

    /**
     * Xml ids. data_extraction_rules is the only entry.
     */
    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 0x7f130000;

    }
}
