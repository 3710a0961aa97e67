package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.advancedwidget.music.Worker;
import com.sonyericsson.music.IPlayback;

/**
 * Handles communication with the MediaPlayer, by running the method actions in a queue.
 */
public class MediaPlayerServiceConnection implements ServiceConnection {

    public static final String LOG_TAG = "SemcMusicWidget";
    /**
     * Delay for repeated actions.
     */
    private static final int REPEAT_DELAY = 500;
    /**
     * Short repeat delay.
     */
    private static final int REPEAT_DELAY_SHORT = 250;
    /**
     * Represents a null or no result from a method.
     */
    private static final Object NO_RESULT = new Object();


    private MediaPlayerServiceConnectionListener mListener;
    private IPlayback mSemcService;
    private Object mConnectionLock = new Object();
    private volatile boolean mConnected;
    private Object mAlbumTaskId = new Object();
    private Object mIconTaskId = new Object();
    private boolean mServiceBindSuccess = false;
    private Worker mWorker = new Worker(Process.THREAD_PRIORITY_BACKGROUND);
    private int mWidth;
    private int mHeight;
    private long mLastTaskTimestamp;

    /**
     * Shutdown this connection and worker.
     */
    public void close() {
        mWorker.close();
    }

    /**
     * Tries to bind to the music service.
     * @param context {@link Context}
     * @param listener Listener to register to handle service changes.
     */
    public void bindToService(Context context, MediaPlayerServiceConnectionListener listener) {
        synchronized (mConnectionLock) {
            mListener = listener;
            if (!mServiceBindSuccess) {
                // The bind result is kept only while false; a later call retries binding but
                // replaces the listener either way.
                mServiceBindSuccess = context.bindService(getStartIntent(context), this,
                        Context.BIND_AUTO_CREATE);
            }
            /*
             * Reset the timestamp so that we will always execute the first task.
             */
            mLastTaskTimestamp = 0;
        }
    }

    /**
     * Disconnects the connection to the music service.
     * @param context {@link Context}
     */
    public void unbindFromService(Context context) {
        // Connection state and the listener are cleared under the same lock that onFinish holds,
        // so no result is delivered to a listener after this block.
        synchronized (mConnectionLock) {
            if (mServiceBindSuccess) {
                context.unbindService(this);
                mServiceBindSuccess = false;
                mConnected = false;
            }
            mListener = null;
        }
        // Queued tasks are cancelled outside the lock; a task already running may still finish,
        // but its onFinish finds mListener null.
        mWorker.cancelAll();
    }

    /**
     * Get intent to start the music service.
     * @param context {@link Context}
     * @return {@link Intent}
     */
    private Intent getStartIntent(Context context) {
        // Both intents name the player's package: the platform refuses implicit service intents.
        // If startService throws, the intent is returned empty, and bindService refuses it.
        Intent i = new Intent();
        try {
            context.startService(new Intent("com.sonyericsson.music.SERVICE")
                    .setPackage("com.sonyericsson.music"));
            i.setAction("com.sonyericsson.music.SERVICE").setPackage("com.sonyericsson.music");
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Problem starting the Music Service. " + e.getMessage());
        }
        return i;
    }

    /**
     * Is the service connected?
     * @return True is connected, False otherwise.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Gets the path for the current track.
     */
    public void getPath() {
        // Every public request is dropped silently when not connected; the listener gets no
        // callback for it.
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_PATH));
        }
    }

    /**
     * Update the current playing state, will notify the listener.
     */
    public void isPlaying() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.IS_PLAYING));
        }
    }

    /**
     * Play action.
     */
    public void play() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.PLAY));
        }
    }

    /**
     * Pause action.
     */
    public void pause() {
        if (mConnected) {
            postRepeatProtectedShort(ActionTask.PAUSE);
        }
    }

    /**
     * Posts a short delay protected task.
     * This prevent usage of a button to be sent multiple times and confuses the MediaPlayer.
     * @param action The type of action, for example ActionTask.PAUSE.
     */
    private void postRepeatProtectedShort(int action) {
        // Pause is throttled to one per 250 ms. For example, with the last task at 1000, pauses at
        // 1100 and 1250 are dropped and one at 1251 is posted.
        long now = System.currentTimeMillis();
        // The now < mLastTaskTimestamp check lets a task through after the wall clock moves
        // backwards, which would otherwise block actions until the clock catches up.
        if (now > mLastTaskTimestamp + REPEAT_DELAY_SHORT || now < mLastTaskTimestamp) {
            // The timestamp is shared by all throttled actions, so a pause right after a next is
            // also held back by the 500 ms window of next.
            mLastTaskTimestamp = now;
            mWorker.post(new ActionTask(action));
        }
    }

    /**
     * Previous action.
     */
    public void prev() {
        if (mConnected) {
            postRepeatProtected(ActionTask.PREV);
        }
    }

    /**
     * Next action.
     */
    public void next() {
        if (mConnected) {
            postRepeatProtected(ActionTask.NEXT);
        }
    }

    /**
     * Posts a delay protected task.
     * This prevent usage of a button to be sent multiple times and confuses the MediaPlayer.
     * @param action The type of action, for example ActionTask.NEXT.
     */
    private void postRepeatProtected(int action) {
        // Same throttling as postRepeatProtectedShort but with a 500 ms window, used for track
        // skipping.
        long now = System.currentTimeMillis();
        if (now > mLastTaskTimestamp + REPEAT_DELAY || now < mLastTaskTimestamp) {
            mLastTaskTimestamp = now;
            mWorker.post(new ActionTask(action));
        }
    }

    /**
     * Fetch duration.
     */
    public void duration() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.DURATION));
        }
    }

    /**
     * Fetch position.
     */
    public void position() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.POSITION));
        }
    }

    /**
     * Fetch track name.
     */
    public void getTrackName() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_NAME));
        }
    }

    /**
     * Fetch artist name.
     */
    public void getArtistName() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_ARTIST_NAME));
        }
    }

    /**
     * Fetch track info (artist and track names).
     */
    public void getTrackInfo() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_INFO));
        }
    }

    /**
     * Fetch playQ mode.
     */
    public void isPlayQMode() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.IS_PLAY_Q_MODE));
        }
    }

    /**
     * Creates the plugin icon based on the specified parameters. This method will request
     * the icon from the MPS and then scale it to the specified idealWidth and idealHeight.
     * @param idealWidth the ideal width for the Icon. The returned icon may have another
     *        dimensions.
     * @param idealHeight the ideal height for the Icon. The returned icon may have another
     *        dimensions.
     */
    public void getIcon(int idealWidth, int idealHeight) {
        if (mConnected) {
            // Only the newest icon request is kept; an earlier queued or running one is cancelled
            // through the shared id, and its onFinish then stays silent.
            mWorker.cancel(mIconTaskId);
            // The listener and service are captured now, so the task reports to the listener
            // current at post time even if it is unbound later.
            mWorker.post(new UpdateIconTask(mListener, mSemcService, idealWidth, idealHeight,
                    mIconTaskId));
        }
    }

    /**
     * Requests the album art for the current queue position. The width and height are
     * stored and used once the queue position has been fetched.
     */
    public void getAlbumArt(int width, int height) {
        /*
         * Save for future use, public method
         */
        mWidth = width;
        mHeight = height;
        if (mConnected) {
            // Album art is fetched in two steps: the queue position is read first, and its
            // onFinish then posts the art task using the stored size.
            mWorker.post(new ActionTask(ActionTask.GET_QUEUE_POSITION));
        }
    }

    /**
     * Method to call when the play queue position is changed.
     * @param pos the new position.
     */
    private void onQueuePositionChanged(Integer pos) {
        // Runs from ActionTask.onFinish while mConnectionLock is held, and uses the size stored by
        // the latest getAlbumArt call.
        getAlbumArtForPosition(pos, mWidth, mHeight);
    }

    /**
     * Java wrapper for the binder interface.
     */
    private void getAlbumArtForPosition(int position, int width, int height) {
        if (mConnected) {
            // As with icons, a newer album art request cancels any pending one so only the latest
            // position is reported.
            mWorker.cancel(mAlbumTaskId);
            mWorker.post(new RetrieveAlbumTask(mListener, mSemcService, position, width, height,
                    mAlbumTaskId));
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (mConnectionLock) {
            // Connected is set only for a non-null interface, but the listener is told true in
            // either case.
            mSemcService = IPlayback.Stub.asInterface(service);
            if (mSemcService != null) {
                mConnected = true;
            }
            if (mListener != null) {
                mListener.onNotifyConnected(true);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (mConnectionLock) {
            mConnected = false;
            if (mListener != null) {
                mListener.onNotifyConnected(false);
            }
        }
    }

    /**
     * The actual tasks to execute.
     */
    protected class ActionTask extends Worker.Task {
        public static final int IS_PLAYING = 0;
        public static final int PLAY = 1;
        public static final int PAUSE = 2;
        public static final int PREV = 3;
        public static final int NEXT = 4;
        public static final int DURATION = 5;
        public static final int POSITION = 6;
        public static final int GET_TRACK_NAME = 7;
        public static final int GET_ARTIST_NAME = 8;
        public static final int GET_TRACK_INFO = 9;
        public static final int GET_QUEUE_POSITION = 10;
        public static final int GET_PATH = 11;
        public static final int IS_PLAY_Q_MODE = 12;
        private final int mAction;
        private Object mResult;

        /**
         * Default constructor.
         * @param action The action enum.
         */
        public ActionTask(int action) {
            mAction = action;
        }

        @Override
        public void onExecute() {
            // NO_RESULT separates "no value fetched" from a real null result such as a null path,
            // so onFinish skips the callback only when no call returned.
            mResult = NO_RESULT;
            // The connection can drop between posting and running, so it is checked again here; a
            // disconnected task reports nothing.
            if (mConnected) {
                try {
                    switch(mAction) {
                        case IS_PLAYING:
                            mResult = mSemcService.isPlaying();
                            break;
                        case PLAY:
                            mSemcService.play();
                            break;
                        case PAUSE:
                            mSemcService.pause();
                            break;
                        case PREV:
                            mSemcService.prev();
                            break;
                        case NEXT:
                            mSemcService.next();
                            break;
                        case DURATION:
                            mResult = mSemcService.getDuration();
                            break;
                        case POSITION:
                            mResult = mSemcService.getPosition();
                            break;
                        case GET_TRACK_NAME:
                            mResult = mSemcService.getTrackName();
                            break;
                        case GET_ARTIST_NAME:
                            mResult = mSemcService.getArtistName();
                            break;
                        case GET_TRACK_INFO:
                            // Two separate remote calls, so the artist and track name can come
                            // from different tracks if the track changes between them.
                            mResult = new TrackInfo(mSemcService.getArtistName(), mSemcService.getTrackName());
                            break;
                        case GET_QUEUE_POSITION:
                            mResult = mSemcService.getQueuePosition(); // Integer
                            break;
                        case GET_PATH:
                            mResult = mSemcService.getPath(); // String can be null
                            break;
                        case IS_PLAY_Q_MODE:
                            mResult = mSemcService.isInPlayqueueMode();
                            break;
                        default:
                            break;
                    }
                } catch (RemoteException e) {
                    // On failure mResult stays NO_RESULT, so the listener is never notified of
                    // this action.
                    Log.w(LOG_TAG, "RemoteException on action: " + mAction, e);
                }
            }
        }

        @Override
        public void onFinish() {
            // Holding the connection lock keeps mListener from being cleared by unbindFromService
            // while a callback is running.
            synchronized (mConnectionLock) {
                if (mListener != null && mResult != NO_RESULT) {
                    switch(mAction) {
                        case IS_PLAYING:
                            mListener.onPlayingStateUpdated((Boolean) mResult);
                            break;
                        case DURATION:
                            mListener.onDurationUpdated((Long) mResult);
                            break;
                        case POSITION:
                            mListener.onPositionUpdated((Long) mResult);
                            break;
                        case GET_TRACK_NAME:
                            mListener.onTrackNameUpdated((String) mResult);
                            break;
                        case GET_ARTIST_NAME:
                            mListener.onArtistNameUpdated((String) mResult);
                            break;
                        case GET_TRACK_INFO:
                            TrackInfo trackInfo = (TrackInfo) mResult;
                            mListener.onTrackInfoUpdated(trackInfo.mArtistName, trackInfo.mTrackName);
                            break;
                        case GET_QUEUE_POSITION:
                            onQueuePositionChanged((Integer) mResult);
                            break;
                        case GET_PATH:
                            // Passed uncast because the path may be null, and a null String cast
                            // would add nothing.
                            mListener.onPathUpdated(mResult);
                            break;
                        case IS_PLAY_Q_MODE:
                            mListener.onPlayModeUpdated((Boolean) mResult);
                            break;
                        // Control actions return no value, so mResult is always NO_RESULT for
                        // them; these cases are listed only for completeness.
                        case PLAY:
                        case PAUSE:
                        case PREV:
                        case NEXT:
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Wrapper for identify a track info update.
         */
        class TrackInfo {
            /**
             * The track name.
             */
            final String mTrackName;
            /**
             * The artist name.
             */
            final String mArtistName;

            /**
             * Constructor.
             * @param artistName The artist name.
             * @param trackName The track name.
             */
            public TrackInfo(String artistName, String trackName) {
                this.mArtistName = artistName;
                this.mTrackName = trackName;
            }
        }
    }
}
