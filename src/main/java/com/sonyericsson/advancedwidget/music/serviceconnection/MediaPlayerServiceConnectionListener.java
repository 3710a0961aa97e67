package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.graphics.Bitmap;

/**
 * Callback interface for MediaPlayerServiceConnection.
 */
public interface MediaPlayerServiceConnectionListener {

    /**
     * Notifies the connection state for the service.
     * This method is called on the UI thread.
     * @param isConnected True if connected to the service, False otherwise.
     */
    void onNotifyConnected(boolean isConnected);

    /**
     * Notifies the playing state.
     * This method is called on the UI thread.
     * @param isPlaying True to indicate the service is playing, otherwise False.
     */
    void onPlayingStateUpdated(boolean isPlaying);

    /**
     * Notifies a duration update.
     * This method is called on the UI thread.
     * @param duration The new duration.
     */
    void onDurationUpdated(long duration);

    /**
     * Notifies a new position.
     * This method is called on the UI thread.
     * @param position If < 0, empty, otherwise updates to value.
     */
    void onPositionUpdated(long position);

    /**
     * Notifies a track name update.
     * This method is called on the UI thread.
     * @param trackName The new track name, can be null if not found.
     */
    void onTrackNameUpdated(String trackName);

    /**
     * Notifies an artist name update.
     * This method is called on the UI thread.
     * @param artistName The new artist name, can be null if not found.
     */
    void onArtistNameUpdated(String artistName);

    /**
     * Notifies a track info update.
     * This method is called on the UI thread.
     * @param trackName The new track name, can be null if not found.
     * @param artistName The new artist name, can be null if not found.
     */
    void onTrackInfoUpdated(String artistName, String trackName);

    /**
     * Notifies the path update.
     * @param path Currently playing item.
     */
    void onPathUpdated(Object path);

    /**
     * Notifies the album art fetched.
     * This method is called on the UI thread.
     * @param bitmap The album art bitmap, can be null if not found.
     */
    void onAlbumArtFetched(Bitmap bitmap);

    /**
     * Called when an icon is ready.
     * @param icon The plugin icon, can be null if not found.
     */
    void onIconUpdated(Bitmap icon);

    /**
     * Play mode (stream) updated.
     * @param inPlayQMode true if it is in play mode.
     */
    void onPlayModeUpdated(boolean inPlayQMode);
}
