/*
 * Checks the widget framework end to end under Robolectric. AdvWidgetProxy loads the test widget
 * SemcWidget, and each test drives it from the proxy or from the host side. The test then compares
 * SemcWidget's static log with the calls that should have reached it. The host is an anonymous
 * AdvWidgetHost that records what the widget asks of it in mHostLog. Both sides answer through
 * maps, so the tests also put unknown function names straight into them. SemcWidget's log and
 * configure result are shared by all tests, so setUp resets them first.
 */
package com.sonyericsson.advancedwidget.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AdvWidgetFrameworkTest {

    private static final String PACKAGE = "com.sonyericsson.advancedwidget.framework";

    /** A host that logs what the widget asks of it. */
    private final List<Object> mHostLog = new ArrayList<Object>();
    /**
     * Full-screen effects are logged as the view itself and removed again by identity, so a
     * removed effect leaves no entry in mHostLog.
     */
    private final AdvWidgetHost mHost = new AdvWidgetHost() {
        @Override
        public void onConfigured(int config) {
            mHostLog.add("onConfigured " + config);
        }

        @Override
        public void addFullScreenEffect(View view) {
            mHostLog.add(view);
        }

        @Override
        public void removeFullScreenEffect(View view) {
            mHostLog.remove(view);
        }
    };

    private Activity mActivity;

    /** Hosts the framework's test widget: its context names this package. */
    public static class HostActivity extends WidgetTestActivity {
        @Override
        protected Context getContext() {
            // Wraps the activity so the widget sees this package's name. getApplicationContext
            // returns the wrapper too; otherwise it would hand back the base's application
            // context, which does not report this package.
            return new ContextWrapper(this) {
                @Override
                public String getPackageName() {
                    return PACKAGE;
                }

                @Override
                public Context getApplicationContext() {
                    return this;
                }
            };
        }

        @Override
        protected String getWidgetClassName() {
            return getClass().getName();
        }
    }

    @Before
    public void setUp() {
        // SemcWidget's log and configure result are static and outlive a test, so each test starts
        // from an empty log and a widget that configures successfully.
        SemcWidget.sLog.clear();
        SemcWidget.sConfigResult = AdvWidget.CONFIG_SUCCESS;
        mActivity = Robolectric.buildActivity(Activity.class).create().get();
    }

    /**
     * Loads SemcWidget by class name from the activity's own package, with mHost as its host and
     * the given id.
     */
    private AdvWidgetProxy create(UUID id) {
        return AdvWidgetProxy.createAdvWidgetProxy(mActivity, mHost, mActivity.getPackageName(),
                SemcWidget.class.getName(), id);
    }

    /** A context of this package, whose class loader has the test widget. */
    private static Context packageContext() {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
    }

    @Test
    public void createLoadsAndInitiatesTheWidget() {
        UUID id = UUID.randomUUID();
        AdvWidgetProxy proxy = create(id);

        assertNotNull(proxy);
        // Creation calls init before onCreate and nothing else. The widget receives the id, and
        // the activity serves as both its activity and its context.
        assertEquals(Arrays.asList("init", "onCreate"), SemcWidget.sLog);
        assertEquals(id, SemcWidget.sLast.getId());
        assertSame(mActivity, SemcWidget.sLast.getActivity());
        assertSame(mActivity, SemcWidget.sLast.getContext());
        // A class name that cannot be loaded gives null rather than an exception.
        assertNull(AdvWidgetProxy.createAdvWidgetProxy(mActivity, mHost,
                mActivity.getPackageName(), PACKAGE + ".Missing", id));

        Context app = RuntimeEnvironment.getApplication();
        // The helpers behave the same way: an unknown package gives a null proxy and a null
        // context, and a missing class gives null. The application's own package gives back the
        // application itself.
        assertNull(AdvWidgetProxy.createAdvWidgetProxy(app, app.getPackageName() + ".missing"));
        assertSame(app, AdvWidgetProxy.createAdvWidgetContext(app, app.getPackageName()));
        assertNull(AdvWidgetProxy.createAdvWidgetContext(app, "no.such.package"));
        assertSame(SemcWidget.class,
                AdvWidgetProxy.createAdvWidgetClass(app, SemcWidget.class.getName()));
        assertNull(AdvWidgetProxy.createAdvWidgetClass(app, PACKAGE + ".Missing"));
    }

    @Test
    public void createByPackageLoadsItsSemcWidget() {
        // Cleared so that the next assertion proves this call constructed a new SemcWidget.
        SemcWidget.sLast = null;
        AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(packageContext(), PACKAGE);

        assertNotNull(proxy);
        assertNotNull(SemcWidget.sLast);
        // Loading by package alone constructs the widget but calls neither init nor onCreate.
        assertTrue(SemcWidget.sLog.isEmpty());
    }

    @Test
    public void lifecycleGoesInOrderAndDropsRepeats() {
        AdvWidgetProxy proxy = create(UUID.randomUUID());
        // Drops init and onCreate so that only the lifecycle calls are compared.
        SemcWidget.sLog.clear();

        proxy.onFocus();
        proxy.onStart();
        proxy.onStart();
        proxy.onResume();
        proxy.onResume();
        proxy.onFocus();
        proxy.onFocus();
        proxy.onDefocus();
        proxy.onDefocus();
        proxy.onFocus();
        proxy.onPause();
        proxy.onPause();
        proxy.onStop();
        proxy.onStop();
        proxy.onDestroy();
        proxy.onDestroy();

        // Traced: the first onFocus comes before onStart and is dropped, and each repeat is
        // dropped. onPause while focused first sends onDefocus, which is the second onDefocus
        // here; onStop and onDestroy then follow once each.
        assertEquals(Arrays.asList("onStart", "onResume", "onFocus", "onDefocus", "onFocus",
                "onDefocus", "onPause", "onStop", "onDestroy"), SemcWidget.sLog);
    }

    @Test
    public void teardownSendsWhatIsOwedFirst() {
        AdvWidgetProxy proxy = create(UUID.randomUUID());
        proxy.onStart();
        proxy.onResume();
        proxy.onFocus();
        SemcWidget.sLog.clear();

        // Destroying a started, resumed, focused widget first sends the owed onDefocus, onPause
        // and onStop, in reverse order of the way up.
        proxy.onDestroy();
        assertEquals(Arrays.asList("onDefocus", "onPause", "onStop", "onDestroy"),
                SemcWidget.sLog);

        proxy = create(UUID.randomUUID());
        proxy.onStart();
        SemcWidget.sLog.clear();
        proxy.remove();
        proxy.remove();
        // remove on a started widget brings it down through onStop and onDestroy before remove. A
        // second remove reaches the widget again but sends no lifecycle call.
        assertEquals(Arrays.asList("onStop", "onDestroy", "remove", "remove"), SemcWidget.sLog);
    }

    @Test
    public void queriesReachTheWidgetAndComeBack() {
        AdvWidgetProxy proxy = create(UUID.randomUUID());
        // Set after creation; configure reads it when called, so the proxy must return the
        // widget's own answer.
        SemcWidget.sConfigResult = AdvWidget.CONFIG_PENDING;

        assertEquals(AdvWidget.CONFIG_PENDING, proxy.configure(mActivity));
        proxy.onConfigured(AdvWidget.CONFIG_SUCCESS);
        proxy.onTrimMemory(20);
        // SemcWidget does not override customize, yet the test expects true, and customize leaves
        // no log entry.
        assertTrue(proxy.customize(new Bundle()));
        View view = proxy.getContentView();
        assertSame(SemcWidget.sLast.getContentView(), view);
        assertEquals(AdvWidget.TYPE_UI, proxy.getType());
        assertEquals(Constants.VERSION, proxy.getFrameworkVersion());
        // Only configure, onConfigured and onTrimMemory are logged; the queries for view, type and
        // version leave no entry.
        assertEquals(Arrays.asList("init", "onCreate", "configure",
                "onConfigured " + AdvWidget.CONFIG_SUCCESS, "onTrimMemory 20"), SemcWidget.sLog);

        // The snapshot takes its size from the laid-out content view, so the view is first
        // measured and laid out to 12 by 8 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(12, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 12, 8);
        Bitmap snapshot = proxy.getSnapshot();
        assertEquals(12, snapshot.getWidth());
        assertEquals(8, snapshot.getHeight());
    }

    @Test
    public void widgetReachesItsHost() {
        UUID id = UUID.randomUUID();
        create(id);
        // The widget's side of the channel, handed to it at init; calls on it land in mHost.
        AdvWidgetHostProxy host = SemcWidget.sLast.getHostProxy();
        View effect = new View(mActivity);

        host.addFullScreenEffect(effect);
        assertEquals(Arrays.asList(effect), mHostLog);
        // After the removal, only the configuration result is left in the host's log.
        host.removeFullScreenEffect(effect);
        host.onConfigured(AdvWidget.CONFIG_FAILED);
        assertEquals(Arrays.asList("onConfigured " + AdvWidget.CONFIG_FAILED), mHostLog);
        assertEquals(Constants.VERSION, host.getFrameworkVersion());
        // The host learns the widget's id when the widget is created.
        assertEquals(id, mHost.getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unknownFunctionsAreAnsweredWithNull() {
        create(UUID.randomUUID());

        // Both sides are maps, and putting a name that neither knows returns null instead of
        // throwing.
        assertNull(((Map<String, Object>) SemcWidget.sLast).put("noSuchFunction", 1));
        assertNull(((Map<String, Object>) mHost).put("noSuchFunction", 1));
        // GET_TYPE is answered by the widget, not the host, so when it is sent to the host it is
        // unknown there and comes back null.
        assertNull(SemcWidget.sLast.getHostProxy().call(Constants.GET_TYPE, null));
    }

    @Test
    public void hostActivityAddsThePendingWidgetOnceConfigured() {
        SemcWidget.sConfigResult = AdvWidget.CONFIG_PENDING;
        ActivityController<HostActivity> controller =
                Robolectric.buildActivity(HostActivity.class).setup();
        // Configuration is still pending, so the content view has not been added yet, even though
        // the widget has gone on through start, resume and focus.
        assertNull(SemcWidget.sLast.getContentView().getParent());
        assertEquals(Arrays.asList("init", "onCreate", "configure", "onStart", "onResume",
                "onFocus"), SemcWidget.sLog);

        SemcWidget.sLast.getHostProxy().onConfigured(AdvWidget.CONFIG_SUCCESS);
        // Only the first result counts: the later failure does not reach the widget and does not
        // finish the activity.
        SemcWidget.sLast.getHostProxy().onConfigured(AdvWidget.CONFIG_FAILED);

        assertNotNull(SemcWidget.sLast.getContentView().getParent());
        assertEquals("onConfigured " + AdvWidget.CONFIG_SUCCESS,
                SemcWidget.sLog.get(SemcWidget.sLog.size() - 1));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void hostActivityRemovesAWidgetThatFailsItsConfiguration() {
        SemcWidget.sConfigResult = AdvWidget.CONFIG_PENDING;
        ActivityController<HostActivity> controller =
                Robolectric.buildActivity(HostActivity.class).create();
        SemcWidget.sLog.clear();

        SemcWidget.sLast.getHostProxy().onConfigured(AdvWidget.CONFIG_FAILED);

        // The activity was only created, never started. The failed result is passed on, then the
        // widget is destroyed and removed and the activity finishes, with no onPause or onStop
        // before onDestroy.
        assertEquals(Arrays.asList("onConfigured " + AdvWidget.CONFIG_FAILED, "onDestroy",
                "remove"), SemcWidget.sLog);
        assertNull(SemcWidget.sLast.getContentView().getParent());
        assertTrue(controller.get().isFinishing());
    }
}
