package net.zalvovan.crash;

public final class R {
    /**
     * The resource IDs of strings.
     */
    public static final class string {
        public static final int crash_popup_checkbox = 2131558528;
        public static final int crash_popup_complete_message = 2131558529;
        public static final int crash_popup_do_not_send = 2131558530;
        public static final int crash_popup_message = 2131558531;
        public static final int crash_popup_network_error = 2131558532;
        public static final int crash_popup_privacy = 2131558533;
        public static final int crash_popup_send = 2131558534;
        public static final int crash_popup_title = 2131558535;

        private string() {}
    }

    /**
     * The resource IDs of layouts.
     */
    public static final class layout {
        public static final int nm_crash_agreement_dialog = 2131361850;
        public static final int nm_crash_network_error = 2131361851;
        public static final int nm_crash_webview_dimmed = 2131361852;

        private layout() {}
    }

    /**
     * The resource IDs of identifiers.
     */
    public static final class id {
        public static final int nm_crash_alert_checkbox = 2131165394;
        public static final int nm_crash_alert_content = 2131165395;
        public static final int nm_crash_alert_privacy = 2131165396;
        public static final int nm_crash_alert_title = 2131165397;
        public static final int nm_crash_webview_close = 2131165398;
        public static final int nm_crash_webview_dimmed_stroke_view = 2131165399;
        public static final int nm_crash_webview_error_layout = 2131165400;
        public static final int nm_crash_webview_frame = 2131165401;
        public static final int nm_crash_webview_title = 2131165402;
        public static final int nm_crash_webview_title_stroke_view = 2131165403;
        public static final int nm_crash_webview_titlebar = 2131165404;
        public static final int nm_crash_webview_webview = 2131165405;

        private id() {}
    }

    /**
     * The resource IDs of drawables.
     */
    public static final class drawable {
        public static final int nm_crash_network_error_character = 2131099872;
        public static final int nm_crash_webview_close_button = 2131099873;
        public static final int nm_crash_webview_round_rect = 2131099874;

        private drawable() {}
    }

    private R() {}
}
