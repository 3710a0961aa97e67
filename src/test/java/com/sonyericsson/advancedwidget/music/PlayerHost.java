package com.sonyericsson.advancedwidget.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.music.PlayerReplacement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the start example and the tests: binds the player's replacement to the
 * player's service intent, starts {@link MusicWidgetActivity} as Android does, and passes a user's
 * input and the display's frames to the widget's view.
 */
public final class PlayerHost {

    private PlayerHost() {
    }

    /**
     * Makes the player's replacement and hands its binder to the player's service intent, as
     * Android does when the player is installed.
     */
    public static PlayerReplacement bindPlayer(List<PlayerReplacement.Track> tracks, Bitmap icon) {
        return bind(new PlayerReplacement(RuntimeEnvironment.getApplication(), tracks, icon));
    }

    /**
     * Hands a player's binder to the player's service intent.
     */
    public static PlayerReplacement bind(PlayerReplacement player) {
        // The widget's bindService with this service intent gets the given player's binder, as it
        // would from the installed service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sonyericsson.music.SERVICE").setPackage("com.sonyericsson.music"),
                new ComponentName("com.sonyericsson.music", "com.sonyericsson.music.Service"),
                player);
        return player;
    }

    /**
     * Starts the activity as Android does (create, start, resume, shown, with window focus) and
     * lets the widget lay out, draw, connect and read the player.
     */
    public static ActivityController<MusicWidgetActivity> start() {
        // A device's clock is past the widget's repeat windows when it starts; Robolectric's
        // starts at 100 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // setup() runs create, start, resume and makes the window visible. A frame is drawn before
        // and after settling, so components have drawn positions for taps and the second frame
        // shows what the player handed over.
        ActivityController<MusicWidgetActivity> controller =
                Robolectric.buildActivity(MusicWidgetActivity.class).setup();
        frame(controller.get());
        settle();
        frame(controller.get());
        return controller;
    }

    /**
     * Runs the main looper until the widget's worker and the player have nothing left to hand
     * over: the main looper is idle and no worker thread is running.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Three quiet checks in a row, 2 ms apart, are needed because a worker can post to the
        // looper just after a check. Any busy check resets the count and runs the main looper's
        // due tasks without moving the clock. The loop never ends while a worker stays busy.
        for (int quiet = 0; quiet < 3; ) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (looper.isIdle() && !workerRunning()) {
                quiet++;
            } else {
                quiet = 0;
                looper.idle();
            }
        }
    }

    private static boolean workerRunning() {
        // The array is padded because threads can start between activeCount and enumerate.
        // enumerate drops any thread past the array's end.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        int count = Thread.enumerate(threads);
        for (int i = 0; i < count; i++) {
            Thread.State state = threads[i].getState();
            // A worker parked while waiting for work counts as idle. Only threads named with this
            // prefix are watched.
            if (threads[i].getName().startsWith("Worker [") && state != Thread.State.WAITING
                    && state != Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the clock and the looper move on.
     */
    public static void waitFor(long ms) {
        // Moves the main looper's clock on by ms, running tasks that fall due, then settles the
        // hand-offs from the workers.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        settle();
    }

    /**
     * @return The widget's view in the activity's window, or null when it was not added.
     */
    public static View widgetView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static View find(View view) {
        // Depth-first search that returns the first MusicWidgetView found.
        if (view instanceof MusicWidgetView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Draws the activity's window as the display does, and returns what was drawn.
     */
    public static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero size, so the window must already be laid out. Settling
        // afterwards runs the work that drawing posted.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        settle();
        return bitmap;
    }

    /**
     * A touch down and up at (x, y) in the widget view's pixels.
     */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share a down time, and the up is 50 ms later in event time only. The clock
        // is not moved, and x and y are in the view's own pixels because the events go straight to
        // it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * A key down and up. As on a device, the first key in touch mode only leaves it and gives the
     * view focus.
     */
    public static void key(View view, int keyCode) {
        // This key is used up leaving touch mode and never reaches the view, so tests press one
        // key more than they count.
        if (!view.isFocused()) {
            view.requestFocusFromTouch();
            settle();
            return;
        }
        // Results are ignored here. Tests that check whether a key was handled call
        // dispatchKeyEvent themselves.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }
}
