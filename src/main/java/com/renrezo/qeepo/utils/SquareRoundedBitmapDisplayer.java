/*
 * Image-loader displayer that crops each loaded bitmap to its centred square before the library
 * rounds and shows it.
 */
package com.renrezo.qeepo.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Centre-crops the image to a square, then rounds its corners by radius pixels.
 */
public class SquareRoundedBitmapDisplayer extends RoundedBitmapDisplayer {

    public SquareRoundedBitmapDisplayer(int radius) {
        super(radius);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For a 300×200 bitmap, size is 200, the crop starts at x 50, y 0, and the middle 200×200
        // is kept.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        super.display(square, imageAware, loadedFrom);
    }
}
