/*
 * Checks where adjustRect places a face box from a 640x480 frame on the preview for each angle and
 * camera id, with mirror and flip. It also checks the result for a null box and for an angle it
 * does not handle.
 */
package com.example.dragmagic.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustRectTest {
    private static final Rect FACE = new Rect(10, 20, 30, 60);

    /** The face box from a 640x480 frame on a preview of the given size. */
    private static Rect adjust(int previewWidth, int previewHeight, int angle, int cameraId,
                               boolean mirror, boolean flip) {
        return new ImageUtil().adjustRect(FACE, 640, 480, previewWidth, previewHeight,
                angle, cameraId, mirror, false, flip);
    }

    @Test
    public void scalesAndTurnsTheBoxForEachAngleAndCamera() {
        // 0 and 180 degrees: preview 1280x960 doubles the box.
        assertEquals(new Rect(20, 40, 60, 120), adjust(1280, 960, 0, 0, false, false));
        // Camera 1 reflects the doubled box across the 1280 width: 1280 - 60 = 1220 and 1280 - 20
        // = 1260.
        assertEquals(new Rect(1220, 40, 1260, 120), adjust(1280, 960, 0, 1, false, false));
        // At 180 degrees both axes reflect: top becomes 960 - 120 = 840 and bottom becomes 960 -
        // 40 = 920.
        assertEquals(new Rect(1220, 840, 1260, 920), adjust(1280, 960, 180, 0, false, false));
        assertEquals(new Rect(20, 840, 60, 920), adjust(1280, 960, 180, 1, false, false));
        // 90 and 270 degrees: preview 480x640 keeps the scale.
        assertEquals(new Rect(420, 10, 460, 30), adjust(480, 640, 90, 0, false, false));
        // At 90 degrees the new x comes from the old y: 480 - 60 = 420 and 480 - 20 = 460, while
        // the old x range 10..30 becomes the y range; camera 1 reflects that to 610..630.
        assertEquals(new Rect(420, 610, 460, 630), adjust(480, 640, 90, 1, false, false));
        assertEquals(new Rect(20, 610, 60, 630), adjust(480, 640, 270, 0, false, false));
        assertEquals(new Rect(20, 10, 60, 30), adjust(480, 640, 270, 1, false, false));
    }

    @Test
    public void mirrorsAndFlipsTheTurnedBox() {
        // Mirror reflects the box across the width, like camera 1 does; flip reflects it across
        // the height.
        assertEquals(new Rect(1220, 40, 1260, 120), adjust(1280, 960, 0, 0, true, false));
        assertEquals(new Rect(20, 840, 60, 920), adjust(1280, 960, 0, 0, false, true));
    }

    @Test
    public void returnsNullOrEmptyForInputItCannotPlace() {
        assertNull(new ImageUtil().adjustRect(null, 640, 480, 480, 640, 90, 0, false, false, false));
        assertEquals(new Rect(), adjust(480, 640, 45, 0, false, false));
    }
}
