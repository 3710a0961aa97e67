/*
 * Drives MediaPlayerServiceConnection against a PlayerReplacement bound through PlayerHost. The
 * connection answers asynchronously: a call such as getPath returns nothing here, and the answer
 * arrives later through the listener. The listener logs each callback as a line in mHeard and each
 * bitmap in mBitmaps, and each test calls PlayerHost.settle before checking them. The tests cover
 * relaying the player's state, sizing album art and icons, dropping repeated pause and next calls,
 * ignoring requests while unbound, letting a newer image request replace an older one, and
 * silencing answers after unbinding.
 */
package com.sonyericsson.advancedwidget.music.serviceconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sonyericsson.advancedwidget.music.PlayerHost;
import com.sonyericsson.music.PlayerReplacement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPlayerServiceConnectionTest {

    /** What the listener heard, a line a callback. */
    private final List<String> mHeard = new ArrayList<String>();
    /**
     * Both the album-art and the icon callbacks append here, in arrival order.
     */
    private final List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    private final MediaPlayerServiceConnectionListener mListener =
            new MediaPlayerServiceConnectionListener() {
        public void onNotifyConnected(boolean isConnected) {
            mHeard.add("connected " + isConnected);
        }

        public void onPlayingStateUpdated(boolean isPlaying) {
            mHeard.add("playing " + isPlaying);
        }

        public void onDurationUpdated(long duration) {
            mHeard.add("duration " + duration);
        }

        public void onPositionUpdated(long position) {
            mHeard.add("position " + position);
        }

        public void onTrackNameUpdated(String trackName) {
            mHeard.add("track " + trackName);
        }

        public void onArtistNameUpdated(String artistName) {
            mHeard.add("artist " + artistName);
        }

        public void onTrackInfoUpdated(String artistName, String trackName) {
            mHeard.add("info " + artistName + " " + trackName);
        }

        public void onPathUpdated(Object path) {
            mHeard.add("path " + path);
        }

        public void onAlbumArtFetched(Bitmap bitmap) {
            mBitmaps.add(bitmap);
        }

        public void onIconUpdated(Bitmap icon) {
            mBitmaps.add(icon);
        }

        public void onPlayModeUpdated(boolean inPlayQMode) {
            mHeard.add("queue " + inPlayQMode);
        }
    };

    private final MediaPlayerServiceConnection mConnection = new MediaPlayerServiceConnection();
    /**
     * Counted by the player's overridden pause and next, so they tell how many calls reached the
     * player, not how many the connection received.
     */
    private int mPauses;
    private int mSkips;

    @Before
    public void setUp() {
        // Past Robolectric's first 100 ms, as a device's clock is.
        PlayerHost.waitFor(1000);
    }

    @After
    public void tearDown() {
        mConnection.close();
    }

    private static Bitmap image(int width, int height) {
        // Filled with solid red, so any black pixel in a result comes from letterboxing and not
        // from the image.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** Binds the connection to a player of one track, counting its pauses and skips. */
    private PlayerReplacement connect(Bitmap art, Bitmap icon) {
        // A queue of one 90000 ms track at /music/title.mp3, with the given art and icon.
        PlayerReplacement player = PlayerHost.bind(new PlayerReplacement(
                RuntimeEnvironment.getApplication(), Arrays.asList(new PlayerReplacement.Track(
                        "Title", "Artist", 90000, "/music/title.mp3", art)), icon) {
            @Override
            public synchronized void pause() {
                mPauses++;
                super.pause();
            }

            @Override
            public synchronized void next() {
                mSkips++;
                super.next();
            }
        });
        mConnection.bindToService(RuntimeEnvironment.getApplication(), mListener);
        // Lets the connection finish binding, so "connected true" is heard before the test makes
        // its requests.
        PlayerHost.settle();
        return player;
    }

    @Test
    public void listenerHearsWhatThePlayerHas() {
        PlayerReplacement player = connect(null, null);
        player.play();
        // PlayerReplacement's position runs with the clock from play, so 1500 ms later it reports
        // 0 + 1500, which is below the 90000 ms duration; hence "position 1500".
        PlayerHost.waitFor(1500);

        // Each getter's answer arrives through the listener in call order. getTrackInfo is heard
        // as artist then title, and isPlayQMode is true because the player's queue is not empty.
        mConnection.getPath();
        mConnection.isPlaying();
        mConnection.getTrackInfo();
        mConnection.getTrackName();
        mConnection.getArtistName();
        mConnection.duration();
        mConnection.position();
        mConnection.isPlayQMode();
        PlayerHost.settle();

        assertEquals(Arrays.asList("connected true", "path /music/title.mp3", "playing true",
                "info Artist Title", "track Title", "artist Artist", "duration 90000",
                "position 1500", "queue true"), mHeard);
    }

    @Test
    public void albumArtIsLetterboxedUnlessItsShapeIsClose() {
        connect(image(100, 50), null);
        // A 2:1 image asked for at 40x40 is fitted by width and letterboxed: pixel (20,3) falls in
        // the black band above it, and (20,20) falls in the picture. The result is 42 wide, two
        // pixels more than asked.
        mConnection.getAlbumArt(40, 40);
        PlayerHost.settle();
        Bitmap letterboxed = mBitmaps.get(0);
        assertEquals(42, letterboxed.getWidth());
        assertEquals(Color.BLACK, letterboxed.getPixel(20, 3));
        assertEquals(Color.RED, letterboxed.getPixel(20, 20));

        // At 41x21 the wanted shape is close to the image's 2:1, so the image fills the whole
        // result with no bands and row 3 is red. The height comes out two pixels above the
        // request, as the width did before.
        mConnection.getAlbumArt(41, 21);
        PlayerHost.settle();
        Bitmap stretched = mBitmaps.get(1);
        assertEquals(23, stretched.getHeight());
        assertEquals(Color.RED, stretched.getPixel(20, 3));
    }

    @Test
    public void iconIsScaledOnlyWhenFarFromTheWantedSize() {
        connect(null, image(20, 20));
        // A 20x20 icon asked for at 21x21 is close enough to be returned at its own 20, while the
        // 10x10 request is far enough to be scaled down to 10.
        mConnection.getIcon(21, 21);
        PlayerHost.settle();
        mConnection.getIcon(10, 10);
        PlayerHost.settle();

        assertEquals(20, mBitmaps.get(0).getWidth());
        assertEquals(10, mBitmaps.get(1).getWidth());
    }

    @Test
    public void repeatedPausesAndSkipsAreDropped() {
        PlayerReplacement player = connect(null, null);
        player.play();

        // Two pauses and one next reach the player. The second pause, right after the first, is
        // dropped, while the pause 251 ms later goes through. The nexts 499 ms and then 501 ms
        // after the first next are both dropped.
        mConnection.pause();
        mConnection.pause();
        PlayerHost.waitFor(251);
        mConnection.pause();
        mConnection.next();
        PlayerHost.waitFor(499);
        mConnection.next();
        PlayerHost.waitFor(2);
        mConnection.next();
        PlayerHost.settle();

        assertEquals(2, mPauses);
        assertEquals(1, mSkips);
    }

    @Test
    public void requestsWhileNotConnectedAreDropped() {
        // Nothing is bound, so no request gets an answer and the listener hears nothing.
        mConnection.getPath();
        mConnection.pause();
        mConnection.getAlbumArt(10, 10);
        PlayerHost.settle();

        assertTrue(mHeard.isEmpty());
        assertTrue(mBitmaps.isEmpty());
    }

    @Test
    public void aNewerIconOrArtRequestCancelsTheOlder() {
        connect(image(30, 30), image(20, 20));
        // Each pair is asked before settle, and only the later request is answered: the icon at 40
        // wide and the art at 32 wide, two more than the 30 asked. That makes two bitmaps in all,
        // not four.
        mConnection.getIcon(10, 10);
        mConnection.getIcon(40, 40);
        PlayerHost.settle();
        mConnection.getAlbumArt(10, 10);
        mConnection.getAlbumArt(30, 30);
        PlayerHost.settle();

        assertEquals(2, mBitmaps.size());
        assertEquals(40, mBitmaps.get(0).getWidth());
        assertEquals(32, mBitmaps.get(1).getWidth());
    }

    @Test
    public void unbindingSilencesResultsStillRunning() {
        connect(image(30, 30), image(20, 20));
        // Drops the connect-time lines, so only what follows is checked.
        mHeard.clear();
        mConnection.getIcon(10, 10);
        mConnection.getPath();
        // Unbinding before settle keeps the pending icon and path answers from reaching the
        // listener, and requests after it get none either.
        mConnection.unbindFromService(RuntimeEnvironment.getApplication());
        PlayerHost.settle();

        assertTrue(mHeard.isEmpty());
        assertTrue(mBitmaps.isEmpty());
        mConnection.getPath();
        PlayerHost.settle();
        assertTrue(mHeard.isEmpty());
    }
}
