/*
 * Runs MusicWidgetActivity under Robolectric with native graphics, against a replacement music
 * player bound through PlayerHost. The tests check the widget's pixel size, and that pausing and
 * resuming unbinds and rebinds the player service and both receivers. They also check that a
 * second activity is refused while the first lives, and that spans come from the activity's
 * meta-data. A widget a test leaves running is torn down afterwards, because a live one makes
 * later activities refuse to start.
 */
package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.Constants;
import com.sonyericsson.music.PlayerReplacement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicWidgetActivityTest {

    private ActivityController<MusicWidgetActivity> mFirst;

    @After
    public void tearDown() {
        if (mFirst != null) {
            mFirst.pause().stop().destroy();
        }
    }

    private static PlayerReplacement player() {
        // One two-minute track (120000 ms) with no image; the second argument, the player's icon,
        // is null.
        return PlayerHost.bindPlayer(Arrays.asList(new PlayerReplacement.Track("Opening", "Band",
                120000, "/music/opening.mp3", null)), null);
    }

    @Test
    public void startHostsTheWidgetAndItsLifecycleReachesTheView() throws Exception {
        player();
        mFirst = PlayerHost.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        View view = PlayerHost.widgetView(mFirst.get());

        assertEquals(320, view.getWidth());
        assertEquals(94, view.getHeight());
        assertEquals(1, app.getBoundServiceConnections().size());
        // While the activity is resumed, the view holds one service connection and two broadcast
        // receivers; pausing gives all of them back.
        assertEquals(2, app.getRegisteredReceivers().size());

        mFirst.pause();
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertEquals(0, app.getRegisteredReceivers().size());

        mFirst.resume();
        PlayerHost.settle();
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(2, app.getRegisteredReceivers().size());

        mFirst.pause().stop().destroy();
        mFirst = null;
        // After destroy, the view's service connection is read by reflection, and its worker must
        // be closed.
        Object connection = MusicWidgetViewTest.field(view, "mService");
        assertTrue((Boolean) MusicWidgetViewTest.field(
                MusicWidgetViewTest.field(connection, "mWorker"), "mClosed"));
    }

    @Test
    public void aSecondWidgetIsRefusedWhileOneLives() {
        PlayerReplacement player = player();
        mFirst = PlayerHost.start();

        ActivityController<MusicWidgetActivity> second =
                Robolectric.buildActivity(MusicWidgetActivity.class).create();
        // The refused activity shows the one_instance toast, finishes and never gets a widget
        // view.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.one_instance),
                ShadowToast.getTextOfLatestToast());
        assertTrue(second.get().isFinishing());
        assertNull(PlayerHost.widgetView(second.get()));
        second.destroy();

        View view = PlayerHost.widgetView(mFirst.get());
        // The first widget still works: a tap at (200, 48) in its view starts playback.
        PlayerHost.tap(view, 200, 48);
        assertTrue(player.isPlaying());

        mFirst.pause().stop().destroy();
        // Once the first activity is destroyed, a new one is accepted.
        mFirst = Robolectric.buildActivity(MusicWidgetActivity.class).setup();
        assertFalse(mFirst.get().isFinishing());
    }

    @Test
    public void spansWithoutMetaDataDefaultToOneAndEachIdIsResolvedOnItsOwn() throws Exception {
        player();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(
                RuntimeEnvironment.getApplication(), MusicWidgetActivity.class),
                PackageManager.GET_META_DATA);
        // Without meta-data the widget takes one span each way, which gives 80 by 94 pixels.
        info.metaData = null;
        shadowOf(pm).addOrUpdateActivity(info);
        mFirst = PlayerHost.start();
        View view = PlayerHost.widgetView(mFirst.get());
        assertEquals(80, view.getWidth());
        assertEquals(94, view.getHeight());
        mFirst.pause().stop().destroy();

        info.metaData = new Bundle();
        // X is given as a resource id and Y as a plain number. The result, 320 by 188, shows both
        // are read: the height of 188 is twice the one-span height of 94.
        info.metaData.putInt(Constants.META_DATA_DEFAULTSPANX, R.integer.default_spanx);
        info.metaData.putInt(Constants.META_DATA_DEFAULTSPANY, 2);
        shadowOf(pm).addOrUpdateActivity(info);
        mFirst = PlayerHost.start();
        view = PlayerHost.widgetView(mFirst.get());
        assertEquals(320, view.getWidth());
        assertEquals(188, view.getHeight());
    }
}
