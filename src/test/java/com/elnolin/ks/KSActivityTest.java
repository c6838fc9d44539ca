/*
 * Checks two pieces of the KS screen. The activity places a KSFragment in its content area, with
 * the "data" and "playerid" extras as its arguments, when both are given, and adds none without
 * them. GradientButtonView reads its colours, text and sizes from XML attributes and paints them.
 * The button is measured, laid out at 300 by 100 px and drawn into a bitmap whose pixels are then
 * inspected.
 */
package com.elnolin.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvinex.analysis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class KSActivityTest {

    /**
     * Builds the activity through its start-up lifecycle and returns it.
     */
    private KSActivity open(Intent intent) {
        return Robolectric.buildActivity(KSActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheFragmentWithBothIdsOnlyWhenExtrasAreGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KSActivity.class)
                .putExtra("data", "user7").putExtra("playerid", "p9");
        Fragment fragment = open(intent).getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(fragment instanceof KSFragment);
        assertEquals("user7", fragment.getArguments().getString("data"));
        assertEquals("p9", fragment.getArguments().getString("playerid"));
        // The fragment's view exists, so its view was created, not only the fragment added.
        assertNotNull(fragment.getView());
        // With no extras the activity adds no fragment at all.
        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), KSActivity.class))
                .getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gradientButtonReadsItsAttributesAndDraws() {
        // All three gradient colours are the same opaque red, so a filled pixel should read as
        // exactly Color.RED.
        GradientButtonView button = new GradientButtonView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.startcolor, "#FFFF0000").addAttribute(R.attr.centercolor, "#FFFF0000")
                .addAttribute(R.attr.endcolor, "#FFFF0000").addAttribute(R.attr.cornerRadius, "4px")
                .addAttribute(R.attr.textSize, "60px").addAttribute(R.attr.strokeWidth, "10px")
                .addAttribute(R.attr.fontFamily, "sans-serif").addAttribute(R.attr.text, "WWWW")
                .addAttribute(R.attr.fontstyle, "0").addAttribute(R.attr.withring, "true").build());
        // Exact specs fix the size at 300 by 100 so the pixel positions below are predictable.
        button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 300, 100);
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        // (150, 10) is near the top edge at the horizontal centre.
        assertEquals(Color.RED, bitmap.getPixel(150, 10));
        int text = 0;
        // Counts exact-red pixels along the middle row from x = 30 to 269; blended pixels do not
        // match exactly, so only solid ones count, and more than 10 are required.
        for (int x = 30; x < 270; x++) {
            text += bitmap.getPixel(x, 50) == Color.RED ? 1 : 0;
        }
        assertTrue(text > 10);
    }
}
