package com.zalvovan.bnsmasia;

public final class R {

    public static final class anim {
        public static int noaction = 2130772012;

        private anim() {
        }
    }

    public static final class dimen {
        public static int ec_content_button_height = 2131165399;
        public static int ec_content_button_marginBottom = 2131165400;
        public static int ec_content_button_marginTop = 2131165401;
        public static int ec_content_button_width = 2131165402;
        public static int ec_content_rewarditem_button_height = 2131165403;
        public static int ec_content_rewarditem_button_width = 2131165404;
        public static int ec_list_item_size = 2131165405;
        public static int marblepop_exitview_default_button_size = 2131165808;
        public static int marblepop_exitview_default_button_text_size = 2131165809;
        public static int marblepop_exitview_default_text_size = 2131165810;
        public static int nm_cafe_gnb_button_height = 2131166046;
        public static int nm_cafe_gnb_button_width = 2131166047;
        public static int nm_cafe_gnb_height = 2131166048;
        public static int nm_common_webview_controller_height = 2131166049;
        public static int nm_common_webview_gnb_button_height = 2131166050;
        public static int nm_common_webview_gnb_button_width = 2131166051;
        public static int nm_common_webview_gnb_height = 2131166052;
        public static int nm_common_webview_progressbar_height = 2131166053;
        public static int nm_coupon_controller_height = 2131166054;
        public static int nm_coupon_gnb_button_height = 2131166055;
        public static int nm_coupon_gnb_button_width = 2131166056;
        public static int nm_coupon_gnb_height = 2131166057;
        public static int nm_coupon_progressbar_height = 2131166058;
        public static int nm_customersupport_askreview_dialog_button_height = 2131166059;
        public static int nm_customersupport_askreview_dialog_button_text_size = 2131166060;
        public static int nm_customersupport_askreview_dialog_description_text_size = 2131166061;
        public static int nm_customersupport_askreview_dialog_padding_size = 2131166062;
        public static int nm_customersupport_askreview_dialog_title_text_size = 2131166063;
        public static int nm_customersupport_controller_height = 2131166064;
        public static int nm_customersupport_gnb_button_height = 2131166065;
        public static int nm_customersupport_gnb_button_width = 2131166066;
        public static int nm_customersupport_gnb_height = 2131166067;
        public static int nm_customersupport_progressbar_height = 2131166068;
        public static int nm_customersupport_rewardreview_dialog_confirm_text_size = 2131166069;
        public static int nm_customersupport_rewardreview_dialog_message_text_size = 2131166070;
        public static int nm_customersupport_rewardreview_dialog_title_text_size = 2131166071;
        public static int nm_forum_webview_controller_height = 2131166076;
        public static int nm_forum_webview_gnb_button_height = 2131166077;
        public static int nm_forum_webview_gnb_button_width = 2131166078;
        public static int nm_forum_webview_gnb_height = 2131166079;
        public static int nm_forum_webview_progressbar_height = 2131166080;
        public static int nm_game_guide_controller_height = 2131166081;
        public static int nm_game_guide_gnb_button_height = 2131166082;
        public static int nm_game_guide_gnb_button_width = 2131166083;
        public static int nm_game_guide_gnb_height = 2131166084;
        public static int nm_game_guide_progressbar_height = 2131166085;
        public static int nm_gamereview_ask_button_padding = 2131166086;
        public static int nm_gamereview_ask_size_default = 2131166087;
        public static int nm_gamereview_button_height = 2131166088;
        public static int nm_gamereview_confirm_button_padding = 2131166089;
        public static int nm_gamereview_confirm_size_default = 2131166090;
        public static int nm_gamereview_description_height = 2131166091;
        public static int nm_gamereview_description_margin_left = 2131166092;
        public static int nm_gamereview_description_margin_right = 2131166093;
        public static int nm_gamereview_description_margin_top = 2131166094;
        public static int nm_gamereview_description_size_default = 2131166095;
        public static int nm_gamereview_description_width = 2131166096;
        public static int nm_gamereview_error_margin_top = 2131166097;
        public static int nm_gamereview_error_size_default = 2131166098;
        public static int nm_gamereview_height = 2131166099;
        public static int nm_gamereview_image_height = 2131166100;
        public static int nm_gamereview_opinion_controller_height = 2131166101;
        public static int nm_gamereview_opinion_gnb_button_height = 2131166102;
        public static int nm_gamereview_opinion_gnb_button_width = 2131166103;
        public static int nm_gamereview_opinion_gnb_height = 2131166104;
        public static int nm_gamereview_opinion_progressbar_height = 2131166105;
        public static int nm_gamereview_title_height = 2131166106;
        public static int nm_gamereview_title_margin_bottom = 2131166107;
        public static int nm_gamereview_title_margin_left = 2131166108;
        public static int nm_gamereview_title_margin_right = 2131166109;
        public static int nm_gamereview_title_margin_top = 2131166110;
        public static int nm_gamereview_title_size_default = 2131166111;
        public static int nm_gamereview_title_width = 2131166112;
        public static int nm_gamereview_width = 2131166113;
        public static int nm_notice_controller_height = 2131166114;
        public static int nm_notice_dimmed_gnb_button_height = 2131166115;
        public static int nm_notice_dimmed_gnb_button_width = 2131166116;
        public static int nm_notice_dimmed_gnb_height = 2131166117;
        public static int nm_notice_gnb_button_height = 2131166118;
        public static int nm_notice_gnb_button_width = 2131166119;
        public static int nm_notice_gnb_height = 2131166120;
        public static int nm_notice_progressbar_height = 2131166121;
        public static int nm_promotion_v2_controller_height = 2131166122;
        public static int nm_promotion_v2_gnb_button_height = 2131166123;
        public static int nm_promotion_v2_gnb_button_width = 2131166124;
        public static int nm_promotion_v2_gnb_height = 2131166125;
        public static int nm_promotion_v2_progressbar_height = 2131166126;
        public static int nm_review_gnb_button_height = 2131166127;
        public static int nm_review_gnb_button_width = 2131166128;
        public static int nm_review_gnb_height = 2131166129;
        public static int nm_selfcert_gnb_button_height = 2131166130;
        public static int nm_selfcert_gnb_button_width = 2131166131;
        public static int nm_selfcert_gnb_height = 2131166132;
        public static int uiview_gnb_height = 2131166207;
        public static int uiview_gnb_left_button_width = 2131166208;
        public static int uiview_gnb_right_button_width = 2131166209;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int downloadimageh = 2131231034;
        public static int icon = 2131231063;
        public static int icon_background = 2131231064;
        public static int icon_foreground = 2131231065;
        public static int notify_panel_notification_icon_bg = 2131231258;
        public static int push_icon = 2131231260;
        public static int splashscreen_l = 2131231261;
        public static int splashscreen_landscape = 2131231262;
        public static int splashscreen_portrait = 2131231263;

        private drawable() {
        }
    }

    public static final class id {
        public static int appIcon = 2131361931;
        public static int approveCellular = 2131361950;
        public static int buttonRow = 2131361982;
        public static int cancelButton = 2131361985;
        public static int description = 2131362042;
        public static int downloaderDashboard = 2131362061;
        public static int notificationLayout = 2131362377;
        public static int pauseButton = 2131362413;
        public static int progressAsFraction = 2131362423;
        public static int progressAsPercentage = 2131362424;
        public static int progressAverageSpeed = 2131362425;
        public static int progressBar = 2131362426;
        public static int progressTimeRemaining = 2131362427;
        public static int progress_bar = 2131362428;
        public static int progress_bar_frame = 2131362429;
        public static int progress_text = 2131362432;
        public static int resumeOverCellular = 2131362438;
        public static int statusText = 2131362514;
        public static int textPausedParagraph1 = 2131362541;
        public static int textPausedParagraph2 = 2131362542;
        public static int time_remaining = 2131362558;
        public static int title = 2131362559;
        public static int wifiSettingsButton = 2131362596;

        private id() {
        }
    }

    public static final class integer {
        public static int text_button_size = 2131427401;

        private integer() {
        }
    }

    public static final class layout {
        public static int downloader_progress = 2131558467;
        public static int status_bar_ongoing_event_progress_bar = 2131558598;

        private layout() {
        }
    }

    public static final class string {
        public static int ADMOB_APP_ID = 2131951616;
        public static int GOOGLE_CLIENT_ID = 2131951617;
        public static int GOOGLE_CLIENT_SECRET = 2131951618;
        public static int NMPopupExitCancel = 2131951619;
        public static int NMPopupExitCenterText = 2131951620;
        public static int NMPopupExitClose = 2131951621;
        public static int PERM_Caption_PermRequired = 2131951622;
        public static int PERM_Info_ApproveSettings = 2131951623;
        public static int PERM_Info_android_permission_GET_ACCOUNTS = 2131951624;
        public static int PERM_Info_android_permission_READ_EXTERNAL_STORAGE = 2131951625;
        public static int PERM_Info_android_permission_WRITE_EXTERNAL_STORAGE = 2131951626;
        public static int PERM_OK = 2131951627;
        public static int PERM_Quit = 2131951628;
        public static int PERM_Settings = 2131951629;
        public static int PERM_SettingsName_android_permission_GET_ACCOUNTS = 2131951630;
        public static int PERM_SettingsName_android_permission_READ_EXTERNAL_STORAGE = 2131951631;
        public static int PERM_SettingsName_android_permission_WRITE_EXTERNAL_STORAGE = 2131951632;
        public static int action_settings = 2131951660;
        public static int app_id = 2131951719;
        public static int app_name = 2131951720;
        public static int cb_permission_conf_btn = 2131951748;
        public static int cb_permission_content = 2131951749;
        public static int cb_permission_ok_btn = 2131951750;
        public static int default_web_client_id = 2131951800;
        public static int emailauth_client_id = 2131951801;
        public static int facebook_app_id = 2131951821;
        public static int facebook_client_token = 2131951822;
        public static int fb_login_protocol_scheme = 2131951826;
        public static int firebase_database_url = 2131951835;
        public static int gcm_defaultSenderId = 2131951836;
        public static int google_api_key = 2131951840;
        public static int google_app_id = 2131951841;
        public static int google_crash_reporting_api_key = 2131951842;
        public static int google_storage_bucket = 2131951843;
        public static int kilobytes_per_second = 2131951847;
        public static int navigation_drawer_close = 2131951951;
        public static int navigation_drawer_open = 2131951952;
        public static int nm_customersupport_cancel = 2131951955;
        public static int nm_customersupport_confirm = 2131951956;
        public static int nm_failed_to_purchase = 2131951976;
        public static int nm_promotion_not_show_today = 2131951991;
        public static int nm_promotion_unexpected_error = 2131951992;
        public static int nm_promotion_v2_not_show_today = 2131951993;
        public static int nm_promotion_v2_unexpected_error = 2131951994;
        public static int nm_terms_of_service_accept = 2131951995;
        public static int nm_terms_of_service_cancel = 2131951997;
        public static int nm_terms_of_service_lbs_title = 2131952000;
        public static int nm_terms_of_service_permission_title = 2131952002;
        public static int nm_terms_of_service_title = 2131952005;
        public static int nm_uiview_download_game_cancle = 2131952021;
        public static int nm_uiview_download_game_confirm = 2131952022;
        public static int nm_uiview_download_game_desc = 2131952023;
        public static int nm_uiview_network_error = 2131952024;
        public static int nm_uiview_ok = 2131952025;
        public static int nm_uiview_start_game_cancle = 2131952026;
        public static int nm_uiview_start_game_confirm = 2131952027;
        public static int nm_uiview_start_game_desc = 2131952028;
        public static int nm_vad_close = 2131952031;
        public static int nm_vad_leave = 2131952032;
        public static int nm_vad_loading_message = 2131952033;
        public static int nm_vad_loading_title = 2131952034;
        public static int nm_vad_retry = 2131952035;
        public static int nm_vad_retry_message = 2131952036;
        public static int nm_vad_retry_title = 2131952037;
        public static int notification_download_complete = 2131952053;
        public static int notification_download_failed = 2131952054;
        public static int project_id = 2131952069;
        public static int push_close = 2131952070;
        public static int push_run = 2131952071;
        public static int state_completed = 2131952088;
        public static int state_connecting = 2131952089;
        public static int state_downloading = 2131952090;
        public static int state_failed = 2131952091;
        public static int state_failed_cancelled = 2131952092;
        public static int state_failed_fetching_url = 2131952093;
        public static int state_failed_sdcard_full = 2131952094;
        public static int state_failed_unlicensed = 2131952095;
        public static int state_fetching_url = 2131952096;
        public static int state_idle = 2131952097;
        public static int state_paused_by_request = 2131952098;
        public static int state_paused_network_setup_failure = 2131952099;
        public static int state_paused_network_unavailable = 2131952100;
        public static int state_paused_roaming = 2131952101;
        public static int state_paused_sdcard_unavailable = 2131952102;
        public static int state_paused_wifi_disabled = 2131952103;
        public static int state_paused_wifi_unavailable = 2131952104;
        public static int state_unknown = 2131952105;
        public static int text_button_CANCEL = 2131952108;
        public static int text_button_OK = 2131952109;
        public static int text_button_cancel = 2131952110;
        public static int text_button_cancel_verify = 2131952111;
        public static int text_button_pause = 2131952112;
        public static int text_button_resume = 2131952113;
        public static int text_button_resume_cellular = 2131952114;
        public static int text_button_wifi_settings = 2131952115;
        public static int text_paused_cellular = 2131952116;
        public static int text_paused_cellular_2 = 2131952117;
        public static int text_validation_complete = 2131952118;
        public static int text_validation_failed = 2131952119;
        public static int text_verifying_download = 2131952120;
        public static int time_remaining_new = 2131952122;
        public static int time_remaining_notification = 2131952123;
        public static int twitter_consumer_key = 2131952124;
        public static int twitter_consumer_secret = 2131952125;

        private string() {
        }
    }

    public static final class style {
        public static int ButtonBackground = 2132017473;
        public static int NotificationText = 2132017498;
        public static int NotificationTextSecondary = 2132017499;
        public static int NotificationTextShadow = 2132017500;
        public static int NotificationTitle = 2132017501;
        public static int Theme_Black_AppCompat_NoActionBar_FullScreen = 2132017775;
        public static int UnrealBaseTheme = 2132017978;
        public static int UnrealSplashTheme = 2132017979;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132148228;
        public static int nmconfiguration = 2132148229;
        public static int nmplugin = 2132148230;

        private xml() {
        }
    }

    private R() {
    }
}
