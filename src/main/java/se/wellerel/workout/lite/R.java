package se.wellerel.workout.lite;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int child_divider = 2131230810;
        public static final int distance_icon = 2131230830;
        public static final int gps_green = 2131230833;
        public static final int gps_red = 2131230834;
        public static final int gps_yellow = 2131230835;
        public static final int ic_menu_close_clear_cancel = 2131230843;
        public static final int ic_menu_mapmode = 2131230844;
        public static final int ic_menu_stop = 2131230845;
        public static final int icon_48 = 2131230846;
        public static final int icon_white = 2131230847;
        public static final int interval_icon = 2131230848;
        public static final int legend_background = 2131230849;
        public static final int one_frame = 2131230865;
        public static final int one_lower_half_frame = 2131230866;
        public static final int one_upper_half_frame = 2131230867;
        public static final int one_upper_square_frame = 2131230868;
        public static final int press_distance_warmup = 2131230870;
        public static final int press_two = 2131230871;
        public static final int previous_icon = 2131230872;
        public static final int settings_icon = 2131230873;
        public static final int two_frame = 2131230877;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class color {
        public static final int five = 2131099712;
        public static final int four = 2131099715;
        public static final int ic_launcher_background = 2131099718;
        public static final int one = 2131099733;
        public static final int three = 2131099755;
        public static final int two = 2131099758;

        private color() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int banner_ad_unit_id = 2131689501;
        public static final int chrono_format = 2131689509;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131689510;
        public static final int default_web_client_id = 2131689531;
        public static final int distance_banner_ad_unit_id = 2131689532;
        public static final int extension_name = 2131689534;
        public static final int firebase_database_url = 2131689538;
        public static final int gcm_defaultSenderId = 2131689539;
        public static final int google_api_key = 2131689540;
        public static final int google_app_id = 2131689541;
        public static final int google_crash_reporting_api_key = 2131689542;
        public static final int google_storage_bucket = 2131689543;
        public static final int map_api_key = 2131689544;
        public static final int pluginname = 2131689560;
        public static final int project_id = 2131689562;
        public static final int start_button = 2131689571;
        public static final int stop_button = 2131689573;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_MyTheme = 2131755307;

        private style() {
        }
    }

    public static final class xml {
        public static final int main_preferences = 2131886083;
        public static final int preferences = 2131886084;

        private xml() {
        }
    }

    public static final class layout {
        public static final int distance_count_down_screen = 2131492896;
        public static final int distance_notify_picker = 2131492897;
        public static final int distance_picker = 2131492898;
        public static final int distance_screen = 2131492899;
        public static final int distance_warmup_screen = 2131492900;
        public static final int empty_screen = 2131492901;
        public static final int gps_status_view = 2131492903;
        public static final int interval_count_down_screen = 2131492907;
        public static final int interval_run_screen = 2131492908;
        public static final int interval_settings_screen = 2131492909;
        public static final int interval_warmup_screen = 2131492910;
        public static final int lap_list = 2131492911;
        public static final int laps_screen = 2131492912;
        public static final int map = 2131492913;
        public static final int previous_runs = 2131492937;
        public static final int repititions_picker = 2131492938;
        public static final int results_screen = 2131492939;
        public static final int screen_bad_play_services = 2131492940;
        public static final int start_screen = 2131492944;
        public static final int time_picker = 2131492946;

        private layout() {
        }
    }

    public static final class id {
        public static final int adView = 2131296314;
        public static final int chart = 2131296336;
        public static final int chronometer = 2131296339;
        public static final int current_distance = 2131296345;
        public static final int current_distance_relative = 2131296346;
        public static final int current_distance_unit = 2131296347;
        public static final int distance_button = 2131296355;
        public static final int distance_count_down_text = 2131296356;
        public static final int distance_notify_picker_cancel = 2131296357;
        public static final int distance_notify_picker_half_way_checkbox = 2131296358;
        public static final int distance_notify_picker_input = 2131296359;
        public static final int distance_notify_picker_save = 2131296360;
        public static final int distance_picker_cancel = 2131296361;
        public static final int distance_picker_input = 2131296362;
        public static final int distance_picker_save = 2131296363;
        public static final int distance_warmup_start_button = 2131296364;
        public static final int gps_status_image = 2131296378;
        public static final int high_intensity_relative = 2131296381;
        public static final int high_intensity_text = 2131296382;
        public static final int high_intensity_value = 2131296383;
        public static final int high_pace_interval = 2131296384;
        public static final int high_pace_interval_text = 2131296385;
        public static final int high_pace_interval_unit = 2131296386;
        public static final int interval_button = 2131296397;
        public static final int interval_chronometer = 2131296398;
        public static final int interval_count_down_text = 2131296399;
        public static final int interval_radio_distance = 2131296400;
        public static final int interval_radio_group = 2131296401;
        public static final int interval_radio_time = 2131296402;
        public static final int interval_repititions = 2131296403;
        public static final int interval_repititions_relative = 2131296404;
        public static final int interval_settings_start_button = 2131296405;
        public static final int interval_settings_view = 2131296406;
        public static final int interval_until_change = 2131296407;
        public static final int interval_view = 2131296408;
        public static final int interval_warmup_start_button = 2131296409;
        public static final int laps_button = 2131296412;
        public static final int low_intensity_relative = 2131296421;
        public static final int low_intensity_text = 2131296422;
        public static final int low_intensity_value = 2131296423;
        public static final int low_pace_interval = 2131296424;
        public static final int low_pace_interval_relative = 2131296425;
        public static final int low_pace_interval_text = 2131296426;
        public static final int low_pace_interval_unit = 2131296427;
        public static final int map_fifth_speed = 2131296429;
        public static final int map_fifth_speed_mile = 2131296430;
        public static final int map_fifth_speed_text = 2131296431;
        public static final int map_fifth_speed_text_mile = 2131296432;
        public static final int map_first_speed = 2131296433;
        public static final int map_first_speed_mile = 2131296434;
        public static final int map_first_speed_text = 2131296435;
        public static final int map_first_speed_text_mile = 2131296436;
        public static final int map_fourth_speed = 2131296437;
        public static final int map_fourth_speed_mile = 2131296438;
        public static final int map_fourth_speed_text = 2131296439;
        public static final int map_fourth_speed_text_mile = 2131296440;
        public static final int map_fragment = 2131296441;
        public static final int map_header = 2131296442;
        public static final int map_header_mile = 2131296443;
        public static final int map_help_collapsed = 2131296444;
        public static final int map_help_expanded_km = 2131296445;
        public static final int map_help_expanded_miles = 2131296446;
        public static final int map_second_speed = 2131296447;
        public static final int map_second_speed_mile = 2131296448;
        public static final int map_second_speed_text = 2131296449;
        public static final int map_second_speed_text_mile = 2131296450;
        public static final int map_third_speed = 2131296451;
        public static final int map_third_speed_mile = 2131296452;
        public static final int map_third_speed_text = 2131296453;
        public static final int map_third_speed_text_mile = 2131296454;
        public static final int min_per_km = 2131296457;
        public static final int min_per_km_unit = 2131296458;
        public static final int pace_type_text = 2131296471;
        public static final int previous_button = 2131296477;
        public static final int remove_ads_button = 2131296482;
        public static final int repetitions_value_relative = 2131296483;
        public static final int repititions_picker_cancel = 2131296484;
        public static final int repititions_picker_decrement = 2131296485;
        public static final int repititions_picker_increment = 2131296486;
        public static final int repititions_picker_input = 2131296487;
        public static final int repititions_picker_save = 2131296488;
        public static final int repititions_value = 2131296489;
        public static final int result_distance = 2131296491;
        public static final int result_distance_unit = 2131296492;
        public static final int result_high_interval_relative = 2131296493;
        public static final int result_high_interval_unit = 2131296494;
        public static final int result_high_interval_value = 2131296495;
        public static final int result_high_pace = 2131296496;
        public static final int result_high_pace_relative = 2131296497;
        public static final int result_high_pace_unit = 2131296498;
        public static final int result_low_interval_relative = 2131296499;
        public static final int result_low_interval_unit = 2131296500;
        public static final int result_low_interval_value = 2131296501;
        public static final int result_low_pace = 2131296502;
        public static final int result_low_pace_relative = 2131296503;
        public static final int result_low_pace_unit = 2131296504;
        public static final int result_min_per_km = 2131296505;
        public static final int result_min_per_km_relative = 2131296506;
        public static final int result_min_per_km_unit = 2131296507;
        public static final int result_repetitions_relative = 2131296508;
        public static final int result_repetitions_value = 2131296509;
        public static final int result_time = 2131296510;
        public static final int settings_button = 2131296535;
        public static final int start_stop_button = 2131296549;
        public static final int target_distance_button = 2131296567;
        public static final int target_distance_linear = 2131296568;
        public static final int target_distance_relative = 2131296569;
        public static final int time_picker_cancel = 2131296576;
        public static final int time_picker_decrement_minutes = 2131296577;
        public static final int time_picker_decrement_seconds = 2131296578;
        public static final int time_picker_increment_minutes = 2131296579;
        public static final int time_picker_increment_seconds = 2131296580;
        public static final int time_picker_input_minutes = 2131296581;
        public static final int time_picker_input_seconds = 2131296582;
        public static final int time_picker_save = 2131296583;
        public static final int to_go_interval_relative = 2131296587;
        public static final int to_go_interval_unit = 2131296588;
        public static final int top_row = 2131296591;

        private id() {
        }
    }

    public static final class raw {
        public static final int final_stop = 2131623938;
        public static final int start_high = 2131623940;
        public static final int start_low = 2131623941;

        private raw() {
        }
    }

    public static final class array {
        public static final int distance_quan_entries = 2130903040;
        public static final int distance_quan_entry_values = 2130903041;

        private array() {
        }
    }
}
