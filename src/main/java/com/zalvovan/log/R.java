package com.zalvovan.log;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int adSize = 2130837538;
        public static final int adSizes = 2130837539;
        public static final int adUnitId = 2130837540;
        public static final int buttonSize = 2130837576;
        public static final int circleCrop = 2130837591;
        public static final int colorScheme = 2130837606;
        public static final int imageAspectRatio = 2130837705;
        public static final int imageAspectRatioAdjust = 2130837706;
        public static final int scopeUris = 2130837790;
    }

    public static final class color {
        private color() {
        }

        public static final int common_google_signin_btn_text_dark = 2130968651;
        public static final int common_google_signin_btn_text_dark_default = 2130968652;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968653;
        public static final int common_google_signin_btn_text_dark_focused = 2130968654;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968655;
        public static final int common_google_signin_btn_text_light = 2130968656;
        public static final int common_google_signin_btn_text_light_default = 2130968657;
        public static final int common_google_signin_btn_text_light_disabled = 2130968658;
        public static final int common_google_signin_btn_text_light_focused = 2130968659;
        public static final int common_google_signin_btn_text_light_pressed = 2130968660;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int uiview_gnb_height = 2131034416;
        public static final int uiview_gnb_left_button_width = 2131034417;
        public static final int uiview_gnb_right_button_width = 2131034418;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 2131099801;
        public static final int common_google_signin_btn_icon_dark = 2131099802;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099803;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099804;
        public static final int common_google_signin_btn_icon_light = 2131099807;
        public static final int common_google_signin_btn_icon_light_focused = 2131099808;
        public static final int common_google_signin_btn_icon_light_normal = 2131099809;
        public static final int common_google_signin_btn_text_dark = 2131099811;
        public static final int common_google_signin_btn_text_dark_focused = 2131099812;
        public static final int common_google_signin_btn_text_dark_normal = 2131099813;
        public static final int common_google_signin_btn_text_light = 2131099816;
        public static final int common_google_signin_btn_text_light_focused = 2131099817;
        public static final int common_google_signin_btn_text_light_normal = 2131099818;
        public static final int ic_plusone_medium_off_client = 2131099825;
        public static final int ic_plusone_small_off_client = 2131099826;
        public static final int ic_plusone_standard_off_client = 2131099827;
        public static final int ic_plusone_tall_off_client = 2131099828;
        public static final int nm_dialog_background = 2131099875;
        public static final int nm_dialog_left_button = 2131099876;
        public static final int nm_dialog_right_button = 2131099877;
        public static final int nm_network_error_character = 2131099923;
        public static final int nm_progress = 2131099951;
        public static final int nm_promotion_checkbox = 2131099952;
        public static final int nm_promotion_checkbox_checked = 2131099953;
        public static final int nm_promotion_checkbox_drawable = 2131099954;
        public static final int nm_promotion_close_button = 2131099955;
        public static final int nm_promotion_close_button_drawable = 2131099956;
        public static final int nm_promotion_close_button_pressed = 2131099957;
        public static final int nm_promotion_progressbar = 2131099958;
        public static final int nm_promotion_progressbar_1 = 2131099959;
        public static final int nm_promotion_progressbar_2 = 2131099960;
        public static final int nm_promotion_progressbar_3 = 2131099961;
        public static final int nm_promotion_progressbar_4 = 2131099962;
        public static final int nm_promotion_title_background = 2131099963;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height = 2131165245;
        public static final int adjust_width = 2131165246;
        public static final int auto = 2131165253;
        public static final int button = 2131165268;
        public static final int center = 2131165274;
        public static final int dark = 2131165298;
        public static final int dialog_left_button = 2131165304;
        public static final int dialog_message_text = 2131165305;
        public static final int dialog_right_button = 2131165306;
        public static final int icon_only = 2131165326;
        public static final int light = 2131165339;
        public static final int nm_push_content = 2131165475;
        public static final int nm_push_content_image = 2131165476;
        public static final int nm_push_content_layout = 2131165477;
        public static final int nm_push_custom_notification = 2131165478;
        public static final int nm_push_icon_image = 2131165479;
        public static final int nm_push_time = 2131165480;
        public static final int nm_push_title = 2131165481;
        public static final int none = 2131165589;
        public static final int normal = 2131165590;
        public static final int progressBar = 2131165605;
        public static final int radio = 2131165612;
        public static final int standard = 2131165650;
        public static final int text = 2131165666;
        public static final int text2 = 2131165667;
        public static final int wide = 2131165685;
        public static final int wrap_content = 2131165688;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 2131230724;
    }

    public static final class layout {
        private layout() {
        }

        public static final int nm_confirm_dialog_no_titlebar = 2131361849;
        public static final int nm_network_error = 2131361860;
        public static final int nm_push_custom_notification_folded_view = 2131361863;
        public static final int nm_push_custom_notification_unfolded_image_view = 2131361864;
        public static final int nm_push_custom_notification_unfolded_text_view = 2131361865;
    }

    public static final class string {
        private string() {
        }

        public static final int common_google_play_services_enable_button = 2131558509;
        public static final int common_google_play_services_enable_text = 2131558510;
        public static final int common_google_play_services_enable_title = 2131558511;
        public static final int common_google_play_services_install_button = 2131558512;
        public static final int common_google_play_services_install_title = 2131558514;
        public static final int common_google_play_services_notification_ticker = 2131558516;
        public static final int common_google_play_services_unknown_issue = 2131558517;
        public static final int common_google_play_services_unsupported_text = 2131558518;
        public static final int common_google_play_services_update_button = 2131558519;
        public static final int common_google_play_services_update_text = 2131558520;
        public static final int common_google_play_services_update_title = 2131558521;
        public static final int common_google_play_services_updating_text = 2131558522;
        public static final int common_google_play_services_wear_update_text = 2131558523;
        public static final int common_open_on_phone = 2131558524;
        public static final int common_signin_button_text = 2131558525;
        public static final int common_signin_button_text_long = 2131558526;
        public static final int nm_failed_to_purchase = 2131558599;
        public static final int nm_promotion_not_show_today = 2131558617;
        public static final int nm_promotion_unexpected_error = 2131558618;
        public static final int nm_uiview_download_game_cancle = 2131558647;
        public static final int nm_uiview_download_game_confirm = 2131558648;
        public static final int nm_uiview_download_game_desc = 2131558649;
        public static final int nm_uiview_network_error = 2131558650;
        public static final int nm_uiview_ok = 2131558651;
        public static final int nm_uiview_start_game_cancle = 2131558652;
        public static final int nm_uiview_start_game_confirm = 2131558653;
        public static final int nm_uiview_start_game_desc = 2131558654;
        public static final int push_close = 2131558691;
        public static final int push_run = 2131558692;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_IAPTheme = 2131624249;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] AdsAttrs = {2130837538, 2130837539, 2130837540};

        public static final int AdsAttrs_adSize = 0;

        public static final int AdsAttrs_adSizes = 1;

        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] LoadingImageView = {2130837591, 2130837705, 2130837706};

        public static final int LoadingImageView_circleCrop = 0;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] SignInButton = {2130837576, 2130837606, 2130837790};

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;
    }
}
