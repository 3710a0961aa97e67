package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.sonyericsson.advancedwidget.music.Worker;
import com.sonyericsson.music.IPlayback;
import com.velnenor.advancedwidget.util.Util;

/**
 * This class wraps the retrieval of an album art, so it can be scheduled in the
 * {@link com.sonyericsson.advancedwidget.music.Worker}.
 */
public class RetrieveAlbumTask extends Worker.Task {

    private Bitmap mResult;
    private int mPosition = -1;
    private final int mWidth;
    private final int mHeight;
    private final MediaPlayerServiceConnectionListener mListener;
    private final IPlayback mSemcService;

    /**
     * Creates an instance of RetrieveAlbumTask.
     * @param listener the listener to report back to.
     * @param semcService the remote service to the music app
     * @param position the position in the queue to retrieve the album art from.
     * @param idealWidth the ideal width of the returned album art
     * @param idealHeight the ideal height of the returned album art
     * @param taskId the unique id for this task.
     */
    public RetrieveAlbumTask(MediaPlayerServiceConnectionListener listener, IPlayback semcService,
            int position, int idealWidth, int idealHeight, Object taskId) {
        super();
        mPosition = position;
        mWidth = idealWidth;
        mHeight = idealHeight;
        mListener = listener;
        mSemcService = semcService;
        setId(taskId);
    }

    @Override
    public void onExecute() {
        Bitmap albumArt = null;
        try {
            // Art is fetched only in play queue mode; otherwise albumArt stays null and the
            // listener receives a null bitmap.
            if (mSemcService.isInPlayqueueMode()) {
                albumArt = mSemcService.getAlbumArtForPosition(mPosition, 0);
            }
            Bitmap result = null;
            if (albumArt != null && !isCanceled()) {
                // The bitmap is 2 pixels larger on each axis so the image sits inside a 1 pixel
                // border; 100x100 gives a 102x102 bitmap.
                result = Bitmap.createBitmap(mWidth + 2, mHeight + 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                /*
                 * The bitmap might be of other size than the wanted size.
                 * Draw with a black background on the left and right side if the proportions
                 * are too different. Offset with 1 pixel.
                 */
                Rect target = new Rect(1, 1, 1 + mWidth, 1 + mHeight);
                // quota is the source aspect ratio divided by the target ratio. For example,
                // 200x100 art drawn into 100x100 gives 2.0, so it is letterboxed; within 5 percent
                // the art is stretched.
                float quota = (float) albumArt.getWidth() / albumArt.getHeight();
                quota /= (float) mWidth / mHeight;
                if (quota > 1.05f || quota < 0.95f) {
                    /*
                     * Draw the background.
                     */
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(target, paint);

                    /*
                     * Correct the target. Calculate how to best put the wanted widget size
                     * on the bitmap.
                     */
                    Rect dest = Util.calculateFitRect(albumArt.getWidth(), albumArt.getHeight(),
                            mWidth, mHeight);
                    /*
                     * Store the dest variable to target and offset with 1 pixel.
                     */
                    target = new Rect(dest.left + 1, dest.top + 1, dest.right + 1,
                            dest.bottom + 1);
                }
                canvas.drawBitmap(albumArt, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            // Set even when null so a cancelled or absent image still yields a defined result; an
            // exception leaves mResult null as well.
            mResult = result;
        } catch (Exception e) {
            Log.w(RetrieveAlbumTask.class.getPackage().getName(), "Retrieve album art failed", e);
        }
    }


    @Override
    public void onFinish() {
        // A cancelled task stays silent, so a superseded request never overwrites a newer album
        // art result.
        if (!isCanceled() && mListener != null) {
            mListener.onAlbumArtFetched(mResult);
        }
    }
}
