package app.branorel.central;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f030004;

        private color() {}
    }

    public static final class drawable {
        public static int cluster_bg = 0x7f050000;
        public static int cluster_needle = 0x7f050001;
        public static int branorel_overlay_logo = 0x7f050002;
        public static int branorel_splash_logo = 0x7f050003;
        public static int ic_launcher_foreground = 0x7f05000a;
        public static int my_car_seal_top = 0x7f05000b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int app_slogan = 0x7f0a0002;
        public static int catalog_download_cancel_preparing = 0x7f0a000a;
        public static int catalog_download_cancel_progress = 0x7f0a000b;
        public static int catalog_download_failed = 0x7f0a000c;
        public static int catalog_download_preparing = 0x7f0a000d;
        public static int catalog_download_progress = 0x7f0a000e;
        public static int catalog_download_ready = 0x7f0a000f;
        public static int catalog_download_sound = 0x7f0a0010;
        public static int catalog_download_validating = 0x7f0a0011;
        public static int catalog_license_validation_required = 0x7f0a0012;
        public static int catalog_loading = 0x7f0a0013;
        public static int catalog_purchase_pending_install = 0x7f0a0014;
        public static int catalog_purchase_sound = 0x7f0a0015;
        public static int catalog_sound_not_installed = 0x7f0a0016;
        public static int catalog_update_sound = 0x7f0a0017;
        public static int garage_about = 0x7f0a001d;
        public static int garage_activate_sound = 0x7f0a001e;
        public static int garage_activating = 0x7f0a001f;
        public static int garage_active = 0x7f0a0020;
        public static int garage_audio = 0x7f0a0021;
        public static int garage_auto_start_sound = 0x7f0a0022;
        public static int garage_cars = 0x7f0a0023;
        public static int garage_connected = 0x7f0a0024;
        public static int garage_deactivate_sound = 0x7f0a0025;
        public static int garage_disconnected = 0x7f0a0026;
        public static int garage_displays = 0x7f0a0027;
        public static int garage_displays_loading = 0x7f0a0028;
        public static int garage_download_sound = 0x7f0a0029;
        public static int garage_empty_catalog = 0x7f0a002a;
        public static int garage_empty_catalog_detail = 0x7f0a002b;
        public static int garage_home = 0x7f0a002c;
        public static int garage_loading_catalog = 0x7f0a002d;
        public static int garage_mode = 0x7f0a002e;
        public static int garage_model_preset_content_description = 0x7f0a002f;
        public static int garage_model_presets = 0x7f0a0030;
        public static int garage_my_car = 0x7f0a0031;
        public static int garage_next_vehicle = 0x7f0a0032;
        public static int garage_please_wait = 0x7f0a0033;
        public static int garage_previous_vehicle = 0x7f0a0034;
        public static int garage_purchase_sound = 0x7f0a0035;
        public static int garage_settings = 0x7f0a0036;
        public static int garage_sound_unavailable = 0x7f0a0037;
        public static int garage_tap_outside_close = 0x7f0a0038;
        public static int garage_technical_specs = 0x7f0a0039;
        public static int garage_update_sound = 0x7f0a003a;
        public static int garage_vehicle_position = 0x7f0a003b;
        public static int language_subtitle = 0x7f0a003e;
        public static int language_title = 0x7f0a003f;
        public static int my_car_aux_battery = 0x7f0a0079;
        public static int my_car_average = 0x7f0a007a;
        public static int my_car_battery_health = 0x7f0a007b;
        public static int my_car_cell_health = 0x7f0a007c;
        public static int my_car_cell_high = 0x7f0a007d;
        public static int my_car_cell_low = 0x7f0a007e;
        public static int my_car_cell_spread = 0x7f0a007f;
        public static int my_car_cells = 0x7f0a0080;
        public static int my_car_charge = 0x7f0a0081;
        public static int my_car_pressure_unit = 0x7f0a0082;
        public static int my_car_range = 0x7f0a0083;
        public static int my_car_soh = 0x7f0a0084;
        public static int my_car_status_ok = 0x7f0a0085;
        public static int my_car_status_steady = 0x7f0a0086;
        public static int my_car_status_strong = 0x7f0a0087;
        public static int my_car_status_watch = 0x7f0a0088;
        public static int my_car_temp = 0x7f0a0089;
        public static int my_car_title = 0x7f0a008a;
        public static int my_car_trend_window = 0x7f0a008b;
        public static int my_car_tyre_fl = 0x7f0a008c;
        public static int my_car_tyre_fr = 0x7f0a008d;
        public static int my_car_tyre_rl = 0x7f0a008e;
        public static int my_car_tyre_rr = 0x7f0a008f;
        public static int my_car_tyres = 0x7f0a0090;
        public static int my_car_unavailable = 0x7f0a0091;
        public static int onboarding_connection_checking = 0x7f0a0094;
        public static int onboarding_connection_subtitle = 0x7f0a0095;
        public static int onboarding_connection_title = 0x7f0a0096;
        public static int onboarding_permissions_subtitle = 0x7f0a0097;
        public static int onboarding_permissions_title = 0x7f0a0098;
        public static int onboarding_retry = 0x7f0a0099;
        public static int onboarding_telemetry_loading_subtitle = 0x7f0a009a;
        public static int onboarding_telemetry_loading_title = 0x7f0a009b;
        public static int onboarding_telemetry_warning_acknowledge = 0x7f0a009c;
        public static int onboarding_telemetry_warning_continue = 0x7f0a009d;
        public static int onboarding_telemetry_warning_message = 0x7f0a009e;
        public static int onboarding_telemetry_warning_subtitle = 0x7f0a009f;
        public static int onboarding_telemetry_warning_title = 0x7f0a00a0;
        public static int onboarding_vehicle_confirm = 0x7f0a00a1;
        public static int onboarding_vehicle_loading = 0x7f0a00a2;
        public static int onboarding_vehicle_select = 0x7f0a00a3;
        public static int onboarding_vehicle_subtitle = 0x7f0a00a4;
        public static int onboarding_vehicle_title = 0x7f0a00a5;
        public static int onboarding_vehicle_unavailable_empty = 0x7f0a00a6;
        public static int onboarding_vehicle_unavailable_offline = 0x7f0a00a7;
        public static int pairing_browser_only = 0x7f0a00a8;
        public static int pairing_close = 0x7f0a00a9;
        public static int pairing_done = 0x7f0a00aa;
        public static int pairing_expires_in = 0x7f0a00ab;
        public static int pairing_generating = 0x7f0a00ac;
        public static int pairing_instructions = 0x7f0a00ad;
        public static int pairing_navigation = 0x7f0a00ae;
        public static int pairing_purchase_continue = 0x7f0a00af;
        public static int pairing_purchase_instructions = 0x7f0a00b0;
        public static int pairing_purchase_title = 0x7f0a00b1;
        public static int pairing_qr_description = 0x7f0a00b2;
        public static int pairing_retry = 0x7f0a00b3;
        public static int pairing_status_authenticated = 0x7f0a00b4;
        public static int pairing_status_authorized = 0x7f0a00b5;
        public static int pairing_status_canceled = 0x7f0a00b6;
        public static int pairing_status_claimed = 0x7f0a00b7;
        public static int pairing_status_completed = 0x7f0a00b8;
        public static int pairing_status_completing = 0x7f0a00b9;
        public static int pairing_status_expired = 0x7f0a00ba;
        public static int pairing_status_pending = 0x7f0a00bb;
        public static int pairing_status_unknown = 0x7f0a00bc;
        public static int pairing_title = 0x7f0a00bd;
        public static int permission_bluetooth_action = 0x7f0a00be;
        public static int permission_bluetooth_reason = 0x7f0a00bf;
        public static int permission_bluetooth_title = 0x7f0a00c0;
        public static int permission_granted = 0x7f0a00c1;
        public static int permission_location_action = 0x7f0a00c2;
        public static int permission_location_reason = 0x7f0a00c3;
        public static int permission_location_title = 0x7f0a00c4;
        public static int permission_notifications_action = 0x7f0a00c5;
        public static int permission_notifications_reason = 0x7f0a00c6;
        public static int permission_notifications_title = 0x7f0a00c7;
        public static int permission_overlay_action = 0x7f0a00c8;
        public static int permission_overlay_reason = 0x7f0a00c9;
        public static int permission_overlay_title = 0x7f0a00ca;
        public static int platform_error_authentication_required = 0x7f0a00cb;
        public static int platform_error_configuration = 0x7f0a00cc;
        public static int platform_error_conflict = 0x7f0a00cd;
        public static int platform_error_forbidden = 0x7f0a00ce;
        public static int platform_error_network = 0x7f0a00cf;
        public static int platform_error_not_found = 0x7f0a00d0;
        public static int platform_error_pairing_required = 0x7f0a00d1;
        public static int platform_error_purchase_failed = 0x7f0a00d2;
        public static int platform_error_rate_limited = 0x7f0a00d3;
        public static int platform_error_service_unavailable = 0x7f0a00d4;
        public static int platform_error_unexpected = 0x7f0a00d5;
        public static int platform_status_loading = 0x7f0a00d6;
        public static int platform_status_offline = 0x7f0a00d7;
        public static int platform_status_pairing_completed = 0x7f0a00d8;
        public static int platform_status_pairing_pending = 0x7f0a00d9;
        public static int platform_status_purchase_completed = 0x7f0a00da;
        public static int platform_status_purchase_pending = 0x7f0a00db;
        public static int platform_status_ready = 0x7f0a00dc;
        public static int purchase_browser_only = 0x7f0a00dd;
        public static int purchase_close = 0x7f0a00de;
        public static int purchase_done = 0x7f0a00df;
        public static int purchase_expires_in = 0x7f0a00e0;
        public static int purchase_generating = 0x7f0a00e1;
        public static int purchase_instructions = 0x7f0a00e2;
        public static int purchase_qr_description = 0x7f0a00e3;
        public static int purchase_retry = 0x7f0a00e4;
        public static int purchase_status_canceled = 0x7f0a00e5;
        public static int purchase_status_checkout_created = 0x7f0a00e6;
        public static int purchase_status_created = 0x7f0a00e7;
        public static int purchase_status_expired = 0x7f0a00e8;
        public static int purchase_status_failed = 0x7f0a00e9;
        public static int purchase_status_fulfilled = 0x7f0a00ea;
        public static int purchase_status_fulfilling = 0x7f0a00eb;
        public static int purchase_status_paid = 0x7f0a00ec;
        public static int purchase_status_unknown = 0x7f0a00ed;
        public static int purchase_status_user_authenticated = 0x7f0a00ee;
        public static int purchase_title = 0x7f0a00ef;
        public static int service_notification_channel = 0x7f0a00f3;
        public static int service_notification_stop = 0x7f0a00f4;
        public static int service_notification_text = 0x7f0a00f5;
        public static int service_notification_title = 0x7f0a00f6;
        public static int settings_cancel = 0x7f0a00f7;
        public static int settings_close_advanced = 0x7f0a00f8;
        public static int settings_disconnect_action = 0x7f0a00f9;
        public static int settings_disconnect_body = 0x7f0a00fa;
        public static int settings_disconnect_confirm = 0x7f0a00fb;
        public static int settings_disconnect_confirm_body = 0x7f0a00fc;
        public static int settings_disconnect_confirm_title = 0x7f0a00fd;
        public static int settings_disconnect_title = 0x7f0a00fe;
        public static int settings_disconnecting = 0x7f0a00ff;
        public static int settings_language_subtitle = 0x7f0a0100;
        public static int settings_language_title = 0x7f0a0101;
        public static int settings_title = 0x7f0a0102;
        public static int settings_version_code_label = 0x7f0a0103;
        public static int settings_version_label = 0x7f0a0104;
        public static int skin_category_all = 0x7f0a0105;
        public static int skin_category_empty = 0x7f0a0106;
        public static int spec_aspiration = 0x7f0a0107;
        public static int spec_displacement = 0x7f0a0108;
        public static int spec_drivetrain = 0x7f0a0109;
        public static int spec_engine = 0x7f0a010a;
        public static int spec_gears = 0x7f0a010b;
        public static int spec_power = 0x7f0a010c;
        public static int spec_top_speed = 0x7f0a010d;
        public static int update_allow_install = 0x7f0a0117;
        public static int update_available_hint = 0x7f0a0118;
        public static int update_available_message = 0x7f0a0119;
        public static int update_available_title = 0x7f0a011a;
        public static int update_download = 0x7f0a011b;
        public static int update_downloading = 0x7f0a011c;
        public static int update_error = 0x7f0a011d;
        public static int update_install = 0x7f0a011e;
        public static int update_install_permission = 0x7f0a011f;
        public static int update_later = 0x7f0a0120;
        public static int update_notification_channel = 0x7f0a0121;
        public static int update_release_notes_title = 0x7f0a0122;
        public static int update_required_title = 0x7f0a0123;
        public static int vehicle_profile_loading = 0x7f0a0124;
        public static int vehicle_profile_offline = 0x7f0a0125;
        public static int vehicle_profile_select = 0x7f0a0126;
        public static int vehicle_profile_title = 0x7f0a0127;
        public static int vehicle_profile_unavailable = 0x7f0a0128;
        public static int action_retry = 0x7f0a0129;
        public static int back = 0x7f0a012a;
        public static int my_car_auxiliary = 0x7f0a012b;
        public static int my_car_low_voltage_system = 0x7f0a012c;
        public static int pairing_expires = 0x7f0a012d;
        public static int pairing_get_code = 0x7f0a012e;
        public static int pairing_help = 0x7f0a012f;

        private string() {}
    }

    public static final class style {
        public static int Theme_DriveNoise = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;
        public static int update_file_paths = 0x7f0d0001;

        private xml() {}
    }

}
