package com.evbenix.ue4thirdpartylibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class attr {
        /** <p>Must be a reference to another resource, in the form "<code>@[+][package:]type:name</code>"
<var>or</var> to a theme attribute in the form "<code>?[package:]type:name</code>"
<var>or</var> a default value in the form "<code>default:[package:]type:name</code>".
         */
        public static final int adSize = 0x7f020022;
        /** <p>Must be a reference to another resource, in the form "<code>@[+][package:]type:name</code>"
<var>or</var> to a theme attribute in the form "<code>?[package:]type:name</code>"
<var>or</var> a default value in the form "<code>default:[package:]type:name</code>".
         */
        public static final int adSizes = 0x7f020023;
        /** <p>Must be a reference to another resource, in the form "<code>@[+][package:]type:name</code>"
<var>or</var> to a theme attribute in the form "<code>?[package:]type:name</code>"
<var>or</var> a default value in the form "<code>default:[package:]type:name</code>".
         */
        public static final int adUnitId = 0x7f020024;
        /** <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
</thead>
<tbody>
<tr><td><code>wide</code></td><td>0</td><td></td></tr>
<tr><td><code>standard</code></td><td>1</td><td></td></tr>
<tr><td><code>icon_only</code></td><td>2</td><td></td></tr>
</tbody>
</table>
         */
        public static final int buttonSize = 0x7f020048;
        public static final int circleCrop = 0x7f020057;
        /** <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
</thead>
<tbody>
<tr><td><code>light</code></td><td>0</td><td></td></tr>
<tr><td><code>dark</code></td><td>1</td><td></td></tr>
<tr><td><code>auto</code></td><td>2</td><td></td></tr>
</tbody>
</table>
         */
        public static final int colorScheme = 0x7f020066;
        /** <p>Must be a floating point value, such as "<code>1.2</code>".
         */
        public static final int imageAspectRatio = 0x7f0200c9;
        /** <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
</thead>
<tbody>
<tr><td><code>none</code></td><td>0</td><td>Do not adjust dimensions</td></tr>
<tr><td><code>width</code></td><td>1</td><td>Adjust width</td></tr>
<tr><td><code>height</code></td><td>2</td><td>Adjust height</td></tr>
</tbody>
</table>
         */
        public static final int imageAspectRatioAdjust = 0x7f0200ca;
        public static final int scopeUris = 0x7f02011e;

        private attr() {}
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f04004b;
        public static final int common_google_signin_btn_text_dark_default = 0x7f04004c;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f04004d;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f04004e;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f04004f;
        public static final int common_google_signin_btn_text_light = 0x7f040050;
        public static final int common_google_signin_btn_text_light_default = 0x7f040051;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f040052;
        public static final int common_google_signin_btn_text_light_focused = 0x7f040053;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f040054;

        private color() {}
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f060099;
        public static final int common_google_signin_btn_icon_dark = 0x7f06009a;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f06009b;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f06009c;
        public static final int common_google_signin_btn_icon_light = 0x7f06009f;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0600a0;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0600a1;
        public static final int common_google_signin_btn_text_dark = 0x7f0600a3;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0600a4;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0600a5;
        public static final int common_google_signin_btn_text_light = 0x7f0600a8;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0600a9;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0600aa;

        private drawable() {}
    }
    public static final class id {
        public static final int adjust_height = 0x7f07003d;
        public static final int adjust_width = 0x7f07003e;
        public static final int auto = 0x7f070045;
        public static final int dark = 0x7f070072;
        public static final int icon_only = 0x7f07008e;
        public static final int light = 0x7f07009b;
        public static final int none = 0x7f070195;
        public static final int standard = 0x7f0701d2;
        public static final int wide = 0x7f0701f5;

        private id() {}
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f080004;

        private integer() {}
    }
    public static final class string {
        public static final int common_google_play_services_enable_button = 0x7f0d006d;
        public static final int common_google_play_services_enable_text = 0x7f0d006e;
        public static final int common_google_play_services_enable_title = 0x7f0d006f;
        public static final int common_google_play_services_install_button = 0x7f0d0070;
        public static final int common_google_play_services_install_text = 0x7f0d0071;
        public static final int common_google_play_services_install_title = 0x7f0d0072;
        public static final int common_google_play_services_notification_ticker = 0x7f0d0074;
        public static final int common_google_play_services_unknown_issue = 0x7f0d0075;
        public static final int common_google_play_services_unsupported_text = 0x7f0d0076;
        public static final int common_google_play_services_update_button = 0x7f0d0077;
        public static final int common_google_play_services_update_text = 0x7f0d0078;
        public static final int common_google_play_services_update_title = 0x7f0d0079;
        public static final int common_google_play_services_updating_text = 0x7f0d007a;
        public static final int common_google_play_services_wear_update_text = 0x7f0d007b;
        public static final int common_open_on_phone = 0x7f0d007c;
        public static final int common_signin_button_text = 0x7f0d007d;
        public static final int common_signin_button_text_long = 0x7f0d007e;

        private string() {}
    }
    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0e0139;

        private style() {}
    }
    public static final class styleable {
        /** Attributes that can be used with a AdsAttrs.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AdsAttrs_adSize adSize}</code></td><td></td></tr>
           <tr><td><code>{@link #AdsAttrs_adSizes adSizes}</code></td><td></td></tr>
           <tr><td><code>{@link #AdsAttrs_adUnitId adUnitId}</code></td><td></td></tr>
           </table>
           @see #AdsAttrs_adSize
           @see #AdsAttrs_adSizes
           @see #AdsAttrs_adUnitId
         */
        public static final int[] AdsAttrs = {
            0x7f020022, 0x7f020023, 0x7f020024
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#adSize}
          attribute's value can be found in the {@link #AdsAttrs} array.


          <p>Must be a string representing an ad size, either a
A BANNER, which is 320x50 density-independent pixels, LARGE_BANNER, which is 320x100 density-independent pixels, MEDIUM_RECTANGLE, which is 300x250 density-independent pixels, FULL_BANNER, which is 468x60 density-independent pixels, LEADERBOARD, which is 728x90 density-independent pixels, WIDE_SKYSCRAPER, which is 160x600 density-independent pixels or "SMART_BANNER"
<var>or</var> a predefined ad size constant in the form "<code>number[.number]</code>".
         */
        public static final int AdsAttrs_adSize = 0;
        /**
          <p>This symbol is the offset where the {@link R.attr#adSizes}
          attribute's value can be found in the {@link #AdsAttrs} array.


          <p>Must be a string representing a comma-delimited array of multiple ad sizes. Each element of the array can be either a
A BANNER, which is 320x50 density-independent pixels, LARGE_BANNER, which is 320x100 density-independent pixels, MEDIUM_RECTANGLE, which is 300x250 density-independent pixels, FULL_BANNER, which is 468x60 density-independent pixels, LEADERBOARD, which is 728x90 density-independent pixels, WIDE_SKYSCRAPER, which is 160x600 density-independent pixels <var>or</var> a predefined ad size constant in the form "<code>number[.number]</code>".
         */
        public static final int AdsAttrs_adSizes = 1;
        /**
          <p>This symbol is the offset where the {@link R.attr#adUnitId}
          attribute's value can be found in the {@link #AdsAttrs} array.


          <p>Must be a string of the AdMob defined ad unit ID string.
         */
        public static final int AdsAttrs_adUnitId = 2;
        /** Attributes that can be used with a LoadingImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #LoadingImageView_circleCrop circleCrop}</code></td><td></td></tr>
           <tr><td><code>{@link #LoadingImageView_imageAspectRatio imageAspectRatio}</code></td><td></td></tr>
           <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust imageAspectRatioAdjust}</code></td><td></td></tr>
           </table>
           @see #LoadingImageView_circleCrop
           @see #LoadingImageView_imageAspectRatio
           @see #LoadingImageView_imageAspectRatioAdjust
         */
        public static final int[] LoadingImageView = {
            0x7f020057, 0x7f0200c9, 0x7f0200ca
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#circleCrop}
          attribute's value can be found in the {@link #LoadingImageView} array.


          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
         */
        public static final int LoadingImageView_circleCrop = 0;
        /**
          <p>This symbol is the offset where the {@link R.attr#imageAspectRatio}
          attribute's value can be found in the {@link #LoadingImageView} array.


          <p>Must be a floating point value, such as "<code>1.2</code>".
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
          <p>This symbol is the offset where the {@link R.attr#imageAspectRatioAdjust}
          attribute's value can be found in the {@link #LoadingImageView} array.


          <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
</thead>
<tbody>
<tr><td><code>none</code></td><td>0</td><td>Do not adjust dimensions</td></tr>
<tr><td><code>width</code></td><td>1</td><td>Adjust width</td></tr>
<tr><td><code>height</code></td><td>2</td><td>Adjust height</td></tr>
</tbody>
</table>
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        /** Attributes that can be used with a SignInButton.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SignInButton_buttonSize buttonSize}</code></td><td></td></tr>
           <tr><td><code>{@link #SignInButton_colorScheme colorScheme}</code></td><td></td></tr>
           <tr><td><code>{@link #SignInButton_scopeUris scopeUris}</code></td><td></td></tr>
           </table>
           @see #SignInButton_buttonSize
           @see #SignInButton_colorScheme
           @see #SignInButton_scopeUris
         */
        public static final int[] SignInButton = {
            0x7f020048, 0x7f020066, 0x7f02011e
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#buttonSize}
          attribute's value can be found in the {@link #SignInButton} array.


          <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
</thead>
<tbody>
<tr><td><code>wide</code></td><td>0</td><td></td></tr>
<tr><td><code>standard</code></td><td>1</td><td></td></tr>
<tr><td><code>icon_only</code></td><td>2</td><td></td></tr>
</tbody>
</table>
         */
        public static final int SignInButton_buttonSize = 0;
        /**
          <p>This symbol is the offset where the {@link R.attr#colorScheme}
          attribute's value can be found in the {@link #SignInButton} array.


          <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
</thead>
<tbody>
<tr><td><code>light</code></td><td>0</td><td></td></tr>
<tr><td><code>dark</code></td><td>1</td><td></td></tr>
<tr><td><code>auto</code></td><td>2</td><td></td></tr>
</tbody>
</table>
         */
        public static final int SignInButton_colorScheme = 1;
        /**
          <p>This symbol is the offset where the {@link R.attr#scopeUris}
          attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_scopeUris = 2;

        private styleable() {}
    };
}
