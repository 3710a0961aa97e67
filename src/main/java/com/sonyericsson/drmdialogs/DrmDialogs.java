package com.sonyericsson.drmdialogs;

/**
 * Class including string constants used when starting the dialogs.
 */
public final class DrmDialogs {
    /**
     * Consume activity action.
     */
    public static final String ACTION_CONSUME_RIGHTS = "com.sonyericsson.drmdialogs.CONSUME_RIGHTS";

    /**
     * Renew license activity action.
     */
    public static final String ACTION_RENEW_LICENSE = "com.sonyericsson.drmdialogs.RENEW_LICENSE";

    /**
     * Consume activity type extra taking an int type.
     */
    public static final String EXTRA_CONSUME_ACTION =
            "com.sonyericsson.drmdialogs.EXTRA_CONSUME_ACTION";

    /**
     * File path extra for both consume rights and renew license taking a {@link String} type.
     */
    public static final String EXTRA_FILE_PATH = "com.sonyericsson.drmdialogs.EXTRA_FILE_PATH";

}
