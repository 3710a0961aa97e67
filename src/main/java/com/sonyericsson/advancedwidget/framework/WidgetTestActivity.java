/*
 * Hosts one advanced widget in a test activity. onCreate loads the widget class from the
 * activity's own package through AdvWidgetProxy, then sends setId, init, setActivity, onCreate and
 * configure in that order. On success it adds the content view at once; on a pending result it
 * waits for the anonymous host's onConfigured. Activity lifecycle callbacks are forwarded to the
 * proxy, whose flags drop repeated or out-of-order calls. Full-screen effects from the widget go
 * into a placeholder layout inside the root. The dummy flag skips the superclass lifecycle calls,
 * setContentView and, in onCreate, finish.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.UUID;

/**
 * Activity base class for test activities for AdvWidgets.
 * Generic for both unit and instrumented tests.
 */
public abstract class WidgetTestActivity extends Activity {

    private AdvWidgetProxy mWidget;

    private RelativeLayout mRoot;

    private RelativeLayout mPlaceholder;

    private boolean mDummy = false;

    /**
     * Has an effect on onCreate only if it is called before onCreate.
     */
    public void setDummy() {
        mDummy = true;
    }

    /**
     * Acts only while onCreate has left a configuration pending, so a duplicate or unrequested
     * result is ignored. It echoes the result to the widget, then adds the view on success, or
     * otherwise removes the widget and finishes.
     */
    private AdvWidgetHost mHost = new AdvWidgetHost() {

        @Override
        public void removeFullScreenEffect(final View view) {
            mPlaceholder.removeView(view);
        }

        @Override
        public void addFullScreenEffect(final View view) {
            mPlaceholder.addView(view);
        }

        @Override
        public void onConfigured(final int config) {
            if (mConfigPending) {
                mConfigPending = false;
                mWidget.onConfigured(config);
                if (config == AdvWidget.CONFIG_SUCCESS) {
                    addWidget();
                } else {
                    mWidget.remove();
                    finish();
                }
            }
        }

    };

    private boolean mConfigPending = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Subclasses can override getContext to supply the context used for layouts, package
        // lookup and widget loading.
        Context context = getContext();
        if (!mDummy) {
            super.onCreate(savedInstanceState);
        }

        mRoot = new RelativeLayout(context);
        mPlaceholder = new RelativeLayout(context);
        mRoot.addView(mPlaceholder);

        String packageName = context.getPackageName();

        // Loads packageName + ".SemcWidget"; null means the context, class or instance could not
        // be obtained.
        mWidget = AdvWidgetProxy.createAdvWidgetProxy(context, packageName);
        if (mWidget == null) {
            throw new RuntimeException("createAdvWidgetProxy failed!");
        }
        mWidget.setId(UUID.randomUUID());
        mWidget.init(mHost);
        mWidget.setActivity(this);
        mWidget.onCreate(context);
        int ret = mWidget.configure(context);
        // A value outside the three constants matches no case, so nothing is added and no
        // configuration is marked pending.
        switch (ret) {
        case AdvWidget.CONFIG_FAILED:
            mWidget.remove();
            if (!mDummy) {
                finish();
            }
            break;
        case AdvWidget.CONFIG_PENDING:
            mConfigPending = true;
            break;
        case AdvWidget.CONFIG_SUCCESS:
            addWidget();
            break;
        }
        if (!mDummy) {
            setContentView(mRoot);
        }
    }

    protected Context getContext() {
        return this;
    }

    private void addWidget() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int[] span = getSpanXY(getContext(), getWidgetClassName());
        // Screen width is split into 4 columns and height into 5 rows, multiplying before
        // dividing. For example, span 2x1 on a 1080x1920 screen gives w = 2*1080/4 = 540 and h =
        // 1*1920/5 = 384.
        int w = span[0] * dm.widthPixels / 4;
        int h = span[1] * dm.heightPixels / 5;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        // Index 0 places the content view before the placeholder, so full-screen effects draw
        // above it.
        mRoot.addView(mWidget.getContentView(), 0, lp);
    }

    @Override
    protected void onPause() {
        if (!mDummy) {
            super.onPause();
        }
        mWidget.onPause();
    }

    @Override
    protected void onResume() {
        if (!mDummy) {
            super.onResume();
        }
        mWidget.onResume();
        // The widget has focus while the activity is resumed; onPause sends the defocus.
        mWidget.onFocus();
    }

    @Override
    protected void onStop() {
        if (!mDummy) {
            super.onStop();
        }
        mWidget.onStop();
    }

    @Override
    protected void onStart() {
        if (!mDummy) {
            super.onStart();
        }
        mWidget.onStart();
    }

    @Override
    protected void onDestroy() {
        if (!mDummy) {
            super.onDestroy();
        }
        mWidget.onDestroy();
        // remove sends onDestroy again only if the proxy is still created, so the widget is not
        // destroyed twice.
        mWidget.remove();
    }

    private static int[] getSpanXY(Context context, String className) {
        PackageManager pm = context.getPackageManager();
        int valueWidth = -1;
        int valueHeight = -1;
        // If the component is not found, both values stay -1.
        try {
            ActivityInfo ai = pm.getActivityInfo(
                    new ComponentName(context.getPackageName(), className),
                    PackageManager.GET_META_DATA);
            // An activity without meta-data gets the same default span as one without the keys.
            Bundle metaData = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
            valueWidth = metaData.getInt(Constants.META_DATA_DEFAULTSPANX,
                    Constants.DEFAULT_DEFAULTSPANX_VALUE);
            valueHeight = metaData.getInt(Constants.META_DATA_DEFAULTSPANY,
                    Constants.DEFAULT_DEFAULTSPANY_VALUE);
            // Values above 4 are treated as integer resource ids, each on its own
            Resources res = pm.getResourcesForApplication(ai.applicationInfo);
            // A value of 5 or more is looked up as an integer resource id in the widget
            // application's resources.
            if (valueWidth > 4) {
                valueWidth = res.getInteger(valueWidth);
            }
            if (valueHeight > 4) {
                valueHeight = res.getInteger(valueHeight);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("WidgetTestActivity", "Failed fetching widget activity info for " + className);
        }
        return new int[] {
                valueWidth, valueHeight
        };
    }

    protected abstract String getWidgetClassName();

}
