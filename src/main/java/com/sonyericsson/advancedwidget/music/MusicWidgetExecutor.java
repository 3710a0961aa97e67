package com.sonyericsson.advancedwidget.music;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Application wide executor.
 *
 */
public class MusicWidgetExecutor extends ThreadPoolExecutor {

    /**
     * Application wide static instance.
     */
    private static final MusicWidgetExecutor STATIC_INSTANCE = new MusicWidgetExecutor();

    /**
     * Creates a local executor.
     */
    private MusicWidgetExecutor() {
        // No core threads and at most one worker, so tasks run one at a time in submission order,
        // and the idle thread ends after 10 seconds.
        super(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    }

    /**
     * Returns the application wide static instance.
     *
     * @return The static instance.
     */
    public static final MusicWidgetExecutor getMusicWidgetExecutor() {
        return STATIC_INSTANCE;
    }

}
