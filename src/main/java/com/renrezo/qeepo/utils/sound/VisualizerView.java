/*
 * Draws a scrolling waveform: callers push amplitudes with addAmplitude, and onDraw renders each
 * as a vertical green line centred on the view's middle row, one pixel apart. The amplitude list
 * is created in onSizeChanged, so stop and addAmplitude need the view to have been sized first.
 */
package com.renrezo.qeepo.utils.sound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {
    private static final int LINE_WIDTH = 1; // 线条宽
    private static final int LINE_SCALE = 75;// 波形放大率
    private List<Float> amplitudes; // 振幅列表
    private int width; // 宽度, in pixels
    private int height; // 高度, in pixels
    private Rect mRect = new Rect();
    private float[] mPoints;
    private Paint linePaint;
    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.GREEN); // 线条颜色
        linePaint.setStrokeWidth(LINE_WIDTH); // 线条宽度
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w; // 必须设定宽,高,否则不显示
        height = h;
        amplitudes = new ArrayList<Float>(width / LINE_WIDTH);
    }

    /**
     * 清除所有振幅
     */
    public void stop() {
        amplitudes.clear();
    }

    /**
     * 添加振幅
     */
    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude); // 加入一个新振幅
        // 超过一定数量就移除第一个
        if (amplitudes.size() * LINE_WIDTH >= width) {
            amplitudes.remove(0);
        }
    }

    /* 绘制波形 */
    @Override
    public void onDraw(Canvas canvas) {
        int centerY = height / 2; // 取得中央
        float curX = 0; // 初始化点
        // 对于列表中每一个振幅
        for (float power : amplitudes) {
            // An amplitude of 1500 gives 20 pixels, drawn from 10 below the centre to 10 above it.
            float scaledHeight = power / LINE_SCALE;
            // x advances before drawing, so the first line sits at x = 1.
            curX += LINE_WIDTH;
            // 由下面方法可见波形是对称的
            canvas.drawLine(curX, scaledHeight / 2 + centerY, curX, centerY - scaledHeight / 2, linePaint);
        }
    }


}
