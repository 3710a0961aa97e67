package com.sonyericsson.music;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the music player app's binder interface, with only the calls the widget makes. The
 * player app is outside code; {@link PlayerReplacement} implements this in its place.
 */
public interface IPlayback extends IInterface {

    boolean isPlaying() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void prev() throws RemoteException;

    void next() throws RemoteException;

    /** @return The duration of the current track in milliseconds. */
    long getDuration() throws RemoteException;

    /** @return The position in the current track in milliseconds. */
    long getPosition() throws RemoteException;

    /** @return The current track's title, null when nothing is queued. */
    String getTrackName() throws RemoteException;

    /** @return The current track's artist, null when nothing is queued. */
    String getArtistName() throws RemoteException;

    /** @return The current track's file path, null when nothing is queued. */
    String getPath() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    boolean isInPlayqueueMode() throws RemoteException;

    Bitmap getAlbumArtForPosition(int position, int flags) throws RemoteException;

    Bitmap getPluginIcon() throws RemoteException;

    /**
     * The binder side of the interface, for a service in this process.
     */
    abstract class Stub extends Binder implements IPlayback {

        private static final String DESCRIPTOR = "com.sonyericsson.music.IPlayback";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return The interface of a binder from this process, or null for a null binder or one
         *         that does not carry it.
         */
        public static IPlayback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null in this stub, where AIDL-generated code
            // would wrap it in a proxy.
            return local instanceof IPlayback ? (IPlayback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
