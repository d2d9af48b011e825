/*
 * Abstract drawing step for the audio visualizer: each subclass paints its picture into the given
 * rect, from either raw captured samples or FFT data.
 */
package com.renrezo.qeepo.utils.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.renrezo.qeepo.utils.visualizer.AudioData;
import com.renrezo.qeepo.utils.visualizer.FFTData;

/**
 * Draws one kind of picture of the captured audio into rect.
 */
public abstract class Renderer {

    public abstract void render(Canvas canvas, AudioData data, Rect rect);

    public abstract void render(Canvas canvas, FFTData data, Rect rect);
}
