package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.UUID;

/**
 * Proxy of {@link AdvWidget}. This class will automatically send some method
 * calls to the remote party via a {@link Stub}.
 */
public final class AdvWidgetProxy extends Proxy {
    /**
     * Log tag for load and instantiation failures.
     */
    private static final String TAG = "AdvWidgetProxy";

    /**
     * Set to true to be able to track pausing/resuming through call flow.
     */
    private static final boolean LOG_PAUSE_RESUME = false;

    /**
     * These flags mirror the widget's lifecycle so that duplicate calls are dropped and teardown
     * is always sent in order: defocus, pause, stop, destroy.
     */
    private boolean mStarted;
    private boolean mResumed;
    private boolean mFocused;
    private boolean mCreated;

    /**
     * This method should call getFrameworkVersion{@link AdvWidget#getFrameworkVersion} on the remote
     * party.
     *
     * @return the highest API version the widget supports. The return value is calculated as
     *         five digits, the first digit is the major version and the two following digits are the
     *         minor version and the remaining two digits are the revision of the API.
     *         The current version can be seen as: <major>.<minor>.<rev>
     */
    public final int getFrameworkVersion() {
        return (Integer) call(Constants.GET_FRAMEWORK_VERSION, null);
    }

    /**
     * This method should send setId to the remote party.
     * @param id
     */
    public void setId(final UUID id) {
        call(Constants.SET_ID, id);
    }

    /**
     * This method should call {@link AdvWidget#init(AdvWidgetHostProxy)} on the remote
     * party with the {@link AdvWidgetHost} this proxy represents.
     * @param host
     */
    public void init(final AdvWidgetHost host) {
        // The host object itself is sent; on the widget side it is cast to a map, so AdvWidgetHost
        // must be usable as one.
        call(Constants.INIT, host);
    }

    /**
     * This method should call remove{@link AdvWidget#remove} on the remote party.
     */
    public void remove() {
        // Tears down the lifecycle first, so the widget always sees onDestroy before remove.
        if (mCreated) {
            onDestroy();
        }
        call(Constants.REMOVE, null);
    }

    /**
     * This method should call {@link AdvWidget#onCreate(Context)} on the remote party
     * with the Context you send as a reference to the host.
     * @param context
     */
    public void onCreate(final Context context) {
        // Repeated calls are ignored; only a destroy clears the flag and allows a new create.
        if (!mCreated) {
            mCreated = true;
            call(Constants.ON_CREATE, context);
        }
    }

    /**
     * This method should call onDefocus{@link AdvWidget#onDefocus} on the remote party.
     */
    public void onDefocus() {
        if (LOG_PAUSE_RESUME) {
            Log.d(TAG, "onDefocus");
        }
        // Focus changes are only sent while resumed; a defocus while paused is dropped.
        if (mFocused && mResumed) {
            mFocused = false;
            call(Constants.ON_DEFOCUS, null);
        }
    }

    /**
     * This method should call {@link AdvWidget#onFocus()} on the remote party.
     */
    public void onFocus() {
        if (LOG_PAUSE_RESUME) {
            Log.d(TAG, "onFocus");
        }
        // A focus request before onResume is dropped and not remembered for later.
        if (!mFocused && mResumed) {
            mFocused = true;
            call(Constants.ON_FOCUS, null);
        }
    }

    /**
     * This method should call {@link AdvWidget#onResume()} on the remote party.
     */
    public void onResume() {
        if (LOG_PAUSE_RESUME) {
            Log.d(TAG, "onResume");
        }
        if (!mResumed) {
            mResumed = true;
            call(Constants.ON_RESUME, null);
        }
    }

    /**
     * This method should call {@link AdvWidget#onPause()} on the remote party.
     */
    public void onPause() {
        if (LOG_PAUSE_RESUME) {
            Log.d(TAG, "onPause");
        }
        if (mResumed) {
            // Defocus is sent before pause, as the lifecycle documented on AdvWidget requires.
            if (mFocused) {
                onDefocus();
            }
            // Cleared before the call, so a re-entrant onPause from the widget does nothing.
            mResumed = false;
            call(Constants.ON_PAUSE, null);
        }
    }

    /**
     * This method should call {@link AdvWidget#onStart()} on the remote party.
     */
    public void onStart() {
        if (!mStarted) {
            mStarted = true;
            call(Constants.ON_START, null);
        }
    }

    /**
     * This method should call {@link AdvWidget#onStop()} on the remote party.
     */
    public void onStop() {
        if (mStarted) {
            // Pause is sent first, and pause in turn sends defocus if needed.
            if (mResumed) {
                onPause();
            }
            mStarted = false;
            call(Constants.ON_STOP, null);
        }
    }

    /**
     * This method should call {@link AdvWidget#onDestroy()} on the remote party.
     */
    public void onDestroy() {
        if (mCreated) {
            // Stop is sent first, and it cascades down through pause and defocus.
            if (mStarted) {
                onStop();
            }
            mCreated = false;
            call(Constants.ON_DESTROY, null);
        }
    }

    /**
     * This method should call {@link AdvWidget#onConfigured(int)} on the remote party.
     * @param config The configuration result.
     */
    public void onConfigured(final int config) {
        call(Constants.ON_CONFIGURED, config);
    }

    /**
     * This method should call {@link AdvWidget#onTrimMemory(int)} on the remote party.
     * @param level The context of the trim request used to determine how to behave. NOTE: Level
     *        (or more) is the minimum level where any action should be taken, though each level can
     *        take the same action.
     */
    public void onTrimMemory(final int level) {
        // Boxed explicitly to match the Integer cast in the widget's dispatch.
        call(Constants.ON_TRIM_MEMORY, Integer.valueOf(level));
    }

    /**
     * This method should call {@link AdvWidget#configure(Context)} on the remote party.
     * @param context The context used by the host.
     * @return {@link AdvWidget#CONFIG_FAILED}, {@link AdvWidget#CONFIG_PENDING}
     *         or {@link AdvWidget#CONFIG_SUCCESS}
     */
    public int configure(final Context context) {
        // Throws NullPointerException if the widget returned null, for example when it does not
        // recognise the call.
        return (Integer) call(Constants.CONFIGURE, context);
    }

    /**
     * This method should call {@link AdvWidget#customize(Bundle)} on the remote party.
     * @param bundle The data
     * @return <code>true</code> to select widget, <code>false</code> to deselect
     */
    public boolean customize(final Bundle bundle) {
        Boolean ret = (Boolean) call(Constants.CUSTOMIZE, bundle);
        // A null reply counts as deselect.
        return ret != null ? ret.booleanValue() : false;
    }

    /**
     * This method should call {@link AdvWidget#getContentView()} on the remote party.
     * @return content view registered for the adv widget. If it returns null the
     * view is not shown.
     */
    public View getContentView() {
        return (View) call(Constants.GET_CONTENT_VIEW, null);
    }

    /**
     * This method should call {@link AdvWidget#getSnapshot()} on the remote party.
     * @return a bitmap of the widget.
     *        Should return null if no snapshot is available.
     */
    public Bitmap getSnapshot() {
        return (Bitmap) call(Constants.GET_SNAPSHOT, null);
    }

    /**
     * This method should query the content view type of the remote party.
     * @return the content view type.
     */
    public int getType() {
        // Throws NullPointerException if the widget returns null.
        return ((Integer)call(Constants.GET_TYPE, null)).intValue();
    }

    /**
     * This method should send setActivity to the remote party.
     */
    public void setActivity(Activity activity) {
        call(Constants.SET_ACTIVITY, activity);
    }

    private AdvWidgetProxy(final Map<String, Object> comm) {
        // The flag false marks this proxy as the widget side of the channel.
        super(comm, false);
    }

    /** This is a helper method used in test applications for easier creation of a widget.
     * This is a static helper method that should be used by a host to create a new AdvWidget.
     * It will load and create an instance of the AdvWidget and return its AdvWidgetProxy.
     * NOTE: The AdvWidgetProxy must be initialized before it can be used. @see #initiate
     *
     * @param context The context used by the host.
     * @param packageName The name of the package where the AdvWidget classes exist.
     * @return The AdvWidgetProxy that has been created.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Context context, String packageName) {
        AdvWidgetProxy proxy = null;

        try {
            Context widgetContext = createAdvWidgetContext(context, packageName);
            if (widgetContext != null) {
                Class<?> clazz = widgetContext.getClassLoader().loadClass(
                        packageName + ".SemcWidget");
                proxy = createAdvWidgetProxy(clazz);
            }
        } catch (Exception e) {
            // Any failure, including a missing class or a class that is not a map, leads to a null
            // return.
            e.printStackTrace();
        }

        return proxy;
    }

    /** This method should be used by a host to create a new AdvWidget. It will load and
     * create an instance of the AdvWidget and return its AdvWidgetProxy.
     *
     * @param activity The activity of the host.
     * @param host The host that manages the AdvWidget.
     * @param packageName The name of the package where the AdvWidget classes reside.
     * @param widgetClassName The name of the class of the AdvWidget in that package.
     * @param widgetId The id of the AdvWidget.
     * @return The AdvWidgetProxy that has been created, or null if it could not be created
     *         and initialized.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Activity activity, AdvWidgetHost host,
            String packageName, String widgetClassName, UUID widgetId) {
        try {
            Context widgetContext = createAdvWidgetContext(activity, packageName);
            if (widgetContext != null) {
                Class<?> clazz = widgetContext.getClassLoader().loadClass(widgetClassName);
                AdvWidgetProxy proxy = createAdvWidgetProxy(clazz);
                if(proxy != null) {
                    // Order matters: the id, then init, then the activity, then onCreate. See
                    // initiate.
                    proxy.initiate(widgetContext, activity, host, widgetId);
                    return proxy;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This is a helper method that creates the AdvWidgetProxy.
     *
     * @param clazz The class of the AdvWidget to load
     * @return the AdvWidgetProxy that has been created (or null).
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Class<?> clazz) {
        AdvWidgetProxy proxy = null;
        if (clazz == null)
        {
            return proxy;
        }
        try {
            @SuppressWarnings("unchecked")
            final Map<String, Object> adv = (Map<String, Object>) clazz.newInstance();
            proxy = new AdvWidgetProxy(adv);
        } catch (InstantiationException e) {
            Log.w(TAG, "Failed to instantiate adv widget", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Failed to access adv widget", e);
        }

        return proxy;
    }


    public static Class<?> createAdvWidgetClass(Context context, String advWidgetClassName) {
        Class<?> clazz = null;
        try {
            clazz = context.getClassLoader().loadClass(advWidgetClassName);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Failed to load advanced widget " + advWidgetClassName, e);
            // Only the eng build type gets an extra hint in the log; on other builds the method
            // just returns null.
            if ("eng".equals(Build.TYPE)) {
                Log.w(TAG, "Advanced widgets are currently not supported in eng builds.");
            }
        }
        return clazz;
    }

    /** Returns the intended context to be used by the widget. */
    public static Context createAdvWidgetContext(Context context, String advWidgetPackageName) {
        Context widgetContext = null;
        // For the host's own package its context is reused, since no separate package context is
        // needed.
        if (advWidgetPackageName.equals(context.getPackageName())) {
            widgetContext = context;
        } else {
            try {
                // CONTEXT_INCLUDE_CODE is needed so that the returned class loader can load the
                // widget's classes.
                widgetContext = context.createPackageContext(
                        advWidgetPackageName,
                        Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return widgetContext;
    }

    /**
     * This method will initialize the AdvWidgetProxy.
     *
     * @param widgetContext The context used by the AdvWidget
     * @param hostActivity The activity of the host.
     * @param host The host that manages the AdvWidget.
     * @param widgetId The id of the AdvWidget.
     *
     * @throws Exception Not good to initialize
     */
     public void initiate(Context widgetContext,
                          Activity hostActivity,
                          AdvWidgetHost host,
                          UUID widgetId)
             throws Exception {
        // The id goes first because init forwards it to the host proxy. onCreate comes last so the
        // widget already has its host and activity when it is created.
        this.setId(widgetId);
        this.init(host);
        this.setActivity(hostActivity);
        this.onCreate(widgetContext);
    }

    /** For unit testing only. This will create an AdvWidgetProxy that talks via a Map func table.*/
    public static AdvWidgetProxy createAdvWidgetProxy_test(final Map<String, Object> adv) {
        return new AdvWidgetProxy(adv);
    }
}
