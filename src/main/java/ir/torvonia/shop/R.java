package ir.torvonia.shop;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int slide_in_bottom = 0x7f010019;
        public static int slide_out_bottom = 0x7f01001a;

        private anim() {
        }
    }

    public static final class color {
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050038;
        public static int white = 0x7f05005d;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_exit_card = 0x7f070050;
        public static int bg_exit_confirm_filled = 0x7f070051;
        public static int bg_exit_confirm_outline = 0x7f070052;
        public static int bg_exit_dialog_fill = 0x7f070053;
        public static int bg_exit_sheet = 0x7f070054;
        public static int bg_exit_sheet_handle = 0x7f070055;
        public static int ic_launcher_background = 0x7f070066;
        public static int ic_launcher_foreground = 0x7f070067;
        public static int splash = 0x7f070076;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnExitApp = 0x7f080042;
        public static int btnRetry = 0x7f080043;
        public static int btnStayInApp = 0x7f080044;
        public static int errorDetail = 0x7f08005a;
        public static int errorMessage = 0x7f08005b;
        public static int errorOverlayRoot = 0x7f08005c;
        public static int errorTitle = 0x7f08005d;
        public static int exitConfirmCard = 0x7f08005e;
        public static int exitConfirmOverlay = 0x7f08005f;
        public static int exitConfirmScrim = 0x7f080060;
        public static int exitDialogMessage = 0x7f080061;
        public static int loadingLogo = 0x7f080078;
        public static int loadingOverlayRoot = 0x7f080079;
        public static int loadingProgressBar = 0x7f08007a;
        public static int loadingSpinner = 0x7f08007b;
        public static int loadingStatusText = 0x7f08007c;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_exit_confirm = 0x7f0b001f;
        public static int overlay_app_loading = 0x7f0b0029;
        public static int overlay_load_error = 0x7f0b002a;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int error_connect_message = 0x7f0d0025;
        public static int error_connection_message = 0x7f0d0026;
        public static int error_dns_message = 0x7f0d0027;
        public static int error_load_title = 0x7f0d0028;
        public static int error_offline_message = 0x7f0d0029;
        public static int error_retry = 0x7f0d002a;
        public static int error_timeout_message = 0x7f0d002b;
        public static int loading_logo_desc = 0x7f0d002c;
        public static int loading_status = 0x7f0d002d;
        public static int package_name = 0x7f0d002f;
        public static int permission_item_camera = 0x7f0d0030;
        public static int permission_item_download = 0x7f0d0031;
        public static int permission_item_microphone = 0x7f0d0032;
        public static int permission_item_notifications = 0x7f0d0033;
        public static int permission_item_storage = 0x7f0d0034;
        public static int permissions_grant_button = 0x7f0d0035;
        public static int permissions_skip_button = 0x7f0d0036;
        public static int permissions_subtitle = 0x7f0d0037;
        public static int permissions_title = 0x7f0d0038;
        public static int title_activity_main = 0x7f0d003b;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int ExitBottomSheetAnimation = 0x7f0e00ab;
        public static int ExitConfirmDialogTheme = 0x7f0e00ac;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int network_security_config = 0x7f100002;

        private xml() {
        }
    }
}
