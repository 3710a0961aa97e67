package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

/**
 * AdvWidget should be used by parties wanting to implement an advanced widget
 * (i.e. a connected video widget). Extend this class and implement its methods
 * and mark its subclass in the manifest. The system will create an instance of
 * the specified subclass and will call the implemented methods.
 */
public abstract class AdvWidget extends Stub {
    private static final String TAG = "AdvWidget";

    /**
     * Indicates that the content view is an Android view.
     */
    public static final int TYPE_UI = 0;
    /**
     * Indicates that the content view is an OpenGL surface view.
     */
    public static final int TYPE_GL = 1;
    /**
     * Indicates that the content view is an web view.
     */
    public static final int TYPE_WEB = 2;

    /**
     * For use with {@link AdvWidget#configure}
     */
    public static final int CONFIG_FAILED = -1;

    /**
     * For use with {@link AdvWidget#configure}
     */
    public static final int CONFIG_PENDING = 0;

    /**
     * For use with {@link AdvWidget#configure}
     */
    public static final int CONFIG_SUCCESS = 1;

    /**
     * Reported to the host through GET_TYPE; subclasses change it with setType, which should
     * happen before the host asks for the type.
     */
    private int mType = TYPE_UI;

    private Context mContext;

    private AdvWidgetHostProxy mHostProxy;

    private UUID mId;

    /**
     * Held weakly so the widget does not keep the host activity alive; getActivity can return null
     * once the activity is collected.
     */
    private WeakReference<Activity> mActivity;

    protected AdvWidget() {
    }

    /**
     * Called by the hosting app to initialize this widget.
     * @param host the callback interface into to hosting application
     */
    public void init(final AdvWidgetHostProxy host) {
    }

    /**
     * Called by the {@link AdvWidgetHost} to which it has been added and its
     * service is supposed to be stopped. Write your own implementation here to
     * perform cleanup tasks (e.g. persist state).
     */
    public void remove() {
    }

    /**
     * Called after {@link AdvWidget#init} and {@link AdvWidget#onCreate}.
     * Content view should not be created prior to this method returning and
     * if {@link #CONFIG_PENDING} is returned the view should not be created
     * until {@link AdvWidget#onConfigured} has been invoked by the host.
     * @param hostContext the host application context
     * @return {@link #CONFIG_FAILED}, {@link #CONFIG_PENDING} or {@link #CONFIG_SUCCESS}.
     */
    public int configure(final Context hostContext) {
        // The default needs no configuration step, so the host may ask for the content view
        // straight away.
        return CONFIG_SUCCESS;
    }

    /**
     * Called after the configuration step if such step has been initiated.
     * Called immediately after {@link AdvWidget#configure} if no configuration
     * step has been initiated.
     * @param configuration the result of the configuration step
     */
    public void onConfigured(final int configuration) {
    }

    /**
     * For performance reasons, the widget manager can call this to request that the advanced widget
     * reduces it's memory footprint, typically by clearing caches, etc.
     * There is an implicit assumption that when memory runs low, it could be beneficial to a client
     * that it tries to help. One reason for this assumption will be that a viewed frame is
     * expensive to fill with content, and some clients would prefer to keep the actual view of the
     * widget alive, even though it might be static, if it at all possibly can.
     *
     * @param level The context of the trim request used to determine how to behave. NOTE: Level
     *        (or more) is the minimum level where any action should be taken, though each level can
     *        take the same action.
     */
    public void onTrimMemory(final int level) {
    }

    /**
     * Called to allow for customization of a widget.
     * @param data the data bundle with the customization data
     * @return <code>true</code> to select this widget, <code>false</code> to deselect
     */
    public boolean customize(final Bundle data) {
        // The default accepts every customization and keeps the widget selected.
        return true;
    }

    /**
     * Called when the widget is created.
     * @param context the context to use for widget drawing and resources
     */
    public abstract void onCreate(final Context context);

    /**
     * Called when the widget has been added and is being shown.
     * {@link AdvWidget#onCreate} has already been called.
     */
    public abstract void onStart();

    /**
     * Called immediately before the widget loses focus, and is about to hide.
     * Only called if the widget is in the started state.
     */
    public abstract void onStop();

    /**
     * Called immediately before the widget is visible, and is about to have focus.
     * Only called if the widget is in the started state.
     */
    public abstract void onResume();

    /**
     * Called immediately before the widget is hidden.
     * Only called if the widget is in the focused state.
     */
    public abstract void onPause();

    /**
     * Called when the widget has focus.
     * Only called if the widget is in the resumed state.
     */
    public abstract void onFocus();

    /**
     * Called when the widget has lost focus.
     * Only called if the widget is in the resumed state.
     */
    public abstract void onDefocus();

    /**
     * Called when the widget is removed.
     * If {@link AdvWidget#onStart} has been called, {@link AdvWidget#onStop()} will be called
     * before this method is called. If {@link AdvWidget#onResume} has been called,
     * {@link AdvWidget#onPause()} will be called before {@link AdvWidget#onStop()} is called.
     * If {@link AdvWidget#onFocus} has been called,
     * {@link AdvWidget#onDefocus()} will be called before {@link AdvWidget#onPause()} is called.
     */
    public abstract void onDestroy();

    /**
     * Return the content view of this widget. Prior to a call to this method a successful
     * {@link #configure} operation must have been performed.
     * @return the view of this widget
     */
    public abstract View getContentView();

    /**
     * Used by the widget framework to find out the current supported API version.
     * @return the highest API version the widget supports. The return value is calculated as
     *         five digits, the first digit is the major version and the two following digits are the
     *         minor version and the remaining two digits are the revision of the API.
     *         The current version can be seen as: <major>.<minor>.<rev>
     */
    public final int getFrameworkVersion() {
        return Constants.VERSION;
    }

    protected void setType(final int type) {
        this.mType = type;
    }

    /**
     * @return the context used for this widget, set when the widget is created
     */
    public final Context getContext() {
        return mContext;
    }

    /**
     * @return the id of this widget instance
     */
    public final UUID getId() {
        return mId;
    }

    /**
     * Get a snapshot of the widget.
     *
     * @return Returns a bitmap of the widget. Note that the bitmap should have ARGB_8888
     * format. Return null if no snapshot is available.
     */
    public Bitmap getSnapshot() {
        // The content view must already exist, which only holds after a successful configure;
        // without a view there is no snapshot.
        View view = getContentView();
        if (view == null) {
            return null;
        }
        // The drawing cache stays enabled after this call, so later snapshots reuse it, and the
        // returned bitmap belongs to the view's cache rather than to the caller.
        view.setDrawingCacheEnabled(true);
        return view.getDrawingCache();
    }

    public Activity getActivity() {
        // Throws NullPointerException if SET_ACTIVITY has never been received, and returns null
        // once the activity has been collected.
        return mActivity.get();
    }

    public AdvWidgetHostProxy getHostProxy() {
        return mHostProxy;
    }

    /**
     * The single entry point for the host; every lifecycle and query call arrives here as a name
     * from Constants plus one untyped parameter. Each parameter is cast to the type that name
     * expects, so a wrong type fails with ClassCastException.
     */
    @Override
    protected Object call(final String func, final Object parameter) {
        Object result = null;
        if (Constants.ON_FOCUS.equals(func)) {
            onFocus();
        } else if (Constants.ON_DEFOCUS.equals(func)) {
            onDefocus();
        } else if (Constants.ON_RESUME.equals(func)) {
            onResume();
        } else if (Constants.ON_PAUSE.equals(func)) {
            onPause();
        } else if (Constants.ON_START.equals(func)) {
            onStart();
        } else if (Constants.ON_STOP.equals(func)) {
            onStop();
        } else if (Constants.INIT.equals(func)) {
            // The parameter is the host's communication map; wrapping it in a proxy is what lets
            // this widget call back into the host.
            @SuppressWarnings("unchecked")
            Map<String, Object> comm = (Map<String, Object>) parameter;
            mHostProxy = new AdvWidgetHostProxy(comm);
            // Sends this widget's id to the host, so SET_ID must arrive before INIT or the host
            // receives null.
            mHostProxy.setId(mId);
            init(mHostProxy);
        } else if (Constants.REMOVE.equals(func)) {
            remove();
        } else if (Constants.ON_CREATE.equals(func)) {
            // Stored before onCreate runs so that getContext already works inside the subclass's
            // onCreate.
            mContext = (Context) parameter;
            onCreate(mContext);
        } else if (Constants.ON_DESTROY.equals(func)) {
            onDestroy();
        } else if (Constants.GET_CONTENT_VIEW.equals(func)) {
            result = getContentView();
        } else if (Constants.CONFIGURE.equals(func)) {
            // Boxed because call returns Object; the proxy unboxes it again and fails if the
            // result is null.
            result = Integer.valueOf(configure((Context) parameter));
        } else if (Constants.CUSTOMIZE.equals(func)) {
            result = customize((Bundle) parameter);
        } else if (Constants.ON_CONFIGURED.equals(func)) {
            // Unboxing throws NullPointerException if the parameter is null.
            onConfigured((Integer) parameter);
        } else if(Constants.SET_ID.equals(func)) {
            mId = (UUID) parameter;
        } else if(Constants.GET_SNAPSHOT.equals(func)) {
            result = getSnapshot();
        } else if(Constants.GET_TYPE.equals(func)) {
            result = mType;
        } else if(Constants.SET_ACTIVITY.equals(func)) {
            mActivity = new WeakReference<Activity>((Activity)parameter);
        } else if(Constants.GET_FRAMEWORK_VERSION.equals(func)) {
            result = getFrameworkVersion();
        } else if(Constants.ON_TRIM_MEMORY.equals(func)) {
            onTrimMemory((Integer) parameter);
        } else {
            // Unknown names are logged and answered with null rather than thrown, so a caller
            // expecting a value must handle null.
            Log.e(TAG, "Unknown function: " + func);
        }
        return result;
    }

}
