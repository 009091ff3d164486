/*
 * Exercises ImageUtil's static helpers under Robolectric: JPEG saving and decoding, NV21 decoding
 * and rotation, turning, cropping and scaling, dp conversion and EXIF orientation. Test pictures
 * come from redBlue, so position checks only need to tell the red half from the blue half. Each
 * test writes into its own TemporaryFolder.
 */
package com.example.dragmagic.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A w x h picture, red on its left half and blue on its right half. */
    private static Bitmap redBlue(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = w / 2; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may be off by up to 23, which leaves room for JPEG loss and RGB_565's 5-
        // and 6-bit channels; the failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private static void assertSize(int w, int h, Bitmap bitmap) {
        assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void saveImgBitmapWritesJpegOrReturnsNull() throws Exception {
        String dir = folder.getRoot().getPath();
        String path = ImageUtil.saveImgBitmap(redBlue(40, 20), dir, "face");
        assertEquals(dir + "/I_face.jpg", path);
        Bitmap saved = ImageUtil.getSmallBitmap(path);
        assertSize(40, 20, saved);
        assertColor(Color.BLUE, saved.getPixel(35, 10));

        long before = System.currentTimeMillis();
        // An empty name is replaced by the current time in milliseconds, which cannot be earlier
        // than the time taken just before the call.
        String unnamed = ImageUtil.saveImgBitmap(redBlue(4, 4), dir, "");
        String millis = new File(unnamed).getName().replaceAll("I_|\\.jpg", "");
        assertTrue(unnamed, Long.parseLong(millis) >= before && new File(unnamed).length() > 0);

        // A folder that does not exist gives null instead of a path.
        assertNull(ImageUtil.saveImgBitmap(redBlue(4, 4), dir + "/missing", "face"));
    }

    @Test
    public void onYuvToImageDecodesNv21OrReturnsNull() {
        int w = 16, h = 8;
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved V and U bytes: 128 + 64 = 192
        // here.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                frame[y * w + x] = (byte) (x < w / 2 ? 76 : 29);
            }
        }
        for (int i = w * h; i < frame.length; i += 2) {
            // (i - w*h) % w is the byte's column within a chroma row, so the row's first 8 bytes
            // carry the left half.
            boolean left = (i - w * h) % w < w / 2;
            frame[i] = (byte) (left ? 255 : 107); // V
            frame[i + 1] = (byte) (left ? 85 : 255); // U
        }
        Bitmap bitmap = ImageUtil.onYuvToImage(frame, w, h);
        assertSize(w, h, bitmap);
        // In full-range BT.601, luma 76 with V 255 and U 85 gives about (254, 0, 0), and luma 29
        // with V 107 and U 255 gives about (0, 0, 254).
        assertColor(Color.RED, bitmap.getPixel(2, 4));
        assertColor(Color.BLUE, bitmap.getPixel(13, 4));

        // A frame with only luma bytes and no chroma gives null.
        assertNull(ImageUtil.onYuvToImage(new byte[w * h], w, h));
    }

    @Test
    public void rotateNV21Degree90TurnsLumaAndChromaClockwise() {
        // 4x2 frame: luma a..h in rows, then one row of VU pairs (V1 U1, V2 U2).
        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 21, 22};
        byte[] rotated = ImageUtil.rotateNV21Degree90(frame, 4, 2);
        // Turned clockwise, the 2x4 result reads each column from the bottom up. The single chroma
        // row splits into two one-pair rows, so its bytes keep their order.
        assertArrayEquals(new byte[] {5, 1, 6, 2, 7, 3, 8, 4, 11, 12, 21, 22}, rotated);

        // 2x4 frame: two chroma rows, which become one row read bottom to top.
        byte[] tall = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 21, 22};
        assertArrayEquals(new byte[] {7, 5, 3, 1, 8, 6, 4, 2, 21, 22, 11, 12},
                ImageUtil.rotateNV21Degree90(tall, 2, 4));
    }

    @Test
    public void adjustPhotoRotationTurnsClockwiseAndMirrorsFrontCamera() {
        Bitmap photo = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        photo.setPixel(0, 0, Color.RED);

        Bitmap back = ImageUtil.adjustPhotoRotation(photo, 0);
        assertSize(2, 4, back);
        // Clockwise, the top-left pixel (0, 0) moves to the top-right pixel (1, 0) of the 2x4
        // result.
        assertColor(Color.RED, back.getPixel(1, 0));
        assertColor(Color.WHITE, back.getPixel(1, 3));

        Bitmap front = ImageUtil.adjustPhotoRotation(photo, 1);
        assertSize(2, 4, front);
        // The front camera's result is also mirrored top to bottom, which puts red at (1, 3).
        assertColor(Color.RED, front.getPixel(1, 3));
        assertColor(Color.WHITE, front.getPixel(1, 0));
    }

    @Test
    public void bitmapByRectWidensAndClamps() {
        Bitmap origin = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
        origin.eraseColor(Color.WHITE);
        origin.setPixel(85, 0, Color.RED);
        Bitmap face = ImageUtil.bitmapByRect(origin, 300, 500, new Rect(100, 100, 200, 300));
        // The 100x200 area becomes 130 wide starting at x = 85 and 420 high starting at y = 0, as
        // the red pixel at (85, 0) landing on (0, 0) shows.
        assertSize(130, 420, face);
        assertColor(Color.RED, face.getPixel(0, 0));

        // At the edges the area is clamped to the picture.
        assertSize(300, 500,
                ImageUtil.bitmapByRect(origin, 300, 500, new Rect(10, 20, 290, 400)));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void cropFaceBitmapScalesOrCropsTheFaceBand() {
        // At xxhdpi, density 3: both pictures are halved to 700 wide. The tall one, 1200 high
        // after halving, is cut to 840, while the short one keeps its 500.
        assertSize(700, 840, ImageUtil.cropFaceBitmap(redBlue(1400, 2400), true));
        assertSize(700, 500, ImageUtil.cropFaceBitmap(redBlue(1400, 1000), true));
        Bitmap fixed = ImageUtil.cropFaceBitmap(redBlue(100, 100), false);
        // With false the picture is stretched to 900x1320, which is 300x440 dp at density 3.
        assertSize(900, 1320, fixed);
        assertColor(Color.BLUE, fixed.getPixel(800, 600));
    }

    @Test
    public void cropPalmBitmapScalesTo600Wide() {
        Bitmap palm = ImageUtil.cropPalmBitmap(redBlue(1200, 800));
        assertSize(600, 400, palm);
        assertColor(Color.RED, palm.getPixel(100, 200));
        assertColor(Color.BLUE, palm.getPixel(500, 200));
    }

    @Test
    public void cropBitmapStretchesToTheSize() {
        Bitmap scaled = ImageUtil.cropBitmap(redBlue(100, 50), 30, 70);
        // The size is forced regardless of aspect ratio, so 100x50 becomes 30x70.
        assertSize(30, 70, scaled);
        assertColor(Color.BLUE, scaled.getPixel(25, 35));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dp2pxMultipliesByDensityAndTruncates() {
        assertEquals(900, ImageUtil.dp2px(300));
        // 10.5 x 3 = 31.5, which is cut to 31 rather than rounded up.
        assertEquals(31, ImageUtil.dp2px(10.5f));
    }

    @Test
    public void getSmallBitmapDecodesAsRgb565OrReturnsNull() {
        String jpeg = ImageUtil.saveImgBitmap(redBlue(30, 10), folder.getRoot().getPath(), "palm");
        Bitmap bitmap = ImageUtil.getSmallBitmap(jpeg);
        assertSize(30, 10, bitmap);
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
        assertColor(Color.RED, bitmap.getPixel(2, 5));
        assertColor(Color.BLUE, bitmap.getPixel(28, 5));

        // A missing file gives null rather than throwing.
        assertNull(ImageUtil.getSmallBitmap(folder.getRoot() + "/missing.jpg"));
    }

    @Test
    public void getImageDegreesReadsTheOrientationTag() throws Exception {
        String photo = ImageUtil.saveImgBitmap(redBlue(8, 8), folder.getRoot().getPath(), "exif");
        int[][] cases = {
                {ExifInterface.ORIENTATION_ROTATE_90, 90},
                {ExifInterface.ORIENTATION_ROTATE_180, 180},
                {ExifInterface.ORIENTATION_ROTATE_270, 270},
                {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0},
        };
        for (int[] c : cases) {
            ExifInterface exif = new ExifInterface(photo);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            // The horizontal flip tag is not a rotation, so it reads as 0.
            assertEquals(c[1], ImageUtil.getImageDegrees(photo));
        }

        File text = folder.newFile("note.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        // A file that is not a picture and a file that does not exist both give 0.
        assertEquals(0, ImageUtil.getImageDegrees(text.getPath()));
        assertEquals(0, ImageUtil.getImageDegrees(folder.getRoot() + "/missing.jpg"));
    }
}
