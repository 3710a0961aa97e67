/*
 * Drives a media-player widget drawn entirely on one Android View. It is built from a tree of
 * lightweight components rooted at mWidgetContainer, with album art, track labels, play controls,
 * a progress bar and time labels. State reaches it from two sources: broadcasts from the music
 * player package, caught by two receivers, and asynchronous callbacks from
 * MediaPlayerServiceConnection, which it queries with calls such as getPath, getTrackInfo,
 * duration and position. The host must call onFocus to register receivers and bind the service,
 * and onDefocus and onPause to undo that. onLayout builds the components on the first pass and
 * re-positions them later. onDraw advances the album-art flip animation and schedules its own
 * redraw about once per second while playing, so the progress bar and elapsed time keep moving.
 */
package com.sonyericsson.advancedwidget.music;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.music.serviceconnection.MediaPlayerServiceConnection;
import com.sonyericsson.advancedwidget.music.serviceconnection.MediaPlayerServiceConnectionListener;
import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.Container;
import com.sonyericsson.advancedwidget.music.uicomponent.Image;
import com.sonyericsson.advancedwidget.music.uicomponent.NinePatchImage;
import com.sonyericsson.advancedwidget.music.uicomponent.RotatingImage;
import com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel;
import com.sonyericsson.advancedwidget.music.uicomponent.Utils;
import com.velnenor.advancedwidget.util.BidiUtil;
import com.velnenor.advancedwidget.util.Util;

public class MusicWidgetView extends View implements MediaPlayerServiceConnectionListener {

    /**
     * Indices for mCurrentHighlight, ordered left to right as the D-pad moves through them:
     * DPAD_RIGHT increases the index and DPAD_LEFT decreases it, skipping hidden previous and next
     * buttons.
     */
    public static final int ALBUMART_BUTTON = 0, PREVIOUS_BUTTON = 1, PLAY_BUTTON = 2,
            NEXT_BUTTON = 3;

    private final static String TAG = MusicWidgetView.class.getSimpleName();

    private static final boolean DEBUG_PRINT = false;

    /**
     * Broadcast actions sent by the music player package; registerBroadcastReceivers subscribes to
     * all six and mMediaPlaybackListener dispatches on them.
     */
    private static final String TRACK_PREPARED_INTENT = "com.sonyericsson.music.TRACK_PREPARED";

    private static final String TRACK_TO_BE_PREPARED_INTENT
            = "com.sonyericsson.music.TRACK_TO_BE_PREPARED";

    private static final String TRACK_STARTED_INTENT
            = "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";

    private static final String TRACK_PAUSED_INTENT
            = "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED";

    private static final String TRACK_PLAYERROR_INTENT = "com.sonyericsson.music.PLAYBACK_ERROR";

    private static final String TRACK_SEEKED_INTENT = "com.sonyericsson.music.TRACK_SEEKED";

    private final static String EXTRA_TRACK_NAME = "TRACK_NAME";

    private final static String EXTRA_ARTIST_NAME = "ARTIST_NAME";

    /**
     * Fraction of the view height used as the background margin and as the gap between album art,
     * labels and controls; a 200 px tall view gives 18 px.
     */
    private static final float MARGIN_FACTOR = 0.09f;

    /**
     * The spacer between artist and title is 2 * textSize * 0.28 wide, so a 20 px text size gives
     * an 11.2 px gap.
     */
    private static final float PADDING_MUSIC_LABELS = 0.28f;

    /**
     * Previous and next sit this fraction of the control-area width to either side of the play
     * button; a 300 px area puts them at -90 and +90.
     */
    private static final float POSITION_NEXT_PREV_FROM_PLAY = 0.3f;

    /**
     * Below this progress fraction the end glow is scaled and faded in proportionally, so it
     * reaches full size and alpha at 4 percent of the track.
     */
    private static final float PROGRESS_TO_FULL_ALPHA = 0.04f;

    private final Context mContext;

    /**
     * Every playback broadcast first cancels the buffering spinner, because any of them means the
     * player has responded. The receiver then updates the play/pause images and mStartedProgress,
     * which gates updateProgress.
     */
    private final BroadcastReceiver mMediaPlaybackListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopBufferingAnimation();
            String action = intent.getAction();
            if (action.equals(TRACK_STARTED_INTENT)) {
                fetchTrackData(intent);
                mPlayPauseButton.refresh(true);
                mStartedProgress = true;
            } else if (action.equals(TRACK_PAUSED_INTENT)) {
                // On pause only the position is re-queried; onPositionUpdated then fixes the
                // elapsed label and the bar at the paused point.
                mService.position();
                mPlayPauseButton.refresh(false);
                mStartedProgress = false;
            } else if (action.equals(TRACK_TO_BE_PREPARED_INTENT)) {
                // The first TO_BE_PREPARED after onFocus is skipped, since onPathUpdated already
                // loads the current track. The flag is cleared here, in onPathUpdated or in
                // mNoTrackAvailable, so later broadcasts update normally.
                if (!mFirstToBePrepared) {
                    fetchTrackData(intent);
                    refresh();
                } else {
                    mFirstToBePrepared = false;
                }
                mStartedProgress = false;
            } else if (action.equals(TRACK_PREPARED_INTENT)) {
                fetchTrackData(intent);
                refresh();
                mStartedProgress = false;
            } else if (action.equals(TRACK_PLAYERROR_INTENT)) {
                refresh();
                // The toast is shown only after the user pressed play during this focus session;
                // mUserHasInteracted is reset in onDefocus.
                if (mLayoutCreated && mUserHasInteracted) {
                    Toast.makeText(getContext(), R.string.no_tracks_available, Toast.LENGTH_SHORT)
                            .show();
                }
                mStartedProgress = false;
            } else if (action.equals(TRACK_SEEKED_INTENT)) {
                mService.position();
            }
        }
    };

    /**
     * Reacts to storage changes by asking the service for its current path again; onPathUpdated
     * then refreshes everything or schedules the no-track retry.
     */
    private final BroadcastReceiver mSDCardEventsListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            boolean dataIsStoragePath = false;

            for (StorageVolume sv : sm.getVolumeList()) {
                if (intent.getData().toString().equals("file://" + sv.getPath())) {
                    dataIsStoragePath = true;
                    break;
                }
            }

            // A finished media scan counts only when it covered a volume root; removal, bad
            // removal, eject and unmount trigger a re-query whatever path they carry.
            if ((action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                    && dataIsStoragePath)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                mService.getPath();
            }
        }
    };

    /**
     * Static, so the last shown artist and title are shared by every instance of this view in the
     * process and survive the view being recreated; updateTrackInfoIfNeeded compares new names
     * against them.
     */
    private static String sTrackArtist;

    private static String sTrackTitle;

    private Bitmap mWalkmanIcon;

    /**
     * Wall-clock time at which playback would have been at position 0; elapsed time is now minus
     * this value. Zero means unknown, and updateProgress then does nothing.
     */
    private long mStartPlayTime;

    private long mDuration;

    /**
     * Last position reported by the service, clamped to be non-negative; used to rebuild
     * mStartPlayTime when play is pressed and when the layout is first created.
     */
    private long mNewPosition;

    /**
     * Set only by MusicWidgetPlayButton.refresh; selects between the per-second redraw loop and
     * the frozen progress in onDraw.
     */
    private boolean mIsPlaying;

    protected Bitmap mDefaultAlbumArt;

    protected RotatingImage mAlbumArtHighlight;

    /**
     * Latest album art from the service, or null for none; updateAlbumArtBitmap shows it, or
     * mDefaultAlbumArt when it is null.
     */
    protected Bitmap mNewAlbumArt;

    private String mNewArtistName;

    private String mNewTrackName;

    /**
     * False until createLayout has run in the first onLayout. Most methods check it before
     * touching components that only exist or have a size after that point.
     */
    private boolean mLayoutCreated;

    /**
     * Set by onStart and onResume; onDraw skips animation and progress work until it is true, and
     * updateTrackLabel only changes the label visibility when it is true.
     */
    private boolean mVisible;

    private Bitmap mPreviousBitmap;

    private Bitmap mPreviousPressedBitmap;

    private Bitmap mPreviousHighlightBitmap;

    private Bitmap mPlayHighlightBitmap;

    private Bitmap mPauseHighlightBitmap;

    private Bitmap mPlayBitmap;

    private Bitmap mPlayPressedBitmap;

    private Bitmap mPausedPressedBitmap;

    private Bitmap mPausedBitmap;

    private Bitmap mNextBitmap;

    private Bitmap mNextPressedBitmap;

    private Bitmap mNextHighlightBitmap;

    /**
     * Wall-clock time of the next scheduled progress tick. onDraw uses it to post the redraw and
     * then adds 1000. Skip clicks push it one second ahead, which holds the next tick back while
     * the player changes track.
     */
    private long mNextTime = 0;

    /**
     * True between onFocus and the first path update, no-track retry or TO_BE_PREPARED broadcast.
     */
    private boolean mFirstToBePrepared;

    private Container mWidgetContainer;

    private NinePatchImage mBackground;

    private AnimatingImage mBufferImage;

    private MusicWidgetPlayButton mPlayPauseButton;

    private MusicWidgetButton mNextButton;

    private MusicWidgetButton mPreviousButton;

    private TextWidgetLabel mTrackLabelArtist;

    private TextWidgetLabel mTrackLabelTitle;

    private Image mWalkmanLogo;

    private Image mEndGlow;

    private Component mTrackArtistSpacer;

    protected AlbumArtButton mAlbumArt;

    private NinePatchImage mProgressBg;

    private NinePatchImage mProgressFill;

    private TextWidgetLabel mElapsedLabel;

    private TextWidgetLabel mDurationLabel;

    private Container mTrackContainer;

    private Container mPlayControlContainer;

    // The button currently highlighted by key navigation
    private int mCurrentHighlight;

    /**
     * Last fraction passed to setProgress after clamping to 1; redrawn as is while not playing and
     * reapplied when the layout is created.
     */
    private float mLastProgress;

    /**
     * Offsets for the end glow relative to the fill, computed in createLayout from the fill height
     * and dimension factors.
     */
    private float mGlowXadjust;

    private float mGlowYadjust;

    /**
     * Set by updateTrackInfoIfNeeded when the artist or title changed. It lets the next album-art
     * update animate instead of swapping silently.
     */
    protected boolean mTrackInfoUpdated = false;

    protected float mRotation = 0.0f;

    protected float mScaling = 1.0f;

    protected static final float MAX_SCALING = 0.15f;

    protected static final int NEXT = 0;

    protected static final int PREVIOUS = 1;

    /**
     * Direction of the last skip; a PREVIOUS skip mirrors the flip rotation, and it resets to NEXT
     * when an animation ends with none pending.
     */
    protected int mLatestSkip = NEXT;

    /**
     * mAnimateAlbum means new art has arrived, mIsAnimatingAlbum means a flip is running,
     * mPendingAlbumAnimation means another flip is queued behind it, and mAlbumArtUpdated means
     * the bitmap has already been swapped in the current flip.
     */
    protected boolean mAnimateAlbum = false;

    protected boolean mIsAnimatingAlbum = false;

    protected boolean mPendingAlbumAnimation = false;

    protected boolean mAlbumArtUpdated = false;

    /**
     * Start time of the current flip in milliseconds; 0 means the next animateAlbumArt call starts
     * a new flip.
     */
    private long mAnimationStart = 0;

    /**
     * Guards against registering or unregistering the two receivers twice.
     */
    private boolean mIsRegistered = false;

    /**
     * True while mInvalidateRunnable is posted, so onDraw does not post a second tick.
     */
    boolean mWaitingInvalidate = false;

    /**
     * Enables elapsed-time and progress updates in updateProgress; set when playback starts and
     * cleared on pause, prepare, error, play press and onPause.
     */
    boolean mStartedProgress = false;

    /**
     * Makes only the first playing-state update after onPause start the progress; later updates
     * leave mStartedProgress to the broadcasts.
     */
    private boolean mFirstTime = true;

    private MediaPlayerServiceConnection mService;

    private boolean mUserHasInteracted = false;

    /**
     * Progress tick: clears the waiting flag before invalidating, so the onDraw it triggers may
     * schedule the next tick.
     */
    private final Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            mWaitingInvalidate = false;
            postInvalidate();
        }
    };

    /**
     * Retry posted by onPathUpdated when the service has no path yet. It refreshes the play state,
     * track info and album art once, and does not post itself again.
     */
    private final Runnable mNoTrackAvailable = new Runnable() {
        @Override
        public void run() {
            if (mLayoutCreated) {
                mFirstToBePrepared = false;
                refresh();
                refreshTrackInfo();
                updateAlbumArt();
            }
        }
    };

    /**
     * Shows the spinner over a dimmed play button, alpha 50 of 255, while a play request is
     * outstanding.
     */
    private Runnable mStartAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mBufferImage.startAnimation();
            mPlayPauseButton.setAlpha(50);
        }
    };

    private Runnable mStopAnimationRunnable = new Runnable() {
        @Override
        public void run() {
           stopBufferingAnimation();
        }
    };

    // Check whether the alphabet should be right to left
    private boolean mIsRtlAlphabet;

    /**
     * Creates the service connection and all components up front, but nothing is sized until
     * onLayout. Focus and key listeners give D-pad navigation between album art, previous, play
     * and next.
     */
    public MusicWidgetView(Context context) {
        super(context);
        mContext = context;
        mService = new MediaPlayerServiceConnection();
        mIsRtlAlphabet = BidiUtil.isRtlAlphabet(mContext);
        setFocusable(true);

        // Gaining focus always highlights play, whatever was highlighted before. Losing focus
        // restores the normal images of the highlighted item.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes before the first layout are ignored, because the highlight bitmaps
                // are only decoded in createLayout.
                if (mLayoutCreated) {
                    if (hasFocus) {
                        mCurrentHighlight = PLAY_BUTTON;
                        mPlayPauseButton.setStateImages(mPlayHighlightBitmap,
                                mPlayHighlightBitmap, mPauseHighlightBitmap,
                                mPauseHighlightBitmap);
                        postInvalidate();
                    } else { // Focus lost.
                        switch (mCurrentHighlight) {
                            case ALBUMART_BUTTON:
                                mAlbumArtHighlight.setVisible(false);
                                postInvalidate();
                                break;
                            case PREVIOUS_BUTTON:
                                mPreviousButton.setStateImages(mPreviousBitmap,
                                        mPreviousPressedBitmap);
                                postInvalidate();
                                break;
                            case PLAY_BUTTON:
                                mPlayPauseButton.setStateImages(mPlayBitmap, mPlayPressedBitmap,
                                        mPausedBitmap, mPausedPressedBitmap);
                                postInvalidate();
                                break;
                            case NEXT_BUTTON:
                                mNextButton.setStateImages(mNextBitmap, mNextPressedBitmap);
                                postInvalidate();
                                break;
                        }
                    }
                }
            }
        });

        // DPAD_CENTER and ENTER click the highlighted item on key down; left and right move the
        // highlight and swap the normal and focused bitmaps. Returning false at either end lets
        // the framework move focus out of the widget.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (mCurrentHighlight) {
                            case ALBUMART_BUTTON:
                                // Keyboard clicks pass a zero position because the onClick
                                // overrides in this view do not use it.
                                mAlbumArt.onClick(0f, 0f);
                                break;
                            case PREVIOUS_BUTTON:
                                mPreviousButton.onClick(0f, 0f);
                                break;
                            case PLAY_BUTTON:
                                mPlayPauseButton.onClick(0f, 0f);
                                break;
                            case NEXT_BUTTON:
                                mNextButton.onClick(0f, 0f);
                                break;
                        }
                    }
                    // Key up and key down are both reported as handled, so the matching ACTION_UP
                    // does not escape to other views.
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (mCurrentHighlight) {
                            case ALBUMART_BUTTON:
                                mAlbumArtHighlight.setVisible(false);
                                // When the previous button is hidden on narrow widgets, the case
                                // falls through and the highlight goes straight from album art to
                                // play.
                                if (mPreviousButton.isVisible()) {
                                    mCurrentHighlight = PREVIOUS_BUTTON;
                                    mPreviousButton.setStateImages(mPreviousHighlightBitmap,
                                            mPreviousHighlightBitmap);
                                    postInvalidate();
                                    break;
                                }
                                // Fall-through
                            case PREVIOUS_BUTTON:
                                mCurrentHighlight = PLAY_BUTTON;
                                mPreviousButton.setStateImages(mPreviousBitmap,
                                        mPreviousPressedBitmap);
                                mPlayPauseButton.setStateImages(mPlayHighlightBitmap,
                                        mPlayHighlightBitmap,
                                        mPauseHighlightBitmap, mPauseHighlightBitmap);
                                postInvalidate();
                                break;
                            case PLAY_BUTTON:
                                // With next hidden, the key is returned unhandled so focus can
                                // leave the widget to the right.
                                if (mNextButton.isVisible()) {
                                    mCurrentHighlight = NEXT_BUTTON;
                                    mPlayPauseButton.setStateImages(mPlayBitmap, mPlayPressedBitmap,
                                            mPausedBitmap, mPausedPressedBitmap);
                                    mNextButton.setStateImages(mNextHighlightBitmap,
                                            mNextHighlightBitmap);
                                    postInvalidate();
                                    break;
                                }
                                return false;
                            case NEXT_BUTTON:
                                return false; // End of the line, do nothing.
                        }
                    }
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (mCurrentHighlight) {
                            case ALBUMART_BUTTON:
                                return false; // End of the line, do nothing.
                            case PLAY_BUTTON:
                                // With previous hidden, the case falls through so play moves
                                // straight to the album art.
                                if (mPreviousButton.isVisible()) {
                                    mCurrentHighlight = PREVIOUS_BUTTON;
                                    mPlayPauseButton.setStateImages(mPlayBitmap, mPlayPressedBitmap,
                                            mPausedBitmap, mPausedPressedBitmap);
                                    mPreviousButton.setStateImages(mPreviousHighlightBitmap,
                                            mPreviousHighlightBitmap);
                                    postInvalidate();
                                    break;
                                }
                                // Fall-through
                            case PREVIOUS_BUTTON:
                                mCurrentHighlight = ALBUMART_BUTTON;
                                mPreviousButton.setStateImages(mPreviousBitmap,
                                        mPreviousPressedBitmap);
                                mAlbumArtHighlight.setVisible(true);
                                postInvalidate();
                                break;
                            case NEXT_BUTTON:
                                mCurrentHighlight = PLAY_BUTTON;
                                mNextButton.setStateImages(mNextBitmap, mNextPressedBitmap);
                                mPlayPauseButton.setStateImages(mPlayHighlightBitmap,
                                        mPlayHighlightBitmap, mPauseHighlightBitmap,
                                        mPauseHighlightBitmap);
                                postInvalidate();
                                break;
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });

        createComponents();
    }

    /**
     * The first layout pass builds all sized components, because createLayout reads getWidth and
     * getHeight. Later passes only reposition when the bounds changed, and then re-fit the labels
     * and progress to the new sizes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mLayoutCreated) {
            createLayout();
            updateLayout();
        } else if (changed) {
            updateLayout();
            updateTrackLabel();
            updateProgress();
        }
    }

    private void createComponents() {
        mWidgetContainer = new Container();
        // Clicking the album art launches the player's main activity as a new task. If that
        // activity is missing it tries a second activity in the same package, and if that is
        // missing too it only logs.
        mAlbumArt = new AlbumArtButton(this, null) {
            @Override
            public void onClick(float x, float y) {
                Intent musicApp = new Intent(Intent.ACTION_MAIN);
                musicApp.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.sonyericsson.music",
                        "com.sonyericsson.music.MusicActivity");
                musicApp.setComponent(cn);
                musicApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    mContext.startActivity(musicApp);
                } catch (ActivityNotFoundException e) {
                    cn = new ComponentName("com.sonyericsson.music",
                            "com.sonyericsson.music.PlayerActivity");
                    musicApp.setComponent(cn);
                    try {
                        mContext.startActivity(musicApp);
                    } catch (ActivityNotFoundException ee) {
                        Log.d(TAG, "Unable to start MusicPlayer Activity");
                    }
                }
            }
        };
        mAlbumArtHighlight = new RotatingImage(null);
        mWalkmanLogo = new Image();
        mEndGlow = new Image();
        mTrackLabelArtist = new TextWidgetLabel(mContext);
        mTrackLabelTitle = new TextWidgetLabel(mContext);
        mTrackArtistSpacer = new Component();
        mTrackContainer = new Container();
        mPlayControlContainer = new Container();
        mPlayPauseButton = new MusicWidgetPlayButton(this);
        mBufferImage = new AnimatingImage(null, this);
        // The skip buttons only send the command. Track data arrives later through broadcasts, and
        // mLatestSkip sets the direction of the album-art flip that follows.
        mPreviousButton = new MusicWidgetButton(this, null, null) {
            @Override
            public void onClick(float x, float y) {
                mService.prev();
                mLatestSkip = PREVIOUS;
                mNextTime = System.currentTimeMillis() + 1000;
            }
        };
        mNextButton = new MusicWidgetButton(this, null, null) {
            @Override
            public void onClick(float x, float y) {
                mService.next();
                mLatestSkip = NEXT;
                mNextTime = System.currentTimeMillis() + 1000;
            }
        };
        mElapsedLabel = new TextWidgetLabel(mContext);
        mDurationLabel = new TextWidgetLabel(mContext);
    }

    private void createLayout() {
        Resources res = mContext.getResources();
        int width = getWidth();
        int height = getHeight();
        mWidgetContainer.setSize(width, height);
        float widgetFillX = 1.0f;
        // Only views wider than width_limit_use_fraction use the widgetfillx fraction
        // horizontally; narrower ones use the full width.
        if (width > res.getDimension(R.dimen.width_limit_use_fraction)) {
            widgetFillX = res.getFraction(R.dimen.widgetfillx, 1, 0);
        }
        float widgetFillY = res.getFraction(R.dimen.widgetfilly, 1, 0);
        int margin = res.getDimensionPixelSize(R.dimen.widget_margin);
        float containerWidth = width * widgetFillX;
        float containerHeight = height * widgetFillY;
        mBackground = new NinePatchImage(res, R.drawable.plate);
        mWidgetContainer.addChild(mBackground);
        // The plate's content area is the filled area minus the margin on both sides; a 400 px
        // fill with a 10 px margin leaves 380 px.
        mBackground.setContentSize(containerWidth - 2 * margin, containerHeight - 2 * margin);
        float marginHeightFactor = height * MARGIN_FACTOR;
        mBackground.setMargin(marginHeightFactor);

        // The default art is scaled to a square whose side is the plate's inner height.
        // updateAlbumArt later requests art at this same size from the service.
        mDefaultAlbumArt = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.artwork_generic2),
                (int) mBackground.getInnerHeight(), (int) mBackground.getInnerHeight(), true);
        // Album art or an icon delivered before the first layout is kept rather than replaced by
        // the defaults.
        if (mAlbumArt.getImage() == null) {
            mAlbumArt.setImage(mDefaultAlbumArt);
        }
        NinePatchImage highlightFrame = new NinePatchImage(res, R.drawable.focus_highlight);
        // The focus frame is rendered once into a bitmap the size of the album art and attached as
        // its child, so it follows the art's rotation in animateAlbumArt.
        highlightFrame.setContentSize(mAlbumArt.getWidth(), mAlbumArt.getHeight());
        mAlbumArtHighlight.setImage(highlightFrame.createBitmap());
        mAlbumArt.addChild(mAlbumArtHighlight);
        mWidgetContainer.addChild(mAlbumArt);
        mAlbumArt.setFiltering(true);

        mWalkmanIcon = Utils.decodeResource(res, R.drawable.walkman_logo);
        if (mWalkmanLogo.getBitmap() == null) {
            mWalkmanLogo.setBitmap(mWalkmanIcon);
        }
        mWidgetContainer.addChild(mWalkmanLogo);

        // Available with of the play control container:
        float controlAreaWidth = mBackground.getInnerX(1.0f) - mAlbumArt.getX(1.0f)
                - marginHeightFactor;

        mProgressBg = new NinePatchImage(res, R.drawable.progressbar_bg);
        mWidgetContainer.addChild(mProgressBg);

        mProgressFill = new NinePatchImage(res, R.drawable.progressbar_fill);
        int color = Util.getThemeColor(res);
        // The fill is tinted with the theme colour through a lighting filter that multiplies by
        // the colour and adds nothing.
        mProgressFill.getPaint().setColorFilter(new LightingColorFilter(color, 0));
        // The fill starts at zero width; setProgress resizes it from the left pivot.
        mProgressFill.setSize(0, mProgressFill.getHeight());
        mProgressBg.addChild(mProgressFill);
        mProgressFill.setPivotPoint(0.0f, 1.0f);

        mEndGlow.setBitmap(
                Util.createColorizedBitmap(res, R.drawable.progressbar_glow, color));
        mProgressBg.addChild(mEndGlow);

        // Set up the relative distances that
        // the glow bitmap is to be placed from the fill (static adjustments):
        TypedValue glowAdj = new TypedValue();
        // The glow offsets scale with the fill height; the extra 1 px in X pulls the glow a little
        // further back over the end of the fill.
        res.getValue(R.dimen.glowXfactor, glowAdj, false);
        float glowXadjust = glowAdj.getFloat();
        mGlowXadjust = mProgressFill.getHeight() * glowXadjust + 1;
        res.getValue(R.dimen.glowYfactor, glowAdj, false);
        float glowYadjust = glowAdj.getFloat();
        mGlowYadjust = mProgressFill.getHeight() * glowYadjust;

        // Reapplies a position or progress that arrived before the views existed.
        if (mLastProgress != 0 || mNewPosition != 0) {
            updatePosition(mNewPosition);
        }

        float textSizeInPixels = res.getDimensionPixelSize(R.dimen.tracklabel_textSize);
        mTrackLabelArtist.setTextSize(textSizeInPixels);
        mTrackLabelArtist.setTextShadow(2, 1, 1, Color.BLACK);
        mTrackLabelArtist.mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTrackLabelArtist.mTextView.setHorizontalFadingEdgeEnabled(true);
        mTrackLabelArtist.setTextTypeface(Typeface.BOLD);

        boolean changeArtistName = false;
        if (mTrackLabelArtist.getText() == "") {
            changeArtistName = true;
            mTrackLabelArtist.setText(res, R.string.unknown_artist);
        }

        mTrackLabelTitle.setTextSize(textSizeInPixels);
        mTrackLabelTitle.setTextShadow(2, 1, 1, Color.BLACK);
        mTrackLabelTitle.mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTrackLabelTitle.mTextView.setHorizontalFadingEdgeEnabled(true);

        mWidgetContainer.addChild(mTrackContainer);

        if (changeArtistName) {
            mTrackLabelArtist.setText("");
        }

        mTrackContainer.addChild(mTrackLabelArtist);
        mTrackContainer.addChild(mTrackLabelTitle);
        mTrackContainer.addChild(mTrackArtistSpacer);

        // The control area spans from the bottom of the track container to the top of the progress
        // bar.
        mPlayControlContainer
                .setSize(controlAreaWidth, mProgressBg.getY(0) - mTrackContainer.getY(1.0f));
        mWidgetContainer.addChild(mPlayControlContainer);

        mPlayBitmap = BitmapFactory.decodeResource(res, R.drawable.play_normal);
        mPlayPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.play_pressed);
        mPausedBitmap = BitmapFactory.decodeResource(res, R.drawable.pause_normal);
        mPausedPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.pause_pressed);
        mPlayPauseButton.setImages(this, mPlayBitmap, mPlayPressedBitmap, mPausedBitmap,
                mPausedPressedBitmap);

        mBufferImage.setImage(BitmapFactory.decodeResource(res, R.drawable.loading));
        mBufferImage.setVisible(false);
        mBufferImage.setFiltering(true);

        // Load highlight versions
        mPlayHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.play_focused);
        mPauseHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.pause_focused);

        mPreviousBitmap = BitmapFactory.decodeResource(res, R.drawable.previous_normal);
        mPreviousPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.previous_pressed);
        mPreviousButton.setStateImages(mPreviousBitmap, mPreviousPressedBitmap);
        mPreviousHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.previous_focused);
        mNextBitmap = BitmapFactory.decodeResource(res, R.drawable.next_normal);
        mNextPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.next_pressed);
        mNextButton.setStateImages(mNextBitmap, mNextPressedBitmap);
        // Touch padding grows each button's hit area by 7.7 percent of the control width, about 23
        // px for a 300 px area.
        float touchPadding = controlAreaWidth * 0.077f;
        mPlayPauseButton.setTouchPadding(touchPadding);
        mPreviousButton.setTouchPadding(touchPadding);
        mNextButton.setTouchPadding(touchPadding);

        mNextHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.next_focused);

        mPlayControlContainer.addChild(mPreviousButton);
        mPlayControlContainer.addChild(mNextButton);
        mPlayControlContainer.addChild(mPlayPauseButton);
        mPlayControlContainer.addChild(mBufferImage);

        // These components keep their placement when mirrorLayout runs for right-to-left
        // languages, so the controls stay in their usual left-to-right order.
        mPlayPauseButton.setPreventLayoutMirroring(true);
        mPreviousButton.setPreventLayoutMirroring(true);
        mNextButton.setPreventLayoutMirroring(true);
        mBufferImage.setPreventLayoutMirroring(true);

        mWidgetContainer.addChild(mElapsedLabel);
        textSizeInPixels = res.getDimensionPixelSize(R.dimen.timeLabel_textSize);
        mElapsedLabel.setTextSize(textSizeInPixels);
        mElapsedLabel.setPivotPoint(0, 1);
        mElapsedLabel.setTextShadow(2, 1, 1, Color.BLACK);
        mWidgetContainer.addChild(mDurationLabel);
        mDurationLabel.setTextSize(textSizeInPixels);
        mDurationLabel.setPivotPoint(1, 1);
        mDurationLabel.setTextShadow(2, 1, 1, Color.BLACK);

        // Hide the not-yet-laid-out items
        mTrackContainer.setVisible(false);
        mDurationLabel.setVisible(false);
        mElapsedLabel.setVisible(false);
        mProgressFill.setVisible(false);
        mEndGlow.setVisible(false);
        mAlbumArtHighlight.setVisible(false);

        // Create rotated rtl version of mEndGlow
        if (mIsRtlAlphabet) {
            RotatingImage endGlowRI = new RotatingImage(mEndGlow.getBitmap());
            endGlowRI.setRotation(0F, 180F, 0);
            // The 180 degree turn about the vertical axis is drawn into a new ARGB bitmap of the
            // glow's size, which then replaces the original.
            Bitmap mirrorGlow = Bitmap.createBitmap((int) mEndGlow.getWidth(),
                    (int) mEndGlow.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mirrorGlow);
            endGlowRI.onDraw(canvas, 0, 0);
            mEndGlow.setBitmap(mirrorGlow);
        }

        // Set last, so callbacks that check it never see a half-built layout.
        mLayoutCreated = true;
    }

    private void updateLayout() {
        Resources res = mContext.getResources();

        // A layout mirrored on an earlier pass is flipped back first, so positions are computed in
        // left-to-right terms and mirrored again at the end when needed.
        if (mWidgetContainer.isMirrored()) {
            mWidgetContainer.mirrorLayout();
        }
        int width = getWidth();
        int height = getHeight();
        mWidgetContainer.setSize(width, height);
        mWidgetContainer.setPosition(width * 0.5f, height * 0.5f);
        float widgetFillX = 1.0f;
        if (width > res.getDimension(R.dimen.width_limit_use_fraction)) {
            widgetFillX = res.getFraction(R.dimen.widgetfillx, 1, 0);
        }
        float widgetFillY = res.getFraction(R.dimen.widgetfilly, 1, 0);
        int margin = res.getDimensionPixelSize(R.dimen.widget_margin);
        float containerWidth = width * widgetFillX;
        float containerHeight = height * widgetFillY;
        mBackground.setContentSize(containerWidth - 2 * margin, containerHeight - 2 * margin);

        // Positions are given with pivot fractions: album art at the inner top-left corner, and
        // the logo at the inner right edge aligned with the top of the art.
        mAlbumArt.setPosition(mBackground.getInnerX(0.0f), mBackground.getInnerY(0.0f), 0.0f, 0.0f);
        mWalkmanLogo.setPosition(mBackground.getInnerX(1.0f), mAlbumArt.getInnerY(0.0f), 1.0f, 0.0f);

        float marginHeightFactor = height * MARGIN_FACTOR;
        // Available with of the play control container:
        float controlAreaWidth = mBackground.getInnerX(1.0f) - mAlbumArt.getX(1.0f)
                - marginHeightFactor;
        // The progress bar takes the control width and sits bottom-right, with its bottom level
        // with the bottom of the album art; the fill is laid out from the bar's left end.
        mProgressBg.setSize(controlAreaWidth, mProgressBg.getHeight());
        mProgressBg.setPosition(mBackground.getInnerX(1.0f), mAlbumArt.getInnerY(1.0f), 1.0f, 1.0f);
        mProgressFill.layout(mProgressBg, 0.0f, 1.0f);

        mTrackArtistSpacer.setSize(2.0f * mTrackLabelArtist.getTextSize() * PADDING_MUSIC_LABELS,
                mTrackLabelArtist.getHeight());

        // The title area is the gap between album art and logo minus one margin on each side, plus
        // 4 px; the container is then shifted 2 px left, so it overlaps both sides a little.
        float titleAreaWidth = (mWalkmanLogo.getX(0) - mAlbumArt.getX(1.0f)
                - 2.0f * marginHeightFactor) + 4.0f;
        mTrackContainer.setSize(titleAreaWidth, mTrackLabelArtist.getHeight());
        mTrackContainer.setPosition(mAlbumArt.getX(1.0f) + marginHeightFactor - 2.0f,
                mBackground.getInnerY(0f) - res.getInteger(R.integer.trackName_Y_adjstment),
                0f, 0f);

        mPlayControlContainer
                .setSize(controlAreaWidth, mProgressBg.getY(0) - mTrackContainer.getY(1.0f));
        // The controls are right-aligned to the plate's inner edge and vertically centred at 2.1
        // percent of the plate height.
        mPlayControlContainer.setPosition(
                mBackground.getInnerX(1.0f),
                mBackground.getHeight() * 0.021f, 1f, .5f);
        mBufferImage.setPosition(mPlayPauseButton.getX(), mPlayPauseButton.getY());

        mPreviousButton.setPosition(-controlAreaWidth * POSITION_NEXT_PREV_FROM_PLAY, 0.0f);
        mNextButton.setPosition(controlAreaWidth * POSITION_NEXT_PREV_FROM_PLAY, 0.0f);

        // Narrow widgets drop previous and next; the key listener checks isVisible, so navigation
        // skips them.
        if (width <= res.getDimension(R.dimen.width_limit_hide_prev_next)) {
            mPreviousButton.setVisible(false);
            mNextButton.setVisible(false);
        } else {
            mPreviousButton.setVisible(true);
            mNextButton.setVisible(true);
        }

        // The time labels hang 1 px outside each end of the progress bar, 17 percent of the plate
        // height above its bottom; their pivots were set in createLayout.
        mElapsedLabel.setPosition(mProgressBg.getX(0) - 1f,
                mBackground.getY(1.0f) - mBackground.getHeight() * 0.17f);
        mDurationLabel.setPosition(mProgressBg.getX(1f) + 1f,
                mBackground.getY(1.0f) - mBackground.getHeight() * 0.17f);

        // Adjust Layout if the Locale language is rtl
        if (mIsRtlAlphabet) {
            mWidgetContainer.mirrorLayout();
        }

        // Show laid-out items
        mProgressFill.setVisible(true);
        // The time labels are hidden on widgets at or below width_limit_hide_time.
        if (getWidth() <= res.getDimension(R.dimen.width_limit_hide_time)) {
            mElapsedLabel.setVisible(false);
            mDurationLabel.setVisible(false);
        } else {
            mElapsedLabel.setVisible(true);
            mDurationLabel.setVisible(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The control buttons get the first chance at each touch; the album art receives it only
        // when the controls did not consume it.
        return mPlayControlContainer.dispatchTouchEvent(event)
                || mAlbumArt.dispatchTouchEvent(event);
    }

    /**
     * One frame of the 550 ms album-art flip. The rotation and scale come from calculateRotation,
     * and the bitmap is swapped once the card passes edge-on at 90 degrees.
     */
    protected void animateAlbumArt() {
        long currentTime = System.currentTimeMillis();
        // A zero start marks a new flip, so the swap flag is reset for it.
        if (mAnimationStart == 0) {
            mAnimationStart = currentTime;
            mAlbumArtUpdated = false;
        }

        long animationLength = currentTime - mAnimationStart;

        // When the flip ends, the transform is reset. The new bitmap is set if no frame crossed 90
        // degrees, so it is never lost.
        if (animationLength > 550) {
            mAnimationStart = 0;
            mRotation = 0;
            mScaling = 1;

            if (!mAlbumArtUpdated) {
                updateAlbumArtBitmap();
            }

            if (!mPendingAlbumAnimation) {
                mLatestSkip = NEXT;
            }

            mIsAnimatingAlbum = false;
        } else {
            calculateRotation(animationLength);

            // Past 90 degrees, 180 is added, so the angle runs from about 270 toward 360 instead
            // of from 90 toward 180. At 375 ms the 160 degrees computed becomes 340.
            if (mRotation > 90) {
                if (!mAlbumArtUpdated) {
                    updateAlbumArtBitmap();
                    mAlbumArtUpdated = true;
                }
                mRotation += 180;
            }

            // A previous skip negates the angle, so the flip turns the other way.
            if (mLatestSkip == PREVIOUS) {
                mRotation = -mRotation;
            }
        }

        mAlbumArt.setRotation(0, mRotation, 0);
        mAlbumArt.setScaling(mScaling);

        if (mAlbumArtHighlight.isVisible()) {
            mAlbumArtHighlight.setRotation(0, mRotation, 0);
            mAlbumArtHighlight.setScaling(mScaling);
        }

        // invalidate keeps onDraw, and so this animation, running every frame until
        // mIsAnimatingAlbum is cleared.
        invalidate();
    }

    /**
     * Three linear pieces. Up to 250 ms the angle goes from 0 to 120 and the scale from 1.0 to
     * 1.15. Up to 375 ms the angle goes to 160 and the scale to 1.0875. Up to 550 ms the angle
     * goes to 180 and the scale back to 1.0, since 160 + 175 / 8.75 = 180 and 1.15 - 300 * 0.0005
     * = 1.0. The 90 degree crossing falls at 187.5 ms.
     */
    private void calculateRotation(long animationTime) {
        if (animationTime < 250) {
            mRotation = 0.48f * animationTime;
            mScaling = 1.0f + 0.0006f * animationTime;
        } else if (animationTime < 375) {
            mRotation = 120.0f + 0.32f * (animationTime - 250);
            mScaling = 1.15f - (animationTime - 250) * 0.0005f;
        } else {
            mRotation = 160.0f + (1.0f / 8.75f) * (animationTime - 375);
            mScaling = 1.15f - (animationTime - 250) * 0.0005f;
        }
    }

    /**
     * Runs at the start of every visible onDraw and consumes mAnimateAlbum. During a flip, new art
     * with changed track info is queued as pending. After a flip, a queued one runs only if there
     * is real art or the art is not the default, and the art differs or the track changed.
     * Otherwise new art with changed track info starts a flip, and unchanged track info just swaps
     * the bitmap.
     */
    protected void updateAlbumArtAnimationStates() {
        if (mIsAnimatingAlbum) {
            // Buffer the restart of the animation as pending.
            if (mAnimateAlbum && mTrackInfoUpdated) {
                mPendingAlbumAnimation = true;
            }
        } else if (mPendingAlbumAnimation) {
            // Only set animate boolean when new Art or new Track and default art.
            // Then reset buffer.
            if (mNewAlbumArt != null || mAlbumArt.getImage() != mDefaultAlbumArt) {
                // Only start if the album art has changed or the track info was updated.
                if (mAlbumArt.getImage() != mNewAlbumArt || mTrackInfoUpdated) {
                    mIsAnimatingAlbum = true;
                    mTrackInfoUpdated = false;
                }
            }
            mPendingAlbumAnimation = false;
        } else if (mAnimateAlbum) {
            // Do not start if our trackInfo has not changed.
            if (mTrackInfoUpdated) {
                mIsAnimatingAlbum = true;
                mTrackInfoUpdated = false;
            } else {
                updateAlbumArtBitmap();
            }
        }

        mAnimateAlbum = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mVisible) {
            updateAlbumArtAnimationStates();
            if (mIsAnimatingAlbum) {
                animateAlbumArt();
            }
            // While playing, one tick is scheduled per draw, aimed at mNextTime, then mNextTime
            // moves on by 1000 ms, giving roughly one progress update per second.
            if (mIsPlaying) {
                if (!mWaitingInvalidate) {
                    removeCallbacks(mInvalidateRunnable);
                    updateProgress();
                    // If the target is already past, the tick is posted 100 ms out, and mNextTime
                    // is set so that adding 1000 makes it now + 100, which matches the posted
                    // tick.
                    long delay = mNextTime - System.currentTimeMillis();
                    if (delay < 0) {
                        delay = 100;
                        mNextTime = System.currentTimeMillis() + delay - 1000;
                    }
                    postDelayed(mInvalidateRunnable, delay);
                    mNextTime += 1000;
                    mWaitingInvalidate = true;
                }
            } else {
                // When not playing, the frozen progress is redrawn and any pending tick is
                // cancelled.
                setProgress(mLastProgress);
                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;
                mStartedProgress = false;
            }
        }

        mWidgetContainer.draw(canvas);
    }

    /**
     * Elapsed time is derived from mStartPlayTime, not from the player. If it runs more than 1.2 s
     * past the duration, so that a track change was probably missed, the track info and play state
     * are requested again. For a 180000 ms track that happens after 181200 ms.
     */
    private void updateProgress() {
        // If the buffering has taken too long to update track info fetch it again and wait.
        if (mStartedProgress && mStartPlayTime > 0 && mDuration > 0) {
            long now = System.currentTimeMillis();
            long elapsed = (now - mStartPlayTime);
            long detectDelay = mDuration + 1200;
            if (elapsed > detectDelay) {
                refreshTrackInfo();
                refresh();
            }
            float progress = (((float) elapsed) / mDuration);
            mElapsedLabel.setText(TimeFormat.getFormattedTime(elapsed, false));

            // The bar only moves after 900 ms of play; the elapsed label updates from the start.
            if (elapsed > 900) {
                setProgress(progress);
            }
        }
    }

    /**
     * The fill width is the bar's inner length times the fraction, rounded, then shortened by the
     * glow offset so the glow sits on the end of the fill. Below 4 percent the offset, glow scale
     * and alpha grow with progress: at 2 percent the glow is at half scale with alpha 127.
     */
    private void setProgress(float progress) {
        if (progress > 1.0f) {
            progress = 1.0f;
        }

        mLastProgress = progress;

        if (mLayoutCreated) {
            // Calculate the length of the fill, the current length between start and end of
            // progress bar multiplied with the progress fraction, rounded:
            float currentlength = Math.round(
                    ((mProgressBg.getInnerX(1) - mProgressBg.getInnerX(0))) * progress);

            // The glow is shown only while playing, so a paused or stopped bar shows only the
            // fill.
            if (mIsPlaying) {
                // Adjust and position the glow image at the endings of the fill:
                mEndGlow.setVisible(true);
                if (progress < PROGRESS_TO_FULL_ALPHA) {
                    // Upscale and gradual fade in the glow bitmap from the start:
                    float alpha = progress / PROGRESS_TO_FULL_ALPHA;
                    mEndGlow.setScaling(alpha);
                    mEndGlow.setAlpha((int) (255 * alpha));
                    currentlength -= mGlowXadjust * alpha;
                    if (currentlength < 0) {
                        currentlength = 0.0f;
                    }
                } else {
                    // After a set progress fraction, place the glow on the full length of the fill
                    // without applying any scaling and alpha levels:
                    mEndGlow.setAlpha(255);
                    mEndGlow.setScaling(1.0f);
                    currentlength -= mGlowXadjust;
                    if (currentlength < 0) {
                        currentlength = 0.0f;
                    }
                }
            } else {
                mEndGlow.setVisible(false);
            }

            // In right-to-left layouts the glow anchors at the fill's left edge, because the
            // mirrored bar fills the other way.
            mProgressFill.setSize(currentlength, mProgressFill.getHeight());
            // Adjust datum of glow bitmap for RtL alphabets
            if (mIsRtlAlphabet) {
                mEndGlow.setPosition(
                        mProgressFill.getX(0), mProgressFill.getY(0) + mGlowYadjust);
            } else {
                mEndGlow.setPosition(
                        mProgressFill.getX(1), mProgressFill.getY(0) + mGlowYadjust);
            }
        }
    }

    /**
     * Writes the cached artist and title into the labels, shares the container width between them,
     * and lays out artist, spacer and title as a chain. The first label is placed so the whole
     * group is centred.
     */
    private void updateTrackLabel() {
        if (mLayoutCreated) {
            if (sTrackArtist == null) {
                sTrackArtist = "";
            }
            if (sTrackTitle == null) {
                sTrackTitle = "";
            }

            mTrackLabelArtist.setText(sTrackArtist);
            mTrackLabelTitle.setText(sTrackTitle);

            // The labels are measured after setText, so the widths passed to
            // calculateArtistTitleWidths are the natural text widths.
            float availableSpace = mTrackContainer.getWidth() - mTrackArtistSpacer.getWidth();
            float[] labelWidths = calculateArtistTitleWidths(availableSpace);
            float artistWidth = labelWidths[0];
            float titleWidth = labelWidths[1];
            mTrackLabelArtist.setSize(artistWidth, mTrackLabelArtist.getHeight());
            mTrackLabelTitle.setSize(titleWidth, mTrackLabelTitle.getHeight());

            float combinedLength = mTrackLabelArtist.getWidth()
                    + mTrackLabelTitle.getWidth() + mTrackArtistSpacer.getWidth();
            float textStart;
            float textEnd;
            // Adjust item for second layer placement dependently of reversion of direction
            // of text alignment.
            float pivotPoint;
            // The pivot centres the group: with a combined width of 100 in a 200 px container it
            // is 0.25 for left-to-right and 0.75 for right-to-left.
            if (mIsRtlAlphabet) {
                textStart = 1f;
                textEnd = 0f;
                pivotPoint = 0.5f + (combinedLength / mTrackContainer.getWidth()) * 0.5f;
            } else {
                textStart = 0f;
                textEnd = 1f;
                pivotPoint = 0.5f - (combinedLength / mTrackContainer.getInnerWidth()) * 0.5f;
            }
            // Put the Artist label alone on the first layer, the second layer
            // will contain the other labels.
            mTrackLabelArtist.layoutInside(mTrackContainer, pivotPoint, .5f, textStart, .5f);
            mTrackArtistSpacer.layout(mTrackLabelArtist, textEnd, .5f, textStart, .5f);
            mTrackLabelTitle.layout(mTrackArtistSpacer, textEnd, .5f, textStart, .5f);

            // The visibility check only runs while visible, so the container hidden in
            // createLayout stays hidden until the view is started.
            if (mVisible) {
                Resources res = mContext.getResources();
                if (getWidth() <= res.getDimension(R.dimen.width_limit_hide_text)) {
                    mTrackContainer.setVisible(false);
                } else {
                    mTrackContainer.setVisible(true);
                }
            }

            postInvalidate();
        }
    }

    /**
     * Returns artist and title widths that fit the available space. Only an overflowing label is
     * shortened: with 200 px available, 150 and 80 become 120 and 80, and 150 and 150 become 100
     * and 100.
     */
    private float[] calculateArtistTitleWidths(float availableSpace) {
        float wArtist = mTrackLabelArtist.getWidth();
        float wTitle = mTrackLabelTitle.getWidth();

        // If both labels do not fit, shorten the one that takes more than half of the space.
        if (wArtist + wTitle > availableSpace) {
            if (wArtist > availableSpace * 0.5f) {
                if (wTitle > availableSpace * 0.5f) {
                    // Both labels are too long, split the space evenly.
                    wArtist = wTitle = 0.5f * availableSpace;
                } else {
                    // Artist label will fill remaining space
                    wArtist = availableSpace - wTitle;
                }
            } else {
                // Title label will fill remaining space
                wTitle = availableSpace - wArtist;
            }
        }
        return new float[] {wArtist, wTitle};
    }

    /**
     * Requests album art at the default art's size and a logo scaled from mWalkmanIcon, 55 percent
     * in landscape and 70 percent in portrait, so a 100 px icon asks for 55 or 70 px. Results
     * arrive in onAlbumArtFetched and onIconUpdated.
     */
    private void updateAlbumArt() {
        if (mLayoutCreated) {
            mService.getAlbumArt(mDefaultAlbumArt.getWidth(), mDefaultAlbumArt.getHeight());
            int size = mWalkmanIcon.getWidth();
            if (Util.isOrientationLandscape(mContext)) {
                size = Math.round(size * .55f);
            } else {
                size = Math.round(size * .7f);
            }
            mService.getIcon(size, size);
        }
    }

    /**
     * Re-anchors the time base so now minus mStartPlayTime equals the reported position. It
     * restarts the tick schedule one second out and sets the elapsed label and bar. Without a
     * known duration nothing changes.
     */
    private void updatePosition(long position) {
        if (mDuration > 0) {
            long now = System.currentTimeMillis();
            mStartPlayTime = now - position;
            mNextTime = 1000 + now;
            removeCallbacks(mInvalidateRunnable);
            mWaitingInvalidate = false;

            mElapsedLabel.setText(TimeFormat.getFormattedTime(now - mStartPlayTime, false));

            // As in updateProgress, positions up to 900 ms show an empty bar.
            if (position > 900) {
                setProgress(((float) position) / mDuration);
            } else {
                setProgress(0);
            }
        }
    }

    /**
     * Asks for names, duration and position together; each answer arrives in its own callback.
     */
    private void refreshTrackInfo() {
        if (mLayoutCreated) {
            mService.getTrackInfo();
            mService.duration();
            mService.position();
        }
    }

    /**
     * Stops all scheduled redraws and the no-track retry, and resets mFirstTime so the next
     * playing-state update starts the progress. A cancel event releases any button held down, and
     * the receivers are unregistered. The service binding is left to onDefocus.
     */
    public void onPause() {
        removeCallbacks(mInvalidateRunnable);
        removeCallbacks(mNoTrackAvailable);
        mWaitingInvalidate = false;
        mStartedProgress = false;
        mFirstTime = true;

        if (mLayoutCreated) {
            // The cancel is only sent when the components exist to receive it.
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }

        if (mIsRegistered) {
            mContext.unregisterReceiver(mMediaPlaybackListener);
            mContext.unregisterReceiver(mSDCardEventsListener);
            mIsRegistered = false;
        }
    }

    public void onStop() {
    }

    /**
     * These two only mark the view visible; nothing here clears mVisible.
     */
    public void onStart() {
        mVisible = true;
    }

    public void onResume() {
        mVisible = true;
    }

    /**
     * Unbinds the service, releases pressed buttons and hides the spinner, and makes later
     * playback errors silent until the user presses play again.
     */
    public void onDefocus() {
        if (mService != null) {
            mService.unbindFromService(mContext);
        }

        if (mLayoutCreated) {
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }

        stopBufferingAnimation();
        mUserHasInteracted = false;
    }

    /**
     * Registers the receivers and binds the service. Binding leads to onNotifyConnected and then
     * onPathUpdated, which loads the current track. mFirstToBePrepared makes the first prepare
     * broadcast redundant with that load.
     */
    public void onFocus() {
        registerBroadcastReceivers();
        mService.bindToService(mContext, this);
        mFirstToBePrepared = true;
        if (mIsPlaying) {
            mStartedProgress = true;
        }
    }

    public void onDestroy() {
        mService.close();
    }

    /**
     * Registers the playback and storage receivers once; onPause undoes this and clears the flag.
     */
    private void registerBroadcastReceivers() {
        if (!mIsRegistered) {
            mIsRegistered = true;

            // Intents for the Music application broadcast sender
            IntentFilter f = new IntentFilter();
            f.addAction(TRACK_STARTED_INTENT);
            f.addAction(TRACK_PAUSED_INTENT);
            f.addAction(TRACK_TO_BE_PREPARED_INTENT);
            f.addAction(TRACK_PREPARED_INTENT);
            f.addAction(TRACK_PLAYERROR_INTENT);
            f.addAction(TRACK_SEEKED_INTENT);

            IntentFilter sdcardFilter = new IntentFilter();
            sdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            sdcardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // The storage filter only matches intents whose data uses the "file" scheme, so
            // mSDCardEventsListener always has data to compare.
            sdcardFilter.addDataScheme("file");

            mContext.registerReceiver(mMediaPlaybackListener, f);
            mContext.registerReceiver(mSDCardEventsListener, sdcardFilter);
        }
    }

    /**
     * Takes names from the broadcast extras. When they changed, new album art is requested, and
     * the duration and position are always re-queried so the progress matches the new track.
     */
    private void fetchTrackData(Intent intent) {
        mNewArtistName = intent.getStringExtra(EXTRA_ARTIST_NAME);
        mNewTrackName = intent.getStringExtra(EXTRA_TRACK_NAME);
        if (updateTrackInfoIfNeeded()) {
            updateAlbumArt();
        }
        mService.duration();
        mService.position();
    }

    /**
     * Only the play state is re-queried; the answer arrives in onPlayingStateUpdated, which swaps
     * the play/pause images.
     */
    public void refresh() {
        if (mLayoutCreated) {
            mService.isPlaying();
        }
        postInvalidate();
    }

    /**
     * Once connected, the path query decides whether there is a track to show.
     */
    @Override
    public void onNotifyConnected(boolean notifyConnected) {
        mService.getPath();
    }

    /**
     * A non-null path means a track is loaded, so its state, names and art are fetched. A null
     * path retries once after 700 ms through mNoTrackAvailable.
     */
    @Override
    public void onPathUpdated(Object path) {
        if (path != null) {
            refresh();
            refreshTrackInfo();
            updateAlbumArt();
            mFirstToBePrepared = false;
        } else {
            // No track path yet, refresh again after a delay
            postDelayed(mNoTrackAvailable, 700);
        }
    }

    /**
     * Null names are ignored here, keeping the previous value, while onTrackInfoUpdated passes
     * nulls on to be normalised.
     */
    @Override
    public void onArtistNameUpdated(String artistName) {
        if (artistName != null) {
            mNewArtistName = artistName;
            updateTrackInfoIfNeeded();
        }
    }

    @Override
    public void onTrackNameUpdated(String trackName) {
        if (trackName != null) {
            mNewTrackName = trackName;
            updateTrackInfoIfNeeded();
        }
    }

    @Override
    public void onTrackInfoUpdated(String artistName, String trackName) {
        mNewArtistName = artistName;
        mNewTrackName = trackName;
        updateTrackInfoIfNeeded();
    }

    /**
     * Always updates the play/pause images; only the first update after onPause or construction
     * may start the progress timer.
     */
    @Override
    public void onPlayingStateUpdated(boolean isPlaying) {
        mPlayPauseButton.refresh(isPlaying);
        // Start the progression only on the first playing state update.
        if (isPlaying && mFirstTime) {
            mStartedProgress = true;
        }
        mFirstTime = false;
    }

    /**
     * Negative positions are treated as 0.
     */
    @Override
    public void onPositionUpdated(long position) {
        mNewPosition = position >= 0 ? position : 0;
        updatePosition(mNewPosition);
        postInvalidate();
    }

    /**
     * Setting mStartPlayTime to 0 pauses progress until the next position update sets it again. A
     * duration of zero or less clears both labels and the bar.
     */
    @Override
    public void onDurationUpdated(long duration) {
        mDuration = duration;
        mStartPlayTime = 0;
        // Without a duration, clear the time labels and the progress
        if (mDuration <= 0) {
            mDuration = 0;
            mDurationLabel.setText("");
            mElapsedLabel.setText("");
            setProgress(0);
        } else {
            mDurationLabel.setText(TimeFormat.getFormattedTime(mDuration, false));
        }
    }

    @Override
    public void onPlayModeUpdated(boolean isPlayQMode) {
        return;
    }

    /**
     * A null icon falls back to the decoded default. After layout, the logo is re-anchored to the
     * inner right edge, or to the left edge for right-to-left, because a differently sized icon
     * would move its placement.
     */
    @Override
    public void onIconUpdated(Bitmap icon) {
        if (icon != null) {
            mWalkmanLogo.setBitmap(icon);
        } else {
            mWalkmanLogo.setBitmap(mWalkmanIcon);
        }
        if (mLayoutCreated) {
            if (mIsRtlAlphabet) {
                mWalkmanLogo.setPosition(mBackground.getInnerX(0.0f), mWalkmanLogo.getY(), 0f,
                        mWalkmanLogo.getPivotPointY());
            } else {
                mWalkmanLogo.setPosition(mBackground.getInnerX(1.0f), mWalkmanLogo.getY(), 1f,
                        mWalkmanLogo.getPivotPointY());
            }
        }
    }

    /**
     * The art is not shown here. The next onDraw decides, through updateAlbumArtAnimationStates,
     * whether to flip to it or swap it in directly.
     */
    @Override
    public void onAlbumArtFetched(Bitmap albumArt) {
        mNewAlbumArt = albumArt;
        mAnimateAlbum = true;
        postInvalidate();
    }

    /**
     * Normalises the pending names, stores them in the static cache, refreshes the labels, and
     * returns true when the title, or a real artist name, differs from what was shown. A missing,
     * empty or unknown artist becomes the unknown_artist string, and a missing title blanks both.
     */
    private boolean updateTrackInfoIfNeeded() {
        boolean updateNeeded = false;

        if (mNewTrackName != null) {
            if (mNewArtistName != null && !mNewArtistName.equals("")
                    && !mNewArtistName.equals(MediaStore.UNKNOWN_STRING)) {
                if (!mNewArtistName.equals(sTrackArtist)) {
                    updateNeeded = true;
                }
            } else {
                // A placeholder artist does not count as a change by itself; only the title
                // comparison below can mark the update.
                mNewArtistName = mContext.getResources().getString(R.string.unknown_artist);
            }
        } else {
            // With no title, a missing artist becomes an empty string, and an artist that is
            // present is kept as given.
            mNewTrackName = "";
            if (mNewArtistName == null) {
                mNewArtistName = "";
            }
        }

        if (!mNewTrackName.equals(sTrackTitle)) {
            updateNeeded = true;
        }

        if (updateNeeded) {
            mTrackInfoUpdated = true;
        }

        // The cache is overwritten even when nothing changed, so the next comparison is against
        // the latest values.
        sTrackArtist = mNewArtistName;
        sTrackTitle = mNewTrackName;

        updateTrackLabel();

        return updateNeeded;
    }

    /**
     * Shows mNewAlbumArt, or the default art when it is null. setImage is skipped when that bitmap
     * is already shown.
     */
    private void updateAlbumArtBitmap() {
        if (mAlbumArt != null) {
            if (mNewAlbumArt == null) {
                if (mAlbumArt.getImage() != mDefaultAlbumArt) {
                    mAlbumArt.setImage(mDefaultAlbumArt);
                }
            } else {
                if (mAlbumArt.getImage() != mNewAlbumArt) {
                    mAlbumArt.setImage(mNewAlbumArt);
                }
            }
        }
    }

    /**
     * Play/pause toggle that holds both image pairs and shows the pause pair while playing. It
     * also owns mIsPlaying, which the rest of the view reads.
     */
    private class MusicWidgetPlayButton extends MusicWidgetButton {
        private Bitmap playReleased;

        private Bitmap playPressed;

        private Bitmap pauseReleased;

        private Bitmap pausePressed;

        public MusicWidgetPlayButton(MusicWidgetView view) {
            super(view, null, null);
            setFiltering(true);
        }

        /**
         * Starts with the play pair and records both pairs for later refresh calls.
         */
        public void setImages(MusicWidgetView view, Bitmap playReleased, Bitmap playPressed,
                Bitmap pauseReleased, Bitmap pausePressed) {
            super.setStateImages(playReleased, playPressed);
            this.playReleased = playReleased;
            this.playPressed = playPressed;
            this.pauseReleased = pauseReleased;
            this.pausePressed = pausePressed;
        }

        @Override
        public void onPress(float x, float y) {
            super.onPress(x, y);
        }

        @Override
        public void onRelease(float x, float y) {
            super.onRelease(x, y);
        }

        /**
         * Pausing only sends the command. Playing also marks user interaction, arms the spinner,
         * and rebuilds the time base from the last known position, with progress halted until the
         * TRACK_STARTED broadcast sets mStartedProgress.
         */
        @Override
        public void onClick(float x, float y) {
            if (mIsPlaying) {
                mService.pause();
            } else {
                mUserHasInteracted = true;
                startBufferingAnimation();
                mService.play();
                long now = System.currentTimeMillis();
                mStartPlayTime = now - mNewPosition;
                mNextTime = 1000 + now;
                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;
                mStartedProgress = false;
            }

            updateImage();
        }

        /**
         * Swaps images and updates mIsPlaying; stopping also resets any scale left over from a
         * press.
         */
        public void refresh(boolean playing) {
            if (playing) {
                setStateImages(pauseReleased, pausePressed);
                mIsPlaying = true;
            } else {
                setStateImages(playReleased, playPressed);
                mIsPlaying = false;
                setScaling(1.0f);
            }
        }

        /**
         * Replaces all four images, as the highlight code does, and re-applies them for the
         * current play state at once.
         */
        public void setStateImages(Bitmap playReleased, Bitmap playPressed,
                                Bitmap pauseReleased, Bitmap pausePressed) {
            this.playReleased = playReleased;
            this.playPressed = playPressed;
            this.pauseReleased = pauseReleased;
            this.pausePressed = pausePressed;
            refresh(mIsPlaying);
        }
    }

    /**
     * Spinner image that turns itself 10 degrees every 33 ms, about 300 degrees per second, on its
     * own Handler. It invalidates the owning view each step.
     */
    private static class AnimatingImage extends RotatingImage {
        private final View mView;
        boolean mIsAnimating;

        public AnimatingImage(Bitmap image, View view) {
            super(image);
            mView = view;
        }

        private final Handler mHandler = new Handler();

        private Runnable mAnimationRunnable = new Runnable() {

            @Override
            public void run() {
                setRotation(0.0f, 0.0f, getZAxisRotation() - 10.0f);
                mHandler.postDelayed(mAnimationRunnable, 33);
                mView.invalidate();
            }
        };

        /**
         * Guarded by mIsAnimating, so repeated starts do not post extra runnables that would speed
         * the spin up.
         */
        public void startAnimation() {
            if (!mIsAnimating) {
                mHandler.post(mAnimationRunnable);
                mIsAnimating = true;
                setVisible(true);
            }
        }

        /**
         * Removes the pending step, hides the image and redraws once so it disappears.
         */
        public void stopAnimation() {
            mHandler.removeCallbacks(mAnimationRunnable);
            mIsAnimating = false;
            setVisible(false);
            mView.invalidate();
        }
    }

    /**
     * Only when the service is connected: the spinner appears if nothing answers within 500 ms,
     * and it is forced off after 5 s. Any playback broadcast cancels both through
     * stopBufferingAnimation.
     */
    private void startBufferingAnimation() {
        if (mService.isConnected()) {
            // Show the buffering animation after a short delay and stop it after a timeout.
            postDelayed(mStartAnimationRunnable, 500);
            postDelayed(mStopAnimationRunnable, 5000);
        }
    }

    /**
     * Cancels both delayed runnables, then, once the components exist, restores the play button to
     * full opacity and stops the spinner.
     */
    private void stopBufferingAnimation() {
        removeCallbacks(mStartAnimationRunnable);
        removeCallbacks(mStopAnimationRunnable);
        if (mLayoutCreated) {
            mPlayPauseButton.setAlpha(255);
            mBufferImage.stopAnimation();
        }
    }
}
