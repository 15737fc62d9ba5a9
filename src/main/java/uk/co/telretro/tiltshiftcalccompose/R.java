package uk.co.telretro.tiltshiftcalccompose;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int active_text = 0x7f020000;
        public static int background = 0x7f020003;
        public static int black = 0x7f020004;
        public static int colorAccent = 0x7f020007;
        public static int confirm_green = 0x7f020008;
        public static int darkGrey = 0x7f020009;
        public static int farPOF = 0x7f02000a;
        public static int focalPlain = 0x7f02000b;
        public static int grey = 0x7f02000c;
        public static int infinity = 0x7f02000d;
        public static int lightGrey = 0x7f02000e;
        public static int nearPOF = 0x7f02000f;
        public static int redTouch = 0x7f020012;
        public static int scenario_object = 0x7f020013;
        public static int text_disabled = 0x7f020014;
        public static int text_enabled = 0x7f020015;
        public static int yellow = 0x7f020018;
    }
    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f030000;
        public static int activity_vertical_margin = 0x7f030001;
        public static int dialog_text_size = 0x7f030009;
        public static int left_margin = 0x7f03000a;
        public static int text_size = 0x7f03001a;
        public static int text_weight_large = 0x7f03001b;
        public static int text_weight_small = 0x7f03001c;
    }
    public static final class drawable {
        private drawable() {}

        public static int camera = 0x7f040001;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    public static final class string {
        private string() {}

        public static int action_help_app = 0x7f090000;
        public static int action_help_scenario = 0x7f090001;
        public static int action_reset_all = 0x7f090002;
        public static int action_reset_touch = 0x7f090003;
        public static int action_scenario = 0x7f090004;
        public static int action_set_camera_angle = 0x7f090005;
        public static int action_zero_camera_angle = 0x7f090006;
        public static int action_zero_lens_angle = 0x7f090007;
        public static int app_name = 0x7f090009;
        public static int camera_height_mm = 0x7f090012;
        public static int cancel = 0x7f090013;
        public static int close_params_panel = 0x7f090015;
        public static int lens = 0x7f09001c;
        public static int lens_prompt = 0x7f09001d;
        public static int object_distance_m = 0x7f090059;
        public static int object_height_m = 0x7f09005a;
        public static int ok = 0x7f09005b;
        public static int open_params_panel = 0x7f09005c;
        public static int overflow_menu = 0x7f09005d;
        public static int param_aperture = 0x7f09005e;
        public static int param_camera_angle = 0x7f09005f;
        public static int param_coc = 0x7f090060;
        public static int param_editor_close = 0x7f090061;
        public static int param_editor_confirm = 0x7f090062;
        public static int param_editor_toggle_sign = 0x7f090063;
        public static int param_focal_length = 0x7f090064;
        public static int param_focus_distance = 0x7f090065;
        public static int param_lens_angle = 0x7f090066;
        public static int param_scheimpflug = 0x7f090067;
        public static int param_shift = 0x7f090068;
        public static int scenario = 0x7f09006b;
        public static int seek_edit_aperture_not_found = 0x7f09006c;
        public static int seek_edit_empty = 0x7f09006d;
        public static int seek_edit_icon = 0x7f09006e;
        public static int seek_edit_invalid_number = 0x7f09006f;
        public static int seek_edit_out_of_range = 0x7f090070;
        public static int seek_edit_range = 0x7f090071;
        public static int seek_edit_title = 0x7f090072;
        public static int seek_edit_value = 0x7f090073;
        public static int sensor_prompt = 0x7f090075;
    }
    public static final class style {
        private style() {}

        public static int Theme_TiltShiftCalcCompose = 0x7f0a0009;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }
}
