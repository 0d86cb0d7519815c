package com.zalvovan.exit;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int adSize = 2130968610;
        public static final int adSizes = 2130968611;
        public static final int adUnitId = 2130968612;
        public static final int buttonSize = 2130968697;
        public static final int circleCrop = 2130968713;
        public static final int colorScheme = 2130968730;
        public static final int imageAspectRatio = 2130968881;
        public static final int imageAspectRatioAdjust = 2130968882;
        public static final int scopeUris = 2130969066;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099738;
        public static final int common_google_signin_btn_text_dark_default = 2131099739;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099740;
        public static final int common_google_signin_btn_text_dark_focused = 2131099741;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099742;
        public static final int common_google_signin_btn_text_light = 2131099743;
        public static final int common_google_signin_btn_text_light_default = 2131099744;
        public static final int common_google_signin_btn_text_light_disabled = 2131099745;
        public static final int common_google_signin_btn_text_light_focused = 2131099746;
        public static final int common_google_signin_btn_text_light_pressed = 2131099747;

        private color() {
        }
    }

    public static final class dimen {
        public static final int marblepop_exitview_default_button_size = 2131165365;
        public static final int marblepop_exitview_default_button_text_size = 2131165366;
        public static final int marblepop_exitview_default_text_size = 2131165367;
        public static final int uiview_gnb_height = 2131165528;
        public static final int uiview_gnb_left_button_width = 2131165529;
        public static final int uiview_gnb_right_button_width = 2131165530;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230972;
        public static final int common_google_signin_btn_icon_dark = 2131230973;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230974;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230975;
        public static final int common_google_signin_btn_icon_light = 2131230978;
        public static final int common_google_signin_btn_icon_light_focused = 2131230979;
        public static final int common_google_signin_btn_icon_light_normal = 2131230980;
        public static final int common_google_signin_btn_text_dark = 2131230982;
        public static final int common_google_signin_btn_text_dark_focused = 2131230983;
        public static final int common_google_signin_btn_text_dark_normal = 2131230984;
        public static final int common_google_signin_btn_text_light = 2131230987;
        public static final int common_google_signin_btn_text_light_focused = 2131230988;
        public static final int common_google_signin_btn_text_light_normal = 2131230989;
        public static final int ic_plusone_medium_off_client = 2131230996;
        public static final int ic_plusone_small_off_client = 2131230997;
        public static final int ic_plusone_standard_off_client = 2131230998;
        public static final int ic_plusone_tall_off_client = 2131230999;
        public static final int marblepop_exit_cancel_button = 2131231003;
        public static final int marblepop_exit_cancel_button_drawable = 2131231004;
        public static final int marblepop_exit_cancel_button_pressed = 2131231005;
        public static final int marblepop_exit_close_button = 2131231006;
        public static final int marblepop_exit_close_button_drawable = 2131231007;
        public static final int marblepop_exit_close_button_pressed = 2131231008;
        public static final int marblepop_exit_default_game_landscape = 2131231009;
        public static final int marblepop_exit_default_game_portrait = 2131231010;
        public static final int marblepop_exit_default_text_background = 2131231011;
        public static final int marblepop_exit_exit_button = 2131231012;
        public static final int marblepop_exit_exit_button_drawable = 2131231013;
        public static final int marblepop_exit_exit_button_pressed = 2131231014;
        public static final int nm_dialog_background = 2131231015;
        public static final int nm_dialog_left_button = 2131231016;
        public static final int nm_dialog_right_button = 2131231017;
        public static final int nm_exit_background_color = 2131231028;
        public static final int nm_network_error_character = 2131231063;
        public static final int nm_progress = 2131231064;
        public static final int nm_promotion_checkbox = 2131231065;
        public static final int nm_promotion_checkbox_checked = 2131231066;
        public static final int nm_promotion_checkbox_drawable = 2131231067;
        public static final int nm_promotion_close_button = 2131231068;
        public static final int nm_promotion_close_button_drawable = 2131231069;
        public static final int nm_promotion_close_button_pressed = 2131231070;
        public static final int nm_promotion_progressbar = 2131231071;
        public static final int nm_promotion_progressbar_1 = 2131231072;
        public static final int nm_promotion_progressbar_2 = 2131231073;
        public static final int nm_promotion_progressbar_3 = 2131231074;
        public static final int nm_promotion_progressbar_4 = 2131231075;
        public static final int nm_promotion_title_background = 2131231076;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131361869;
        public static final int adjust_width = 2131361870;
        public static final int auto = 2131361941;
        public static final int dark = 2131361997;
        public static final int dialog_left_button = 2131362007;
        public static final int dialog_message_text = 2131362008;
        public static final int dialog_right_button = 2131362009;
        public static final int icon_only = 2131362059;
        public static final int light = 2131362078;
        public static final int marblepop_exitview_buttonLayout = 2131362085;
        public static final int marblepop_exitview_cancelbutton = 2131362086;
        public static final int marblepop_exitview_closebutton = 2131362087;
        public static final int marblepop_exitview_default_text = 2131362088;
        public static final int marblepop_exitview_exitbutton = 2131362089;
        public static final int marblepop_exitview_gamebutton = 2131362090;
        public static final int marblepop_exitview_left_blank = 2131362091;
        public static final int marblepop_exitview_mainview = 2131362092;
        public static final int marblepop_exitview_right_blank = 2131362093;
        public static final int none = 2131362218;
        public static final int normal = 2131362219;
        public static final int standard = 2131362300;
        public static final int wide = 2131362358;
        public static final int wrap_content = 2131362362;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427334;

        private integer() {
        }
    }

    public static final class layout {
        public static final int marblepop_exitview_landscape = 2131558456;
        public static final int marblepop_exitview_portrait = 2131558457;
        public static final int nm_confirm_dialog_no_titlebar = 2131558477;
        public static final int nm_network_error = 2131558485;

        private layout() {
        }
    }

    public static final class string {
        public static final int NMPopupExitCancel = 2131886083;
        public static final int NMPopupExitCenterText = 2131886084;
        public static final int NMPopupExitClose = 2131886085;
        public static final int common_google_play_services_enable_button = 2131886245;
        public static final int common_google_play_services_enable_text = 2131886246;
        public static final int common_google_play_services_enable_title = 2131886247;
        public static final int common_google_play_services_install_button = 2131886248;
        public static final int common_google_play_services_install_title = 2131886250;
        public static final int common_google_play_services_notification_ticker = 2131886252;
        public static final int common_google_play_services_unknown_issue = 2131886253;
        public static final int common_google_play_services_unsupported_text = 2131886254;
        public static final int common_google_play_services_update_button = 2131886255;
        public static final int common_google_play_services_update_text = 2131886256;
        public static final int common_google_play_services_update_title = 2131886257;
        public static final int common_google_play_services_updating_text = 2131886258;
        public static final int common_google_play_services_wear_update_text = 2131886259;
        public static final int common_open_on_phone = 2131886260;
        public static final int common_signin_button_text = 2131886261;
        public static final int common_signin_button_text_long = 2131886262;
        public static final int nm_exit_confirm = 2131886330;
        public static final int nm_exit_unexpected_error = 2131886331;
        public static final int nm_failed_to_purchase = 2131886332;
        public static final int nm_promotion_not_show_today = 2131886347;
        public static final int nm_promotion_unexpected_error = 2131886348;
        public static final int nm_uiview_download_game_cancle = 2131886373;
        public static final int nm_uiview_download_game_confirm = 2131886374;
        public static final int nm_uiview_download_game_desc = 2131886375;
        public static final int nm_uiview_network_error = 2131886376;
        public static final int nm_uiview_ok = 2131886377;
        public static final int nm_uiview_start_game_cancle = 2131886378;
        public static final int nm_uiview_start_game_confirm = 2131886379;
        public static final int nm_uiview_start_game_desc = 2131886380;
        public static final int push_close = 2131886417;
        public static final int push_run = 2131886418;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131951964;

        private style() {
        }
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] AdsAttrs = {2130968610, 2130968611, 2130968612};
        public static final int[] LoadingImageView = {2130968713, 2130968881, 2130968882};
        public static final int[] SignInButton = {2130968697, 2130968730, 2130969066};

        private styleable() {
        }
    }
}
