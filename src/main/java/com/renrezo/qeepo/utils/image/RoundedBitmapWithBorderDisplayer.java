/*
 * Image-loader displayer that shows a bitmap with rounded corners inside a coloured border.
 * display wraps each loaded bitmap in a BorderDrawable, which lets the library's rounded drawable
 * paint the image inset by the border width and then strokes the border over the free margin.
 * Radius, width and colour are fixed when the displayer is built and are shared by every image it
 * shows.
 */
package com.renrezo.qeepo.utils.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the image with corners rounded by radiusPx (a radius of half the view makes a circle),
 * inside a border of the given width in pixels and colour.
 */
public class RoundedBitmapWithBorderDisplayer implements BitmapDisplayer {

    private final float radius;
    private final int border;
    private final int color;

    public RoundedBitmapWithBorderDisplayer(float radiusPx, int border, int color) {
        this.radius = radiusPx;
        this.border = border;
        this.color = color;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // The drawable is set directly, so no animation is applied when the image appears.
        imageAware.setImageDrawable(new BorderDrawable(bitmap, radius, border, color));
    }

    /**
     * The library's rounded drawable, inset by the border width, with the border drawn around it.
     */
    private static class BorderDrawable extends RoundedBitmapDisplayer.RoundedDrawable {
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int border;

        BorderDrawable(Bitmap bitmap, float radius, int border, int color) {
            // The radius is truncated to whole pixels, 12.7 giving 12; the border width goes in as
            // the library's margin, leaving that much room on each side for the stroke.
            super(bitmap, (int) radius, border);
            this.border = border;
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(border);
            borderPaint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            RectF rect = new RectF(getBounds());
            // A stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the bounds.
            rect.inset(border / 2f, border / 2f);
            // The image's corners are inset by the full border width, so the border's centreline
            // needs a radius half a border larger to run beside them.
            canvas.drawRoundRect(rect, cornerRadius + border / 2f, cornerRadius + border / 2f, borderPaint);
        }
    }
}
