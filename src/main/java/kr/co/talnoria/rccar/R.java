package kr.co.talnoria.rccar;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_btn_primary = 0x7f070058;
        public static int bg_btn_secondary = 0x7f070059;
        public static int bg_btn_stop = 0x7f07005a;
        public static int bg_card = 0x7f07005b;
        public static int ic_launcher_bg = 0x7f070077;
        public static int ic_launcher_fg = 0x7f070078;
        public static int ic_launcher_mono = 0x7f070079;
        private drawable() {}
    }

    public static final class id {
        public static int carName = 0x7f080061;
        public static int chkCam = 0x7f080070;
        public static int chkEsp = 0x7f080071;
        public static int chkLoc = 0x7f080072;
        public static int chkPower = 0x7f080073;
        public static int chkServer = 0x7f080074;
        public static int codeBtn = 0x7f08007b;
        public static int detailsBox = 0x7f0800a1;
        public static int detailsBtn = 0x7f0800a2;
        public static int homeBtn = 0x7f0800ea;
        public static int logText = 0x7f08010b;
        public static int pairBox = 0x7f080153;
        public static int resetBtn = 0x7f080167;
        public static int scanBtn = 0x7f08017a;
        public static int serverText = 0x7f080193;
        public static int stCtl = 0x7f0801af;
        public static int stData = 0x7f0801b0;
        public static int stEsp = 0x7f0801b1;
        public static int stOut = 0x7f0801b2;
        public static int stServer = 0x7f0801b3;
        public static int statusBox = 0x7f0801bb;
        public static int statusSub = 0x7f0801bc;
        public static int statusTitle = 0x7f0801bd;
        public static int stopBtn = 0x7f0801c0;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0015;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001b;
        public static int btn_code = 0x7f0f0020;
        public static int btn_home = 0x7f0f0021;
        public static int btn_reset = 0x7f0f0022;
        public static int btn_scan = 0x7f0f0023;
        public static int cam_back = 0x7f0f0024;
        public static int cam_external = 0x7f0f0025;
        public static int cam_front = 0x7f0f0026;
        public static int cam_generic = 0x7f0f0027;
        public static int cam_main = 0x7f0f0028;
        public static int cam_noperm = 0x7f0f0029;
        public static int cam_ok = 0x7f0f002a;
        public static int cam_tele = 0x7f0f002b;
        public static int cam_ultrawide = 0x7f0f002c;
        public static int car_default = 0x7f0f002e;
        public static int car_unregistered = 0x7f0f002f;
        public static int chk_cam = 0x7f0f0034;
        public static int chk_loc = 0x7f0f0035;
        public static int chk_power = 0x7f0f0036;
        public static int chk_server = 0x7f0f0037;
        public static int details_hide = 0x7f0f003f;
        public static int details_show = 0x7f0f0040;
        public static int diag_ctl = 0x7f0f0041;
        public static int diag_ctl_connecting = 0x7f0f0042;
        public static int diag_ctl_driving = 0x7f0f0043;
        public static int diag_data = 0x7f0f0044;
        public static int diag_down = 0x7f0f0045;
        public static int diag_esp = 0x7f0f0046;
        public static int diag_esp_none = 0x7f0f0047;
        public static int diag_none = 0x7f0f0048;
        public static int diag_out = 0x7f0f0049;
        public static int diag_server = 0x7f0f004a;
        public static int diag_up = 0x7f0f004b;
        public static int dlg_cancel = 0x7f0f004d;
        public static int dlg_code_hint = 0x7f0f004e;
        public static int dlg_code_msg = 0x7f0f004f;
        public static int dlg_code_ok = 0x7f0f0050;
        public static int dlg_code_server_hint = 0x7f0f0051;
        public static int dlg_code_title = 0x7f0f0052;
        public static int esp_fw = 0x7f0f0054;
        public static int esp_none = 0x7f0f0055;
        public static int esp_usb_ok = 0x7f0f0056;
        public static int home_msg_is = 0x7f0f005c;
        public static int home_msg_set = 0x7f0f005d;
        public static int home_open = 0x7f0f005e;
        public static int home_title_is = 0x7f0f005f;
        public static int home_title_set = 0x7f0f0060;
        public static int loc_noperm = 0x7f0f006c;
        public static int loc_waiting = 0x7f0f006d;
        public static int log_auth_failed = 0x7f0f006e;
        public static int log_cam_switch = 0x7f0f006f;
        public static int log_cam_switch_fail = 0x7f0f0070;
        public static int log_claim_denied = 0x7f0f0071;
        public static int log_claim_done = 0x7f0f0072;
        public static int log_claim_expired = 0x7f0f0073;
        public static int log_claim_fail = 0x7f0f0074;
        public static int log_claim_sent = 0x7f0f0075;
        public static int log_claim_start = 0x7f0f0076;
        public static int log_claim_timeout = 0x7f0f0077;
        public static int log_claim_unreachable = 0x7f0f0078;
        public static int log_code_six = 0x7f0f0079;
        public static int log_ctrl_joined = 0x7f0f007a;
        public static int log_ctrl_left = 0x7f0f007b;
        public static int log_ctrl_timeout = 0x7f0f007c;
        public static int log_not_pair_qr = 0x7f0f007d;
        public static int log_reset_done = 0x7f0f007e;
        public static int log_rot = 0x7f0f007f;
        public static int log_server_down = 0x7f0f0080;
        public static int log_server_up = 0x7f0f0081;
        public static int log_service_fail = 0x7f0f0082;
        public static int log_stop_phone = 0x7f0f0083;
        public static int log_usb_allowed = 0x7f0f0084;
        public static int notif_channel = 0x7f0f00b8;
        public static int notif_channel_desc = 0x7f0f00b9;
        public static int notif_text = 0x7f0f00ba;
        public static int notif_title = 0x7f0f00bb;
        public static int power_charging = 0x7f0f00d8;
        public static int power_exempt = 0x7f0f00d9;
        public static int power_no = 0x7f0f00da;
        public static int reset_msg = 0x7f0f00dc;
        public static int reset_ok = 0x7f0f00dd;
        public static int reset_title = 0x7f0f00de;
        public static int rtc_cam_open_fail = 0x7f0f00df;
        public static int rtc_cam_start_fail = 0x7f0f00e0;
        public static int rtc_conn = 0x7f0f00e1;
        public static int rtc_no_cam = 0x7f0f00e2;
        public static int rtc_no_source = 0x7f0f00e3;
        public static int rtc_no_usb = 0x7f0f00e4;
        public static int rtc_offer_sent = 0x7f0f00e5;
        public static int rtc_pc_fail = 0x7f0f00e6;
        public static int rtc_switch_fail = 0x7f0f00e7;
        public static int rtc_usb_missing = 0x7f0f00e8;
        public static int rtc_usb_wait = 0x7f0f00e9;
        public static int scan_prompt = 0x7f0f00ed;
        public static int server_hint = 0x7f0f00f0;
        public static int srv_connected = 0x7f0f00f4;
        public static int srv_not_reg = 0x7f0f00f5;
        public static int srv_reconnecting = 0x7f0f00f6;
        public static int st_connecting_sub = 0x7f0f00f7;
        public static int st_connecting_title = 0x7f0f00f8;
        public static int st_drive_sub = 0x7f0f00f9;
        public static int st_drive_title = 0x7f0f00fa;
        public static int st_esp_sub = 0x7f0f00fb;
        public static int st_esp_title = 0x7f0f00fc;
        public static int st_idle_sub = 0x7f0f00fd;
        public static int st_idle_title = 0x7f0f00fe;
        public static int st_reg_sub = 0x7f0f00ff;
        public static int st_reg_title = 0x7f0f0100;
        public static int st_server_sub = 0x7f0f0101;
        public static int st_server_title = 0x7f0f0102;
        public static int status_checking = 0x7f0f0104;
        public static int usb_detached = 0x7f0f0106;
        public static int usb_error = 0x7f0f0107;
        public static int usb_label = 0x7f0f0108;
        public static int usb_need_perm = 0x7f0f0109;
        public static int usb_opened = 0x7f0f010a;
        public static int usb_perm_denied = 0x7f0f010b;
        public static int usb_perm_req_fail = 0x7f0f010c;
        public static int usb_res_fail = 0x7f0f010d;
        private string() {}
    }

    public static final class color {
        public static int bg = 0x7f050228;
        private color() {}
    }

    public static final class style {
        public static int AppDialog = 0x7f100008;
        public static int AppTheme = 0x7f100009;
        public static int Btn = 0x7f1000e4;
        public static int BtnPrimary = 0x7f1000e5;
        public static int BtnSecondary = 0x7f1000e6;
        public static int Check = 0x7f1000ea;
        public static int Diag = 0x7f1000ec;
        private style() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f120001;
        public static int locales_config = 0x7f120002;
        private xml() {}
    }
}
