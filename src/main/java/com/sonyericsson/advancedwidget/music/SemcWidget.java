package com.sonyericsson.advancedwidget.music;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;

/**
 * Controls a widget view instance.
 *
 */
public class SemcWidget extends AdvWidget {

    /**
     * Static, so the count is shared by every widget instance in the process and limits how many
     * may exist at once.
     */
    private static int sInstanceCount = 0;
    private MusicWidgetView mView;

    /** {@inheritDoc} */
    @Override
    public void init(AdvWidgetHostProxy proxy) {
    }

    /**
     * Called before creation when user adds widget. Refuses the widget when
     * too many instances already exist.
     *
     * @param context The context of the configuring activity.
     * @return {@link #CONFIG_FAILED} if the widget is refused, otherwise the result of the
     *         default configuration.
     */
    @Override
    public int configure(Context context) {
        int result;
        // onCreate has already counted this instance, so a second one is refused with a toast
        // and CONFIG_FAILED while the first lives.
        if (sInstanceCount >= 2) {
            Toast.makeText(getContext(), R.string.one_instance,
                    Toast.LENGTH_SHORT).show();
            result = CONFIG_FAILED;
        } else {
            result = super.configure(context);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Context context) {
        // Paired with the decrement in onDestroy; creating or destroying without the other throws
        // the count off.
        sInstanceCount++;
        mView = new MusicWidgetView(context);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        if (mView != null) {
            mView.onDestroy();
            mView = null;
        }
        sInstanceCount--;
    }

    /** {@inheritDoc} */
    @Override
    public void onDefocus() {
        // These lifecycle forwards assume onCreate ran first; a null view here throws
        // NullPointerException.
        mView.onDefocus();
    }

    /** {@inheritDoc} */
    @Override
    public void onFocus() {
        mView.onFocus();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        mView.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        mView.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        mView.onStart();
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        mView.onStop();
    }

    /** {@inheritDoc} */
    @Override
    public View getContentView() {
        return mView;
    }
}
