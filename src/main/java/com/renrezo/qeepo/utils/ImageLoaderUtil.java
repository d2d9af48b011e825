/*
 * Builds Universal Image Loader display options for plain, rounded-square and circular images. All
 * three factories share a light grey loading placeholder, the missing drawable for empty URIs and
 * failures, EXIF orientation handling, and memory plus disk caching. They differ only in the
 * displayer they set. Each call builds a new options object.
 */
package com.renrezo.qeepo.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.utils.image.RoundedBitmapWithBorderDisplayer;

public class ImageLoaderUtil {

    public static DisplayImageOptions getGlobalOption() {
        // ARGB literal with alpha 0xE1 out of 0xFF, so the grey placeholder is slightly
        // translucent.
        int lightGrey = 0xE1E1E1E1;
        ColorDrawable cd = new ColorDrawable(lightGrey);

        return new DisplayImageOptions.Builder()
                .showImageOnLoading(cd)
                .showImageForEmptyUri(R.drawable.missing)
                .showImageOnFail(R.drawable.missing)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

    }

    /**
     * radius is passed unchanged to SquareRoundedBitmapDisplayer, with no dp conversion.
     */
    public static DisplayImageOptions getSquareRoundOption(int radius) {
        int lightGrey = 0xE1E1E1E1;
        ColorDrawable cd = new ColorDrawable(lightGrey);

        return new DisplayImageOptions.Builder()
                .showImageOnLoading(cd)
                .showImageForEmptyUri(R.drawable.missing)
                .showImageOnFail(R.drawable.missing)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SquareRoundedBitmapDisplayer(radius))
                .build();

    }

    /**
     * border is passed through as given, while the fixed 30 dp is converted, e.g. to 60.0 px at
     * density 2.0, and handed to RoundedBitmapWithBorderDisplayer together with white.
     */
    public static DisplayImageOptions getCircleOption(Resources resources, int border) {

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                resources.getDisplayMetrics());
        int lightGrey = 0xE1E1E1E1;
        ColorDrawable cd = new ColorDrawable(lightGrey);

        return new DisplayImageOptions.Builder()
                .showImageOnLoading(cd)
                .showImageForEmptyUri(R.drawable.missing)
                .showImageOnFail(R.drawable.missing)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapWithBorderDisplayer(px, border, Color.WHITE))
                .build();
    }
}
