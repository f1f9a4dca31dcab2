package com.syretia.caurora;

public final class R {
    private R() {}

    public static final class plurals {
        public static int timelapse_count = 2131755011;

        private plurals() {}
    }

    public static final class layout {
        public static int widget_live = 2131558521;

        private layout() {}
    }

    public static final class xml {
        public static int widget_live_info = 2132017159, locales_config = 2132017153,
                network_security_config = 2132017158;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472, ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class id {
        public static int widget_bild = 2131362366, widget_text = 2131362368, widget_neu = 2131362367;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131820577, header_title = 2131820684, live_badge = 2131820692,
                live_heading = 2131820693, live_image = 2131820694, live_offline_hint = 2131820695,
                online_stream = 2131820815, api_stream_stale = 2131820576,
                timelapse_label = 2131820847, timelapse_heading = 2131820846, latest_timelapse = 2131820691,
                latest_day_view = 2131820690, daily_timelapse = 2131820613,
                media_counts = 2131820736, photos = 2131820823, view_all_photos = 2131820851,
                gallery = 2131820682, gallery_count = 2131820683,
                back_to_calendar = 2131820584, video_calendar = 2131820849, no_date = 2131820811,
                unknown = 2131820848, day_video_count = 2131820614,
                status_checking = 2131820844, status_refresh = 2131820845, maintenance_active = 2131820713,
                server_unreachable_short = 2131820832,
                error = 2131820617, error_media = 2131820620, error_timelapse = 2131820621,
                fullscreen = 2131820681, play = 2131820824, play_timelapse = 2131820825, download = 2131820615,
                share = 2131820838, save = 2131820826, save_snapshot = 2131820827,
                video_failed = 2131820850, no_snapshot = 2131820813, no_timelapses = 2131820814,
                no_photos = 2131820812,
                nav_live = 2131820804, nav_events = 2131820803, nav_media = 2131820805, nav_settings = 2131820808,
                settings_version = 2131820835, settings_website = 2131820836, settings_youtube = 2131820837,
                close = 2131820611,
                download_started = 2131820616, event_count = 2131820622, badge_swiss = 2131820586,
                badge_solar = 2131820585, badge_swissmade = 2131820587,
                appearance = 2131820579, appearance_system = 2131820583, appearance_light = 2131820581,
                appearance_dark = 2131820580, appearance_sun = 2131820582,
                show_status = 2131820839, show_status_hint = 2131820840, settings_server_debug = 2131820834,
                language = 2131820688, language_system = 2131820689,
                settings_about = 2131820833, partner_label = 2131820816, partner_open = 2131820817,
                viewer_live = 2131820852, viewer_timelapse = 2131820853, viewer_timelapse_loading = 2131820854,
                widget_name = 2131820866, widget_beschreibung = 2131820864,
                widget_stand = 2131820869, widget_offline = 2131820868, widget_laedt = 2131820865,
                widget_neu = 2131820867,
                weather_label = 2131820859, weather_heading = 2131820857, weather_loading = 2131820860,
                weather_error = 2131820856,
                weather_temp = 2131820862, weather_wind = 2131820863, weather_humidity = 2131820858,
                weather_pressure = 2131820861,
                ai_label = 2131820574, ai_heading = 2131820573, ai_description = 2131820571,
                ai_error = 2131820572, no_ai_events = 2131820809,
                category_birds = 2131820600, category_buses = 2131820601, category_cars = 2131820602,
                category_cats = 2131820603, category_cows = 2131820604, category_people = 2131820605,
                category_planes = 2131820606,
                no_daily_timelapse = 2131820810, watch = 2131820855;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230962, ic_launcher_foreground = 2131230963,
                ic_launcher_monochrome = 2131230964,
                ic_nav_live = 2131230974, ic_nav_events = 2131230973, ic_nav_media = 2131230975,
                ic_nav_settings = 2131230976,
                ic_action_play = 2131230943, ic_action_share = 2131230944, ic_action_download = 2131230941,
                ic_action_fullscreen = 2131230942, ic_action_chevron = 2131230940,
                ic_action_timelapse = 2131230945,
                ic_badge_swiss = 2131230948, ic_badge_solar = 2131230947, ic_badge_swissmade = 2131230949,
                ic_close = 2131230958,
                widget_vorschau = 2131231057, widget_verlauf = 2131231056, widget_hintergrund = 2131231055,
                ic_widget_neu = 2131230978;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_CAurora = 2131886725;

        private style() {}
    }
}
