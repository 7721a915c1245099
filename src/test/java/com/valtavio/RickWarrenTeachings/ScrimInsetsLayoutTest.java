/*
 * Draws each of the three scrim-inset layouts into a bitmap after handing it insets of 10 at the
 * top, 5 on the right and 20 at the bottom. The tests check that the insetForeground colour covers
 * exactly those edge strips and leaves the centre transparent, and that with no colour set nothing
 * is drawn. GraphicsMode NATIVE is needed so that draw() really fills the bitmap's pixels.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    private static Bitmap drawWithInsets(ViewGroup layout) throws Exception {
        // The raw values 100 and 200 carry no mode bits, so they are UNSPECIFIED measure specs.
        // layout() then fixes the bounds at 100 by 200.
        layout.measure(100, 200);
        layout.layout(0, 0, 100, 200);
        // top 10, right 5, bottom 20
        layout.getClass().getDeclaredMethod("fitSystemWindows", Rect.class).invoke(layout, new Rect(0, 10, 5, 20));
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel the layout does not paint
        // reads as 0.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheScrimOverTheInsetStripsOnly() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs),
                new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), attrs),
                new ScrimInsetsRelativeLayout(RuntimeEnvironment.getApplication(), attrs)};
        for (ViewGroup layout : layouts) {
            Bitmap bitmap = drawWithInsets(layout);
            // (50,5) lies in the top strip (y from 0 to 10), (50,190) in the bottom strip (y from
            // 180 to 200) and (97,100) in the right strip (x from 95 to 100). (50,100) lies in
            // none of them.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 190));
            assertEquals(Color.RED, bitmap.getPixel(97, 100));
            assertEquals(0, bitmap.getPixel(50, 100));
        }
    }

    @Test
    public void drawsNothingWithoutAScrim() throws Exception {
        // With no insetForeground attribute, even a pixel inside the top strip stays 0.
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        Bitmap bitmap = drawWithInsets(new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs));
        assertEquals(0, bitmap.getPixel(50, 5));
    }
}
