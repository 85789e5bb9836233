/*
 * Picasso transformation that blurs an image by scaling it down and then running a separable box
 * blur. The first pass averages along rows and writes the result transposed; the same pass run on
 * that buffer blurs the original columns and transposes back. It recycles the source and the
 * intermediate bitmap, as Picasso requires when a new bitmap is returned.
 */
package chat.colombia.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs the image: it is scaled down by the sampling factor, then a box blur of the given radius
 * runs over its pixels, across and down.
 */
public class BlurTransform implements Transformation {

    private final int radius;
    private final int sampling;

    public BlurTransform(Context context, int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Integer division, clamped to at least one pixel; for example, 500×300 with sampling 4
        // gives 125×75. sampling must be positive, since the size is divided by it.
        int w = Math.max(1, source.getWidth() / sampling);
        int h = Math.max(1, source.getHeight() / sampling);
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        // Copied to a mutable ARGB_8888 bitmap so the pixels can be read as packed ints and
        // written back. createScaledBitmap can return the source itself when the size is
        // unchanged, hence the identity check before recycling.
        Bitmap result = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != source)
            scaled.recycle();
        source.recycle();

        int[] pixels = new int[w * h];
        int[] turned = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        blurRows(pixels, turned, w, h, radius);
        // After the first pass, turned holds w rows of length h. Passing h and w as width and
        // height makes the same routine blur the original columns.
        blurRows(turned, pixels, h, w, radius);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel of src with the radius pixels to each side in its row (edges repeated)
     * and writes the rows of src as the columns of dst, so a second call blurs the other way.
     */
    private static void blurRows(int[] src, int[] dst, int w, int h, int radius) {
        // The window spans 2*radius+1 pixels; for example, radius 2 averages 5 pixels.
        int div = 2 * radius + 1;
        int[] sum = new int[4];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int c = 0; c < 4; c++) {
                sum[c] = 0;
                // Starting sums for x = 0. Offsets below 0 clamp to the first pixel, which repeats
                // the edge.
                for (int i = -radius; i <= radius; i++)
                    sum[c] += src[row + Math.min(Math.max(i, 0), w - 1)] >>> (c * 8) & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                // Sliding window: after pixel x is written, the pixel entering at x+radius+1 is
                // added and the one leaving at x-radius is dropped, both clamped to the row. Each
                // pixel therefore costs the same work whatever the radius.
                int in = src[row + Math.min(x + radius + 1, w - 1)];
                int out = src[row + Math.max(x - radius, 0)];
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    // Each 8-bit channel, alpha included, is averaged on its own, and the integer
                    // division truncates.
                    pixel |= (sum[c] / div) << (c * 8);
                    sum[c] += (in >>> (c * 8) & 0xFF) - (out >>> (c * 8) & 0xFF);
                }
                // Transposed write: pixel (x, y) goes to row x, column y of a buffer whose rows
                // have length h.
                dst[x * h + y] = pixel;
            }
        }
    }

    @Override
    public String key() {
        // The key includes both parameters, so Picasso's cache keeps results with different blur
        // settings apart.
        return "blur(" + radius + "," + sampling + ")";
    }
}
