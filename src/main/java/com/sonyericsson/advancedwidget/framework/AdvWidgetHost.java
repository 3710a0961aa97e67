package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.view.View;

import java.util.UUID;

/**
 * An AdvWidgetHost is associated with exactly one {@link AdvWidget}.
 * An implementation should be seen as a singleton and not as an activity.
 */
public abstract class AdvWidgetHost extends Stub {
    /**
     * Log tag for function names this host does not recognise.
     */
    private static final String TAG = "AdvWidgetHost";

    private UUID mId;

    /**
     * Inform the host that the widget has been configured.
     * @param config the enum value indicating the result of the configuration operation
     */
    public abstract void onConfigured(final int config);

    /**
     * Add a View to show on top of everything else.
     * @param view The view to be added.
     */
    public abstract void addFullScreenEffect(final View view);

    /**
     * Remove a View about to be shown on top of everything else.
     * @param view The view to be removed.
     */
    public abstract void removeFullScreenEffect(final View view);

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

    /**
     * @return the id of this host
     */
    public UUID getId() {
        return mId;
    }

    /**
     * Dispatch for calls coming from the widget side, which uses the same names as the widget
     * dispatch.
     */
    @Override
    protected Object call(final String func, final Object parameter) {
        Object result = null;
        if (Constants.ADD_FULL_SCREEN_EFFECT.equals(func)) {
            addFullScreenEffect((View) parameter);
        } else if (Constants.REMOVE_FULL_SCREEN_EFFECT.equals(func)) {
            removeFullScreenEffect((View) parameter);
        } else if (Constants.ON_CONFIGURED.equals(func)) {
            onConfigured((Integer) parameter);
        } else if(Constants.SET_ID.equals(func)) {
            // Set by the widget's proxy during INIT, so this is the id of the widget this host
            // serves.
            mId = (UUID) parameter;
        } else if(Constants.GET_FRAMEWORK_VERSION.equals(func)) {
            result = getFrameworkVersion();
        } else {
            // As on the widget side, an unknown name yields null rather than an exception.
            Log.e(TAG, "Unknown function: " + func);
        }
        return result;
    }

}
