package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.graphics.Bitmap;
import android.util.Log;

import com.sonyericsson.advancedwidget.music.Worker;
import com.sonyericsson.music.IPlayback;
import com.velnenor.advancedwidget.util.Util;

/**
 * Fetches the plugin icon from the music plugin and then scales it.
 */
public class UpdateIconTask extends Worker.Task {

    private Bitmap mResult;
    private final int mWidth;
    private final int mHeight;
    private final MediaPlayerServiceConnectionListener mListener;
    private final IPlayback mSemcService;

    /**
     * Constructor.
     * @param listener the listener to report back to.
     * @param semcService the remote service connection.
     * @param idealWidth the ideal width of the returned icon.
     * @param idealHeight the ideal height of the returned icon.
     * @param taskId the unique id for this task.
     */
    public UpdateIconTask(MediaPlayerServiceConnectionListener listener, IPlayback semcService,
            int idealWidth, int idealHeight, Object taskId) {
        super();
        mWidth = idealWidth;
        mHeight = idealHeight;
        mListener = listener;
        mSemcService = semcService;
        setId(taskId);
    }

    @Override
    public void onExecute() {
        try {

            // The service is not checked for null here; a failed call or null service is caught
            // below and leaves mResult null.
            Bitmap result = mSemcService.getPluginIcon();
            if (result != null && !isCanceled()) {
                // With scaling between 0.9 and 1.1 the icon is used as is, which avoids resampling
                // for small differences; for example, 0.95 keeps the original size.
                float scaling = Util.calculateScalingToFit(result.getWidth(),
                        result.getHeight(), mWidth, mHeight, true);
                /*
                 * Allow some difference before scaling.
                 */
                if (scaling > 1.1f || scaling < 0.9f) {
                    result = Bitmap.createScaledBitmap(result,
                            Math.round(result.getWidth() * scaling),
                            Math.round(result.getHeight() * scaling), true);
                }
            }
            mResult = result;
        } catch (Exception e) {
            Log.w(UpdateIconTask.class.getPackage().getName(), "Update icon failed", e);
        }
    }


    @Override
    public void onFinish() {
        // Cancellation by a newer getIcon call keeps this stale icon from reaching the listener.
        if (!isCanceled() && mListener != null) {
            mListener.onIconUpdated(mResult);
        }
    }
}
