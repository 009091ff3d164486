/*
 * Converts the NV21 bytes inside the rect to colours and lets Bitmap.compress write the JPEG;
 * unlike Android's YuvImage, it ignores the image's format and strides and does not reject a rect
 * outside the image.
 */
package com.example.dragmagic.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the Android host's JPEG encoder of YuvImage, which Robolectric leaves empty.
 * A Robolectric shadow, registered in robolectric.properties: it turns the NV21 bytes inside
 * the rect into colours (BT.601, full range) and lets Bitmap.compress write the JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        int chromaStart = width * realYuvImage.getHeight();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * width + x] & 0xff;
                int vu = chromaStart + (y / 2) * width + (x & ~1);
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                colors[i++] = 0xff000000
                        | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344136f * u - 0.714136f * v) << 8
                        | clamp(luma + 1.772f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(),
                Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
