package com.sonyericsson.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the music player app, which is outside code: a play queue of the tracks it is
 * given, served through {@link IPlayback}. Its position runs with the platform clock while it
 * plays, and it tells listeners what changed through the player's broadcasts.
 */
public class PlayerReplacement extends IPlayback.Stub {

    public static final String TRACK_STARTED = "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";
    public static final String PAUSED = "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED";
    public static final String TRACK_TO_BE_PREPARED = "com.sonyericsson.music.TRACK_TO_BE_PREPARED";
    public static final String TRACK_PREPARED = "com.sonyericsson.music.TRACK_PREPARED";
    public static final String PLAYBACK_ERROR = "com.sonyericsson.music.PLAYBACK_ERROR";

    /**
     * One track of the queue.
     */
    public static class Track {
        final String mTitle;
        final String mArtist;
        final long mDurationMs;
        final String mPath;
        final Bitmap mArt;

        /**
         * @param artist The artist, or null when it is not known.
         * @param art The album art, or null when the track has none.
         */
        public Track(String title, String artist, long durationMs, String path, Bitmap art) {
            mTitle = title;
            mArtist = artist;
            mDurationMs = durationMs;
            mPath = path;
            mArt = art;
        }
    }

    private final Context mContext;
    private final List<Track> mQueue;
    private final Bitmap mIcon;
    private int mQueuePosition;
    private boolean mPlaying;
    /** The position when playing last started or stopped. */
    private long mPositionMs;
    /** The clock when playing last started. */
    private long mStartedAt;

    /**
     * @param context Sends the broadcasts.
     * @param tracks The play queue, in order.
     * @param icon The player's icon, or null.
     */
    public PlayerReplacement(Context context, List<Track> tracks, Bitmap icon) {
        mContext = context;
        mQueue = new ArrayList<Track>(tracks);
        mIcon = icon;
    }

    @Override
    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public synchronized void play() {
        if (mQueue.isEmpty()) {
            send(PLAYBACK_ERROR);
        } else if (!mPlaying) {
            mStartedAt = System.currentTimeMillis();
            mPlaying = true;
            send(TRACK_STARTED);
        }
    }

    @Override
    public synchronized void pause() {
        if (mPlaying) {
            mPositionMs = getPosition();
            mPlaying = false;
            send(PAUSED);
        }
    }

    @Override
    public synchronized void prev() {
        skip(-1);
    }

    @Override
    public synchronized void next() {
        skip(1);
    }

    @Override
    public synchronized long getDuration() {
        return mQueue.isEmpty() ? 0 : current().mDurationMs;
    }

    /**
     * @return The position, which stops at the end of the track.
     */
    @Override
    public synchronized long getPosition() {
        long position = mPositionMs;
        if (mPlaying) {
            position += System.currentTimeMillis() - mStartedAt;
        }
        return Math.min(position, getDuration());
    }

    @Override
    public synchronized String getTrackName() {
        return mQueue.isEmpty() ? null : current().mTitle;
    }

    @Override
    public synchronized String getArtistName() {
        return mQueue.isEmpty() ? null : current().mArtist;
    }

    @Override
    public synchronized String getPath() {
        return mQueue.isEmpty() ? null : current().mPath;
    }

    @Override
    public synchronized int getQueuePosition() {
        return mQueuePosition;
    }

    @Override
    public synchronized boolean isInPlayqueueMode() {
        return !mQueue.isEmpty();
    }

    @Override
    public synchronized Bitmap getAlbumArtForPosition(int position, int flags) {
        return position >= 0 && position < mQueue.size() ? mQueue.get(position).mArt : null;
    }

    @Override
    public synchronized Bitmap getPluginIcon() {
        return mIcon;
    }

    private Track current() {
        return mQueue.get(mQueuePosition);
    }

    /**
     * Moves through the queue, round at its ends, to the start of a track, and prepares it; a
     * playing player goes on playing it.
     */
    private void skip(int step) {
        if (mQueue.isEmpty()) {
            send(PLAYBACK_ERROR);
            return;
        }
        mQueuePosition = (mQueuePosition + step + mQueue.size()) % mQueue.size();
        mPositionMs = 0;
        mStartedAt = System.currentTimeMillis();
        send(TRACK_TO_BE_PREPARED);
        send(TRACK_PREPARED);
        if (mPlaying) {
            send(TRACK_STARTED);
        }
    }

    private void send(String action) {
        Intent intent = new Intent(action);
        if (!mQueue.isEmpty()) {
            intent.putExtra("TRACK_NAME", current().mTitle);
            intent.putExtra("ARTIST_NAME", current().mArtist);
        }
        mContext.sendBroadcast(intent);
    }
}
