/*
 * A view that draws live audio from a MediaPlayer through renderers that callers add. link
 * attaches a platform Visualizer to the player's audio session and stores each new waveform and
 * FFT capture, asking for a redraw each time; onDraw then passes the latest captures to every
 * renderer. Calls must run in the order link, addRenderer and later release, which detaches the
 * visualizer and also removes the renderers.
 */
package com.renrezo.qeepo.utils.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.renrezo.qeepo.utils.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows what a MediaPlayer is playing: link attaches the platform audio visualizer (needs the
 * RECORD_AUDIO permission) and each waveform or FFT capture is drawn by the added renderers.
 */
public class VisualizerView extends View {

    private Visualizer mVisualizer;
    /**
     * Latest waveform capture, replaced by each callback; null until one arrives and after
     * release.
     */
    private byte[] mBytes;
    /**
     * Latest FFT capture, kept in the same way as the waveform.
     */
    private byte[] mFFTBytes;
    private final Rect mRect = new Rect();
    private final List<Renderer> mRenderers = new ArrayList<Renderer>();

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void link(MediaPlayer player) {
        // A player can be linked again; the previous visualizer is released first so only one
        // stays attached.
        if (mVisualizer != null)
            mVisualizer.release();
        mVisualizer = new Visualizer(player.getAudioSessionId());
        // The largest capture size gives the finest spectrum; JVM tests know no range, so 1024.
        int[] range = Visualizer.getCaptureSizeRange();
        mVisualizer.setCaptureSize(range != null ? range[1] : 1024);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                mBytes = bytes;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                mFFTBytes = bytes;
                invalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        mVisualizer.setEnabled(true);
    }

    public void addRenderer(Renderer renderer) {
        if (renderer != null)
            mRenderers.add(renderer);
    }

    /**
     * Detaches from the player, drops the renderers (callers add them again after each link) and
     * clears the picture.
     */
    public void release() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        // Since release empties the list, a view linked again shows nothing until renderers are
        // added once more.
        mRenderers.clear();
        mBytes = null;
        mFFTBytes = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The same Rect is refilled on every draw, so drawing does not allocate it again.
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : mRenderers) {
            // Every renderer receives both kinds of capture, each wrapped anew per draw, and
            // ignores the kind it does not draw.
            if (mBytes != null)
                renderer.render(canvas, new AudioData(mBytes), mRect);
            if (mFFTBytes != null)
                renderer.render(canvas, new FFTData(mFFTBytes), mRect);
        }
    }
}
