/*
 * Renderer that draws an audio spectrum as a row of equal-width bars. It ignores waveform data;
 * for each FFT capture it splits the frequency bins evenly among the bars, takes each group's
 * loudest bin, converts it to decibels and scales that to a bar height.
 */
package com.renrezo.qeepo.utils.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renrezo.qeepo.utils.visualizer.AudioData;
import com.renrezo.qeepo.utils.visualizer.FFTData;

/**
 * Draws the FFT magnitudes as divisions bars across the width, growing from the bottom (or from
 * the top when top is true), filled with the paint.
 */
public class BarGraphRenderer extends Renderer {

    private final int mDivisions;
    private final Paint mPaint;
    private final boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        mDivisions = divisions;
        mPaint = paint;
        mTop = top;
    }

    @Override
    public void render(Canvas canvas, AudioData data, Rect rect) {
        // Bars show the spectrum only.
    }

    @Override
    public void render(Canvas canvas, FFTData data, Rect rect) {
        // bytes hold {re0, re(n/2), re1, im1, re2, im2, ...}; bins 1 to n/2-1 are shared out
        // evenly between the bars, each showing its loudest bin.
        int bins = data.bytes.length / 2 - 1;
        float barWidth = rect.width() / (float) mDivisions;
        for (int i = 0; i < mDivisions; i++) {
            // With 511 bins and 16 bars, bar 0 covers bins 1 to 31 and bar 15 covers bins 480 to
            // 511, so every bin belongs to exactly one bar.
            int from = 1 + i * bins / mDivisions, to = 1 + (i + 1) * bins / mDivisions;
            float magnitude = 0;
            // When there are fewer bins than bars a group can be empty, and from + 1 still gives
            // it one bin; k <= bins keeps the index inside the array.
            for (int k = from; k < Math.max(to, from + 1) && k <= bins; k++) {
                magnitude = Math.max(magnitude, (float) Math.hypot(data.bytes[2 * k], data.bytes[2 * k + 1]));
            }
            // In decibels: a full-scale bin (about 181) is about 45 dB and fills the height.
            float db = magnitude > 1 ? (float) (20 * Math.log10(magnitude)) : 0;
            // A magnitude of 10 is 20 dB and fills 20/45 of the height; anything louder than 45 dB
            // is capped at full height.
            float height = Math.min(1f, db / 45f) * rect.height();
            // Each bar leaves an eighth of its slot empty on either side, so bars fill three
            // quarters of their width.
            float left = rect.left + i * barWidth + barWidth / 8, right = rect.left + (i + 1) * barWidth - barWidth / 8;
            if (mTop)
                canvas.drawRect(left, rect.top, right, rect.top + height, mPaint);
            else
                canvas.drawRect(left, rect.bottom - height, right, rect.bottom, mPaint);
        }
    }
}
