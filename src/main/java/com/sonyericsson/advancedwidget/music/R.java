package com.sonyericsson.advancedwidget.music;

/**
 * Auto generated class to access resources generated from the resources
 * directory.
 */
public final class R {

    /**
     * Access to integer resources.
     */
    public static final class integer {
        /** Adjustment value for Y position of track name */
        public static final int trackName_Y_adjstment = 0x7f050000;

        /** Default widget size horizontal span.*/
        public static final int default_spanx                       = 0x7f050001;
        /** Default widget size vertical span.*/
        public static final int default_spany                       = 0x7f050002;

        /** Minimum width the widget can be resized to*/
        public static final int minresize_width                     = 0x7f050003;
        /** Minimum height the widget can be resized to*/
        public static final int minresize_height                    = 0x7f050004;

    }

    /**
     * Access to string resources.
     */
    public static final class string {
        /**
         * Shown by the configure step when too many instances exist.
         */
        public static final int one_instance                        = 0x7f060000;
        /**
         * The fallback string used for album artist when album artist is unknown
         */
        public static final int unknown_artist                      = 0x7f060001;
        /**
         * No tracks available text.
         */
        public static final int no_tracks_available                 = 0x7f060002;
        /** Application name. */
        public static final int app_name                            = 0x7f060003;
        /** Resize text. */
        public static final int resize                              = 0x7f060004;
    }

    /**
     * Access to drawable resources.
     */
    public static final class drawable {
        /** Preview image of the widget. */
        public static final int preview                             = 0x7f02000e;
        /** Generic Artwork */
        public static final int artwork_generic2                    = 0x7f020000;
        /**
         * The icon to be used as widget icon in the widget tray and to be used
         * by applications as widget icon when creating widgets.
         */
        public static final int launcher_icon                       = 0x7f020002;
        /** Loading bitmap for album art */
        public static final int loading                             = 0x7f020003;
        /** Next button bitmap */
        public static final int next_normal                         = 0x7f020005;
        /** Next button bitmap when pressed */
        public static final int next_pressed                        = 0x7f020006;
        /** Next button bitmap when focused */
        public static final int next_focused                        = 0x7f020004;
        /** Pause button bitmap */
        public static final int pause_normal                        = 0x7f020008;
        /** Pause button bitmap when pressed */
        public static final int pause_pressed                       = 0x7f020009;
        /** Pause button bitmap when focused */
        public static final int pause_focused                       = 0x7f020007;

        /** Play button bitmap */
        public static final int play_normal                         = 0x7f02000c;
        /** Play button bitmap when pressed */
        public static final int play_pressed                        = 0x7f02000d;
        /** Play button bitmap when focused */
        public static final int play_focused                        = 0x7f02000b;

        /** Previous button bitmap */
        public static final int previous_normal                     = 0x7f020010;
        /** Previous button bitmap when pressed */
        public static final int previous_pressed                    = 0x7f020011;
        /** Previous button bitmap when focused */
        public static final int previous_focused                    = 0x7f02000f;
        /** Image used to draw control plate */
        public static final int plate                               = 0x7f02000a;

        /** Progress bar background */
        public static final int progressbar_bg                      = 0x7f020012;

        /** Progess bar bitmap used to fill progress glow image */
        public static final int progressbar_fill                    = 0x7f020013;

        /** Progess bar bitmap used to draw glow effect around progess bar background image */
        public static final int progressbar_glow                    = 0x7f020014;

        /** Walkman logo symbol bitmap */
        public static final int walkman_logo                        = 0x7f020015;

        /** Highlight bitmap when moving focus */
        public static final int focus_highlight                     = 0x7f020001;
    }

    /**
     * Access to color resources.
     */
    public static final class color {

        /** Transparent start color for art pane */
        public static final int transparent_art_pane_start          = 0x7f030000;
        /** Transparent middle color for art pane */
        public static final int transparent_art_pane_middle         = 0x7f030001;
        /** Transparent end color for art pane */
        public static final int transparent_art_pane_end            = 0x7f030002;

        /** Color for the shadow of the art pane */
        public static final int art_pane_title_shadow_color         = 0x7f030003;
        /** Color for the art pane title */
        public static final int art_pane_title_text_color           = 0x7f030004;

        /** Walkman orange accent color*/
        public static final int walkman_orange                      = 0x7f030005;

        /** Accent color for highlight */
        public static final int light_theme_accent_addition         = 0x7f030006;
    }

    /**
     * Access to attribute resources.
     */
    public static final class attr {
    }

    /**
     * Access to dimension resources.
     */
    public static final class dimen {

        /** Width of the widget as fraction of parent layout width.*/
        public static final int widgetfillx                         = 0x7f040000;
        /** Height of the widget as fraction of parent layout height.*/
        public static final int widgetfilly                         = 0x7f040001;
        /** Widget margin. */
        public static final int widget_margin                       = 0x7f040002;

        /** Limit controlling whether the fraction or the pixel widget size is used. */
        public static final int width_limit_use_fraction             = 0x7f040003;

        /** Widget width at which prev & next buttons should be hidden */
        public static final int width_limit_hide_prev_next          = 0x7f040004;
        /** Widget width at which title and artist texts should be hidden */
        public static final int width_limit_hide_text               = 0x7f040005;
        /** Widget width at which time labels should be hidden */
        public static final int width_limit_hide_time               = 0x7f040006;

        /** Track name label text size */
        public static final int tracklabel_textSize                 = 0x7f040007;

        /** Time label text size */
        public static final int timeLabel_textSize                  = 0x7f040008;

        /** Glow x factor */
        public static final int glowXfactor                         = 0x7f040009;

        /** Glow y factor */
        public static final int glowYfactor                         = 0x7f04000a;
    }
}
