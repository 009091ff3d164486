/*
 * Runs ImageUtil on a photo named by system properties: prints its EXIF rotation, decodes it, and
 * saves a face crop and a palm crop into the output folder. When a raw NV21 frame is also given,
 * it is turned 90 degrees and then decoded as a preview picture.
 */
package com.example.dragmagic.camera;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Example, not a test: runs ImageUtil on a picture of your own, as a camera screen does.
 * mvn -q test -Dtest=ImageUtilExample -Dimage=PHOTO.jpg -Dout=FOLDER [-Dnv21=FRAME -Dwidth=W -Dheight=H]
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilExample {

    @Test
    public void run() throws IOException {
        String image = System.getProperty("image");
        String out = System.getProperty("out");
        // The folder must exist first, because saveImgBitmap returns null for a folder that is
        // missing.
        new File(out).mkdirs();
        System.out.println("EXIF rotation of " + image + ": " + ImageUtil.getImageDegrees(image));
        Bitmap photo = ImageUtil.getSmallBitmap(image);
        save(ImageUtil.cropFaceBitmap(photo, true), out, "face");
        save(ImageUtil.cropPalmBitmap(photo), out, "palm");

        String nv21 = System.getProperty("nv21");
        if (nv21 != null) {
            int width = Integer.parseInt(System.getProperty("width"));
            int height = Integer.parseInt(System.getProperty("height"));
            byte[] frame = ImageUtil.rotateNV21Degree90(Files.readAllBytes(Paths.get(nv21)), width, height);
            // Width and height swap here because the turned frame is height pixels wide and width
            // pixels tall.
            save(ImageUtil.onYuvToImage(frame, height, width), out, "preview");
        }
    }

    private static void save(Bitmap bitmap, String out, String name) {
        String path = ImageUtil.saveImgBitmap(bitmap, out, name);
        System.out.println(path + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
