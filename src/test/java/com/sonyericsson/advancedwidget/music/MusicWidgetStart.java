/*
 * Drives the music widget from files a user supplies. The tracks become the replacement player's
 * queue, and the widget activity starts. Each known step is replayed against the widget view,
 * followed by a one-line report of the player's state, the latest toast and the next started
 * activity. Images for tracks and the icon are read relative to the tracks file unless given as
 * absolute paths. The activity is torn down after the last step.
 */
package com.sonyericsson.advancedwidget.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.music.PlayerReplacement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start under Robolectric, the host: starts {@link MusicWidgetActivity} with the
 * music player's replacement bound, then runs a user's steps and prints what follows each one.
 * Not part of the normal test run; the README gives its command.
 * <ul>
 * <li>-Dtracks=FILE: a track a line, "title | artist | seconds | optional image file"</li>
 * <li>-Dsteps=FILE: a step a line: "tap X Y", "key NAME", "wait MS", "shot FILE.png", "launch"</li>
 * <li>-Dicon=FILE: optional, the player's icon</li>
 * <li>-Dqualifiers=Q: optional Robolectric qualifiers, e.g. "ar" or "w240dp"</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicWidgetStart {

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null && !qualifiers.isEmpty()) {
            // Qualifiers are set before the player is bound and the activity built, so the
            // configuration and resources they choose apply from the start.
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // The tracks property is required; if it is missing, new File(null) throws a
        // NullPointerException.
        File tracksFile = new File(System.getProperty("tracks"));
        PlayerReplacement player = PlayerHost.bindPlayer(readTracks(tracksFile),
                image(tracksFile.getParentFile(), System.getProperty("icon")));
        ActivityController<MusicWidgetActivity> controller = PlayerHost.start();
        Activity activity = controller.get();
        View view = PlayerHost.widgetView(activity);
        report("start", player, activity);

        for (String line : Files.readAllLines(new File(System.getProperty("steps")).toPath())) {
            // Surrounding blanks are removed and runs of whitespace split the fields, so "tap  200
            // 48" gives tap, 200 and 48.
            String[] step = line.trim().split("\\s+");
            switch (step[0]) {
                case "tap":
                    PlayerHost.tap(view, Float.parseFloat(step[1]), Float.parseFloat(step[2]));
                    break;
                case "key":
                    // The name is given without its prefix: "key MEDIA_PLAY_PAUSE" looks up
                    // KEYCODE_MEDIA_PLAY_PAUSE, and an unknown name gives KEYCODE_UNKNOWN.
                    PlayerHost.key(view, KeyEvent.keyCodeFromString("KEYCODE_" + step[1]));
                    break;
                case "wait":
                    PlayerHost.waitFor(Long.parseLong(step[1]));
                    break;
                case "shot":
                    try (OutputStream out = new FileOutputStream(step[1])) {
                        // The frame is compressed as PNG, which is lossless, so the quality of 100
                        // has no effect.
                        PlayerHost.frame(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                case "launch":
                    ActivityController<MusicWidgetActivity> second =
                            Robolectric.buildActivity(MusicWidgetActivity.class).create();
                    PlayerHost.settle();
                    // A refused second activity finishes during create and is destroyed here; an
                    // accepted one is left running.
                    if (second.get().isFinishing()) {
                        second.destroy();
                    }
                    break;
                default:
                    // Unknown words and blank lines, whose first field is the empty string, skip
                    // both the frame and the report.
                    continue;
            }
            PlayerHost.frame(activity);
            report(line.trim(), player, activity);
        }
        controller.pause().stop().destroy();
    }

    private static void report(String step, PlayerReplacement player, Activity activity)
            throws Exception {
        // Peeking leaves the intent in the queue, so once an activity is started it is reported
        // again after every later step.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The position is printed without forced hours, so 125000 ms reads as 2:05.
        System.out.println(step + " -> player: " + (player.isPlaying() ? "playing" : "paused")
                + " track " + player.getQueuePosition() + " '" + player.getTrackName() + "' at "
                + TimeFormat.getFormattedTime(player.getPosition(), false)
                + "; toast: " + ShadowToast.getTextOfLatestToast()
                + "; started: " + (started == null ? null : started.getComponent()));
    }

    private static List<PlayerReplacement.Track> readTracks(File file) throws Exception {
        List<PlayerReplacement.Track> tracks = new ArrayList<PlayerReplacement.Track>();
        for (String line : Files.readAllLines(file.toPath())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Fields are title, artist, seconds and an optional image. For example, "Opening |
            // Band | 120" gives title Opening, artist Band, 120000 ms, the path Opening.mp3 beside
            // the tracks file and no image. A blank artist becomes null.
            String[] field = line.split("\\|");
            String artist = field[1].trim();
            tracks.add(new PlayerReplacement.Track(field[0].trim(),
                    artist.isEmpty() ? null : artist, Long.parseLong(field[2].trim()) * 1000,
                    new File(file.getParentFile(), field[0].trim() + ".mp3").getPath(),
                    image(file.getParentFile(), field.length > 3 ? field[3] : null)));
        }
        return tracks;
    }

    private static Bitmap image(File dir, String name) throws Exception {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // A relative name is resolved against the tracks file's folder, and decodeByteArray
        // returns null for bytes it cannot decode.
        File file = new File(name.trim());
        byte[] bytes = Files.readAllBytes((file.isAbsolute() ? file : new File(dir, name.trim()))
                .toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
