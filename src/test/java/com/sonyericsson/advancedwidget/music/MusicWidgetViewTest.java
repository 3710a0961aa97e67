/*
 * Robolectric tests that run the music widget's view inside a real activity and check what it
 * draws and how it answers taps, keys, broadcasts and direct calls. Each test first calls start or
 * startSettled, which binds a counting PlayerReplacement subclass as the player's service, starts
 * the activity through PlayerHost and finds the MusicWidgetView in its window. Steps then move the
 * main looper's clock with PlayerHost.waitFor, draw with frame, and inject input, and assertions
 * read the view's private components by reflection. The counters and the mSilent flag are shared
 * between test bodies and the anonymous player, and tearDown closes the activity after each test.
 */
package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.Image;
import com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel;
import com.sonyericsson.music.PlayerReplacement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which the colour checks
 * and the art pixel reads depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicWidgetViewTest {

    /**
     * Set only by start, so it stays null in a test that never starts the activity; tearDown
     * checks for that.
     */
    private ActivityController<MusicWidgetActivity> mController;
    /**
     * Null only if the activity's window holds no MusicWidgetView, in which case every field read
     * through it fails.
     */
    private MusicWidgetView mView;
    /**
     * The same object whose binder was handed to the service intent, so its isPlaying and
     * getQueuePosition show what the widget asked of it.
     */
    private PlayerReplacement mPlayer;
    /** Calls of the player's getPath and getTrackName, counted. */
    private int mPathReads;
    /**
     * Compared before and after a wait to see whether the widget asked the player again.
     */
    private int mTrackNameReads;
    /** Set for a player that does not answer play. */
    private boolean mSilent;

    /**
     * Takes the activity down through pause, stop and destroy in lifecycle order, so one test's
     * receivers and timers do not carry into the next.
     */
    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** Reads a field of the widget's own classes. */
    static Object field(Object object, String name) throws Exception {
        // Walks from the runtime class up through each superclass because getDeclaredField only
        // sees the fields one class declares itself, and component position fields can sit in a
        // base class.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Needed because the fields read here are private to the widget's classes.
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        // Reached when no class in the chain declares the name, so a renamed field fails the test
        // at once rather than reading a wrong value.
        throw new NoSuchFieldException(name);
    }

    /**
     * Needs start to have run first: with mView null, getClass throws a NullPointerException.
     */
    private Object field(String name) throws Exception {
        return field(mView, name);
    }

    private String text(String label) throws Exception {
        return ((TextWidgetLabel) field(label)).getText();
    }

    /**
     * Tests compare the result by identity with the view's own bitmap fields, such as mPlayBitmap,
     * to tell which state a button shows.
     */
    private Bitmap bitmap(String image) throws Exception {
        return ((Image) field(image)).getBitmap();
    }

    /**
     * A solid block of one colour, so any pixel read back returns it: art(0xFFC62828, 50, 50)
     * gives 50 by 50 pixels, and getPixel(20, 20) is 0xFFC62828.
     */
    private static Bitmap art(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static PlayerReplacement.Track track(String title, String artist, long seconds,
            Bitmap art) {
        // Seconds become milliseconds here, so 125 is passed as 125000 and shows as "2:05"; the
        // path is built from the title, which keeps each track's path distinct when titles differ.
        return new PlayerReplacement.Track(title, artist, seconds * 1000, "/music/" + title, art);
    }

    /** Starts the activity with a player of these tracks, counting its reads. */
    private void start(Bitmap icon, PlayerReplacement.Track... tracks) {
        // The anonymous player counts getPath and getTrackName calls and skips play while mSilent
        // is set, and otherwise behaves as the replacement it extends.
        mPlayer = PlayerHost.bind(new PlayerReplacement(RuntimeEnvironment.getApplication(),
                Arrays.asList(tracks), icon) {
            @Override
            public synchronized String getPath() {
                mPathReads++;
                return super.getPath();
            }

            @Override
            public synchronized void play() {
                // With mSilent set the player never starts playing, so the widget waits for an
                // answer that does not come; the buffering spinner test depends on this.
                if (!mSilent) {
                    super.play();
                }
            }

            @Override
            public synchronized String getTrackName() {
                mTrackNameReads++;
                return super.getTrackName();
            }
        });
        // PlayerHost.start first moves the clock one second on, then sets up the activity, draws,
        // settles and draws again, so the view is laid out and has read the player on return.
        mController = PlayerHost.start();
        mView = (MusicWidgetView) PlayerHost.widgetView(mController.get());
    }

    /** Starts with one queued track and lets its art arrive, for the rules' tests. */
    private void startSettled() {
        start(null, track("Base", "Band", 60, null));
        // Moves the clock 600 ms on and settles, and the draw after it lets the view show the
        // result, so the tests using this start from rest rather than mid-flip.
        PlayerHost.waitFor(600);
        frame();
    }

    /**
     * Draws one frame and drops its pixels; tests call it after waiting or tapping so the view
     * draws with the state and clock as they now are.
     */
    private void frame() {
        PlayerHost.frame(mController.get());
    }

    /** Taps the middle of a component as it is drawn. */
    private void tap(String component) throws Exception {
        Component c = (Component) field(component);
        // mScreenX and mScreenY are the component's drawn position in the view's pixels, which is
        // the space PlayerHost.tap expects, so adding half the size lands in the middle.
        PlayerHost.tap(mView, (Float) field(c, "mScreenX") + c.getWidth() / 2,
                (Float) field(c, "mScreenY") + c.getHeight() / 2);
        frame();
    }

    /** The colour drawn near the left edge of a component, half way down, in a frame. */
    private int colorOf(Bitmap frame, String component) throws Exception {
        Component c = (Component) field(component);
        int[] at = new int[2];
        // The frame covers the whole decor view while component positions are relative to the
        // widget view, so the view's place in the window is added.
        mView.getLocationInWindow(at);
        // Samples 3 pixels in from the left edge at mid height, and the mask drops alpha: a pixel
        // 0xFF2E7D32 reads as 0x2E7D32, matching the 24-bit colours in the assertions.
        return frame.getPixel(at[0] + Math.round((Float) field(c, "mScreenX") + 3),
                at[1] + Math.round((Float) field(c, "mScreenY") + c.getHeight() / 2)) & 0xFFFFFF;
    }

    private float left(String component) throws Exception {
        return (Float) field(field(component), "mScreenX");
    }

    private float top(String component) throws Exception {
        return (Float) field(field(component), "mScreenY");
    }

    private float right(String component) throws Exception {
        // Right and bottom edges are position plus size, all in the view's pixels.
        return left(component) + ((Component) field(component)).getWidth();
    }

    private float bottom(String component) throws Exception {
        return top(component) + ((Component) field(component)).getHeight();
    }

    /** The bounds of a component as drawn, less a pixel on each side. */
    private RectF rect(String component) throws Exception {
        // Both rectangles in each check are shrunk, so containment in the plate is unchanged,
        // while two parts may overlap by up to two pixels and still not count as intersecting.
        return new RectF(left(component) + 1, top(component) + 1, right(component) - 1,
                bottom(component) - 1);
    }

    /**
     * Checks colours sampled at each part's left edge, the texts, that all ten parts sit inside
     * the plate and apart, and their left to right order.
     */
    @Test
    public void displayLaysOutTheWholeWidgetInsideThePlate() throws Exception {
        start(null, track("Opening", "Band", 125, null));
        // Drawn straight after start with no wait, so this is the first layout's frame.
        Bitmap frame = PlayerHost.frame(mController.get());

        assertEquals(0x7E57C2, colorOf(frame, "mAlbumArt"));
        assertEquals(0xFF6F00, colorOf(frame, "mWalkmanLogo"));
        assertEquals(0x455A64, colorOf(frame, "mPreviousButton"));
        assertEquals(0x2E7D32, colorOf(frame, "mPlayPauseButton"));
        assertEquals(0x455A64, colorOf(frame, "mNextButton"));
        assertEquals(0x6B6B6B, colorOf(frame, "mProgressBg"));
        assertEquals("Band", text("mTrackLabelArtist"));
        assertEquals("Opening", text("mTrackLabelTitle"));
        // 125 seconds is 2 minutes 5 seconds.
        assertEquals("2:05", text("mDurationLabel"));

        String[] parts = {"mAlbumArt", "mWalkmanLogo", "mTrackLabelArtist", "mTrackLabelTitle",
                "mPreviousButton", "mPlayPauseButton", "mNextButton", "mProgressBg",
                "mElapsedLabel", "mDurationLabel"};
        RectF plate = rect("mBackground");
        // Each pair is checked once since j starts past i: ten parts give 45 pairs, named in the
        // failure message.
        for (int i = 0; i < parts.length; i++) {
            RectF part = rect(parts[i]);
            assertTrue(parts[i], plate.contains(part));
            for (int j = i + 1; j < parts.length; j++) {
                assertFalse(parts[i] + " " + parts[j], RectF.intersects(part, rect(parts[j])));
            }
        }
        assertTrue(right("mAlbumArt") < left("mPreviousButton"));
        assertTrue(right("mPreviousButton") < left("mPlayPauseButton"));
        assertTrue(right("mPlayPauseButton") < left("mNextButton"));
        assertTrue(right("mElapsedLabel") < left("mDurationLabel"));
    }

    /**
     * The "ar" qualifier gives a right to left locale: the art moves to the right half and the
     * logo to the left, yet previous, play and next stay in that order from left to right.
     */
    @Test
    @Config(qualifiers = "ar")
    public void displayMirrorsForRightToLeftButKeepsThePlayControlsInOrder() throws Exception {
        start(null, track("Opening", "Band", 125, null));

        assertTrue(left("mAlbumArt") > mView.getWidth() / 2);
        assertTrue(right("mWalkmanLogo") < mView.getWidth() / 2);
        assertTrue(right("mPreviousButton") < left("mPlayPauseButton"));
        assertTrue(right("mPlayPauseButton") < left("mNextButton"));
        assertTrue(right("mNextButton") < left("mAlbumArt"));
        // Elapsed and duration, and artist and title, swap sides, unlike the play controls.
        assertTrue(left("mElapsedLabel") > right("mDurationLabel"));
        assertTrue(left("mTrackLabelArtist") > left("mTrackLabelTitle"));
    }

    /**
     * At 240dp wide the times and skip buttons are hidden while the track text stays.
     */
    @Test
    @Config(qualifiers = "w240dp")
    public void narrowWidgetHidesTimesAndSkipsAndKeysPassThem() throws Exception {
        start(null, track("Opening", "Band", 125, null));

        assertFalse(((Component) field("mElapsedLabel")).isVisible());
        assertFalse(((Component) field("mDurationLabel")).isVisible());
        assertFalse(((Component) field("mPreviousButton")).isVisible());
        assertFalse(((Component) field("mNextButton")).isVisible());
        assertTrue(((Component) field("mTrackContainer")).isVisible());

        // The first key only leaves touch mode and focuses the view, as PlayerHost.key does; the
        // second moves the highlight from play straight to the album art, passing the hidden
        // previous button.
        PlayerHost.key(mView, KeyEvent.KEYCODE_DPAD_LEFT);
        PlayerHost.key(mView, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(MusicWidgetView.ALBUMART_BUTTON, field("mCurrentHighlight"));
        PlayerHost.key(mView, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(MusicWidgetView.PLAY_BUTTON, field("mCurrentHighlight"));
        // With next hidden, a right key on play finds nothing to move to, so the view returns
        // false and leaves the key to others.
        assertFalse(mView.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
    }

    /**
     * At 180dp wide the track text container is hidden as well.
     */
    @Test
    @Config(qualifiers = "w180dp")
    public void narrowestWidgetHidesTheText() throws Exception {
        start(null, track("Opening", "Band", 125, null));

        assertFalse(((Component) field("mTrackContainer")).isVisible());
    }

    /**
     * A null artist shows the unknown artist string, and 3725 seconds is 3600 + 120 + 5, shown as
     * "1:02:05".
     */
    @Test
    public void connectShowsTheQueuedTrackTheIconAndTheArt() throws Exception {
        Bitmap icon = art(0xFF00ACC1, 40, 40);
        start(icon, track("Nameless", null, 3725, art(0xFFC62828, 50, 50)));
        PlayerHost.waitFor(600);
        frame();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknown_artist),
                text("mTrackLabelArtist"));
        assertEquals("Nameless", text("mTrackLabelTitle"));
        assertEquals("1:02:05", text("mDurationLabel"));
        // The logo shows the icon passed to the player, and after the 600 ms wait the album art
        // shows the track's art.
        assertEquals(0xFF00ACC1, bitmap("mWalkmanLogo").getPixel(5, 5));
        assertEquals(0xFFC62828, ((AlbumArtButton) field("mAlbumArt")).getImage()
                .getPixel(20, 20));
    }

    /**
     * One tap starts play and swaps in the pause bitmap; after two seconds the elapsed label reads
     * "0:02".
     */
    @Test
    public void playShowsPauseAndRunsTheTimeAndRepeatedPausesAreDropped() throws Exception {
        start(null, track("Opening", "Band", 125, null));

        tap("mPlayPauseButton");
        assertTrue(mPlayer.isPlaying());
        assertSame(field("mPausedBitmap"), bitmap("mPlayPauseButton"));
        PlayerHost.waitFor(2000);
        frame();
        assertEquals("0:02", text("mElapsedLabel"));

        tap("mPlayPauseButton");
        assertFalse(mPlayer.isPlaying());
        assertSame(field("mPlayBitmap"), bitmap("mPlayPauseButton"));
        // Of these two taps, given with no clock advance between them, the first plays and the
        // second is dropped, so the player is still playing.
        tap("mPlayPauseButton");
        tap("mPlayPauseButton");
        assertTrue(mPlayer.isPlaying());

        // After 300 ms a tap pauses again, and the three seconds spent paused leave the elapsed
        // label at "0:02".
        PlayerHost.waitFor(300);
        tap("mPlayPauseButton");
        assertFalse(mPlayer.isPlaying());
        PlayerHost.waitFor(3000);
        frame();
        assertEquals("0:02", text("mElapsedLabel"));
    }

    /**
     * With the player silent, the spinner appears between 490 and 510 ms after the tap and is gone
     * again about five seconds later.
     */
    @Test
    public void playShowsTheBufferingSpinnerUntilThePlayerAnswers() throws Exception {
        start(null, track("Opening", "Band", 125, null));
        Component spinner = (Component) field("mBufferImage");
        mSilent = true;

        tap("mPlayPauseButton");
        PlayerHost.waitFor(490);
        assertFalse(spinner.isVisible());
        PlayerHost.waitFor(20);
        assertTrue(spinner.isVisible());
        PlayerHost.waitFor(4500);
        assertFalse(spinner.isVisible());

        // A second attempt shows the spinner after 510 ms, and a TRACK_STARTED broadcast hides it
        // at once.
        tap("mPlayPauseButton");
        PlayerHost.waitFor(510);
        assertTrue(spinner.isVisible());
        mController.get().sendBroadcast(new Intent(PlayerReplacement.TRACK_STARTED));
        PlayerHost.settle();
        assertFalse(spinner.isVisible());
    }

    /**
     * Two quick taps on next leave the queue at position 1; the art flips with positive rotation
     * for next and negative for previous, and after 600 ms shows the new track's colour.
     */
    @Test
    public void skipsShowTheNewTrackAndFlipTheArtTheSkipsWay() throws Exception {
        start(null, track("First", "Band", 60, art(0xFFC62828, 50, 50)),
                track("Second", "Other", 90, art(0xFFF9A825, 50, 50)));
        PlayerHost.waitFor(600);
        frame();

        tap("mNextButton");
        tap("mNextButton");
        assertEquals(1, mPlayer.getQueuePosition());
        assertEquals("Second", text("mTrackLabelTitle"));
        assertEquals("Other", text("mTrackLabelArtist"));
        assertEquals("1:30", text("mDurationLabel"));
        PlayerHost.waitFor(100);
        frame();
        assertTrue((Float) field("mRotation") > 0);
        PlayerHost.waitFor(500);
        frame();
        assertEquals(0xFFF9A825, ((AlbumArtButton) field("mAlbumArt")).getImage()
                .getPixel(20, 20));

        tap("mPreviousButton");
        assertEquals(0, mPlayer.getQueuePosition());
        assertEquals("First", text("mTrackLabelTitle"));
        PlayerHost.waitFor(100);
        frame();
        assertTrue((Float) field("mRotation") < 0);
    }

    /**
     * The first tap starts MusicActivity with the new-task and reset flags; with activity checking
     * on, an activity the package manager cannot resolve is not started, so the second tap starts
     * nothing.
     */
    @Test
    public void albumArtTapOpensThePlayer() throws Exception {
        start(null, track("Opening", "Band", 125, null));

        tap("mAlbumArt");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.sonyericsson.music",
                "com.sonyericsson.music.MusicActivity"), intent.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
                intent.getFlags());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("mAlbumArt");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ComponentName player = new ComponentName("com.sonyericsson.music",
                "com.sonyericsson.music.PlayerActivity");
        // Registering PlayerActivity with a main launcher filter lets the third tap start it.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(player, launcher);
        tap("mAlbumArt");
        assertEquals(player,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                        .getComponent());
    }

    /**
     * A playback error before anything played shows no toast; after a play tap and five seconds
     * the same broadcast shows the no tracks message.
     */
    @Test
    public void playerBroadcastsUpdateTheWidget() throws Exception {
        start(null, track("Opening", "Band", 125, null));
        mController.get().sendBroadcast(new Intent(PlayerReplacement.PLAYBACK_ERROR));
        PlayerHost.settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // The extras set title and artist and the button shows pause; PAUSED turns it back to
        // play, and both prepare broadcasts set the title.
        mController.get().sendBroadcast(new Intent(PlayerReplacement.TRACK_STARTED)
                .putExtra("TRACK_NAME", "Broadcast").putExtra("ARTIST_NAME", "Sender"));
        PlayerHost.settle();
        assertEquals("Broadcast", text("mTrackLabelTitle"));
        assertEquals("Sender", text("mTrackLabelArtist"));
        assertSame(field("mPausedBitmap"), bitmap("mPlayPauseButton"));

        mController.get().sendBroadcast(new Intent(PlayerReplacement.PAUSED));
        PlayerHost.settle();
        assertSame(field("mPlayBitmap"), bitmap("mPlayPauseButton"));

        mController.get().sendBroadcast(new Intent(PlayerReplacement.TRACK_TO_BE_PREPARED)
                .putExtra("TRACK_NAME", "Coming"));
        PlayerHost.settle();
        assertEquals("Coming", text("mTrackLabelTitle"));
        mController.get().sendBroadcast(new Intent(PlayerReplacement.TRACK_PREPARED)
                .putExtra("TRACK_NAME", "Prepared"));
        PlayerHost.settle();
        assertEquals("Prepared", text("mTrackLabelTitle"));

        tap("mPlayPauseButton");
        PlayerHost.waitFor(5000);
        // The seeked action is built from a string literal; after five seconds of play the label
        // then reads "0:05".
        mController.get().sendBroadcast(new Intent("com.sonyericsson.music.TRACK_SEEKED"));
        PlayerHost.settle();
        assertEquals("0:05", text("mElapsedLabel"));

        mController.get().sendBroadcast(new Intent(PlayerReplacement.PLAYBACK_ERROR));
        PlayerHost.settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_tracks_available),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * A scanner finish for a folder inside the mounted volume does not re-read the path, one for
     * the volume root does, and an eject of another path also does, one read each.
     */
    @Test
    public void storageEventsReReadThePath() throws Exception {
        start(null, track("Opening", "Band", 125, null));
        File root = new File("/storage/card");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class))
                .addStorageVolume(new StorageVolumeBuilder("card", root, "Card",
                        android.os.UserHandle.CURRENT, "mounted").build());
        int reads = mPathReads;

        mController.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.parse("file:///storage/card/music")));
        PlayerHost.settle();
        assertEquals(reads, mPathReads);
        mController.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.fromFile(root)));
        PlayerHost.settle();
        assertEquals(reads + 1, mPathReads);
        mController.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT,
                Uri.parse("file:///storage/other")));
        PlayerHost.settle();
        assertEquals(reads + 2, mPathReads);
    }

    /**
     * On a 3 second track the fill grows between one and two seconds of play; the track name is
     * not read again by 4 s but is by 4.5 s.
     */
    @Test
    public void progressRunsWithTheClockAndRereadsThePlayerPastTheEnd() throws Exception {
        start(null, track("Short", "Band", 3, null));
        tap("mPlayPauseButton");
        PlayerHost.waitFor(1000);
        frame();
        float oneSecond = ((Component) field("mProgressFill")).getWidth();
        PlayerHost.waitFor(1000);
        frame();
        assertEquals("0:02", text("mElapsedLabel"));
        assertTrue(((Component) field("mProgressFill")).getWidth() > oneSecond);

        int reads = mTrackNameReads;
        PlayerHost.waitFor(2000);
        frame();
        assertEquals(reads, mTrackNameReads);
        PlayerHost.waitFor(500);
        frame();
        assertTrue(mTrackNameReads > reads);
    }

    /**
     * The first key focuses and highlights play; more left keys go to previous and then the album
     * art, whose highlight is shown, and a fourth left returns false.
     */
    @Test
    public void keysMoveTheHighlightAndPressIt() throws Exception {
        start(null, track("First", "Band", 60, null), track("Second", "Band", 60, null));
        PlayerHost.key(mView, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(mView.isFocused());
        assertSame(field("mPlayHighlightBitmap"), bitmap("mPlayPauseButton"));

        PlayerHost.key(mView, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(field("mPreviousHighlightBitmap"), bitmap("mPreviousButton"));
        assertSame(field("mPlayBitmap"), bitmap("mPlayPauseButton"));
        PlayerHost.key(mView, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(((Component) field("mAlbumArtHighlight")).isVisible());
        assertFalse(mView.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));

        // Three right keys go from the art through previous and play to next, and enter on next
        // moves the queue to position 1.
        for (int i = 0; i < 3; i++) {
            PlayerHost.key(mView, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertFalse(((Component) field("mAlbumArtHighlight")).isVisible());
        assertSame(field("mNextHighlightBitmap"), bitmap("mNextButton"));
        PlayerHost.key(mView, KeyEvent.KEYCODE_ENTER);
        assertEquals(1, mPlayer.getQueuePosition());

        // Losing focus puts the plain next bitmap back.
        mView.clearFocus();
        assertSame(field("mNextBitmap"), bitmap("mNextButton"));
    }

    /**
     * Null, empty and MediaStore.UNKNOWN_STRING artists all show the unknown artist string, yet
     * null for both artist and title shows two empty labels.
     */
    @Test
    public void trackInfoFallsBackToUnknownArtistAndFlagsOnlyChanges() throws Exception {
        startSettled();
        String unknown = RuntimeEnvironment.getApplication().getString(R.string.unknown_artist);

        for (String artist : new String[] {null, "", MediaStore.UNKNOWN_STRING}) {
            mView.onTrackInfoUpdated(artist, "Untold");
            assertEquals(unknown, text("mTrackLabelArtist"));
        }
        mView.onTrackInfoUpdated("Known", "Untold");
        // The flag is set by a change; once cleared by hand, the same info again leaves it false.
        assertTrue((Boolean) field("mTrackInfoUpdated"));
        mView.mTrackInfoUpdated = false;
        mView.onTrackInfoUpdated("Known", "Untold");
        assertFalse(mView.mTrackInfoUpdated);
        mView.onTrackInfoUpdated(null, null);
        assertEquals("", text("mTrackLabelArtist"));
        assertEquals("", text("mTrackLabelTitle"));
        assertTrue(mView.mTrackInfoUpdated);
    }

    /**
     * A first art fetch starts a flip at the next draw, and the old image stays until 300 ms on,
     * when the first art shows.
     */
    @Test
    public void flipStartsQueuesANewerTrackAndEndsAtRestWithTheNewestArt() throws Exception {
        startSettled();
        Bitmap first = art(0xFFC62828, 50, 50);
        Bitmap second = art(0xFFF9A825, 50, 50);
        AlbumArtButton albumArt = (AlbumArtButton) field("mAlbumArt");

        mView.onTrackInfoUpdated("Band", "Flip one");
        mView.onAlbumArtFetched(first);
        frame();
        assertTrue(mView.mIsAnimatingAlbum);
        assertNotSame(first, albumArt.getImage());
        PlayerHost.waitFor(300);
        frame();
        assertSame(first, albumArt.getImage());

        // New art during a flip is queued rather than started at once.
        mView.onTrackInfoUpdated("Band", "Flip two");
        mView.onAlbumArtFetched(second);
        frame();
        assertTrue(mView.mPendingAlbumAnimation);

        // When the first flip ends the view rests at rotation 0 and scale 1, and the queued flip
        // only starts at the next draw.
        PlayerHost.waitFor(300);
        frame();
        assertFalse(mView.mIsAnimatingAlbum);
        assertEquals(0f, mView.mRotation, 0f);
        assertEquals(1f, mView.mScaling, 0f);
        frame();
        assertTrue(mView.mIsAnimatingAlbum);
        assertFalse(mView.mPendingAlbumAnimation);
        // After 600 ms more the newest art shows and no flip is running.
        PlayerHost.waitFor(600);
        frame();
        assertSame(second, albumArt.getImage());
        assertFalse(mView.mIsAnimatingAlbum);
    }

    /**
     * The space is the container less the spacer; a long artist with a short title fills it, with
     * the title under half.
     */
    @Test
    public void artistAndTitleShareTheSpaceWhenTooLong() throws Exception {
        startSettled();
        float space = ((Component) field("mTrackContainer")).getWidth()
                - ((Component) field("mTrackArtistSpacer")).getWidth();
        String longName = "A very long name that will never fit on the line of the widget";
        Component artist = (Component) field("mTrackLabelArtist");
        Component title = (Component) field("mTrackLabelTitle");

        mView.onTrackInfoUpdated(longName, "Short");
        assertEquals(space, artist.getWidth() + title.getWidth(), 1f);
        assertTrue(title.getWidth() < space / 2);
        mView.onTrackInfoUpdated("Short", longName + " too");
        assertEquals(space, artist.getWidth() + title.getWidth(), 1f);
        assertTrue(artist.getWidth() < space / 2);
        // When both are long each gets half the space, within a pixel.
        mView.onTrackInfoUpdated(longName, longName + " again");
        assertEquals(space / 2, artist.getWidth(), 1f);
        assertEquals(space / 2, title.getWidth(), 1f);
    }

    /**
     * Position 25000 of 10000 ms clamps the fill to the full inner width, and the glow stays
     * hidden while not playing.
     */
    @Test
    public void progressIsClampedAndTheGlowFadesIn() throws Exception {
        startSettled();
        Component background = (Component) field("mProgressBg");
        Component fill = (Component) field("mProgressFill");
        Image glow = (Image) field("mEndGlow");
        float length = background.getInnerWidth();

        mView.onDurationUpdated(10000);
        mView.onPositionUpdated(25000);
        assertEquals(length, fill.getWidth(), 1f);
        assertFalse(glow.isVisible());

        // Playing at half the track the glow is fully shown: alpha 255 and x scale 1.
        mView.onPlayingStateUpdated(true);
        mView.onPositionUpdated(5000);
        assertEquals(255, glow.getPaint().getAlpha());
        assertEquals(1f, glow.getScalingX(), 0f);
        mView.onPositionUpdated(1000);
        // At 2000 of 100000 ms the glow shows at alpha 127, 255 halved and rounded down, and x
        // scale 0.5.
        mView.onDurationUpdated(100000);
        mView.onPositionUpdated(2000);
        assertTrue(glow.isVisible());
        assertEquals(127, glow.getPaint().getAlpha());
        assertEquals(0.5f, glow.getScalingX(), 0.001f);
    }
}
