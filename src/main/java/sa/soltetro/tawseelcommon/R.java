package sa.soltetro.tawseelcommon;

public final class R {
    public static final class attr {
        public static final int ambientEnabled = 2130772206;
        public static final int buttonSize = 2130772248;
        public static final int cameraBearing = 2130772191;
        public static final int cameraTargetLat = 2130772192;
        public static final int cameraTargetLng = 2130772193;
        public static final int cameraTilt = 2130772194;
        public static final int cameraZoom = 2130772195;
        public static final int circleCrop = 2130772189;
        public static final int colorScheme = 2130772249;
        public static final int imageAspectRatio = 2130772188;
        public static final int imageAspectRatioAdjust = 2130772187;
        public static final int liteMode = 2130772196;
        public static final int mapType = 2130772190;
        public static final int scopeUris = 2130772250;
        public static final int uiCompass = 2130772197;
        public static final int uiMapToolbar = 2130772205;
        public static final int uiRotateGestures = 2130772198;
        public static final int uiScrollGestures = 2130772199;
        public static final int uiTiltGestures = 2130772200;
        public static final int uiZoomControls = 2130772201;
        public static final int uiZoomGestures = 2130772202;
        public static final int useViewLifecycle = 2130772203;
        public static final int zOrderOnTop = 2130772204;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131427456;
        public static final int common_google_signin_btn_text_dark_default = 2131427355;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427356;
        public static final int common_google_signin_btn_text_dark_focused = 2131427357;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427358;
        public static final int common_google_signin_btn_text_light = 2131427457;
        public static final int common_google_signin_btn_text_light_default = 2131427359;
        public static final int common_google_signin_btn_text_light_disabled = 2131427360;
        public static final int common_google_signin_btn_text_light_focused = 2131427361;
        public static final int common_google_signin_btn_text_light_pressed = 2131427362;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837602;
        public static final int common_google_signin_btn_icon_dark = 2130837603;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837604;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837605;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837606;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837607;
        public static final int common_google_signin_btn_icon_light = 2130837608;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837609;
        public static final int common_google_signin_btn_icon_light_focused = 2130837610;
        public static final int common_google_signin_btn_icon_light_normal = 2130837611;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837612;
        public static final int common_google_signin_btn_text_dark = 2130837613;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837614;
        public static final int common_google_signin_btn_text_dark_focused = 2130837615;
        public static final int common_google_signin_btn_text_dark_normal = 2130837616;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837617;
        public static final int common_google_signin_btn_text_light = 2130837618;
        public static final int common_google_signin_btn_text_light_disabled = 2130837619;
        public static final int common_google_signin_btn_text_light_focused = 2130837620;
        public static final int common_google_signin_btn_text_light_normal = 2130837621;
        public static final int common_google_signin_btn_text_light_pressed = 2130837622;
    }

    public static final class id {
        public static final int adjust_height = 2131492924;
        public static final int adjust_width = 2131492925;
        public static final int auto = 2131492903;
        public static final int dark = 2131492937;
        public static final int hybrid = 2131492926;
        public static final int icon_only = 2131492934;
        public static final int light = 2131492938;
        public static final int none = 2131492886;
        public static final int normal = 2131492882;
        public static final int satellite = 2131492927;
        public static final int standard = 2131492935;
        public static final int terrain = 2131492928;
        public static final int wide = 2131492936;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361798;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131099667;
        public static final int common_google_play_services_enable_text = 2131099668;
        public static final int common_google_play_services_enable_title = 2131099669;
        public static final int common_google_play_services_install_button = 2131099670;
        public static final int common_google_play_services_install_title = 2131099672;
        public static final int common_google_play_services_notification_ticker = 2131099673;
        public static final int common_google_play_services_unknown_issue = 2131099674;
        public static final int common_google_play_services_unsupported_text = 2131099675;
        public static final int common_google_play_services_update_button = 2131099676;
        public static final int common_google_play_services_update_text = 2131099677;
        public static final int common_google_play_services_update_title = 2131099678;
        public static final int common_google_play_services_updating_text = 2131099679;
        public static final int common_google_play_services_wear_update_text = 2131099680;
        public static final int common_open_on_phone = 2131099681;
        public static final int common_signin_button_text = 2131099682;
        public static final int common_signin_button_text_long = 2131099683;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = { 2130772187, 2130772188, 2130772189 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = { 2130772190, 2130772191, 2130772192, 2130772193, 2130772194, 2130772195,
                2130772196, 2130772197, 2130772198, 2130772199, 2130772200, 2130772201, 2130772202, 2130772203,
                2130772204, 2130772205, 2130772206, 2130772207, 2130772208, 2130772209, 2130772210, 2130772211,
                2130772212 };
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] SignInButton = { 2130772248, 2130772249, 2130772250 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
