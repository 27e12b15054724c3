/*
 * A FrameLayout that stacks a SurfaceView, a title label at the top and a bottom row of three text
 * buttons, all built in code. setSource creates one MediaPlayer on first use, wires its prepare,
 * completion and size listeners once, and reuses it through reset for later sources. The prepared
 * flag gates playback calls until the asynchronous prepare finishes. The surface callbacks attach
 * or detach the display as the surface comes and goes, so setSource and surface creation may
 * happen in either order. Every state change ends in updateScreenOn, which copies isPlaying onto
 * the window's keep-screen-on flag, and detaching the view releases the player.
 */
package com.brarifen.VideoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarifen.AppActivities.VideoPlayerActivity;

import java.io.IOException;

/**
 * Video view of main_video_player: plays a Uri through Android's MediaPlayer on a SurfaceView,
 * with a title bar on top and Previous / Play-Pause / Next controls at the bottom. A tap on the
 * video shows or hides both bars.
 */
public class BetterVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {

    /** Title label of the most recently created player; VideoPlayerActivity writes the file name. */
    public static TextView titleView;

    private final SurfaceView surfaceView;
    private final LinearLayout controlsLayout;
    private final TextView playPauseButton;

    /**
     * Null until the first setSource and again after onDetachedFromWindow releases it; every
     * method checks for null before using it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Holds the holder only while the surface exists, so setSource can hand it straight to the
     * player.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Null until attachWindow is called, and updateScreenOn does nothing while it is.
     */
    private Window window;

    private boolean autoPlay = false;
    private boolean hideControlsOnPlay = false;
    /**
     * False from setSource until the prepared listener fires; start and pause are only valid on a
     * prepared MediaPlayer, and this flag guards them.
     */
    private boolean prepared = false;

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // Added first, so FrameLayout draws the title and the controls on top of the video.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x99000000);
        titleView.setTextSize(16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // At density 2.0, 12 dp gives 24 pixels of padding on each side.
        int pad = dp(12);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        controlsLayout = new LinearLayout(context);
        controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        controlsLayout.setBackgroundColor(0x99000000);
        TextView previousButton = addControl("Previous");
        playPauseButton = addControl("Play");
        TextView nextButton = addControl("Next");
        addView(controlsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Previous and Next go to static methods of VideoPlayerActivity; this view never changes
        // the source itself.
        previousButton.setOnClickListener(v -> VideoPlayerActivity.playPrevious());
        nextButton.setOnClickListener(v -> VideoPlayerActivity.playNext());
        playPauseButton.setOnClickListener(v -> {
            if (isPlaying()) {
                pause();
            } else {
                start();
            }
        });
        // A tap on the video toggles the title and control bars.
        setOnClickListener(v -> setControlsVisible(controlsLayout.getVisibility() != View.VISIBLE));
    }

    private TextView addControl(String label) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dp(14), 0, dp(14));
        // Zero width with weight 1 splits the row into three equal columns, whatever the label
        // lengths.
        controlsLayout.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private int dp(int value) {
        // The result is rounded to the nearest pixel: 14 dp at density 2.75 is 38.5, which rounds
        // to 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Read when the prepared listener fires, so it must be set before setSource for the first
     * video to start by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
        this.hideControlsOnPlay = hideControlsOnPlay;
    }

    /** The window is kept on while the video plays. */
    public void attachWindow(Window window) {
        this.window = window;
        updateScreenOn();
    }

    /** Opens the source and prepares it; playback starts when prepared if auto-play is on. */
    public void setSource(Uri source) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // The listeners are attached only when the player is created; later sources reuse this
            // player.
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                if (autoPlay) {
                    start();
                }
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                playPauseButton.setText("Play");
                // On completion the player no longer plays, so the controls come back and the
                // keep-screen-on flag is cleared.
                setControlsVisible(true);
                updateScreenOn();
            });
            mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> fitVideo(width, height));
        } else {
            // reset returns the player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
        // Cleared before the new prepare, so a start call made while loading is ignored instead of
        // acting on the old video.
        prepared = false;
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        try {
            mediaPlayer.setDataSource(getContext(), source);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("BetterVideoPlayer", "Cannot open " + source, e);
        }
    }

    /** Stops the current video so that a new source can be set. */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        playPauseButton.setText("Play");
        setControlsVisible(true);
        updateScreenOn();
    }

    public void start() {
        // Does nothing before preparation, so tapping Play while a video loads has no effect.
        if (mediaPlayer == null || !prepared) {
            return;
        }
        mediaPlayer.start();
        playPauseButton.setText("Pause");
        if (hideControlsOnPlay) {
            setControlsVisible(false);
        }
        updateScreenOn();
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // The label, the controls and the screen flag are updated even when nothing was playing.
        playPauseButton.setText("Play");
        setControlsVisible(true);
        updateScreenOn();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    private void setControlsVisible(boolean visible) {
        // Hidden means GONE rather than INVISIBLE; the tap handler compares against VISIBLE, so
        // any hidden state toggles back to shown.
        int visibility = visible ? View.VISIBLE : View.GONE;
        controlsLayout.setVisibility(visibility);
        titleView.setVisibility(visibility);
    }

    private void updateScreenOn() {
        if (window == null) {
            return;
        }
        if (isPlaying()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Sizes the surface to the video's aspect ratio inside this view. */
    private void fitVideo(int videoWidth, int videoHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // A zero size means the video or this view has not been measured yet; returning here also
        // avoids dividing by zero.
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        // Cross-multiplying compares the aspect ratios in integers. Example: a 1920x1080 video in
        // a 1080x1920 view gives 3686400 > 1166400, so the width is 1080 and the height is
        // 1080*1080/1920 = 607.
        if (videoWidth * viewHeight > viewWidth * videoHeight) {
            params.width = viewWidth;
            params.height = viewWidth * videoHeight / videoWidth;
        } else {
            // For a relatively taller video the height fills the view and the width shrinks; the
            // CENTER gravity set at creation keeps the surface centered.
            params.width = viewHeight * videoWidth / videoHeight;
            params.height = viewHeight;
        }
        surfaceView.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mediaPlayer != null && prepared) {
            // Posted so that the new layout params are applied after the current layout pass
            // rather than during it.
            post(() -> fitVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            // The destroyed surface can no longer be drawn on, so the player is detached from it.
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so that a later setSource builds and wires a fresh player.
            mediaPlayer = null;
        }
        prepared = false;
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
